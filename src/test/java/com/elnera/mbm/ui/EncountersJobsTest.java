package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.view.ImageEraser;
import com.elnera.mbm.ui.view.MyGallery;
import com.elnera.mbm.util.LoginConfigUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;

import stubserver.StubServers;

/** The encounters tab and what its start does (sign-in, location, counts, config, update check). */
@RunWith(RobolectricTestRunner.class)
public class EncountersJobsTest {

	@After
	public void clearLocation() {
		System.clearProperty("mbm.lat");
		System.clearProperty("mbm.lon");
	}

	/** Registers a user with the given power and, if lat is not null, a last location. */
	static JSONObject user(String name, int sex, int power, Double lat, Double lon) throws Exception {
		JSONObject u = Accounts.newUser(name, sex);
		u.put("power", power);
		if (lat != null) {
			u.put("lat", lat).put("lon", lon);
		}
		return u;
	}

	/** Logs the user in from the app's start and returns the main screen (encounters tab). */
	static MainUi start(AppDriver app, JSONObject me) throws Exception {
		MainUi main = Accounts.start(app, me);
		app.run(1500);
		return main;
	}

	static int galleryUser(MainUi main, int position) {
		Adapter a = ((MyGallery) main.findViewById(R.id.myGallery)).getAdapter();
		return (Integer) ((Map<?, ?>) a.getItem(position)).get("userID");
	}

	static int galleryCount(MainUi main) {
		return ((MyGallery) main.findViewById(R.id.myGallery)).getAdapter().getCount();
	}

	/** A finger's tap on the photo of the gallery's selected user. */
	static void tapPhoto(MyGallery gallery) {
		View item = gallery.getSelectedView();
		int[] at = new int[2];
		item.findViewById(R.id.img).getLocationOnScreen(at);
		gallery.mLastMotionX = at[0] + 1;
		gallery.mLastMotionY = at[1] + 1;
		gallery.performItemClick(item, gallery.getSelectedItemPosition(), 0);
	}

