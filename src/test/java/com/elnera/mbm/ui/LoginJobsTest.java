/*
 * Robolectric tests that drive the app through AppDriver from launch to the intro, email and Weibo
 * login, forgotten password, the main screen, session loss, going to the background and
 * connectivity changes. Each test seeds accounts and server-side data through Accounts and
 * StubServers.get().store(). It then steps the app with launch, click, run and runUntil. It checks
 * the screen in front, dialog and toast text, the "account" shared preferences and
 * MbmApplication's login state. The static helpers read the latest dialog and poll it. setUp runs
 * before each test, and tearDown clears the Weibo uid property that one test sets.
 */
package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.broadcast.NetWorkBroadcastReceiver;
import com.elnera.mbm.http.MbmAsyncTask;
import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.socket.MessageManager;
import com.elnera.mbm.socket.MessageServer;
import com.elnera.mbm.ui.activity.ForgetPwdUi;
import com.elnera.mbm.ui.activity.IndexUi;
import com.elnera.mbm.ui.activity.LoginUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.OneKeyRegisterUi;
import com.elnera.mbm.ui.activity.RegisterUi;
import com.elnera.mbm.ui.activity.SettingUi;
import com.elnera.mbm.util.CrashHandler;
import com.elnera.mbm.util.JsonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stubserver.StubServers;

