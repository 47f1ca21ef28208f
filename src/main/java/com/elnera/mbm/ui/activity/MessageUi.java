/*
 * Hosts a MessageFragment and lets it consume the back key first; the activity closes only when
 * the fragment reports that it did not handle the key.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.MessageFragment;

/**
 * 单聊界面，"user"、"flag"由MessageFragment从Intent中读取<br/>
 * 
 */
public class MessageUi extends BaseActivity {

	private MessageFragment messageFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageFragment = new MessageFragment();
		addFragment(messageFragment);
	}

	@Override
	public void onBackPressed() {
		// 先由MessageFragment关闭表情或菜单面板，未处理时关闭界面
		if (messageFragment != null && messageFragment.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
