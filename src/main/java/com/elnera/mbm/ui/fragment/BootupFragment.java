/*
 * Headless fragment that, every time it resumes, posts this phone's details to the server and
 * immediately moves on to WelcomeUi, finishing its own activity. The POST query string is built
 * from the first five entries returned by ExpressionUtil.getPhoneState, and the server's reply is
 * only logged, by result code, in handleNetWorkData.
 */
package com.elnera.mbm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.ui.activity.WelcomeUi;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;

/**
 * 用于应用启动时的本应用手机信息的上送
 */
public class BootupFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No layout; the fragment exists only to run onResume.
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The request is started before the activity finishes, so the reply arrives after the user
		// has left this screen.
		sendPhoneState();
		getActivity().startActivity(new Intent(getActivity(), WelcomeUi.class));
		getActivity().finish();
	}

	@Override
	public void handleNetWorkData(String data, int taskId) {
		super.handleNetWorkData(data, taskId);
		// Code 0 is logged as success; every other code, and a missing reply, is logged as
		// failure.
		int code = JsonUtil.getCode(data);
		if (code == 0) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "设置手机信息成功:" + data);
		} else {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "设置手机信息失败:" + data);
		}
	}

	/**
	 * 向服务器上传本地手机信息
	 */
	private void sendPhoneState() {
		String uri = Url.getUri("/mbm/config/client");
		// The query is appended without URL encoding.
		uri += updateStr();
		addAsyncTack(0, uri, RestfulHelper.RequestMethod.POST);
	}

	/**
	 * 上传设置的参数字符串
	 */
	private String updateStr() {
		// getPhoneState must return at least five entries, otherwise the indexing below throws.
		String[] strs = ExpressionUtil.getPhoneState();// 存放系统信息
		StringBuffer sb = new StringBuffer();
		sb.append("?clientID=" + strs[0]);// 设备id
		sb.append("&version=" + strs[1]);// 版本号
		// Spaces are stripped from the model, so "Mi 6" is sent as "Mi6".
		sb.append("&clientType=" + strs[2].replace(" ", ""));// 手机型号
		sb.append("&clientOS=" + strs[3]);// 操作系统版本
		sb.append("&clientNet=" + strs[4]);// 网络类型
		return sb.toString();
	}
}
