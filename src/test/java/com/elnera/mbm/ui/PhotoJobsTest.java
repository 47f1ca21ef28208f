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
import android.widget.TextView;
import android.widget.GridView;
import android.widget.ImageView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.ui.activity.CropImgUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.ShowImgUi;
import com.elnera.mbm.ui.activity.TimeMachineUi;
import com.elnera.mbm.ui.view.MyImageView;
import com.elnera.mbm.ui.view.ShowMsgImgGallery;
import com.elnera.mbm.ui.fragment.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServers;

/** Photos: adding one to the profile, the viewer, the time machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {

	private AppDriver app;
	private JSONObject user;

	@Before
	public void servers() throws Exception {
		StubServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A picture in the file store under the user, listed as an approved photo; returns its name. */
	static String seedPhoto(JSONObject u, int color) throws Exception {
		String name = StubServers.BUCKET + "_" + Math.abs((int) System.nanoTime()) + ".jpg";
		putFile(u.getInt("userID") + "/" + name, color);
		u.getJSONArray("photo").put(name);
		if (!u.has("photoList")) {
			u.put("photoList", new JSONArray());
		}
		u.getJSONArray("photoList").put(name);
		return name;
	}

	/** Stores a JPEG picture in the file store as the app's upload does. */
	static void putFile(String key, int color) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StubServers.FILE_URL + "/" + StubServers.BUCKET + "/" + key)
				.openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "OSS " + StubServers.KEY_ID + ":test");
		c.getOutputStream().write(readAll(new File(pictureFile(color).getPath())));
		assertEquals(200, c.getResponseCode());
		c.disconnect();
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
	private MainUi login(String uname, int sex) throws Exception {
		return login(Accounts.newUser(uname, sex));
	}

	private MainUi login(JSONObject u) throws Exception {
		user = u;
		Accounts.saveLogin(user);
		app = new AppDriver();
		app.launch();
		MainUi main = app.runUntil(MainUi.class, 10000);
		assertNotNull("MainUi in front", main);
		return main;
	}

	/** Opens the own profile as the account tab's photo does. */
	private DetailUi openOwnProfile(Activity from) throws Exception {
		from.startActivityForResult(new Intent(from, DetailUi.class).putExtra("userID", user.getInt("userID"))
				.putExtra("uname", user.getString("uname")), 3);
		DetailUi detail = app.runUntil(DetailUi.class, 5000);
		assertNotNull("DetailUi in front", detail);
		app.run(800);
		return detail;
	}

	/** A real JPEG picture file, as the gallery would hand back. */
	static Uri pictureFile(int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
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
				new Intent().setData(pictureFile(Color.rgb(200, 60, 90))));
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

	/** The bitmap's centre has about the given colour (JPEG keeps colours only roughly). */
	static void assertColor(int expected, Bitmap bitmap) {
		assertNotNull("picture shown", bitmap);
		int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		int d = Math.abs(Color.red(c) - Color.red(expected)) + Math.abs(Color.green(c) - Color.green(expected))
				+ Math.abs(Color.blue(c) - Color.blue(expected));
		assertTrue("colour " + Integer.toHexString(c), d < 40);
	}

	static Bitmap bitmapOf(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void addProfilePhotoUploadsCropAndShowsItFromTheServer() throws Exception {
		MainUi main = login("添照片", 1);
		DetailUi detail = openOwnProfile(main);
		int uid = user.getInt("userID");
		app.click(R.id.photo3ImageView);
		pickFromGallery(detail);
		assertTrue("back on the profile", app.runUntil(DetailUi.class, 3000) == detail);
		// upload, addphoto, reload of the profile and of the picture from the file store
		long end = System.currentTimeMillis() + 8000;
		while (list(user, "checkList").length() == 0 && System.currentTimeMillis() < end) {
			app.run(200);
		}
		assertEquals(1, list(user, "checkList").length());
		String name = list(user, "checkList").getString(0);
		assertTrue(name, name.matches("mbmimg_\\d+\\.jpg"));
		assertEquals("file in the store", 200, fileStatus(uid + "/" + name));
		app.run(2500);
		ImageView slot = (ImageView) detail.findViewById(R.id.photo3ImageView);
		// the slot shows the picked picture as loaded back from the file store (UIL's disc cache)
		assertTrue(BaseFragment.imageLoader.getDiscCache().get(uid + "/" + name).exists());
		assertColor(Color.rgb(200, 60, 90), bitmapOf(slot));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.photo3ImgCheckingTag).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.photo3ImgProgressBar).getVisibility());
	}

	@Test
	public void viewerSwipesZoomsAndClosesOnTap() throws Exception {
		JSONObject u = Accounts.newUser("看照片", 2);
		seedPhoto(u, Color.rgb(220, 40, 40));
		seedPhoto(u, Color.rgb(40, 40, 220));
		DetailUi detail = openOwnProfile(login(u));
		// the first photo is in the third slot, the second in the first
		app.click(R.id.photo3ImageView);
		ShowImgUi viewer = app.runUntil(ShowImgUi.class, 3000);
		assertNotNull("ShowImgUi in front", viewer);
		app.run(1500);
		TextView count = (TextView) viewer.findViewById(R.id.photoCount);
		assertEquals("1/2", count.getText().toString());
		ShowMsgImgGallery gallery = (ShowMsgImgGallery) viewer.findViewById(R.id.myGallery);
		MyImageView image = (MyImageView) gallery.getSelectedView().findViewById(R.id.myImageView);
		assertColor(Color.rgb(220, 40, 40), bitmapOf(image));

		// the next photo (a swipe's fling runs on the animation clock, which the paused looper holds still)
		float w = gallery.getWidth(), h = gallery.getHeight();
		gallery.setSelection(1);
		app.run(1500);
		assertEquals("2/2", count.getText().toString());
		image = (MyImageView) gallery.getSelectedView().findViewById(R.id.myImageView);
		assertColor(Color.rgb(40, 40, 220), bitmapOf(image));

		// double tap zooms in
		float scale = image.getScale();
		long t = SystemClock.uptimeMillis();
		touch(gallery, t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touch(gallery, t, t + 40, MotionEvent.ACTION_UP, w / 2, h / 2);
		touch(gallery, t + 120, t + 120, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touch(gallery, t + 120, t + 160, MotionEvent.ACTION_UP, w / 2, h / 2);
		app.run(800);
		assertTrue(image.getScale() + " > " + scale, image.getScale() > scale * 1.5f);
		assertTrue(app.front() == viewer);

		// a single tap closes it
		tap(gallery, w / 2, h / 2);
		assertTrue("back on the profile", app.runUntil(DetailUi.class, 3000) == detail);
	}

	/** Old photos in the user's time machine, their files in the file store. */
	static String[] seedOldPhotos(JSONObject u, int n) throws Exception {
		String[] names = new String[n];
		JSONArray old = new JSONArray();
		for (int i = 0; i < n; i++) {
			names[i] = StubServers.BUCKET + "_old" + i + Math.abs((int) System.nanoTime()) + ".jpg";
			putFile(u.getInt("userID") + "/" + names[i], Color.rgb(60 + 50 * i, 160, 60));
			old.put(names[i]);
		}
		u.put("oldPhotos", old).put("historyImg", names[n - 1]);
		return names;
	}

	static void clickItem(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	@Test
	public void timeMachineDeletesSeveralAndOneFromTheViewer() throws Exception {
		JSONObject u = Accounts.newUser("时光机", 1);
		String[] old = seedOldPhotos(u, 4);
		openOwnProfile(login(u));
		app.click(R.id.timeMachineImageView);
		TimeMachineUi machine = app.runUntil(TimeMachineUi.class, 3000);
		assertNotNull("TimeMachineUi in front", machine);
		app.run(1500);
		GridView grid = (GridView) machine.findViewById(R.id.gridview);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("4张", ((TextView) machine.findViewById(R.id.totalOldPhotoView)).getText().toString());

		// edit mode: pick two, delete them
		assertEquals(View.VISIBLE, machine.findViewById(R.id.recycleOldPhotoView).getVisibility());
		app.click(R.id.recycleOldPhotoView);
		grid = (GridView) machine.findViewById(R.id.gridview);
		app.run(300);
		clickItem(grid, 0);
		app.run(300);
		clickItem((GridView) machine.findViewById(R.id.gridview), 1);
		app.run(300);
		app.click(R.id.sureView);
		app.run(1500);
		assertEquals(2, list(u, "oldPhotos").length());
		assertEquals(old[2], list(u, "oldPhotos").getString(0));
		assertEquals("2张", ((TextView) machine.findViewById(R.id.totalOldPhotoView)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// out of edit mode a photo opens the viewer, which deletes it and says so to the time machine
		app.click(R.id.cancelView);
		app.run(300);
		clickItem((GridView) machine.findViewById(R.id.gridview), 1);
		ShowImgUi viewer = app.runUntil(ShowImgUi.class, 3000);
		assertNotNull("ShowImgUi in front", viewer);
		app.run(1000);
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.photoCount)).getText().toString());
		app.click(R.id.delPicView);
		assertTrue("back in the time machine", app.runUntil(TimeMachineUi.class, 3000) == machine);
		assertEquals(1, list(u, "oldPhotos").length());
		assertEquals(old[2], list(u, "oldPhotos").getString(0));
		assertEquals(1, ((GridView) machine.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void timeMachineRestoresAnOldPhotoIntoAnEmptySlot() throws Exception {
		JSONObject u = Accounts.newUser("找回", 2);
		String[] old = seedOldPhotos(u, 2);
		DetailUi detail = openOwnProfile(login(u));
		app.click(R.id.photo1ImageView);
		ShadowDialog.getLatestDialog().findViewById(R.id.timeMachineView).performClick();
		TimeMachineUi machine = app.runUntil(TimeMachineUi.class, 3000);
		assertNotNull("TimeMachineUi in front", machine);
		app.run(1500);
		assertEquals(View.GONE, machine.findViewById(R.id.oldPhotoMenuLayout).getVisibility());
		clickItem((GridView) machine.findViewById(R.id.gridview), 1);
		assertTrue("back on the profile", app.runUntil(DetailUi.class, 3000) == detail);
		app.run(2000);
		assertEquals(1, list(u, "photoList").length());
		assertEquals(old[1], list(u, "photoList").getString(0));
		assertEquals(1, list(u, "oldPhotos").length());
		assertColor(Color.rgb(110, 160, 60), bitmapOf((ImageView) detail.findViewById(R.id.photo1ImageView)));
	}
}
