/*
 * Hosts a TroubleFragment; initUi attaches a new fragment through addFragment and then hides the
 * bottom bar for this screen.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.TroubleFragment;

public class TroubleUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		TroubleFragment troubleFragment = new TroubleFragment();
		addFragment(troubleFragment);
		hideBottomBar();
	}

}
