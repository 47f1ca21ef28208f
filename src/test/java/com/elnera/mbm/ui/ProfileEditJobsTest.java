/*
 * Walks through the profile editing screens and checks that each change reaches the user record
 * and appears on screen. `pickItem` and `titleAt` act on whatever dialog or list is in front.
 * `member` builds a user whose diamond membership covers the present moment. `openMemberInfo`
 * changes the record after login, so what the member screen shows proves that it read the server
 * again. Upload tests poll the record against an 8-second wall-clock deadline. The Weibo test sets
 * a system property and clears it in `finally`, so later tests never see it.
 */
package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.R;
import com.elnera.mbm.data.ImageMappingTable;
import com.elnera.mbm.ui.activity.AddTransportationUi;
import com.elnera.mbm.ui.activity.ApplyGoddessGuideUi;
import com.elnera.mbm.ui.activity.ApplyGoddessUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.LookMembersInfoUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.MembersInfoEditUi;
import com.elnera.mbm.ui.activity.ModifyInfoUi;
import com.elnera.mbm.ui.activity.ShowImgUi;
import com.elnera.mbm.ui.view.SideBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StubServers;

/** Editing the profile: basic info, Weibo and share switches, member info, car, goddess application. */
public class ProfileEditJobsTest extends ProfileTestBase {

	/**
	 * One day in milliseconds, 86,400,000. The long literal keeps arithmetic such as 20 * DAY in
	 * long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/** Picks an item of the list dialog in front. */
	static void pickItem(int which) {
		// The cast throws if the latest dialog is not an AlertDialog, for example a date picker
		// still in front.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue("list dialog", dialog.isShowing());
		// Clicks the list item at that position, the same as a user tap on that row.
		shadowOf(dialog).clickOnItem(which);
	}

	/** A diamond member (VIP2) for the next twenty days. */
	static JSONObject member(String uname, int sex) throws Exception {
		JSONObject u = Accounts.newUser(uname, sex);
		long now = System.currentTimeMillis();
		// The start lies 10 days back and the end 20 days ahead, so the VIP2 period is running at
		// test time. isShare 0 turns sharing off.
		u.put("vipType", 2).put("vip_2StartTime", now - 10 * DAY).put("vip_2EndTime", now + 20 * DAY).put("isShare", 0);
		return u;
	}

