/*
 * Tests the profile page, following and blocking, the fans lists, rankings, the charm screen and
 * the member card by running the real app under Robolectric. Users come from
 * `EncountersJobsTest.user`, and each test makes its own AppDriver, logs in with `start` and then
 * calls `closeSign`. The follows, blocks and reports the app sends are read back directly from the
 * StubServers store. Screens that belong to other areas are never run. `asked` drains the
 * activities the app tried to start and returns the last one, so a test checks only that target
 * and its extras.
 */
package com.elnera.mbm.ui;

import static com.elnera.mbm.ui.EncountersJobsTest.closeSign;
import static com.elnera.mbm.ui.EncountersJobsTest.start;
import static com.elnera.mbm.ui.EncountersJobsTest.text;
import static com.elnera.mbm.ui.EncountersJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.activity.AttractUserUi;
import com.elnera.mbm.ui.activity.BuyServiceIntroduceUi;
import com.elnera.mbm.ui.activity.BuyServiceUi;
import com.elnera.mbm.ui.activity.CollectUi;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.EnhanceAttractUi;
import com.elnera.mbm.ui.activity.LimitShowListUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.MessageUi;
import com.elnera.mbm.ui.activity.WebViewUi;
import com.elnera.mbm.ui.view.MyGallery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import stubserver.StubServers;

