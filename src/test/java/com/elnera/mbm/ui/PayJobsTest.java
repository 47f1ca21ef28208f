/*
 * Robolectric tests of paid features, each from a freshly logged-in main screen: buying VIP by
 * Alipay or phone card, exchanging coins for VIP, buying coin packs, the Alipay web page, giving
 * gifts and listing received gifts. PaidPayApp shadows MobileSecurePayer.pay. While the static
 * paid flag is false, it forwards to the real method through the StandIn reflector. Once paid is
 * set, it signs the order and posts a 9000 result to the caller's handler. login creates the
 * AppDriver, and the helpers open screens, pick payments and confirm dialogs. Assertions read
 * dialogs, toasts and the user's server-side JSONObject; unpaid resets the flag after each test.
 */
package com.elnera.mbm.ui;

import static com.elnera.mbm.ui.EncountersJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.alipay.MobileSecurePayer;
import com.elnera.mbm.ui.activity.AlipayUi;
import com.elnera.mbm.ui.activity.BuyGiftUi;
import com.elnera.mbm.ui.activity.BuyServiceIntroduceUi;
import com.elnera.mbm.ui.activity.BuyServiceUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.PayCardUi;
import com.elnera.mbm.ui.activity.TicketUi;
import com.elnera.mbm.ui.activity.UserGiftUi;
import com.elnera.mbm.util.LoginConfigUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import stubserver.StubServers;

