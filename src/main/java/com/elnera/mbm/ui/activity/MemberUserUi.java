package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.MemberUserFragment;

/**
 * 会员卡<br/>
 * Hosts MemberUserFragment, which reads the VIP dates (vip_2StartTime, vip_2EndTime, ...) from
 * this activity's intent.
 */
public class MemberUserUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFragment(new MemberUserFragment());
	}
}
