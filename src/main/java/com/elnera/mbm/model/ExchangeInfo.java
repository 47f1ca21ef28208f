/*
 * One currency-exchange item with a type, a name and a content string, with getters only.
 */
package com.elnera.mbm.model;

/**
 * 美币兑换项
 */
public class ExchangeInfo {

	private int type;
	private String name;
	private String content;

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
