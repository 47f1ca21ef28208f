/*
 * Shows a fixed layout under a title bar whose left button closes the hosting activity.
 */
package com.elnera.mbm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnera.mbm.R;

/**
 * 提升魅力的方法说明，由魅力曲线界面打开<br/>
 * 
 */
public class EnhanceAttractFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		initTitleBar(R.string.ranking_enhance, true, 0);
		return inflater.inflate(R.layout.enhance_attract_fragment_ui, container, false);
	}

	@Override
	public void onLeftButtonClick() {
		// Finishing the activity rather than the fragment alone ends the whole screen.
		getActivity().finish();
	}
}
