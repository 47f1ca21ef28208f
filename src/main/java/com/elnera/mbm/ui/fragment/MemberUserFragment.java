/*
 * Shows the holder's second-tier membership period, read as millisecond start and end times from
 * the hosting activity's intent, and a button that opens BuyServiceUi. initView sets up the title
 * bar, hides the host activity's bottom bar and fills the membership row. The back button finishes
 * the hosting activity.
 */
package com.elnera.mbm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.BuyServiceUi;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MemberUserFragment extends BaseFragment implements View.OnClickListener {

	private TextView vip2NameView;
	private TextView vip2StartView;
	private TextView vip2EndView;
	private TextView vip2DescView;
	private TextView vip2BtnView;
	private ImageView vip2View;
	private LinearLayout vip2Layout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.memberuser_fragment_ui, container, false);

		initView(view);
		return view;
	}

	public void initView(View view) {
		initTitleBar(R.string.buyservice_desc20, true, 0);
		// baseback is used only after initTitleBar, which runs first; its text is cleared so only
		// the selector background shows.
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		
		// 隐藏底部
		((BaseActivity) getActivity()).hideBottomBar();

		vip2Layout = (LinearLayout) view.findViewById(R.id.vip2Layout);
		vip2View = (ImageView) view.findViewById(R.id.vip2Image);
		vip2NameView = (TextView) view.findViewById(R.id.vipName2);
		vip2StartView = (TextView) view.findViewById(R.id.startTime2View);
		vip2EndView = (TextView) view.findViewById(R.id.endTime2View);
		vip2DescView = (TextView) view.findViewById(R.id.vip2Desc);
		vip2BtnView = (TextView) view.findViewById(R.id.vip2Btn);

		getActivity().getIntent().getIntExtra("vip1", 0);
		getActivity().getIntent().getLongExtra("vip_1BuyTime", 0);
		getActivity().getIntent().getIntExtra("vip_1EndDays", 0);
		getActivity().getIntent().getIntExtra("vip2", 0);
		// A missing start or end extra defaults to 0.
		long vip_2StartTime = getActivity().getIntent().getLongExtra("vip_2StartTime", 0);
		long vip_2EndTime = getActivity().getIntent().getLongExtra("vip_2EndTime", 0);

		// Both times are formatted as year-month-day in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		vip2Layout.setBackgroundResource(R.drawable.mbm_single_edittext_bg);
		vip2NameView.setText(getString(R.string.vip_type2));
		vip2StartView.setText(sdf.format(new Date(vip_2StartTime)));
		vip2EndView.setText(sdf.format(new Date(vip_2EndTime)));
		vip2DescView.setText(getString(R.string.buyservice_desc28));
		// When the end is not later than the start, including when both extras are missing and
		// both are 0, the icon switches to mbm_vip2_2; otherwise the layout's icon stays.
		if (vip_2EndTime - vip_2StartTime <= 0) {
			vip2View.setImageResource(R.drawable.mbm_vip2_2);
		}

		vip2BtnView.setOnClickListener(this);

	}

	@Override
	public void onLeftButtonClick() {
		// The activity is finished before the base back handling runs.
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.vip2Btn:
			// The membership button opens BuyServiceUi without extras and leaves this screen open.
			Intent intent2 = new Intent(getActivity(), BuyServiceUi.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

}
