/*
 * Collects the last registration fields (email, user name, password, birthday and height), sends
 * them in a query-string POST, and on success stores the account, opens the main screen and
 * uploads the chosen photo in the background. Field values are kept in the host RegisterUi between
 * visits: initView reads them back and onDestroy writes them out. Birthday and height are not
 * typed; a touch, focus or click opens a date picker or a fixed list dialog. doRegister sends
 * request 1, and handleNetWorkData also handles requests 2 (photo record) and 3 (Weibo link),
 * which it issues itself.
 */
package com.elnera.mbm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.http.FileUploadTask;
import com.elnera.mbm.http.GetS3InfoTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.RegisterUi;
import com.elnera.mbm.ui.widget.Util;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Acts as the TextWatcher for the user name field and as the focus listener for birthday and
 * height. Clicks go through the BaseFragment onClick override.
 */
public class RegisterStep3Fragment extends BaseFragment implements TextWatcher,View.OnFocusChangeListener{

	private TextView registerView;
	private EditText userEmail, userName,userPwd,birthday,height;
	/**
	 * Last path segment of the photo path. doRegister sets it, and it is used to build the S3
	 * object key after registration.
	 */
	private String imgFileName;
	/**
	 * The birthday and height touch listeners share this press counter and these timestamps, so
	 * presses on either field advance the same count.
	 */
	private int count = 0;
	private long firClick = 0;
	private long secClick = 0;
	/**
	 * Set when request 1 is sent and cleared on any network response; doRegister ignores taps
	 * while it is true.
	 */
	boolean isRegistering = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.register_last_ui, container, false);
		// Sets the title and enables the left back button.
		initTitleBar(R.string.register_step3, true, 0);
		initView(view);
		return view;
	}
	
	private void initView(View view){
		registerView = (TextView)view.findViewById(R.id.registerView);
		userEmail = (EditText)view.findViewById(R.id.userEmail);
		userName = (EditText)view.findViewById(R.id.userName);
		userPwd = (EditText)view.findViewById(R.id.pwdEditText);
		birthday = (EditText)view.findViewById(R.id.birthday);
		height = (EditText)view.findViewById(R.id.height);
		registerView.setOnClickListener(this);
		userName.addTextChangedListener(this);
		// TYPE_NULL keeps the soft keyboard closed for these two fields, so their values come only
		// from the dialogs.
		birthday.setInputType(InputType.TYPE_NULL);
		height.setInputType(InputType.TYPE_NULL);
		userEmail.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Index 2 is the right-hand compound drawable. When an icon sits there, typing
				// removes it and resets the text and hint to gray 0xff555555.
				if(userEmail.getCompoundDrawables()[2]!=null){
						userEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						userEmail.setTextColor(0xff555555);
						userEmail.setHintTextColor(0xff555555);
				}
				setNextClickable();
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}});
		height.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN counts, so one tap with its MOVE and UP events advances the
				// count once.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					count++;
					// The first press opens the dialog at once. The second opens it again only if
					// more than 1000 ms have passed: presses at 0 and 600 ms open one dialog, at 0
					// and 1500 ms open two. All three values then reset, so the third press acts
					// like the first.
					if(count == 1){
						firClick = System.currentTimeMillis();
						showNumberPickerDialog();
					}else if(count == 2){
						secClick = System.currentTimeMillis();
						// 两次点击间隔超过1秒才再次弹出
						if(secClick - firClick > 1000){
							showNumberPickerDialog();
						}
						count = 0;
						firClick = 0;
						secClick = 0;
					}
				}
				// Returning true consumes the event, so the EditText's own touch handling, such as
				// focus and cursor placement, does not run.
				return true;
			}});
		birthday.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					count++;
					if(count==1){
						firClick = System.currentTimeMillis();
						showDateTimePicker();
					}else if(count == 2){
						secClick = System.currentTimeMillis();
						// 两次点击间隔超过1秒才再次弹出
						if(secClick - firClick > 1000){
							showDateTimePicker();
						}
						count = 0;
						firClick = 0;
						secClick = 0;
					}
				}
				return true;
			}});
		birthday.setOnFocusChangeListener(this);
		height.setOnFocusChangeListener(this);
		// Refills the fields from values RegisterUi kept when this fragment was last destroyed;
		// only non-empty values are applied.
		if(!StringUtil.isEmptyString(((RegisterUi)getActivity()).registerEmail)){
			userEmail.setText( ((RegisterUi)getActivity()).registerEmail );
		}
		if(!StringUtil.isEmptyString(((RegisterUi)getActivity()).registerUname)){
			userName.setText( ((RegisterUi)getActivity()).registerUname );
		}
		if(!StringUtil.isEmptyString(((RegisterUi)getActivity()).registerBirthday)){
			birthday.setText( ((RegisterUi)getActivity()).registerBirthday );
		}
		if(!StringUtil.isEmptyString(((RegisterUi)getActivity()).registerHeight)){
			height.setText( ((RegisterUi)getActivity()).registerHeight );
			setNextClickable();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showDateTimePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
        	
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            	// The picked date is checked against two fixed bounds, and a date outside them is
            	// rejected with an info dialog.
            	long pickTime = new Date(year, monthOfYear, dayOfMonth).getTime();
            	if(pickTime > new Date(1996,0,1).getTime()){
            		showInfoDialog("日期不能晚于1996年1月1日");
            	}else if(pickTime < new Date(1949,0,1).getTime()){
            		showInfoDialog("日期不能早于1949年1月1日");
            	}else{
	            	// monthOfYear is zero-based, so one is added: the initial selection (1990, 6,
	            	// 16) is stored as "1990-7-16", with no zero padding.
	            	birthday.setText( new StringBuilder().append(year).append("-").append(monthOfYear + 1)
	                        .append("-").append(dayOfMonth).toString());
            	}
            }
        }, 1990, 6, 16);
        datePickerDialog.show();
    }
	
	private void showNumberPickerDialog(){
		showTextClickDialog(height);
	}
	

	private void showTextClickDialog(final TextView view){
		// Holds 81 entries for heights 150 through 230 inclusive, at index i-150, each followed by
		// the system_desc9 suffix; tapping item 20 writes "170" plus that suffix.
		final String [] height = new String [81];
		int i=0;
    	for(i=150;i<=230;i++){
    		height[i-150] = new StringBuilder().append(i).append(getString(R.string.system_desc9)).toString();
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	Dialog dialog = builder.setItems(height
			, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						view.setText(height[which]);
						setNextClickable();
					}
				}).create();
    	// Tapping outside closes the list and leaves the field unchanged.
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		// When birthday or height gains focus, for instance through requestFocus in
		// validateRegisterInfo, the matching picker opens.
		if(hasFocus){
			switch(v.getId()){
			case R.id.userName:
				Util.showIM(userName);
				break;
			case R.id.birthday:
				showDateTimePicker();
				break;
			case R.id.height:
				showNumberPickerDialog();
				break;
			}
		}
		
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The keyboard is hidden first so it does not cover the picker.
		switch(v.getId()){
		case R.id.birthday:
			Util.hideIM(userName);
			showDateTimePicker();
			break;
		case R.id.height:
			Util.hideIM(userName);
			showNumberPickerDialog();
			break;
		case R.id.registerView:
			// Validation runs here and again inside doRegister, and only a passing result sends
			// the request.
			if(validateRegisterInfo()){
				doRegister();
			}
			break;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void setNextClickable(){
		isCompleted();
	}


	@Override
	public void onLeftButtonClick() {
		super.onLeftButtonClick();
	}
	
	/**
	 * Email and user name are trimmed before the empty check, while birthday and height are not;
	 * the password is not checked here.
	 */
	private boolean isCompleted(){
		return !StringUtil.isEmptyString(userEmail.getText().toString().trim()) 
				&& !StringUtil.isEmptyString(userName.getText().toString().trim()) 
				&& !StringUtil.isEmptyString(birthday.getText().toString()) 
				&& !StringUtil.isEmptyString(height.getText().toString());
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Same icon and color reset as the email watcher, applied to the user name field.
		if(userName.getCompoundDrawables()[2]!=null){
			userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			userName.setTextColor(0xff555555);
			userName.setHintTextColor(0xff555555);
		}
		setNextClickable();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Hides the keyboard for whichever view has focus when the fragment stops.
		Util.hideIM(getActivity().getCurrentFocus());
	}
	@Override
	public void onDestroy() {
		// After super, saves the four trimmed field values into RegisterUi so that initView can
		// restore them.
		super.onDestroy();
		((RegisterUi)getActivity()).registerEmail = userEmail.getText().toString().trim();
		((RegisterUi)getActivity()).registerUname = userName.getText().toString().trim();
		((RegisterUi)getActivity()).registerBirthday = birthday.getText().toString().trim();
		((RegisterUi)getActivity()).registerHeight = height.getText().toString().trim();
	}
	/**
	 * Builds the query string appended to the register URL. It starts with "?email=" and joins the
	 * other pairs with "&", each value URL-encoded, in the order email, pwd, uname, lat, lon, sex,
	 * birthday, height, imei, version.
	 */
	private String readyComitData(){
		StringBuilder builder = new StringBuilder();
		String email = "?email=" + encodeParam(userEmail.getText().toString().trim());
		String pwd = "&pwd=" + encodeParam(userPwd.getText().toString());
		String uname = "&uname=" + encodeParam(userName.getText().toString());
		String lat = "&lat=" + encodeParam(String.valueOf(MbmApplication.lat));
		String lon = "&lon=" + encodeParam(String.valueOf(MbmApplication.lon));
		String sex = "&sex=" + encodeParam(String.valueOf(((RegisterUi)getActivity()).registerGender));
		String birth = "&birthday=" + encodeParam(birthday.getText().toString());
		// Strips the display suffix so the server gets only the number: "170" plus the suffix
		// becomes "170".
		String strHeight = height.getText().toString().replace(getString(R.string.system_desc9), "");
		String sheight = "&height=" + encodeParam(strHeight);
		String imei = "&imei=" + encodeParam(String.valueOf(Utils.getImei(getActivity())));
		String version = "&version=" + encodeParam(String.valueOf(Utils.getVersionStr()));
		builder.append(email);
		builder.append(pwd);
		builder.append(uname);
		builder.append(lat);
		builder.append(lon);
		builder.append(sex);
		builder.append(birth);
		builder.append(sheight);
		builder.append(imei);
		builder.append(version);
		return builder.toString();
	}

	/**
	 * Encodes as UTF-8; on UnsupportedEncodingException it falls back to the one-argument encode,
	 * which uses the platform default charset.
	 */
	private static String encodeParam(String value){
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(value);
		}
	}
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// The lock, waiting dialog and button are reset before the result is read, so any
		// response, even an empty or failed one, allows another submit.
		isRegistering = false;
		dismissWaitingDialog();
		baseBtn.setClickable(true);
		baseBtn.setTextColor(getResources().getColor(R.color.text_dark_gray));
		if(!StringUtil.isEmptyString(result)&&getActivity()!=null){
			if (!StringUtil.isEmptyString(result)) {
				int resultCode = JsonUtil.getCode(result);
				// Code 0 means success. Flag 1 is the registration response, 2 the photo record
				// request and 3 the Weibo link request.
				if (resultCode == 0) {
					if (1 == requestFlag) {
						MbmApplication.getInstance().setHasLogIn(true);
						String dataString = JsonUtil.getString(result, "user");
						// Parses the "user" object into a User; a null result skips all success
						// handling, including the move to the main screen.
						final User user = (User) JsonUtil.json2bean(dataString, User.class);
						if(user != null){
							Constant.REG_CURRENCY = user.getCurrency();
							LogUtil.log(LogUtil.LOG_ENUM.INFO, "注册成功送美币:"+Constant.REG_CURRENCY);
							MbmApplication.getInstance().setUser(user);
							LogUtil.log(LogUtil.LOG_ENUM.INFO, "注册成功");
	
							// 已授权新浪微博时关联到新账号
							SinaWeibo sinaWeibo = new SinaWeibo(getActivity());
							// If a Weibo session is already valid, request 3 links that Weibo user
							// id to the new account.
							if (sinaWeibo.isValid()) {
								String urlweibo = Url.getUri("/mbm/user/addsina/%s");
								urlweibo = String.format(urlweibo, sinaWeibo.getDb().getUserId());
								addAsyncTack(3, urlweibo,RestfulHelper.RequestMethod.GET);
							}
							
							// Writes the login details to the private "account" preferences and
							// marks this as a non-Weibo login.
							SharedPreferences preferences = getActivity().getSharedPreferences("account",Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("email", userEmail.getText().toString().trim());
							editor.putString("pwd", user.getPwd());
							editor.putBoolean("isweibologin", false);
							editor.putString("lon", MbmApplication.lon+"");
							editor.putString("lat", MbmApplication.lat+"");
							editor.putInt("userid", user.getUserID());
							editor.commit();
							
							MbmApplication.getInstance().setLoginEmail(userEmail.getText().toString().trim());
							MbmApplication.getInstance().setLoginPwd(user.getPwd());
							// Stores the offset of the server clock from the device clock: server
							// time 1,000,500 and local time 1,000,000 give 500.
							MbmApplication.getInstance().setIntervalTime(user.getTimeNow()-System.currentTimeMillis());
							// shareAuth stays 0 if the lookup throws, and any nonzero value is
							// stored as true.
							int shareAuth =0;
							try {
								shareAuth=(Integer) JsonUtil.getObject(dataString, "shareAuth");
							} catch (Exception e) {
								e.printStackTrace();
							}
							editor.putBoolean("share.auth", (shareAuth==0)?false:true);
							editor.commit();
							// The photo upload runs asynchronously after the S3 info fetch, and
							// the main screen below opens without waiting for it.
							new GetS3InfoTask().runTask(new GetS3InfoTask.GetS3CallBack() {
								
								@Override
								public void handleS3CallBack(boolean result) {
									if(result){
										LogUtil.log(LogUtil.LOG_ENUM.INFO, "注册后获取S3信息成功,即将上传头像");
										new FileUploadTask(new FileUploadTask.FileUploadCb() {
											@Override
											public void execFileUploadCb(boolean result,String errStr,String fileName) {
												if(result){
													// The upload key has the form
													// userID/bucket_fileName, and the text after the
													// first "/" is sent through request 2 as the photo
													// name: "42/b_p.jpg" gives "b_p.jpg".
													int index = fileName.indexOf("/");
													if(-1!=index){
														String imgFileName = fileName.substring(index+1);
														LogUtil.log(LogUtil.LOG_ENUM.INFO, "注册头像上传到S3成功");
														String urlString = Url.getUri("/mbm/user/addphoto/%s");
														urlString = String.format(urlString, imgFileName);
														addAsyncTack(2, urlString, RestfulHelper.RequestMethod.GET);
													}else{
														LogUtil.log(LogUtil.LOG_ENUM.ERROR, "注册头像上传到S3失败");
													}
												}else{
													LogUtil.log(LogUtil.LOG_ENUM.ERROR, "注册头像上传到S3失败");
												}
											}
										}).runTask(((RegisterUi)getActivity()).registerPhotoPath,new StringBuilder().append(user.getUserID())
												.append("/").append(MbmApplication.getInstance().getS3BucketName()).append("_")
												.append(imgFileName).toString());
									}else{
										LogUtil.log(LogUtil.LOG_ENUM.ERROR, "注册后获取S3信息失败,无法上传头像");
									}
								}
							});
							
							// Opens the main screen as soon as the user is stored.
							Intent intent = new Intent(getActivity(),MainUi.class);
							startActivity(intent);
						}
					}else if(2 == requestFlag){
						MbmApplication application = MbmApplication.getInstance();
						// Finishes registration with RESULT_OK only when the application returns a
						// user from getUser_2.
						if(application != null && application.getUser_2() != null){
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}
					}else if(3 == requestFlag){
						LogUtil.log(LogUtil.LOG_ENUM.INFO, result);
					}
				} else{
					// A nonzero code shows its mapped error message. A failed photo record (flag
					// 2) still finishes with RESULT_OK.
					String errorMsg = JsonUtil.getErrorMsg(resultCode);
					LogUtil.log("RegisterActivity 网络错误："+result);
					showInfoDialog(errorMsg);
					if(2 == requestFlag){
						LogUtil.log(LogUtil.LOG_ENUM.ERROR, "注册头像上传图片到服务器失败");
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				}
			}
		}
	}
	
	/**
	 * 提交注册信息
	 */
	@SuppressLint("ParserError")
	private void doRegister(){
		// Ignores repeated taps while request 1 is pending.
		if(!isRegistering){
			// The photo file name is the part after the last separator, so "/sdcard/dcim/p.jpg"
			// gives "p.jpg"; with no separator the previous value is kept.
			int index = ((RegisterUi)getActivity()).registerPhotoPath.lastIndexOf(File.separator);
			if(-1 != index){
				imgFileName = ((RegisterUi)getActivity()).registerPhotoPath.substring(index+1);
			}
			LogUtil.log("RegisterActivity doRegister() network is ok");
			if(validateRegisterInfo()){
				LogUtil.log("RegisterActivity doRegister() validate success and ready to sumit data");
				// Disables the title bar button and shows a waiting dialog until handleNetWorkData
				// resets them.
				baseBtn.setClickable(false);
				baseBtn.setTextColor(getResources().getColor(R.color.white));
				isRegistering = true;
				showWaitingDialog(R.string.register_desc6);
				StringBuilder url = new StringBuilder();
				url.append(Url.getUri("/mbm/user/reg"));
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "提交注册url："+url.toString());
				url.append(readyComitData());
				// The parameters travel in the URL query string even though the method is POST.
				addAsyncTack(1, url.toString(), RestfulHelper.RequestMethod.POST);
			}else{
				LogUtil.log("RegisterActivity doRegister() validate failed");
			}
		}
	}

	/**
	 * Passes the first check only when all three StringUtil validators return null. An empty
	 * birthday or height then gets focus, which opens its picker through onFocusChange, and only a
	 * fully filled form returns true.
	 */
	public boolean validateRegisterInfo(){
		boolean result = false;
		if(StringUtil.isValidateEmail(userEmail) == null
				&& StringUtil.isValidateUname(userName) == null
				&& StringUtil.isValidatePwd(userPwd) == null
				){
			if(StringUtil.isEmptyString(birthday.getText().toString())){
				birthday.requestFocus();
			}else if(StringUtil.isEmptyString(height.getText().toString())){
				height.requestFocus();
			}else{
				result = true;
			}
		}
		return result;
	}
	
}
