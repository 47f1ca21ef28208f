/*
 * Lets the user switch push notifications and do-not-disturb on or off and pick the do-not-disturb
 * window. Each change is sent to the server and mirrored in SharedPreferences named by the user's
 * ID. On creation the fragment fetches the stored config (request 2) and fills the toggles and
 * labels from it. The push toggle sends request 0, while turning do-not-disturb off or committing
 * a window sends request 1. Times are milliseconds since midnight from countTimes, and an equal
 * start and end means do-not-disturb is off. A failed request 0 or 1 shows a toast and re-fetches
 * the config.
 */
package com.elnera.mbm.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.User;
import com.elnera.mbm.model.UserConfig;
import com.elnera.mbm.ui.view.SlipButton;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.TimeUtil;

/**
 * 免打扰
 */
public class TroubleFragment extends BaseFragment implements View.OnClickListener {
	private SlipButton pushSlipButton, troubleSlipButton;
	private LinearLayout troubleLayout, timeSettingLayout, loadingLayout;
	private TextView settingTroubleTime, commitView, settingStartTimeView, settingEndTimeView;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Milliseconds since midnight, e.g. 20:00 is 72,000,000.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Display form of the times, saved alongside the millisecond values.
	 */
	public String startTimes = "00:00";
	public String endTimes = "00:00";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		User user = getUser();
		View v = inflater.inflate(R.layout.trouble_ui, container, false);
		// One preference file per user, named by the ID string; mode 0 is Context.MODE_PRIVATE.
		settings = getActivity().getSharedPreferences(String.valueOf(user.getUserID()), 0);
		editor = settings.edit();
		initView(v);
		return v;
	}
	
	public void initView(View v) {
		initTitleBar(R.string.setting_push, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		
		getTroubleSetting();
		
		pushSlipButton = (SlipButton) v.findViewById(R.id.pushSlipButton);
		troubleSlipButton = (SlipButton) v.findViewById(R.id.troubleSlipButton);
		troubleLayout = (LinearLayout) v.findViewById(R.id.troubleLayout);
		timeSettingLayout = (LinearLayout) v.findViewById(R.id.timeSettingLayout);
		settingTroubleTime = (TextView) v.findViewById(R.id.settingTroubleTime);
		commitView = (TextView) v.findViewById(R.id.commit);
		settingStartTimeView = (TextView) v.findViewById(R.id.settingStartTimeView);
		settingEndTimeView = (TextView) v.findViewById(R.id.settingEndTimeView);
		loadingLayout = (LinearLayout) v.findViewById(R.id.loadingLayout);
		
		troubleSlipButton.SetOnChangedListener("", new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(String strName, boolean CheckState) {
				if (CheckState)
					timeSettingLayout.setVisibility(View.VISIBLE);
				else {
					timeSettingLayout.setVisibility(View.GONE);
					titleLoadView.setVisibility(View.VISIBLE);
					// Sending an equal start and end ("0/0") is how do-not-disturb is switched
					// off; the config handler reads equal times the same way.
					String url = Url.getUri("/mbm/config/dnd/") + "0/0";
					addAsyncTack(1, url, RestfulHelper.RequestMethod.GET);
				}
			}
		});
		
		pushSlipButton.SetOnChangedListener("", new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(String strName, boolean CheckState) {
				if (CheckState) {
					titleLoadView.setVisibility(View.VISIBLE);
					troubleLayout.setVisibility(View.VISIBLE);
					timeSettingLayout.setVisibility(View.GONE);
					// The server uses 0 for push on and 1 for off; request 2's handler maps 0 back
					// to true.
					String url = Url.getUri("/mbm/config/push/") + 0;
					addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
				}
				else {
					titleLoadView.setVisibility(View.VISIBLE);
					troubleLayout.setVisibility(View.GONE);
					timeSettingLayout.setVisibility(View.GONE);
					String url = Url.getUri("/mbm/config/push/") + 1;
					addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
				}
			}
		});
		
		settingStartTimeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTimePicker(0);
			}
		});
		
		settingEndTimeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTimePicker(1);
			}
		});
		
		commitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Equal times would mean "off", so they cannot be used as a window.
				if(startTime == endTime) {
					Toast.makeText(getActivity(), "开始时间和结束时间不能相同", Toast.LENGTH_SHORT).show();
				}
				else {
					titleLoadView.setVisibility(View.VISIBLE);
					settingTroubleTime(startTime, endTime, startTimes, endTimes);
					String url = Url.getUri("/mbm/config/dnd/") + startTime + "/" + endTime;
					addAsyncTack(1, url, RestfulHelper.RequestMethod.GET);
				}
			}
		});
	}
	
	/**
	 * Opens a 24-hour picker for the start (type 0) or end (any other type) time. On "设置" it
	 * converts the pick to milliseconds and updates the label. Both times are saved locally at
	 * once; the server only learns them when commit is pressed.
	 */
	private void showTimePicker(final int type) {
		String title;
		if(type == 0)
			title = "选择开始时间";
		else
			title = "选择结束时间";
		
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.time_ui, null);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		new AlertDialog.Builder(getActivity())
		.setTitle(title)
		.setIcon(0)
		.setView(view)
		.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(type == 0) {
					// Formatted the same way as times loaded from the server.
					startTime = countTimes(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					startTimes = TimeUtil.countTroubleTime(startTime);
				}
				else {
					endTime = countTimes(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					endTimes = TimeUtil.countTroubleTime(endTime);
				}
				settingTroubleTime.setText(startTimes + getString(R.string.setting_trouble_to) + endTimes);
				settingTroubleTime(startTime, endTime, startTimes, endTimes);
				settingStartTimeView.setText("设置开始时间:  " + TimeUtil.countTroubleTime(startTime));
				settingEndTimeView.setText("设置结束时间:  " + TimeUtil.countTroubleTime(endTime));
			}
		}).setNegativeButton("取消", null).show();
		
		// Reloads both times from preferences, defaulting to 20:00 and 08:00 in milliseconds. Each
		// earlier pick was already saved, so this keeps the other end of the window.
		startTime = settings.getLong("startTime", 20 * 60 * 60 * 1000);
		endTime = settings.getLong("endTime", 8 * 60 * 60 * 1000);
			
		try {
			if(type == 0) {
				// The formatted time is split on ":" into hour and minute to preset the picker.
				timePicker.setCurrentHour(Integer.parseInt(TimeUtil.countTroubleTime(startTime).split(":")[0]));
				timePicker.setCurrentMinute(Integer.parseInt(TimeUtil.countTroubleTime(startTime).split(":")[1]));
			}
			else {
				timePicker.setCurrentHour(Integer.parseInt(TimeUtil.countTroubleTime(endTime).split(":")[0]));
				timePicker.setCurrentMinute(Integer.parseInt(TimeUtil.countTroubleTime(endTime).split(":")[1]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void getTroubleSetting() {
		String url = Url.getUri("/mbm/config/");
		addAsyncTack(2, url, RestfulHelper.RequestMethod.GET);
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		int resultCode = JsonUtil.getCode(result);
		// Both loading indicators are hidden on every reply, whatever its outcome.
		loadingLayout.setVisibility(View.GONE);
		titleLoadView.setVisibility(View.GONE);
		if(resultCode == 0) {
			if(requestFlag == 0) {
				// Records the toggle's current state only after the server accepted it.
				editor.putBoolean("isPush", pushSlipButton.isChecked());
				editor.commit();
			}
			else if(requestFlag == 1) {
				titleLoadView.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "设置已生效", Toast.LENGTH_SHORT).show();
			}
			else if(requestFlag == 2) {
				String dataString = JsonUtil.getString(result, "config");
				UserConfig userConfig = (UserConfig) JsonUtil.json2bean(dataString, UserConfig.class);
				editor.putBoolean("isPush", userConfig.getIsPush() == 0 ? true : false);
				editor.commit();
				// Server times overwrite the local copy first, so the reads just below return the
				// server's values.
				settingTroubleTime(userConfig.getDndStartTime(), userConfig.getDndEndTime(), TimeUtil.countTroubleTime(userConfig.getDndStartTime()), TimeUtil.countTroubleTime(userConfig.getDndEndTime()));
				boolean flagPush = settings.getBoolean("isPush", true);
				startTime = settings.getLong("startTime", 20);
				endTime = settings.getLong("endTime", 8);
				startTimes = settings.getString("startTimes", "20:00");
				endTimes = settings.getString("endTimes", "8:00");
				
				pushSlipButton.setChecked(flagPush);
				// Do-not-disturb counts as on only when the server's start and end differ.
				troubleSlipButton.setChecked(userConfig.getDndStartTime() != userConfig.getDndEndTime());
				troubleLayout.setVisibility(flagPush ? View.VISIBLE : View.GONE);
				timeSettingLayout.setVisibility(userConfig.getDndStartTime() == userConfig.getDndEndTime() ? View.GONE : View.VISIBLE);
				
				settingStartTimeView.setText("设置开始时间:  " + TimeUtil.countTroubleTime(userConfig.getDndStartTime()));
				settingEndTimeView.setText("设置结束时间:  " + TimeUtil.countTroubleTime(userConfig.getDndEndTime()));
				settingTroubleTime.setText(startTimes + getString(R.string.setting_trouble_to) + endTimes);
			}
		}
		else if(requestFlag != 2) {
			Toast.makeText(getActivity(), "设置失败", Toast.LENGTH_SHORT).show();
			getTroubleSetting();
		}
	}
	
	/**
	 * Writes both times and their display strings in one commit, so the four keys are always saved
	 * together.
	 */
	private void settingTroubleTime(long startTime, long endTime, String startTimes, String endTimes) {
		editor.putLong("startTime", startTime);
		editor.putLong("endTime", endTime);
		editor.putString("startTimes", startTimes);
		editor.putString("endTimes", endTimes);
		editor.commit();
	}
	
	/**
	 * Converts an hour and minute to milliseconds since midnight, e.g. 8:00 gives 28,800,000.
	 */
	private long countTimes(long hour, long min) {
		return hour * 60 * 60 * 1000 + 60 * min * 1000; 
	}
	
	@Override
	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
}
