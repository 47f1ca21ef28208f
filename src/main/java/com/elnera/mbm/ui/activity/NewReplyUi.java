/*
 * Hosts a NewReplyFragment, adding it to the BaseActivity content area in onCreate after
 * super.onCreate.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.NewReplyFragment;

/**
 * 最新评论，由消息标签顶部入口打开<br/>
 * 
 */
public class NewReplyUi extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewReplyFragment newReplyFragment = new NewReplyFragment();
		addFragment(newReplyFragment);
	}
}
