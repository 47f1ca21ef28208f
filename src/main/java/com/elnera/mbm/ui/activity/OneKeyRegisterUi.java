/*
 * Hosts a OneKeyRegisterFragment, adding it to the BaseActivity content area in onCreate once
 * super.onCreate has run.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.OneKeyRegisterFragment;

/**
 * 一键注册<br/>
 * 
 */
public class OneKeyRegisterUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		OneKeyRegisterFragment oneKeyRegisterFragment = new OneKeyRegisterFragment();
		addFragment(oneKeyRegisterFragment);
	}
}