	@Test
	public void editBasicInfoSavesAndShowsOnProfile() throws Exception {
		DetailUi detail = openOwnProfile(login("旧名字", 1));
		app.click(R.id.editInfoText);
		ModifyInfoUi edit = app.runUntil(ModifyInfoUi.class, 3000);
		assertNotNull("ModifyInfoUi in front", edit);
		EditText name = (EditText) edit.findViewById(R.id.userName);
		assertEquals("旧名字", name.getText().toString());
		name.setText("Wang Lei 王磊");
		tap(edit.findViewById(R.id.birthday), 5, 5);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month index 4 is May. The field writes the month
		// without padding, hence 5 in the check below.
		date.updateDate(1992, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(100);
		assertEquals("1992-5-20", ((EditText) edit.findViewById(R.id.birthday)).getText().toString());
		tap(edit.findViewById(R.id.height), 5, 5);
		// Item 25 of the height list is expected to read 175cm.
		pickItem(25);
		assertEquals("175cm", ((EditText) edit.findViewById(R.id.height)).getText().toString());
		tap(edit.findViewById(R.id.income), 5, 5);
		// Item 1 of the income list is saved as 2000~5000.
		pickItem(1);
		app.click(R.id.baseEnter);
		// The longer timeout covers the save round trip before the profile returns.
		assertTrue("back on the profile", app.runUntil(DetailUi.class, 5000) == detail);
		assertEquals("Wang Lei 王磊", user.getString("uname"));
		assertEquals("1992-5-20", user.getString("birthday"));
		assertEquals(175, user.getInt("height"));
		assertEquals("2000~5000", user.getString("income"));
		String info = ((TextView) detail.findViewById(R.id.infoTextView)).getText().toString();
		assertTrue(info, info.contains("175"));
	}

	@Test
	public void weiboBindAndShareSwitches() throws Exception {
		// A nanoTime suffix makes each run's uid distinct, so a match can only come from this
		// run's binding.
		String weiboId = "wb" + System.nanoTime();
		// The sid stored after binding must equal this property's value.
		System.setProperty("mbm.weibo.uid", weiboId);
		try {
			openOwnProfile(login("绑微博", 2));
			app.click(R.id.editInfoText);
			ModifyInfoUi edit = app.runUntil(ModifyInfoUi.class, 3000);
			assertNotNull("ModifyInfoUi in front", edit);
			app.run(300);
			View sina = edit.findViewById(R.id.sinaSlipButton);
			// Taps the middle of the slip button, which is enough to flip it.
			tap(sina, sina.getWidth() / 2f, sina.getHeight() / 2f);
			app.run(1500);
			assertEquals(weiboId, user.optString("sid"));
			assertEquals(View.VISIBLE, edit.findViewById(R.id.sinaDetailView).getVisibility());
			// Once bound, the detail view replaces the switch.
			assertEquals(View.GONE, edit.findViewById(R.id.sinaSlipButton).getVisibility());

			// A new user from Accounts starts with sharing on. Each tap below flips it, and each
			// flip reaches the server.
			assertEquals(1, user.getInt("isShare"));
			View share = edit.findViewById(R.id.closeShareSlipButton);
			tap(share, share.getWidth() / 2f, share.getHeight() / 2f);
			app.run(1500);
			assertEquals(0, user.getInt("isShare"));
			tap(share, share.getWidth() / 2f, share.getHeight() / 2f);
			app.run(1500);
			assertEquals(1, user.getInt("isShare"));
		} finally {
			System.clearProperty("mbm.weibo.uid");
		}
	}

	/**
	 * Opens the member info screen from the own profile's VIP picture; the member's sports were
	 * changed on the server meanwhile (as from another device).
	 */
	private MembersInfoEditUi openMemberInfo(JSONObject u) throws Exception {
		openOwnProfile(login(u));
		// The change is made after login, so only a fresh fetch by the member screen can show 瑜伽.
		u.getJSONObject("userInfo").put("sports", "瑜伽");
		app.click(R.id.vipImageView);
		MembersInfoEditUi edit = app.runUntil(MembersInfoEditUi.class, 3000);
		assertNotNull("MembersInfoEditUi in front", edit);
		app.run(1500);
		return edit;
	}

	@Test
	public void memberPhotoUploadAndDelete() throws Exception {
		MembersInfoEditUi edit = openMemberInfo(member("会员照片", 1));
		app.click(R.id.cameraIcon);
		pickFromGallery(edit);
		assertTrue("back on member info", app.runUntil(MembersInfoEditUi.class, 3000) == edit);
		long end = System.currentTimeMillis() + 8000;
		// Polls until the upload has stored a vipImg name, or 8 real seconds pass.
		while (user.optString("vipImg").length() == 0 && System.currentTimeMillis() < end) {
			app.run(200);
		}
		String name = user.getString("vipImg");
		assertTrue(name, name.matches("mbmimg_\\d+\\.jpg"));
		// State 1 is the under-review state, matched by the visible checking tag below.
		assertEquals(1, user.getInt("vipImgState"));
		assertEquals(200, fileStatus(user.getInt("userID") + "/" + name));
		app.run(500);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.checkingTag).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.photoIv).getVisibility());

		app.click(R.id.photoIv);
		ShowImgUi viewer = app.runUntil(ShowImgUi.class, 3000);
		assertNotNull("ShowImgUi in front", viewer);
		app.run(1000);
		app.click(R.id.delPicView);
		assertTrue("back on member info", app.runUntil(MembersInfoEditUi.class, 3000) == edit);
		app.run(1500);
		// Deleting from the viewer empties vipImg, and the screen falls back to the camera icon.
		assertEquals("", user.getString("vipImg"));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.cameraIcon).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.photoIv).getVisibility());
	}

	@Test
	public void memberInfoPickersCarAndDiamondDates() throws Exception {
		JSONObject u = member("会员资料", 1);
		MembersInfoEditUi edit = openMemberInfo(u);
		// the screen shows the member as the server has it now
		assertEquals("瑜伽", ((TextView) edit.findViewById(R.id.sportsTv)).getText().toString());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(View.VISIBLE, edit.findViewById(R.id.vip2Layout).getVisibility());
		// The end date is shown in yyyy-MM-dd form, the same as this formatter.
		assertEquals(day.format(new Date(u.getLong("vip_2EndTime"))),
				((TextView) edit.findViewById(R.id.endTime2View)).getText().toString());

		// purpose from the server's list, education from the app's
		app.click(R.id.purposeLayout);
		// Item 1 of the purpose list is expected to be 找恋人.
		pickItem(1);
		app.run(800);
		app.click(R.id.eduLayout);
		// Item 2 of the education list is expected to be 本科.
		pickItem(2);
		app.run(800);
		JSONObject info = user.getJSONObject("userInfo");
		assertEquals("找恋人", info.getString("purpose"));
		assertEquals("本科", info.getString("edu"));

		// the car picker: A to Z, the side bar jumps to a letter, a tap returns the car
		app.click(R.id.transportLayout);
		AddTransportationUi cars = app.runUntil(AddTransportationUi.class, 3000);
		assertNotNull("AddTransportationUi in front", cars);
		app.run(300);
		ListView list = (ListView) cars.findViewById(R.id.list);
		// One row for each entry of the logo map, sorted so that the A brand comes first.
		assertEquals(ImageMappingTable.logoIconMap.size(), list.getAdapter().getCount());
		assertEquals("阿斯顿·马丁", titleAt(list, 0));
		SideBar bar = (SideBar) cars.findViewById(R.id.sideBar);
		// the letter B
		tap(bar, bar.getWidth() / 2f, bar.getHeight() * 1.5f / 26);
		app.run(300);
		int first = list.getFirstVisiblePosition();
		assertEquals("宝马", titleAt(list, first));
		// Clicks the first visible row with its list position, so the screen returns that row's
		// car.
		list.performItemClick(list.getChildAt(0), first, first);
		assertTrue("back on member info", app.runUntil(MembersInfoEditUi.class, 3000) == edit);
		app.run(800);
		assertEquals("B03", user.getJSONObject("userInfo").getString("car"));
		// Education stays as set earlier, so saving the car left the other info fields alone.
		assertEquals("本科", user.getJSONObject("userInfo").getString("edu"));
	}

	static String titleAt(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so this also works for rows that
		// are off screen.
		View item = list.getAdapter().getView(position, null, list);
		return ((TextView) item.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void lookAtAnotherMembersCard() throws Exception {
		JSONObject other = member("别人", 2);
		other.getJSONObject("userInfo").put("purpose", "旅游结伴").put("edu", "硕士").put("sports", "游泳");
		// State 0 with a file under userID/name gives the card a picture to load from the store.
		other.put("vipImg", StubServers.BUCKET + "_77.jpg").put("vipImgState", 0);
		putFile(other.getInt("userID") + "/" + StubServers.BUCKET + "_77.jpg", 300, 400);
		MainUi main = login("看会员", 1);
		// Opens the other user's profile directly by its userID extra, not through a list.
		main.startActivity(new Intent(main, DetailUi.class).putExtra("userID", other.getInt("userID"))
				.putExtra("uname", "别人"));
		DetailUi detail = app.runUntil(DetailUi.class, 5000);
		assertNotNull("DetailUi in front", detail);
		app.run(1500);
		app.click(R.id.vipImageView);
		LookMembersInfoUi card = app.runUntil(LookMembersInfoUi.class, 3000);
		assertNotNull("LookMembersInfoUi in front", card);
		app.run(1500);
		assertEquals("别人", ((TextView) card.findViewById(R.id.name)).getText().toString());
		assertEquals("钻石会员", ((TextView) card.findViewById(R.id.vipType)).getText().toString());
		assertEquals("旅游结伴", ((TextView) card.findViewById(R.id.purposeTv)).getText().toString());
		assertEquals("硕士", ((TextView) card.findViewById(R.id.eduTv)).getText().toString());
		// With no car set, the card hides the transport row.
		assertEquals(View.GONE, card.findViewById(R.id.transportLayout).getVisibility());
		assertPicture((ImageView) card.findViewById(R.id.photoIv), 3, 4);
		app.click(R.id.photoIv);
		// Tapping the small photo shows the enlarged view, and tapping that view hides it again.
		assertEquals(View.VISIBLE, card.findViewById(R.id.bigImgLayout).getVisibility());
		app.click(R.id.bigImgLayout);
		assertEquals(View.GONE, card.findViewById(R.id.bigImgLayout).getVisibility());
	}

	@Test
	public void goddessApplicationRefusesBadEmailThenSubmits() throws Exception {
		MainUi main = login("女神", 2);
		app.click(R.id.account_layuot);
		app.run(1500);
		TextView state = (TextView) main.findViewById(R.id.godStateTextView);
		assertEquals("未申请", state.getText().toString());
		app.click(R.id.godTextView);
		ApplyGoddessGuideUi guide = app.runUntil(ApplyGoddessGuideUi.class, 3000);
		assertNotNull("ApplyGoddessGuideUi in front", guide);
		app.click(R.id.cameraIcon);
		pickFromGallery(guide);
		ApplyGoddessUi apply = app.runUntil(ApplyGoddessUi.class, 3000);
		assertNotNull("ApplyGoddessUi in front", apply);
		app.run(300);
		assertNotNull(bitmapOf((ImageView) apply.findViewById(R.id.photoIv)));
		EditText email = (EditText) apply.findViewById(R.id.email);
		email.setText("abc@");
		// The submit button is offered once a photo has been picked.
		assertEquals(View.VISIBLE, apply.findViewById(R.id.baseEnter).getVisibility());
		app.click(R.id.baseEnter);
		app.run(1000);
		// Index 2 of the compound drawables is the right-hand one, where the error mark sits.
		assertNotNull("error mark", email.getCompoundDrawables()[2]);
		assertEquals(0, user.optInt("userType"));
		// The bad address was refused before any request: the user type is unchanged and no godImg
		// was stored.
		assertFalse(user.has("godImg"));

		email.setText("goddess@test.example");
		app.click(R.id.baseEnter);
		long end = System.currentTimeMillis() + 8000;
		// Polls until the server marks the user as an applicant, or 8 real seconds pass.
		while (user.optInt("userType") == 0 && System.currentTimeMillis() < end) {
			app.run(200);
		}
		assertEquals(1, user.getInt("userType"));
		assertEquals(1, user.getInt("godImgState"));
		assertEquals("goddess@test.example", user.getString("checkEmail"));
		assertEquals(200, fileStatus(user.getInt("userID") + "/" + user.getString("godImg")));
		app.run(300);
		assertEquals(View.VISIBLE, apply.findViewById(R.id.checkingTag).getVisibility());
		assertEquals(apply.getString(R.string.apply_desc3),
				((TextView) apply.findViewById(R.id.uploadPhotoTips)).getText().toString());

		// back: both screens close; opened again it shows the state from the server
		app.click(R.id.baseback);
		app.run(500);
		assertTrue(app.front() instanceof MainUi);
		// The same label object, read again, now shows the under-review state.
		assertEquals("审核中", state.getText().toString());
		main.startActivity(new Intent(main, ApplyGoddessUi.class));
		apply = app.runUntil(ApplyGoddessUi.class, 3000);
		app.run(1500);
		assertEquals("goddess@test.example", ((EditText) apply.findViewById(R.id.email)).getText().toString());
		// While under review, the email field is filled from the server and locked.
		assertFalse(apply.findViewById(R.id.email).isEnabled());
		assertEquals(View.VISIBLE, apply.findViewById(R.id.checkingTag).getVisibility());
	}
}
