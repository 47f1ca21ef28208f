/*
 * Silently logs the user in again when the server reports an expired session, using the
 * credentials cached in MbmApplication. runTask picks one of two login endpoints and sends a GET
 * through MbmAsyncTask. LoginCb parses the reply, saves the returned user, and reports the outcome
 * through the LoginCallBack stored on the shared instance. The static isLogining flag is raised
 * before the request and cleared when the reply arrives, and MbmAsyncTask reads it to hold back
 * every other request in the meantime.
 */
package com.elnera.mbm.http;

import android.net.Uri;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

/**
 * 该任务在session超时的时候自动调用重新登录
 */
public class LoginTask {

	private static LoginTask instance;
	/**
	 * Static, so MbmAsyncTask can read it without an instance. While it is true, runTask ignores
	 * new calls, so a caller that arrives mid-login never has its callback invoked.
	 */
	private static boolean isLogining = false;
	private LoginCallBack callBack;

	private LoginTask() {
	}

	/**
	 * Creates one shared instance on first use, so the stored callback is the same for every
	 * session-expiry retry.
	 */
	public static LoginTask getInstance() {

		if (instance == null) {
			instance = new LoginTask();
		}

		return instance;
	}

	public static boolean isLogining() {
		return isLogining;
	}

	public void runTask(LoginCallBack cb) {
		if (!isLogining) {
			this.callBack = cb;
			// Both endpoints need the password, so without one the app exits instead of sending a
			// request.
			String loginPwd = MbmApplication.getInstance().getLoginPwd();
			if (StringUtil.isEmptyString(loginPwd)) {
				// 没有登录密码时无法重新登录，直接退出
				MbmApplication.getInstance().exit();
				return;
			}
			isLogining = true;
			String urlString = null;
			int isChangePwd = 0;
			if (MbmApplication.getInstance().getUser_2() != null) {
				isChangePwd = MbmApplication.getInstance().getUser_2()
						.getIsChangePwd();
			}
			// The email login is used when a login email is cached or the user's isChangePwd is
			// nonzero. Otherwise the fast login by user ID is used, which needs a cached User.
			if (!StringUtil.isEmptyString(MbmApplication.getInstance()
					.getLoginEmail()) || isChangePwd != 0) {
				LogUtil.log("登录账号："
						+ MbmApplication.getInstance().getLoginEmail());
				urlString = Url.getUri("/mbm/user/login/%s/%s/%s/%s/%s");
				urlString = String.format(urlString, Uri.encode(MbmApplication
						.getInstance().getLoginEmail()), Uri.encode(MbmApplication
						.getInstance().getLoginPwd()), MbmApplication.lat,
						MbmApplication.lon, Utils.getVersionStr());
			} else {
				if (MbmApplication.getInstance().getUser_2() == null) {
					// 没有账号信息时无法重新登录，直接退出
					isLogining = false;
					MbmApplication.getInstance().exit();
					return;
				}
				LogUtil.log("登录账号："
						+ MbmApplication.getInstance().getUser_2().getUserID());
				urlString = Url.getUri("/mbm/user/fastlogin/%s/%s/%s/%s/%s");
				urlString = String.format(urlString, MbmApplication
						.getInstance().getUser_2().getUserID(), Uri.encode(MbmApplication
						.getInstance().getLoginPwd()), MbmApplication.lat,
						MbmApplication.lon, Utils.getVersionStr());
			}
			new MbmAsyncTask(0, RestfulHelper.RequestMethod.GET, new LoginCb()).execute(urlString);
		}
	}
	
	public class LoginCb implements MbmAsyncTask.MbmAsyncTaskCb {
		
		@Override
		public void preRequest() {
		}
		
		/**
		 * The flag is cleared first because the callback may replay the request that hit the
		 * timeout. MbmAsyncTask would reject that replay while isLogining is still true.
		 */
		@Override
		public void handleNetWorkData(String jsonStr, int requestFlag) {
			// 一般登陆异步请求
			isLogining = false;
			int resultCode = JsonUtil.getCode(jsonStr);
			if (resultCode == 0) {
				LogUtil.log("登录成功！");
				String userString = JsonUtil.getString(jsonStr, "user");
				User user = (User) JsonUtil.json2bean(userString, User.class);
				// A zero result code with a user object that fails to parse still counts as a
				// failure, and code 0 is passed to the callback.
				if (user != null) {
					MbmApplication.getInstance().setHasLogIn(true);
					MbmApplication.getInstance().saveLoginInfo(userString,
							user, false);
					if (callBack != null) {
						callBack.execLoginCb(true, resultCode);
					}
				} else {
					String errorMsg = JsonUtil.getErrorMsg(resultCode);
					LogUtil.log("登录失败：" + errorMsg);
					if (callBack != null) {
						callBack.execLoginCb(false, resultCode);
					}
				}
			} else {
				String errorMsg = JsonUtil.getErrorMsg(resultCode);
				LogUtil.log("登录失败：" + errorMsg);
				if (callBack != null) {
					callBack.execLoginCb(false, resultCode);
				}
			}
		}
	}

	public interface LoginCallBack {
		void execLoginCb(boolean result, int code);
	}
}
