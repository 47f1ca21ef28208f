/*
 * Lets the user pick a gift from the on-sale list in the login config and send it to the user
 * whose id arrived as the "userID" intent extra. Tapping a gift compares the cached balance with
 * the gift's price, asks for confirmation, shows progress and requests addgift with task id 0.
 * handleNetWorkData subtracts the returned consumeCurrency from the cached user, records a local
 * gift message and sets isSendGift. onBackPressed hands that flag to the caller through setResult,
 * and the recharge link opens TicketUi, with the balance refreshed on each resume.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.mbm.R;
import com.elnera.mbm.dao.EncounterDao;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.GiftInfo;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.ui.activity.TicketUi;
import com.elnera.mbm.ui.adapter.BuyGiftAdapter;
import com.elnera.mbm.ui.view.MyDialog;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LoginConfigUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 购买礼物
 * 
 */
public class BuyGiftFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Replaced by the login config list in initData; grid positions index into it, so it must
	 * match the list given to the adapter.
	 */
	private List<GiftInfo> giftList = new ArrayList<GiftInfo>();
	private GridView gridView;
	private TextView myTicketCount;// 当前美币数
	private TextView recharge;// 充值
	private BuyGiftAdapter adapter;
	/**
	 * Remembered at confirmation so the response handler can build the local gift message.
	 */
	private int giftId;
	/**
	 * 0 when the intent has no extra, in which case sendGift only closes the progress dialog.
	 */
	private int userID;// 礼物接受者
	/**
	 * Set only after a successful send and returned to the caller on back.
	 */
	private boolean isSendGift = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base call takes the activity's title views, which initTitleBar uses next.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.buy_gift_ui_fragment, container,
				false);
		userID = getActivity().getIntent().getIntExtra("userID", 0);
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		// Shows the title and back button with no right button.
		initTitleBar(R.string.buy_gift_ui_title, true, 0);
		gridView = (GridView) view.findViewById(R.id.gridView);
		myTicketCount = (TextView) view.findViewById(R.id.myTicketCount);
		recharge = (TextView) view.findViewById(R.id.recharge);
		adapter = new BuyGiftAdapter(getActivity());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		recharge.setOnClickListener(this);
	}

	/**
	 * 数据加载，读取登录配置中的在售礼物列表
	 */
	private void initData() {
		giftList = LoginConfigUtil.getInstance().getSaleGiftList();
		// A null list leaves the grid empty.
		if (giftList != null)
			adapter.refreshListView(giftList);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume so a recharge made in TicketUi shows up when the user returns.
		myTicketCount.setText(this.getUser().getCurrency() + "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.recharge:// 充值
			Intent intent = new Intent(getActivity(), TicketUi.class);
			intent.putExtra("isShowExchange", false);
			startActivity(intent);
			break;

		default:
			break;
		}
		// Passes the click to the base class so the title back button still works.
		super.onClick(v);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
			long arg3) {
		final GiftInfo giftInfo = giftList.get(position);
		String textDesc = "";
		try {
			// On any failure, including a missing user, textDesc stays empty and the confirmation
			// omits the name.
			User user = EncounterDao.getInstance(getActivity())
					.getUserByUserID(userID + "");
			textDesc = "给" + user.getUname();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With a cached balance of 5 and a gift costing 10, only the top-up dialog is shown and no
		// request is sent.
		if (getUser().getCurrency() < giftInfo.getExchange()) {
			showInfoDialog("没有足够的美币，请先购买美币");

		} else {
			MyDialog.Builder builder = new MyDialog.Builder(getActivity());
			builder.setTitle("赠送礼物");
			builder.setMessage("确定要赠送一个"
					+ giftInfo.getName() + textDesc + "?");
			// The dialog can close only through one of its two buttons.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.suredesc,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Progress is not cancelable; handleNetWorkData or sendGift closes it.
							showProgress(
									getActivity(),
									"请稍候",
									"送礼中，请稍候",
									false);
							giftId = giftInfo.getGiftID();
							sendGift(giftId);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.exitdesc,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * 发送礼物
	 * 
	 * @param giftID
	 */
	private void sendGift(int giftID) {
		if (userID != 0) {
			String uri = Url.getUri("/mbm/gift/addgift/%d/%d");
			// With userID 12 and giftID 3, the two %d placeholders become 12 and 3.
			uri = String.format(uri, userID, giftID);
			addAsyncTack(0, uri, RestfulHelper.RequestMethod.GET);
		} else {
			closeProgress();
		}
	}

	/**
	 * 左侧按钮被点击时保留页面传值
	 */
	@Override
	public void onLeftButtonClick() {
		// Routes the title back button through onBackPressed so the result is set in both cases.
		onBackPressed();
	}

	/**
	 * 手机上返回键监听及左侧按钮被点击时操作
	 */
	@Override
	public boolean onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("isSendGift", isSendGift);
		// The caller reads isSendGift from the result to learn whether a gift went out.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		return true;
	}

	@Override
	public void handleNetWorkData(String data, int taskId) {
		super.handleNetWorkData(data, taskId);
		// Progress is closed before any early return, so an empty reply also clears it.
		closeProgress();
		if (StringUtil.isEmptyString(data))
			return;
		if (getActivity() == null)
			return;
		int code = JsonUtil.getCode(data);
		if (code == 0) {
			if (taskId == 0) {// 用户发送礼物
				// With a balance of 100 and consumeCurrency 30 the new balance is 70; a negative
				// result is clamped to 0.
				int ticketCount = (Integer) JsonUtil.getObject(data,
						"consumeCurrency");
				User user = this.getUser();
				int tempCount = user.getCurrency();
				tempCount = tempCount - ticketCount;
				if (tempCount < 0)
					tempCount = 0;
				user.setCurrency(tempCount);
				// Stores the updated user back in the application so later getUser calls see the
				// new balance.
				MbmApplication.getInstance().setUser(user);
				myTicketCount.setText(tempCount + "");
				showInfoDialog("礼品赠送成功~");
				// Besides the flag, the gift is recorded as a local message to the recipient.
				isSendGift = true;
				// 插入消息记录
				MessageInfoService.getInstance().insertMsgInLocal(
						ExpressionUtil.getGifgMsgContent(giftId), userID + "",
						11, 1);
			}
		} else if (code == 25) {
			// Code 25 gets a short toast, since duration 0 is Toast.LENGTH_SHORT; any other
			// non-zero code shows nothing here.
			Toast.makeText(getActivity(), "美币不足",
					0).show();
		}
	}

}
