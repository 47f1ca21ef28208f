/*
 * Shows the account screen by placing an AccountFragment into BaseActivity's content container
 * after the base layout is created.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.AccountFragment;

/**
 * 我的账户<br/>
 * 
 */
public class AccountUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		AccountFragment myAccountFragment = new AccountFragment();
		addFragment(myAccountFragment);
	}
}
