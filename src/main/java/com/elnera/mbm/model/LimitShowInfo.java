/*
 * One limited-show post. The poster's name and head image have setters because they are filled in
 * on the device. View counts, praise count and reply count also have setters, so an entry can be
 * updated in place without reloading.
 */
package com.elnera.mbm.model;

/**
 * 限量秀
 */
public class LimitShowInfo {

	private int userID;
	private String uname; // 发布者昵称(本地填充)
	private String headImg; // 发布者头像(本地填充)
	private String img;
	private String content;
	private int remainTimes; // 剩余可看次数
	private int readTimes;
	private int reviveState;
	private long createTime;
	private String url;
	private String key;
	private int praiseCount;
	private int replyCount;
	/**
	 * Only the value 1, meaning video, is defined here.
	 */
	private int publishType; // 1 视频
	private int height;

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

	public String getImg() {
		return img;
	}

	public String getContent() {
		return content;
	}

	public int getRemainTimes() {
		return remainTimes;
	}

	public void setRemainTimes(int remainTimes) {
		this.remainTimes = remainTimes;
	}

	public int getReadTimes() {
		return readTimes;
	}

	public void setReadTimes(int readTimes) {
		this.readTimes = readTimes;
	}

	public int getReviveState() {
		return reviveState;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getUrl() {
		return url;
	}

	public String getKey() {
		return key;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getPublishType() {
		return publishType;
	}

	public int getHeight() {
		return height;
	}
}
