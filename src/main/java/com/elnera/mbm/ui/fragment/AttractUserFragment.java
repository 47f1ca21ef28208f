/*
 * Shows a user's power score. If the activity intent carries a serialized "user" extra, that user
 * is shown. Otherwise the current user is shown under the "my" title, with the ring filled from
 * the cached value. initView loads the head image and name, then requests the power list as type
 * 0. handleNetWorkData parses the reply, shows powerText only for the user's own profile, sorts
 * the entries and passes them to addLineSource, which updates the ring and builds the date and
 * value series before hiding the spinner.
 */
package com.elnera.mbm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.Power;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.EnhanceAttractUi;
import com.elnera.mbm.ui.view.RoundProgressBar;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AttractUserFragment extends BaseFragment implements View.OnClickListener{

	private LinearLayout attractUserLayout;
	private ProgressBar loadingLayout;
	private Button userNameView;
	private TextView powerTextView;
	private Button attractBtnView;
	private ImageView userHeadImage;
	private TextView powerView;
	/**
	 * Parallel x and y series. addLineSource only appends to them and nothing in this class clears
	 * them, so a second reply would add to the existing points.
	 */
	private List<String> xDateList = new ArrayList<String>();
	private List<Integer> yPowerList = new ArrayList<Integer>();
	private List<Power> powerList = new ArrayList<Power>();
	private RoundProgressBar mRoundProgressBar;
	private User chatUser;
	private String powerText;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		initTitleBar(R.string.attract_user, true, 0);
		// The right title button is made INVISIBLE, so it still takes up its space.
		baseBtn.setVisibility(View.INVISIBLE);
		View view = inflater.inflate(R.layout.attractuser_fragment_ui,container, false);
		initView(view);
		return view;
	}

	public void initView(View view) {
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		
		attractUserLayout= (LinearLayout)view.findViewById(R.id.attractUserLayout);
		loadingLayout = (ProgressBar)view.findViewById(R.id.normal_loading);
		mRoundProgressBar = (RoundProgressBar) view.findViewById(R.id.attractUserCount);
		userNameView = (Button)view.findViewById(R.id.userNameView);
		userHeadImage = (ImageView)view.findViewById(R.id.userHeadImage);
		powerTextView = (TextView)view.findViewById(R.id.powerTextView);
		attractBtnView= (Button)view.findViewById(R.id.attractBtn);
		powerView = (TextView)view.findViewById(R.id.powerView);
		chatUser= (User)getActivity().getIntent().getSerializableExtra("user");
		// Without a "user" extra this screen shows the user's own profile: the power text views
		// stay visible and the name and attract button are hidden.
		if(chatUser ==null){
			chatUser = getUser();
			initTitleBar(R.string.my_attract_user, true, 0);
			mRoundProgressBar.setText(chatUser.getPower()+"");
			mRoundProgressBar.setProgress(chatUser.getPower());
			userNameView.setVisibility(View.GONE);
			attractBtnView.setVisibility(View.GONE);
		}else{
			powerView.setVisibility(View.GONE);
			powerTextView.setVisibility(View.GONE);
		}
		// For example, user 7 with image "h.jpg" loads "7/h.jpg".
		String remoteImgPath = (chatUser.getUserID()+ File.separator + chatUser.getImg());
		loadImage(remoteImgPath,userHeadImage);
		userNameView.setText(ExpressionUtil.convetAllFaceToStr(getActivity(),chatUser.getUname()));
		
		initDefaultAttractLine();
		userHeadImage.setOnClickListener(this);
		powerView.setOnClickListener(this);
	}

	/**
	 * 请求该用户的魅力值列表
	 */
	public void initDefaultAttractLine(){
		// The user ID is appended to the power path, and the reply arrives as type 0.
		String url = Url.getUri("/mbm/user/power/") + chatUser.getUserID();
		LogUtil.log(LogUtil.LOG_ENUM.ERROR, "Get a list of power list :" + url);
		addAsyncTack(0, url, RestfulHelper.RequestMethod.GET);
	}

	public void onLeftButtonClick() {
		getActivity().finish();
		super.onLeftButtonClick();
	}
	
	@Override
	public void onClick(View v) {
		// Only powerView is handled here; clicks on the head image go only to the super method.
		switch (v.getId()) {
		case R.id.powerView:
			Intent intent = new Intent(getActivity(),EnhanceAttractUi.class);
			startActivity(intent);
			break;

		default:
			break;
		}
		super.onClick(v);
	}
	

	@Override
	public void handleNetWorkData(String result, int type){
		super.handleNetWorkData(result, type);
		// An empty reply or a detached fragment is ignored, which leaves the spinner showing.
		if(StringUtil.isEmptyString(result) || getActivity() == null){
			return;
		}
		int code = JsonUtil.getCode(result);
		if(code == 0){
			JSONObject powerObject;
			try {
				powerObject = new JSONObject(result);
				// The reply must contain "power", whose string value is itself parsed as JSON
				// holding "powerText" and a "power" list.
				String power = powerObject.getString("power");
				JSONObject Object = new JSONObject(power);
				// Compares IDs, so the user's own profile passed in through the extra also gets
				// the power text.
				if(chatUser.getUserID() == getUser().getUserID()){
					powerText = Object.getString("powerText");
					powerTextView.setVisibility(View.VISIBLE);
					powerTextView.setText(powerText);
				}
				String obj = JsonUtil.getString(power, "power");
				powerList = JsonUtil.json2List(obj, Power.class);
				if(powerList != null && powerList.size() > 0){
					// A Power instance serves as the comparator, and the resulting order decides
					// which entry ends up on the ring.
					Collections.sort(powerList, new Power());
					addLineSource(powerList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 添加 魅力曲线的属性值（x的时间值y的魅力曲线）
	 * @param list
	 */
	public void addLineSource(List<Power> list){
		// Each series starts with the point ("0", 100). The y series gets two trailing 100s
		// against one extra date, so for two entries x holds 4 items and y holds 5.
		xDateList.add("0");
		yPowerList.add(100);
		if(list != null && list.size() > 0){
			for(Power power : list){
				// Dates must split into at least three "-" parts; the shown label is the second
				// and third parts, for example "MM-DD" from "YYYY-MM-DD".
				String[] createDate = power.getDate().split("-");
				String date = createDate[1] + "-" + createDate[2];
				xDateList.add(date);
				yPowerList.add(power.getPower() );
				// Set on every pass, so the ring ends up showing the last entry in sorted order.
				mRoundProgressBar.setText(power.getPower() + "");
				mRoundProgressBar.setProgress(power.getPower() );
			}
			Power gift = list.get(list.size()-1);
			// The closing x label comes from the last entry's date through
			// Utils.getSpecifiedDayAfter.
			String lastDate = Utils.getSpecifiedDayAfter(gift.getDate());
			xDateList.add(lastDate);
			yPowerList.add(100);
			yPowerList.add(100);
			showAttractUserView(xDateList, yPowerList);
		}
	}
	/**
	 * 数据加载完成后隐藏加载进度
	 * @param xDateList  X轴的日期
	 * @param yPowerList  Y轴的魅力值
	 */
	private void showAttractUserView(List<String> xDateList, List<Integer> yPowerList) {
		// Only hides the spinner; the lists it receives are not drawn here.
		loadingLayout.setVisibility(View.GONE);
	}
	
}
