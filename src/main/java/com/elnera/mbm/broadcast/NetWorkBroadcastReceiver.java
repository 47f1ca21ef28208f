/*
 * Reacts to connectivity broadcasts by checking Wi-Fi first and then mobile data, and records the
 * outcome in static fields that other code can read.
 */
package com.elnera.mbm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;

public class NetWorkBroadcastReceiver extends BroadcastReceiver {

	private static Handler handler = null;
	public static int networkType = 0;
	/**
	 * 联网状态 -1 没 有
	 */
	public static int isnet = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 获取手机的连接服务管理器，这里是连接管理器类
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		State wifistate = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();

		// Wi-Fi connected gives isnet 0 and networkType 1, and Wi-Fi down with mobile up gives
		// isnet 0 and networkType 2. With both down, isnet is -1 and networkType keeps its
		// previous value.
		isnet = -1;
		if (State.CONNECTED == wifistate) {
			isnet = 0;
		}
		if (isnet == 0) {
			networkType = 1;
		}

		if (State.CONNECTED != wifistate) {// 判断wifi是否开启
			NetworkInfo mobileinfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// A device without a mobile network yields null info, which counts as not connected.
			State mobilestate = mobileinfo == null ? null : mobileinfo.getState();
			isnet = -1;
			if (State.CONNECTED == mobilestate) {
				isnet = 0;
			}
			if (isnet == 0) {
				networkType = 2;
			}
		}
	}

	public static void setHandler(Handler handler) {
		NetWorkBroadcastReceiver.handler = handler;
	}
}
