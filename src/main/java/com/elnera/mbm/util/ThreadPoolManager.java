/*
 * Runs background tasks on one shared cached pool that starts threads as needed and reuses idle
 * ones; newInstance creates the single instance lazily under a lock and returns it afterwards.
 */
package com.elnera.mbm.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadPoolManager {

	private static ThreadPoolManager instance;
	private ExecutorService service;

	private ThreadPoolManager() {
		service = Executors.newCachedThreadPool();
	}

	public static synchronized ThreadPoolManager newInstance() {
		if (instance == null) {
			instance = new ThreadPoolManager();
		}
		return instance;
	}

	/**
	 * 把任务加入线程池执行
	 */
	public void addExecuteTask(Runnable task) {
		if (task != null) {
			service.execute(task);
		}
	}
}