	/** Closes the daily sign-in dialog the tab opens on start. */
	static void closeSign(AppDriver app) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.findViewById(R.id.closeSign) != null) {
			d.findViewById(R.id.closeSign).performClick();
			app.run(300);
		}
	}

	private static float indicatorX(View moveImg) {
		Animation a = moveImg.getAnimation();
		a.initialize(10, 10, 100, 100);
		Transformation t = new Transformation();
		long now = SystemClock.uptimeMillis();
		a.getTransformation(now, t);
		a.getTransformation(now + 1000, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		return m[2];
	}

	@Test
	public void tabsPageHotNewNearbyAndATapOpensTheProfile() throws Exception {
		System.setProperty("mbm.lat", "22.543100");
		System.setProperty("mbm.lon", "114.057900");
		JSONObject me = user("阿强", 1, 0, null, null);
		JSONObject near = user("近邻", 2, 5, 22.5432, 114.0581);
		JSONObject star = user("人气王", 2, 900000, 30.0, 120.0);
		for (int i = 0; i < 10; i++) {
			user("邻居" + i, 2, 0, 22.6, 114.1); // more located women than one page
		}
		JSONObject newest = user("新人", 2, 1, 40.0, 116.0);
		AppDriver app = new AppDriver();
		MainUi main = start(app, me);
		closeSign(app);
		// the tab starts on 新人: the newest users first, the hot indicator not under it
		assertEquals(newest.getInt("userID"), galleryUser(main, 0));
		// the login's 0/0, sent before the first location fix, is no location: no distance from it
		Adapter shown = ((MyGallery) main.findViewById(R.id.myGallery)).getAdapter();
		String profile = (String) ((Map<?, ?>) shown.getItem(0)).get("profile");
		assertFalse(profile, profile.contains("12189km"));
		View moveImg = main.findViewById(R.id.moveImg);
		int imgWidth = moveImg.getLayoutParams().width;
		int left = (Constant.screenWidth / 3 - imgWidth) / 2;
		assertEquals(left * 3 + imgWidth, indicatorX(moveImg), 1f);

		app.click(R.id.menuLayoutLeft);
		app.run(1500);
		assertEquals(star.getInt("userID"), galleryUser(main, 0));
		assertEquals(left, indicatorX(moveImg), 1f);
		// back on 新人, its first page comes from the user's cache
		app.click(R.id.menuLayoutMiddle);
		assertEquals(newest.getInt("userID"), galleryUser(main, 0));
		app.click(R.id.menuLayoutLeft);
		assertEquals(star.getInt("userID"), galleryUser(main, 0));

		app.click(R.id.menuLayoutRight);
		app.run(2000);
		assertEquals(near.getInt("userID"), galleryUser(main, 0));
		// every user a man sees is a woman, ten to a page; the last one selected loads page 2
		assertEquals(10, galleryCount(main));
		MyGallery gallery = (MyGallery) main.findViewById(R.id.myGallery);
		gallery.setSelection(9);
		app.run(1500);
		assertTrue(galleryCount(main) > 10);
		// paging on to the empty page after the last one, then selecting the last user again,
		// adds no page twice
		int count;
		int pages = 0;
		do {
			count = galleryCount(main);
			gallery.setSelection(0);
			app.run(100);
			gallery.setSelection(count - 1);
			app.run(1500);
		} while (galleryCount(main) > count && ++pages < 20);
		gallery.setSelection(0);
		app.run(100);
		gallery.setSelection(count - 1);
		app.run(1500);
		assertEquals(count, galleryCount(main));
		gallery.setSelection(0);
		app.run(300);

		// a tap on the photo opens the profile
		tapPhoto(gallery);
		DetailUi detail = app.runUntil(DetailUi.class, 5000);
		assertNotNull(detail);
		assertEquals(near.getInt("userID"), detail.getIntent().getIntExtra("userID", 0));
	}

	@Test
	public void refreshReloadsAndTheFilterSetsTheSexShown() throws Exception {
		JSONObject me = user("小美", 2, 0, null, null);
		user("男生", 1, 0, null, null);
		AppDriver app = new AppDriver();
		MainUi main = start(app, me);
		closeSign(app);
		// a woman sees men by default
		assertEquals(1, StubServers.get().store().users.get(galleryUser(main, 0)).getInt("sex"));
		JSONObject man = user("新来的", 1, 0, null, null);
		app.click(R.id.baseback); // refresh
		app.run(1500);
		assertEquals(man.getInt("userID"), galleryUser(main, 0));

		JSONObject woman = user("新姐妹", 2, 1000, null, null);
		// 热门's men are cached; 全部 is chosen on 附近
		app.click(R.id.menuLayoutLeft);
		app.run(1500);
		app.click(R.id.menuLayoutRight);
		app.run(300);
		app.click(R.id.baseEnter);
		PopupWindow pop = popup();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.all).performClick();
		app.run(1500);
		assertFalse(pop.isShowing());
		assertEquals(0, me.getInt("sexual"));
		// 热门 and 新人 then show everyone, not the men their cached pages held
		app.click(R.id.menuLayoutLeft);
		app.run(1500);
		assertEquals(2, StubServers.get().store().users.get(galleryUser(main, 0)).getInt("sex"));
		app.click(R.id.menuLayoutMiddle);
		app.run(1500);
		assertEquals(woman.getInt("userID"), galleryUser(main, 0));

		app.click(R.id.baseEnter);
		popup().getContentView().findViewById(R.id.woman).performClick();
		app.run(1500);
		assertEquals(2, me.getInt("sexual"));
		assertEquals(woman.getInt("userID"), galleryUser(main, 0));
		assertEquals(2, StubServers.get().store().users.get(galleryUser(main, galleryCount(main) - 1)).getInt("sex"));
	}

	@Test
	public void dailySignInScratchCardAddsCoinsOnceADay() throws Exception {
		JSONObject me = user("签到侠", 1, 0, null, null);
		me.put("currency", 7);
		AppDriver app = new AppDriver();
		start(app, me);
		Dialog sign = ShadowDialog.getLatestDialog();
		assertTrue(sign.isShowing());
		assertEquals("5" + app.front().getString(R.string.system_desc17), text(sign, R.id.tss));
		View sure = sign.findViewById(R.id.sureSignUser);
		assertEquals(View.GONE, sure.getVisibility());
		// scratching the card shows the confirm button
		ImageEraser eraser = find((ViewGroup) sign.findViewById(R.id.layouts), ImageEraser.class);
		float d = app.front().getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		eraser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100 * d, 190 * d, 0));
		eraser.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 130 * d, 190 * d, 0));
		eraser.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 130 * d, 190 * d, 0));
		app.run(200);
		assertEquals(View.VISIBLE, sure.getVisibility());
		sure.performClick();
		app.run(1500);
		assertFalse(sign.isShowing());
		assertEquals(12, me.getInt("currency"));
		assertEquals(12, MbmApplication.getInstance().getUser_2().getCurrency());

		// the same day the card has nothing left; closing it keeps the balance
		AppDriver again = new AppDriver();
		start(again, me);
		Dialog second = ShadowDialog.getLatestDialog();
		assertEquals(again.front().getString(R.string.system_desc18), text(second, R.id.tss));
		second.findViewById(R.id.closeSign).performClick();
		again.run(1000);
		assertFalse(second.isShowing());
		assertEquals(12, me.getInt("currency"));
	}

	@Test
	public void startSendsLocationStoresCountsConfigAndChecksUpdateOnce() throws Exception {
		System.setProperty("mbm.lat", "31.230400");
		System.setProperty("mbm.lon", "121.473700");
		JSONObject me = user("上海人", 1, 0, null, null);
		StubServers.get().store().newCounts.put(me.getInt("userID"), new int[] { 2, 1, 3 });
		AppDriver app = new AppDriver();
		MainUi main = start(app, me);
		closeSign(app);
		// location: sent to the server and kept in the prefs
		assertEquals(31.2304, me.getDouble("lat"), 1e-6);
		assertEquals(121.4737, me.getDouble("lon"), 1e-6);
		SharedPreferences account = main.getSharedPreferences("account", Context.MODE_PRIVATE);
		assertEquals("31.2304", account.getString("lat", ""));
		// counts: stored per user and shown on the tab bar
		SharedPreferences mine = main.getSharedPreferences(me.getInt("userID") + "", Activity.MODE_PRIVATE);
		assertEquals(2, mine.getInt("preferences.reply.num", 0));
		assertEquals(1, mine.getInt("preferences.dynamic.num", 0));
		assertEquals(3, mine.getInt("preferences.request.num", 0));
		assertEquals("6", text(main, R.id.msg_count));
		// login config cached
		assertEquals("http://share.server.example/app/config/recomm/android/1",
				LoginConfigUtil.getInstance().getBannerInfo().get("url"));
		// the update check ran and is marked in the account prefs, where the logins reset it
		assertTrue(account.getBoolean("isCheckVersion", false));
	}

	static PopupWindow popup() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static String text(Object host, int id) {
		View v = host instanceof Dialog ? ((Dialog) host).findViewById(id)
				: host instanceof View ? ((View) host).findViewById(id) : ((Activity) host).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static <T> T find(ViewGroup g, Class<T> type) {
		for (int i = 0; i < g.getChildCount(); i++) {
			if (type.isInstance(g.getChildAt(i))) {
				return type.cast(g.getChildAt(i));
			}
		}
		return null;
	}
}
