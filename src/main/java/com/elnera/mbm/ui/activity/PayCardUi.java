/*
 * Hosts a PayCardFragment, adding it in onCreate after super.onCreate; the activity itself reads
 * nothing from the intent.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.PayCardFragment;

/**
 * 充值卡支付，订单参数由PayCardFragment从Intent中读取<br/>
 * 
 */
public class PayCardUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		PayCardFragment payCardFragment = new PayCardFragment();
		addFragment(payCardFragment);
	}
}
