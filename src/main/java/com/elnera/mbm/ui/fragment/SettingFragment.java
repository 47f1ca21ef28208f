/*
 * Settings screen that lists account and app actions and routes each tap to the host activity,
 * another screen, a dialog or a network request. Buy-service and account-safety taps go to the
 * host through SelectedListener, which onAttach binds before any click can arrive. Cache clearing
 * runs on a worker thread and reports back through handler. Quitting either opens SafeUi or sends
 * a logout request, and handleNetWorkData turns that reply into finishing the activity. The
 * clear-cache and logout flows share the single progressDialog field.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.AboutUi;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.SafeUi;
import com.elnera.mbm.ui.activity.TroubleUi;
import com.elnera.mbm.ui.activity.WebViewUi;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

public class SettingFragment extends BaseFragment  implements View.OnClickListener{

	/**
	 * Host activity cast in onAttach; buyLayout and safeLayout clicks call it.
	 */
	private SelectedListener listen;
	/**
	 * Set by the clear-cache and logout flows; handler and handleNetWorkData dismiss it, and
	 * handleNetWorkData also sets it back to null.
	 */
	private ProgressDialog progressDialog;
	private View safeLayout,buyLayout,troubleLayout,clearLayout,aboutLayout,commendationLayout,commendationLine;
	private TextView quitTv;
	/**
	 * Built with no looper argument, so it delivers on the thread that created the fragment; the
	 * cache-clearing worker posts message 0 here to close the progress dialog and show the done
	 * message.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Exceptions from showing the dialog, such as getString after the fragment has
			// detached, are swallowed.
			try {
				showInfoDialog(getString(R.string.setting_clearok));
			} catch (Exception e) {
			}
		};
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_fragment_ui, container,false);
		this.initView(view);
		return view;
	}
	
	/**    点击购买服务和帐号安全       */
	public interface SelectedListener {
		public void BuyServiceSelected();
		public void SafeSelected();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement SelectedListener fails here at attach time with
		// a ClassCastException carrying the activity's description, rather than later on a click.
		try {
			listen = (SelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnArticleSelectedListener");
		}
	}

	public void initView(View view) {
		initTitleBar(R.string.setting_desc, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity)getActivity()).hideBottomBar();
		
		/** 购买服务、密码修改布局 **/
		safeLayout = view.findViewById(R.id.safeLayout);
		safeLayout.setOnClickListener(this);
		buyLayout = view.findViewById(R.id.buyLayout);
		buyLayout.setOnClickListener(this);
		troubleLayout = view.findViewById(R.id.troubleLayout);
		troubleLayout.setOnClickListener(this);
		clearLayout = view.findViewById(R.id.clearLayout);
		clearLayout.setOnClickListener(this);
		aboutLayout = view.findViewById(R.id.aboutLayout);
		aboutLayout.setOnClickListener(this);
		commendationLayout = view.findViewById(R.id.commendationLayout);
		commendationLine = view.findViewById(R.id.commendationLine);
		commendationLayout.setOnClickListener(this);
		quitTv = (TextView)view.findViewById(R.id.quitTv);
		quitTv.setOnClickListener(this);
		SharedPreferences prefs = getActivity().getSharedPreferences("account", 0);
		long preTime = System.currentTimeMillis();
		// "fristOpenTime" in the "account" preferences defaults to now, so with no stored value
		// the difference is 0 and the recommendation row is hidden; a value stored 10 hours ago
		// gives 36,000,000 ms, under the 43,200,000 ms limit, so it stays hidden too.
		long curTime = prefs.getLong("fristOpenTime", preTime);
		// 首次打开不足12小时时隐藏推荐入口
		if((preTime - curTime) < (12*60*60*1000)){
    		commendationLayout.setVisibility(View.GONE);
    		commendationLine.setVisibility(View.GONE);
    		// With the recommendation row and its divider gone, the about row takes forgetpwd_bg;
    		// padding is set after the background because a new background can replace the view's
    		// padding.
    		aboutLayout.setBackgroundResource(R.drawable.forgetpwd_bg);
    		int padding = (int) getResources().getDimension(R.dimen.dimen_10);
    		aboutLayout.setPadding(padding, padding, 0, padding);
    	}
		// A user whose getIsChangePwd() is 0 gets no account-safety row or its divider, and the
		// trouble row takes the top-of-list style with the same padding rule as above.
		if(getUser().getIsChangePwd() == 0){
			safeLayout.setVisibility(View.GONE);
			view.findViewById(R.id.safeLine).setVisibility(View.GONE);
			troubleLayout.setBackgroundResource(R.drawable.account_list_top_selector);
			int padding = (int) getResources().getDimension(R.dimen.dimen_10);
			troubleLayout.setPadding(padding, padding, 0, padding);
		}
	}
	
	@Override
	public void onLeftButtonClick() {
		// Back returns RESULT_OK with "modifyInfo" true to the caller before the activity
		// finishes.
		Intent intent = new Intent();
		intent.putExtra("modifyInfo", true);
		getActivity().setResult(Activity.RESULT_OK,intent);
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.buyLayout:
			listen.BuyServiceSelected();
			break;
		case R.id.safeLayout:
			listen.SafeSelected();
			break;
		case R.id.troubleLayout:
			startActivity(new Intent(getActivity(),TroubleUi.class));
			break;
		case R.id.clearLayout:
			((BaseActivity) getActivity()).showAlertDialog(
					getString(R.string.setting_sureclear),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							dialog.cancel();

							// The cancelable progress dialog covers the wipe; the thread then
							// clears the image loader's disk cache and signals handler, which
							// dismisses the dialog on the fragment's thread.
							progressDialog = ProgressDialog.show(getActivity(),
									"", "正在清除缓存...");
							progressDialog.setCancelable(true);
							new Thread() {

								@Override
								public void run() {
									imageLoader.clearDiscCache();
									handler.sendEmptyMessage(0);
								}
							}.start();

						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							dialog.cancel();

						}
					}, true);
			break;
		case R.id.aboutLayout:
			Intent intent = new Intent(getActivity(),AboutUi.class);
			startActivity(intent);
			break;
		case R.id.commendationLayout:
			// Opens the recommendation page in WebViewUi, titled with setting_commendation.
			WebViewUi.startThisActivity(getActivity(),getString(R.string.setting_commendation),Url.getShareUri("/app/config/recomm/android/1", 80));
			break;
			
		case R.id.quitTv:
			quitTip();
			break;
		default:
			break;
		}
	}
	/**
	 * Chooses the quit prompt by the application user's getIsChangePwd(): 0 sets quitType 0 and
	 * shows no_banding_email, anything else sets quitType 1 and shows exit_logout_user; both
	 * dialogs share okListrner and cancleListrner.
	 */
	private void quitTip() {
		User user = MbmApplication.getInstance().getUser_2();
		if(user.getIsChangePwd() == 0){
			quitType = 0;
			((BaseActivity) getActivity()).showAlertDialog(getString(R.string.no_banding_email), okListrner,cancleListrner, true);
		}else{
			quitType = 1;
			((BaseActivity) getActivity()).showAlertDialog(getString(R.string.exit_logout_user), okListrner,cancleListrner, true);
		}
	}
	
	/**
	 * Read by okListrner to pick the branch that quitTip chose just before showing the dialog.
	 */
	private int quitType = 0;
	private DialogInterface.OnClickListener okListrner = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Branch 0 leaves without a logout request: it opens SafeUi with "logoutType" 1 and
			// finishes this activity.
			if(quitType==0){
				dialog.dismiss();
				dialog.cancel();
				Intent intent = new Intent(getActivity(),SafeUi.class);
				intent.putExtra("logoutType", 1);
				startActivity(intent);
				getActivity().finish();
			}else{
				// Branch 1 blocks the screen with a non-cancelable dialog until the logout reply
				// arrives; request flag 0 is what handleNetWorkData checks.
				progressDialog = ProgressDialog.show(getActivity(), "",getString(R.string.setting_quit_loading));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				dialog.dismiss();
				dialog.cancel();
				String url = Url.getUri("/mbm/user/logout");
				addAsyncTack(0,url, RestfulHelper.RequestMethod.GET);
			}
		}
	};
	
	private DialogInterface.OnClickListener cancleListrner = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Empty reply or detached fragment: the progress dialog is dropped and, if still attached,
		// an error dialog with a single dismiss button is shown.
		if(StringUtil.isEmptyString(result) || getActivity() == null){
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
			if (getActivity() != null) {
				((BaseActivity) getActivity()).showAlertDialog(getString(R.string.setting_quit_error),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dialog.cancel();
							}
						}, null, false);
			}
		}else{
			int resultCode = JsonUtil.getCode(result);
			// Code 0 for request 0 ends the activity with RESULT_OK; code 0 for any other flag
			// changes nothing.
			if(resultCode == 0){
				if(requestFlag == 0){
					progressDialog.dismiss();
					progressDialog.cancel();
					progressDialog = null;
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}else{
				// Any nonzero code closes the progress dialog and shows the same quit error.
				progressDialog.dismiss();
				progressDialog.cancel();
				progressDialog = null;
				((BaseActivity) getActivity()).showAlertDialog(getString(R.string.setting_quit_error),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dialog.cancel();
							}
						}, null, false);
			}
		}
	}

}
