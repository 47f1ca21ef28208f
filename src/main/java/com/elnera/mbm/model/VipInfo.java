/*
 * Holds the optional choice lists for member profiles as two read-only string arrays.
 */
package com.elnera.mbm.model;

/**
 * 会员资料的可选项
 */
public class VipInfo {

	private String[] purpose; // 交友目的
	private String[] sports; // 我爱运动

	public String[] getPurpose() {
		return purpose;
	}

	public String[] getSports() {
		return sports;
	}
}
