/*
 * Hides the bottom bar and starts with a RegisterOauthFragment. Its public fields hold
 * registration values: gender is preset to 2, and the rest stay null until assigned.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.RegisterOauthFragment;

public class RegisterUi extends BaseActivity {
	
	public int registerGender = 2;
	public String registerUname;
	public String registerBirthday;
	public String registerHeight;
	public String registerEmail;
	public String registerPhotoPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideBottomBar();
		
		RegisterOauthFragment registerOauthFragment = new RegisterOauthFragment();
		addFragment(registerOauthFragment);
	}
}
