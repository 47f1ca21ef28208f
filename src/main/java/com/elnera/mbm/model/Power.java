/*
 * One dated charm value; compare orders records by their date strings.
 */
package com.elnera.mbm.model;

import java.util.Comparator;

/**
 * 魅力值记录
 */
public class Power implements Comparator<Power> {

	private String date; // yyyy-MM-dd
	private int power;

	public String getDate() {
		return date;
	}

	public int getPower() {
		return power;
	}

	/**
	 * 按日期先后排序，日期格式为yyyy-MM-dd
	 */
	@Override
	public int compare(Power lhs, Power rhs) {
		// A plain string comparison matches date order only because yyyy-MM-dd puts the year first
		// and pads every part to a fixed width.
		return lhs.date.compareTo(rhs.date);
	}
}
