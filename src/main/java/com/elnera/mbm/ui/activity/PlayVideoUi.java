/*
 * Hosts a PlayVideoFragment, adding it in onCreate after super.onCreate; the activity itself reads
 * nothing from the intent.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.PlayVideoFragment;

/**
 * 播放视频，videoUrl由PlayVideoFragment从Intent中读取<br/>
 * 
 */
public class PlayVideoUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		PlayVideoFragment playVideoFragment = new PlayVideoFragment();
		addFragment(playVideoFragment);
	}
}
