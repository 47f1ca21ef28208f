/*
 * Drives the account tab and the settings screens behind it from a logged-in start, with the app
 * running under Robolectric against the stub servers. Each test logs a new user in through
 * Accounts.start, clicks through AppDriver, and then checks the front screen, the latest dialog or
 * the latest toast. The checks use helper loops that run the app in 50 ms slices until a text
 * shows or an 8 s deadline passes. Screens the app asks to open are checked by draining
 * Robolectric's queue of started activities. The tests change the user JSONObject after login and
 * read it back after server calls, so that object is the server's record as the app sees it.
 */
package com.elnera.mbm.ui;

import static com.elnera.mbm.ui.EncountersJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.activity.AboutUi;
import com.elnera.mbm.ui.activity.ApplyGoddessGuideUi;
import com.elnera.mbm.ui.activity.BuyServiceIntroduceUi;
import com.elnera.mbm.ui.activity.BuyServiceUi;
import com.elnera.mbm.ui.activity.CollectUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.FeedbackUi;
import com.elnera.mbm.ui.activity.IndexUi;
import com.elnera.mbm.ui.activity.LimitShowListUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.MembersInfoEditUi;
import com.elnera.mbm.ui.activity.PrivateVideoListUi;
import com.elnera.mbm.ui.activity.SafeUi;
import com.elnera.mbm.ui.activity.SettingUi;
import com.elnera.mbm.ui.activity.TicketUi;
import com.elnera.mbm.ui.activity.TimeMachineUi;
import com.elnera.mbm.ui.activity.TroubleUi;
import com.elnera.mbm.ui.activity.UpdatePwdUi;
import com.elnera.mbm.ui.activity.UserGiftUi;
import com.elnera.mbm.ui.activity.WebViewUi;
import com.elnera.mbm.ui.view.SlipButton;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServers;
import stubserver.StubServers.Store;

