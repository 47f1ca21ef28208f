/*
 * Lets the user pay an order with a prepaid phone card. The goods name, price, order ID, carrier
 * channel and request URL arrive as Intent extras, written by startParCardActivity and read in
 * initView. The channel picks a table of card face values, kept only where the value is at least
 * the goods price, and these fill the choice dialog; the chosen index drives the bonus-coin text
 * and gates submission. Submitting checks the card serial and password lengths for the channel,
 * then sends a GET request tagged 1. A success reply schedules a delayed message whose handler
 * shows the result dialog and requests account info tagged 3, which updates the cached user.
 */
package com.elnera.mbm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.mbm.R;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.Account;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.PayCardUi;
import com.elnera.mbm.ui.view.MyDialog;
import com.elnera.mbm.util.JsonUtil;

import java.util.ArrayList;

/**
 * 手机 充值卡 充值
 */
public class PayCardFragment extends BaseFragment implements View.OnClickListener {
	/** 价格文字 */
	private TextView coinPriceText, priceText, giveCoinText, selectPriceText;
	/** 充值类型小图标 */
	private ImageView typeImage;
	/** 充值卡卡号、密码 */
	private EditText cardNumEditText, cardPwdEditText;
	/** 提交按钮 */
	private View submitBtn;
	/** 从支付入口页面传入的参数 */
	private String callBack;
	/**
	 * rechargeCardUrl is the base that pay appends the card query to.
	 */
	private String docheckSignUrl, // 生成签名url
			rechargeCardUrl;// 充值卡充值url
	/** 订单ID */
	private String orderID;
	private String strSign;
	/** 充值商品名称 */
	private String pname;
	/** 充值金额 */
	private float price;
	/** 联通、移动、电信渠道可选的面额list */
	private Integer[] unicomPriceList = new Integer[] { 20, 30, 50, 100, 200,
			300, 500 };
	private Integer[] chinaMobilePriceList = new Integer[] { 10, 20, 30, 50,
			100, 200, 300, 500 };
	private Integer[] chinaNetPriceList = new Integer[] { 10, 20, 30, 50, 100,
			200 };
	/**
	 * Both lists are filled together by setPriceList, so one index gives a card's label and its
	 * value; the dialog's item position is used directly as priceIndex into both.
	 */
	private ArrayList<String> priceStrList = new ArrayList<String>();
	private ArrayList<Integer> priceIntList = new ArrayList<Integer>();
	/** 快速充值的面额下标，如果-1说明未选择面额，不可以提交订单 */
	private int priceIndex = -1;
	/** 充值渠道 (1:移动,2:联通,3:电信) */
	private int channel = 0;

