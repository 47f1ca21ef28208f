/*
 * Hosts a HelpFragment, adding it to the BaseActivity content area in onCreate after
 * super.onCreate.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.HelpFragment;

/**
 * 帮助<br/>
 * 
 */
public class HelpUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		HelpFragment helpFragment = new HelpFragment();
		addFragment(helpFragment);
	}
}
