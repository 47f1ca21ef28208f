/*
 * Shows and hides the soft keyboard through the input method service taken from the application
 * instance, so callers need only pass a view. Hiding needs the view's window token and does
 * nothing for a null view or a view not attached to a window. Failures in either method are logged
 * instead of thrown.
 */
package com.elnera.mbm.ui.widget;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.util.LogUtil;

public class Util {
	/**
	 * 隐藏软键盘
	 */
	public static void hideIM(View v) {
		if(v != null) {
			try {
				InputMethodManager im = (InputMethodManager) MbmApplication.getInstance()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				IBinder windowToken = v.getWindowToken();
				if (windowToken != null) {
					im.hideSoftInputFromWindow(windowToken, 0);
				}
			}
			catch (Exception e) {
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "隐藏软键盘出错");
			}
		}
	}
	
	/**
	 * 显示软键盘
	 */
	public static void showIM(View v) {
		try {
			InputMethodManager imm = (InputMethodManager) MbmApplication.getInstance()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, 0);
		}
		catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "显示手机软键盘出错");
		}
	}
}
