/*
 * Hosts a LoginFragment and passes every activity result to it after the superclass has handled
 * the result, whatever the request code.
 */
package com.elnera.mbm.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elnera.mbm.ui.fragment.LoginFragment;

/**
 * 登录<br/>
 * 
 */
public class LoginUi extends BaseActivity {

	/**
	 * Kept so onActivityResult reaches the same fragment instance that was added; it is null only
	 * before onCreate.
	 */
	private LoginFragment loginFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginFragment = new LoginFragment();
		addFragment(loginFragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 注册界面由LoginFragment通过本Activity启动，结果交给LoginFragment处理
		if (loginFragment != null) {
			loginFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
