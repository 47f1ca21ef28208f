/*
 * Hosts the gift-purchase fragment and gives it the first chance to handle Back; if the fragment
 * does not consume it, RESULT_OK is returned to the caller.
 */
package com.elnera.mbm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.mbm.ui.fragment.BuyGiftFragment;

/**
 * 购买礼物<br/>
 * 
 */
public class BuyGiftUi extends BaseActivity {

	private BuyGiftFragment buyGiftFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideBottomBar();
		buyGiftFragment = new BuyGiftFragment();
		addFragment(buyGiftFragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK) {
        	boolean isHandler = false;
        	if(buyGiftFragment != null){
        		// A true return means the fragment consumed Back, so the activity stays open.
        		isHandler = buyGiftFragment.onBackPressed();
        	}
        	if(isHandler){
        		return true;
        	}
        	
            // Sets RESULT_OK with an empty intent and finishes, then still falls through to
            // super.onKeyDown.
            Intent intent = new Intent();  
            setResult(RESULT_OK, intent);  
            finish();
        }
		return super.onKeyDown(keyCode, event);
	}
	
	
}
