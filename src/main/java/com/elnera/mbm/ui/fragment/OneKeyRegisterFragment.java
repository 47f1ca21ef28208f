/*
 * Quick sign-up: the user picks a sex and enters a name, then a POST to the fastreg path sends the
 * name, sex, device IMEI and app version as query parameters. The request is sent only if the name
 * passes validation and a sex is chosen. On success, the returned user is stored in the
 * application and its password, location and id are written to the "account" preferences. Storage
 * info is then fetched through GetS3InfoTask, and MainUi opens whether that fetch succeeds or
 * fails.
 */
package com.elnera.mbm.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.http.GetS3InfoTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 一键注册
 */
public class OneKeyRegisterFragment extends BaseFragment implements
		View.OnClickListener {
	private TextView maleCheckBox, femaleCheckBox;
	private EditText nameEditText;
	private View submitBtn;
	/**
	 * -1 until a sex is tapped, then 1 for male or 2 for female; sent unchanged as the sex
	 * parameter.
	 */
	private int selectSex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.one_key_register_layout,
				container, false);
		initView(view);
		return view;
	}

	public void initView(View view) {
		initTitleBar(R.string.register, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity) getActivity()).hideBottomBar();
		maleCheckBox = (TextView) view.findViewById(R.id.maleCheckBox);
		femaleCheckBox = (TextView) view.findViewById(R.id.femaleCheckBox);
		nameEditText = (EditText) view.findViewById(R.id.nameEditText);
		submitBtn = view.findViewById(R.id.submitBtn);

		maleCheckBox.setOnClickListener(this);
		femaleCheckBox.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
	}

	/**
	 * Swaps the two buttons' backgrounds and text colours; any value other than 1 or 2 changes
	 * nothing.
	 */
	private void updateSelectSexView(int which) {
		if (which == 1) {
			maleCheckBox.setBackgroundResource(R.drawable.register_sex_male_bg);
			femaleCheckBox
					.setBackgroundResource(R.drawable.register_sex_uncheck_bg);
			maleCheckBox.setTextColor(getResources().getColor(R.color.white));
			femaleCheckBox.setTextColor(getResources().getColor(
					R.color.registerSexTextColor));
			selectSex = 1;
		} else if (which == 2) {
			maleCheckBox
					.setBackgroundResource(R.drawable.register_sex_uncheck_bg);
			femaleCheckBox
					.setBackgroundResource(R.drawable.register_sex_female_bg);
			maleCheckBox.setTextColor(getResources().getColor(
					R.color.registerSexTextColor));
			femaleCheckBox.setTextColor(getResources().getColor(R.color.white));
			selectSex = 2;
		}
	}

	/**
	 * Builds "?uname=…&sex=…&imei=…&version=…". The name is URL-encoded as UTF-8 so that spaces
	 * and non-ASCII characters survive ("a b" becomes "a+b"); if encoding throws, the trimmed raw
	 * name is used.
	 */
	private String readyComitData() {
		String uname = nameEditText.getText().toString().trim();
		try {
			uname = URLEncoder.encode(uname,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String unamestr = "?uname=" + uname;
		String sexstr = "&sex=" + selectSex;
		String imeistr = "&imei=" + Utils.getImei(getActivity());
		String versionstr = "&version=" + Utils.getVersionStr();
		return unamestr + sexstr + imeistr + versionstr;
	}

	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.maleCheckBox:
			updateSelectSexView(1);
			break;
		case R.id.femaleCheckBox:
			updateSelectSexView(2);
			break;
		case R.id.submitBtn:
			// A null return means the name is valid; otherwise nothing is submitted.
			if (StringUtil.isValidateUname(nameEditText) == null) {
				if (selectSex == -1) {
					Toast.makeText(getActivity(), "请选择性别", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Closed by handleNetWorkData when the response arrives.
					showWaitingDialog("正在注册，请稍候");
					String url = Url.getUri("/mbm/user/fastreg")
							+ readyComitData();
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "提交注册url：" + url);
					addAsyncTack(0, url, RestfulHelper.RequestMethod.POST);
				}
			}
			break;
		}
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		dismissWaitingDialog();
		int code = JsonUtil.getCode(result);
		if (code == 0) {
			// Marked as logged in on any success code, even if the user object fails to parse.
			MbmApplication.getInstance().setHasLogIn(true);
			String resultstr = JsonUtil.getString(result, "user");
			User user = (User) JsonUtil.json2bean(resultstr, User.class);
			if (user != null) {
				Constant.REG_CURRENCY = user.getCurrency();
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "注册成功送美币:"
						+ Constant.REG_CURRENCY);
				MbmApplication.getInstance().setUser(user);
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "注册成功");
				SharedPreferences sp = getActivity().getSharedPreferences(
						"account", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("email", "");
				editor.putString("pwd", user.getPwd());
				editor.putBoolean("isweibologin", false);
				editor.putString("lon", MbmApplication.lon + "");
				editor.putString("lat", MbmApplication.lat + "");
				editor.putInt("userid", user.getUserID());
				editor.commit();
				MbmApplication.getInstance().setLoginPwd(user.getPwd());
				// Server time minus local time: a server clock 1000 ms ahead gives 1000.
				MbmApplication.getInstance().setIntervalTime(
						user.getTimeNow() - System.currentTimeMillis());
				// Stays 0 when the field is missing or not an Integer, because the failed cast is
				// caught; any non-zero value is stored as true.
				int shareAuth = 0;
				try {
					shareAuth = (Integer) JsonUtil.getObject(resultstr,
							"shareAuth");
				} catch (Exception e) {
					e.printStackTrace();
				}
				editor.putBoolean("share.auth", shareAuth == 0 ? false : true);
				// A second commit is needed because share.auth is written after the first commit.
				editor.commit();

			}
			// 获取S3信息
			showWaitingDialog("请稍候");
			GetS3InfoTask task = new GetS3InfoTask();
			task.runTask(new GetS3InfoTask.GetS3CallBack() {

				@Override
				public void handleS3CallBack(boolean result) {
					if (result) {
						dismissWaitingDialog();
						// The callback may arrive after the fragment has left its activity, so
						// getActivity() is checked before use.
						if (getActivity() == null) {
							return;
						}
						Intent intent = new Intent(getActivity(),
								MainUi.class);
						startActivity(intent);
						if (getActivity() != null) {
							getActivity().finish();
						}
					} else {
						LogUtil.log(LogUtil.LOG_ENUM.ERROR, "获取S3信息失败,无法下载邂逅数据");
						dismissWaitingDialog();
						// The account is already made: MainUi fetches the storage info again.
						if (getActivity() != null) {
							startActivity(new Intent(getActivity(), MainUi.class));
							getActivity().finish();
						}
					}

				}
			});

		} else {
			Toast.makeText(getActivity(), "提交失败，请重试", Toast.LENGTH_SHORT).show();
		}

	}

}
