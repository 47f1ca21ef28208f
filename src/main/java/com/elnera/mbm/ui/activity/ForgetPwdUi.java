/*
 * Hosts a ForgetPwdFragment, adding it to the BaseActivity content area in onCreate once
 * super.onCreate has run.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.ForgetPwdFragment;

/**
 * 忘记密码<br/>
 * 
 */
public class ForgetPwdUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		ForgetPwdFragment forgetPwdFragment = new ForgetPwdFragment();
		addFragment(forgetPwdFragment);
	}
}
