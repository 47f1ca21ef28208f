/*
 * One "ask for more" request on a limited show: the show key and the asking user's id. The asker's
 * name and head image are the only fields that can be set.
 */
package com.elnera.mbm.model;

/**
 * 求更多
 */
public class RequestMoreInfo {

	private String key; // 所属限量秀
	private int askUserID; // 求更多的用户ID
	private String uname; // 求更多的用户昵称(本地填充)
	private String headImg; // 求更多的用户头像(本地填充)

	public String getKey() {
		return key;
	}

	public int getAskUserID() {
		return askUserID;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}
}
