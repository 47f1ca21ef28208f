/*
 * Hosts a PrivateFragment, adding it to the BaseActivity content area in onCreate after
 * super.onCreate.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.PrivateFragment;

/**
 * 隐私声明<br/>
 * 
 */
public class PrivateUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		PrivateFragment privateFragment = new PrivateFragment();
		addFragment(privateFragment);
	}
}
