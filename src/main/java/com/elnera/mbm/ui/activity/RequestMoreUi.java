/*
 * On every onCreate, builds a RequestMoreFragment and hands it to the base class's addFragment.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.RequestMoreFragment;

public class RequestMoreUi extends BaseActivity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RequestMoreFragment requestMoreFragment = new RequestMoreFragment();
		addFragment(requestMoreFragment);
		
	}
}
