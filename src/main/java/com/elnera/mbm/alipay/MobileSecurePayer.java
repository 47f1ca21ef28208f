package com.elnera.mbm.alipay;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the outside secure-pay app that takes the payment. No such app is here, so every
 * pay request is answered as not paid: resultStatus 6001 (the user cancelled), never 9000.
 */
public class MobileSecurePayer {

	/** 用户中途取消 */
	private static final String RESULT_CANCELED = "resultStatus={6001};memo={操作已经取消。};result={}";

	/**
	 * 发起支付，结果字符串以what发给callback
	 */
	public void pay(String orderInfo, Handler callback, int what, Activity activity) {
		BaseHelper.log("MobileSecurePayer", "pay: " + orderInfo);
		callback.obtainMessage(what, RESULT_CANCELED).sendToTarget();
	}
}
