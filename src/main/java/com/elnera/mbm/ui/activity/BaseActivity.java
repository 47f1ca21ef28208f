/*
 * Base activity for the app's screens. onCreate loads the shared base_ui layout, registers the
 * activity with MbmApplication and looks up the title-bar and content views; subclasses then fill
 * R.id.content through addFragment or replaceFragment. Two flags follow the lifecycle: the
 * per-instance active flag is true between onResume and onStop and gates dialogs, while the static
 * isActive flag tracks whether the app is in the foreground and drives an exit alarm that is set
 * in onStop and cancelled in the next onResume. A static handler routes messages to
 * handleMyMessage, which can send the push-user ID to the server, and the reply is handled in
 * handleNetWorkData.
 */
package com.elnera.mbm.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.broadcast.AlarmReceiver;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.http.MbmAsyncTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.view.MyDialog;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 所有Activity的基类<br/>
 * 
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener,
		MbmAsyncTask.MbmAsyncTaskCb {

	/**
	 * Static and shared by all activities. It becomes false once onStop finds the app out of the
	 * foreground, and the next onResume of any BaseActivity sets it back to true.
	 */
	public static boolean isActive = true;

	/**
	 * Holds the pending exit alarm. exitAppDelayed replaces it and cancelExitAppDelay clears it,
	 * so at most one alarm is scheduled through this class.
	 */
	private static PendingIntent pdIntent = null;

	/**
	 * Static, so it holds the handler created by whichever activity last ran initBaseUiView;
	 * messages sent to it run handleMyMessage on that activity.
	 */
	public static BaseHandler baseHandler;

	public FrameLayout rightLayout;// 标题栏右侧区域

	public TextView baseback;// 返回

	public TextView titleView;// 标题

	public TextView baseBtn;// 确定

	public FrameLayout contentView;// 主界面内容区

	public View titleBar;// 标题栏

	public View titleLoadView;// 标题加载视图

	public TextView tipsTextView;// 标题栏提示

	public ImageView tipsIcon;// 标题栏提示图标

	/**
	 * Per-user preferences, assigned only by sendIMEI.
	 */
	private SharedPreferences settings;

	/**
	 * Assigned only in sendIMEI; handleNetWorkData writes through it, so a 100011 reply relies on
	 * sendIMEI having run on this instance first.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * True from onResume until onStop; both showAlertDialog overloads and the relogin prompt show
	 * nothing while it is false.
	 */
	public boolean active = false;

	/**
	 * Tasks started here; onDestroy cancels all of them and empties the list.
	 */
	private List<MbmAsyncTask> taskList; // 后台运行异步任务列表

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.base_ui);
		// Registered here and removed in onDestroy; BootupUi counts this list to decide whether it
		// is the only screen.
		MbmApplication.getInstance().addActivity(this);
		taskList = new ArrayList<MbmAsyncTask>();

		initBaseUiView(false);
	}

	/**
	 * 初始化标题栏及内容区视图
	 * 
	 * @param isFullScreen
	 */
	public void initBaseUiView(boolean isFullScreen) {
		// Created again on every call and replaces the static handler that other activities were
		// using.
		baseHandler = new BaseHandler(getMainLooper());
		baseback = (TextView) findViewById(R.id.baseback);
		titleView = (TextView) findViewById(R.id.showHead);
		baseBtn = (TextView) findViewById(R.id.baseEnter);
		contentView = (FrameLayout) findViewById(R.id.content);
		titleBar = findViewById(R.id.title);
		titleLoadView = findViewById(R.id.titleLoadView);
		tipsTextView = (TextView) findViewById(R.id.tips);
		tipsIcon = (ImageView) findViewById(R.id.tipsIcon);
		rightLayout = (FrameLayout) findViewById(R.id.rightLayout);
	}

	public void hideTitleBar() {
		// The cast below requires the content view's layout params to be MarginLayoutParams; its
		// top margin is set to 0 after the title bar is hidden.
		titleBar.setVisibility(View.GONE);
		View view = findViewById(R.id.content);
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view
				.getLayoutParams();
		marginLayoutParams.topMargin = 0;
	}

	public void hideBottomBar() {

	}

	/**
	 * 添加Fragment
	 * 
	 * @param fragment
	 */
	public void addFragment(Fragment fragment) {
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction transaction = fManager.beginTransaction();
		// Adds on top of whatever R.id.content already holds, with no back-stack entry, so a
		// second call stacks two fragments and Back pops neither.
		transaction.add(R.id.content, fragment);
		transaction.commit();
	}

	public void addView(View view) {
		FrameLayout mainView = (FrameLayout) findViewById(R.id.content);
		mainView.addView(view);
	}

	/**
	 * 替换fragment<br/>
	 * 
	 * @param fragment
	 *            替换的fragment
	 * 
	 * @param isBack是否添加到回退栈
	 */
	public void replaceFragment(Fragment fragment, boolean isBack) {
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction transaction = fManager.beginTransaction();
		transaction.replace(R.id.content, fragment);
		if (isBack) {
			// With isBack true, Back restores the replaced fragment instead of leaving the
			// activity.
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	/**
	 * 展示警告对话框<br/>
	 * 
	 * @param message
	 *            提示文字
	 * @param okListrner
	 *            确定按钮响应侦听器
	 * @param cancleListrner
	 *            取消按钮响应侦听器
	 * @param isCancelable
	 *            点击屏幕对话框是否
	 */
	public void showAlertDialog(String message,
			DialogInterface.OnClickListener okListrner,
			DialogInterface.OnClickListener cancleListrner, boolean isCancelable) {
		// Delegates to the titled overload with an empty title.
		showAlertDialog("", message, okListrner, cancleListrner, isCancelable);
	}

	/**
	 * 展示警告对话框<br/>
	 * 
	 * @param title
	 *            标题
	 * @param message
	 *            内容
	 * @param okListrner
	 *            确定按钮响应侦听器
	 * @param cancleListrner
	 *            取消按钮响应侦听器
	 * @param isCancelable
	 *            点击屏幕对话框是否
	 */
	public void showAlertDialog(String title, String message,
			DialogInterface.OnClickListener okListrner,
			DialogInterface.OnClickListener cancleListrner, boolean isCancelable) {
		// Shows nothing unless the activity is between onResume and onStop. Each button is added
		// only when its listener is non-null.
		if (active) {
			MyDialog.Builder builder = new MyDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			if (cancleListrner != null) {
				builder.setNegativeButton(R.string.exitdesc, cancleListrner);
			}
			if (okListrner != null) {
				builder.setPositiveButton(R.string.suredesc, okListrner);
			}
			builder.setCancelable(isCancelable);
			builder.create().show();
		}
	}

	/**
	 * 展示警告对话框<br/>
	 * 
	 * @param messageResId
	 *            提示文字
	 * @param okListrner
	 *            确定按钮响应侦听器
	 * @param cancleListrner
	 *            取消按钮响应侦听器
	 * @param isCancelable
	 *            点击屏幕对话框是否
	 */
	public void showAlertDialog(int messageResId,
			DialogInterface.OnClickListener okListrner,
			DialogInterface.OnClickListener cancleListrner, boolean isCancelable) {
		// Same rules as the titled overload, but the message comes from a string resource and no
		// title is set.
		if (active) {
			MyDialog.Builder builder = new MyDialog.Builder(this);
			builder.setMessage(messageResId);
			builder.setCancelable(isCancelable);
			if (cancleListrner != null) {
				builder.setNegativeButton(R.string.exitdesc, cancleListrner);
			}
			if (okListrner != null) {
				builder.setPositiveButton(R.string.suredesc, okListrner);
			}
			builder.create().show();
		}
	}

	@Override
	public void onClick(View arg0) {
	}

	/**
	 * Handler on the looper it is given, the main looper in initBaseUiView, that passes each
	 * message to the owning activity's handleMyMessage.
	 */
	public class BaseHandler extends Handler {

		public BaseHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handleMyMessage(msg);
		}
	}

	/**
	 * 处理新消息区分该消息处理哪些
	 * 
	 * @param msg
	 */
	public void handleMyMessage(Message msg) {
		// what 0 sends the push-user ID and what 1 shows the relogin prompt; any other value is
		// ignored.
		switch (msg.what) {
		case 0:
			sendIMEI();
			break;
		case 1:
			// 需要用户重新登录
			if (active) {
				MyDialog.Builder builder = new MyDialog.Builder(this);
				builder.setMessage(getString(R.string.relogin));
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.suredesc,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Stays 0 when no user is logged in, which leads to the exit
								// branch.
								int getIsChangePwd = 0;
								User user = MbmApplication.getInstance()
										.getUser_2();
								if (user!=null) {
									getIsChangePwd = user.getIsChangePwd();
								}
								
								// A value of 1 logs out, starts IndexUi and clears the activity
								// list; any other value exits the app.
								if (getIsChangePwd==1) {
									// 注销并返回首页
									MbmApplication.getInstance().logout();
									
									Intent intent1 = new Intent(
											MbmApplication.getInstance(),
											IndexUi.class);
									startActivity(intent1);
									MbmApplication.getInstance().clearActivityList();
								} else {
									// 退出应用程序
									MbmApplication.getInstance().exit();
								}
								
								// The current activity is finished in both branches before the
								// dialog is dismissed.
								finish();
								dialog.dismiss();
								dialog.cancel();
							}
						});
				builder.create().show();
			}
			break;
		}
	}

	/**
	 * 向服务器发送手机标识码
	 */

	public void sendIMEI() {
		// Does nothing without a logged-in user, or when Constant.PUSH_USER_ID is null.
		User user = MbmApplication.getInstance().getUser_2();
		if (user != null) {
			// The preferences file is named after the user ID, for example user 42 uses the file
			// "42".
			settings = getSharedPreferences(
					new StringBuilder(String.valueOf(user.getUserID()))
							.toString(), Context.MODE_PRIVATE);
			editor = settings.edit();
			if (Constant.PUSH_USER_ID != null) {
				// The push-user ID is appended to whatever Url.getUri returns for the path
				// "/mbm/config/imei/".
				String urlString = new StringBuilder(
						String.valueOf(Url.getUri("/mbm/config/imei/")))
						.append(Constant.PUSH_USER_ID).toString();
				// Flag 100011 lets handleNetWorkData recognise this reply. The task is added to
				// taskList so that onDestroy cancels it.
				MbmAsyncTask task = new MbmAsyncTask(100011,
						RestfulHelper.RequestMethod.GET, BaseActivity.this);
				task.execute(urlString);
				if (taskList != null) {
					taskList.add(task);
				}
			}
		}

	}

	/**
	 * 显示关闭应用程序的对话框
	 */
	public void showExitAppDialog() {
		// Confirm exits the app and clears isActive; cancel only closes the dialog; the dialog
		// itself is cancelable.
		showAlertDialog(R.string.exit_system,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						MbmApplication.getInstance().exit();
						isActive = false;

					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();
					}

				}, true);
	}

	/**
	 * 展示提示对话框<br/>
	 * 
	 * @param message
	 *            显示的信息
	 */
	public void showInfoDialog(String message) {
		// Unlike showAlertDialog, this does not check active.
		MyDialog.Builder builder = new MyDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.suredesc,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared first, so no gated dialog opens from a stopped activity.
		active = false;
		// 判断软件是否进入后台
		if (!Utils.isAppOnForeground(this)) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "记录当前已经进入后台,10分钟后退出程序");
			isActive = false;
			// Schedules the exit alarm 300000 ms ahead; a failure while stopping the app service
			// is only printed.
			exitAppDelayed(this, 300000L);
			try {
				MbmApplication.getInstance().stopAppService();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MbmApplication.getInstance().removeActivity(this);
		if (taskList != null) {
			for (MbmAsyncTask task : taskList) {
				// Cancels with interruption allowed, then empties the list, so a second onDestroy
				// finds nothing to cancel.
				task.cancel(true);
			}
			taskList.clear();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Statistics are paused here and resumed in onResume, once per visible activity.
		MbmApplication.getInstance().pauseStatService(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MbmApplication.getInstance().resumeStatService(this);
		active = true;
		// 当前是后台时返回前台进行以下操作
		// 启动服务
		if (!isActive) {
			isActive = true;
			cancelExitAppDelay(this);
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "APP从后台唤醒,进入前台");

			try {
				MbmApplication.getInstance().startAppServer();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 取消延时退出APP的定时器
	 */
	public static void cancelExitAppDelay(Context context) {
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Only the alarm stored in pdIntent can be cancelled; when it is null, the call does
		// nothing.
		if (pdIntent != null) {
			alarm.cancel(pdIntent);
			pdIntent = null;
		}
	}

	/**
	 * 延时退出APP设置定时器
	 */
	public static void exitAppDelayed(Context context, long delay) {
		LogUtil.log("exitAppDelayed");
		// Cancelling first keeps only the newest alarm.
		cancelExitAppDelay(context);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("exit");
		// Broadcast to AlarmReceiver with action "exit", request code 0 and no flags.
		pdIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// delay is cast to int, so values above Integer.MAX_VALUE milliseconds wrap around; 300000
		// fits.
		calendar.add(Calendar.MILLISECOND, (int) delay);
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time now plus delay and wakes the device if it is asleep.
		alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pdIntent);
	}

	@Override
	public void preRequest() {
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		// Code 0 means success. Only flag 100011 is acted on: it records "IMEI" true in the
		// per-user preferences. Any nonzero code logs the failure message, whatever the flag.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			if (requestFlag == 100011) {
				editor.putBoolean("IMEI", true);
				editor.commit();
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "更新客户端PUSHUSERID码到服务器端成功");
			}
		}else{
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "更新客户端PUSHUSERID码到服务器端失败");
		}
	}

}
