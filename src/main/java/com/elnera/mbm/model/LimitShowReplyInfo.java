/*
 * One comment on a limited show. It holds the user being answered and the commenter, each with id,
 * name and head image, plus the content, creation time, and the key and image of the show it
 * belongs to. Every field except key and image can be set after creation.
 */
package com.elnera.mbm.model;

/**
 * 限量秀的评论
 */
public class LimitShowReplyInfo {

	private int userID; // 被回复者ID
	private String userName;
	/**
	 * This field can be set but has no getter here.
	 */
	private String userHeadImg;
	private int replyUserID; // 评论者ID
	private String replyUserName;
	private String replyUserHeadImg;
	private String content;
	private long createTime;
	private String key; // 所属限量秀
	private String img; // 所属限量秀的图片

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserHeadImg(String userHeadImg) {
		this.userHeadImg = userHeadImg;
	}

	public int getReplyUserID() {
		return replyUserID;
	}

	public void setReplyUserID(int replyUserID) {
		this.replyUserID = replyUserID;
	}

	public String getReplyUserName() {
		return replyUserName;
	}

	public void setReplyUserName(String replyUserName) {
		this.replyUserName = replyUserName;
	}

	public String getReplyUserHeadImg() {
		return replyUserHeadImg;
	}

	public void setReplyUserHeadImg(String replyUserHeadImg) {
		this.replyUserHeadImg = replyUserHeadImg;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getKey() {
		return key;
	}

	public String getImg() {
		return img;
	}
}
