/*
 * Lets the user set a new password. The commit button runs changePwd, which checks both entries
 * locally and then sends the new value to the server. handleNetWorkData stores the password on
 * success and shows a dialog, and the dialog's button decides what happens next. When the
 * launching intent's logoutType is 1, that button sends a logout request; its reply, flagged
 * LOGOUT_USER, ends the session and reopens IndexUi. Otherwise it marks the user as having changed
 * the password and closes the screen.
 */
package com.elnera.mbm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.IndexUi;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

@SuppressLint("NewApi")
public class UpdatePwdFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Account preferences opened in onCreateView; savePwd opens the same "account" file again on
	 * its own.
	 */
	private SharedPreferences preferences;

	private EditText newPwdText;
	private EditText confirmPwdText;
	private ProgressDialog progressDialog;
	/**
	 * Copied from the launching intent's "logoutType" extra, 0 when absent. A value of 1 makes a
	 * successful change end with a logout; any other value only closes the screen.
	 */
	private int type;
	
	/**
	 * Request flag for the logout call, which keeps its reply apart from the password update's
	 * reply (flag 0).
	 */
	private static int LOGOUT_USER = 10;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.update_pwd_fragment_ui, container, false);
		preferences = getActivity().getSharedPreferences("account", Activity.MODE_PRIVATE);
		initView(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void initView(View view) {
		initTitleBar(R.string.setting_safe, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText(getString(R.string.commit));
		((BaseActivity) getActivity()).hideBottomBar();
		type = getActivity().getIntent().getIntExtra("logoutType", 0);
		showSoftKeyBoard();
		newPwdText = (EditText) view.findViewById(R.id.newPwd);
		newPwdText.requestFocus();
		confirmPwdText = (EditText) view.findViewById(R.id.confirmPwd);
	}

	/**
	 * If either box is empty, the empty-password notice is shown. Otherwise the new value must
	 * pass checkPwdValid and then match the confirmation before the request goes out; for example
	 * "abc123" against "abc124" stops at the mismatch dialog.
	 */
	private void changePwd(String newPwd, String confirmPwd) {
		if (!StringUtil.isEmptyString(newPwd) && !StringUtil.isEmptyString(confirmPwd)) {
			String noticeStr = checkPwdValid(newPwd);
			if (!StringUtil.isEmptyString(noticeStr)) {
				showInfoDialog(noticeStr);
			} else if (!newPwd.equals(confirmPwd)) {
				showInfoDialog("两次输入的密码不一致，请检查");
			} else {
				showProgress(getActivity(), "", getString(R.string.system_desc8), false);
				String url = Url.getUri("/mbm/suggest/updatePassword/%s");
				// The password is URL-encoded into the path so that characters such as '/' or '?'
				// cannot change the route. The reply arrives in handleNetWorkData with flag 0.
				url = String.format(url, Uri.encode(newPwd));
				addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
			}
		} else {
			showInfoDialog(getActivity().getString(R.string.setting_pwd_empty));
		}
	}

	/**
	 * Returns an empty string when the password is valid, otherwise the message to show. A length
	 * of 6 to 30 inclusive passes, so 5 characters fail and 30 pass; any space rejects the
	 * password.
	 */
	private String checkPwdValid(String pwdString) {
		String toastStr = "";
		if (StringUtil.isEmptyString(pwdString)) {
			toastStr = "请输入密码";
		} else if (pwdString.length() < 6 || pwdString.length() > 30) {
			toastStr = "密码长度必须介于6~30位";
		} else if (pwdString.contains(" ")) {
			toastStr = "密码不允许有空格";
		}
		return toastStr;
	}

	/**
	 * Writes the password synchronously with commit and mirrors it in the application object, so
	 * the in-memory login password matches the stored one.
	 */
	private void savePwd(String pwd) {
		SharedPreferences preferences = getActivity().getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pwd", pwd);
		editor.commit();
		MbmApplication.getInstance().setLoginPwd(pwd);
	}

	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		changePwd(newPwdText.getText().toString(), confirmPwdText.getText().toString());
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Closes both indicators: the base progress shown for the update, and progressDialog,
		// which only the logout request creates.
		closeProgress();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// An empty result or a detached fragment counts as failure for either request.
		if (!StringUtil.isEmptyString(result) && getActivity() != null) {
			int resultCode = JsonUtil.getCode(result);
			if (resultCode == 0) {
				if (requestFlag == 0) {
					// The saved password is read again from the field at reply time, not kept from
					// changePwd.
					savePwd(newPwdText.getText().toString()); 
					if(type==1){
						showCurrentDialog(getString(R.string.update_pwd_ok), 0);
					}else{
						showCurrentDialog(getString(R.string.update_pwd_ok),1);
					}
				} else if (requestFlag == LOGOUT_USER) {
					MbmApplication.getInstance().logout();
					Intent intent = new Intent(getActivity(), IndexUi.class);
					startActivity(intent);
					MbmApplication.getInstance().clearActivityList();
				}
			} else {
				if (requestFlag == 0) {
					showCurrentDialog(getString(R.string.update_pwd_faild),2);
				} else if (requestFlag == LOGOUT_USER) {
					showCurrentDialog(getString(R.string.setting_quit_error),2);
				}
			}
		} else {
			if (requestFlag == 0) {
				showCurrentDialog(getString(R.string.update_pwd_faild),2);
			} else if (requestFlag == LOGOUT_USER) {
				showCurrentDialog(getString(R.string.setting_quit_error),2);
			}
		}
	}

	/**
	 * tag==0时，退出账户；tag==1时，标记已修改密码并关闭界面；tag==2时，直接关闭对话框
	 */
	private void showCurrentDialog(String info, final int tag) {
		((BaseActivity) getActivity()).showAlertDialog(info, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (tag == 0) {
					// progressDialog is kept in the field so handleNetWorkData can dismiss it when
					// the logout reply arrives.
					progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.setting_quit_loading));
					progressDialog.setCancelable(true);
					String url = Url.getUri("/mbm/user/logout");
					addAsyncTack(LOGOUT_USER, url, RestfulHelper.RequestMethod.GET);
					dialog.dismiss();
					dialog.cancel();
				} else if (tag==1) {
					// Flags isChangePwd on the current user and stores the user back in the
					// application object before the screen closes.
					User user=getUser();
					user.setIsChangePwd(1);
					MbmApplication.getInstance().setUser(user);
					getActivity().finish();
					dialog.dismiss();
					dialog.cancel();
				}else{
					dialog.dismiss();
					dialog.cancel();
				}
			}
		}, null, false);
	}
}
