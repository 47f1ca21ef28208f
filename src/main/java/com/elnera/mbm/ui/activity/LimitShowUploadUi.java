/*
 * Hosts a LimitShowUploadFragment, adding it to the BaseActivity content area in onCreate after
 * super.onCreate.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.LimitShowUploadFragment;

/**
 * 发布限量秀<br/>
 * 
 */
public class LimitShowUploadUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		LimitShowUploadFragment limitShowUploadFragment = new LimitShowUploadFragment();
		addFragment(limitShowUploadFragment);
	}
}
