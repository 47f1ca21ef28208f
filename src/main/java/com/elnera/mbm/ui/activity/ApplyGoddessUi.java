/*
 * Hosts the application form fragment. Pressing Back returns RESULT_OK with the last camera file
 * path as "imagePath", so the guide screen that started it closes too.
 */
package com.elnera.mbm.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elnera.mbm.ui.fragment.ApplyGoddessFragment;
import com.elnera.mbm.util.ImgUploadUtil;

/**
 * 女神申请界面<br/>
 * 
 */
public class ApplyGoddessUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideBottomBar();
		initUi();
	}

	private void initUi() {
		addFragment(new ApplyGoddessFragment());
	}

	@Override
	public void onBackPressed() {
		// 由女神申请界面返回的时候结束当前界面
		Intent intent = new Intent();
		// Reads the path from ImgUploadUtil when Back is pressed, not when the screen opened.
		intent.putExtra("imagePath", ImgUploadUtil.getLastCamaraFilePath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
