/*
 * Holds one received gift record: the sender's ID, the gift ID, the creation time and the count,
 * exposed through getters, plus a sender User that only setFromUser fills in.
 */
package com.elnera.mbm.model;

/**
 * 用户收到的礼物
 */
public class UserGift {

	private int fromUserID;
	private int giftID;
	private long createTime;
	private int count;
	private User fromUser; // 赠送者(本地填充)

	public int getFromUserID() {
		return fromUserID;
	}

	public int getGiftID() {
		return giftID;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getCount() {
		return count;
	}

	public User getFromUser() {
		return fromUser;
	}

	public void setFromUser(User fromUser) {
		this.fromUser = fromUser;
	}
}
