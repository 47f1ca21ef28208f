/*
 * Lets the user buy a VIP service package from a list fetched from the server, then pay for it
 * through Alipay or one of three phone recharge cards. Network calls go through addAsyncTack with
 * a flag: 1 loads goods, 0 places an order, 2 checks the Alipay signature and 3 refreshes account
 * info. All replies come back to handleNetWorkData, which branches on that flag. The Alipay result
 * comes back instead through mHandler, and on success it triggers the flag 2 check. The purchase
 * state (isBuyService, vipType) goes to the host activity's listener right after a verified
 * payment, and again in the activity result when the user presses back.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.mbm.R;
import com.elnera.mbm.alipay.AlipayUtil;
import com.elnera.mbm.alipay.BaseHelper;
import com.elnera.mbm.alipay.MobileSecurePayHelper;
import com.elnera.mbm.alipay.MobileSecurePayer;
import com.elnera.mbm.http.RestfulHelper.RequestMethod;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.Account;
import com.elnera.mbm.model.Goods;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.view.MyDialog;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 购买服务
 */
public class BuyServiceFragment extends BaseFragment implements OnClickListener {
	
	/**
	 * 上级页面接口
	 *
	 */
	public interface BuyServiceListener {
		/**
		 * Called only after the flag 2 signature check succeeds, with isBuy true and the vipType
		 * set by the tapped item: 2 for super or hot items, 1 for special items.
		 */
		void changeBuyServiceStatus(boolean isBuy, int vipType);
	};

	private ScrollView buyScrollView;
	private LinearLayout loadingBar;
	private LinearLayout superContainer;
	private LinearLayout specialContainer;
	private LinearLayout hotContainer;
	private View hotContainerLayout;
	/**
	 * Type 2 goods after sorting; showSuperView moves the ones whose ishot is not 0 into
	 * hostGoodsList. memerList holds type 1 goods.
	 */
	private List<Goods> bigMemerList=new ArrayList<Goods>();
	private List<Goods> memerList=new ArrayList<Goods>();
	private List<Goods> hostGoodsList=new ArrayList<Goods>();
	
	/**
	 * Stays false until a flag 2 reply with code 0 arrives, so going back before paying returns
	 * false with vipType 0.
	 */
	private boolean isBuyService;
	private int vipType;
	/**
	 * pname and price are set by buyService before the order request; the pay dialog and Alipay
	 * order info read them later.
	 */
	private String pname;
	private String price;
	/**
	 * callBack, orderID, strSign and both URLs are filled from the flag 0 order reply. They must
	 * be set before showPayDialog, because every payment path uses them.
	 */
	private String callBack;
	private String orderID;
	private String strSign;
	private String docheckSignUrl;
	private String rechargeCardUrl;
	
	private BuyServiceListener listen;
	
