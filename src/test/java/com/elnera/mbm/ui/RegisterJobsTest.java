/*
 * Drives the app through its two registration paths against the test servers started before each
 * test, then checks what the server's store and the app's saved state hold. The one-key path first
 * refuses an empty name, then creates a user from a name and sex alone, and a second driver's
 * launch must log in again from what the first run saved. The full path goes from the index screen
 * through login to the multi-step register screen: a Weibo account given through mbm.weibo.*
 * system properties supplies name and sex, a gallery photo is cropped and saved, and the form is
 * sent. The properties are cleared after each test because they live for the whole JVM.
 */
package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.activity.CropImgUi;
import com.elnera.mbm.ui.activity.IndexUi;
import com.elnera.mbm.ui.activity.LoginUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.OneKeyRegisterUi;
import com.elnera.mbm.ui.activity.RegisterUi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubserver.StubServers;

/** One-key and full registration. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

	/**
	 * A new driver per test, since JUnit 4 makes a new instance of the class for each test method,
	 * so the two tests share no app state through this field.
	 */
	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() throws Exception {
		StubServers.start();
	}

	@After
	public void tearDown() {
		// System properties outlive the test; without clearing them, a later test in the same JVM
		// would find a Weibo account already given and take the Weibo path.
		System.clearProperty("mbm.weibo.uid");
		System.clearProperty("mbm.weibo.name");
		System.clearProperty("mbm.weibo.gender");
	}

	/**
	 * Finds the server's stored record of the user the app now holds as logged in, keyed by the
	 * app's current user id, so assertions check what the server saved rather than what the
	 * screens show.
	 */
	private static JSONObject storedUser() {
		return StubServers.get().store().users.get(MbmApplication.getInstance().getUser_2().getUserID());
	}

	@Test
	public void oneKeyRegistrationOpensMainScreenAndLogsInByUserIdLater() throws Exception {
		app.launch();
		assertNotNull(app.runUntil(IndexUi.class, 8000));
		app.click(R.id.registerBtn);
		OneKeyRegisterUi reg = app.runUntil(OneKeyRegisterUi.class, 3000);
		assertNotNull(reg);
		// Counted before the first submit, so the empty-name attempt can be shown to have created
		// no user on the server.
		int users = StubServers.get().store().users.size();
		app.click(R.id.femaleCheckBox);
		app.click(R.id.submitBtn);
		app.run(500);
		// The same OneKeyRegisterUi instance must still be in front: no new screen opened for the
		// empty name.
		assertSame("an empty name is refused", reg, app.front());
		assertEquals(users, StubServers.get().store().users.size());

		LoginJobsTest.field(app, R.id.nameEditText).setText("Little Plum 小李");
		app.click(R.id.submitBtn);
		assertNotNull("MainUi in front", app.runUntil(MainUi.class, 8000));
		JSONObject user = storedUser();
		assertEquals("Little Plum 小李", user.getString("uname"));
		// The female checkbox clicked above is stored by the server as sex 2.
		assertEquals(2, user.getInt("sex"));
		// The user never types a password here, so the server makes one; the app must keep that
		// same value in its "account" preferences for the next start.
		assertEquals(user.getString("pwd"), LoginJobsTest.prefs("account").getString("pwd", null));
		// After registration the application object holds the storage account value the test
		// servers give out.
		assertEquals("mbm-stub-key", MbmApplication.getInstance().getS3Account());

		// the next start logs in by user id and the saved server-made password
		AppDriver again = new AppDriver();
		// A second driver launches the app anew; with only the saved preferences it must reach
		// MainUi without any input, and the current user id must be the registered one.
		again.launch();
		assertNotNull("MainUi after restart", again.runUntil(MainUi.class, 10000));
		assertEquals(user.getInt("userID"), MbmApplication.getInstance().getUser_2().getUserID());
	}

	@Test
	public void fullRegistrationWithWeiboAndPhotoOpensMainScreen() throws Exception {
		// External storage is reported as mounted so the photo and crop steps can use it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The Weibo account the app will read: id, screen name and gender "f", which should show
		// up below as registerGender 2 and as the register name.
		System.setProperty("mbm.weibo.uid", "8880001");
		System.setProperty("mbm.weibo.name", "长腿妹妹");
		System.setProperty("mbm.weibo.gender", "f");
		app.launch();
		assertNotNull(app.runUntil(IndexUi.class, 8000));
		app.click(R.id.normalLogin);
		assertNotNull(app.runUntil(LoginUi.class, 3000));
		app.click(R.id.registerButton);
		RegisterUi reg = app.runUntil(RegisterUi.class, 3000);
		assertNotNull("RegisterUi in front", reg);

		// bind Weibo: not bound yet, so registration goes on with its name and sex
		app.click(R.id.registerBtn);
		// Polls in 50 ms driver steps, for at most 5 s of wall-clock time, until the photo step's
		// view exists, since that step appears only after the Weibo check has run.
		long end = System.currentTimeMillis() + 5000;
		while (reg.findViewById(R.id.register1_photo) == null && System.currentTimeMillis() < end) {
			app.run(50);
		}
		assertEquals("上传照片", reg.titleView.getText().toString());
		assertEquals(2, reg.registerGender);
		assertEquals("长腿妹妹", reg.registerUname);
		// Without a photo, the button to go on stays invisible.
		assertEquals(View.INVISIBLE, reg.baseBtn.getVisibility());

		// a photo from the gallery, then cropped
		app.click(R.id.register1_photo);
		// The photo click opens the picture source dialog; its picView starts a chooser for a
		// result, which the test answers itself with a file.
		Dialog source = ShadowDialog.getLatestDialog();
		source.findViewById(R.id.picView).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(reg).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		File picked = new File(reg.getCacheDir(), "picked.jpg");
		// An 800x600 JPEG written with the JVM's ImageIO, as the gallery's answer.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		shadowOf(reg).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(picked)));
		CropImgUi crop = app.runUntil(CropImgUi.class, 3000);
		assertNotNull("CropImgUi in front", crop);
		app.click(R.id.save);
		// Saving the crop closes CropImgUi and brings back the same RegisterUi instance, now
		// showing the photo and the button to go on.
		assertSame(reg, app.runUntil(RegisterUi.class, 3000));
		assertEquals(View.VISIBLE, reg.findViewById(R.id.photoLayout).getVisibility());
		assertEquals(View.VISIBLE, reg.baseBtn.getVisibility());

		// next: the preview, whose tabs lead to the last step
		app.click(R.id.baseEnter);
		app.run(300);
		assertEquals("预览", reg.titleView.getText().toString());
		app.click(R.id.meet_layout);
		app.run(300);
		assertEquals("填写资料", reg.titleView.getText().toString());
		assertEquals("长腿妹妹", LoginJobsTest.field(app, R.id.userName).getText().toString());
		// back on the preview, its gallery holds the three samples once, not twice
		reg.onBackPressed();
		app.run(300);
		assertEquals("预览", reg.titleView.getText().toString());
		assertEquals(3, ((AdapterView<?>) reg.findViewById(R.id.myGallery)).getCount());
		app.click(R.id.meet_layout);
		app.run(300);

		// A new email per run from nanoTime, so the registration never meets an address already in
		// the server's store.
		String email = "reg" + System.nanoTime() + "@test.example";
		LoginJobsTest.field(app, R.id.userName).setText("Tall Tina");
		LoginJobsTest.field(app, R.id.userEmail).setText(email);
		LoginJobsTest.field(app, R.id.pwdEditText).setText("mypass88");
		LoginJobsTest.field(app, R.id.birthday).setText("1990-7-16");
		// Typed as "168cm", this must reach the server as the number 168.
		LoginJobsTest.field(app, R.id.height).setText("168cm");
		app.click(R.id.registerView);
		assertNotNull("MainUi in front", app.runUntil(MainUi.class, 8000));
		// RegisterUi finishes only after the photo has been added, which can come after MainUi is
		// already in front, so it is polled for up to 8 s.
		end = System.currentTimeMillis() + 8000;
		while (!reg.isFinishing() && System.currentTimeMillis() < end) {
			app.run(50);
		}
		assertTrue("RegisterUi closes once the photo is added", reg.isFinishing());

		JSONObject user = StubServers.get().store().byEmail(email);
		assertNotNull("registered", user);
		int uid = user.getInt("userID");
		assertEquals("Tall Tina", user.getString("uname"));
		assertEquals("mypass88", user.getString("pwd"));
		assertEquals(2, user.getInt("sex"));
		assertEquals(168, user.getInt("height"));
		// The server's weibo table now maps the Weibo id to the new user's id.
		assertEquals(Integer.valueOf(uid), StubServers.get().store().weibo.get("8880001"));
		// The photo sent during registration is listed once in the user's checkList, under a name
		// that starts with mbmimg_.
		JSONArray check = user.getJSONArray("checkList");
		assertEquals(1, check.length());
		String key = check.getString(0);
		assertTrue(key, key.startsWith("mbmimg_"));
		// the photo is in the file store under the user's folder and the name the server recorded
		assertNotNull(new java.net.URL(StubServers.FILE_URL + "/mbmimg/" + uid + "/" + key).openStream());
	}
}
