/*
 * Passes screen on and off broadcasts to a static list of listeners. One receiver instance is
 * registered on the application context when the first listener arrives, and it is unregistered
 * when the list becomes empty. The list and the registration change only inside class-synchronized
 * methods.
 */
package com.elnera.mbm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elnera.mbm.model.MbmApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 屏幕开关广播。屏幕广播只能动态注册：添加第一个监听器时注册，监听器全部移除时注销
 */
public class ScreenActionReceiver extends BroadcastReceiver {

	/**
	 * Shared by every caller; listeners are called back in the order they were added.
	 */
	private static final List<OnScreenListener> screenListenerList = new ArrayList<OnScreenListener>();
	/**
	 * The single registered instance, or null while nothing is registered; unregister pairs it
	 * with its registerReceiver call.
	 */
	private static ScreenActionReceiver receiver;

	public interface OnScreenListener {
		/**
		 * @param isOpen
		 *            true: 屏幕打开; false: 屏幕关闭
		 */
		void screenStateChanged(boolean isOpen);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action other than SCREEN_ON, including SCREEN_OFF, is reported as closed.
		boolean isOpen = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
		// 监听器在回调中可能移除自己，所以遍历副本
		for (OnScreenListener listener : new ArrayList<OnScreenListener>(screenListenerList)) {
			listener.screenStateChanged(isOpen);
		}
	}

	public static synchronized void addScreenListener(OnScreenListener listener) {
		// A null listener or one already present is ignored, so adding the same listener twice
		// needs only one remove.
		if (listener != null && !screenListenerList.contains(listener)) {
			screenListenerList.add(listener);
		}
		// Registers only when no receiver exists yet, so a later add does not register a second
		// receiver.
		if (receiver == null && !screenListenerList.isEmpty()) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			receiver = new ScreenActionReceiver();
			MbmApplication.getInstance().registerReceiver(receiver, filter);
		}
	}

	public static synchronized void removeScreenListener(OnScreenListener listener) {
		// Removing a listener that is not in the list still unregisters if the list is empty.
		screenListenerList.remove(listener);
		if (screenListenerList.isEmpty()) {
			unregister();
		}
	}

	public static synchronized void clearScreenListenerList() {
		screenListenerList.clear();
		unregister();
	}

	/**
	 * Does nothing when receiver is null, so repeated calls never unregister twice; it relies on
	 * its callers being synchronized.
	 */
	private static void unregister() {
		if (receiver != null) {
			MbmApplication.getInstance().unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
