/*
 * Runs a Weibo sign-in as the first registration screen, then either logs an existing account in
 * or hands the Weibo name and gender on to the next registration step. Tapping the register button
 * starts a thread that clears any stored Weibo account, turns on SSO and asks the platform for the
 * user's profile, with this fragment as the listener. The listener callbacks touch no views; they
 * post codes 1, 2 or 3 to OauthHandler on the main looper. Code 1 copies the id, token, name and
 * gender into fields and sends a GET login request with id 0. handleNetWorkData then reads those
 * fields: server code 0 stores the account and opens MainUi, and any other code moves to step 1.
 * The title bar's right button skips straight to step 1.
 */
package com.elnera.mbm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.RegisterUi;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.util.HashMap;

public class RegisterOauthFragment extends BaseFragment implements
		PlatformActionListener {

	/**
	 * Filled by OauthHandler case 1 and read later by handleNetWorkData, so they hold the values
	 * of the most recent completed Weibo login.
	 */
	private String userID;
	private String token;
	private String userName;
	private String gender;

	private View registerBtn;

	private OauthHandler oauthHandler;

	/**
	 * Separate from the dialog opened by showProgress; it covers only the login request and is
	 * dismissed and cleared in handleNetWorkData.
	 */
	private ProgressDialog progressDialog;

	@SuppressLint("HandlerLeak")
	public class OauthHandler extends Handler {
		/**
		 * Built on the activity's main looper in onCreateView, so handleMessage can update the UI
		 * even when the platform calls back on another thread.
		 */
		public OauthHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The fragment may be detached between posting and handling, and every branch needs
			// the activity.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 1: {
				closeProgress();
				Bundle bundle = msg.getData();
				userID = bundle.getString("userID");
				token = bundle.getString("token");
				userName = bundle.getString("userName");
				gender = bundle.getString("gender");
				String versionCode = Utils.getVersionStr();
				String url = Url.getUri("/mbm/user/loginwb/%s/%s/%s/%s");
				progressDialog = ProgressDialog.show(getActivity(), "",
						getString(R.string.weibo_login));
				progressDialog.setCancelable(false);
				// The first placeholder is always filled with 1, then the Weibo user id, the token
				// and the app version, giving a path like
				// /mbm/user/loginwb/1/<id>/<token>/<version>.
				url = String.format(url, 1, userID, token, versionCode);
				// Request id 0 is the only id that handleNetWorkData acts on.
				addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
			}
				break;
			case 2:
				closeProgress();
				Toast.makeText(getActivity(), "绑定操作出现错误", Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				closeProgress();
				break;
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.register_oauth_ui, container,
				false);

		oauthHandler = new OauthHandler(getActivity().getMainLooper());

		registerBtn = (View) view.findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(this);

		initTitleBar(R.string.register_oauth, true, 0);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setTextColor(getResources().getColor(R.color.text_light_gray));
		baseBtn.setText("跳过");
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.registerBtn:
			showProgress(getActivity(), "",
					getString(R.string.requestSinaOauth), false);
			// The platform calls run on a new thread, and the progress shown just before stays up
			// until a callback posts back.
			new Thread() {
				@Override
				public void run() {
					Platform sina = ShareSDK.getPlatform(getActivity(),
							SinaWeibo.NAME);
					// Clearing the stored account forces a fresh authorization on each tap instead
					// of reusing a cached login.
					sina.removeAccount();
					// The listener must be set before showUser, or the result would not reach
					// onComplete, onError or onCancel.
					sina.setPlatformActionListener(RegisterOauthFragment.this);
					sina.SSOSetting(true);
					sina.showUser(null);
				}
			}.start();
			break;
		}
	}

	/**
	 * The right button, labelled as a skip in onCreateView, goes to step 1 without any Weibo data.
	 */
	@Override
	public void onRightButtonClick() {
		((BaseActivity) getActivity()).replaceFragment(
				new RegisterStep1Fragment(), true);
	}

	@Override
	public void onCancel(Platform platform, int arg1) {
		System.out.println("取消了绑定操作");
		// Code 3 only closes the progress; the user stays on this screen.
		oauthHandler.sendEmptyMessage(3);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> hashmap) {
		// Values go into a Bundle under the keys that OauthHandler case 1 reads back.
		Message msg = new Message();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putString("token", platform.getDb().getToken());
		bundle.putString("userID", platform.getDb().getUserId());
		// screen_name and gender come from the profile map returned by showUser; both keys are
		// converted with toString.
		bundle.putString("userName", hashmap.get("screen_name").toString());
		String gender=hashmap.get("gender").toString();
		bundle.putString("gender",gender);
		msg.setData(bundle);
		oauthHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform paramPlatform, int paramInt,
			Throwable paramThrowable) {
		System.out.println("绑定操作出现错误" + paramThrowable);
		// Code 2 closes the progress and shows an error toast.
		oauthHandler.sendEmptyMessage(2);
	}

	@Override
	public void handleNetWorkData(String json, int id) {
		super.handleNetWorkData(json, id);
		// The login dialog is closed whatever the response contains.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
		// An empty response or a detached fragment ends handling, so the user stays on this
		// screen.
		if (StringUtil.isEmptyString(json) || getActivity() == null)
			return;
		int result = JsonUtil.getCode(json);
		// Code 0 means the server accepted the Weibo login, so the response carries a user object.
		if (result == 0) {
			if (id == 0) {
				String userJson = JsonUtil.getString(json, "user");
				Object user = JsonUtil.json2bean(userJson, User.class);
				if (user != null) {
					User u = (User) user;
					
					// The Weibo token, user id and a login flag are committed to the "account"
					// preferences before the general login info is saved.
					SharedPreferences share = MbmApplication.getInstance()
							.getSharedPreferences("account",
									Activity.MODE_PRIVATE);
					
					SharedPreferences.Editor editor=share.edit();
					editor.putString("weibopwd", token);
					editor.putBoolean("isweibologin", true);	
					editor.putString("weiuserid", userID);
					editor.commit();
					
					// The login info is saved first, then RESULT_OK is set, this activity finishes
					// and MainUi starts.
					MbmApplication.getInstance().saveLoginInfo(userJson, u, true);
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
					Intent intent = new Intent(getActivity(), MainUi.class);
					startActivity(intent);
				}
			}
		} else {
			// Any other code starts registration: gender "m" becomes 1, while "f" and any other
			// value, including null, become 2, and the Weibo name is passed to RegisterUi before
			// step 1 opens.
			if (id == 0) {
				//添加注册新用户
				if("f".equals(gender)){
					((RegisterUi) getActivity()).registerGender=2;
				}else if("m".equals(gender)){
					((RegisterUi) getActivity()).registerGender=1;
				}else {
					((RegisterUi) getActivity()).registerGender=2;
				}
				((RegisterUi) getActivity()).registerUname =userName;

				((BaseActivity) getActivity()).replaceFragment(
						new RegisterStep1Fragment(), true);
			}
		}
	}

}
