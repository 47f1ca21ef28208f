/*
 * Shows the follower-attraction screen for ordinary users by adding its fragment to BaseActivity's
 * content container.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.AttractUserFragment;

/**
 * 普通用户吸粉<br/>
 * 
 */
public class AttractUserUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AttractUserFragment attractUserFragment = new AttractUserFragment();

		addFragment(attractUserFragment);
	}
}
