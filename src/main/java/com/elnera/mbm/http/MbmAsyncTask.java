/*
 * Runs one HTTP GET or POST off the main thread and hands the raw JSON reply to an MbmAsyncTaskCb,
 * with preRequest called before and handleNetWorkData after. When the reply carries code 4
 * (session timeout), it runs LoginTask. If that login succeeds, it replays the same URL with the
 * same flag, method and callback in a fresh task, so callers see only the final reply.
 */
package com.elnera.mbm.http;

import android.os.AsyncTask;

import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

public class MbmAsyncTask extends AsyncTask<String, Integer, String> {

	private RestfulHelper.RequestMethod requestMothod;
	private int requestFlag;
	private MbmAsyncTaskCb callback;
	private String url;

	public MbmAsyncTask(int requestFlag, RestfulHelper.RequestMethod requestMethod,
			MbmAsyncTaskCb callback) {
		this.requestFlag = requestFlag;
		this.requestMothod = requestMethod;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... uri) {
		String json = null;
		// Spaces are stripped from the whole URL before the empty check, so a URL made only of
		// spaces is rejected too.
		url = StringUtil.removeAllSpace(uri[0]);
		if (StringUtil.isEmptyString(url)) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "请求失败因为URL不合法");
			return null;
		}
		// A non-login request made while a relogin is in flight returns null. onPostExecute then
		// delivers that null to the callback as a failure and does not retry it.
		if (LoginTask.isLogining() && !url.contains("/mbm/user/login")
				&& !url.contains("/mbm/user/fastlogin")) {
			// 正在登陆中时，禁止登录以外的请求
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "请求" + url + "失败因为正在登陆");
			return null;
		}
		// A thrown request is only logged and leaves json null, so the caller sees the same null
		// as for a rejected URL.
		try {
			if (requestMothod == RestfulHelper.RequestMethod.GET) {
				json = RestfulHelper.get(url);
			} else {
				json = RestfulHelper.post(url);
			}
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "请求" + url + "异常,原因:" + e.getMessage());
		}
		LogUtil.log(LogUtil.LOG_ENUM.INFO, "请求" + url + "得到数据:" + json);
		return json;
	}

	@Override
	protected void onPostExecute(String jsonStr) {
		if (jsonStr == null) {
			if (callback != null) {
				callback.handleNetWorkData(jsonStr, requestFlag);
			}
		} else if (JsonUtil.getCode(jsonStr) == 4) {
			// session超时，必须重新登录
			LogUtil.log(LogUtil.LOG_ENUM.WARN, "HTTP的session超时，即将重新登录");
			LoginTask loginTask = LoginTask.getInstance();
			loginTask.runTask(new LoginTask.LoginCallBack() {

				@Override
				public void execLoginCb(boolean result, int code) {
					if (result) {
						LogUtil.log(LogUtil.LOG_ENUM.INFO, "session超时后重新登录成功");
						//重新登录成功了之后再发起原来的请求
						MbmAsyncTask task = new MbmAsyncTask(requestFlag,
								requestMothod, callback);
						// A new task is built for the replay because an AsyncTask instance can be
						// executed only once.
						task.execute(url);
					} else {
						LogUtil.log(LogUtil.LOG_ENUM.INFO, "session超时后重新登录失败");
						if (callback != null) {
							callback.handleNetWorkData(null, requestFlag);
						}
					}
				}
			});
		} else {
			if (callback != null) {
				callback.handleNetWorkData(jsonStr, requestFlag);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		callback.preRequest();
	}

	public interface MbmAsyncTaskCb {
		void preRequest();

		void handleNetWorkData(String jsonStr, int requestFlag);
	}
}