	/**
	 * Receives the Alipay outcome posted by MobileSecurePayer.pay with what 1, as passed in
	 * alipay; other message codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet;
				switch (msg.what) {
				case 1: {
					closeProgress();
					strRet = (String) msg.obj;
					BaseHelper.log("MBM PAY", strRet);
					try {
						String tradeStatus = "resultStatus={";
						// Cuts the status code out from between "resultStatus={" and "};memo=".
						// For "resultStatus={9000};memo=...", imemoStart is 0 + 14 = 14 and
						// imemoEnd is 18, giving "9000". If either marker is missing, substring
						// throws and the inner catch shows the raw string.
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);
						
						// Only 9000 is treated as paid; any other code is shown in a dialog after
						// the failure text.
						if (tradeStatus.equals("9000")) {
							String result = BaseHelper.string2JSON(strRet, ";").getString("result");
							// Drops the first and last characters, which are the braces around the
							// result value.
							result = result.substring(1,result.length()-1);
							// The signed content is everything before "&sign_type=", and that is
							// what the server checks against sign. If the marker is absent, the
							// index is -1, substring throws and the inner catch handles it.
							int iSignContentEnd=result.indexOf("&sign_type=");
							String signContent = result.substring(0,iSignContentEnd);
							
							JSONObject objResult = BaseHelper.string2JSON(
									result, "&");
							// getString throws JSONException when sign_type is absent, so a reply
							// without it ends in the error dialog.
							objResult.getString("sign_type")
									.replace("\"", "");
							String sign = objResult.getString("sign").replace(
									"\"", "");
							
							// Both values are URL-encoded because they go into the query string,
							// where a raw & or = in the content would split the parameters.
							signContent = URLEncoder.encode(signContent,"utf-8");
							sign = URLEncoder.encode(sign,"utf-8");
							
							showProgress(getActivity(), "",
									getString(R.string.buyservice_order_success), false);
							// The reply is handled as flag 2 in handleNetWorkData; docheckSignUrl
							// comes from the earlier order reply.
							addAsyncTack(2,docheckSignUrl+"?content="+signContent+"&sign="+sign, RequestMethod.POST);
							
						} else {
							BaseHelper.showDialog(
									getActivity(),
									getString(R.string.pay_desc2),
									getString(R.string.pay_field) + tradeStatus,
									R.drawable.infoicon);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 支付流程出错
						BaseHelper.showDialog(getActivity(), getString(R.string.pay_desc2),
								strRet, R.drawable.infoicon);
					}
					break;
				}
				default:
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	};

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Requests the goods as soon as the view is built. The loading layout stays until the flag 1
	 * reply switches on the scroll view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.buy_service_fragment_ui,
				container, false);
		initView(view);
		initData();
		getGoodsInfo();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement BuyServiceListener; if it does not, the cast fails
			// and is rethrown with the activity in the message.
			listen = (BuyServiceListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement changeInfoListener");
		}
	}

	/**
	 * 初始化页面
	 * 
	 * @param view
	 */
	public void initView(View view) {
		initTitleBar(R.string.setting_buy, true, 0);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity)getActivity()).hideBottomBar();
		buyScrollView = (ScrollView) view.findViewById(R.id.buyScrollView);
		loadingBar = (LinearLayout) view.findViewById(R.id.loadingLayout);
		superContainer = (LinearLayout) view.findViewById(R.id.superContainer);
		specialContainer = (LinearLayout) view.findViewById(R.id.specialContainer);
		hotContainer = (LinearLayout) view.findViewById(R.id.hotContainer);
		hotContainerLayout = (View)view.findViewById(R.id.hotContainerLayout);
	}
	
	private void initData(){
		isBuyService=false;
		vipType=0;
	}
		
	/**
	 * 获取试用包和购买包信息
	 */
	private void getGoodsInfo(){
		String url = Url.getUri("/mbm/vip/goods");
		addAsyncTack(1, url, RequestMethod.GET);
	}
	
	/**
	 * Builds a view only for items whose ishot is 0 and moves the others into hostGoodsList. This
	 * must run before showHotSpecialView, which reads that list. The left background depends on
	 * whether the discount text is empty.
	 */
	private void showSuperView(final List<Goods> bigMemerList){
		superContainer.removeAllViews();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		params.gravity=Gravity.CENTER;
		for(int i=0;i<bigMemerList.size();i++){
			// The index is captured per item so the click listener can read the same list entry
			// when it is tapped.
			final int position=i;
			Goods goods=bigMemerList.get(i);
			if(goods.getIshot()==0){
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.buy_service_ui_item, null);
				view.setLayoutParams(params);
				TextView nameView =(TextView) view.findViewById(R.id.serviceName);
				View payLayout=view.findViewById(R.id.payLayout);
				TextView discountDesView=(TextView) view.findViewById(R.id.favorableSize);
				if(StringUtil.isEmptyString(goods.getDiscountDes())){
					discountDesView.setBackgroundResource(R.drawable.btn_purple_nodiscount_left);
				}else{
					discountDesView.setBackgroundResource(R.drawable.btn_purple_left);
				}
				nameView.setBackgroundResource(R.drawable.btn_purple_right);
				payLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// vipType is set before the order goes out, so a later flag 2 success
						// reports the tier that was actually bought.
						vipType=2;
						buyService(bigMemerList.get(position).getPid(),bigMemerList.get(position).getPname(),bigMemerList.get(position).getPrice()+"");
					}

				});
				TextView serviceDescView = (TextView) view.findViewById(R.id.serviceDesc);
				if (goods != null) {
					nameView.setText(goods.getPname());
					nameView.setTextSize(15);
					serviceDescView.setText(goods.getDes());
					discountDesView.setText(goods.getDiscountDes());
					superContainer.addView(view);
				}
			}else{
				hostGoodsList.add(goods);
			}
		}		
	}
	
	/**
	 * Renders the hot items collected by showSuperView with the hot drawables and hides the whole
	 * hot section when there are none; tapping any of them orders at vipType 2.
	 */
	private void showHotSpecialView(){
		hotContainer.removeAllViews();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		params.gravity=Gravity.CENTER;
		if(hostGoodsList.size()==0){
			hotContainerLayout.setVisibility(View.GONE);
		}
		for(int i=0;i<hostGoodsList.size();i++){	
			final int position=i;
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.buy_service_ui_item, null);
			view.setLayoutParams(params);
			TextView nameView =(TextView) view.findViewById(R.id.serviceName);
			View payLayout=view.findViewById(R.id.payLayout);
			TextView discountDesView=(TextView) view.findViewById(R.id.favorableSize);
			TextView serviceDescView = (TextView) view.findViewById(R.id.serviceDesc);
			if(StringUtil.isEmptyString(hostGoodsList.get(position).getDiscountDes())){
				discountDesView.setBackgroundResource(R.drawable.btn_hot_purple_nodiscount_left);
			}else{
				discountDesView.setBackgroundResource(R.drawable.btn_hot_purple_left);
			}
			nameView.setBackgroundResource(R.drawable.btn_hot_purple_right);
			payLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					vipType=2;
					buyService(hostGoodsList.get(position).getPid(),hostGoodsList.get(position).getPname(),hostGoodsList.get(position).getPrice()+"");
				}

			});
			nameView.setText(hostGoodsList.get(position).getPname());
			nameView.setTextSize(15);
			serviceDescView.setText(hostGoodsList.get(position).getDes());
			discountDesView.setText(hostGoodsList.get(position).getDiscountDes());
			hotContainer.addView(view);
		}
	}
	
	/**
	 * Renders every type 1 item, whatever its ishot value, and sets vipType 1 on tap.
	 */
	private void showSpecialView(final List<Goods> memerList){
		specialContainer.removeAllViews();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		params.gravity=Gravity.CENTER;
		for(int i=0;i<memerList.size();i++){	
			final int position=i;
			Goods goods=memerList.get(i);
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.buy_service_ui_item, null);
			view.setLayoutParams(params);
			TextView nameView =(TextView) view.findViewById(R.id.serviceName);
			TextView discountDesView=(TextView) view.findViewById(R.id.favorableSize);
			View payLayout=view.findViewById(R.id.payLayout);
			if(StringUtil.isEmptyString(goods.getDiscountDes())){
				discountDesView.setBackgroundResource(R.drawable.btn_purple_nodiscount_left);
			}else{
				discountDesView.setBackgroundResource(R.drawable.btn_purple_left);
			}
			nameView.setBackgroundResource(R.drawable.btn_purple_right);
			payLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					vipType=1;
					buyService(memerList.get(position).getPid(),memerList.get(position).getPname(),memerList.get(position).getPrice()+"");
				}

			});
			TextView serviceDescView = (TextView) view.findViewById(R.id.serviceDesc);
			if (goods != null) {
				nameView.setText(goods.getPname());
				nameView.setTextSize(15);
				serviceDescView.setText(goods.getDes());
				discountDesView.setText(goods.getDiscountDes());
				specialContainer.addView(view);
			}
		}
	}
	
	/**
	 * Returns RESULT_OK even when nothing was bought, so the caller must read isBuyService to tell
	 * the cases apart.
	 */
	@Override
	public void onLeftButtonClick() {
		Intent intent=new Intent();
		intent.putExtra("isBuyService", isBuyService);
		intent.putExtra("vipType", vipType);
		getActivity().setResult(Activity.RESULT_OK,intent);
		getActivity().finish();
		super.onLeftButtonClick();
	}

	/**
	 * 选择充值方式dialog
	 */
	private void showPayDialog() {
		// Index 0 runs the Alipay flow. Indexes 1 to 3 open the card payment screen with card type
		// 1, 2 or 3 and the order fields from the flag 0 reply.
		new AlertDialog.Builder(getActivity())
				.setTitle("选择充值方式")
				.setItems(
						new String[] { "支付宝", "神州行充值卡", "联通充值卡", "电信充值卡" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									{
										alipay();
									}
									break;
												
								case 1:
									PayCardFragment.startParCardActivity(getActivity(), 1,pname,price,callBack,orderID,strSign,docheckSignUrl,rechargeCardUrl);
									break;
								case 2:
									PayCardFragment.startParCardActivity(getActivity(), 2,pname,price,callBack,orderID,strSign,docheckSignUrl,rechargeCardUrl);
									break;
								case 3:
									PayCardFragment.startParCardActivity(getActivity(), 3,pname,price,callBack,orderID,strSign,docheckSignUrl,rechargeCardUrl);
									break;
								}
								dialog.dismiss();
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * Shown after a verified payment; its only button dismisses the dialog.
	 */
	private void paySuccessDialog(String message) {
		MyDialog.Builder builder = new MyDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.suredesc,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();
						return;
					}
				});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * 显示提示框
	 * 
	 * @param message
	 * @param okListrner
	 * @param cancleListrner
	 * @param isCancelable
	 */
	public void showAlertDialog(int message,
			android.content.DialogInterface.OnClickListener okListrner,
			android.content.DialogInterface.OnClickListener cancleListrner,
			boolean isCancelable) {
		// A button is added only when its listener is non-null, so passing null for cancel gives a
		// single OK button.
		MyDialog.Builder builder = new MyDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(message));
		if (cancleListrner != null)
			builder.setNegativeButton(R.string.exitdesc, cancleListrner);
		if (okListrner != null)
			builder.setPositiveButton(R.string.suredesc, okListrner);
		builder.setCancelable(isCancelable);
		builder.create().show();
	}
	
	/**
	 * 获取用户基本信息
	 */
	private void getAccountInfo() {
		// The reply is handled as flag 3, which copies the fresh VIP fields into the cached user.
		String url = Url.getUri("/mbm/vip/info");
		addAsyncTack(3, url, RequestMethod.GET);
	}
	
	/**
	 * 购买服务
	 * @param pid
	 * @param name
	 * @param pprice
	 */
	private void buyService(String pid,String name,String pprice) {
		String url = Url.getUri("/mbm/vip/orderandroid/%s");
		// The %s left in the path is replaced by the product id, so pid "12" ends the path with
		// "/orderandroid/12".
		url=String.format(url, pid);
		pname=name;
		price=pprice;
		// Closed again by handleNetWorkData, which calls closeProgress first for every flag.
		showProgress(getActivity(), "", getString(R.string.buyservice_order_detail), false);
		addAsyncTack(0, url, RequestMethod.GET);
	}
	
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		closeProgress();
		// An empty reply or a detached fragment shows an error only for flags 1 and 0: the goods
		// error finishes the activity, while the order error can simply be dismissed. Flags 2 and
		// 3 fail silently.
		if(StringUtil.isEmptyString(result)||getActivity()==null){
			if (requestFlag == 1) {
				showAlertDialog(R.string.buyservice_desc1,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
								return;
							}
						}, null, false);
			}else if(requestFlag==0){
				showAlertDialog(R.string.buyservice_desc2,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								return;
							}
						}, null, true);
			}
			return;
		}
		// Code 0 means success; any other code falls through to the same error dialogs used for an
		// empty reply.
		int resultCode = JsonUtil.getCode(result);
		if (resultCode == 0) {
			if (requestFlag == 1) {
				String dataString = JsonUtil.getString(result, "goods");
				List<Goods> resultObject = JsonUtil.json2List(dataString,
						Goods.class);
				List<Goods> totalGoodsList=(List<Goods>)resultObject;
				// Sorting with a Goods instance as comparator happens before the split, so both
				// tier lists keep that order. Goods of any type other than 1 or 2 are dropped.
				Collections.sort(totalGoodsList, new Goods());
				for(Goods goods:totalGoodsList){
					if(goods.getType()==2){
						bigMemerList.add(goods);
					}else if(goods.getType()==1){
						memerList.add(goods);
					}
				}
				// An exception while building the item views is only printed, and the list is
				// still made visible below.
				try {
					showSuperView(bigMemerList);
					showSpecialView(memerList);
					showHotSpecialView();
				} catch (Exception e) {
					e.printStackTrace();
				}
				buyScrollView.setVisibility(View.VISIBLE);
				loadingBar.setVisibility(View.GONE);
			} else if (requestFlag == 0) {
				try {
					// If any of the five keys is missing, JSONException stops the flow before the
					// pay dialog appears. No message is shown, and the progress is already closed.
					JSONObject jsonObject = new JSONObject(result);
					callBack = jsonObject.getString("callback");
					orderID = jsonObject.getString("orderID");
					strSign = jsonObject.getString("signdata");
					docheckSignUrl = jsonObject.getString("validateurl");
					rechargeCardUrl = jsonObject.getString("rechargeCardUrl");
					showPayDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(requestFlag==2){
				// Informs the host right away, then refreshes account info so the cached user
				// reflects the new VIP state.
				isBuyService=true;
				listen.changeBuyServiceStatus(isBuyService, vipType);
				paySuccessDialog(getString(R.string.pay_success2));
				getAccountInfo();
			}else if(requestFlag==3){
				String accountStr = JsonUtil.getString(result, "vip");
				Object accountObject = JsonUtil
						.json2bean(accountStr, Account.class);
				// A null parse result leaves the cached user untouched; otherwise only the five
				// copied fields change before the user is stored back in the application.
				if (accountObject != null) {
					Account account = (Account) accountObject;
					User user = getUser();
					user.setCurrency(account.getCurrency());
					user.setVipType(account.getVipType());
					user.setVip_2EndTime(account.getVip_2EndTime());
					user.setMark(account.getMark());
					user.setVip_1EndDays(account.getVip_1EndDays());
					MbmApplication.getInstance().setUser(user);
				}			
			}
		} else {
			if (requestFlag == 1) {
				showAlertDialog(R.string.buyservice_desc1,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
								return;
							}
						}, null, false);
			}else if(requestFlag==0){
				showAlertDialog(R.string.buyservice_desc2,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								return;
							}
						}, null, true);
			}
		}
	}
	
	/**
	 * alipay
	 */
	public void alipay(){
		// 检查是否安装支付宝安全支付服务
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(getActivity());
		// Stops when detectMobile_sp returns false; no payment is attempted without the secure pay
		// service.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist)
			return;
		
		if (AlipayUtil.checkInfo()) {
			String info;
			try {
				info = AlipayUtil.getOrderInfo(orderID, pname, price, callBack); // 传入订单信息
				// The field itself is overwritten with the encoded signature. It is appended in
				// quotes, followed by the sign type, to the order info built from the stored order
				// fields.
				strSign = URLEncoder.encode(strSign);
				String sign = strSign; 
				info += "&sign=" + "\"" + sign + "\"" + "&"
						+ AlipayUtil.getSignType();
				MobileSecurePayer msp = new MobileSecurePayer();
				// The outcome is posted to mHandler with what 1, which parses it and may send the
				// flag 2 signature check.
				msp.pay(info, mHandler,
						1, getActivity());

			} catch (Exception e) {
				// Any failure while building or sending the payment shows a short toast; duration
				// 0 is Toast.LENGTH_SHORT.
				Toast.makeText(getActivity(), R.string.remote_call_failed, 0)
						.show();
			}

		}
	}
	

}
