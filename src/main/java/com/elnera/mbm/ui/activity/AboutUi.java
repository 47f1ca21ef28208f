/*
 * Shows the about screen by adding an AboutFragment to the content area that BaseActivity set up
 * in onCreate.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.AboutFragment;

/**
 * 关于MBM<br/>
 * 
 */
public class AboutUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, because addFragment needs the base_ui layout and its content
		// container to exist.
		initUi();
	}

	private void initUi() {
		AboutFragment aboutFragment = new AboutFragment();
		addFragment(aboutFragment);
	}
}
