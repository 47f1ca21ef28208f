/*
 * Hosts a ShowImgFragment, adding it in onCreate after super.onCreate; the activity itself reads
 * nothing from the intent.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.ShowImgFragment;

/**
 * 查看大图，图片列表等参数由ShowImgFragment从Intent中读取<br/>
 * 
 */
public class ShowImgUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		ShowImgFragment showImgFragment = new ShowImgFragment();
		addFragment(showImgFragment);
	}
}
