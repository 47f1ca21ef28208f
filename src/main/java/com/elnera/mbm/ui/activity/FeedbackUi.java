/*
 * Shows the feedback layout inside BaseActivity's frame with the bottom bar hidden, a titled
 * header and the right-hand button hidden, while the back button becomes an icon that finishes the
 * activity.
 */
package com.elnera.mbm.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.elnera.mbm.R;

/**
 * 意见反馈<br/>
 * 
 */
public class FeedbackUi extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideBottomBar();
		initView();
	}

	private void initView() {
		titleView.setText(R.string.setting_feedback);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		// onClick below only handles this id, so any other click routed here is ignored.
		baseback.setOnClickListener(this);
		baseBtn.setVisibility(View.GONE);

		addView(LayoutInflater.from(this).inflate(R.layout.feedback_fragment_ui, null));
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
