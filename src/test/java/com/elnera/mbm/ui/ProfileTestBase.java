package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.ui.activity.CropImgUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.MainUi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServers;

/**
 * What the photo and profile-editing tests share: a logged-in start, the own profile, picture
 * files as a gallery gives them, the replacement server's photos and files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProfileTestBase {

	protected AppDriver app;
	protected JSONObject user;

	@Before
	public void servers() throws Exception {
		StubServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A picture in the file store under the user, listed as an approved photo; returns its name. */
	static String seedPhoto(JSONObject u, int w, int h) throws Exception {
		String name = StubServers.BUCKET + "_" + Math.abs((int) System.nanoTime()) + ".jpg";
		putFile(u.getInt("userID") + "/" + name, w, h);
		u.getJSONArray("photo").put(name);
		if (!u.has("photoList")) {
			u.put("photoList", new JSONArray());
		}
		u.getJSONArray("photoList").put(name);
		return name;
	}

	/** Stores a JPEG picture in the file store as the app's upload does. */
	static void putFile(String key, int w, int h) throws Exception {
		VideoJobsTest.upload("/" + StubServers.BUCKET + "/" + key, readAll(new File(pictureFile(w, h).getPath())));
	}

	static byte[] readAll(File f) throws Exception {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	/** Sends a touch event to the view, at the given point of it. */
	static void touch(View v, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap: down and up at once. */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(v, t, t + 50, MotionEvent.ACTION_UP, x, y);
	}

	/** Logs a new user in and opens the main screen. */
	protected MainUi login(String uname, int sex) throws Exception {
		return login(Accounts.newUser(uname, sex));
	}

	protected MainUi login(JSONObject u) throws Exception {
		user = u;
		app = new AppDriver();
		return Accounts.start(app, user);
	}

	/** Opens the own profile as the account tab's photo does. */
	protected DetailUi openOwnProfile(Activity from) throws Exception {
		from.startActivityForResult(new Intent(from, DetailUi.class).putExtra("userID", user.getInt("userID"))
				.putExtra("uname", user.getString("uname")), 3);
		DetailUi detail = app.runUntil(DetailUi.class, 5000);
		assertNotNull("DetailUi in front", detail);
		app.run(800);
		return detail;
	}

	/** A JPEG picture file of the given size, as the gallery would hand back. */
	static Uri pictureFile(int w, int h) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 60, 90));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + System.nanoTime() + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return Uri.fromFile(file);
	}

	/**
	 * In the picture source dialog in front, taps "从相册选择", answers the gallery with a picture
	 * and saves the crop.
	 */
	void pickFromGallery(Activity caller) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("source dialog shown", dialog != null && dialog.isShowing());
		dialog.findViewById(R.id.picView).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		shadowOf(caller).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK,
				new Intent().setData(pictureFile(400, 300)));
		CropImgUi crop = app.runUntil(CropImgUi.class, 3000);
		assertNotNull("CropImgUi in front", crop);
		app.click(R.id.save);
	}

	/** The file store's answer for a file "<uid>/<name>". */
	static int fileStatus(String key) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StubServers.FILE_URL + "/" + StubServers.BUCKET + "/" + key)
				.openConnection();
		int status = c.getResponseCode();
		c.disconnect();
		return status;
	}

	static JSONArray list(JSONObject u, String key) {
		JSONArray a = u.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	/**
	 * The view shows a picture loaded for it (not a resource) with the given aspect ratio: the
	 * tests tell their pictures apart by their shape.
	 */
	static void assertPicture(ImageView v, int w, int h) {
		Bitmap b = bitmapOf(v);
		assertNotNull("picture shown", b);
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		assertTrue("the test picture, not a resource", Math.abs(Color.red(p) - 200) + Math.abs(Color.green(p) - 60) + Math.abs(Color.blue(p) - 90) < 30);
		assertTrue(b.getWidth() + "x" + b.getHeight(), Math.abs(w * b.getHeight() - h * b.getWidth()) <= 2 * Math.max(w, h));
	}

	static Bitmap bitmapOf(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** Old photos in the user's time machine, their files in the file store. */
	static String[] seedOldPhotos(JSONObject u, int n) throws Exception {
		String[] names = new String[n];
		JSONArray old = new JSONArray();
		for (int i = 0; i < n; i++) {
			names[i] = StubServers.BUCKET + "_old" + i + Math.abs((int) System.nanoTime()) + ".jpg";
			putFile(u.getInt("userID") + "/" + names[i], i % 2 == 0 ? 400 : 300, i % 2 == 0 ? 300 : 400);
			old.put(names[i]);
		}
		u.put("oldPhotos", old).put("historyImg", names[n - 1]);
		return names;
	}

	static void clickItem(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
	}
}
