/*
 * Ties the shared MessageMinaServer instance to this service's lifecycle, starting it on create
 * and stopping it before the superclass teardown; binding is refused because onBind returns null.
 */
package com.elnera.mbm.socket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 消息服务：创建时启动mina消息收发服务，销毁时停止
 */
public class MessageServer extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		MessageMinaServer.getInstance(getApplicationContext()).startServer();
	}

	@Override
	public void onDestroy() {
		MessageMinaServer.getInstance(getApplicationContext()).stopServer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
