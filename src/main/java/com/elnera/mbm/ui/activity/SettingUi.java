/*
 * Hosts a SettingFragment and acts as its SelectedListener, opening UpdatePwdUi or BuyServiceUi
 * when the fragment reports a choice. Pressing back returns RESULT_OK to the caller with a
 * modifyInfo flag set to true, then finishes.
 */
package com.elnera.mbm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.mbm.ui.fragment.SettingFragment;

public class SettingUi extends BaseActivity implements SettingFragment.SelectedListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		SettingFragment settingFragment = new SettingFragment();
		addFragment(settingFragment);
	}

	@Override
	public void SafeSelected() {
		Intent intent = new Intent(SettingUi.this, UpdatePwdUi.class);
		startActivity(intent);
	}

	@Override
	public void BuyServiceSelected() {
		// Request code passed with the BuyServiceUi launch so a returning result can be told
		// apart.
		int BUY_SERVICE = 2;
		Intent intent = new Intent(SettingUi.this, BuyServiceUi.class);
		startActivityForResult(intent, BUY_SERVICE);
	}
	
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			 Intent intent = new Intent();
			 intent.putExtra("modifyInfo", true);
			 // The result has to be set before finish, or the caller would not receive the flag.
			 SettingUi.this.setResult(RESULT_OK, intent);
			 finish();
		}
		return super.onKeyDown(keyCode, event);
		 
	 }

}
