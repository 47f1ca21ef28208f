/*
 * Hosts a LookMembersInfoFragment, adding it in onCreate after super.onCreate; the activity itself
 * reads nothing from the intent.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.LookMembersInfoFragment;

/**
 * 查看会员资料，user由LookMembersInfoFragment从Intent中读取<br/>
 * 
 */
public class LookMembersInfoUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		LookMembersInfoFragment lookMembersInfoFragment = new LookMembersInfoFragment();
		addFragment(lookMembersInfoFragment);
	}
}
