/*
 * Shows a web page full-screen. onCreateView inflates the help layout and initView sets up a title
 * bar with only a back button, hides the host activity's bottom bar, turns off zooming, sets UTF-8
 * as the default text encoding and loads the "url" string from the activity's intent. The left
 * title button finishes the hosting activity.
 */
package com.elnera.mbm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elnera.mbm.R;
import com.elnera.mbm.ui.activity.BaseActivity;

public class AlipayFragment extends BaseFragment implements View.OnClickListener{

	private WebView alipayWebview;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.help_fragment_ui, container, false);
		
		initView(view);
		
		return view;
	}
	
	public void initView(View view){
		initTitleBar(0,true,0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity)getActivity()).hideBottomBar();
		
		alipayWebview = (WebView)view.findViewById(R.id.helpWebView);
		// The value is passed to loadUrl as it is, so an intent without a "url" extra hands null
		// to the WebView.
		String url = getActivity().getIntent().getStringExtra("url");
		alipayWebview.getSettings().setBuiltInZoomControls(false);
		alipayWebview.getSettings().setSupportZoom(false);
		alipayWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		alipayWebview.getSettings().setDefaultTextEncodingName("utf-8");
		alipayWebview.loadUrl(url);
	}
	
	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
}
