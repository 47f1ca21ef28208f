/*
 * Lets the signed-in user edit their name, birthday, height and income, and switch Tencent and
 * Sina weibo binding and sharing. onCreateView opens per-user SharedPreferences before initView
 * fills the fields from getUser() and the ShareSDK platform state. Touches on the read-only fields
 * open pickers that write back into them. The right title button sends the fields as a query
 * string with request flag 1, the share switch uses flag 0 and Sina binding uses flag 2, and
 * handleNetWorkData dispatches on these flags; after a flag 1 success the local User is updated
 * and the activity finishes with an isChanged extra.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.view.SlipButton;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.TimeUtil;

import java.util.Date;
import java.util.HashMap;

public class ModifyInfoFragment extends BaseFragment implements View.OnTouchListener {

	private EditText userNameEtx, birthdayEtx, incomeEtx, heightEtx;
	private SlipButton tencentSlipButton, sinaSlipButton, closeWeiboSlipButton;
	private TextView tencentWeiboView;
	private TextView sinaWeiboView;
	/**
	 * Income choices; the index picked in the income dialog selects the entry written into
	 * incomeEtx, so the dialog items and this array must stay the same list.
	 */
	private static final String[] incomeStr = { "~2000", "2000~5000",
			"5000~10000", "10000~" };
	/**
	 * Becomes true only after a successful flag 1 response, and is passed to the host listener and
	 * the result intent.
	 */
	private boolean isChanged;
	/**
	 * Switch state of the latest share toggle, read when a flag 0 response succeeds.
	 */
	private boolean pendingShare;
	private changeInfoListener listen;

	/**
	 * Both are opened on a preferences file named after the user ID, so the isShare flag is kept
	 * per user.
	 */
	private android.content.SharedPreferences.Editor editor;
	private SharedPreferences settings;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.modify_info_ui_fragment,
				container, false);
		initTitleBar(R.string.editTitle, true, 0);
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText(getString(R.string.edit_commit));

		// Must run before initView, which reads isShare from these settings.
		settings = getActivity().getSharedPreferences(
				getUser().getUserID() + "", Activity.MODE_PRIVATE);
		editor = settings.edit();

		// Any exception during setup is only printed, and the inflated view is still returned.
		try {
			initData();
			initView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	private void initView(View view) {
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		userNameEtx = (EditText) view.findViewById(R.id.userName);
		User user = getUser();
		if (user.getUname() != null && user.getUname().length() > 0) {
			userNameEtx.setText(ExpressionUtil.convetAllFaceToStr(getActivity(),
					user.getUname()));
		}
		birthdayEtx = (EditText) view.findViewById(R.id.birthday);
		// TYPE_NULL keeps the soft keyboard away, so these fields change only through the pickers
		// opened in onTouch.
		birthdayEtx.setInputType(InputType.TYPE_NULL);
		birthdayEtx.setOnTouchListener(this);
		if (user.getBirthday() != null && user.getBirthday().length() > 0) {
			birthdayEtx.setText(user.getBirthday());
		}
		heightEtx = (EditText) view.findViewById(R.id.height);
		heightEtx.setInputType(InputType.TYPE_NULL);
		heightEtx.setOnTouchListener(this);
		// Height is shown as the number followed by the system_desc9 suffix; updateData and
		// updateLocalMsg strip that suffix again.
		heightEtx.setText(user.getHeight() + getString(R.string.system_desc9));
		incomeEtx = (EditText) view.findViewById(R.id.income);
		incomeEtx.setInputType(InputType.TYPE_NULL);
		incomeEtx.setOnTouchListener(this);
		if (user.getIncome() != null && user.getIncome().length() > 0) {
			incomeEtx.setText(user.getIncome());
		}

		tencentSlipButton = (SlipButton) view
				.findViewById(R.id.tencentSlipButton);
		sinaSlipButton = (SlipButton) view.findViewById(R.id.sinaSlipButton);
		closeWeiboSlipButton = (SlipButton) view
				.findViewById(R.id.closeShareSlipButton);
		tencentWeiboView = (TextView) view.findViewById(R.id.tenctDetailView);
		sinaWeiboView = (TextView) view.findViewById(R.id.sinaDetailView);

		// Sharing defaults to on when nothing has been stored for this user.
		boolean flagShare = settings.getBoolean("isShare", true);
		closeWeiboSlipButton.setChecked(flagShare);

		Platform platformSina = ShareSDK.getPlatform(getActivity(),
				SinaWeibo.NAME);
		Platform platformTencent = ShareSDK.getPlatform(getActivity(),
				TencentWeibo.NAME);

		if (platformTencent.isValid()) {
			tencentSlipButton.setChecked(true);
		}
		// With no sid the detail view is hidden and the Sina switch mirrors authorization. With a
		// sid the detail view shows, and the switch is hidden once Sina is authorized and shown
		// otherwise.
		if (StringUtil.isEmptyString(user.getSid())) {
			sinaWeiboView.setVisibility(View.GONE);
			if (platformSina.isValid()) {
				sinaSlipButton.setChecked(true);
			} else {
				sinaSlipButton.setChecked(false);
			}

		} else {
			sinaWeiboView.setVisibility(View.VISIBLE);
			if (platformSina.isValid()) {
				sinaSlipButton.setChecked(true);
				sinaSlipButton.setVisibility(View.GONE);
			} else {
				sinaSlipButton.setChecked(false);
				sinaSlipButton.setVisibility(View.VISIBLE);
			}
		}

		// Listeners are registered only after the switches get their initial states, so no
		// listener is set yet when those setChecked calls run.
		clickTencent();
		clickSina();
		clickShareWeibo();
	}

	private void clickTencent() {
		try {
			tencentSlipButton.SetOnChangedListener("", new SlipButton.OnChangedListener() {

				@Override
				public void OnChanged(String strName, boolean CheckState) {
					// Turning on starts authorization; MyPlatformListener(1) later settles the
					// switch and closes the progress dialog. Turning off removes the stored
					// account at once.
					if (CheckState) {	
						//腾讯授权	
						    showProgress(getActivity(), "",getString(R.string.requestTencentOauth), false);
						    Platform platformTencent = ShareSDK.getPlatform(
								getActivity(), TencentWeibo.NAME);
						    platformTencent.setPlatformActionListener(new MyPlatformListener(1));
						    platformTencent.authorize();
					} else {
						Platform platformTencent = ShareSDK.getPlatform(
								getActivity(), TencentWeibo.NAME);						
						platformTencent.removeAccount();
	
						Toast.makeText(getActivity(),
								R.string.cancelTencentOauth, 
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void clickSina() {
		try {
			sinaSlipButton.SetOnChangedListener("", new SlipButton.OnChangedListener() {

				@Override
				public void OnChanged(String strName, boolean CheckState) {
					if (CheckState) {	
						//新浪授权
					    showProgress(getActivity(), "",getString(R.string.requestSinaOauth), false);
						Platform platformSina = ShareSDK.getPlatform(
								getActivity(), SinaWeibo.NAME);
						// Type 0 tells MyPlatformListener to update the Sina switch and, on
						// success, to register the binding with the server.
						platformSina.setPlatformActionListener(new MyPlatformListener(0));
						platformSina.authorize();
					} else {
						Platform platformSina = ShareSDK.getPlatform(
								getActivity(), SinaWeibo.NAME);
						platformSina.removeAccount();
						
					
						Toast.makeText(getActivity(),
								R.string.cancelSinaOauth, 
								Toast.LENGTH_SHORT).show();
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void clickShareWeibo(){
		closeWeiboSlipButton.SetOnChangedListener("",
				new SlipButton.OnChangedListener() {

					@Override
					public void OnChanged(String strName, boolean checkState) {
						// request flag 0: share config
						pendingShare = checkState;
						// Both states send the same flag 0 request, differing only in the trailing
						// digit appended to the URL.
						if (checkState) {
							// The share state goes to the server as a trailing 1 or 0. The local
							// flag is set only when the response for flag 0 succeeds.
							String url = Url.getUri("/mbm/config/share/") + 1;
							addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
						} else {
							String url = Url.getUri("/mbm/config/share/") + 0;
							addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);

						}
					}
				});
	}
	private void initData() {
		isChanged = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host activity that does not implement changeInfoListener fails here with a
			// ClassCastException whose message names the activity.
			listen = (changeInfoListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement changeInfoListener");
		}
	}

	private DatePickerDialog.OnDateSetListener dateSetListen = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The deprecated Date constructor adds 1900 to the year, but both bounds use it too,
			// so the comparisons stay consistent; picking 1997-0-1 exceeds endDate and shows the
			// error dialog.
			long d = new Date(year, monthOfYear, dayOfMonth).getTime();
			Date endDate = new Date(1996,0, 1);
			if (d > endDate.getTime()) {
				showInfoDialog("日期不能晚于1996年1月1日");
			} else {
				Date startDate = new Date(1949,0, 1);
				if (d < startDate.getTime()) {
					showInfoDialog("日期不能早于1949年1月1日");
				} else {
					// The picker month is zero-based, so month 6 of 1990 is written as
					// "1990-7-16".
					birthdayEtx.setText(year + "-" + (monthOfYear + 1) + "-"
							+ dayOfMonth);
				}
			}
		}
	};

	private void showDateTimePicker() {
		DatePickerDialog datePickerDialog = new DatePickerDialog(
				getActivity(), 
				dateSetListen,1990, 6, 16);
		datePickerDialog.show();
	}

	private void showNumberPickerDialog() {
		showTextClickDialog(heightEtx);
	}

	private void showTextClickDialog(final TextView view) {
		// Builds 81 entries for 150 to 230 inclusive; tapping item 20 writes "170" plus the suffix
		// into the view.
		final String[] height = new String[81];
		int st = 150;
		int index = 0;
		for (int i = st; i <= (st + 80); i++) {
			height[index] = i + getString(R.string.system_desc9);
			++index;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Dialog dialog = builder.setItems(height,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						view.setText(height[which]);
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private DialogInterface.OnClickListener dialogClicListen = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			incomeEtx.setText(incomeStr[which]);
		}
	};

	private void showDialog(String[] items) {
		new AlertDialog.Builder(getActivity()).setItems(items,
				dialogClicListen).show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each field reacts only to ACTION_DOWN. Returning false leaves the event unconsumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& v.getId() == R.id.birthday) {
			showDateTimePicker();
		} else if (event.getAction() == MotionEvent.ACTION_DOWN
				&& v.getId() == R.id.income) {
			showDialog(incomeStr);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN
				&& v.getId() == R.id.height) {
			showNumberPickerDialog();
		}
		return false;
	}

	public interface changeInfoListener {
		public void setIsChanged(boolean b);
	}

	@Override
	public void onRightButtonClick() {
		updateMsg();		
	}

	@Override
	public void onLeftButtonClick() {
		Intent intent = new Intent();
		intent.putExtra("isChanged", isChanged);
		getActivity().setResult(Activity.RESULT_OK, intent);

		getActivity().finish();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	private void updateMsg() {
		// The update goes ahead only when isValidateUname returns null; otherwise nothing is sent
		// and no progress dialog appears.
		if (StringUtil.isValidateUname(userNameEtx) == null) {
			showProgress(getActivity(), "", "修改中，请稍候", true);
			String url = Url.getUri("/mbm/user/upbase") + updateData();
			// request flag 1: update user info
			addAsyncTack(1,url, RestfulHelper.RequestMethod.POST);
		}
	}

	private String updateData() {		
		StringBuffer sb = new StringBuffer();
		// Name and income are URI-encoded while birthday and height are appended as they are.
		sb.append("?uname=").append(Uri.encode(userNameEtx.getText().toString()));
		sb.append("&birthday=").append(birthdayEtx.getText().toString());
		// remove the unit of measurement
		String h = heightEtx.getText().toString();
		// An empty height is sent as 0, so the height parameter is never blank.
		if (h.equals(""))
			h = "0";
		sb.append("&height=").append(
				h.replace(getString(R.string.system_desc9), ""));
		sb.append("&income=").append(Uri.encode(incomeEtx.getText().toString()));

		return sb.toString();
	}

	private void updateLocalMsg() {
		User user = getUser();
		user.setUname(userNameEtx.getText().toString());				
		String birthday = birthdayEtx.getText().toString();
		user.setBirthday(birthday);		
		// Age is derived from the birthday text, which the date picker writes as year-month-day.
		user.setAge(TimeUtil.birthdayConvertToAge(birthday));
		//remove the unit of measurment
		String h = heightEtx.getText().toString();
		if(h.equals(""))
			h = "0";
		// parseInt runs on the text left after removing the suffix, so the field must hold digits
		// plus that suffix or be empty.
		user.setHeight(Integer.parseInt(h.replace(getString(R.string.system_desc9), "")));
		user.setIncome(incomeEtx.getText().toString());

		// Runs only after a successful flag 1 response, so the shared User changes only once the
		// server accepted the edit.
		MbmApplication.getInstance().setUser(user);
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// An empty body, or a fragment already detached from its activity, is treated as a
		// failure: the progress dialog closes and a tip shows only if an activity is still
		// attached.
		if (StringUtil.isEmptyString(result)|| getActivity() ==  null) {
			closeProgress();
			if (getActivity() != null) {
				showTipsBar(getActivity().getString(R.string.edit_error_tips),
						R.drawable.mbm_net_error);
			}
			return;
		}

		// A code of 0 means success; any other code closes the progress dialog and shows the error
		// tip, except for flag 2, which fails silently.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			if(requestFlag == 1){
				closeProgress();
				isChanged = true;			
				// The host is told before the local User is updated and the activity is finished
				// with the same flag in its result.
				listen.setIsChanged(isChanged);
				updateLocalMsg();
				Intent intent = new Intent();
				intent.putExtra("isChanged", isChanged);
				getActivity().setResult(Activity.RESULT_OK, intent);

				getActivity().finish();
			}else if(requestFlag == 0){
				// The stored flag is set from the switch state of the latest toggle.
				boolean isShare = pendingShare;
				editor.putBoolean("isShare", isShare);
				editor.commit();
			}else if(requestFlag == 2){
				// A successful Sina binding response is only logged.
				LogUtil.log(LogUtil.LOG_ENUM.INFO,result);
			}
		} else { 
		    closeProgress();
		    if(requestFlag != 2){
			showTipsBar(getActivity().getString(R.string.edit_error_tips),
					R.drawable.mbm_net_error);
		    }
		}
	}
	
	class MyPlatformListener implements PlatformActionListener{
		/**
		 * 0 means Sina, any other value Tencent, matching the values passed in clickSina and
		 * clickTencent.
		 */
		private int type ;	

		public MyPlatformListener(int type){
			this.type = type;
		}
		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "绑定微博失败");
			if(getActivity() != null ){
			// UI work is posted through runOnUiThread, and is skipped entirely when the fragment
			// is no longer attached.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					closeProgress();
					if(type == 0){
					    // A failed authorization turns the switch back off, so the switch does not
					    // stay on without a bound account.
					    sinaSlipButton.setChecked(false);
					}else{
						tencentSlipButton.setChecked(false);
						
						
					}
				 
				}
			});
			}
		}

		@Override
		public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "绑定微博成功");	
			
			if(getActivity() != null ){
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					closeProgress();
					if(type == 0){
					    sinaSlipButton.setChecked(true);
					    sinaWeiboView.setVisibility(View.VISIBLE);
					    sinaSlipButton.setVisibility(View.GONE);
					    // The server binding is sent only when the user has no sid yet, using the
					    // Sina user ID stored by ShareSDK in place of %s.
					    if(StringUtil.isEmptyString(getUser().getSid())){
					    	String urlString = Url.getUri("/mbm/user/addsina/%s");
	   				    	urlString = String.format(urlString,platform.getDb().getUserId());
	   				        addAsyncTack(2,urlString,RestfulHelper.RequestMethod.GET);
					    }
					}else{
						tencentSlipButton.setChecked(true);					 	
						
					}
				 
				}
			});
			}
		}

		@Override
		public void onCancel(Platform platform, int action) {
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "绑定微博取消");
			if(getActivity() != null ){
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					closeProgress();
					if(type == 0){
					    // A cancelled authorization is handled like an error, with the switch
					    // turned off.
					    sinaSlipButton.setChecked(false);
					}else{
						tencentSlipButton.setChecked(false);					 
					}
				 
				}
			});
			}
		}
	}
}
