/*
 * Entry screen that shows the guide images full screen. When opened from a notification while
 * another registered activity exists, it finishes at once. Otherwise it initialises ShareSDK, adds
 * BootupFragment and clears all notifications.
 */
package com.elnera.mbm.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import cn.sharesdk.framework.ShareSDK;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.fragment.BootupFragment;

/**
 * 引导图片界面<br/>
 * 
 */
public class BootupUi extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleBar();
		hideBottomBar();
		boolean isNotification = getIntent().getBooleanExtra("isNotification",
				false);
		int actSize = MbmApplication.getInstance().getActivityListSize();
		// super.onCreate already registered this activity, so a size above 1 means another screen
		// is open, for example 2 when a main screen is already running.
		if (isNotification && (actSize > 1)) {
			finish();
		} else {
			ShareSDK.initSDK(this);
			addFragment(new BootupFragment());
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
