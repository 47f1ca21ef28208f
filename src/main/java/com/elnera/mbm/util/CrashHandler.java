/*
 * A process-wide handler for uncaught exceptions. init installs the single instance as the default
 * handler and remembers the previous handler. Each crash is logged with the thread name and stack
 * trace, then passed on.
 */
package com.elnera.mbm.util;

import android.content.Context;
import android.util.Log;

/**
 * 全局未捕获异常处理：记录日志后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * 注册为默认的未捕获异常处理器
	 */
	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping when already installed keeps a repeated init from storing this instance as its
		// own predecessor.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.log(LogUtil.LOG_ENUM.ERROR, "程序异常退出，线程:" + thread.getName() + "\n"
				+ Log.getStackTraceString(ex));
		// With no earlier handler, the crash is only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