/** VIP service, phone card, VIP introduction, coins, Alipay page, gifts: from a logged-in start. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

	/**
	 * One shared key-down BACK event, passed to onKeyDown to leave a screen.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	/**
	 * Null until login runs; each test that drives screens calls login first, and each call
	 * replaces the driver.
	 */
	private AppDriver app;

	/**
	 * The pay app, in place of the app's stand-in for this package's tests (its robolectric.properties):
	 * once a test sets paid, it takes every payment and answers 9000 with the order it was given,
	 * signed with the pay service's key; until then the stand-in answers.
	 */
	@Implements(MobileSecurePayer.class)
	public static class PaidPayApp {
		/** The pay service's private key (PKCS#8, Base64); the replacement server knows its public key. */
		private static final String KEY = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgVWOmUCLF1O/M9opD1QOr01ecC1M9/lGaS34SFq3m0DXCUEpkPimYRi4OBxEIUJiunjqS4A2HDQ5Q6gx53xpcS2lzgcNB4LBCEc9mjf5/SxRflhAOc4e5R+1g0XJ90OJ5+poNNFqD+C8xQu8/sR3EC7h8UvbkHpZ7kTnz2+QMGr/vtZXPpfBcMJSYWDvBNKm4+bkE9anFaf6Dx6PfgEq493c2qGx4v77lUy/tN2CxGYTxYF+o1t2UPSR1joV78mqXl/6foEtjOEtURL+3FOTlQ45OiFSDRuf5v6yXjvqPrfrmTzJsIGUo7qojavN4LdiM9NJEDHEFPBFqze/xVRYu71+N9DdUaT9aWbNP0Xgc7MLLR1vpY8ulNkf7hdfWO0e2slpp/tEzABkTAYmF+PWqXKSdI76/3bhm0sUuRvfjLyBxUQH6dGy+Q0Hgj/CBwmO9XACxSK0+TGL5GpIHOR0SevHMQS59WXzf4iLjfWmjVKaObXX/8wieI2SKgcXeEptcJRS8D6AFVzTPU0khNKui5nYZ3BdzGADuXX2V902UVAaKNNTGym8rZlslSSXkg3DxXwfeOnaBcxObz574xAnLURdzQfpgGkvSl5USn14LZyh3bcurN0gTRLMLmVtUpzGUFJnDxPAe/jZbTbegmf8kxzaMoXCRETaw8RmQhSgal7ylMsoiUV2PJLAcYn/KsdqeWfjjYhFd1LcgZYNXKQ4Qr69A9/PsqVZJzVuqAzZ14DGWIZJQ1+mhWbCNjrICsmI+zF///oNUYq303l/h9GmSFNn3RQ9ydFZNiuzdIS";
		/**
		 * Static because a shadow instance exists per shadowed object while tests switch payment
		 * on for the whole class; unpaid clears it after each test.
		 */
		static boolean paid;
		/**
		 * The shadowed MobileSecurePayer, needed to forward calls to its own implementation.
		 */
		@RealObject
		private MobileSecurePayer standIn;

		@Implementation
		public void pay(String orderInfo, Handler callback, int what, Activity activity) throws Exception {
			if (!paid) {
				// @Direct runs the unshadowed pay, so with paid false the behavior is the one
				// configured for the package.
				reflector(StandIn.class, standIn).pay(orderInfo, callback, what, activity);
				return;
			}
			// Drops everything from "&sign=" on and appends success="true": an order
			// a="1"&b="2"&sign="x" becomes a="1"&b="2"&success="true". An order without "&sign="
			// gives indexOf -1, and substring then throws.
			String trade = orderInfo.substring(0, orderInfo.indexOf("&sign=")) + "&success=\"true\"";
			// SHA1withRSA over the UTF-8 bytes of the trade, using the PKCS#8 private key decoded
			// from KEY.
			Signature sign = Signature.getInstance("SHA1withRSA");
			sign.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))));
			sign.update(trade.getBytes(StandardCharsets.UTF_8));
			// The reply follows the resultStatus/memo/result layout with the Base64 signature
			// appended. It goes to the caller's handler under the caller's what code.
			callback.obtainMessage(what, "resultStatus={9000};memo={};result={" + trade + "&sign_type=\"RSA\"&sign=\""
					+ Base64.getEncoder().encodeToString(sign.sign()) + "\"}").sendToTarget();
		}
	}

	@ForType(MobileSecurePayer.class)
	interface StandIn {
		@Direct
		void pay(String orderInfo, Handler callback, int what, Activity activity);
	}

	@Before
	public void servers() throws Exception {
		// Before each test, so the store and chat port are available to login and chatLogin.
		StubServers.start();
	}

	@After
	public void unpaid() {
		// The flag is static, so without this a paid test would make later tests' payments
		// succeed.
		PaidPayApp.paid = false;
	}

	@Test
	public void vipGoodsAndUnpaidAlipayKeepTheIntroductionOpen() throws Exception {
		JSONObject me = login("不付款", 1, 0);
		BuyServiceIntroduceUi intro = open(BuyServiceIntroduceUi.class, new Intent());
		BuyServiceUi buy = buyFromIntroduction();
		// Goods are grouped by container: one super item, two special items and one hot item, the
		// six-month super membership.
		assertEquals(1, ((ViewGroup) buy.findViewById(R.id.superContainer)).getChildCount());
		assertEquals(2, ((ViewGroup) buy.findViewById(R.id.specialContainer)).getChildCount());
		ViewGroup hot = (ViewGroup) buy.findViewById(R.id.hotContainer);
		assertEquals(1, hot.getChildCount());
		assertEquals("超级会员6个月", ((TextView) hot.getChildAt(0).findViewById(R.id.serviceName)).getText());

		// Alipay on the first super item; with paid false the result is status 6001, and vipType
		// stays 0.
		choosePayment(item(buy, R.id.superContainer, 0), 0);
		assertTrue(dialogText(), dialogText().contains("支付未完成，状态码：6001"));
		assertEquals(0, me.optInt("vipType"));
		// a validate that no payment produced credits nothing
		String order = VideoJobsTest.callAs(me, "/mbm/vip/orderandroid/2002").getString("orderID");
		String trade = URLEncoder.encode("out_trade_no=\"" + order + "\"&total_fee=\"150\"&success=\"true\"", "UTF-8");
		assertEquals(1, VideoJobsTest.callAs(me, "/mbm/vip/validate?content=" + trade + "&sign=forged").getInt("code"));
		assertEquals(0, me.optInt("vipType"));

		buy.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		app.run(300);
		// Backing out of an unpaid purchase returns to the introduction, whose result reports
		// isBuyService false.
		assertTrue(app.front() == intro);
		assertFalse(shadowOf(intro).getResultIntent().getBooleanExtra("isBuyService", true));
	}

	@Test
	public void paidVipIsCreditedOnceAndTheIntroductionReportsIt() throws Exception {
		// Set before login so the first payment made here is answered as paid.
		PaidPayApp.paid = true;
		JSONObject me = login("付款", 1, 0);
		BuyServiceIntroduceUi intro = open(BuyServiceIntroduceUi.class, new Intent());
		BuyServiceUi buy = buyFromIntroduction();
		choosePayment(item(buy, R.id.hotContainer, 0), 0);
		app.run(1500);
		assertTrue(dialogText(), dialogText().contains("支付成功，服务已开通"));
		assertEquals(2, me.getInt("vipType"));
		// The end time must lie over 170 days ahead: 170 * 24 * 3600 = 14,688,000 fits an int, and
		// * 1000L makes the long 14,688,000,000 ms.
		assertTrue(me.getLong("vip_2EndTime") > System.currentTimeMillis() + 170 * 24 * 3600 * 1000L);

		buy.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		app.run(300);
		// After a paid purchase, back closes the introduction too, with isBuyService true and
		// vipType 2 in its result.
		assertTrue(intro.isFinishing());
		assertTrue(shadowOf(intro).getResultIntent().getBooleanExtra("isBuyService", false));
		assertEquals(2, shadowOf(intro).getResultIntent().getIntExtra("vipType", 0));
	}

	@Test
	public void phoneCardChecksFaceValueAndLengthsAndShowsTheRefusal() throws Exception {
		JSONObject me = login("充值卡", 1, 0);
		BuyServiceUi buy = open(BuyServiceUi.class, new Intent());
		app.run(1500);
		// Way 2 is a phone-card choice, which opens PayCardUi with the goods name.
		choosePayment(item(buy, R.id.superContainer, 0), 2); // 超级会员1个月, 30元, 联通
		PayCardUi card = app.runUntil(PayCardUi.class, 3000);
		assertNotNull(card);
		assertEquals("超级会员1个月", text(card, R.id.coinPriceText));

		// Submitting before choosing a face value only shows a toast.
		app.click(R.id.submitBtn);
		assertEquals("请先选择充值卡面额", ShadowToast.getTextOfLatestToast());
		app.click(R.id.selectPriceText);
		AlertDialog faces = (AlertDialog) ShadowDialog.getLatestDialog();
		// The face-value list has six entries starting at 30元; item 1 is 50元.
		assertEquals(6, faces.getListView().getAdapter().getCount()); // 30 to 500: none below the price
		assertEquals("30元", faces.getListView().getAdapter().getItem(0));
		shadowOf(faces).clickOnItem(1);
		assertEquals("50元", text(card, R.id.selectPriceText));

		((EditText) card.findViewById(R.id.cardNumEditText)).setText("12345678901234567"); // 移动的长度
		((EditText) card.findViewById(R.id.cardPwdEditText)).setText("123456789012345678");
		// A 17-digit number with an 18-digit password is refused on the screen with a toast.
		app.click(R.id.submitBtn);
		assertEquals("请输入正确的序列号和密码", ShadowToast.getTextOfLatestToast());
		((EditText) card.findViewById(R.id.cardNumEditText)).setText("123456789012345");
		((EditText) card.findViewById(R.id.cardPwdEditText)).setText("1234567890123456789");
		// A 15/19 pair passes the screen; the server then refuses the card, and neither vipType
		// nor currency changes.
		app.click(R.id.submitBtn);
		app.run(1500);
		assertTrue(dialogText(), dialogText().contains("卡号密码加解密失败"));
		assertEquals(0, me.optInt("vipType"));
		assertEquals(0, me.optInt("currency"));
	}

	@Test
	public void coinsExchangeForVipOnceAMonthAndTheGiftBagKeepsItsName() throws Exception {
		JSONObject me = login("美币", 1, 1300);
		TicketUi ticket = open(TicketUi.class, new Intent());
		app.run(1500);
		assertEquals("1300个美币", text(ticket, R.id.ticketNumView));
		ViewGroup exchanges = (ViewGroup) ticket.findViewById(R.id.exchangeListLayout);
		assertEquals(2, exchanges.getChildCount());

		// Exchange row 1 costs 900 of 1300 coins, leaving 1300 − 900 = 400, and grants vipType 2.
		exchange(exchanges, 1); // 900美币兑换超级会员1个月
		assertTrue(dialogText(), dialogText().contains("成功兑换~"));
		assertEquals(400, me.getInt("currency"));
		assertEquals(2, me.getInt("vipType"));
		assertEquals("400个美币", text(ticket, R.id.ticketNumView));
		// Row 0 is refused as a second exchange in the month; row 1 again is refused because 400 <
		// 900; the balance stays 400.
		exchange(exchanges, 0);
		assertTrue(dialogText(), dialogText().contains("每月只能兑换一次"));
		exchange(exchanges, 1);
		assertTrue(dialogText(), dialogText().contains("美币不足~"));
		assertEquals(400, me.getInt("currency"));

		// The buy tab shows the balance and a single first-charge pack; way 1 opens PayCardUi with
		// the pack name.
		app.click(R.id.buyTicketView);
		assertEquals(View.VISIBLE, ticket.findViewById(R.id.buyScrollView).getVisibility());
		assertEquals("400", text(ticket, R.id.myCurrency));
		ViewGroup first = (ViewGroup) ticket.findViewById(R.id.firstContainer);
		assertEquals(1, first.getChildCount());
		choosePayment(first.getChildAt(0), 1);
		PayCardUi card = app.runUntil(PayCardUi.class, 3000);
		assertNotNull(card);
		assertEquals("首充礼包1200美币", text(card, R.id.coinPriceText));
	}

	@Test
	public void alipayPageShowsTheUrlItIsStartedWith() throws Exception {
		login("支付宝", 1, 0);
		String url = "http://share.server.example/app/config/server/22";
		// The page must load exactly the url extra it is started with.
		AlipayUi page = open(AlipayUi.class, new Intent().putExtra("url", url));
		WebView web = (WebView) page.findViewById(R.id.helpWebView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aGiftTakesTheCoinsAndReachesItsRecipient() throws Exception {
		JSONObject to = Accounts.newUser("收礼人", 2);
		JSONObject me = login("送礼人", 1, 100);
		BuyGiftUi gifts = open(BuyGiftUi.class, new Intent().putExtra("userID", to.getInt("userID")));
		AdapterView<?> grid = (AdapterView<?>) gifts.findViewById(R.id.gridView);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("100", text(gifts, R.id.myTicketCount));

		// Grid item 2 costs 50 of 100 coins, leaving 50, and adds gift id 3 to the recipient's
		// record.
		giveGift(grid, 2); // 香水, 50美币
		assertTrue(dialogText(), dialogText().contains("礼品赠送成功~"));
		assertEquals("50", text(gifts, R.id.myTicketCount));
		assertEquals(50, me.getInt("currency"));
		assertEquals(1, to.getInt("giftCount"));
		assertEquals(3, to.getJSONArray("gifts").getInt(0));
		// The recipient's chat login returns the queued gift message from the giver, type 11,
		// whose text ends with the gift id.
		JSONObject msg = chatLogin(to).getJSONArray("data").getJSONObject(0);
		assertEquals(me.getInt("userID"), msg.getInt("fromUserID"));
		assertEquals(11, msg.getInt("type"));
		assertTrue(msg.getString("msg").endsWith("@@3"));

		// Item 3 costs 100 while the screen shows 50, so the screen refuses it with a dialog.
		grid.performItemClick(null, 3, 3); // 钻戒, 100美币: short here already
		assertTrue(dialogText(), dialogText().contains("没有足够的美币"));
		// Only the server record drops to 0, so item 0 passes the screen and the server refuses it
		// with a toast; giftCount stays 1.
		me.put("currency", 0); // the server knows less than the screen
		giveGift(grid, 0);
		assertEquals("美币不足", ShadowToast.getTextOfLatestToast());
		assertEquals(1, to.getInt("giftCount"));
	}

	@Test
	public void giftLookupsAnswerEmptyBeforeALoginConfigIsKept() throws Exception {
		// Clears the cached static gift list through reflection so the lookups run as if no login
		// config was ever kept.
		java.lang.reflect.Field cached = LoginConfigUtil.class.getDeclaredField("giftList");
		cached.setAccessible(true);
		cached.set(null, null);
		assertEquals(0, LoginConfigUtil.getInstance().getSaleGiftList().size());
		assertEquals(null, LoginConfigUtil.getInstance().getGiftInfo(1).getName());
	}

	@Test
	public void receivedGiftsListEachAndCountedAndRefreshAfterAGift() throws Exception {
		// The other user gives gifts 1 and then 2, so the list has two rows with the later gift
		// first.
		JSONObject to = Accounts.newUser("她", 2), other = Accounts.newUser("别人", 1);
		other.put("currency", 100);
		VideoJobsTest.callAs(other, "/mbm/gift/addgift/" + to.getInt("userID") + "/1");
		VideoJobsTest.callAs(other, "/mbm/gift/addgift/" + to.getInt("userID") + "/2");
		JSONObject me = login("我", 1, 100);
		UserGiftUi list = open(UserGiftUi.class, new Intent().putExtra("userID", to.getInt("userID")));
		app.run(1500);
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertEquals(View.VISIBLE, rows.getVisibility());
		// Data rows are counted without header and footer views.
		assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		View latest = rows.getChildAt(rows.getHeaderViewsCount());
		assertEquals("别人", text(latest, R.id.nameText));
		assertEquals("赠送了一个巧克力", text(latest, R.id.contentText));

		// The gift icon opens BuyGiftUi; giving item 0 there and backing out must refresh the list
		// to three rows with this user first.
		latest.findViewById(R.id.giftIcon).performClick();
		BuyGiftUi gifts = app.runUntil(BuyGiftUi.class, 3000);
		assertNotNull(gifts);
		giveGift((AdapterView<?>) gifts.findViewById(R.id.gridView), 0);
		gifts.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		app.run(1500);
		assertTrue(app.front() == list);
		assertEquals(3, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		assertEquals("我", text(rows.getChildAt(rows.getHeaderViewsCount()), R.id.nameText));

		// The right button switches to counts per gift; the list view is looked up again because
		// the screen may replace it.
		list.findViewById(R.id.rightBtn).performClick(); // counted by gift
		app.run(1500);
		rows = (ListView) list.findViewById(R.id.listView);
		String shown = AppDriver.dump(rows);
		assertTrue(shown, shown.contains("玫瑰") && shown.contains("2个") && shown.contains("巧克力"));
		// Item 0 cost 10 of the 100 coins: 100 − 10 = 90.
		assertEquals(90, me.getInt("currency"));
	}

	@Test
	public void receivedGiftsThatFailToLoadCanBeRetried() throws Exception {
		JSONObject me = login("重试", 1, 0);
		// The id one past this user's is not registered yet, so the list fails to load and shows
		// the error layout.
		int later = me.getInt("userID") + 1; // the next user to register
		UserGiftUi list = open(UserGiftUi.class, new Intent().putExtra("userID", later));
		app.run(1500);
		assertEquals(View.VISIBLE, list.findViewById(R.id.loadErrorLayout).getVisibility());
		// Registering two users gives the first of them the id the screen asked for; a gift to it
		// lets the retry find a row.
		JSONObject she = Accounts.newUser("后来", 2), other = Accounts.newUser("送礼", 1);
		assertEquals(later, she.getInt("userID"));
		other.put("currency", 10);
		VideoJobsTest.callAs(other, "/mbm/gift/addgift/" + later + "/1");
		app.click(R.id.retryBtn);
		app.run(1500);
		assertEquals(View.GONE, list.findViewById(R.id.loadErrorLayout).getVisibility());
		assertTrue(AppDriver.dump(list).contains("玫瑰"));
	}

	@Test
	public void profileShowsTheGiftsReceivedAndATapListsThem() throws Exception {
		JSONObject to = Accounts.newUser("有礼物", 2), other = Accounts.newUser("送过", 1);
		other.put("currency", 100);
		VideoJobsTest.callAs(other, "/mbm/gift/addgift/" + to.getInt("userID") + "/1");
		VideoJobsTest.callAs(other, "/mbm/gift/addgift/" + to.getInt("userID") + "/2");
		login("看资料", 1, 0);
		DetailUi profile = open(DetailUi.class, new Intent().putExtra("userID", to.getInt("userID")).putExtra("uname",
				"有礼物"));
		app.run(2000);
		// The profile title carries the gift count, and the strip lists the later gift first.
		assertEquals("收到的礼物(2)", text(profile, R.id.giftTitleTextView));
		AdapterView<?> strip = (AdapterView<?>) profile.findViewById(R.id.giftGridView);
		assertEquals(2, strip.getAdapter().getCount());
		String shown = AppDriver.dump(strip);
		assertTrue(shown, shown.indexOf("巧克力") >= 0 && shown.indexOf("巧克力") < shown.indexOf("玫瑰"));
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		assertNotNull(app.runUntil(UserGiftUi.class, 3000));
	}

	// --- helpers

	/** A new user (with coins in the server's record) logged in on the main screen. */
	private JSONObject login(String name, int sex, int coins) throws Exception {
		// Coins are put on the server's record before start. The loop then runs the app in 50 ms
		// steps, at most 100 times, until the login config's sale gift list is filled, so gift
		// screens have data.
		JSONObject user = Accounts.newUser(name, sex);
		user.put("currency", coins);
		app = new AppDriver();
		Accounts.start(app, user);
		for (int i = 0; i < 100 && LoginConfigUtil.getInstance().getSaleGiftList().isEmpty(); i++) {
			app.run(50);
		}
		return user;
	}

	/** Starts a screen from the one in front, as its callers do. */
	private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		// Starting from the front activity sets the intent's class; the screen must reach the
		// front within 3 s.
		app.front().startActivity(intent.setClass(app.front(), type));
		T screen = app.runUntil(type, 3000);
		assertNotNull(type.getSimpleName() + " in front", screen);
		return screen;
	}

	/**
	 * Taps buy on the introduction and runs 1.5 s more after BuyServiceUi appears so its goods can
	 * load.
	 */
	private BuyServiceUi buyFromIntroduction() throws Exception {
		app.click(R.id.buyBtn);
		BuyServiceUi buy = app.runUntil(BuyServiceUi.class, 3000);
		assertNotNull(buy);
		app.run(1500);
		return buy;
	}

	/**
	 * Returns null when the container has fewer than i + 1 children.
	 */
	private static View item(Activity a, int container, int i) {
		return ((ViewGroup) a.findViewById(container)).getChildAt(i);
	}

	/** Taps a goods item, waits for the order and picks a way to pay (0 Alipay, 1-3 phone cards). */
	private void choosePayment(View goods, int way) throws Exception {
		// Waits 1.5 s for the order before the way-to-pay list; its first entry must be Alipay, or
		// the assertion fails.
		goods.findViewById(R.id.payLayout).performClick();
		app.run(1500);
		AlertDialog ways = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("支付宝", ways.getListView().getAdapter().getItem(0));
		shadowOf(ways).clickOnItem(way);
		app.run(500);
	}

	/**
	 * Taps the row's name, confirms with OK, and runs 2 s for the server's answer dialog.
	 */
	private void exchange(ViewGroup exchanges, int i) throws Exception {
		exchanges.getChildAt(i).findViewById(R.id.serviceName).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		app.run(2000);
	}

	/**
	 * Clicks position i with a null view and id i, then confirms; no dialog shows first when the
	 * screen refuses locally, so callers expecting that use performItemClick directly.
	 */
	private void giveGift(AdapterView<?> grid, int i) throws Exception {
		grid.performItemClick(null, i, i);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		app.run(1500);
	}

	/** The text of the dialogs showing. */
	private static String dialogText() {
		// Concatenates the view dumps of every dialog still showing, in shown order; with none
		// showing it returns an empty string.
		StringBuilder sb = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				sb.append(AppDriver.dump(d.getWindow().getDecorView()));
			}
		}
		return sb.toString();
	}

	/** Logs the user in on the chat socket and returns the first line: the queue of messages kept. */
	private static JSONObject chatLogin(JSONObject user) throws Exception {
		// Connects to the local chat port with a 5 s read timeout and sends one newline-ended JSON
		// login of msgID 1. It reads back a single line, and try-with-resources closes the socket
		// afterwards.
		try (Socket s = new Socket("127.0.0.1", StubServers.CHAT_PORT)) {
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write((new JSONObject().put("msgID", 1).put("userID", user.getInt("userID"))
					.put("pwd", user.getString("pwd")) + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			return new JSONObject(in.readLine());
		}
	}
}
