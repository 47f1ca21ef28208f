/*
 * Hosts a ModifyInfoFragment and implements the fragment's changeInfoListener, whose setIsChanged
 * records whether info was edited. The back key never calls super: it sets the result from that
 * flag, then finishes.
 */
package com.elnera.mbm.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elnera.mbm.ui.fragment.ModifyInfoFragment;

/**
 * 修改个人信息<br/>
 * 
 */
public class ModifyInfoUi extends BaseActivity implements ModifyInfoFragment.changeInfoListener {

	/**
	 * Stays false until setIsChanged(true); a later setIsChanged(false) turns the result back into
	 * RESULT_CANCELED.
	 */
	private boolean isChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
	}

	private void initUi() {
		ModifyInfoFragment modifyInfoFragment = new ModifyInfoFragment();
		addFragment(modifyInfoFragment);
	}

	@Override
	public void setIsChanged(boolean b) {
		isChanged = b;
	}

	@Override
	public void onBackPressed() {
		// 信息已修改时返回RESULT_OK并带上isChanged，否则取消
		if (isChanged) {
			Intent intent = new Intent();
			intent.putExtra("isChanged", isChanged);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
