/*
 * One user in the encounter list, with getters only. getMarkStr joins the tag array into one
 * comma-separated string.
 */
package com.elnera.mbm.model;

/**
 * 遇见列表中的用户
 */
public class Encounter {

	private int userID;
	private String uname;
	private String img;
	private int power; // 魅力值
	private String[] mark; // 标签
	private int age;
	private int height;
	private double dis; // 距离
	private int sex;

	public int getUserID() {
		return userID;
	}

	public String getUname() {
		return uname;
	}

	public String getImg() {
		return img;
	}

	public int getPower() {
		return power;
	}

	public String[] getMark() {
		return mark;
	}

	public int getAge() {
		return age;
	}

	public int getHeight() {
		return height;
	}

	public double getDis() {
		return dis;
	}

	public int getSex() {
		return sex;
	}

	/**
	 * 标签以逗号连接，存入数据库的mark列，与User.changeMarkStrToArray相对
	 */
	public String getMarkStr() {
		// A null mark gives "", and ["a","b"] gives "a,b". A tag that itself contains a comma
		// comes back as two tags when the string is split.
		StringBuilder markStr = new StringBuilder();
		if (mark != null) {
			for (String markName : mark) {
				if (markStr.length() > 0)
					markStr.append(",");
				markStr.append(markName);
			}
		}
		return markStr.toString();
	}
}
