/*
 * Hosts a MembersInfoEditFragment and forwards activity results to it after the superclass has
 * handled them.
 */
package com.elnera.mbm.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elnera.mbm.ui.fragment.MembersInfoEditFragment;

/**
 * 会员资料编辑<br/>
 * 
 */
public class MembersInfoEditUi extends BaseActivity {

	private MembersInfoEditFragment membersInfoEditFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		membersInfoEditFragment = new MembersInfoEditFragment();
		addFragment(membersInfoEditFragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 查看会员照片（请求码10）由本Activity启动，结果交给MembersInfoEditFragment处理
		if (requestCode == 10 && membersInfoEditFragment != null) {
			membersInfoEditFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
