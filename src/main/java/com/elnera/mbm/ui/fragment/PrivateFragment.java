/*
 * Shows a page bundled in the app's assets inside a WebView under a title bar, with the host
 * activity's bottom bar hidden. onCreateView inflates the layout and configures it once through
 * initView. The left title button closes the whole activity, not just this fragment.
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

public class PrivateFragment extends BaseFragment implements View.OnClickListener {
	private WebView privateWebview;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.private_fragment_ui, container, false);
		initView(view);
		return view;
	}
	@SuppressWarnings("deprecation")
	public void initView(View view) {
		initTitleBar(R.string.private_desc, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity)getActivity()).hideBottomBar();
		privateWebview = (WebView)view.findViewById(R.id.privateWebView);
		// Zoom is turned off both as a pinch gesture and as on-screen controls, so the page stays
		// at one fixed scale.
		privateWebview.getSettings().setBuiltInZoomControls(false);
		privateWebview.getSettings().setSupportZoom(false);
		privateWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		// The encoding is set before loadUrl so that it applies when the asset file is decoded.
		privateWebview.getSettings().setDefaultTextEncodingName("utf-8");
		privateWebview.loadUrl("file:///android_asset/private.html");
	}
	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
}
