/*
 * Shows the follower-attraction screen for goddess users by adding EnhanceAttractFragment to
 * BaseActivity's content area, then calls hideBottomBar after adding it.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.EnhanceAttractFragment;

/**
 * 女神吸粉<br/>
 * 
 */
public class EnhanceAttractUi extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {
        EnhanceAttractFragment enhanceAttractFragment = new EnhanceAttractFragment();

        addFragment(enhanceAttractFragment);
        hideBottomBar();
    }

}
