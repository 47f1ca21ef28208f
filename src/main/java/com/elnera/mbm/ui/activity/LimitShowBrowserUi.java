/*
 * Hosts a LimitShowBrowserFragment and gives it the first chance at the back key; the default back
 * behaviour runs only when the fragment returns false.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;

import com.elnera.mbm.ui.fragment.LimitShowBrowserFragment;

/**
 * 限量秀浏览，参数由LimitShowBrowserFragment从Intent中读取<br/>
 * 
 */
public class LimitShowBrowserUi extends BaseActivity {

	/**
	 * Kept so onBackPressed delegates to the same fragment instance that was added.
	 */
	private LimitShowBrowserFragment limitShowBrowserFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		limitShowBrowserFragment = new LimitShowBrowserFragment();
		addFragment(limitShowBrowserFragment);
	}

	@Override
	public void onBackPressed() {
		// 返回由LimitShowBrowserFragment处理，它设置返回结果并关闭界面
		if (limitShowBrowserFragment != null && limitShowBrowserFragment.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
