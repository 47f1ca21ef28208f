/*
 * Shows the VIP purchase and exchange screen. It loads the goods on sale and, when the user has
 * currency and the intent allows it, an exchange list, then turns taps into server requests. Every
 * request goes through addAsyncTack with a numeric flag, and handleNetWorkData dispatches on that
 * flag: 1 is goods, 0 is order creation, 2 is the payment sign check, 3 is the exchange list, 4 is
 * an exchange and 5 is an account refresh. A purchase runs in this order: buyService, the order
 * response, the payment choice, then either the Alipay client (answered in mHandler) or the card
 * payment screen. The order fields, the current buy type and the single progressDialog are shared
 * between these steps.
 */
package com.elnera.mbm.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.elnera.mbm.model.ExchangeInfo;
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
 * VIP购买与兑换界面
 *
 */
public class TicketFragment extends BaseFragment implements OnClickListener{

	
	private LinearLayout loadingBar;
	private LinearLayout stampContainer;
	private LinearLayout hotContainer;
	private LinearLayout firstContainer ;
	private ImageView firstGiftbagImg ;//首次购买送礼包
	private ScrollView buyScrollView;
	private View hotContainerLayout;
	private TextView myCurrency ;
    private LinearLayout ticketLayout;
    private TextView buyServiceView;
    private TextView ticketNumView;
    private LinearLayout exchangeListLayout;
    private ProgressDialog progressDialog;
	/**
	 * Goods of type 3 whose ishot is neither 1 nor 2, filled from the goods response and shown in
	 * stampContainer.
	 */
	private List<Goods> creditList = new ArrayList<Goods>();
	/**
	 * Goods of type 3 with ishot 1, shown in the hot section.
	 */
	private List<Goods> hotcreaditList = new ArrayList<Goods>();
	/**
	 * The type 3 good with ishot 2, offered as the first-purchase gift; set back to null after a
	 * paid purchase of it.
	 */
	private Goods firstGiftbag = null ;
	/**
	 * Order fields from the order-creation response (flag 0), passed on to Alipay or to the card
	 * payment screen; strSign is replaced by its URL-encoded form when Alipay is used.
	 */
	private String strSign;
	private String docheckSignUrl;
	private String rechargeCardUrl;
	private String callBack;
	private String orderID;
	/**
	 * Name and price of the good being bought, stored by buyService before the order request so
	 * the payment step can use them.
	 */
	private String pname;
	private String price;
	/**
	 * 2 while the first-purchase gift is being bought, otherwise 0; read and reset by
	 * deleteFirstEasy after a successful Alipay payment.
	 */
	private int currentBuyType ;//当前购买方式
	/**
	 * Taken from the intent extra of the same name, defaulting to true; false keeps the exchange
	 * area hidden even when the user has currency.
	 */
	private boolean isShowExchange = true ;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.ticket_fragment_ui, container, false);
		initView(view);
		return view;
	}
	
	/**
	 * Binds views, chooses between the exchange view and the buy list, and always starts the goods
	 * request, so the buy list is filled even while the exchange view is on top.
	 */
	public void initView(View view){
		initTitleBar(R.string.ticket_desc11,true,0);
		isShowExchange = getActivity().getIntent().getBooleanExtra("isShowExchange", true);
		baseback.setText("");
		baseback.setBackgroundResource(R.drawable.btn_left_selector);
		((BaseActivity)getActivity()).hideBottomBar();
		loadingBar = (LinearLayout) view.findViewById(R.id.loadingLayout) ;
		stampContainer = (LinearLayout) view.findViewById(R.id.stampContainer);
		hotContainer = (LinearLayout) view.findViewById(R.id.hotContainer);
		firstContainer = (LinearLayout) view.findViewById(R.id.firstContainer);
		firstGiftbagImg = (ImageView) view.findViewById(R.id.firstGiftbagImg);
		buyScrollView = (ScrollView) view.findViewById(R.id.buyScrollView);
		hotContainerLayout = view.findViewById(R.id.hotContainerLayout);
		myCurrency = (TextView) view.findViewById(R.id.myCurrency) ;
		
		ticketLayout = (LinearLayout) view.findViewById(R.id.ticketLayout) ;
		buyServiceView = (TextView) view.findViewById(R.id.buyTicketView) ;
		ticketNumView = (TextView) view.findViewById(R.id.ticketNumView) ;
		exchangeListLayout = (LinearLayout) view.findViewById(R.id.exchangeListLayout);//兑换列表控件
		
		User user = getUser();
		// The exchange area is shown only when the user's currency is non-zero and the intent
		// allows it; the progress dialog opened here is closed by the exchange-list response (flag
		// 3), since handleNetWorkData dismisses it for every flag.
		if(user.getCurrency()!=0&&isShowExchange){
			ticketNumView.setText(user.getCurrency()+getString(R.string.system_desc17));
			progressDialog=ProgressDialog.show(getActivity(), "请稍等", "正在获取兑换列表...");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			getExchangeInfo();//获取兑换列表信息
		}else{//隐藏兑换区域
			ticketLayout.setVisibility(View.GONE);
			buyServiceView.setVisibility(View.GONE);
			exchangeListLayout.setVisibility(View.GONE);
			buyScrollView.setVisibility(View.VISIBLE);
		}
		buyServiceView.setOnClickListener(this);//允许购买服务
		
		// myCurrency is read from the application's getUser_2, and the account refresh (flag 5)
		// redraws it from the same source.
		myCurrency.setText(String.valueOf(MbmApplication.getInstance().getUser_2().getCurrency())) ;
		getGoodsInfo();
	}
	
	
	/**
	 * 获取购买商品信息
	 */
	private void getGoodsInfo(){
		// Flag 1; handleNetWorkData splits the response into the first-gift, hot and normal lists.
		String url = Url.getUri("/mbm/vip/goods");
		addAsyncTack(1, url, RequestMethod.GET);
	}
	/**
	 * 获取兑换信息
	 */
	private void getExchangeInfo(){
		// Flag 3; the response fills exchangeListLayout through showExchangeList.
		String url = Url.getUri("/mbm/vip/exchangeinfo");
		addAsyncTack(3, url, RequestMethod.GET);
	}
	
	
	/**
	 * Rebuilds stampContainer with one card per good; clearing it first means a repeated call
	 * replaces the cards instead of appending to them.
	 */
	private void showStampView(List<Goods> creditList ){
		stampContainer.removeAllViews();
	    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		
		for (int i = 0; i < creditList.size(); i++) {
			final int position = i ;
			final Goods goods = creditList.get(i) ;
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.buy_service_ui_item, null);
			view.setLayoutParams(params);
			TextView nameView = (TextView) view.findViewById(R.id.serviceName) ;
			View payLayout = view.findViewById(R.id.payLayout);
			TextView discountDesView = (TextView) view.findViewById(R.id.favorableSize) ;
			TextView serviceDescView = (TextView) view.findViewById(R.id.serviceDesc) ;
			
			
			if(goods.getIshot()==2||goods.getIshot()==1){//判断是否是首次礼包或热销礼包，是则设置
				if(StringUtil.isEmptyString(goods.getDiscountDes())){//判断折扣优惠为空则优惠折扣部分不显示
					discountDesView.setBackgroundResource(R.drawable.btn_hot_purple_nodiscount_left);
				}else{
					discountDesView.setBackgroundResource(R.drawable.btn_hot_purple_left);
				}
				nameView.setBackgroundResource(R.drawable.btn_hot_purple_right);
			}else {//不是热销礼包则一般设置
				if(StringUtil.isEmptyString(goods.getDiscountDes())){
					discountDesView.setBackgroundResource(R.drawable.btn_purple_nodiscount_left);
				}else{
					discountDesView.setBackgroundResource(R.drawable.btn_purple_left);
				}
				nameView.setBackgroundResource(R.drawable.btn_purple_right);
			}
			// The listener captures position and reads the good from the list at tap time; buys
			// from this list count as ordinary (type 0), so they never remove the first-purchase
			// gift.
			payLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentBuyType = 0 ;
					buyService(creditList.get(position).getPid(),creditList.get(position).getPname(),creditList.get(position).getPrice()+"");
				}
			});
			discountDesView.setText(goods.getDiscountDes());
			nameView.setText(goods.getPname());
			
			if(StringUtil.isEmptyString(goods.getDes())){//描述为空则不显示
				serviceDescView.setVisibility(View.GONE);
			}else{
				serviceDescView.setVisibility(View.VISIBLE);
				serviceDescView.setText(goods.getDes());
				
			}
			stampContainer.addView(view);
		}
	}
	
	/**
	 * vip兑换
	 */
	private void ticketExchange(int type){
		progressDialog=ProgressDialog.show(getActivity(), "请稍等", "正在请求VIP兑换中...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		String url = Url.getUri("/mbm/vip/exchange/%d");  
		String urlString = String.format(url, type);
		addAsyncTack(4, urlString, RequestMethod.GET);
		
	}
	
	/**
	 * First step of a purchase: stores name and price for the payment step and requests an order
	 * for pid with flag 0, whose response opens the payment choice. The progress dialog cannot be
	 * cancelled, so it stays until a response arrives.
	 */
	private void buyService(String pid,String bname,String pprice){
		String url = Url.getUri("/mbm/vip/orderandroid/%s"); 
		url = String.format(url, pid);
		pname=bname;
		price=pprice;
		progressDialog=ProgressDialog.show(getActivity(), "", getString(R.string.buyservice_order_detail));
		progressDialog.setCancelable(false);
		addAsyncTack(0, url, RequestMethod.GET);
	}
	
	@Override
	public void onLeftButtonClick() {
		// Back closes the hosting activity before the base handling runs.
		getActivity().finish();
		super.onLeftButtonClick();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Switches from the exchange view to the buy list; the same four visibility changes are
		// made in initView and after an exchange that would leave a negative count.
		case R.id.buyTicketView://购买服务
			ticketLayout.setVisibility(View.GONE);
		    buyServiceView.setVisibility(View.GONE);
		    exchangeListLayout.setVisibility(View.GONE);
		    buyScrollView.setVisibility(View.VISIBLE);
			break;
		// This listener is attached only when showfirstGiftbagView builds the gift card, and
		// clearing the gift makes the image non-clickable; currentBuyType takes the gift's ishot,
		// which is 2.
		case R.id.firstGiftbagImg:
			currentBuyType = firstGiftbag.getIshot() ;
			// 直接购买该商品
			buyService(firstGiftbag.getPid(),firstGiftbag.getPname(),firstGiftbag.getPrice()+"");
			break;

		default:
			break;
		}
	}
	
	/**
	 * 显示支付选择dialog
	 */
	private void showPayDialog(){
		 new AlertDialog.Builder(getActivity()) 
		 .setTitle("选择充值方式") 
		 .setItems(new String[]{"支付宝","神州行充值卡","联通充值卡","电信充值卡"}, new android.content.DialogInterface.OnClickListener() { 

              @Override 
              public void onClick(DialogInterface dialog, 
                      int which) { 
                  switch(which){
                  case 0:
                  	alipay();
                  	break;
                  case 1:
                	  PayCardFragment.startParCardActivity(getActivity(),1,pname,price,callBack,orderID,strSign,docheckSignUrl,rechargeCardUrl);
                	  break;
                  case 2:
                	  PayCardFragment.startParCardActivity(getActivity(),2,pname,price,callBack,orderID,strSign,docheckSignUrl,rechargeCardUrl);
                	  break;
                  case 3:
                	  PayCardFragment.startParCardActivity(getActivity(),3,pname,price,callBack,orderID,strSign,docheckSignUrl,rechargeCardUrl);
                	  break;
                  }
                  dialog.dismiss(); 
              }

		}).setNegativeButton("取消", null).show(); 
	}
	
	/**
	 * 支付成功dialog
	 * @param message
	 */
	private void paySuccessDialog(String message){
		MyDialog.Builder builder=	new MyDialog.Builder(getActivity());
		  builder.setMessage(message);
		  builder.setCancelable(true);
		  builder.setNegativeButton(R.string.suredesc,
				  new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				  dialog.dismiss();
				  dialog.cancel();

			  }
		  });
		  builder.setCancelable(false);
		  builder.create().show();
	}
	
	/**
	 * 获取用户账号信息
	 */
	private void getAccountInfo(){
		// Flag 5; the response copies currency, VIP type, end times and mark into the user and
		// redraws myCurrency.
		String url = Url.getUri("/mbm/vip/info"); 
		addAsyncTack(5, url, RequestMethod.GET);
	}

	@Override
	public void handleNetWorkData(String result, int requestFlag) {
		super.handleNetWorkData(result, requestFlag);
		// Any response closes the shared progress dialog, whatever opened it; when two requests
		// run at once, as after an Alipay payment, the first response to arrive closes it.
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog=null;
		}
		// Only code 0 is handled per flag. For any other code, the only messages are for the
		// exchange request (flag 4) with codes 25 and 43.
		int resultCode=JsonUtil.getCode(result);
		if(resultCode==0){
			if(requestFlag==1){ //请求所有礼包赠品，按首次礼包、热销礼包和普通礼包分类显示
				String dataString = JsonUtil.getString(result, "goods") ;
				// Goods are sorted with a Goods instance as the comparator before splitting, so
				// each list keeps that order. Goods of any type other than 3 are dropped, and if
				// several have ishot 2, the last one in sorted order becomes the first-purchase
				// gift.
				List<Goods> totalGoodsList = (List<Goods>) JsonUtil.json2List(dataString, Goods.class) ;
				Collections.sort(totalGoodsList, new Goods()) ;
				for (Goods goods : totalGoodsList) {
					if(goods.getType() == 3){
						if(goods.getIshot()==2){
							firstGiftbag = goods ;	
						}else if(goods.getIshot()==1){
							hotcreaditList.add(goods);
						}else {
							creditList.add(goods) ;
						}
					}
				}
				loadingBar.setVisibility(View.GONE) ;
				showStampView(creditList);
				showHotSpecialView(hotcreaditList);
				showfirstGiftbagView();
			}else if(requestFlag==0){//创建订单
				// A missing field throws JSONException, which is only logged, so the payment
				// dialog does not appear for an incomplete order response.
				try {
					JSONObject jsonObject = new JSONObject(result);
					callBack=jsonObject.getString("callback");
					orderID =jsonObject.getString("orderID");
					strSign=jsonObject.getString("signdata");
					docheckSignUrl=jsonObject.getString("validateurl");
					rechargeCardUrl=jsonObject.getString("rechargeCardUrl");
					showPayDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}else if(requestFlag==2){//支付宝支付成功后，验签结果成功
				// Reached after mHandler accepted the Alipay status and sent the sign check.
				paySuccessDialog(getString(R.string.pay_success2));
        	}else if(requestFlag==5){//用户帐户信息
        		String accountStr=JsonUtil.getString(result, "vip");
            	Object accountObject=JsonUtil.json2bean(accountStr, Account.class);
            	// If the vip object does not parse, the user and the display stay unchanged.
            	if(accountObject!=null){
	            	Account account=(Account)accountObject;
	            	User user=getUser();
	            	user.setCurrency(account.getCurrency());
	            	user.setVipType(account.getVipType());
	            	user.setVip_2EndTime(account.getVip_2EndTime());
	            	user.setMark(account.getMark());
	            	user.setVip_1EndDays(account.getVip_1EndDays());
	            	MbmApplication.getInstance().setUser(user);
	            	myCurrency.setText(String.valueOf(MbmApplication.getInstance().getUser_2().getCurrency())) ;
	            	
				}
        	}else if(requestFlag==3){
        		String resultJson=JsonUtil.getString(result, "exchanges");
				List<ExchangeInfo> exchangeList=(List<ExchangeInfo>)JsonUtil.json2List(resultJson, ExchangeInfo.class);
				showExchangeList(exchangeList);
        	}else if(requestFlag==4){
        		// If delCurrency is missing or not an Integer, the exception is ignored and 0 is
        		// deducted, leaving the local count unchanged.
        		int delNumber =0;
        		try{
        			delNumber =(Integer) JsonUtil.getObject(result, "delCurrency");
        			
        		}catch(Exception e){
        			
        		}
        		User user=getUser();
        		// Example: currency 10 and delCurrency 3 give 7, which is saved and shown.
        		// Currency 2 and delCurrency 3 give -1, which is not saved, and the screen
        		// switches to the buy list instead.
        		int currency=user.getCurrency()-delNumber;
        		if(currency >= 0){   
        			user.setCurrency(currency);
                	MbmApplication.getInstance().setUser(user);
        			ticketNumView.setText(user.getCurrency()+getString(R.string.system_desc17));
        			showInfoDialog("成功兑换~");
        		}else{//兑换后票数变为负数，说明兑换不成功
        			ticketLayout.setVisibility(View.GONE);
        		    buyServiceView.setVisibility(View.GONE);
        		    exchangeListLayout.setVisibility(View.GONE);
        		    buyScrollView.setVisibility(View.VISIBLE);
        		}
        		// Both branches then refresh the account (flag 5), so server values replace the
        		// local estimate; that response closes this new dialog.
        		progressDialog =ProgressDialog.show(getActivity(), "请稍候", "获取数据中...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                getAccountInfo();
        	}
		}else{
			if(requestFlag==4){
				if(resultCode==25){//美币不够
					showInfoDialog("美币不足~");
				}else if(resultCode==43){//每月只能兑换一次
					showInfoDialog("每月只能兑换一次");
				}
			}
		}
	}
	
	/**
	 * 显示首次购买赠送礼包
	 */
	private void showfirstGiftbagView(){
		if(firstGiftbag==null){
			firstGiftbagImg.setClickable(false);
			firstGiftbagImg.setImageResource(R.drawable.mbm_ticket_desc_bg2);
			firstContainer.setVisibility(View.GONE);
		}else{
			firstContainer.removeAllViews();
		    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.buy_service_ui_item, null);
			view.setLayoutParams(params);
			TextView nameView = (TextView) view.findViewById(R.id.serviceName) ;
			View payLayout = view.findViewById(R.id.payLayout);
			TextView discountDesView = (TextView) view.findViewById(R.id.favorableSize) ;
			TextView serviceDescView = (TextView) view.findViewById(R.id.serviceDesc) ;
		
				
			if(StringUtil.isEmptyString(firstGiftbag.getDiscountDes())){//判断折扣优惠为空则优惠折扣部分不显示
				discountDesView.setBackgroundResource(R.drawable.btn_hot_purple_nodiscount_left);
			}else{
				discountDesView.setBackgroundResource(R.drawable.btn_hot_purple_left);
			}
			nameView.setBackgroundResource(R.drawable.btn_hot_purple_right);
			
			// Marks the purchase as the first-purchase gift, so a successful Alipay payment
			// removes the gift through deleteFirstEasy.
			payLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentBuyType = firstGiftbag.getIshot() ;
					// 直接购买该商品
					buyService(firstGiftbag.getPid(),firstGiftbag.getPname(),firstGiftbag.getPrice()+"");
				}
			});
			discountDesView.setText(firstGiftbag.getDiscountDes());
			nameView.setText(firstGiftbag.getPname());
			
			if(StringUtil.isEmptyString(firstGiftbag.getDes())){//描述为空则不显示
				serviceDescView.setVisibility(View.GONE);
			}else{
				serviceDescView.setVisibility(View.VISIBLE);
				serviceDescView.setText(firstGiftbag.getDes());
				
			}
			firstContainer.addView(view);
			
			firstGiftbagImg.setOnClickListener(this);
		}
	}
	
	private String getPnameByPid(String pid){
		for (Goods goods : creditList) {
			if(goods.getPid().endsWith(pid)){
				return goods.getPname() ;
			}
		}
		for (Goods goods : hotcreaditList){
			if(goods.getPid().endsWith(pid)){
				return goods.getPname() ;
			}
		}
		return null ;
	}
	
	/**
	 * Builds one card per hot good; an empty list hides the whole hot section and the loop adds
	 * nothing.
	 */
	private void showHotSpecialView(List<Goods> hostGoodsList){
		hotContainer.removeAllViews();
	    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		if(hostGoodsList.size()== 0){
			hotContainerLayout.setVisibility(View.GONE);
		}
		for (int i = 0; i < hostGoodsList.size(); i++) {
			final int position = i ;
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.buy_service_ui_item, null);
			view.setLayoutParams(params);
			TextView nameView = (TextView) view.findViewById(R.id.serviceName) ;
			View payLayout = view.findViewById(R.id.payLayout);
			TextView discountDesView = (TextView) view.findViewById(R.id.favorableSize) ;
			TextView serviceDescView = (TextView) view.findViewById(R.id.serviceDesc) ;
			
			if(StringUtil.isEmptyString(hostGoodsList.get(position).getDiscountDes())){//判断折扣优惠为空则优惠折扣部分不显示
				discountDesView.setBackgroundResource(R.drawable.btn_hot_purple_nodiscount_left);
			}else{
				discountDesView.setBackgroundResource(R.drawable.btn_hot_purple_left);
			}
			nameView.setBackgroundResource(R.drawable.btn_hot_purple_right);
			
			payLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hot goods also buy as type 0, so they never remove the first-purchase gift.
					currentBuyType = 0 ;
					buyService(hostGoodsList.get(position).getPid(),hostGoodsList.get(position).getPname(),hostGoodsList.get(position).getPrice()+"");
				}
			});
			nameView.setText(hostGoodsList.get(position).getPname());
			nameView.setTextSize(15) ;
			serviceDescView.setText(hostGoodsList.get(position).getDes());
			discountDesView.setText(hostGoodsList.get(position).getDiscountDes());
			hotContainer.addView(view);
		}
	}
	
	/**
	 * 阿里支付
	 */
	public void alipay(){
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(getActivity());
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (isMobile_spExist && AlipayUtil.checkInfo()){
			try {
				// start pay for this order.
				// 根据订单信息开始进行支付
				String orderInfo=AlipayUtil.getOrderInfo(orderID,pname,price, callBack);
				//对签名进行编码
				strSign =URLEncoder.encode(strSign);
				String info= orderInfo+"&sign=\""+ strSign+ "\"&"+ AlipayUtil.getSignType();
				Log.v("orderInfo:",info);
				MobileSecurePayer msp = new MobileSecurePayer();
				// 设置mHandler到BasePayer
				msp.pay(info, mHandler,1,getActivity());
			}catch (Exception e){
				// Any exception while building or starting the payment only shows a toast.
				Toast.makeText(getActivity(), R.string.remote_call_failed,Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 支付宝支付处理器
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what){
				case 1:{
					closeProgress();
					String strRet = (String) msg.obj;
					Log.e("MBM PAY",strRet);
					BaseHelper.log("MBM PAY", (String) msg.obj);
					try {
						//判断支付是否成功
						String tradeStatus="resultStatus={";
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd =strRet.indexOf("};memo=");
						tradeStatus =strRet.substring(imemoStart, imemoEnd);
						//判断是否交易成功
						if(tradeStatus.equals("9000")){
							
							// The result value carries one extra leading and one extra trailing
							// character, cut off here. The signed content is everything before
							// "&sign_type="; if that marker is absent, substring throws and the
							// catch below shows the raw string.
							String result= BaseHelper.string2JSON(strRet, ";").getString("result");
							//截取前后多余(非json)的项
							result =result.substring(1, result.length()-1);
							int i= result.indexOf("&sign_type=");
							//待验签的内容
							String signContent=result.substring(0, i);
							JSONObject objResult=BaseHelper.string2JSON(result,"&");
							objResult.getString("sign_type").replace("\"","");
							// Quotes are stripped from the sign, then content and sign are
							// URL-encoded as UTF-8 so they can go into the query string of the
							// check request.
							String sign=objResult.getString("sign").replace("\"","");
							signContent=URLEncoder.encode(signContent,"utf-8");
							sign=URLEncoder.encode(sign,"utf-8");
							//此处验签名
							progressDialog =ProgressDialog.show(getActivity(), "", getString(R.string.buyservice_order_success));
							progressDialog.setCancelable(false);
							// The gift is removed and the account refresh starts without waiting
							// for the sign check; both requests share the progress dialog opened
							// just above.
							deleteFirstEasy();//首次购买，完成支付后删除礼包
							addAsyncTack(2, docheckSignUrl+"?content="+signContent+"&sign="+sign, RequestMethod.POST);
							getAccountInfo();//成功后自动更新自己的账户信息
							
						}else{
							//支付宝详细错误
							BaseHelper.showDialog(getActivity(),getString(R.string.pay_desc2),
									getString(R.string.pay_field)+tradeStatus,R.drawable.infoicon);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						// A parsing failure shows the raw result string to the user instead.
						BaseHelper.showDialog(getActivity(),getString(R.string.pay_desc2),strRet,R.drawable.infoicon);
					}
				};break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
                e.printStackTrace();
            }

		}
	};
	
	/**
	 * 首次购买当前购买项为赠项时进行删除操作
	 */
	private void deleteFirstEasy(){
		// Only a first-gift purchase (type 2) clears firstGiftbag and redraws its area; the type
		// is reset to 0 either way, so the next payment starts as ordinary.
		if(currentBuyType == 2){
			firstGiftbag = null;
			showfirstGiftbagView();
		}
		currentBuyType = 0 ;
	}
	
	/**
	 * 显示兑换列表
	 */
	private void showExchangeList(List<ExchangeInfo> exchangeList){
		// A null or empty list leaves exchangeListLayout as it was; null entries are skipped.
		if(exchangeList!=null && exchangeList.size()>0){
			exchangeListLayout.removeAllViews();
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			for (final ExchangeInfo info : exchangeList) {
				if(info!=null){
						View view = LayoutInflater.from(getActivity()).inflate(R.layout.exchange_service_ui_item, null);
						view.setLayoutParams(params);
						TextView nameView = (TextView) view.findViewById(R.id.serviceName) ;
						View serviceDesc=view.findViewById(R.id.serviceDesc) ;
						serviceDesc.setVisibility(View.GONE);
						nameView.setBackgroundResource(R.drawable.btn_blue_selector);
						nameView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// With no content the exchange is requested at once; otherwise the
								// content appears in a confirm dialog, and the exchange runs only
								// from its positive button.
								if(StringUtil.isEmptyString(info.getContent())){
									ticketExchange(info.getType());
								}else{		
									MyDialog.Builder builder=	new MyDialog.Builder(getActivity());
									builder.setMessage(info.getContent());
									builder.setPositiveButton(R.string.suredesc,
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											ticketExchange(info.getType());
										}
									});
									builder.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.create().show();
								}
							}
						});
						
						nameView.setText(info.getName());
						exchangeListLayout.addView(view);
				}
			}
		}
	}
	
}
