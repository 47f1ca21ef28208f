/*
 * Holds account data as plain fields with getters and setters and no logic: currency, a VIP type,
 * vip_1 with a buy time and days left, and vip_2 with start and end times, plus a string array.
 */
package com.elnera.mbm.model;

public class Account {
    
    private int currency;
	private int vipType; // vip类型
	private int vip_1; // vip_1
	private long vip_1BuyTime; // vip_1购买时间
	private int vip_1EndDays; // vip_1剩余到期时间
	private int vip_2; // vip_2
	private long vip_2StartTime; // vip_2 开始时间
	private long vip_2EndTime; // vip_2结束时间
	/**
	 * Both the setter and the getter hand over the caller's array reference itself, so changes
	 * made through either side show up in this object.
	 */
	private String[] mark;
	
	public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }
	
    public int getVipType() {
		return vipType;
	}
	public void setVipType(int vipType) {
		this.vipType = vipType;
	}
	public int getVip_1() {
		return vip_1;
	}
	public void setVip_1(int vip_1) {
		this.vip_1 = vip_1;
	}
	public long getVip_1BuyTime() {
		return vip_1BuyTime;
	}
	public void setVip_1BuyTime(long vip_1BuyTime) {
		this.vip_1BuyTime = vip_1BuyTime;
	}
	public int getVip_1EndDays() {
		return vip_1EndDays;
	}
	public void setVip_1EndDays(int vip_1EndDays) {
		this.vip_1EndDays = vip_1EndDays;
	}	
	public int getVip_2() {
		return vip_2;
	}
	public void setVip_2(int vip_2) {
		this.vip_2 = vip_2;
	}
	public long getVip_2StartTime() {
		return vip_2StartTime;
	}
	public void setVip_2StartTime(long vip_2StartTime) {
		this.vip_2StartTime = vip_2StartTime;
	}
	public long getVip_2EndTime() {
		return vip_2EndTime;
	}
	public void setVip_2EndTime(long vip_2EndTime) {
		this.vip_2EndTime = vip_2EndTime;
	}
	public String[] getMark() {
		return mark;
	}
	public void setMark(String[] mark) {
		this.mark = mark;
	}
	
}
