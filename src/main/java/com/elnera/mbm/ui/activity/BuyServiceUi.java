/*
 * Hosts the membership purchase fragment and records purchase status through the
 * BuyServiceListener callback. On Back it returns RESULT_OK with "isBuyService" and "vipType" to
 * its caller, so the caller can see whether a purchase happened.
 */
package com.elnera.mbm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elnera.mbm.ui.fragment.BuyServiceFragment;

/**
 * 购买会员服务<br/>
 * 
 */
public class BuyServiceUi extends BaseActivity implements BuyServiceFragment.BuyServiceListener {

    /**
     * Starts false in initData and changes only through changeBuyServiceStatus.
     */
    private boolean isBuyService;

    /**
     * Stays 0 until changeBuyServiceStatus sets it, so a Back with no purchase returns vipType 0.
     */
    private int vipType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
        initData();
    }

    private void initUi() {
        BuyServiceFragment buyServiceFragment = new BuyServiceFragment();

        addFragment(buyServiceFragment);
    }

    private void initData() {
        isBuyService = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();

            // Returns the latest values reported by the callback, or false and 0 if it never ran.
            intent.putExtra("isBuyService", isBuyService);

            intent.putExtra("vipType", vipType);

            setResult(RESULT_OK, intent);  
            // Finishes, then still calls super.onKeyDown with the Back event.
            finish();
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void changeBuyServiceStatus(boolean isBuy, int vipType) {
        isBuyService = isBuy;
        this.vipType = vipType;

    }

}
