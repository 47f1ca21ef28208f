/*
 * Hosts a RecordVideoFragment with the title and bottom bars hidden, and gives the fragment first
 * claim on the back key.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.mbm.ui.fragment.RecordVideoFragment;

public class RecordVideoUi extends BaseActivity {
	
	private RecordVideoFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleBar();
		hideBottomBar();
		
		fragment = new RecordVideoFragment();
		addFragment(fragment);
		
	}
	
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			 // A true result means the fragment consumed back; otherwise the base activity's key
			 // handling runs.
			 if(fragment.onBackPressed()) {
				 return true;
			 }
		 }
		 return super.onKeyDown(keyCode, event);
	 }
}