/** Profiles, follows and fans, rankings and charm. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	private static Set<Integer> follows(JSONObject u) throws Exception {
		// Returns the store's own set when there is one, so callers see later changes. A user with
		// no follows gets a new empty set that is not put back into the store.
		Set<Integer> s = StubServers.get().store().follows.get(u.getInt("userID"));
		return s == null ? new java.util.HashSet<Integer>() : s;
	}

	private static Set<Integer> blocks(JSONObject u) throws Exception {
		// The same lookup for the blocked ids, with the same empty fallback.
		Set<Integer> s = StubServers.get().store().blocks.get(u.getInt("userID"));
		return s == null ? new java.util.HashSet<Integer>() : s;
	}

	/** Logs me in and opens, from the encounters tab (新人: the newest first), the newest user's profile. */
	static DetailUi openNewest(AppDriver app, JSONObject me) throws Exception {
		MainUi main = start(app, me);
		closeSign(app);
		MyGallery gallery = (MyGallery) main.findViewById(R.id.myGallery);
		// Position 0 of the encounters gallery is the newest user, so a user created last in a
		// test is the one whose profile opens.
		gallery.setSelection(0);
		app.run(200);
		EncountersJobsTest.tapPhoto(gallery);
		DetailUi detail = app.runUntil(DetailUi.class, 5000);
		assertNotNull(detail);
		app.run(1500);
		return detail;
	}

	/** The activity the app asked for last, not started (its screen belongs to another area). */
	private static Intent asked() {
		Intent last = null, i;
		// Drains the whole queue of started activities, so a later call only sees intents started
		// after this one. Returns null when nothing was started.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			last = i;
		}
		return last;
	}

	/** Confirms the app's own alert dialog (MyDialog). */
	static void ok() {
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
	}

	/** Every view with this id (the ranking pages each have their own). */
	private static java.util.List<View> views(View v, int id) {
		java.util.List<View> out = new java.util.ArrayList<View>();
		// Visits v itself first and then its children in order, depth first. `texts` goes through
		// the same walk, so an index in one list matches the same view in the other.
		if (v.getId() == id) {
			out.add(v);
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				out.addAll(views(g.getChildAt(i), id));
			}
		}
		return out;
	}

	/** The texts of every view with this id. */
	private static java.util.List<String> texts(View v, int id) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (View t : views(v, id)) {
			// Each match is cast to TextView, so this is only meant for text view ids.
			out.add(((android.widget.TextView) t).getText().toString());
		}
		return out;
	}

	@Test
	public void profileShowsTheUserAndFollowsAndUnfollows() throws Exception {
		JSONObject me = user("看客", 1, 0, null, null);
		// She is created after me, so she is the newest user that `openNewest` opens.
		JSONObject her = user("模特", 2, 88, null, null);
		her.put("fans", 4).put("giftCount", 3).put("gifts", new JSONArray("[1,2]")).put("glamour", 2500)
				.put("consumeCurrency", 0).put("shareCount", 6);
		AppDriver app = new AppDriver();
		DetailUi detail = openNewest(app, me);
		assertEquals(her.getInt("userID"), detail.getIntent().getIntExtra("userID", 0));
		assertEquals("模特", text(detail, R.id.showHead));
		// The fans label ends with a space here. After a refused follow, the next test expects it
		// without one.
		assertEquals("4粉丝 ", text(detail, R.id.fansView));
		assertEquals("6限量秀", text(detail, R.id.limitShowTextView));
		assertEquals("收到的礼物(3)", text(detail, R.id.giftTitleTextView));
		assertEquals("2500", text(detail, R.id.glamourValueTextView));
		assertEquals(2, ((android.widget.GridView) detail.findViewById(R.id.giftGridView)).getAdapter().getCount());

		// The first click follows: her fan count on the server goes from 4 to 5, and the label
		// follows it.
		app.click(R.id.fansView);
		app.run(1500);
		assertTrue(follows(me).contains(her.getInt("userID")));
		assertEquals(5, her.getInt("fans"));
		assertEquals("5粉丝 ", text(detail, R.id.fansView));

		app.click(R.id.fansView);
		// Unfollowing asks for confirmation first. After the confirmation the count returns to 4.
		ok();
		app.run(1500);
		assertFalse(follows(me).contains(her.getInt("userID")));
		assertEquals(4, her.getInt("fans"));
		assertEquals("4粉丝 ", text(detail, R.id.fansView));

		// its buttons: chat, limit shows
		detail.findViewById(R.id.send).performClick();
		assertEquals(MessageUi.class.getName(), asked().getComponent().getClassName());
		detail.findViewById(R.id.limitShowImageView).performClick();
		Intent shows = asked();
		assertEquals(LimitShowListUi.class.getName(), shows.getComponent().getClassName());
		// Note the extra key userId here, not userID as on the profile intent.
		assertEquals(her.getInt("userID"), shows.getIntExtra("userId", 0));
	}

	@Test
	public void followLimitOffersVipAndBlockReportUnblockReachTheServer() throws Exception {
		JSONObject me = user("收藏家", 2, 0, null, null);
		Set<Integer> mine = new java.util.HashSet<Integer>();
		// Twenty followed ids, -1 through -20, fill the follow list, so the follow below is
		// refused.
		for (int i = 0; i < 20; i++) {
			mine.add(-1 - i);
		}
		StubServers.get().store().follows.put(me.getInt("userID"), java.util.Collections.synchronizedSet(mine));
		JSONObject him = user("帅哥", 1, 0, null, null);
		AppDriver app = new AppDriver();
		DetailUi detail = openNewest(app, me);
		assertEquals(him.getInt("userID"), detail.getIntent().getIntExtra("userID", 0));

		app.click(R.id.fansView);
		app.run(1500);
		assertFalse(follows(me).contains(him.getInt("userID")));
		// the refused follow takes back the fan it showed
		assertEquals("0粉丝", text(detail, R.id.fansView));
		// The refusal shows a dialog whose confirm button leads to buying VIP.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ok();
		assertEquals(BuyServiceUi.class.getName(), asked().getComponent().getClassName());

		// report menu: 加入黑名单
		app.click(R.id.baseEnter);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Item 0 of the report menu blocks the user on the server.
		items.performItemClick(items.getChildAt(0), 0, 0);
		app.run(1500);
		assertTrue(blocks(me).contains(him.getInt("userID")));
		// blocked: the button now offers to unblock
		app.click(R.id.baseEnter);
		ok();
		app.run(1500);
		assertFalse(blocks(me).contains(him.getInt("userID")));
		// 举报 with a reason: its type is the item's position + 1
		int reports = StubServers.get().store().reports.size();
		app.click(R.id.baseEnter);
		items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getChildAt(1), 1, 1);
		app.run(200);
		items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(4, items.getAdapter().getCount());
		// Item 1 opened a list of four reasons. Position 2 is sent as type 3.
		items.performItemClick(items.getChildAt(2), 2, 2);
		app.run(1500);
		JSONObject report = StubServers.get().store().reports.get(reports);
		assertEquals(him.getInt("userID"), report.getInt("userID"));
		assertEquals(3, report.getInt("type"));
		// Reporting blocks the user again as well.
		assertTrue(blocks(me).contains(him.getInt("userID")));
	}

	@Test
	public void fansListsPaidFansViewAndRemoveByLongPress() throws Exception {
		JSONObject me = user("女主人", 2, 0, null, null);
		// Seven coins: five pay for seeing fans, and two remain.
		me.put("currency", 7);
		// Only `a` has a location, so only his row can show a distance.
		JSONObject a = user("甲", 1, 0, 31.2304, 121.4737), b = user("乙", 1, 0, null, null);
		JSONObject fan = user("粉丝", 1, 0, null, null);
		StubServers.get().store().follows.put(me.getInt("userID"),
				java.util.Collections.synchronizedSet(new java.util.HashSet<Integer>(java.util.Arrays.asList(a.getInt("userID"), b.getInt("userID")))));
		StubServers.get().store().follows.put(fan.getInt("userID"),
				java.util.Collections.synchronizedSet(new java.util.HashSet<Integer>(java.util.Arrays.asList(me.getInt("userID")))));
		AppDriver app = new AppDriver();
		MainUi main = start(app, me);
		closeSign(app);
		// the account tab's fans row starts CollectUi
		main.startActivity(new Intent(main, CollectUi.class));
		CollectUi collect = app.runUntil(CollectUi.class, 5000);
		app.run(1500);
		assertEquals("(2)", text(collect, R.id.mySavedCount));
		assertEquals("(1)", text(collect, R.id.saveMeCount));
		ListView mine = (ListView) collect.findViewById(R.id.myCollectListView);
		// two headers (top padding, pull-to-refresh) before the rows
		assertEquals(2, mine.getHeaderViewsCount());
		assertEquals(2, mine.getAdapter().getCount() - mine.getHeaderViewsCount() - mine.getFooterViewsCount());
		// the distance from me (the start's location fix, Beijing) shows where both have a location
		String rows = AppDriver.dump(mine);
		// 1067km must appear, and km must appear only once, so the row without a location shows no
		// distance.
		assertTrue(rows, rows.contains("1067km") && rows.indexOf("km") == rows.lastIndexOf("km"));

		// who follows me: not allowed yet; 5 coins open it
		app.click(R.id.savedLayout);
		assertEquals(View.VISIBLE, collect.findViewById(R.id.noPermissionLayout).getVisibility());
		app.click(R.id.buyService);
		app.run(1500);
		// 7 - 5 = 2 coins remain, and isFans 1 records that the list is unlocked.
		assertEquals(2, me.getInt("currency"));
		assertEquals(1, me.getInt("isFans"));
		ListView fans = (ListView) collect.findViewById(R.id.collectMeListView);
		assertEquals(View.VISIBLE, fans.getVisibility());
		assertEquals(1, fans.getAdapter().getCount() - fans.getHeaderViewsCount() - fans.getFooterViewsCount());

		// long press on my first follow: chat, or remove
		app.click(R.id.mySaveLayout);
		// Position 2 is the first data row, after the two header views.
		mine.getOnItemLongClickListener().onItemLongClick(mine, null, 2, 2);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Menu item 0 opens a chat with the long-pressed user. Item 1, used below, removes the
		// follow.
		menu.performItemClick(null, 0, 0);
		Intent chat = asked();
		assertEquals(MessageUi.class.getName(), chat.getComponent().getClassName());
		assertEquals(a.getInt("userID"), ((com.elnera.mbm.model.User) chat.getSerializableExtra("user")).getUserID());
		mine.getOnItemLongClickListener().onItemLongClick(mine, null, 2, 2);
		menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(null, 1, 1);
		app.run(2000);
		assertFalse(follows(me).contains(a.getInt("userID")));
		assertTrue(follows(me).contains(b.getInt("userID")));
		// One follow row remains once `a` has been removed.
		assertEquals(1, mine.getAdapter().getCount() - mine.getHeaderViewsCount() - mine.getFooterViewsCount());
	}

	@Test
	public void aManIsSentToTheVipIntroductionToSeeHisFans() throws Exception {
		JSONObject me = user("男主人", 1, 0, null, null);
		me.put("currency", 50);
		AppDriver app = new AppDriver();
		MainUi main = start(app, me);
		closeSign(app);
		main.startActivity(new Intent(main, CollectUi.class));
		CollectUi collect = app.runUntil(CollectUi.class, 5000);
		app.run(1000);
		app.click(R.id.savedLayout);
		// A man is sent to the VIP introduction instead of paying, so his 50 coins stay untouched.
		collect.findViewById(R.id.buyService).performClick();
		assertEquals(BuyServiceIntroduceUi.class.getName(), asked().getComponent().getClassName());
		app.run(500);
		assertEquals(50, me.getInt("currency"));
	}

	@Test
	public void rankingsTabShowsTopThreeBannerAndCacheFor12Hours() throws Exception {
		JSONObject me = user("榜迷", 1, 0, null, null);
		// A large base plus a per-run offset. top[i] gets base - i, so 土豪0 ranks first and 土豪1
		// second with base - 1.
		long base = 2000000000L + System.nanoTime() % 1000000;
		JSONObject[] top = new JSONObject[3];
		for (int i = 0; i < 3; i++) {
			top[i] = user("土豪" + i, 1, 0, null, null);
			top[i].put("consumeCurrency", base - i);
		}
		AppDriver app = new AppDriver();
		MainUi main = start(app, me);
		closeSign(app);
		app.click(R.id.attract_layuot);
		app.run(2000);
		// Each ranking page has its own copies of these ids, so every page is searched.
		assertTrue(texts(main.getWindow().getDecorView(), R.id.rankNum1NameTextView).contains("土豪0"));
		assertTrue(texts(main.getWindow().getDecorView(), R.id.rankNum2ValueTextView).contains("土豪值:" + (base - 1)));
		// a top-three photo opens the profile
		main.findViewById(R.id.rankNum3HeadImageView).performClick();
		Intent detail = asked();
		assertEquals(DetailUi.class.getName(), detail.getComponent().getClassName());
		assertEquals(top[2].getInt("userID"), detail.getIntExtra("userID", 0));
		// the banner shows its picture from the file store and opens its page
		View decor = main.getWindow().getDecorView();
		// Takes the banner on the page whose first name is 土豪0. This relies on `views` and `texts`
		// keeping the same order.
		ImageView banner = (ImageView) views(decor, R.id.banner).get(
				texts(decor, R.id.rankNum1NameTextView).indexOf("土豪0"));
		assertEquals(View.VISIBLE, banner.getVisibility());
		Bitmap picture = ProfileTestBase.bitmapOf(banner);
		// The banner picture is about six times wider than it is high, within 0.1.
		assertEquals(6f, picture.getWidth() / (float) picture.getHeight(), 0.1f);
		banner.performClick();
		Intent web = asked();
		assertEquals(WebViewUi.class.getName(), web.getComponent().getClassName());
		assertEquals("http://share.server.example/app/config/recomm/android/1", web.getStringExtra("url"));

		// a richer man arrives: the list stays cached for 12 hours
		JSONObject richest = user("新土豪", 1, 0, null, null);
		richest.put("consumeCurrency", base + 10);
		// Switching tabs away and back reloads the male ranking, but the still-cached list keeps
		// 土豪0 on top.
		app.click(R.id.femaleTab);
		app.run(1000);
		app.click(R.id.maleTab);
		app.run(1500);
		assertTrue(texts(main.getWindow().getDecorView(), R.id.rankNum1NameTextView).contains("土豪0"));
		// Moves the saved fetch time 13 hours back, past the 12-hour limit, so the next reload
		// fetches again and shows the new richest man.
		MbmApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
				.putLong("RankUsertime1", System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
		app.click(R.id.femaleTab);
		app.run(1000);
		app.click(R.id.maleTab);
		app.run(1500);
		assertTrue(texts(main.getWindow().getDecorView(), R.id.rankNum1NameTextView).contains("新土豪"));
	}

	@Test
	public void charmShowsPowerHistoryAndOwnViewOpensHowToEnhance() throws Exception {
		JSONObject me = user("魅力女", 2, 300, null, null);
		JSONObject other = user("他", 1, 120, null, null);
		AppDriver app = new AppDriver();
		start(app, me);
		closeSign(app);
		// from a chat: another user's charm
		Intent withUser = new Intent(app.front(), AttractUserUi.class);
		// The User built from the other user's JSON is passed as the user extra, which makes the
		// screen show his charm.
		withUser.putExtra("user", MbmApplication.getInstance().getUser_2().getClass()
				.cast(com.elnera.mbm.util.JsonUtil.json2bean(other.toString(), com.elnera.mbm.model.User.class)));
		app.front().startActivity(withUser);
		AttractUserUi theirs = app.runUntil(AttractUserUi.class, 5000);
		app.run(1500);
		assertEquals(View.GONE, theirs.findViewById(R.id.normal_loading).getVisibility());
		// For another user, the loading view and the power line are both hidden.
		assertEquals(View.GONE, theirs.findViewById(R.id.powerTextView).getVisibility());
		assertEquals("他", text(theirs, R.id.userNameView));
		theirs.finish();
		app.run(300);

		// Without a user extra, the screen shows the signed-in user.
		app.front().startActivity(new Intent(app.front(), AttractUserUi.class));
		AttractUserUi own = app.runUntil(AttractUserUi.class, 5000);
		app.run(1500);
		// 300 is the value given to `user()` for me.
		assertTrue(text(own, R.id.powerTextView).startsWith("魅力值300"));
		app.click(R.id.powerView);
		assertNotNull(app.runUntil(EnhanceAttractUi.class, 3000));
	}

	@Test
	public void memberCardShowsVip2DatesFromItsIntentAndRenews() throws Exception {
		JSONObject me = user("会员", 1, 0, null, null);
		AppDriver app = new AppDriver();
		start(app, me);
		closeSign(app);
		// Calendar months start at 0, so months 2 and 5 are shown as 03 and 06.
		java.util.Calendar from = new java.util.GregorianCalendar(2014, 2, 1, 12, 0), to = new java.util.GregorianCalendar(2014, 5, 1, 12, 0);
		app.front().startActivity(new Intent(app.front(), com.elnera.mbm.ui.activity.MemberUserUi.class)
				.putExtra("vip_2StartTime", from.getTimeInMillis()).putExtra("vip_2EndTime", to.getTimeInMillis()));
		android.app.Activity card = app.runUntil(com.elnera.mbm.ui.activity.MemberUserUi.class, 5000);
		assertNotNull(card);
		assertEquals("2014-03-01", text(card, R.id.startTime2View));
		assertEquals("2014-06-01", text(card, R.id.endTime2View));
		assertEquals(card.getString(R.string.vip_type2), text(card, R.id.vipName2));
		// The renew button asks for BuyServiceUi.
		card.findViewById(R.id.vip2Btn).performClick();
		assertEquals(BuyServiceUi.class.getName(), asked().getComponent().getClassName());
	}
}
