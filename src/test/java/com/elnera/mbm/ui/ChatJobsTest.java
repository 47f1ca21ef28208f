/*
 * Tests the app's chat from end to end: the app's MessageServer service holds a socket to the stub
 * chat server, and a Peer built by the test logs in there as the other user, writing and reading
 * one JSON object per line. A message travels from the Peer through the stub to the app's socket,
 * then to the main screen's counter, the chat list and the chat screen, and replies travel back
 * the same way. Helper loops wait on either side and run the app's looper between checks. start()
 * creates the service itself from the intent the app queued. State that lives past a test in this
 * JVM — open screens, the stub's daily chat allowance, the recorder flag and the service — is
 * reset after each test.
 */
package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.socket.MessageMinaServer;
import com.elnera.mbm.socket.MessageServer;
import com.elnera.mbm.ui.activity.BuyServiceUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.BootupUi;
import com.elnera.mbm.ui.activity.MessageUi;
import com.elnera.mbm.ui.fragment.MessageFragment;
import com.elnera.mbm.util.AudioRecorder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServers;

/** Chat: the service's socket, the chat list, the chat screen, sending and receiving, limits, notices. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/**
	 * app and service are set by start() and stay null in tests that never call it, which the
	 * cleanup checks for.
	 */
	private AppDriver app;
	private ServiceController<MessageServer> service;
	/**
	 * Created by users(). start() only creates them when me is still null, so a test can make them
	 * first and send offline messages before the app logs in.
	 */
	private JSONObject me, her;

	/**
	 * The device's recorder (this package's robolectric.properties): while a test sets empty, its
	 * stop fails as a device's does when nothing has been recorded yet.
	 */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * Static because Robolectric creates shadow instances itself, so a test can only reach
		 * this flag through the class. The cleanup resets it to false.
		 */
		static boolean empty;

		@Implementation
		@Override
		protected void stop() {
			// The RuntimeException imitates a device recorder's failing stop; otherwise the
			// shadow's own stop runs and moves its state on.
			if (empty) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	@Before
	public void servers() throws Exception {
		// Runs before every test so the chat port and the file URL the tests use are being served.
		StubServers.start();
	}

	@After
	public void stop() throws Exception {
		// close the screens, as the app's state (chat open, handlers) outlives a test in this JVM
		while (app != null && app.front() != null) {
			app.front().finish();
			app.run(20);
		}
		// limitedChat sets the allowance to 0; putting it back to 10 keeps later tests free of the
		// chat limit.
		StubServers.get().chat().dailyNewChats = 10;
		DeviceRecorder.empty = false;
		if (service != null) {
			service.destroy();
		}
	}

	/** The other user, logged in to the chat socket by the test with the same line protocol. */
	class Peer {
		/**
		 * lines is filled by the reader thread and drained by next(). LinkedBlockingQueue lets the
		 * two threads share it without further locking.
		 */
		final Socket socket;
		final OutputStream out;
		final BlockingQueue<JSONObject> lines = new LinkedBlockingQueue<JSONObject>();

		Peer(JSONObject user) throws Exception {
			// The no-argument constructor only connects, so a test can create the Peer before her
			// account exists and log in later.
			this();
			login(user);
		}

		Peer() throws Exception {
			socket = new Socket("127.0.0.1", StubServers.CHAT_PORT);
			out = socket.getOutputStream();
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.UTF_8));
			// Every line read is parsed as a JSONObject and queued. Any exception, whether the
			// socket closing or a line that is not JSON, ends the thread silently, after which
			// next() can only time out.
			Thread t = new Thread(() -> {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						lines.add(new JSONObject(line));
					}
				} catch (Exception e) {
				}
			});
			// A daemon thread never keeps the JVM running after the tests end.
			t.setDaemon(true);
			t.start();
		}

		void login(JSONObject user) throws Exception {
			// msgID 1 is the login line, carrying the account's userID and password.
			send(new JSONObject().put("msgID", 1).put("userID", user.getInt("userID")).put("pwd", user.getString("pwd")));
		}

		void send(JSONObject line) throws Exception {
			// JSONObject.toString escapes quotes, backslashes and newlines, so a message
			// containing "\n" still goes out as a single line.
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		void say(JSONObject to, int type, String msg) throws Exception {
			// msgID 2 sends a message to the given userID. The tests use type 1 for text, 2 for a
			// picture name and 3 for a voice file name.
			send(new JSONObject().put("msgID", 2).put("userID", to.getInt("userID")).put("type", type).put("msg", msg));
		}

		/** The next line of the given msgID (others are skipped), or fails. */
		JSONObject next(int msgID) throws Exception {
			// Waits up to 8 s, polling the queue for 50 ms and then running the app for 50 ms, so
			// the app can send what the peer waits for. Lines with another msgID are thrown away
			// and can't be found by a later call.
			long end = System.currentTimeMillis() + 8000;
			while (System.currentTimeMillis() < end) {
				JSONObject l = lines.poll(50, TimeUnit.MILLISECONDS);
				if (l != null && l.getInt("msgID") == msgID) {
					return l;
				}
				if (app != null) {
					app.run(50);
				}
			}
			throw new AssertionError("no line " + msgID);
		}
	}

	/** A new man chatting with a new woman. */
	private void users() throws Exception {
		me = Accounts.newUser("阿强", 1);
		her = Accounts.newUser("小美", 2);
	}

	/** Logs him in, opens the main screen and starts the chat service. */
	private MainUi start() throws Exception {
		if (me == null) {
			users();
		}
		app = new AppDriver();
		MainUi main = Accounts.start(app, me);
		// the app asks for MessageServer; Robolectric does not create started services: create it
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The app must have asked for MessageServer. create() runs only the service's onCreate,
		// and the test then waits until the stub sees the account online.
		assertEquals(MessageServer.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(MessageServer.class, started).create();
		waitOnline(me);
		return main;
	}

	private void waitOnline(JSONObject user) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		// The stub's online check is polled every 100 ms of app time for up to 8 s.
		while (!StubServers.get().chat().isOnline(user.getInt("userID")) && System.currentTimeMillis() < end) {
			app.run(100);
		}
		assertTrue("logged in on the chat socket", StubServers.get().chat().isOnline(user.getInt("userID")));
	}

	/** Runs the app until the view shows the text. */
	private void waitText(int id, String text) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			View v = app.front().findViewById(id);
			// The match is on equal text, not containment, so "1" does not match "12". On timeout
			// the front screen's views are dumped into the error.
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return;
			}
			app.run(100);
		}
		throw new AssertionError("no \"" + text + "\" in\n" + AppDriver.dump(app.front()));
	}

	/** The rows of the chat screen's list (header excluded), as their message views. */
	private TextView row(MessageUi chat, int index) {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		// Position 0 is the list's header, hence index + 1. Passing a null convertView builds a
		// fresh row from the adapter's current data, which need not be the view on screen.
		View row = list.getAdapter().getView(index + 1, null, list);
		return (TextView) row.findViewById(R.id.formclient_row_msg);
	}

	private MessageUi openChatFromList() throws Exception {
		app.click(R.id.msg_layout);
		ListView users = (ListView) app.front().findViewById(R.id.msgUserListView);
		long end = System.currentTimeMillis() + 8000;
		// The conversation list fills in after loading, so it is polled until it has an entry;
		// exactly one, with her name, is expected.
		while (users.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
			app.run(100);
		}
		assertEquals(1, users.getAdapter().getCount());
		View item = users.getAdapter().getView(0, null, users);
		assertEquals("小美", ((TextView) item.findViewById(R.id.name)).getText().toString());
		users.performItemClick(item, 0, 0);
		MessageUi chat = app.runUntil(MessageUi.class, 5000);
		assertNotNull(chat);
		return chat;
	}

	@Test
	public void textAndFacesBothWaysWithListAndReceipt() throws Exception {
		start();
		Peer peer = new Peer(her);
		// The text mixes a face code, quotes, a backslash and an emoji, to check that the line
		// protocol and the chat row carry them intact.
		String hello = "你好[白眼]，\"引号\" \\ 😁";
		peer.say(me, 1, hello);
		// counted on the main screen's message tab
		waitText(R.id.msg_count, "1");
		MessageUi chat = openChatFromList();
		// opening the chat sends the read receipt
		assertEquals(me.getInt("userID"), peer.next(4).getInt("userID"));
		TextView shown = row(chat, 0);
		// The emoji is shown as the code "[e]1f601[/e]" while the rest of the text stays as sent.
		// Two ImageSpans match the two face codes in the shown text.
		assertEquals(hello.replace("😁", "[e]1f601[/e]"), shown.getText().toString());
		Spanned spans = (Spanned) shown.getText();
		assertEquals(2, spans.getSpans(0, spans.length(), ImageSpan.class).length);
		// the reply, with a quote, backslash and newline, arrives as typed
		String reply = "收到\"好\"\\\n明天见[玫瑰]";
		((EditText) chat.findViewById(R.id.message)).setText(reply);
		app.click(R.id.rightBtn);
		JSONObject got = peer.next(2);
		assertEquals(reply, got.getString("msg"));
		assertEquals(me.getInt("userID"), got.getInt("userID"));
		// the face panel: 40 faces on two pages; a face goes into the text, a big face is sent at once
		app.click(R.id.switch_keyboard_btn);
		ViewGroup pages = (ViewGroup) chat.findViewById(R.id.ScrollLayoutTest);
		assertEquals(2, pages.getChildCount());
		GridView page = (GridView) pages.getChildAt(0);
		// Item 1 of the first face page puts its code "[卑鄙]" into the input field instead of
		// sending anything.
		page.performItemClick(null, 1, 1);
		assertEquals("[卑鄙]", ((EditText) chat.findViewById(R.id.message)).getText().toString());
		((RadioButton) chat.findViewById(R.id.secondFaceTab)).performClick();
		((GridView) pages.getChildAt(0)).performItemClick(null, 0, 0);
		assertEquals("[表情-美羊-冷酷]", peer.next(2).getString("msg"));
	}

	private int rows(MessageUi chat) {
		// One less than the adapter's count, because the header occupies position 0.
		return ((ListView) chat.findViewById(R.id.formclient_listview)).getAdapter().getCount() - 1;
	}

	private void waitRows(MessageUi chat, int n) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (rows(chat) != n && System.currentTimeMillis() < end) {
			app.run(100);
		}
		assertEquals(n, rows(chat));
	}

	/** The read label under the last row. */
	private String readState(MessageUi chat) {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		// With the header at position 0, the last message sits at position rows(chat). Six
		// messages make a count of 7, so the last row is at 6.
		return rowText(list.getAdapter().getView(rows(chat), null, list), R.id.isread);
	}

	@Test
	public void offlineMessagesBurstsAndReadReceipts() throws Exception {
		users();
		Peer peer = new Peer(her);
		// Both are sent before the app logs in, so the stub holds them until the app's socket
		// comes online.
		peer.say(me, 1, "离线一");
		peer.say(me, 1, "离线二");
		MainUi main = start();
		waitText(R.id.msg_count, "2");
		MessageUi chat = openChatFromList();
		waitRows(chat, 2);
		assertEquals("离线二", row(chat, 1).getText().toString());
		// Consumes the read receipt sent on opening the chat, so later next(4) calls can't pick it
		// up.
		peer.next(4);
		// read: the main screen's count goes
		assertEquals(View.GONE, main.findViewById(R.id.msg_count).getVisibility());
		// a burst while the chat is open: every message appears, in the order sent
		peer.say(me, 1, "一");
		peer.say(me, 1, "二");
		peer.say(me, 1, "三");
		waitRows(chat, 5);
		assertEquals("一", row(chat, 2).getText().toString());
		assertEquals("二", row(chat, 3).getText().toString());
		assertEquals("三", row(chat, 4).getText().toString());
		// my message is unread until her receipt comes
		((EditText) chat.findViewById(R.id.message)).setText("好的");
		app.click(R.id.rightBtn);
		peer.next(2);
		app.run(300);
		// My message shows as unread until the peer sends msgID 4 naming my userID.
		assertEquals("未读", readState(chat));
		peer.send(new JSONObject().put("msgID", 4).put("userID", me.getInt("userID")));
		long end = System.currentTimeMillis() + 5000;
		while (!"已读".equals(readState(chat)) && System.currentTimeMillis() < end) {
			app.run(100);
		}
		assertEquals("已读", readState(chat));
		// back in the chat list her row counts none
		chat.finish();
		app.run(300);
		// rowText yields "" when the counter is hidden, so this proves her row shows no unread
		// count.
		assertEquals("", rowText(userRow(0), R.id.unreadCount));
	}

	/** The row view of a message (index in the chat, header excluded), as the list builds it. */
	private View rowView(MessageUi chat, int index) {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		return list.getAdapter().getView(index + 1, null, list);
	}

	private void longPress(MessageUi chat, int index, int item) throws Exception {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		// Calls the list's long-click listener directly with the row's adapter position, then
		// picks the given entry of the menu dialog: 0 copies, 1 deletes, as the test that follows
		// uses them.
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(chat, index), index + 1, index + 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		app.run(100);
	}

	private void waitRowText(MessageUi chat, String text) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < rows(chat); i++) {
				if (text.equals(row(chat, i).getText().toString())) {
					return;
				}
			}
			app.run(100);
		}
		throw new AssertionError("no row \"" + text + "\"");
	}

	private void say(MessageUi chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.message)).setText(text);
		app.click(R.id.rightBtn);
	}

	@Test
	public void longPressCopiesAndDeletesAndFailedSendIsResent() throws Exception {
		start();
		Peer peer = new Peer(her);
		peer.say(me, 1, "复制我");
		peer.say(me, 1, "删掉我");
		waitText(R.id.msg_count, "2");
		MessageUi chat = openChatFromList();
		waitRows(chat, 2);
		longPress(chat, 0, 0);
		// The chat screen puts the copied text on the android.text clipboard, read back here.
		android.text.ClipboardManager cm = (android.text.ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("复制我", cm.getText().toString());
		longPress(chat, 1, 1);
		assertEquals(1, rows(chat));
		// The delete also removed the message from the local store, which pages 20 messages from
		// page 1 and now holds one.
		assertEquals(1, MessageInfoService.getInstance().getMsgAll(1, 20, her.getString("userID")).size());
		// the socket drops: the message fails and shows its error mark
		MessageMinaServer mina = MessageMinaServer.getInstance(chat);
		// Closes the client's socket session and waits until it is closed, so the next send finds
		// no connection.
		mina.session.closeNow().awaitUninterruptibly();
		say(chat, "重发我");
		long end = System.currentTimeMillis() + 5000;
		while (rowView(chat, 1).findViewById(R.id.sendPicError).getVisibility() != View.VISIBLE
				&& System.currentTimeMillis() < end) {
			app.run(100);
		}
		View error = rowView(chat, 1).findViewById(R.id.sendPicError);
		assertEquals(View.VISIBLE, error.getVisibility());
		// back on line (the service's check does this within 30 s), tap the mark and confirm
		mina.connect();
		waitOnline(me);
		// error comes from a row built by getView, but its click listener still acts. The confirm
		// dialog's OK resends the message, which the peer then receives.
		error.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		assertEquals("重发我", peer.next(2).getString("msg"));
	}

	/** A chat where the server's limit stops my next message to her: her greeting, then the 107 row. */
	private MessageUi limitedChat(int coins, Peer peer) throws Exception {
		// A daily allowance of 0 new chats makes the stub stop my first message to her. The coin
		// balance is set before login so the app sees it.
		users();
		me.put("currency", coins);
		StubServers.get().chat().dailyNewChats = 0;
		start();
		peer.login(her);
		peer.say(me, 1, "你好");
		waitText(R.id.msg_count, "1");
		MessageUi chat = openChatFromList();
		say(chat, "在吗");
		// Three rows: her greeting, my stopped message and the limit row carrying the pay buttons.
		waitRows(chat, 3);
		View pay = rowView(chat, 2).findViewById(R.id.payLayout);
		assertEquals(View.VISIBLE, pay.getVisibility());
		return chat;
	}

	@Test
	public void limitRowPaysTwentyCoinsToResendTheStoppedMessage() throws Exception {
		// The peer connects before limitedChat creates the users and logs in as her only after the
		// app is online.
		Peer peer = new Peer();
		MessageUi chat = limitedChat(30, peer);
		Button pay = (Button) rowView(chat, 2).findViewById(R.id.payCredit2);
		assertEquals("支付20美币", pay.getText().toString());
		pay.performClick();
		JSONObject got = peer.next(2);
		assertEquals("在吗", got.getString("msg"));
		// The server's record went from 30 coins to 10 after the 20-coin payment.
		assertEquals(10, me.getInt("currency"));
		app.run(200);
		// The limit row is gone after the paid resend, leaving two rows, and the input bar is
		// shown.
		assertEquals(2, rows(chat));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.msgButtomLayout).getVisibility());
	}

	@Test
	public void limitRowOffersVipAndVipLiftsTheLimit() throws Exception {
		Peer peer = new Peer();
		MessageUi chat = limitedChat(0, peer);
		rowView(chat, 2).findViewById(R.id.payCredit1).performClick();
		// the VIP purchase opens (its screen is another job's: taken off here)
		assertEquals(BuyServiceUi.class.getName(),
				shadowOf(chat).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Making her record VIP on the server lifts the limit: my next message goes through and a
		// row says the limit is lifted.
		me.put("vipType", 1);
		say(chat, "我是VIP了");
		assertEquals("我是VIP了", peer.next(2).getString("msg"));
		waitRowText(chat, "对方已解除聊天限制，可以继续聊天了");
	}

	private Notification waitNotification() throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 8000;
		// Waits for the first notification. Its content intent must open BootupUi with
		// isNotification set.
		while (shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
			app.run(100);
		}
		Notification n = shadowOf(nm).getNotification(0);
		assertNotNull("a notification", n);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BootupUi.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("isNotification", false));
		return n;
	}

	@Test
	public void messageInBackgroundNotifiesAndSecondLoginStopsTheSocket() throws Exception {
		start();
		Peer peer = new Peer(her);
		// The process is marked as in the background, so an incoming message turns into a
		// notification.
		LoginJobsTest.setImportance((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE),
				ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		peer.say(me, 1, "在忙吗");
		assertEquals("在忙吗", waitNotification().tickerText.toString());
		// the same account logs in elsewhere: the app is told (105), stops its socket and asks to log in again
		Peer elsewhere = new Peer(me);
		long end = System.currentTimeMillis() + 8000;
		// (the day's sign-in card may be showing already: wait for the dialog with a message)
		while ((ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.message) == null)
				&& System.currentTimeMillis() < end) {
			app.run(100);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d.findViewById(R.id.message));
		assertEquals("您的账号已在其他设备登录，请重新登录", ((TextView) d.findViewById(R.id.message)).getText().toString());
		app.run(1500);
		// The second login receives nothing during the 1.5 s the app runs.
		assertTrue(elsewhere.lines.isEmpty());
		assertTrue(!MessageMinaServer.getInstance(app.front()).isConnected());
	}

	@Test
	public void pushMessageNotifiesAndPushIdReachesTheServer() throws Exception {
		start();
		LoginJobsTest.setImportance((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE),
				ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		// A push message broadcast with the text the notification must carry.
		Intent push = new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", "有人给你送了礼物");
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		assertEquals("有人给你送了礼物", waitNotification().tickerText.toString());
		// A bind broadcast whose JSON content carries the push user id. The app sends it to the
		// server and then sets "IMEI" in the preferences named after my userID.
		Intent bind = new Intent("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "bind").putExtra(
				"content", "{\"response_params\":{\"appid\":\"1\",\"channel_id\":\"2\",\"user_id\":\"push-42\"}}"
						.getBytes(StandardCharsets.UTF_8));
		RuntimeEnvironment.getApplication().sendBroadcast(bind);
		android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
				me.getString("userID"), Context.MODE_PRIVATE);
		long end = System.currentTimeMillis() + 8000;
		while (!prefs.getBoolean("IMEI", false) && System.currentTimeMillis() < end) {
			app.run(100);
		}
		assertTrue("the server took the push id", prefs.getBoolean("IMEI", false));
	}

	@Test
	public void secondAccountAndAnyPasswordLogInToTheSocket() throws Exception {
		start();
		service.destroy();
		// The password holds a space, a quote, a brace and a comma, so the login line must escape
		// it to log in.
		JSONObject other = StubServers.get().register("o" + System.nanoTime() + "@test.example", "12 \"3},x", "阿明", 1);
		Accounts.saveLogin(other);
		// Built without an intent, the service reads the saved login, here the second account's.
		service = Robolectric.buildService(MessageServer.class).create();
		waitOnline(other);
	}

	private MessageFragment fragment(MessageUi chat) throws Exception {
		// The chat screen's fragment and its recorder sit in private fields, so they are read by
		// reflection; a renamed field makes this throw NoSuchFieldException.
		java.lang.reflect.Field f = MessageUi.class.getDeclaredField("messageFragment");
		f.setAccessible(true);
		return (MessageFragment) f.get(chat);
	}

	/** Holds the record button; returns the file the recorder writes. */
	private String holdRecord(MessageUi chat) throws Exception {
		View record = chat.findViewById(R.id.chat_torecord_btn);
		if (record.getVisibility() != View.VISIBLE) {
			// When the record button is hidden, the right button switches the input bar to voice
			// mode.
			app.click(R.id.rightBtn);
		}
		long t = SystemClock.uptimeMillis();
		// Holding the button down starts the recording and shows the recording dialog.
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return recorder(chat).path;
	}

	private AudioRecorder recorder(MessageUi chat) throws Exception {
		java.lang.reflect.Field f = MessageFragment.class.getDeclaredField("mr");
		f.setAccessible(true);
		return (AudioRecorder) f.get(fragment(chat));
	}

	private void release(MessageUi chat) {
		long t = SystemClock.uptimeMillis();
		// Lifting the finger ends the recording; the send shows on the peer side.
		chat.findViewById(R.id.chat_torecord_btn).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private MessageUi chatWithHer(String greeting) throws Exception {
		// External storage is marked as mounted before the app starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		Peer peer = new Peer(her);
		// Kept in a field so the tests can read the peer after this helper returns.
		this.peer = peer;
		peer.say(me, 1, greeting);
		waitText(R.id.msg_count, "1");
		MessageUi chat = openChatFromList();
		peer.next(4);
		return chat;
	}

	private Peer peer;

	@Test
	public void voiceIsRecordedSentAndHerVoiceDownloadsAndPlays() throws Exception {
		// the device's player knows the recording's length
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		MessageUi chat = chatWithHer("发个语音");
		String path = holdRecord(chat);
		FileOutputStream out = new FileOutputStream(path);
		// Writes an AMR header plus three bytes, nine bytes in all, into the file the recorder
		// writes, and the stub file store must then hold those nine bytes.
		out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
		out.close();
		app.run(1200);
		release(chat);
		JSONObject got = peer.next(2);
		assertEquals(3, got.getInt("type"));
		String name = got.getString("msg");
		// The sent name must have the form "<my userID>/mbmchat_…amr".
		assertTrue(name, name.startsWith(me.getInt("userID") + "/mbmchat_") && name.endsWith(".amr"));
		assertEquals(9, download(name).length);
		// her voice: downloaded, its length shown, played on a tap
		String hers = her.getInt("userID") + "/mbmchat_77_4.amr";
		// Her file is put on the stub file store before its name is sent, so the app's download
		// finds it.
		VideoJobsTest.upload("/mbmchat/" + hers, new byte[] { '#', '!', 'A', 'M', 'R', '\n', 9 });
		peer.say(me, 3, hers);
		waitRows(chat, 3);
		long end = System.currentTimeMillis() + 8000;
		// Waits until the app has saved her file under the image cache path, then runs 300 ms so
		// the row shows its length.
		while (!new File(com.elnera.mbm.util.FileUtil.getImageCachePath(), "mbmchat_77_4.amr").exists()
				&& System.currentTimeMillis() < end) {
			app.run(100);
		}
		app.run(300);
		View row = rowView(chat, 2);
		assertEquals("4秒", ((TextView) row.findViewById(R.id.voice_time)).getText().toString());
		row.findViewById(R.id.in_bg_layout).performClick();
		assertTrue(com.elnera.mbm.data.Constant.mediaPlayer.isPlaying());
	}

	@Test
	public void screenOffStopsTheRecording() throws Exception {
		MessageUi chat = chatWithHer("在吗");
		holdRecord(chat);
		Dialog recording = ShadowDialog.getLatestDialog();
		// The flag makes the recorder's stop throw. After the screen-off broadcast the dialog must
		// close, the short-recording toast show, and the recorder still reach RELEASED.
		DeviceRecorder.empty = true;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.run(200);
		assertTrue(!recording.isShowing());
		assertEquals("录音时间太短，请重录", ShadowToast.getTextOfLatestToast());
		// the recorder is let go although its stop failed
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder(chat).getRecorder()).getState());
	}

	private static byte[] download(String name) throws Exception {
		// Reads the whole file from the stub's file URL under /mbmchat/; an HTTP error status
		// makes getInputStream throw.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StubServers.FILE_URL + "/mbmchat/"
				+ name).openConnection();
		return c.getInputStream().readAllBytes();
	}

	@Test
	public void pictureFromGalleryIsUploadedSentAndHersOpensTheViewer() throws Exception {
		MessageUi chat = chatWithHer("发张照片");
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		// A 40 x 30 JPEG in the cache dir stands in for the picture picked from the gallery.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(pic);
		b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		app.click(R.id.chat_plus_btn);
		app.click(R.id.chat_pic_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.picView).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// The picked file's URI is handed back as the result of the gallery intent. The app
		// uploads the file, then sends its name as a type 2 message.
		shadowOf(chat).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		JSONObject got = peer.next(2);
		assertEquals(2, got.getInt("type"));
		assertTrue(download(got.getString("msg")).length > 0);
		// my row stops spinning once the upload is done
		app.run(300);
		assertEquals(View.GONE, rowView(chat, 1).findViewById(R.id.loading_image).getVisibility());
		assertEquals(View.GONE, rowView(chat, 1).findViewById(R.id.sendPicError).getVisibility());
		// her picture: loaded from the file store, a tap opens the viewer
		String hers = her.getInt("userID") + "/mbmchat_88.jpg";
		VideoJobsTest.upload("/mbmchat/" + hers, java.nio.file.Files.readAllBytes(pic.toPath()));
		peer.say(me, 2, hers);
		waitRows(chat, 3);
		long end = System.currentTimeMillis() + 8000;
		// The spinner on her picture row goes once the image has loaded, and only then is the
		// picture tapped.
		while (rowView(chat, 2).findViewById(R.id.loading_image).getVisibility() != View.GONE
				&& System.currentTimeMillis() < end) {
			app.run(100);
		}
		rowView(chat, 2).findViewById(R.id.picImage).performClick();
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(com.elnera.mbm.ui.activity.ShowImgUi.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the picture's name as the first entry of fileNameList.
		assertEquals(hers, viewer.getStringArrayListExtra("fileNameList").get(0));
	}

	private View userRow(int index) {
		ListView users = (ListView) app.front().findViewById(R.id.msgUserListView);
		// This list has no header, so index is the adapter position itself.
		return users.getAdapter().getView(index, null, users);
	}

	private String rowText(View row, int id) {
		TextView v = (TextView) row.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	@Test
	public void chatListCountsLiveAndDeleteModeRemovesChats() throws Exception {
		start();
		Peer peer = new Peer(her);
		peer.say(me, 1, "第一条");
		waitText(R.id.msg_count, "1");
		app.click(R.id.msg_layout);
		ListView users = (ListView) app.front().findViewById(R.id.msgUserListView);
		long end = System.currentTimeMillis() + 8000;
		while (users.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
			app.run(100);
		}
		assertEquals("1", rowText(userRow(0), R.id.unreadCount));
		// a new message while the list shows: her row counts it
		peer.say(me, 1, "第二条");
		end = System.currentTimeMillis() + 8000;
		while (!"2".equals(rowText(userRow(0), R.id.unreadCount)) && System.currentTimeMillis() < end) {
			app.run(100);
		}
		assertEquals("2", rowText(userRow(0), R.id.unreadCount));
		// delete mode: tick her row, delete, confirm
		app.click(R.id.baseEnter);
		users.performItemClick(userRow(0), 0, 0);
		app.click(R.id.baseEnter);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		app.run(300);
		// The conversation, its stored messages and the main screen's counter all go.
		assertEquals(0, users.getAdapter().getCount());
		assertEquals(0, MessageInfoService.getInstance().getMsgAll(1, 20, her.getString("userID")).size());
		assertEquals(View.GONE, app.front().findViewById(R.id.msg_count).getVisibility());
	}

	/** Drags the list down twice: the first scrolls it to the top, the second pulls to refresh. */
	private void pull(ListView list) throws Exception {
		// The list is measured and laid out at 480 x 800, so the touch handling has sizes to work
		// with.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Each drag goes down at y 0, moves to 10, then to 3000, and lifts at 3000.
		int[] ys = { 0, 10, 3000, 3000 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int drag = 0; drag < 2; drag++) {
			long t = SystemClock.uptimeMillis();
			for (int i = 0; i < ys.length; i++) {
				list.onTouchEvent(MotionEvent.obtain(t, t, actions[i], 5, ys[i], 0));
			}
		}
	}

	@Test
	public void historyPagesByTwentyAndSystemChatsHaveNoInputBar() throws Exception {
		users();
		Peer peer = new Peer(her);
		// Twenty-five messages held offline until the app logs in. The chat opens with the latest
		// 20, and one pull loads the other 5, making 25.
		for (int i = 1; i <= 25; i++) {
			peer.say(me, 1, "消息" + i);
		}
		start();
		waitText(R.id.msg_count, "25");
		MessageUi chat = openChatFromList();
		assertEquals(20, rows(chat));
		pull((ListView) chat.findViewById(R.id.formclient_listview));
		waitRows(chat, 25);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.msgButtomLayout).getVisibility());
		// a notice from a system account (id 100000 and below): read only
		StubServers.get().chat().push(me.getInt("userID"), new JSONObject().put("msgID", 108).put("userID", 10000)
				.put("type", 1).put("msg", "欢迎来到MBM").put("time", System.currentTimeMillis()));
		app.run(1000);
		com.elnera.mbm.model.User system = new com.elnera.mbm.model.User();
		system.setUserID(10000);
		system.setUname("系统消息");
		system.setMark(new String[0]);
		// Opens a second chat screen directly with a User for id 10000. It must have neither input
		// bar nor top layout, and it shows the one notice pushed above.
		chat.startActivity(new Intent(chat, MessageUi.class).putExtra("user", system));
		app.run(300);
		MessageUi notices = (MessageUi) app.front();
		assertTrue(notices != chat);
		assertEquals(View.GONE, notices.findViewById(R.id.msgButtomLayout).getVisibility());
		assertEquals(View.GONE, notices.findViewById(R.id.topLayout).getVisibility());
		waitRows(notices, 1);
		assertEquals("欢迎来到MBM", row(notices, 0).getText().toString());
	}
}
