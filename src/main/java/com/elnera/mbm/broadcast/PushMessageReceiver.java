/*
 * Handles two push-service broadcasts. A pushed message becomes a status-bar notification when
 * Utils.isTopActivity() is false. A registration result is parsed, its user_id is stored in
 * Constant.PUSH_USER_ID, and message 0 is sent to BaseActivity.baseHandler.
 */
package com.elnera.mbm.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.BootupUi;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import org.json.JSONObject;

/**
 * 接收各种Push的广播类
 */
public class PushMessageReceiver extends BroadcastReceiver {

	public static final String TAG = PushMessageReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			String message = intent.getExtras().getString(
					"message_string");
			if (!Utils.isTopActivity()) {
				showNotification(context, message);
			}
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			String method = intent.getStringExtra("method");
			int errorCode = intent.getIntExtra(
					"error_msg", 0);
			// The content bytes are decoded with the platform default charset, and the error code
			// comes from the "error_msg" extra, defaulting to 0.
			String content =  new String(intent
					.getByteArrayExtra("content"));
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "Push Method:" + method
					+ ",errorCode:" + errorCode
					+ ",content:" + content);
			savePushPrama(content);
		}
	}
	
	private void savePushPrama(String content){
		try{
			// getString throws when a key is absent, so a payload lacking appid or channel_id
			// fails here even though those values are not kept. That failure and any other
			// exception, such as a null baseHandler, is only logged.
			JSONObject object = new JSONObject(content);
			object = object.getJSONObject("response_params");
			object.getString("appid");
			object.getString("channel_id");
			String user_Id = object.getString("user_id");
			Constant.PUSH_USER_ID = user_Id;
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "保存Push参数成功!");
			Message msg = new Message();
			msg.what = 0;
			BaseActivity.baseHandler.sendMessage(msg);
		}catch(Exception e){
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "保存Push参数失败!"+e.getMessage());
		}
	}

	private void showNotification(Context context, String msg) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		Intent notificationIntent = new Intent(context, BootupUi.class);
		notificationIntent.putExtra("isNotification", true);
		// Request code 0 and notification id 0 are fixed, so each new push replaces the previous
		// notification. Tapping it opens BootupUi with isNotification set to true, and an empty
		// message falls back to the default text.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		if(StringUtil.isEmptyString(msg)){
			msg = "你有一条新消息";
		}
		Notification googlenotification = new Notification(R.drawable.icon, msg, when);
		googlenotification.defaults = Notification.DEFAULT_SOUND;// 设置默认声音
		googlenotification.setLatestEventInfo(context, "消息提醒", msg, contentIntent);
		googlenotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(0, googlenotification);
	}
}
