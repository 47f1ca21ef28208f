/*
 * Hosts the image-cropping fragment with the title bar hidden; ApplyGoddessGuideUi starts it under
 * request code 3 and decodes the result.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.CropImgFragment;

/**
 * 剪切图片保存为文件<br/>
 * 
 */
public class CropImgUi extends MonitoredActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.hideTitleBar();
		super.hideBottomBar();

		super.addFragment(new CropImgFragment());
	}
}
