/*
 * Hosts a TimeMachineFragment and hides the bottom bar only after the fragment has been attached
 * through addFragment.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.TimeMachineFragment;

public class TimeMachineUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TimeMachineFragment timeMachineFragment = new TimeMachineFragment();
		addFragment(timeMachineFragment);
		hideBottomBar();
	}

}
