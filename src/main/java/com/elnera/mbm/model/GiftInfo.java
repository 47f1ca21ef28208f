/*
 * One gift with its id, name, image, price in currency, the charm it adds and its status, where 1
 * means on sale.
 */
package com.elnera.mbm.model;

/**
 * 礼物
 */
public class GiftInfo {

	private int giftID;
	private String name;
	private String img;
	private int exchange; // 价格(美币)
	private int glamour; // 增加的魅力
	private int status; // 1 上架

	public int getGiftID() {
		return giftID;
	}

	public String getName() {
		return name;
	}

	public String getImg() {
		return img;
	}

	public int getExchange() {
		return exchange;
	}

	public int getGlamour() {
		return glamour;
	}

	public int getStatus() {
		return status;
	}
}