/** Start, intro, login, forgotten password, main screen and session. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * JUnit builds a new test instance for each test, so each test starts with its own driver; a
	 * test that needs a second app start makes another AppDriver.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so the tests can read StubServers.get().store() to seed and check
		// the server data.
		StubServers.start();
	}

	@After
	public void tearDown() {
		// The property is set only by the Weibo intro test; clearing it here keeps its uid out of
		// later tests in the same JVM.
		System.clearProperty("mbm.weibo.uid");
	}

	/**
	 * Opens the app's private preferences file of that name; the tests use "account" to check what
	 * a login saved or a logout removed.
	 */
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The message of the dialog showing now, or null. */
	static String dialogMessage() {
		// The latest dialog may already be dismissed, so a hidden dialog, no dialog at all, or no
		// R.id.message view each give null.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		TextView m = (TextView) d.findViewById(R.id.message);
		return m == null ? null : m.getText().toString();
	}

	/**
	 * Polls in app.run(50) steps until a dialog message shows or ms of wall-clock time pass, then
	 * reads it once more; with ms 2000 it gives up after about two seconds and returns null.
	 */
	static String waitForDialog(AppDriver app, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (dialogMessage() == null && System.currentTimeMillis() < end) {
			app.run(50);
		}
		return dialogMessage();
	}

	/**
	 * There must be a latest dialog with a view of that id, or this throws; the 100 ms run lets
	 * the click's effects settle before the caller asserts.
	 */
	static void clickDialog(AppDriver app, int buttonId) throws Exception {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		app.run(100);
	}

	/**
	 * Looks the id up on whatever activity is in front, so it must be called while the expected
	 * screen is showing.
	 */
	static EditText field(AppDriver app, int id) {
		return (EditText) app.front().findViewById(id);
	}

	/**
	 * Goes launch, then IndexUi within 8 s, then the normal-login button, then LoginUi within 3 s;
	 * an assertion fails at whichever step does not arrive.
	 */
	private LoginUi openLogin() throws Exception {
		app.launch();
		assertNotNull(app.runUntil(IndexUi.class, 8000));
		app.click(R.id.normalLogin);
		LoginUi login = app.runUntil(LoginUi.class, 3000);
		assertNotNull("LoginUi in front", login);
		return login;
	}

	// start with a saved login

	@Test
	public void savedEmailLoginOpensMainScreen() throws Exception {
		// A saved login alone should skip the intro and reach MainUi; the logged-in user id must
		// match the new account.
		JSONObject user = Accounts.newUser("小明", 1);
		Accounts.saveLogin(user);
		app.launch();
		MainUi main = app.runUntil(MainUi.class, 10000);
		assertNotNull("MainUi in front", main);
		assertEquals(user.getInt("userID"), MbmApplication.getInstance().getUser_2().getUserID());
	}

	@Test
	public void savedLoginThatFailsOpensLoginWithTheError() throws Exception {
		JSONObject user = Accounts.newUser("小红", 2);
		Accounts.saveLogin(user);
		app.launch();
		assertNotNull(app.runUntil(MainUi.class, 10000));
		// the password is changed on another phone; the next start fails to log in
		user.put("pwd", "changed99");
		AppDriver again = new AppDriver();
		again.launch();
		LoginUi login = again.runUntil(LoginUi.class, 10000);
		assertNotNull("LoginUi in front", login);
		// The refused start falls back to LoginUi with the server's error dialog, and the email
		// field is filled from the saved login.
		assertEquals("账号或密码错误", waitForDialog(again, 2000));
		assertEquals(user.getString("email"), ((EditText) login.findViewById(R.id.userNameEditText)).getText()
				.toString());
	}

	@Test
	public void savedWeiboLoginOpensMainScreen() throws Exception {
		JSONObject user = Accounts.newUser("微博达人", 1);
		// Binds Weibo uid 5550001 to the new user in the store, then saves a Weibo login with that
		// uid and a token, so launch logs in through Weibo.
		StubServers.get().store().weibo.put("5550001", user.getInt("userID"));
		prefs("account").edit().putBoolean("isweibologin", true).putString("weiuserid", "5550001")
				.putString("weibopwd", "token1").commit();
		app.launch();
		assertNotNull("MainUi in front", app.runUntil(MainUi.class, 10000));
		assertEquals(user.getInt("userID"), MbmApplication.getInstance().getUser_2().getUserID());
	}

	// the intro's buttons

	@Test
	public void introOpensLoginAndOneKeyRegistration() throws Exception {
		openLogin();
		app.click(R.id.baseback);
		assertNotNull("back to IndexUi", app.runUntil(IndexUi.class, 3000));
		app.click(R.id.registerBtn);
		assertNotNull("OneKeyRegisterUi in front", app.runUntil(OneKeyRegisterUi.class, 3000));
	}

	@Test
	public void weiboLoginFromIntroRegistersUnboundAccountsAndLogsInBoundOnes() throws Exception {
		// First pass: uid 7770001 has no binding, so the Weibo button leads to RegisterUi with a
		// toast; the second pass binds it and expects MainUi.
		System.setProperty("mbm.weibo.uid", "7770001");
		app.launch();
		assertNotNull(app.runUntil(IndexUi.class, 8000));
		app.click(R.id.sinaLogin);
		assertNotNull("not bound: RegisterUi", app.runUntil(RegisterUi.class, 5000));
		assertEquals("您的微博还未绑定用户，请先注册", ShadowToast.getTextOfLatestToast());
		app.click(R.id.baseback);
		assertNotNull(app.runUntil(IndexUi.class, 3000));

		JSONObject user = Accounts.newUser("绑定微博", 2);
		StubServers.get().store().weibo.put("7770001", user.getInt("userID"));
		app.click(R.id.sinaLogin);
		assertNotNull("bound: MainUi", app.runUntil(MainUi.class, 5000));
		assertEquals(user.getInt("userID"), MbmApplication.getInstance().getUser_2().getUserID());
		// A bound Weibo login is saved as a Weibo login with that uid, so the next start can use
		// it.
		assertTrue(prefs("account").getBoolean("isweibologin", false));
		assertEquals("7770001", prefs("account").getString("weiuserid", null));
	}

	// email login

	@Test
	public void loginFormRefusesBadInputThenShowsServerErrorThenLogsIn() throws Exception {
		JSONObject user = Accounts.newUser("小李", 1);
		LoginUi login = openLogin();
		EditText email = field(app, R.id.userNameEditText), pwd = field(app, R.id.passwordEditText);
		// Three inputs the form must refuse locally: an empty email, a malformed email and a
		// 3-character password.
		String[][] refused = { { "", "secret12" }, { "abc@", "secret12" }, { user.getString("email"), "123" } };
		for (String[] input : refused) {
			email.setText(input[0]);
			pwd.setText(input[1]);
			app.click(R.id.loginButton);
			app.run(300);
			// Picks the field that should carry the error mark: a password under 6 characters
			// marks the password, else the email; "123" has length 3, so pwd, and "secret12" has
			// length 8, so email. Index 2 of getCompoundDrawables is the right-hand drawable.
			EditText marked = input[1].length() < 6 ? pwd : email;
			assertNotNull("error mark on " + input[0] + "/" + input[1], marked.getCompoundDrawables()[2]);
			// The screen staying in front with no dialog shows each refusal happened without a
			// server error.
			assertSame(login, app.front());
			assertNull(dialogMessage());
		}
		email.setText(user.getString("email"));
		pwd.setText("wrongpw1");
		app.click(R.id.loginButton);
		// A well-formed but wrong password reaches the server, which answers with an error dialog;
		// it must be dismissed before the next try.
		assertEquals("账号或密码错误", waitForDialog(app, 5000));
		clickDialog(app, R.id.ok_button);

		pwd.setText("secret12");
		app.click(R.id.loginButton);
		assertNotNull("MainUi in front", app.runUntil(MainUi.class, 5000));
		// A successful email login stores both the email and the password in "account".
		assertEquals(user.getString("email"), prefs("account").getString("email", null));
		assertEquals("secret12", prefs("account").getString("pwd", null));
		assertTrue(MbmApplication.getInstance().isHasLogIn());
	}

	// forgotten password

	@Test
	public void forgottenPasswordIsMailedAndErrorsLetTheUserTryAgain() throws Exception {
		JSONObject user = Accounts.newUser("小王", 2);
		openLogin();
		app.click(R.id.forgetPwdButton);
		ForgetPwdUi forget = app.runUntil(ForgetPwdUi.class, 3000);
		assertNotNull("ForgetPwdUi in front", forget);
		EditText email = field(app, R.id.userNameEditText);

		// A malformed address is marked on the field, and no dialog shows.
		email.setText("not-an-email");
		app.click(R.id.baseEnter);
		app.run(300);
		assertNotNull(email.getCompoundDrawables()[2]);
		assertNull(dialogMessage());

		email.setText("nobody@test.example");
		app.click(R.id.baseEnter);
		// An unknown address gets the server error dialog, and the screen stays open for another
		// try.
		assertEquals("用户不存在", waitForDialog(app, 5000));
		assertFalse("the screen stays for another try", forget.isFinishing());
		clickDialog(app, R.id.ok_button);

		email.setText(user.getString("email"));
		app.click(R.id.baseEnter);
		assertEquals("密码已发送到您的邮箱，请查收", waitForDialog(app, 5000));
		// The stub store keeps mail by recipient address; the mail must hold the account's
		// password.
		assertTrue(StubServers.get().store().mails.get(user.getString("email")).contains("secret12"));
		clickDialog(app, R.id.ok_button);
		assertNotNull("back to LoginUi", app.runUntil(LoginUi.class, 3000));
	}

	// main screen

	@Test
	public void mainScreenSwitchesTabsShowsBadgeStartsChatAndAsksBeforeLeaving() throws Exception {
		JSONObject user = Accounts.newUser("小赵", 1);
		// Unread counts of 2, 0 and 1 are seeded for the user; the badge must show their sum, 2 +
		// 0 + 1 = 3.
		StubServers.get().store().newCounts.put(user.getInt("userID"), new int[] { 2, 0, 1 });
		Application application = RuntimeEnvironment.getApplication();
		MainUi main = Accounts.start(app, user);
		app.run(500);

		TextView badge = (TextView) main.findViewById(R.id.msg_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		// startedService drains the started-service queue, so this check consumes the starts it
		// reads.
		assertTrue("chat service started", startedService(application, MessageServer.class));

		// The encounters view is held so that switching back can be checked against the same
		// object.
		View encounters = main.findViewById(R.id.menuLayoutLeft);
		app.click(R.id.msg_layout);
		app.run(300);
		assertFalse(encounters.isShown());
		// A background on msg_log is taken as the mark of the selected messages tab.
		assertTrue(main.findViewById(R.id.msg_log).getBackground() != null);
		app.click(R.id.meet_layout);
		app.run(300);
		assertSame("the encounters tab keeps its views", encounters, main.findViewById(R.id.menuLayoutLeft));
		assertTrue(encounters.isShown());

		// Back on the main screen must ask for confirmation; cancel closes the dialog and leaves
		// MainUi in front.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出MBM吗？", waitForDialog(app, 1000));
		clickDialog(app, R.id.cancel_button);
		assertNull(dialogMessage());
		assertSame(main, app.front());
	}

	/**
	 * Pulls queued start intents one by one until one targets the given class or the queue is
	 * empty. Intents it reads are removed, including non-matching ones before a match, so a later
	 * call sees only starts made after this one.
	 */
	private static boolean startedService(Application application, Class<?> type) {
		Intent i;
		while ((i = shadowOf(application).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				return true;
			}
		}
		return false;
	}

	// session

	@Test
	public void requestWithAnExpiredSessionIsRepeatedAfterLoggingInAgain() throws Exception {
		JSONObject user = Accounts.newUser("小钱", 2);
		final int uid = user.getInt("userID");
		Accounts.start(app, user);
		app.run(1000);
		// removeAll on the values view drops every session mapped to this uid, so the client's
		// current session is no longer known to the server.
		StubServers.get().store().sessions.values().removeAll(Collections.singleton(uid));

		final String[] answer = new String[1];
		// Sends a raw GET with flag 7 for the user's record; the one-element array lets the
		// anonymous callback hand the JSON back to the test.
		new MbmAsyncTask(7, RestfulHelper.RequestMethod.GET, new MbmAsyncTask.MbmAsyncTaskCb() {
			@Override
			public void preRequest() {
			}

			@Override
			public void handleNetWorkData(String json, int flag) {
				answer[0] = json;
			}
		}).execute(Url.getUri("/mbm/user/" + uid));
		// Waits up to 8 s of wall-clock time, running the app in 50 ms steps, for the answer.
		long end = System.currentTimeMillis() + 8000;
		while (answer[0] == null && System.currentTimeMillis() < end) {
			app.run(50);
		}
		assertNotNull("the request was answered", answer[0]);
		// An answer with code 0 and a new session for the uid show the request went through after
		// logging in again.
		assertEquals(0, JsonUtil.getCode(answer[0]));
		assertTrue("a new session", StubServers.get().store().sessions.containsValue(uid));
	}

	@Test
	public void loggedInElsewhereShowsReloginDialogAndLogsOut() throws Exception {
		JSONObject user = Accounts.newUser("小孙", 1);
		Accounts.start(app, user);
		// shown over a screen above the main one: the settings opened from the account tab
		app.click(R.id.account_layuot);
		app.run(500);
		app.click(R.id.baseEnter);
		assertNotNull("SettingUi in front", app.runUntil(SettingUi.class, 3000));
		// what MessageMinaServer hands on when the chat server says msgID 105
		MessageManager.getInstance().addToOnLineMsg("{\"msgID\":105}");
		assertEquals("您的账号已在其他设备登录，请重新登录", waitForDialog(app, 2000));
		clickDialog(app, R.id.cancel_button);
		IndexUi index = app.runUntil(IndexUi.class, 3000);
		assertNotNull("IndexUi in front", index);
		// the logged-out main screen is closed too: back on IndexUi leaves the app
		index.onBackPressed();
		// With the main screen already closed, leaving IndexUi should leave no screen at all.
		assertNull("no screen under IndexUi", app.run(200));
		assertFalse(MbmApplication.getInstance().isHasLogIn());
		// The logout removes the saved password, so the next start cannot log in on its own.
		assertNull(prefs("account").getString("pwd", null));
	}

	// background and foreground

	@Test
	public void backgroundStopsChatAndSetsExitAlarmWhichForegroundCancels() throws Exception {
		JSONObject user = Accounts.newUser("小周", 2);
		Application application = RuntimeEnvironment.getApplication();
		Accounts.start(app, user);
		app.run(500);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);

		// The process list is set to background importance before stop, so the app sees itself as
		// in the background when the screen stops.
		setImportance(am, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		// Taken before pause and stop so the measured delay covers the alarm's full offset.
		long before = System.currentTimeMillis();
		app.frontController().pause().stop();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull("exit alarm set", alarm);
		long delay = alarm.getTriggerAtMs() - before;
		// The alarm must fire five minutes on: 300000 ms, with up to 10000 ms allowed for test
		// time, so 300000 ≤ delay < 310000.
		assertTrue("five minutes, was " + delay, delay >= 300000 && delay < 310000);
		Intent stopped = shadowOf(application).getNextStoppedService();
		assertEquals(MessageServer.class.getName(), stopped.getComponent().getClassName());

		setImportance(am, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Earlier starts are cleared so startedService sees only a start made by the return to the
		// foreground.
		shadowOf(application).clearStartedServices();
		app.frontController().restart().start().resume();
		assertNull("exit alarm cancelled", alarms.peekNextScheduledAlarm());
		assertTrue("chat service started again", startedService(application, MessageServer.class));
	}

	/**
	 * Replaces the shadow's whole process list with one entry for this package at the given
	 * importance.
	 */
	static void setImportance(ActivityManager am, int importance) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = RuntimeEnvironment.getApplication().getPackageName();
		info.importance = importance;
		shadowOf(am).setProcesses(Collections.singletonList(info));
	}

	// network changes and crashes

	@Test
	public void networkChangesAreRecordedAndCrashHandlerIsInstalled() throws Exception {
		app.launch();
		assertNotNull(app.runUntil(IndexUi.class, 8000));
		// Launch installs CrashHandler as the default uncaught-exception handler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

		Application application = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both networks down, then a connectivity broadcast: isnet must become -1.
		setNetwork(cm, ConnectivityManager.TYPE_WIFI, false);
		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, false);
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.run(100);
		assertEquals(-1, NetWorkBroadcastReceiver.isnet);

		// Mobile connected: isnet becomes 0 and networkType 2.
		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, true);
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.run(100);
		assertEquals(0, NetWorkBroadcastReceiver.isnet);
		assertEquals(2, NetWorkBroadcastReceiver.networkType);

		// Wi-Fi now connected too: networkType becomes 1.
		setNetwork(cm, ConnectivityManager.TYPE_WIFI, true);
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.run(100);
		assertEquals(1, NetWorkBroadcastReceiver.networkType);
	}

	/**
	 * Builds a NetworkInfo whose detailed state and state agree with connected, subtype 0, marked
	 * available, and registers it for that type.
	 */
	private static void setNetwork(ConnectivityManager cm, int type, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(type, info);
	}
}
