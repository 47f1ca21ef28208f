/*
 * Plain public-field record of a gift config ID, a name and a description.
 */
package com.elnera.mbm.model;

public class GiftBagInfo {
	public int giftCfgID;
	public String giftName;
	public String desc;
}
