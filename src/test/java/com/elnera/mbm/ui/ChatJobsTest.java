package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.socket.MessageServer;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.MessageUi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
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

	private AppDriver app;
	private ServiceController<MessageServer> service;
	private JSONObject me, her;

	@Before
	public void servers() throws Exception {
		StubServers.start();
	}

	@After
	public void stop() {
		if (service != null) {
			service.destroy();
		}
	}

	/** The other user, logged in to the chat socket by the test with the same line protocol. */
	static class Peer {
		final Socket socket;
		final OutputStream out;
		final BlockingQueue<JSONObject> lines = new LinkedBlockingQueue<JSONObject>();

		Peer(JSONObject user) throws Exception {
			socket = new Socket("127.0.0.1", StubServers.CHAT_PORT);
			out = socket.getOutputStream();
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.UTF_8));
			Thread t = new Thread(() -> {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						lines.add(new JSONObject(line));
					}
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			send(new JSONObject().put("msgID", 1).put("userID", user.getInt("userID")).put("pwd", user.getString("pwd")));
		}

		void send(JSONObject line) throws Exception {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		void say(JSONObject to, int type, String msg) throws Exception {
			send(new JSONObject().put("msgID", 2).put("userID", to.getInt("userID")).put("type", type).put("msg", msg));
		}

		/** The next line of the given msgID (others are skipped), or fails. */
		JSONObject next(int msgID) throws Exception {
			long end = System.currentTimeMillis() + 8000;
			JSONObject l;
			while ((l = lines.poll(Math.max(end - System.currentTimeMillis(), 1), TimeUnit.MILLISECONDS)) != null) {
				if (l.getInt("msgID") == msgID) {
					return l;
				}
			}
			throw new AssertionError("no line " + msgID);
		}
	}

	/** Logs in as a new man chatting with a new woman, opens the main screen and starts the chat service. */
	private MainUi start() throws Exception {
		me = Accounts.newUser("阿强", 1);
		her = Accounts.newUser("小美", 2);
		Accounts.saveLogin(me);
		app = new AppDriver();
		app.launch();
		MainUi main = app.runUntil(MainUi.class, 10000);
		assertNotNull(main);
		// the app asks for MessageServer; Robolectric does not create started services: create it
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessageServer.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(MessageServer.class, started).create();
		waitOnline(me);
		return main;
	}

	private void waitOnline(JSONObject user) throws Exception {
		long end = System.currentTimeMillis() + 8000;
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
		View row = list.getAdapter().getView(index + 1, null, list);
		return (TextView) row.findViewById(R.id.formclient_row_msg);
	}

	private MessageUi openChatFromList() throws Exception {
		app.click(R.id.msg_layout);
		ListView users = (ListView) app.front().findViewById(R.id.msgUserListView);
		long end = System.currentTimeMillis() + 8000;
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
		String hello = "你好[白眼]，\"引号\" \\ 😁";
		peer.say(me, 1, hello);
		// counted on the main screen's message tab
		waitText(R.id.msg_count, "1");
		MessageUi chat = openChatFromList();
		// opening the chat sends the read receipt
		assertEquals(me.getInt("userID"), peer.next(4).getInt("userID"));
		TextView shown = row(chat, 0);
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
	}
}