/** The account tab and the settings screens behind it, from a logged-in start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * JUnit creates a new instance for each test method, so every test drives the app through its
	 * own driver.
	 */
	private final AppDriver app = new AppDriver();

	/** Logs the user in and opens the 我的 tab, waiting for the refetched user. */
	private MainUi accountTab(JSONObject user) throws Exception {
		// Waiting for the fans label means the user fetched on opening the tab has reached the
		// views before callers read any other field.
		MainUi main = Accounts.start(app, user);
		app.click(R.id.account_layuot);
		waitFor(main, R.id.fansTextView, "粉丝");
		return main;
	}

	/** From the account tab, the title's right button opens the settings. */
	private SettingUi settings(JSONObject user) throws Exception {
		accountTab(user);
		// runUntil returns null when SettingUi is not in front within 3 s, which the assertion
		// turns into a named failure.
		app.click(R.id.baseEnter);
		SettingUi settings = app.runUntil(SettingUi.class, 3000);
		assertNotNull("SettingUi in front", settings);
		return settings;
	}

	/** Runs until a dialog shows a message containing the text; returns it. */
	private Dialog waitDialog(String text) throws Exception {
		// Only a dialog that is showing and has an R.id.message view whose text contains the
		// wanted words counts. A dialog without that view, or one already dismissed, is passed
		// over until the 8 s deadline.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView m = d == null ? null : (TextView) d.findViewById(R.id.message);
			if (d != null && d.isShowing() && m != null && m.getText().toString().contains(text)) {
				return d;
			}
			// Each failed check runs the app for 50 ms, so queued tasks and server replies get a
			// chance to produce the dialog.
			app.run(50);
		}
		// Failing here instead of returning null lets callers chain findViewById on the result
		// without a null check.
		throw new AssertionError("no dialog saying " + text);
	}

	/** Presses a button of the dialog that says the text, then lets the app run. */
	private void press(String text, int button) throws Exception {
		// The 100 ms run after the click lets what the button starts, such as a request or a new
		// screen, get going before the test's next step.
		waitDialog(text).findViewById(button).performClick();
		app.run(100);
	}

	/**
	 * The cast fails with ClassCastException if the id names a view that is not an EditText.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Runs until the view's text contains the given text. */
	private TextView waitFor(Activity a, int id, String text) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		TextView v;
		// The do-while runs the app before the first look, so a value set by a task that is
		// already queued is picked up. On timeout, the assertion message names the activity class
		// and the missing text.
		do {
			app.run(50);
			v = (TextView) a.findViewById(id);
		} while ((v == null || !v.getText().toString().contains(text)) && System.currentTimeMillis() < end);
		assertTrue(a.getClass().getSimpleName() + " shows " + text, v != null && v.getText().toString().contains(text));
		return v;
	}

	/** The component the app last asked to start, taken before AppDriver starts it. */
	private static String started() {
		// getNextStartedActivity removes the intent it returns, so after a series of clicks each
		// call yields the next requested start in order, and null once none is left.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void accountTabShowsTheRefetchedUserAndOpensEachRow() throws Exception {
		JSONObject user = Accounts.newUser("小美", 2);
		MainUi main = Accounts.start(app, user);
		// the server's record changes after the login: the tab shows what it fetches on opening
		ProfileTestBase.seedOldPhotos(user, 4);
		// These values are set after login, so they can only reach the tab through its fetch on
		// opening. Worked through: fans 7 shows as "7粉丝", vip_1EndDays 5 as "5天", giftCount 3 as
		// "3个", videoCount 1 as "1个", shareCount 2 as "2个". A mark array of one entry gives one
		// child in the mark container.
		user.put("fans", 7).put("giftCount", 3).put("shareCount", 2).put("videoCount", 1)
				.put("userType", 1).put("vipType", 1).put("vip_1EndDays", 5).put("mark", new JSONArray().put("goddess"));
		app.click(R.id.account_layuot);
		waitFor(main, R.id.fansTextView, "7粉丝");
		assertEquals("小美", text(main, R.id.nameView));
		assertEquals("5天", text(main, R.id.vipTextView));
		assertEquals("3个", text(main, R.id.giftTextView));
		assertEquals("1个", text(main, R.id.videoTextView));
		assertEquals("2个", text(main, R.id.limitShowTextView));
		assertEquals("4照片", text(main, R.id.timeMachineTextView));
		assertEquals("审核中", text(main, R.id.godStateTextView));
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.markContainerLayout)).getChildCount());
		// With the user's default isChangePwd the binding bar stays hidden; the email-binding test
		// sets isChangePwd to 0 and sees it.
		assertEquals(View.GONE, main.findViewById(R.id.bandingBar).getVisibility());

		View content = main.findViewById(R.id.contentLayout);
		// Rows and expected screens pair by index. Each click is checked against the next queued
		// start before the following click, so a start missing for one row makes that row fail
		// instead of a later one.
		int[] rows = { R.id.vipLayout, R.id.giftLayout, R.id.videoLayout, R.id.fansLayout, R.id.limitShowLayout,
				R.id.timeMachineLayout };
		Class<?>[] screens = { MembersInfoEditUi.class, UserGiftUi.class, PrivateVideoListUi.class, CollectUi.class,
				LimitShowListUi.class, TimeMachineUi.class };
		for (int i = 0; i < rows.length; i++) {
			content.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), started());
		}
		int[] others = { R.id.photo, R.id.godTextView, R.id.ticketBtn, R.id.bandingBar, R.id.baseEnter };
		Class<?>[] otherScreens = { DetailUi.class, ApplyGoddessGuideUi.class, TicketUi.class, SafeUi.class,
				SettingUi.class };
		for (int i = 0; i < others.length; i++) {
			main.findViewById(others[i]).performClick();
			assertEquals(otherScreens[i].getName(), started());
		}
	}

	/**
	 * This user (type 1, no VIP fields set) has the goddess entry hidden. Its VIP row opens
	 * BuyServiceIntroduceUi, where the first test's user with vipType 1 got MembersInfoEditUi.
	 */
	@Test
	public void settingsClearTheImageCacheAndQuitToTheIntro() throws Exception {
		MainUi main = accountTab(Accounts.newUser("阿强", 1));
		assertEquals(View.GONE, main.findViewById(R.id.godTextView).getVisibility());
		main.findViewById(R.id.contentLayout).findViewById(R.id.vipLayout).performClick();
		assertEquals(BuyServiceIntroduceUi.class.getName(), started());
		app.click(R.id.baseEnter);
		SettingUi settings = app.runUntil(SettingUi.class, 3000);
		// an account with a bound e-mail can change its password; the recommendation waits 12 h
		assertEquals(View.VISIBLE, settings.findViewById(R.id.safeLayout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.commendationLayout).getVisibility());
		settings.findViewById(R.id.buyLayout).performClick();
		assertEquals(BuyServiceUi.class.getName(), started());

		// A three-byte file is stored in the image loader's disc cache under an image URL, so
		// clearing the cache has something to delete. The file no longer existing afterwards
		// proves the clear reached the disc.
		DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
		File cached = cache.get("http://user.server.example:8002/oss/mbmimg/1/a.jpg");
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		cache.put("http://user.server.example:8002/oss/mbmimg/1/a.jpg", cached);
		app.click(R.id.clearLayout);
		press("确定要清除图片缓存吗", R.id.ok_button);
		waitDialog("图片缓存已清除");
		assertFalse(cached.exists());

		// After the logout IndexUi must come up within 8 s and the main screen must be finishing.
		// getBoolean defaults to true, so the isLogin check fails unless the app wrote false.
		app.click(R.id.quitTv);
		press("确定要退出当前账号吗", R.id.ok_button);
		assertNotNull("IndexUi after logout", app.runUntil(IndexUi.class, 8000));
		assertTrue(main.isFinishing());
		assertFalse(MbmApplication.getInstance().getSettings().getBoolean("isLogin", true));
	}

	@Test
	public void bindEmailChecksTheFormThenHidesTheBindingBar() throws Exception {
		// The second account exists only so that its email is already taken when the form submits
		// it.
		JSONObject other = Accounts.newUser("别人", 1);
		// isChangePwd 0 is what makes the binding bar visible on the tab.
		JSONObject user = Accounts.newUser("小新", 1).put("isChangePwd", 0);
		MainUi main = accountTab(user);
		assertEquals(View.VISIBLE, main.findViewById(R.id.bandingBar).getVisibility());
		app.click(R.id.bandingBar);
		SafeUi safe = app.runUntil(SafeUi.class, 3000);
		app.click(R.id.baseEnter);
		// An empty form stops at a dialog asking for the email.
		press("请输入邮箱", R.id.ok_button);
		type(safe, R.id.emailEditText, "not-an-email");
		type(safe, R.id.pwdEditText, "abc1234");
		app.click(R.id.baseEnter);
		// A malformed address raises no dialog here; the app marks the email field red instead.
		assertEquals(Color.RED, ((EditText) safe.findViewById(R.id.emailEditText)).getCurrentTextColor());
		// System.nanoTime makes the address unique, so the stub server cannot already hold it from
		// an earlier run.
		type(safe, R.id.emailEditText, "new" + System.nanoTime() + "@test.example");
		type(safe, R.id.pwdEditText, "abc 1234");
		app.click(R.id.baseEnter);
		press("密码不允许有空格", R.id.ok_button);
		// A well-formed address that belongs to another account is refused by the server with
		// "邮箱已存在".
		type(safe, R.id.emailEditText, other.getString("email"));
		type(safe, R.id.pwdEditText, "abc1234");
		app.click(R.id.baseEnter);
		press("邮箱已存在", R.id.ok_button);

		// its own address (the one it logs in with) is free for it
		type(safe, R.id.emailEditText, user.getString("email"));
		app.click(R.id.baseEnter);
		press("安全邮箱绑定成功", R.id.ok_button);
		app.run(200);
		assertTrue(safe.isFinishing());
		assertEquals(View.GONE, main.findViewById(R.id.bandingBar).getVisibility());
		// The server's record shows the binding: isChangePwd went from 0 to 1 and the password is
		// the one typed in the form.
		assertEquals(1, user.getInt("isChangePwd"));
		assertEquals("abc1234", user.getString("pwd"));
		// the app starts again: its automatic login must use the bound password
		AppDriver again = new AppDriver();
		again.launch();
		// runUntil gives null if the fresh launch never reaches MainUi within 10 s, which fails
		// the test.
		assertNotNull("logged in again", again.runUntil(MainUi.class, 10000));
	}

	@Test
	public void quitWithoutEmailBindsOneFirstThenLogsOut() throws Exception {
		JSONObject user = Accounts.newUser("小白", 1).put("isChangePwd", 0);
		SettingUi settings = settings(user);
		// Without a bound email (isChangePwd 0) the password row is hidden, where the cache test's
		// user had it visible.
		assertEquals(View.GONE, settings.findViewById(R.id.safeLayout).getVisibility());
		app.click(R.id.quitTv);
		// Quitting without a bound email asks to bind first. Confirming opens SafeUi and finishes
		// the settings screen.
		press("还没有绑定安全邮箱", R.id.ok_button);
		SafeUi safe = app.runUntil(SafeUi.class, 3000);
		assertTrue(settings.isFinishing());
		String email = "quit" + System.nanoTime() + "@test.example";
		type(safe, R.id.emailEditText, email);
		type(safe, R.id.pwdEditText, "quit1234");
		app.click(R.id.baseEnter);
		press("安全邮箱绑定成功", R.id.ok_button);
		IndexUi index = app.runUntil(IndexUi.class, 8000);
		assertNotNull("IndexUi after logout", index);
		// A successful binding on this path also logs out, and the server's record now holds the
		// new address.
		assertEquals(email, user.getString("email"));
		assertFalse(MbmApplication.getInstance().getSettings().getBoolean("isLogin", true));
		// the account tab closed with the logout: back on the intro leaves the app
		index.onBackPressed();
		// run returns the front activity, or null once every screen has finished, so null here
		// means IndexUi was the last one.
		assertNull("no screen under IndexUi", app.run(200));
	}

	@Test
	public void changedPasswordIsTheOneTheNextLoginUses() throws Exception {
		JSONObject user = Accounts.newUser("小刚", 1);
		settings(user);
		app.click(R.id.safeLayout);
		UpdatePwdUi pwd = app.runUntil(UpdatePwdUi.class, 3000);
		// Each triple is new password, confirmation and a fragment of the dialog text: five
		// characters are too short for the 6~30 rule, a space is refused, differing entries are
		// refused, and empty fields ask for a password.
		String[][] wrong = { { "abc12", "abc12", "6~30" }, { "abc 123", "abc 123", "空格" },
				{ "abc123", "abc124", "不一致" }, { "", "", "请输入密码" } };
		for (String[] w : wrong) {
			type(pwd, R.id.newPwd, w[0]);
			type(pwd, R.id.confirmPwd, w[1]);
			app.click(R.id.baseEnter);
			press(w[2], R.id.ok_button);
		}
		// None of the refused attempts reached the server, whose record still holds the password
		// the account was created with.
		assertEquals("secret12", user.getString("pwd"));
		type(pwd, R.id.newPwd, "newpass1");
		type(pwd, R.id.confirmPwd, "newpass1");
		app.click(R.id.baseEnter);
		press("密码修改成功", R.id.ok_button);
		assertTrue(pwd.isFinishing());
		assertEquals("newpass1", user.getString("pwd"));
		// the app starts again: its automatic login must use the new password
		AppDriver again = new AppDriver();
		again.launch();
		assertNotNull("logged in again", again.runUntil(MainUi.class, 10000));
	}

	@Test
	public void pushAndDoNotDisturbAreSavedOnTheServer() throws Exception {
		settings(Accounts.newUser("小安", 1));
		app.click(R.id.troubleLayout);
		TroubleUi trouble = app.runUntil(TroubleUi.class, 3000);
		// The loading layout goes away once the screen's settings have been fetched.
		waitGone(trouble, R.id.loadingLayout);
		SlipButton push = (SlipButton) trouble.findViewById(R.id.pushSlipButton);
		assertTrue(push.isChecked());
		assertEquals(View.VISIBLE, trouble.findViewById(R.id.troubleLayout).getVisibility());
		assertEquals(View.GONE, trouble.findViewById(R.id.timeSettingLayout).getVisibility());
		// With push switched off, the do-not-disturb row is hidden at once, before any server
		// reply.
		tap(push);
		assertEquals(View.GONE, trouble.findViewById(R.id.troubleLayout).getVisibility());
		// The title's loading view goes once the change has been saved, so the next tap does not
		// overlap that request.
		waitGone(trouble, R.id.titleLoadView);
		tap(push);
		tap((SlipButton) trouble.findViewById(R.id.troubleSlipButton));
		assertEquals(View.VISIBLE, trouble.findViewById(R.id.timeSettingLayout).getVisibility());
		// The window 22:30 to 7:00 crosses midnight.
		pickTime(R.id.settingStartTimeView, 22, 30);
		pickTime(R.id.settingEndTimeView, 7, 0);
		app.click(R.id.commit);
		// Polls the latest toast for up to 5 s, because the confirmation only appears after the
		// server answers the commit.
		long end = System.currentTimeMillis() + 5000;
		while (!"设置已生效".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			app.run(50);
		}
		assertEquals("设置已生效", ShadowToast.getTextOfLatestToast());
		app.click(R.id.baseback);
		// opened again, the screen shows what the server now holds
		app.runUntil(SettingUi.class, 3000);
		app.click(R.id.troubleLayout);
		trouble = app.runUntil(TroubleUi.class, 3000);
		waitGone(trouble, R.id.loadingLayout);
		assertTrue(((SlipButton) trouble.findViewById(R.id.pushSlipButton)).isChecked());
		assertTrue(((SlipButton) trouble.findViewById(R.id.troubleSlipButton)).isChecked());
		// The reopened screen formats the hour without a leading zero and the minutes with two
		// digits, so 7 h 0 min reads "7:00".
		assertEquals("设置开始时间:  22:30", text(trouble, R.id.settingStartTimeView));
		assertEquals("设置结束时间:  7:00", text(trouble, R.id.settingEndTimeView));
	}

	private void waitGone(Activity a, int id) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		// findViewById returning null here would end the test with a NullPointerException rather
		// than an assertion.
		while (a.findViewById(id).getVisibility() != View.GONE && System.currentTimeMillis() < end) {
			app.run(50);
		}
		assertEquals(View.GONE, a.findViewById(id).getVisibility());
	}

	/** A finger lifted on the switch. */
	private void tap(SlipButton b) throws Exception {
		// A lone ACTION_UP at (1, 1), with no down event first, is enough to flip the switch, as
		// the visibility checks after each tap confirm.
		b.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		app.run(100);
	}

	private void pickTime(int row, int hour, int minute) throws Exception {
		app.click(row);
		// The row's click must have shown the time dialog, because the latest AlertDialog is the
		// one read here.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) d.findViewById(R.id.timePicker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.run(50);
	}

	@Test
	public void aboutChecksForUpdatesAndOpensItsPages() throws Exception {
		settings(Accounts.newUser("小关", 1));
		app.click(R.id.aboutLayout);
		AboutUi about = app.runUntil(AboutUi.class, 3000);
		assertEquals("当前版本：1.0", text(about, R.id.versionNumber));
		app.click(R.id.upgradeLayout);
		// With no version published, the check reports the app as up to date.
		press("当前已是最新版本", R.id.ok_button);
		Store store = StubServers.get().store();
		try {
			// The false flag marks an optional update: its dialog has the "发现新版本，是否更新？" title, and
			// confirming asks to view the APK URL.
			store.publishVersion("1.1", false, "http://share.server.example/app/mbm-1.1.apk", "修复若干问题");
			app.click(R.id.upgradeLayout);
			Dialog d = waitDialog("修复若干问题");
			assertEquals("发现新版本，是否更新？", ((TextView) d.findViewById(R.id.title)).getText().toString());
			d.findViewById(R.id.ok_button).performClick();
			Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://share.server.example/app/mbm-1.1.apk", view.getDataString());

			// A true flag marks a forced update, with a different title and the cancel button
			// hidden.
			store.publishVersion("2.0", true, "http://share.server.example/app/mbm-2.0.apk", "必须更新");
			app.click(R.id.upgradeLayout);
			d = waitDialog("必须更新");
			assertEquals("重要更新", ((TextView) d.findViewById(R.id.title)).getText().toString());
			assertEquals(View.GONE, d.findViewById(R.id.cancel_button).getVisibility());
			d.findViewById(R.id.ok_button).performClick();
			view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals("http://share.server.example/app/mbm-2.0.apk", view.getDataString());
		} finally {
			// The finally block withdraws the published version even if a check fails, so later
			// tests in this JVM see no update.
			store.publishVersion(null, false, null, null);
		}

		about.findViewById(R.id.feedbackLayout).performClick();
		assertEquals(FeedbackUi.class.getName(), started());
		int[] rows = { R.id.helpLayout, R.id.privateLayout };
		int[] webs = { R.id.helpWebView, R.id.privateWebView };
		String[] pages = { "help.html", "private.html" };
		for (int i = 0; i < rows.length; i++) {
			about.findViewById(rows[i]).performClick();
			app.run(300);
			WebView web = (WebView) app.front().findViewById(webs[i]);
			assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl().trim());
			// open throws if the asset is absent, so this also proves the page the WebView loaded
			// ships with the app.
			RuntimeEnvironment.getApplication().getAssets().open(pages[i]).close();
			app.click(R.id.baseback);
			app.runUntil(AboutUi.class, 3000);
		}
	}

	@Test
	public void recommendationPageOpensInTheWebScreenAfterTwelveHours() throws Exception {
		// Written before the login so the settings screen finds them when it is created. A
		// first-open time 13 hours back (46,800,000 ms) is past the 12 hours the recommendation
		// row waits for.
		RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).edit().putInt("currentVersionCode", 1)
				.putLong("fristOpenTime", System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
		settings(Accounts.newUser("小推", 1));
		app.click(R.id.commendationLayout);
		WebViewUi web = app.runUntil(WebViewUi.class, 3000);
		assertEquals("精品推荐", text(web, R.id.showHead));
		assertEquals("http://share.server.example:80/app/config/recomm/android/1",
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		app.click(R.id.baseback);
		assertNotNull(app.runUntil(SettingUi.class, 3000));
	}
}
