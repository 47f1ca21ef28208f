/*
 * Shows a help page bundled with the app in a WebView that has zoom turned off, inside a title bar
 * with a back button. The bottom bar of the host BaseActivity is hidden while this page is shown.
 * Pressing back finishes the host activity.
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

public class HelpFragment extends BaseFragment implements View.OnClickListener {
	private WebView helpWebview;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.help_fragment_ui,
				container, false);
		initView(view);
		return view;
	}

	public void initView(View view) {
		// Title bar with its back button enabled; the back button's text is cleared so only the
		// selector image shows.
		initTitleBar(R.string.setting_help, true, 0);
		this.baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity) getActivity()).hideBottomBar();

		helpWebview = (WebView) view.findViewById(R.id.helpWebView);
		// Zoom controls and pinch zoom are both disabled, so the page always renders at the CLOSE
		// default zoom.
		helpWebview.getSettings().setBuiltInZoomControls(false);
		helpWebview.getSettings().setSupportZoom(false);
		helpWebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		// Decodes the page as UTF-8 when the HTML does not declare its own charset.
		helpWebview.getSettings().setDefaultTextEncodingName("utf-8");
		helpWebview.loadUrl("file:///android_asset/help.html");
	}

	@Override
	public void onLeftButtonClick() {
		// Finishes the whole host activity rather than just popping this fragment.
		getActivity().finish();
		super.onLeftButtonClick();
	}
}