	@SuppressWarnings("static-access")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.pay_card_ui, container, false);
		initView(view);
		return view;
	}

	@SuppressLint("NewApi")
	public void initView(View view) {
		initTitleBar(R.string.pay_desc, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity) getActivity()).hideBottomBar();
		pname = getActivity().getIntent().getStringExtra("pname");
		String priceStr = getActivity().getIntent().getStringExtra("price");
		// Float.parseFloat throws if the price extra is missing or not a number, so the launching
		// code must pass a numeric string.
		price = Float.parseFloat(priceStr);
		callBack = getActivity().getIntent().getStringExtra("url");
		orderID = getActivity().getIntent().getStringExtra("orderID");
		strSign = getActivity().getIntent().getStringExtra("strSign");
		docheckSignUrl = getActivity().getIntent().getStringExtra(
				"docheckSignUrl");
		rechargeCardUrl = getActivity().getIntent().getStringExtra(
				"rechargeCardUrl");
		// Defaults to 1 when the extra is absent; a value outside 1 to 3 leaves the face-value
		// lists empty and skips the length checks on submit.
		channel = getActivity().getIntent().getIntExtra("channel", 1);
		typeImage = (ImageView) view.findViewById(R.id.typeImage);
		coinPriceText = (TextView) view.findViewById(R.id.coinPriceText);
		priceText = (TextView) view.findViewById(R.id.priceText);
		giveCoinText = (TextView) view.findViewById(R.id.giveCoinText);
		selectPriceText = (TextView) view.findViewById(R.id.selectPriceText);
		cardNumEditText = (EditText) view.findViewById(R.id.cardNumEditText);
		cardPwdEditText = (EditText) view.findViewById(R.id.cardPwdEditText);
		submitBtn = view.findViewById(R.id.submitBtn);
		coinPriceText.setText(pname);
		priceText.setText("商品金额:" + price + "元");
		// The icon is chosen by a substring of the goods name; a name matching neither keeps the
		// layout's own image.
		if (pname.contains("超级")) {
			typeImage.setImageResource(R.drawable.mbm_vip2_1);
		} else if (pname.contains("美币")) {
			typeImage.setImageResource(R.drawable.mbm_ticket_big);
		}
		// refreshSendCoinView changes nothing at this point because priceIndex is still -1.
		setPriceList();
		refreshSendCoinView();
		// 设置监听
		selectPriceText.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
	}

	/** 根据指定的渠道设置可以选择的面额 */
	private void setPriceList() {
		// Keeps face values at least the goods price, in table order; e.g. price 25 on channel 2
		// gives 30, 50, 100, 200, 300 and 500 yuan. If the price exceeds every value the lists
		// stay empty, the dialog offers nothing and submission stays blocked.
		if (channel == 2) {// 联通
			for (Integer listPrice : unicomPriceList) {
				if (price <= listPrice) {
					priceIntList.add(listPrice);
					priceStrList.add(listPrice + "元");
				} else {
					continue;
				}
			}
		} else if (channel == 1) {// 移动
			for (Integer listPrice : chinaMobilePriceList) {
				if (price <= listPrice) {
					priceIntList.add(listPrice);
					priceStrList.add(listPrice + "元");
				} else {
					continue;
				}
			}
		} else if (channel == 3) {// 电信
			for (Integer listPrice : chinaNetPriceList) {
				if (price <= listPrice) {
					priceIntList.add(listPrice);
					priceStrList.add(listPrice + "元");
				} else {
					continue;
				}
			}
		}
	}

	/** 刷新赠送美币界面的展示 */
	private void refreshSendCoinView() {
		int cardPrice = 0;
		if (priceIndex >= 0) {
			cardPrice = priceIntList.get(priceIndex);
			// The bonus is the card surplus times 100: a 20-yuan card for an 18.5-yuan item leaves
			// 1.5, shown as 150.0 coins. Entries from setPriceList are never below the price, so
			// the negative branch does not arise from them.
			float sp = cardPrice - price;
			if (sp >= 0) {
				float sc = sp * 100;
				giveCoinText.setText("所剩的余额将另增送:" + sc + "美币");
				selectPriceText.setText(priceStrList.get(priceIndex));
			} else {
				return;
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.submitBtn:// 提交
			// Submission stays blocked until a face value has been picked in the dialog.
			if (priceIndex < 0) {
				Toast.makeText(getActivity(), "请先选择充值卡面额", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			String xlh = cardNumEditText.getText().toString().trim();
			String pwd = cardPwdEditText.getText().toString().trim();
			// Required serial and password lengths per channel: 2 needs 15 and 19, 1 needs 17 and
			// 18, 3 needs 19 and 18.
			if (channel == 2) {// 联通
				if (xlh.length() != 15 || pwd.length() != 19) {
					Toast.makeText(getActivity(), "请输入正确的序列号和密码",
							Toast.LENGTH_SHORT).show();
					break;
				}
			} else if (channel == 1) {// 移动
				if (xlh.length() != 17 || pwd.length() != 18) {
					Toast.makeText(getActivity(), "请输入正确的序列号和密码",
							Toast.LENGTH_SHORT).show();
					break;
				}
			} else if (channel == 3) {// 电信
				if (xlh.length() != 19 || pwd.length() != 18) {
					Toast.makeText(getActivity(), "请输入正确的序列号和密码",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}

			// This local shadows the price field: the request carries the chosen card face value,
			// not the goods price.
			int price = priceIntList.get(priceIndex);
			showWaitingDialog("请稍候");
			pay(price, xlh, pwd);
			break;
		case R.id.selectPriceText:
			showSelectPriceDialog();
			break;
		}
	}

	/** 选择面额的弹出菜单 */
	private void showSelectPriceDialog() {
		String[] list = priceStrList.toArray(new String[] {});
		new AlertDialog.Builder(getActivity()).setTitle("选择面额")
				.setItems(list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						priceIndex = which;
						// 刷新界面
						refreshSendCoinView();
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	/** 点击充值后的操作 */
	private void pay(int price, String xlh, String pwd) {
		String urlString = rechargeCardUrl + "?channel=" + channel + "&orderId="
				+ orderID + "&price=" + price + "&xlh=" + xlh + "&pwd=" + pwd;
		// Request flag 1 routes the reply to the submission branch of handleNetWorkData.
		addAsyncTack(1, urlString, RestfulHelper.RequestMethod.GET);
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message m) {
			// The message arrives 3 seconds after a successful submission, when the fragment may
			// already be detached, so it returns early without an activity.
			if (getActivity() == null) {
				return;
			}
			dismissWaitingDialog();
			paySuccessDialog("订单已提交处理，最终结果会通过小秘书提醒您，请保持网络畅通，耐心等候");
			getAccountInfo();
		}

	};

	@Override
	public void onDestroy() {
		// Drops a pending delayed message so it cannot fire after the fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		dismissWaitingDialog();
		super.handleNetWorkData(result, requestFlag);
		int resultCode = JsonUtil.getCode(result);
		// Code 0 is success for both flags: flag 1 shows a waiting dialog again and defers the
		// notice by 3 seconds, while flag 3 copies currency, VIP type and mark from the "vip"
		// object onto the current user and stores it in the application. Other codes or flags get
		// no dialog here beyond what the base class does.
		if (resultCode == 0) {
			if (requestFlag == 1) {
				showWaitingDialog("正在提交订单...");
				// 3秒后提示订单已提交，并刷新账户信息
				handler.sendEmptyMessageDelayed(0, 3000);
			} else if (requestFlag == 3) {
				String accountStr = JsonUtil.getString(result, "vip");
				Object accountObject = JsonUtil.json2bean(accountStr,
						Account.class);
				if (accountObject != null) {
					Account account = (Account) accountObject;
					User user = getUser();
					user.setCurrency(account.getCurrency());
					user.setVipType(account.getVipType());
					user.setMark(account.getMark());
					MbmApplication.getInstance().setUser(user);
				}
			}
		} else if (requestFlag == 1 && resultCode == 1) {
			// Stays 0 if the "result" field is missing or not an Integer, which falls through to
			// the default unknown-error message.
			int payResultCode = 0;
			try {
				payResultCode = (Integer) JsonUtil.getObject(result, "result");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String warnStr = "";
			switch (payResultCode) {
			case 10014:
				warnStr = "金额格式异常";
				break;
			case 10016:
				warnStr = "该订单支付已成功，不能重复提交";
				break;
			case 10076:
				warnStr = "该订单支付已失败，不能重复提交";
				break;
			case 10120:
				warnStr = "该订单正在处理中";
				break;
			case 10123:
				warnStr = "协议输入参数有误";
				break;
			case 11111:
				warnStr = "MD5验证失败或订单参数有误";
				break;
			case 82009:
				warnStr = "卡号密码加解密失败";
				break;
			default:
				warnStr = "未知错误，支付失败";
				break;
			}
			showInfoDialog(warnStr);
		}
	}

	private void paySuccessDialog(String message) {
		MyDialog.Builder builder = new MyDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.suredesc,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getActivity().finish();
					}
				});
		// setCancelable is called twice; the last call passes false, so confirming is the way out,
		// and it finishes the host activity.
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * 获取用户信息
	 */
	private void getAccountInfo() {
		String url = Url.getUri("/mbm/vip/info");
		// The reply arrives with flag 3 and refreshes the cached user's balance and VIP fields.
		addAsyncTack(3, url, RestfulHelper.RequestMethod.GET);
	}

	public static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			// A dialog cancel is forwarded to the activity as a Back key press with a null event.
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * Each extra key here must match the one read in initView; the price travels as a string and
	 * is parsed there, and callBack is stored under "url".
	 */
	public static void startParCardActivity(Context context, int channel,
			String pname, String price, String callBack, String orderID,
			String strSign, String docheckSignUrl, String rechargeCardUrl) {
		Intent intent = new Intent(context,PayCardUi.class);
		intent.putExtra("channel", channel);
		intent.putExtra("pname", pname);
		intent.putExtra("price", price);
		intent.putExtra("url", callBack);
		intent.putExtra("orderID", orderID);
		intent.putExtra("strSign", strSign);
		intent.putExtra(
				"docheckSignUrl", docheckSignUrl);
		intent.putExtra(
				"rechargeCardUrl", rechargeCardUrl);
		context.startActivity(intent);
	}
}
