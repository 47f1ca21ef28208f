/*
 * Hides the bottom bar and attaches a newly created ReplyLimitShowFragment each time the activity
 * is created.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.ReplyLimitShowFragment;

public class ReplyLimitShowUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideBottomBar();
		addFragment(new ReplyLimitShowFragment());
	}

}
