/*
 * Hosts a NewDynamicFragment, adding it to the BaseActivity content area in onCreate after
 * super.onCreate.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.NewDynamicFragment;

/**
 * 最新动态，由消息标签顶部入口打开<br/>
 * 
 */
public class NewDynamicUi extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewDynamicFragment newDynamicFragment = new NewDynamicFragment();
		addFragment(newDynamicFragment);
	}
}
