/*
 * Hosts the add-transportation screen by adding its fragment to BaseActivity's content area once
 * the base layout exists.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.AddTransportationFragment;

/**
 * 添加交通工具<br/>
 * 
 */
public class AddTransportationUi extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideBottomBar();
		addFragment(new AddTransportationFragment());

	}
}
