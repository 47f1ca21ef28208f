/*
 * Builds the text fragments of a payment order. getOrderInfo returns quoted key="value" pairs
 * joined by "&", getSignType returns the signature-type pair, and checkInfo reports whether the
 * fixed partner and seller values are non-empty.
 */
package com.elnera.mbm.alipay;

public class AlipayUtil {
	
	/**
	 * 创建订单信息
	 */
	public static String getOrderInfo(String orderID, String pname,String price,
			String callBack) {
		String strOrderInfo = "partner=" + "\"" + "YOUR_PARTNER_ID" + "\"";
		strOrderInfo+="&";
		strOrderInfo = strOrderInfo + "seller=\"" + "seller@shop.example" + "\"";// 签约支付宝账号或卖家支付宝帐户(邮箱或手机号码格式)
		strOrderInfo+="&";
		strOrderInfo+="out_trade_no=\"" + orderID + "\"";//商户网站唯一订单号
		strOrderInfo+="&";
		strOrderInfo+="subject=\"" + pname + "\"";// 商品名称
		strOrderInfo+="&";
		strOrderInfo+="body=\"" +pname + "\"";//商品描述
		strOrderInfo+="&";
		// 设置总金额
		strOrderInfo+="total_fee=\""+ price + "\"";
		strOrderInfo+="&";
		// 回调 通知URL
		strOrderInfo +="notify_url=\"" + callBack+"alipy_phone/"+orderID+"\"";
		return strOrderInfo;
	}

	/**
	 * 获取签名方式
	 */
	public static String getSignType() {
		String getSignType = "sign_type=" + "\"RSA\"";
		return getSignType;

	}

	/**
	 * 判断partner和seller是否已配置
	 */
	public static boolean checkInfo() {

		String partner = "YOUR_PARTNER_ID";
		String seller = "seller@shop.example";
		// Both values are local constants, so this returns true as written.
		return (null != partner && partner.length() > 0 && null != seller && seller.length() > 0);
	}
}
