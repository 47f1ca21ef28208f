/*
 * One product with getters only. Its compare orders goods by price from low to high, so any
 * instance can act as the Comparator when a list is sorted.
 */
package com.elnera.mbm.model;

import java.util.Comparator;

/**
 * 商品
 */
public class Goods implements Comparator<Goods> {

	private String pid;
	private String pname;
	private float price;
	private String des;
	private String discountDes;
	private int type; // 1 会员 2 高级会员 3 美币
	private int ishot; // 0 普通 1 热销 2 首次礼包

	public String getPid() {
		return pid;
	}

	public String getPname() {
		return pname;
	}

	public float getPrice() {
		return price;
	}

	public String getDes() {
		return des;
	}

	public String getDiscountDes() {
		return discountDes;
	}

	public int getType() {
		return type;
	}

	public int getIshot() {
		return ishot;
	}

	/**
	 * 按价格从低到高排序
	 */
	@Override
	public int compare(Goods lhs, Goods rhs) {
		// Float.compare gives a total order that also covers NaN and -0.0; equal prices give 0, so
		// a stable sort keeps their input order.
		return Float.compare(lhs.price, rhs.price);
	}
}
