/*
 * One leaderboard entry with user id, name, image and the value the ranking is based on, with
 * getters only.
 */
package com.elnera.mbm.model;

/**
 * 排行榜中的用户
 */
public class RankUser {

	private int userID;
	private String uname;
	private String img;
	private int rank; // 排行数值

	public int getUserID() {
		return userID;
	}

	public String getUname() {
		return uname;
	}

	public String getImg() {
		return img;
	}

	public int getRank() {
		return rank;
	}
}
