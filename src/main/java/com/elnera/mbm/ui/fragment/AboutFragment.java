/*
 * Shows the app's about screen: the installed version name, an upgrade row, and rows that open
 * help, privacy and feedback screens or start an update check. onCreateView opens a preferences
 * file named after the current user's ID before calling initView, because initView reads that
 * file's "version" flag to choose the upgrade row's label and icon visibility. Back finishes the
 * hosting activity.
 */
package com.elnera.mbm.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.http.UpdateAppHelper;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.FeedbackUi;
import com.elnera.mbm.ui.activity.HelpUi;
import com.elnera.mbm.ui.activity.PrivateUi;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

	private TextView versionNumberView;
	private TextView updateView;
	private TextView updateIconView;

	private View helpLayout;
	private View privateLayout;
	private View upgradeLayout;
	private View feedbackLayout;

	/**
	 * Per-user preferences file opened in mode 0 (private). It is set in onCreateView before
	 * initView reads from it, so initView must not run earlier.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		User user = getUser();

		View rootView = inflater.inflate(R.layout.setting_about_ui, container, false);
		
		// The user ID concatenated with an empty string names the file, so ID 1024 opens file
		// "1024" and each account keeps its own flags.
		settings = getActivity().getSharedPreferences(user.getUserID()+"", 0);
		editor = settings.edit();
		
		initView(rootView);
		return rootView;
	}

	public void initView(View view) {
		initTitleBar(R.string.setting_about, true, 0);
		// The back button's text is cleared so only the selector drawable set on the next line is
		// shown.
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity)getActivity()).hideBottomBar();
		
		versionNumberView = (TextView)view.findViewById(R.id.versionNumber);

		// If the package lookup fails, the stack trace is printed and the version view keeps
		// whatever text the layout gives it.
		try {
			PackageInfo pInfo = MbmApplication.getInstance().getPackageManager().getPackageInfo(MbmApplication.getInstance().getPackageName(), 0);
			versionNumberView.setText(getString(R.string.about_desc1)+pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A missing "version" key reads as false. True switches the row to the update-available
		// text and shows the icon. False shows the plain upgrade label and leaves the icon at its
		// layout visibility.
		boolean updateVersion = settings.getBoolean("version", false);
		
		updateView = (TextView)view.findViewById(R.id.upgradeView);
		updateIconView = (TextView)view.findViewById(R.id.upgradeIconView);
		if(updateVersion) {
			updateView.setText(getString(R.string.system_desc21));
			updateIconView.setVisibility(View.VISIBLE);
		} else {
			updateView.setText(getString(R.string.setting_upgrade));
		}
		
		helpLayout = view.findViewById(R.id.helpLayout);
		helpLayout.setOnClickListener(this);
		privateLayout = view.findViewById(R.id.privateLayout);
		privateLayout.setOnClickListener(this);
		upgradeLayout = view.findViewById(R.id.upgradeLayout);
		upgradeLayout.setOnClickListener(this);
		feedbackLayout = view.findViewById(R.id.feedbackLayout);
		feedbackLayout.setOnClickListener(this);
	}

	@Override
	public void onLeftButtonClick() {
		// Back closes the whole hosting activity rather than popping this fragment.
		getActivity().finish();
		super.onLeftButtonClick();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.upgradeLayout:		//更新
			// Each upgrade tap asks the activity-scoped UpdateAppHelper instance to check for an
			// update.
			UpdateAppHelper.getInstance(getActivity()).checkUpdate(false);
			break;
		case R.id.feedbackLayout:		//意见反馈
			startActivity(new Intent(getActivity(), FeedbackUi.class));
			break;
		case R.id.helpLayout: 			//帮助
			Intent intent = new Intent(getActivity(), HelpUi.class);
			startActivity(intent);
			break;
		case R.id.privateLayout:		//隐私申明
			Intent privateIntent = new Intent(getActivity(), PrivateUi.class);
			startActivity(privateIntent);
			break;
		}
	}
}
