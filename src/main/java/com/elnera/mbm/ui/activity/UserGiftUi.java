/*
 * Hosts a UserGiftFragment, forwards every activity result to it, and gives it first claim on the
 * back key. If the fragment does not consume back, the screen sets RESULT_OK with an empty intent
 * and finishes.
 */
package com.elnera.mbm.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.mbm.ui.fragment.UserGiftFragment;

@SuppressLint({ "NewApi", "NewApi" })
public class UserGiftUi extends BaseActivity {
    private UserGiftFragment userGiftFragment;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userGiftFragment = new UserGiftFragment();
		addFragment(userGiftFragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 列表中的礼物经本界面打开送礼界面，结果交给列表
		userGiftFragment.onActivityResult(requestCode, resultCode, data);
	}
	
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		 	boolean isHandler = false;
		 	if(userGiftFragment != null) {
		 		 isHandler = userGiftFragment.onBackPressed();
		 	}

		 	if(isHandler) {
		 		return true;
		 	}
			 // The empty intent still lets the caller see RESULT_OK rather than a cancelled
			 // result.
			 Intent intent = new Intent();
			 UserGiftUi.this.setResult(RESULT_OK, intent);
			 finish();
		}
		return super.onKeyDown(keyCode, event);
		 
	 }
}
