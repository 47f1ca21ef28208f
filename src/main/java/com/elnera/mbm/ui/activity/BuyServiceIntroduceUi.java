/*
 * Shows the membership-service introduction by adding its fragment into BaseActivity's content
 * container during onCreate, after the base layout exists.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.BuyServiceIntroduceFragment;

/**
 * 购买会员服务介绍<br/>
 * 
 */
public class BuyServiceIntroduceUi extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {
    	BuyServiceIntroduceFragment  buyServiceIntroduceFragment = new BuyServiceIntroduceFragment();

        addFragment(buyServiceIntroduceFragment);
        hideBottomBar();
    }

}
