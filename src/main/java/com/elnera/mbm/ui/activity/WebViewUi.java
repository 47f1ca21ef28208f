/*
 * Shows a web page in a WebView under the shared title bar. startThisActivity packs a title and a
 * URL into the intent, and onCreate reads them back to set the header text and load the page. The
 * bottom bar and the right-hand button are hidden, and the back button finishes the activity.
 */
package com.elnera.mbm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnera.mbm.R;

/**
 * 网页浏览界面：标题栏显示传入的标题，内容区加载传入的URL<br/>
 * 
 */
public class WebViewUi extends BaseActivity {

	private WebView webView;

	/**
	 * 打开网页浏览界面
	 * 
	 * @param context
	 * @param title
	 *            标题
	 * @param url
	 *            网页地址
	 */
	public static void startThisActivity(Context context, String title, String url) {
		// The extra keys title and url must match the keys that initView reads back.
		Intent intent = new Intent(context, WebViewUi.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideBottomBar();
		initView();
	}

	private void initView() {
		titleView.setText(getIntent().getStringExtra("title"));
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		baseback.setOnClickListener(this);
		baseBtn.setVisibility(View.GONE);

		addView(LayoutInflater.from(this).inflate(R.layout.commendation_ui, null));
		// The WebView comes from the layout just added, so this lookup has to follow addView.
		webView = (WebView) findViewById(R.id.webView);
		// Pages that declare no charset are decoded as UTF-8.
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// 页面内的链接仍在本界面打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.baseback:
			finish();
			break;
		}
	}
}
