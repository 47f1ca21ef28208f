/*
 * Hosts a single PrivateVideoListFragment, which each onCreate builds anew and attaches through
 * the base activity's addFragment helper.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.PrivateVideoListFragment;

public class PrivateVideoListUi extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PrivateVideoListFragment privateVideoListFragment = new PrivateVideoListFragment();
		addFragment(privateVideoListFragment);
	}
}
