/*
 * Shows the VIP introduction and, when the buy button is clicked, opens BuyServiceUi for a result.
 * It then passes the purchase outcome on as the result of its own activity.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnera.mbm.R;
import com.elnera.mbm.ui.activity.BuyServiceUi;

/**
 * VIP会员介绍，点击开通进入购买服务界面<br/>
 * 购买界面返回的"isBuyService"、"vipType"原样作为本界面的结果返回
 */
public class BuyServiceIntroduceFragment extends BaseFragment {

	private static final int BUY_SERVICE_RESULT = 1;// 购买服务结果

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		initTitleBar(R.string.buyservice_title, true, 0);
		View view = inflater.inflate(R.layout.buyservice_introduce_ui, container, false);
		view.findViewById(R.id.buyBtn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.buyBtn) {
			startActivityForResult(new Intent(getActivity(), BuyServiceUi.class),
					BUY_SERVICE_RESULT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result that carries data is passed on; a cancelled purchase leaves the host's
		// result unchanged.
		if (requestCode == BUY_SERVICE_RESULT && resultCode == Activity.RESULT_OK
				&& data != null) {
			boolean isBuyService = data.getBooleanExtra("isBuyService", false);
			Intent intent = new Intent();
			intent.putExtra("isBuyService", isBuyService);
			// vipType defaults to 0 when the purchase screen did not send it.
			intent.putExtra("vipType", data.getIntExtra("vipType", 0));
			// The result is set even when isBuyService is false, so the caller still gets
			// RESULT_OK once the user leaves this page.
			getActivity().setResult(Activity.RESULT_OK, intent);
			// 已购买则关闭介绍页，由调用方刷新
			if (isBuyService) {
				getActivity().finish();
			}
		}
	}
}
