/*
 * Covers recording, playback downloads, the private video list and uploading, all through a
 * logged-in app against the test servers. sampleMp4 builds a small valid MP4 with mp4parser; it is
 * written where the recorder's output should be and uploaded as stored videos, so merged or
 * downloaded files can be checked sample by sample or byte for byte. Shared helpers talk to the
 * servers directly: upload PUTs files into the file store (the profile tests use it too) and
 * callAs logs a user in and calls the REST server. network sets the connection type that decides
 * whether the player asks first. setUp turns on a JVM-wide property that tearDown clears again.
 */
package com.elnera.mbm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.dao.DownloadDao;
import com.elnera.mbm.methods.RecordingManager;
import com.elnera.mbm.methods.VideoUploadHelper;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.activity.PlayVideoUi;
import com.elnera.mbm.ui.activity.PrivateVideoListUi;
import com.elnera.mbm.ui.activity.RecordVideoUi;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.HttpUtil;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServers;

/** Record a private video, play a video, list private videos, send one. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

	/**
	 * Samples in each recorded part; the merged video of two parts must hold 2 * FRAMES.
	 */
	static final int FRAMES = 15;

	/** A small MP4 file holding one video track of FRAMES samples at 15 per second. */
	static byte[] sampleMp4() throws IOException {
		// With timescale 15 and each sample lasting one tick, the 15 samples make one second of
		// video; every sample has six bytes, differing only in the last, which holds its index.
		Movie movie = new Movie();
		movie.addTrack(new AbstractTrack("camera") {
			final TrackMetaData meta = new TrackMetaData();
			final SampleDescriptionBox stsd = new SampleDescriptionBox();
			{
				meta.setTimescale(15);
				meta.setWidth(640);
				meta.setHeight(480);
				// A 640x480 visual sample entry that matches the track metadata, so the file
				// describes one video track.
				VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
				avc1.setWidth(640);
				avc1.setHeight(480);
				stsd.addBox(avc1);
			}

			public SampleDescriptionBox getSampleDescriptionBox() {
				return stsd;
			}

			public long[] getSampleDurations() {
				// Every sample lasts one tick: 15 samples at 15 ticks per second give one second.
				long[] d = new long[FRAMES];
				java.util.Arrays.fill(d, 1);
				return d;
			}

			public TrackMetaData getTrackMetaData() {
				return meta;
			}

			public String getHandler() {
				return "vide";
			}

			public List<Sample> getSamples() {
				List<Sample> list = new ArrayList<Sample>();
				for (int i = 0; i < FRAMES; i++) {
					list.add(new SampleImpl(ByteBuffer.wrap(new byte[] { 0, 0, 0, 2, 9, (byte) i })));
				}
				return list;
			}

			public void close() {
			}
		});
		// DefaultMp4Builder lays out the file's boxes; writing the container into a byte stream
		// gives the whole file in memory.
		Container mp4 = new DefaultMp4Builder().build(movie);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mp4.writeContainer(Channels.newChannel(out));
		return out.toByteArray();
	}

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		// Set before each test and cleared in tearDown, because system properties are global to
		// the JVM and would otherwise reach other test classes.
		System.setProperty("robolectric.useRealCountDownTimer", "true");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealCountDownTimer");
	}

	/** Starts the app logged in as a new user and returns the driver with the main screen in front. */
	static AppDriver loggedIn(JSONObject user) throws Exception {
		// Accounts.start logs the user in and brings up the main screen; callers use the driver's
		// front() rather than the screen it returns.
		AppDriver app = new AppDriver();
		Accounts.start(app, user);
		return app;
	}

	static void touch(View v, int action) {
		// Down time and event time are both now, at point (10, 10) of the view; the recording
		// tests press and release the preview this way.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The camera preview's surface appears on the screen (the device's part). */
	static void surfaceCreated(ViewGroup preview) {
		// The preview container's first child is the camera's SurfaceView; its callbacks are
		// copied before the loop so the loop is unaffected if a callback changes the holder's
		// list.
		SurfaceView surface = (SurfaceView) preview.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			cb.surfaceCreated(holder);
		}
	}

	/**
	 * The device's part while a part is recorded: the recorder writes a real MP4 into its output
	 * file (Robolectric's recorder writes nothing).
	 */
	static void recorderWrites(RecordVideoUi ui, ViewGroup preview) throws Exception {
		// Reads RecordingManager's private mediaRecorder by reflection, from the instance
		// getInstance gives for this screen and preview, and writes sampleMp4 to the path that
		// recorder was given; the test calls it between touch down and up, while a part is being
		// recorded.
		Field field = RecordingManager.class.getDeclaredField("mediaRecorder");
		field.setAccessible(true);
		MediaRecorder recorder = (MediaRecorder) field.get(RecordingManager.getInstance(ui, (FrameLayout) preview));
		Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), sampleMp4());
	}

	static void addCameras() {
		// Back camera at orientation 90 and front at 270; the test switches to the front one,
		// which is why the merged track must carry ROTATE_270.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}

	/** The time shown is the recorded time on the bar, in seconds and hundredths. */
	static void timeShown(RecordVideoUi ui) {
		// The bar's progress is in milliseconds; for 3700 ms the text must be "03:70" (3700 / 1000
		// = 3, 3700 % 1000 / 10 = 70).
		int ms = ((ProgressBar) ui.findViewById(R.id.progressBar)).getProgress();
		assertEquals(String.format("%02d:%02d", ms / 1000, ms % 1000 / 10),
				((TextView) ui.findViewById(R.id.timeText)).getText().toString());
	}

	/**
	 * Records two parts with the front camera (Next only after 3 s in all), then the parts are
	 * cropped and merged into one video, previewed, and "publish" returns it with its snapshot.
	 */
	@Test
	public void recordTwoPartsMergeAndPublish() throws Exception {
		addCameras();
		AppDriver app = loggedIn(Accounts.newUser("录像者", 2));
		// The recording screen is started with a longest recording time of 15500 given as an
		// extra.
		app.front().startActivity(new Intent(app.front(), RecordVideoUi.class).putExtra("maxRecordTime", 15500));
		RecordVideoUi ui = app.runUntil(RecordVideoUi.class, 20000);
		assertNotNull(ui);
		ViewGroup preview = (ViewGroup) ui.findViewById(R.id.recordPreviewView);
		surfaceCreated(preview);
		View next = ui.findViewById(R.id.nextBtn);
		View switchCamera = ui.findViewById(R.id.switchCameraBtn);
		assertEquals(View.VISIBLE, switchCamera.getVisibility());
		// Switches to the front camera before anything is recorded.
		app.click(R.id.switchCameraBtn);

		touch(preview, MotionEvent.ACTION_DOWN);
		// The first part is held about 1.5 s, under the 3 s needed for Next; the second adds about
		// 2.2 s, bringing the total past 3 s.
		app.run(1500);
		recorderWrites(ui, preview);
		touch(preview, MotionEvent.ACTION_UP);
		app.run(300);
		assertEquals("Next only after 3 s", View.GONE, next.getVisibility());
		timeShown(ui);
		touch(preview, MotionEvent.ACTION_DOWN);
		app.run(2200);
		recorderWrites(ui, preview);
		touch(preview, MotionEvent.ACTION_UP);
		app.run(300);
		assertEquals(View.VISIBLE, next.getVisibility());
		timeShown(ui);

		File dir = FileUtil.getVideoRecordPath();
		File merged = new File(dir, "merged.mp4");
		// Robolectric's metadata retriever gives frames only for registered paths, so a square
		// 480x480 frame is registered for merged.mp4 at time 0 before it exists, letting the app
		// take the snapshot it returns.
		ShadowMediaMetadataRetriever.addFrame(merged.getAbsolutePath(), 0,
				Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		app.click(R.id.nextBtn);
		VideoView video = (VideoView) ui.findViewById(R.id.videoView);
		// Polls up to 200 steps of 100 ms until the video view shows, since the crop and merge
		// must finish first.
		for (int i = 0; i < 200 && video.getVisibility() != View.VISIBLE; i++) {
			app.run(100);
		}

		// one square video made of both parts, turned as the front camera sees
		assertTrue(merged.exists());
		Movie movie = MovieCreator.build(merged.getAbsolutePath());
		assertEquals(1, movie.getTracks().size());
		Track track = movie.getTracks().get(0);
		// Both parts' samples, 2 * 15 = 30, are in the one track.
		assertEquals(2 * FRAMES, track.getSamples().size());
		assertEquals(Matrix.ROTATE_270, track.getTrackMetaData().getMatrix());
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(merged.getAbsolutePath(), shadowOf(video).getVideoPath());
		assertEquals(View.VISIBLE, ui.findViewById(R.id.playVideoBottomLayout).getVisibility());

		app.click(R.id.publicVideoBtn);
		// Publishing closes the screen with RESULT_OK and the paths of the merged video and its
		// snapshot.
		assertTrue(ui.isFinishing());
		Intent result = shadowOf(ui).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(ui).getResultCode());
		assertEquals(merged.getAbsolutePath(), result.getStringExtra("videoPath"));
		File snapshot = new File(result.getStringExtra("videoImagePath"));
		assertTrue(snapshot.length() > 0);
	}

	/** Puts a file into the file store as an upload does. */
	static void upload(String path, byte[] data) throws Exception {
		// PUTs the bytes to the file store URL with an "OSS <key id>:test" Authorization header;
		// any response other than 200 fails the calling test.
		HttpURLConnection c = (HttpURLConnection) new URL(StubServers.FILE_URL + path).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "OSS " + StubServers.KEY_ID + ":test");
		c.getOutputStream().write(data);
		assertEquals(200, c.getResponseCode());
	}

	static void network(int type) {
		// Sets the shadow connectivity manager's active network to a connected one of the given
		// type, mobile or Wi-Fi, which the player reads before downloading.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	static PlayVideoUi play(AppDriver app, String videoUrl) throws Exception {
		app.front().startActivity(new Intent(app.front(), PlayVideoUi.class).putExtra("videoUrl", videoUrl));
		return app.runUntil(PlayVideoUi.class, 20000);
	}

	/**
	 * A stored video on a mobile network: the app asks first ("don't ask again" ticked), downloads
	 * it in ranged parts and plays the whole file; the next one is not asked about; a local file
	 * plays at once.
	 */
	@Test
	public void playStoredVideoAfterMobileNetworkQuestion() throws Exception {
		JSONObject sender = Accounts.newUser("发送者", 2);
		int from = sender.getInt("userID");
		byte[] mp4 = sampleMp4();
		upload("/mbmchat/" + from + "/mbmchat_701.mp4", mp4);
		upload("/mbmchat/" + from + "/mbmchat_702.mp4", mp4);
		AppDriver app = loggedIn(Accounts.newUser("观看者", 1));
		network(ConnectivityManager.TYPE_MOBILE);

		PlayVideoUi ui = play(app, from + "/mbmchat_701.mp4");
		// On a mobile network the player must show an alert before downloading.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("asks on a mobile network", ask);
		VideoView video = (VideoView) ui.findViewById(R.id.videoView);
		((CheckBox) ask.findViewById(R.id.checkBox)).setChecked(true);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Where the finished download of this key lands; the loop waits up to 300 steps of 100 ms
		// until the video view has been given a path.
		File done = FileUtil.getVideoFinishFile(from + "/mbmchat_701.mp4");
		for (int i = 0; i < 300 && shadowOf(video).getVideoPath() == null; i++) {
			app.run(100);
		}
		assertEquals(done.getAbsolutePath(), shadowOf(video).getVideoPath());
		assertEquals(View.VISIBLE, video.getVisibility());
		// The downloaded file must equal the uploaded bytes exactly, so the ranged parts were
		// joined in order with nothing lost.
		assertArrayEquals(mp4, Files.readAllBytes(done.toPath()));
		ui.finish();
		app.run(100);

		// Cleared, so a null latest alert below proves that no new dialog was shown.
		ShadowAlertDialog.reset();
		ui = play(app, from + "/mbmchat_702.mp4");
		assertNull("not asked again", ShadowAlertDialog.getLatestAlertDialog());
		video = (VideoView) ui.findViewById(R.id.videoView);
		for (int i = 0; i < 300 && shadowOf(video).getVideoPath() == null; i++) {
			app.run(100);
		}
		assertArrayEquals(mp4, Files.readAllBytes(FileUtil.getVideoFinishFile(from + "/mbmchat_702.mp4").toPath()));
		ui.finish();
		app.run(100);

		ui = play(app, "file://" + done.getAbsolutePath());
		assertEquals(done.getAbsolutePath(), shadowOf((VideoView) ui.findViewById(R.id.videoView)).getVideoPath());
	}

	/**
	 * A download cut off earlier goes on from what it kept: only the parts it lacks are asked
	 * for, and the whole file plays.
	 */
	@Test
	public void cutOffDownloadGoesOnFromWhatItKept() throws Exception {
		JSONObject sender = Accounts.newUser("发送者", 2);
		final String name = sender.getInt("userID") + "/mbmchat_703.mp4";
		byte[] mp4 = sampleMp4();
		upload("/mbmchat/" + name, mp4);
		AppDriver app = loggedIn(Accounts.newUser("观看者", 1));
		network(ConnectivityManager.TYPE_WIFI);
		// what the cut-off download left: its first quarter written and recorded
		int block = (mp4.length + 3) / 4;
		Files.write(FileUtil.getVideoTempFile(name).toPath(), Arrays.copyOf(mp4, block));
		// Part number to bytes already written: part 1 is complete, parts 2 to 4 have nothing;
		// saved under the same download URL the app uses for this key.
		Map<Integer, Integer> kept = new HashMap<Integer, Integer>();
		kept.put(1, block);
		kept.put(2, 0);
		kept.put(3, 0);
		kept.put(4, 0);
		DownloadDao.getInstance().saveDownloadFileInfo(HttpUtil.getFileDownloadUrl(name), kept);
		// URLConnection asks the default ProxySelector for each connection, so this one records
		// every request for this file without changing it (NO_PROXY); the old selector is restored
		// in the finally block so later tests are unaffected.
		final List<URI> asked = new CopyOnWriteArrayList<URI>();
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (uri.getPath().endsWith(name)) {
					asked.add(uri);
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			VideoView video = (VideoView) play(app, name).findViewById(R.id.videoView);
			for (int i = 0; i < 300 && shadowOf(video).getVideoPath() == null; i++) {
				app.run(100);
			}
		} finally {
			ProxySelector.setDefault(direct);
		}
		assertArrayEquals(mp4, Files.readAllBytes(FileUtil.getVideoFinishFile(name).toPath()));
		// its size, then the three parts it lacked
		assertEquals(asked.toString(), 4, asked.size());
	}

	/** A call to the replacement server as the given user would make it (login, then the call). */
	static JSONObject callAs(JSONObject user, String path) throws Exception {
		// Logs in with email and password in the path, keeps only the name=value part before the
		// first ";" of Set-Cookie, sends it as the Cookie of the call, and returns the answer
		// decoded as UTF-8 JSON.
		String base = "http://user.server.example:" + StubServers.REST_PORT;
		HttpURLConnection login = (HttpURLConnection) new URL(base + "/mbm/user/login/" + user.getString("email") + "/"
				+ user.getString("pwd")).openConnection();
		assertEquals(200, login.getResponseCode());
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestProperty("Cookie", cookie);
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/**
	 * The account tab's private videos: the owner sees the videos sent to him, with their senders,
	 * and plays one; another user's list shows blurred covers that do not open.
	 */
	@Test
	public void privateVideosPlayForOwnerOnly() throws Exception {
		JSONObject sender = Accounts.newUser("送视频的人", 1);
		JSONObject owner = Accounts.newUser("收视频的人", 1);
		JSONObject other = Accounts.newUser("别人", 2);
		// The sender is given currency 300 before sending; each send below must answer code 0.
		sender.put("currency", 300);
		int from = sender.getInt("userID");
		// Two videos go to the owner, one to the other user.
		assertEquals(0, callAs(sender, "/mbm/share/sendvideo/" + owner.getInt("userID") + "/mbmchat_1.jpg/mbmchat_1.mp4")
				.getInt("code"));
		assertEquals(0, callAs(sender, "/mbm/share/sendvideo/" + owner.getInt("userID") + "/mbmchat_2.jpg/mbmchat_2.mp4")
				.getInt("code"));
		assertEquals(0, callAs(sender, "/mbm/share/sendvideo/" + other.getInt("userID") + "/mbmchat_3.jpg/mbmchat_3.mp4")
				.getInt("code"));

		AppDriver app = loggedIn(owner);
		app.front().startActivity(new Intent(app.front(), PrivateVideoListUi.class)
				.putExtra("userId", owner.getInt("userID")).putExtra("userName", owner.getString("uname")));
		PrivateVideoListUi ui = app.runUntil(PrivateVideoListUi.class, 20000);
		ListView list = (ListView) ui.findViewById(R.id.listView);
		// Header rows come first in the adapter, so item counts and positions are offset by this
		// number.
		int header = list.getHeaderViewsCount();
		for (int i = 0; i < 200 && list.getAdapter().getCount() - header < 2; i++) {
			app.run(100);
		}
		assertEquals(2, list.getAdapter().getCount() - header);
		assertEquals("我的专属秀", ((TextView) ui.findViewById(R.id.showHead)).getText().toString());
		// The first row after the headers is the newest video, mbmchat_2, whose sender's name it
		// shows.
		View row = list.getAdapter().getView(header, null, list);
		assertEquals("送视频的人", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// For the owner the centre icon is the play icon.
		assertEquals(R.drawable.video_play_icon,
				shadowOf(((ImageView) row.findViewById(R.id.centerIconImageView)).getDrawable()).getCreatedFromResId());
		// the newest first
		list.performItemClick(row, header, header);
		PlayVideoUi play = app.runUntil(PlayVideoUi.class, 20000);
		assertNotNull(play);
		assertEquals(from + "/mbmchat_2.mp4", play.getIntent().getStringExtra("videoUrl"));
		play.finish();
		app.run(200);

		// another user's videos: blurred covers with the lock icon, nothing opens
		app.front().startActivity(new Intent(app.front(), PrivateVideoListUi.class)
				.putExtra("userId", other.getInt("userID")).putExtra("userName", other.getString("uname")));
		ui = app.runUntil(PrivateVideoListUi.class, 20000);
		list = (ListView) ui.findViewById(R.id.listView);
		for (int i = 0; i < 200 && list.getAdapter().getCount() - header < 1; i++) {
			app.run(100);
		}
		assertEquals(1, list.getAdapter().getCount() - header);
		assertEquals("别人的专属秀", ((TextView) ui.findViewById(R.id.showHead)).getText().toString());
		row = list.getAdapter().getView(header, null, list);
		// For another user's list the centre icon is a different resource, and clicking the row
		// leaves the list in front.
		assertEquals(R.drawable.video_center_icon,
				shadowOf(((ImageView) row.findViewById(R.id.centerIconImageView)).getDrawable()).getCreatedFromResId());
		list.performItemClick(row, header, header);
		app.run(300);
		assertTrue(app.front() == ui);
	}

	/**
	 * Sending a private video first uploads the recorded video, then its cover, to the chat
	 * bucket under the sender's id (the names sendvideo then carries); the sender keeps the video
	 * where a download of it would land, so it plays without downloading.
	 */
	@Test
	public void uploadGivesVideoThenCoverUnderSendersId() throws Exception {
		// Uploads a local video and cover through VideoUploadHelper into the chat bucket; the
		// listener is told once per file, type 0 for the video then type 1 for the cover.
		JSONObject me = Accounts.newUser("上传者", 2);
		AppDriver app = loggedIn(me);
		byte[] mp4 = sampleMp4();
		File video = new File(FileUtil.getVideoRecordPath(), "merged.mp4");
		File cover = new File(FileUtil.getVideoRecordPath(), "snapshot.jpg");
		Files.write(video.toPath(), mp4);
		// A short cover file; only its upload is checked, not its content.
		Files.write(cover.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		final List<String> results = new ArrayList<String>();
		new VideoUploadHelper().uploadFile(video.getPath(), cover.getPath(), MbmApplication.getInstance().getS3ChatBucket(),
				new VideoUploadHelper.OnUploadStateListener() {
					public void uploadResult(boolean isSuccess, String path, int type) {
						results.add(type + " " + isSuccess + " " + path);
					}
				});
		// Waits up to 200 steps of 100 ms for both results.
		for (int i = 0; i < 200 && results.size() < 2; i++) {
			app.run(100);
		}
		assertEquals(2, results.size());
		assertTrue(results.get(0), results.get(0).matches("0 true mbmchat_\\d+\\.mp4"));
		assertTrue(results.get(1), results.get(1).matches("1 true mbmchat_\\d+\\.jpg"));
		// substring(7) drops the leading "0 true " (seven characters), leaving the video's name;
		// the key is "<uid>/<name>".
		String key = me.getInt("userID") + "/" + results.get(0).substring(7);
		HttpURLConnection c = (HttpURLConnection) new URL(StubServers.FILE_URL + "/mbmchat/" + key).openConnection();
		assertArrayEquals(mp4, c.getInputStream().readAllBytes());
		// The sender's copy sits where a download of that key would land, so playing it needs no
		// download.
		assertTrue(FileUtil.isVideoExist(key));
	}
}
