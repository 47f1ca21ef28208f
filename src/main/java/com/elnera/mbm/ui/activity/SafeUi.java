/*
 * Hosts a SafeFragment; onCreate runs the base setup first, so addFragment in initUi comes after
 * it.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.SafeFragment;

public class SafeUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		SafeFragment safeFragment = new SafeFragment();
		addFragment(safeFragment);
	}

}
