/*
 * Shows the payment screen by adding an AlipayFragment into BaseActivity's content container
 * during onCreate, after the base layout is inflated.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.AlipayFragment;

/**
 * 支付宝<br/>
 * 
 */
public class AlipayUi extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {

        AlipayFragment alipayFragment = new AlipayFragment();

        addFragment(alipayFragment);

    }

}
