/*
 * Checks, under Robolectric and against the stub servers, that a private video recorded in the app
 * reaches the other user and charges the right coins. openChat logs a user in, builds the message
 * service from the intent the login started, waits until the stub chat server lists the user
 * online, and opens the single conversation. Tests then call recordAndPublish, which fakes the
 * camera surface, touch-held recording and publishing. Each test then polls the app clock or the
 * stub server until the result shows. The app and service fields are set by openChat and the
 * service is destroyed in tearDown.
 */
package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.socket.MessageServer;
import com.elnera.mbm.ui.activity.MessageUi;
import com.elnera.mbm.ui.activity.RecordVideoUi;
import com.elnera.mbm.ui.activity.TicketUi;
import com.elnera.mbm.util.FileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import android.graphics.Bitmap;

import java.io.File;

import stubserver.StubServers;

/** Sending a private video from the chat. */
@RunWith(RobolectricTestRunner.class)
public class VideoSendTest {

	private AppDriver app;
	private ServiceController<MessageServer> service;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		// Set before any activity is built so that timers the app creates count in real time; it
		// is cleared in tearDown so later tests get the default.
		System.setProperty("robolectric.useRealCountDownTimer", "true");
		// Recording paths need external storage, so it is reported mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealCountDownTimer");
		// Only openChat sets service, so womanSendsFromProfileToHerFan leaves it null and the
		// destroy is skipped.
		if (service != null) {
			service.destroy();
		}
	}

	private MessageUi openChat(JSONObject me, JSONObject her) throws Exception {
		app = new AppDriver();
		Accounts.start(app, me);
		// Robolectric does not run a started service on its own, so the intent that Accounts.start
		// issued is taken from the shadow application and the service is built from it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(MessageServer.class, started).create();
		// Waits up to 100 rounds of 100 ms of app time for the service's chat login to reach the
		// stub server.
		for (int i = 0; i < 100 && !StubServers.get().chat().isOnline(me.getInt("userID")); i++) {
			app.run(100);
		}
		// One delivered message gives the otherwise empty conversation list a row to open.
		StubServers.get().chat().deliver(her.getInt("userID"), me.getInt("userID"), 1, "你好");
		app.click(R.id.msg_layout);
		ListView users = (ListView) app.front().findViewById(R.id.msgUserListView);
		for (int i = 0; i < 100 && users.getAdapter().getCount() == 0; i++) {
			app.run(100);
		}
		// Index 0 is the only conversation, the one just delivered.
		users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
		MessageUi chat = app.runUntil(MessageUi.class, 20000);
		assertNotNull(chat);
		return chat;
	}

	/** A man with 300 coins records a video in the chat; it is uploaded, sent, and 100 coins are taken. */
	@Test
	public void manSendsPrivateVideoFromChat() throws Exception {
		JSONObject me = Accounts.newUser("阿强", 1), her = Accounts.newUser("小美", 2);
		me.put("currency", 300);
		VideoJobsTest.addCameras();
		MessageUi chat = openChat(me, her);
		app.click(R.id.videoBtn);
		ProfileJobsTest.ok();
		// One part held for 3500 ms of app time.
		recordAndPublish(app, 1, 3500);
		assertTrue(app.runUntil(MessageUi.class, 20000) == chat);
		// Polls up to 200 times 100 ms while the balance is still 300. The loop reads me directly,
		// so it sees the server's deduction.
		for (int i = 0; i < 200 && me.getInt("currency") == 300; i++) {
			app.run(100);
		}
		// Extra time lets the app pick up the new balance before the app-side check.
		app.run(500);
		// 300 coins minus the 100 a private video costs leaves 200.
		assertEquals(200, me.getInt("currency"));
		assertEquals(200, MbmApplication.getInstance().getUser_2().getCurrency());
		// the video row in the chat
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		// The video message is the newest, so it is the last row.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("我给你发了一段专属秀", ((TextView) row.findViewById(R.id.formclient_row_msg)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.videoPlayIcon).getVisibility());
	}

	/** A man with too few coins is sent to buy coins (TicketUi). */
	@Test
	public void manWithoutCoinsGoesToTicket() throws Exception {
		JSONObject me = Accounts.newUser("穷小子", 1), her = Accounts.newUser("小丽", 2);
		openChat(me, her);
		app.click(R.id.videoBtn);
		ProfileJobsTest.ok();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TicketUi.class.getName(), next.getComponent().getClassName());
	}

	/** A woman receives a man's private video in the chat and plays it from there. */
	@Test
	public void receivedVideoPlaysFromChat() throws Exception {
		JSONObject me = Accounts.newUser("小芳", 2), him = Accounts.newUser("大伟", 1);
		int hisID = him.getInt("userID");
		him.put("currency", 100);
		byte[] mp4 = VideoJobsTest.sampleMp4();
		// what his app does after recording: upload video and cover, then sendvideo
		VideoJobsTest.upload("/mbmchat/" + hisID + "/mbmchat_9.mp4", mp4);
		VideoJobsTest.upload("/mbmchat/" + hisID + "/mbmchat_9.jpg", LimitShowJobsTest.jpeg());
		MessageUi chat = openChat(me, him);
		// Acts as him, as his app would after the two uploads; code 0 means the stub accepted the
		// send.
		assertEquals(0, VideoJobsTest.callAs(him, "/mbm/share/sendvideo/" + me.getInt("userID") + "/mbmchat_9.jpg/mbmchat_9.mp4").getInt("code"));
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		// The video row is expected at index 2, so this waits until the list has at least three
		// rows.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
			app.run(100);
		}
		View row = list.getAdapter().getView(2, null, list);
		// The cover must finish loading before the click on picImage opens the player.
		for (int i = 0; i < 100 && row.findViewById(R.id.loading_image).getVisibility() == View.VISIBLE; i++) {
			app.run(100);
		}
		row.findViewById(R.id.picImage).performClick();
		com.elnera.mbm.ui.activity.PlayVideoUi play = app.runUntil(com.elnera.mbm.ui.activity.PlayVideoUi.class, 20000);
		assertNotNull(play);
		// The URL is his id and file name, without the "/mbmchat/" prefix used for the upload.
		assertEquals(hisID + "/mbmchat_9.mp4", play.getIntent().getStringExtra("videoUrl"));
	}

	/** Records in RecordVideoUi (parts of ms each) and publishes; returns to the screen that asked. */
	static void recordAndPublish(AppDriver app, int parts, int ms) throws Exception {
		RecordVideoUi rec = app.runUntil(RecordVideoUi.class, 20000);
		assertNotNull(rec);
		ViewGroup preview = (ViewGroup) rec.findViewById(R.id.recordPreviewView);
		// The recorder screen needs its preview surface before any touch starts a part.
		VideoJobsTest.surfaceCreated(preview);
		for (int part = 0; part < parts; part++) {
			// A part is recorded while the touch is held; recorderWrites supplies the file the
			// recorder would have written before the touch ends.
			VideoJobsTest.touch(preview, MotionEvent.ACTION_DOWN);
			app.run(ms);
			VideoJobsTest.recorderWrites(rec, preview);
			VideoJobsTest.touch(preview, MotionEvent.ACTION_UP);
			app.run(300);
		}
		File merged = new File(FileUtil.getVideoRecordPath(), "merged.mp4");
		// Registers a 480 by 480 frame for the merged file, so reading a cover frame from it
		// returns a bitmap.
		ShadowMediaMetadataRetriever.addFrame(merged.getAbsolutePath(), 0, Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		app.click(R.id.nextBtn);
		VideoView video = (VideoView) rec.findViewById(R.id.videoView);
		// Publishing is offered once the VideoView shows the merged clip.
		for (int i = 0; i < 200 && video.getVisibility() != View.VISIBLE; i++) {
			app.run(100);
		}
		app.click(R.id.publicVideoBtn);
	}

	/** A woman sends for free from the profile of a man who follows her; he gets it in his videos. */
	@Test
	public void womanSendsFromProfileToHerFan() throws Exception {
		JSONObject him = Accounts.newUser("粉丝男", 1);
		JSONObject me = Accounts.newUser("女主播", 2);
		// Makes him a follower of her, so her newest profile, checked at the next assert, is his.
		StubServers.get().store().follows.put(him.getInt("userID"), new java.util.HashSet<Integer>(
				java.util.Arrays.asList(me.getInt("userID"))));
		VideoJobsTest.addCameras();
		app = new AppDriver();
		com.elnera.mbm.ui.activity.DetailUi detail = ProfileJobsTest.openNewest(app, me);
		assertEquals(him.getInt("userID"), detail.getIntent().getIntExtra("userID", 0));
		app.click(R.id.privateVideoView);
		recordAndPublish(app, 1, 3500);
		assertTrue(app.runUntil(com.elnera.mbm.ui.activity.DetailUi.class, 20000) == detail);
		JSONObject got = null;
		// Queries his received videos as him, up to 200 times; got keeps the last answer.
		for (int i = 0; i < 200; i++) {
			got = VideoJobsTest.callAs(him, "/mbm/share/queryvideo/" + him.getInt("userID") + "/1");
			if (got.getJSONArray("videos").length() > 0) {
				break;
			}
			app.run(100);
		}
		JSONObject v = got.getJSONArray("videos").getJSONObject(0);
		assertEquals(me.getInt("userID"), v.getInt("fromUserID"));
		assertTrue(v.getString("video").endsWith(".mp4"));
		app.run(500);
		// The send ends with a success dialog, the latest one shown.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("专属秀发送成功", ((TextView) d.findViewById(R.id.message)).getText().toString());
	}
}
