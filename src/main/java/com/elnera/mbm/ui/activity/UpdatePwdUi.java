/*
 * Hosts an UpdatePwdFragment: after base setup, initUi creates the fragment and attaches it with
 * the base addFragment helper.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.UpdatePwdFragment;

public class UpdatePwdUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		UpdatePwdFragment updatePwdFragment = new UpdatePwdFragment();
		addFragment(updatePwdFragment);
	}
}
