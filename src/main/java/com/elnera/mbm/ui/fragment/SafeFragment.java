/*
 * Binds an email and password to the logged-in account. The commit button runs submit, which
 * checks the input and sends both values as path segments under request flag 0. On success,
 * handleNetWorkData stores them in the "account" preferences and in the application object, marks
 * the user's password as changed, and shows an alert. The alert's tag picks what happens next: tag
 * 0 (when launched with logoutType 1) sends a logout request under LOGOUT_USER, and tag 1 finishes
 * with RESULT_OK. A successful logout opens IndexUi and clears the application's activity list.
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

/**
 * 绑定邮箱
 */
@SuppressLint("NewApi")
public class SafeFragment extends BaseFragment implements View.OnClickListener {
  
	private EditText emailEditText, pwdEditText;
	private ProgressDialog progressDialog;
	private SharedPreferences preferences;
	
	/**
	 * logoutType extra from the host activity's intent; 1 means a successful bind is followed by
	 * logout.
	 */
	private int type ;
	/**
	 * Request flag for the logout call, kept apart from 0, the bind call.
	 */
	private static int LOGOUT_USER = 10;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
              
 	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.safe_fragment_ui, container, false);
		preferences = getActivity().getSharedPreferences("account", getActivity().MODE_PRIVATE);
        initView(rootView);		
        return rootView;
    }
	
	@Override  
     public void onAttach(Activity activity) {  
         super.onAttach(activity);  
    }
	
	public void initView(View view){
		// 初始化TitleBar  		
		initTitleBar(R.string.setting_safe, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText(getString(R.string.commit));
		((BaseActivity) getActivity()).hideBottomBar();
		type = getActivity().getIntent().getIntExtra("logoutType", 0);
	    showSoftKeyBoard();
		//初始化视图控件
		emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		emailEditText.requestFocus();
		pwdEditText = (EditText) view.findViewById(R.id.pwdEditText);
	}
	
	//提交
	private void submit(){
		String email = emailEditText.getText().toString().trim();
		String pwd = pwdEditText.getText().toString().trim();
		if (StringUtil.isEmptyString(email)) {
			showInfoDialog(  "请输入邮箱"); 
			return;
		}

		// A non-null return means the email failed the check, and submission stops here.
		if (StringUtil.isValidateEmail(emailEditText) != null) {
			return;
		}
		
		if (StringUtil.isEmptyString(pwd)) {
			showInfoDialog( getActivity().getString(R.string.setting_pwd_empty));
			return;
		}
		String noticeStr = checkPwdValid(pwd);
		if (!StringUtil.isEmptyString(noticeStr)) {
			showInfoDialog(noticeStr);
			return;
		}
		
		showProgress(getActivity(), "", getString(R.string.system_desc8),false);
		String url = Url.getUri("/mbm/suggest/bindemail/%s/%s");
		// Both values are encoded so reserved characters such as "/" cannot split the path
		// segments.
		url = String.format(url, Uri.encode(email), Uri.encode(pwd));
		this.addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
	}
	
	//检查密码合法性
	private String checkPwdValid(String pwdString) {
		// Returns "" when the password is valid, otherwise the message to show. Length must be 6
		// to 30 inclusive, e.g. "abc12" (5 chars) fails. The caller trims the password first, so
		// only inner spaces can trigger the space rule.
		String toastStr = "";
		if (StringUtil.isEmptyString(pwdString)) {
			toastStr = "请输入密码";
		} else {
			if (pwdString.length() < 6 || pwdString.length() > 30) {
				toastStr = "密码长度必须介于6~30位";
			} else if (pwdString.contains(" ")) {
				toastStr = "密码不允许有空格";
			}
		}
		return toastStr;
	}
	
	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		submit();
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {  
		super.handleNetWorkData(result, requestFlag);
		// Closes the progress shown by submit, whatever the reply.
		closeProgress();
		// Removes the dialog opened when logout was started.
		if (requestFlag == LOGOUT_USER && progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		// The fragment may already be detached when the reply arrives.
		if (getActivity() == null) {
			return;
		}
		// An empty reply counts as failure for whichever request it answers.
		if (StringUtil.isEmptyString(result)) {
			if (requestFlag == 0) {
				this.showCurrentDialog(getString(R.string.banding_email_faild), 2);
			}else if (requestFlag == LOGOUT_USER) {
				this.showCurrentDialog(getString(R.string.setting_quit_error), 2);
			}			
			return;
		}

		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			if (requestFlag == 0) {
				// The stored values are read back from the fields, which still hold what was
				// submitted.
				SharedPreferences preferences = getActivity().getSharedPreferences("account", getActivity().MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("email", emailEditText.getText().toString().trim());
				editor.putString("pwd", pwdEditText.getText().toString().trim());
				editor.commit();
				MbmApplication.getInstance().setLoginPwd(pwdEditText.getText().toString().trim());
				User user = getUser();
				user.setIsChangePwd(1);
				MbmApplication.getInstance().setUser(user);
				if (type == 1) {
					this.showCurrentDialog(getString(R.string.banding_email_succeed), 0);
				}else {
					this.showCurrentDialog(getString(R.string.banding_email_succeed), 1);
				}
				
			} else if (requestFlag == LOGOUT_USER) {
				MbmApplication.getInstance().logout();
				Intent intent = new Intent(getActivity(), IndexUi.class);
				startActivity(intent);
				MbmApplication.getInstance().clearActivityList();
			}
		} else {
			if (requestFlag == 0) {
				// Server code 10 means the email is already bound.
				if (resultCode == 10) {
					this.showCurrentDialog("邮箱已存在", 2);
				}else {
					this.showCurrentDialog(getString(R.string.banding_email_faild), 2);
				}
			}else if (requestFlag == LOGOUT_USER) {
				this.showCurrentDialog(getString(R.string.setting_quit_error), 2);
			}
			
		}
	}
	
	/**
	 * tag 0 starts logout, tag 1 finishes the activity with RESULT_OK, and any other tag only
	 * closes the dialog.
	 */
	private void showCurrentDialog(String message, final int tag){
		((BaseActivity) this.getActivity()).showAlertDialog(message,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dialog.cancel();
				if (tag == 0) {
					progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.setting_quit_loading));
					progressDialog.setCancelable(true);
					String url = Url.getUri("/mbm/user/logout");
					addAsyncTack(LOGOUT_USER, url, RestfulHelper.RequestMethod.GET);
				}else if (tag == 1) {
					getActivity().setResult(getActivity().RESULT_OK);
					getActivity().finish();
				}			
			}
		}, null, false);
	}

}
