/*
 * Acts on a broadcast only when its action is "exit" and the app is not in the foreground, and
 * then logs and exits the whole application.
 */
package com.elnera.mbm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.Utils;

/**
 * 定时器广播：收到"exit"时，若程序仍在后台则退出程序
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The foreground check runs at delivery time, so an "exit" that arrives after the user has
		// returned to the app does nothing.
		if ("exit".equals(intent.getAction()) && !Utils.isAppOnForeground(context)) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "程序在后台超时,退出程序");
			MbmApplication.getInstance().exit();
		}
	}
}
