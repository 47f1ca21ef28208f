/*
 * Asks the server whether a newer app version exists and walks the user through the answer with
 * dialogs. checkUpdate sends the current version string through MbmAsyncTask. checkUpdateCb then
 * reads the "version" object, stores the download URL and description in fields, and records a
 * per-user "version" preference flag. For an optional update it posts message 1 to updateHandler,
 * which forwards to appUpdateCb, while a forced update is shown at once as an alert that opens the
 * URL in a browser. The context must be a BaseActivity for these alerts, and a logged-in user must
 * exist because the preferences are keyed by user ID.
 */
package com.elnera.mbm.http;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppHelper {

	private static UpdateAppHelper updateAppServer;
	private Context ctx;
	/**
	 * Passed to checkUpdateCompleted. Only an upType of 1 sets it to true; construction and an
	 * upType of 0 set it to false.
	 */
	private Boolean hasNewVersion;
	private int progress;
	private UpdateCallback callback;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private String currentTempFilePath = "";
	private ProgressDialog updateProgressDialog;
	private String newVersionUrl;
	private String updateInfo;
	/**
	 * Set on each checkUpdate call. True means a background check, which shows no waiting dialog
	 * and stays silent when there is no update.
	 */
	private boolean isAutoCheck;

	public UpdateAppHelper(Context context) {
		User user = MbmApplication.getInstance().getUser_2();
		ctx = context;
		// Field initializers run before the constructor body, so appUpdateCb is already built when
		// it is assigned here.
		callback = appUpdateCb;
		Constant.canceled = false;
		hasNewVersion = false;
		// Preferences are kept in a file named after the current user ID, so each account on the
		// device has its own "version" flag. A null user would throw here.
		settings = ctx.getSharedPreferences(user.getUserID() + "", 0);
		editor = settings.edit();
	}

	/**
	 * 每次调用都创建新的实例，并作为当前实例保存
	 */
	public static UpdateAppHelper getInstance(Context context) {
		// Any previous instance is dropped. downloadCompleted installs through this static
		// reference, so the newest helper is the one that installs.
		if (updateAppServer != null) {
			updateAppServer = null;
		}
		updateAppServer = new UpdateAppHelper(context);
		return updateAppServer;
	}

	/**
	 * 异步检测版本更新
	 */
	public void checkUpdate(boolean isAutoCheck) {
		LogUtil.log(LogUtil.LOG_ENUM.ERROR, "checkUpdate()");
		this.isAutoCheck = isAutoCheck;
		String urlString = Url.getUri("/mbm/version/%s");
		urlString = String.format(urlString, Utils.getVersionStr());
		new MbmAsyncTask(0, RestfulHelper.RequestMethod.GET, checkUpdateCb).execute(urlString);
	}

	/**
	 * 安装下载好的新apk
	 */
	public void installApk() {
		Intent intent = new Intent();
		// This flag lets startActivity work from a Context that is not an Activity, which
		// otherwise requires it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(currentTempFilePath)),
				"application/vnd.android.package-archive");
		ctx.startActivity(intent);
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates the helper. The message codes are 1 check done, 2 progress, 3 download error with
	 * its text in obj, 4 download done and 5 canceled.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 下载完成
			case 4:
				callback.downloadCompleted(true, "");
				// A finished download clears the per-user flag that marks a pending update.
				editor.putBoolean("version", false);
				editor.commit();
				break;
			// 下载文件发生异常
			case 3:
				callback.downloadCompleted(false, msg.obj.toString());
				break;
			// 下载程序中
			case 2:
				callback.downloadProgressChanged(progress);
				break;
			// 用户取消下载
			case 5:
				callback.downloadCanceled();
				break;
			// 检测更新完成
			case 1:
				callback.checkUpdateCompleted(hasNewVersion, updateInfo);
				break;
			default:
				break;
			}
		}
	};

	private Dialog waitingDialog;

	MbmAsyncTask.MbmAsyncTaskCb checkUpdateCb = new MbmAsyncTask.MbmAsyncTaskCb() {

		@Override
		public void preRequest() {
			// Only a manual check shows the cancelable waiting dialog, and handleNetWorkData
			// dismisses it under the same condition.
			if (!isAutoCheck) {
				View dialog_view = LayoutInflater.from(ctx).inflate(
						R.layout.waiting_dialog, null);
				TextView tvMsg = (TextView) dialog_view
						.findViewById(R.id.waitingmsg);
				tvMsg.setText(ctx.getString(R.string.system_waiting));
				waitingDialog = new Dialog(ctx, R.style.MyDialog);
				waitingDialog.setContentView(dialog_view);
				waitingDialog.setCancelable(true);
				waitingDialog.show();
			}
		}

		@Override
		public void handleNetWorkData(String jsonStr, int requestFlag) {

			if (!isAutoCheck) {
				if (waitingDialog != null && waitingDialog.isShowing()) {
					waitingDialog.dismiss();
					waitingDialog.cancel();
					waitingDialog = null;
				}
			}
			String versionStr = null;
			int resultCode = JsonUtil.getCode(jsonStr);
			if (resultCode == 0) {
				versionStr = JsonUtil.getString(jsonStr, "version");
				JSONObject versionObj;
				try {
					versionObj = new JSONObject(versionStr);
					int updateType = versionObj.getInt("upType");
					newVersionUrl = versionObj.getString("url");
					String version = versionObj.getString("version");
					try {
						// A missing "des" field falls back to an empty description instead of
						// aborting the parse.
						updateInfo = versionObj.getString("des");
					} catch (Exception e) {
						updateInfo = "";
						e.printStackTrace();
					}
					if (!newVersionUrl.startsWith("http")) {
						newVersionUrl = "http://" + newVersionUrl;
					}
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "获取版本编号成功:" + version);
					// An upType other than 0, 1 or 2 matches no branch and leaves hasNewVersion
					// and the stored flag as they were.
					if (1 == updateType) {
						// 主动更新
						hasNewVersion = true;
						updateHandler.sendEmptyMessage(1);
						editor.putBoolean("version", true);
						editor.commit();
					} else if (2 == updateType) {
						// 强制(被动)更新
						((BaseActivity) ctx).showAlertDialog(
								ctx.getString(R.string.system_import_update),
								updateInfo,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The flag is written only when the user taps the positive
										// button. The download then opens in a browser rather than
										// going through updateHandler.
										editor.putBoolean("version", true);
										editor.commit();

										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(newVersionUrl));
										ctx.startActivity(intent);
									}
								}, null, false);
					} else if (0 == updateType) {
						// 无需更新
						hasNewVersion = false;
						editor.putBoolean("version", false);
						editor.commit();
						
						// A background check that finds nothing stays silent. A manual one posts
						// message 1 so checkUpdateCompleted can tell the user.
						if (!isAutoCheck) {
							updateHandler.sendEmptyMessage(1);
						}
					}
				} catch (JSONException e1) {
					// A malformed version object is only printed. By then the waiting dialog has
					// already been dismissed, so the user sees no message.
					e1.printStackTrace();
				}
			} else {
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "check new verson error");
			}
		}
	};

	// 更新应用的回调函数
	UpdateCallback appUpdateCb = new UpdateCallback() {
		// With an update, shows an alert whose positive button opens newVersionUrl in a browser
		// and whose negative button just closes it. Without an update, only a manual check shows
		// the system_new_version alert.
		public void checkUpdateCompleted(Boolean hasUpdate,
				String updateInfomation) {
			if (hasUpdate) {
				((BaseActivity) ctx).showAlertDialog(ctx.getString(R.string.udpate_alertmsg), updateInfomation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								dialog.cancel();

								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(newVersionUrl));
								ctx.startActivity(intent);
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								dialog.cancel();
							}
						}, true);
			} else if (!isAutoCheck) {
				((BaseActivity) ctx).showAlertDialog(R.string.system_new_version,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								dialog.cancel();
							}
						}, null, true);
			}
		}

		public void downloadProgressChanged(int progress) {
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.setProgress(progress);
			}
		}

		// Hides the progress dialog if it is showing. On success it installs through the static
		// updateAppServer; on failure it shows a long toast.
		public void downloadCompleted(Boolean success, String updateLog) {
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.dismiss();
			}
			if (success) {
				updateAppServer.installApk();
			} else {
				Toast.makeText(ctx, R.string.udpate_getmsgerr,
						Toast.LENGTH_LONG).show();
			}
		}

		public void downloadCanceled() {
		}
	};

	public interface UpdateCallback {
		public void downloadProgressChanged(int progress);

		public void downloadCanceled();

		public void downloadCompleted(Boolean sucess, String error);

		public void checkUpdateCompleted(Boolean hasUpdate, String updateInfo);
	}

}
