/*
 * Sends a password-reset request for an email address typed by the user. Submission starts from
 * the title bar's right button or from any keyboard editor action, and both go through doSubmit.
 * doSubmit validates the address, shows a waiting dialog, disables the button and issues a GET
 * request with the email in the path. handleNetWorkData then re-enables the button, closes that
 * dialog and shows either a success dialog that finishes the activity or an error message. The
 * isSubmitting flag ties the two halves together and blocks repeat requests while one is pending.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

public class ForgetPwdFragment extends BaseFragment {
	private EditText username;
	/**
	 * Set in doSubmit; only the failure branches of handleNetWorkData reset it to false, so after
	 * a successful response later submits are ignored.
	 */
	private boolean isSubmitting = false;
	/**
	 * Waiting dialog created by doSubmit and dismissed, then cleared, when the response arrives.
	 */
	private Dialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.forget_pwd_ui,
				container, false);
		initTitleBar(R.string.forgetPwd_ui_title, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText(getString(R.string.commit));

		this.username = (EditText) view.findViewById(R.id.userNameEditText);
		username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Index 2 is the right-hand drawable (left, top, right, bottom order); once it is
				// cleared here, later keystrokes skip the reset because the check sees null.
				if (username.getCompoundDrawables()[2] != null) {
					username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					username.setTextColor(0xff555555);
					username.setHintTextColor(0xff555555);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		// Every editor action, whether an IME action or an Enter key event, submits; returning
		// true consumes it.
		username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				doSubmit();
				return true;
			}
		});
		return view;
	}


	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		doSubmit();
	}

	private void doSubmit() {
		// isSubmitting is checked first, so a second tap while waiting never re-validates or sends
		// again.
		if (!isSubmitting && validate()) {
			dialog = showWaitingDialog(R.string.forget_pwd_desc1);
			isSubmitting = true;
			// Stays unclickable until handleNetWorkData makes it clickable again.
			baseBtn.setClickable(false);
			String url = Url.getUri("/mbm/suggest/sendMailByEmail/%s");
			url = String.format(url, username.getText().toString().trim());
			addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
		}
	}

	private boolean validate() {
		boolean result = true;
		// A non-null return is an error message and marks the input invalid; null means the
		// address passed.
		String strError = StringUtil.isValidateEmail(username);
		if (strError != null) {
			result = false;
			LogUtil.log("用户输入的email不正确");
		} else {
			LogUtil.log("用户输入的获取密码信息正确");
		}

		return result;
	}

	@Override
	public void handleNetWorkData(String data, int flag) {
		super.handleNetWorkData(data, flag);
		// The button is re-enabled for every response, but isSubmitting is set true here and
		// cleared only in the failure branches below.
		baseBtn.setClickable(true);
		this.isSubmitting = true;

		dialog.dismiss();
		dialog = null;

		// Empty data is reported as a network problem; the getActivity() check skips the parsing
		// when the fragment is detached.
		if (!StringUtil.isEmptyString(data)&&getActivity()!=null) {
			int code = JsonUtil.getCode(data);
			// Code 0 means the mail was sent; any other code is mapped to a message by
			// JsonUtil.getErrorMsg.
			if(code == 0){
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "获取密码成功");
				showCurrentDialog(getString(R.string.forget_pwd_desc2));
			} else {
				String errorMsg = JsonUtil.getErrorMsg(code);
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "获取密码失败");
				showInfoDialog( errorMsg);
				this.isSubmitting = false;
			}
		} else {
			showInfoDialog(getString(R.string.network_disable_please_check));
			this.isSubmitting = false;
		}
	}

	/**
	 * The alert's click handler dismisses the dialog and finishes the host activity, returning the
	 * user to the previous screen.
	 */
	private void showCurrentDialog(String msg) {
		((BaseActivity) getActivity()).showAlertDialog(msg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();
						getActivity().finish();
					}
				}, null, false);
	}
}
