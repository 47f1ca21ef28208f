/*
 * Hosts a CollectFragment, adding it to the BaseActivity content area in onCreate once
 * super.onCreate has run.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.CollectFragment;

/**
 * 收藏与粉丝<br/>
 * 
 */
public class CollectUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		CollectFragment collectFragment = new CollectFragment();
		addFragment(collectFragment);
	}
}
