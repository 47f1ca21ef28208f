/*
 * Public-field record of a video message: video and image strings, the head image, name and ID of
 * both sender and recipient, and a creation time.
 */
package com.elnera.mbm.model;

public class PrivateVideoInfo {
	public String video;
	public String img;
	public String fromUserHeadImg;
	public String fromUserName;
	public int fromUserID;
	public String toUserHeadImg;
	public String toUserName;
	public int toUserID;
	public long createTime;
}
