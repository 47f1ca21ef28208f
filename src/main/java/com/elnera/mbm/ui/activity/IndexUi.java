/*
 * Hosts an IndexFragment full screen by hiding the title and bottom bars before the fragment is
 * added.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.IndexFragment;

/**
 * 首页（未登录时的引导页），全屏显示，隐藏标题栏<br/>
 * 
 */
public class IndexUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleBar();
		hideBottomBar();

		addFragment(new IndexFragment());
	}
}
