package com.elnera.mbm.alipay;

import android.content.Context;

/**
 * Stand-in for the check that the outside secure-pay app is installed. Its place is taken by
 * MobileSecurePayer's stand-in, which is always there.
 */
public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	/**
	 * 检查安全支付服务是否可用
	 */
	public boolean detectMobile_sp() {
		return true;
	}
}
