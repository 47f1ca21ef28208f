/*
 * Shows a user's detail page. It reads "userID" and "uname" from the intent and passes them to
 * DetailUi2Fragment as arguments. Back returns RESULT_OK only when the shown user is the logged-in
 * user.
 */
package com.elnera.mbm.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.fragment.DetailUi2Fragment;

/**
 * 用户详情<br/>
 * 
 */
@SuppressLint({ "NewApi", "NewApi" })
public class DetailUi extends BaseActivity {

	private int userID;

	private String uname;

	private DetailUi2Fragment detaiUilFragment;

	private boolean isLoginUser = false; // 是否为登陆用户

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to 0 when the extra is missing.
		userID = getIntent().getIntExtra("userID", 0);
		uname = getIntent().getStringExtra("uname");
		// Stays false when nobody is logged in, so other users' pages set no explicit result.
		if (MbmApplication.getInstance().getUser_2() != null
				&& userID == MbmApplication.getInstance().getUser_2().getUserID()) {
			isLoginUser = true;
		}
		detaiUilFragment = new DetailUi2Fragment();

		Bundle bundle = new Bundle();
		bundle.putInt("userID", userID);

		bundle.putString("uname", uname);
		detaiUilFragment.setArguments(bundle);
		addFragment(detaiUilFragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the logged-in user, it sets RESULT_OK and finishes, then still passes the event to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK && isLoginUser) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();

		}

		return super.onKeyDown(keyCode, event);
	}
}
