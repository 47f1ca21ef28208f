/*
 * Hosts a MyLimitShowListFragment, adding it in onCreate after super.onCreate; the activity itself
 * reads nothing from the intent.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.MyLimitShowListFragment;

/**
 * 某个用户的限量秀列表，userId、userName由MyLimitShowListFragment从Intent中读取<br/>
 * 
 */
public class LimitShowListUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		MyLimitShowListFragment myLimitShowListFragment = new MyLimitShowListFragment();
		addFragment(myLimitShowListFragment);
	}
}
