/*
 * One friend-activity entry: the user it concerns, its type, the other user and gift involved, an
 * image, a video, text, a creation time and a key. Only the name and head image have setters, so
 * they are the only fields that can change after creation.
 */
package com.elnera.mbm.model;

/**
 * 好友动态
 */
public class NewDynamicInfo {

	private int userID;
	private String uname;
	private String headImg;
	private int type;
	private int fromUserID;
	private int giftID;
	private String img;
	private String video;
	private String content;
	private long createTime;
	private String key;

	public int getUserID() {
		return userID;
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

	public int getType() {
		return type;
	}

	public int getFromUserID() {
		return fromUserID;
	}

	public int getGiftID() {
		return giftID;
	}

	public String getImg() {
		return img;
	}

	public String getVideo() {
		return video;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getKey() {
		return key;
	}
}
