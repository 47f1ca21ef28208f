/*
 * Hides both the title and bottom bars, then attaches a newly built WelcomFragment as the screen
 * content.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.WelcomFragment;

public class WelcomeUi extends BaseActivity {
	
	public final String TAG = "WelcomeUi";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleBar();
		hideBottomBar();
		
		addFragment(new WelcomFragment());
	}
}
