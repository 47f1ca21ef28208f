/*
 * Robolectric tests that drive the limit-show screens against the stub servers and check both the
 * on-screen state and the stub store (shares, newCounts, follows). Each test seeds data as other
 * users through Api, using publish to upload a JPEG to the file store and then call uploadshare.
 * It then logs in through AppDriver, taps views, lets the looper run with app.run or runUntil, and
 * asserts on views, toasts, dialogs and store records. The fields app and me are shared by the
 * helpers, so a test must set them before calling waitRows, drag or the store lookups that use me.
 */
package com.elnera.mbm.ui;

import static com.elnera.mbm.ui.EncountersJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.ui.activity.LimitShowBrowserUi;
import com.elnera.mbm.ui.activity.LimitShowListUi;
import com.elnera.mbm.ui.activity.LimitShowUploadUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.NewDynamicUi;
import com.elnera.mbm.ui.activity.NewReplyUi;
import com.elnera.mbm.ui.activity.PlayVideoUi;
import com.elnera.mbm.ui.activity.ReplyLimitShowUi;
import com.elnera.mbm.ui.activity.RequestMoreUi;
import com.elnera.mbm.ui.activity.WebViewUi;
import com.elnera.mbm.socket.MessageServer;
import com.elnera.mbm.ui.flowview.XListView;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.ImgUploadUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import stubserver.StubServers;

/** Limit show: the feed tab, one user's shows, browsing, publishing, replies, dynamics, asks. */
@RunWith(RobolectricTestRunner.class)
public class LimitShowJobsTest {

	/**
	 * Driver of the current test's app; loginAndOpenFeed replaces it, and waitRows, drag and
	 * takePhoto step its looper, so they only work after it is set.
	 */
	private AppDriver app;
	/**
	 * The logged-in user, whose userID the tests use for store lookups and for the cache timestamp
	 * key in preferences.
	 */
	private JSONObject me;

	/**
	 * Runs before each test, so every test begins with the stub servers started and external
	 * storage reported as mounted to the app code that checks it.
	 */
	@Before
	public void servers() throws Exception {
		StubServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void feedListsSharesAndBrowsingUsesAViewPraisesAndComments() throws Exception {
		JSONObject other = Accounts.newUser("小美", 2);
		// remainTimes 5 and reviveState 1; publish sleeps briefly after each call, so the next
		// share is published later.
		publish(other, "第一张", 5, 1);
		// The returned key is the last path segment of the server's url, and all store lookups
		// below use it.
		String key = publish(other, "海边的照片", 3, 1);
		JSONObject passer = Accounts.newUser("路人甲", 1);
		Api p = new Api(passer);
		// Thirty-one top-level comments (uid=0), with contents "1" to "31", so the browser needs a
		// first page, a second page and then an empty page.
		for (int i = 1; i <= 31; i++) {
			p.post("/mbm/share/replypost?uid=0&p=" + key + "&content=" + i);
		}
		MainUi main = loginAndOpenFeed("阿强");
		// the first-run notice covers the feed until tapped
		View notice = main.findViewById(R.id.limitShowFirstNoticeStub);
		assertNotNull(notice);
		notice.performClick();
		assertEquals(View.GONE, notice.getVisibility());
		XListView list = (XListView) main.findViewById(R.id.listView);
		// waitRows ignores the header and footer, so 2 means both shares have arrived.
		assertTrue(waitRows(list, 2));
		// newest first
		assertEquals(1, position(list, "海边的照片"));
		assertTrue(position(list, "第一张") > 1);

		list.performItemClick(row(list, 1), 1, 0);
		LimitShowBrowserUi browser = app.runUntil(LimitShowBrowserUi.class, 5000);
		assertNotNull(browser);
		app.run(1500);
		assertEquals("小美", text(browser, R.id.nameText));
		// Opening the share spends one view: remainTimes 3 - 1 = 2, shown on screen and stored,
		// with readTimes counted as 1.
		assertEquals("2", text(browser, R.id.remainText));
		assertEquals(2, share(key).getInt("remainTimes"));
		assertEquals(1, share(key).getInt("readTimes"));
		// comments page by page: more than 10 shows "load more", an empty next page ends it
		android.widget.LinearLayout comments = (android.widget.LinearLayout) browser.findViewById(R.id.replyContentLayout);
		// The first page adds 20 children to the comment layout, and more remain, so the load-more
		// button stays visible.
		assertEquals(20, comments.getChildCount());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.replyLoadMoreBtn).getVisibility());
		// page 2, its commenter already known: comments 11..1
		browser.findViewById(R.id.replyLoadMoreBtn).performClick();
		app.run(1000);
		// After the second page all 31 comments are in the layout, and the last child holds the
		// first comment posted, "1".
		assertEquals(31, comments.getChildCount());
		assertEquals("1", ((TextView) comments.getChildAt(30).findViewById(R.id.contentTextView)).getText().toString());
		browser.findViewById(R.id.replyLoadMoreBtn).performClick();
		app.run(1000);
		// The third page is empty, so a toast appears and the button is hidden.
		assertEquals("所以评论都已加载完毕~", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, browser.findViewById(R.id.replyLoadMoreBtn).getVisibility());
		// 求更多: counted once on the server, the owner's ask counter rises
		browser.findViewById(R.id.praiseBtn).performClick();
		app.run(1000);
		assertEquals(1, share(key).getJSONArray("praises").length());
		// Index 2 of the owner's newCounts array is the ask counter, which goes from 0 to 1 after
		// one ask.
		assertEquals(1, StubServers.get().store().newCounts.get(other.getInt("userID"))[2]);
		// The ask button stops being clickable, so a second tap cannot send the ask again.
		assertFalse(browser.findViewById(R.id.praiseBtn).isClickable());
		browser.findViewById(R.id.praiseTitle).performClick();
		app.run(1000);
		android.widget.LinearLayout askers = (android.widget.LinearLayout) browser.findViewById(R.id.praiseContentLayout);
		assertEquals("阿强", ((TextView) askers.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
		browser.findViewById(R.id.replyTitle).performClick();
		// a comment
		browser.findViewById(R.id.replyBtn).performClick();
		((EditText) browser.findViewById(R.id.replyEditText)).setText("真好看");
		browser.findViewById(R.id.replySendBtn).performClick();
		app.run(1000);
		// Indexes 0 to 30 hold the passer's comments, so this new comment is at 31; userID 0 marks
		// it as a comment on the share, not a reply to a person.
		JSONObject reply = share(key).getJSONArray("replys").getJSONObject(31);
		assertEquals("真好看", reply.getString("content"));
		assertEquals(me.getInt("userID"), reply.getInt("replyUserID"));
		assertEquals(0, reply.getInt("userID"));
		// The title counts 31 + 1 = 32 comments.
		assertEquals("32评论", text(browser, R.id.replyTitle));
		// a reply to 路人甲's comment reaches him
		comments.getChildAt(1).performClick();
		assertEquals("回复路人甲:", ((EditText) browser.findViewById(R.id.replyEditText)).getHint().toString());
		((EditText) browser.findViewById(R.id.replyEditText)).setText("谢谢夸奖");
		browser.findViewById(R.id.replySendBtn).performClick();
		app.run(1000);
		reply = share(key).getJSONArray("replys").getJSONObject(32);
		// This reply is stored at index 32 with the passer as its target, which raises counter 0
		// of his newCounts to 1.
		assertEquals(passer.getInt("userID"), reply.getInt("userID"));
		assertEquals(1, StubServers.get().store().newCounts.get(passer.getInt("userID"))[0]);
		assertEquals("33评论", text(browser, R.id.replyTitle));
		// back hands the new counts to the feed's row
		browser.onBackPressed();
		main = app.runUntil(MainUi.class, 3000);
		app.run(300);
		list = (XListView) main.findViewById(R.id.listView);
		assertEquals(1, position(list, "海边的照片"));
		assertTrue(((TextView) row(list, 1).findViewById(R.id.reply)).getText().toString().contains("33"));
	}

	@Test
	public void tickerOpensItsShareHotSortAndGuide() throws Exception {
		JSONObject other = Accounts.newUser("小雨", 2);
		String quiet = publish(other, "安静的", 5, 0);
		String hot = publish(other, "热门的", 5, 0);
		publish(other, "最新的", 5, 0);
		// the hot one has been read by someone else
		new Api(Accounts.newUser("路人", 1)).get("/mbm/share/browseshare/" + hot);
		MainUi main = loginAndOpenFeed("大伟");
		XListView list = (XListView) main.findViewById(R.id.listView);
		assertTrue(waitRows(list, 3));
		// the chat service brings the ticker: an empty line is ignored, a line with an entry shows
		// and opens its share
		Robolectric.buildService(MessageServer.class).create();
		for (int i = 0; i < 50 && !StubServers.get().chat().isOnline(me.getInt("userID")); i++) {
			app.run(100);
		}
		// A msgID 12 push whose msg is an empty JSON array leaves the ticker hidden.
		StubServers.get().chat().push(me.getInt("userID"), new JSONObject().put("msgID", 12).put("msg", "[]"));
		app.run(500);
		assertEquals(View.GONE, main.findViewById(R.id.dynamicMessageLayout).getVisibility());
		// The msg field is itself a JSON array in string form; its entry carries the text and the
		// share key the ticker opens.
		StubServers.get().chat().push(me.getInt("userID"), new JSONObject().put("msgID", 12).put("msg",
				new JSONArray().put(new JSONObject().put("msg", "小雨发布了限量秀").put("key", quiet)).toString()));
		app.run(1500);
		assertEquals(View.VISIBLE, main.findViewById(R.id.dynamicMessageLayout).getVisibility());
		main.findViewById(R.id.dynamicMessageLayout).performClick();
		LimitShowBrowserUi browser = app.runUntil(LimitShowBrowserUi.class, 3000);
		assertNotNull(browser);
		app.run(1500);
		assertEquals("安静的", text(browser, R.id.contentText));
		browser.onBackPressed();
		main = app.runUntil(MainUi.class, 3000);
		// hot sort from the title
		main.findViewById(R.id.showHead).performClick();
		main.findViewById(R.id.hotSortView).performClick();
		app.run(1500);
		assertTrue(waitRows(list, 3));
		assertTrue(position(list, "热门的") < position(list, "最新的"));
		main.findViewById(R.id.showHead).performClick();
		main.findViewById(R.id.timeSortView).performClick();
		app.run(1500);
		// Going back to time sort puts the last-published share at position 1 again.
		assertEquals(1, position(list, "最新的"));
		// the guide page
		main.findViewById(R.id.baseback).performClick();
		WebViewUi web = app.runUntil(WebViewUi.class, 3000);
		assertNotNull(web);
		assertTrue(web.getIntent().getExtras().toString().contains("/app/config/server/22"));
	}

	@Test
	public void tooLateShareIsRevivedBySharing() throws Exception {
		JSONObject other = Accounts.newUser("小雪", 2);
		// remainTimes 1 with reviveState 1; one read by someone else spends it, leaving 0 before
		// the test user ever sees the share.
		String key = publish(other, "只给一个人看", 1, 1);
		new Api(Accounts.newUser("路人", 1)).get("/mbm/share/browseshare/" + key);
		assertEquals(0, share(key).getInt("remainTimes"));
		// 求更多 already asked from another phone: the server answers 44
		JSONObject user = Accounts.newUser("小刚", 1);
		// This ask is made through a separate REST session before login, so the app's later ask is
		// the second one by the same user.
		new Api(user).get("/mbm/share/praise/" + key);
		MainUi main = loginAndOpenFeed(user);
		XListView list = (XListView) main.findViewById(R.id.listView);
		assertTrue(waitRows(list, 1));
		assertEquals(1, position(list, "只给一个人看"));
		list.performItemClick(row(list, 1), 1, 0);
		LimitShowBrowserUi browser = app.runUntil(LimitShowBrowserUi.class, 5000);
		app.run(1500);
		// With no views left, the browser shows the too-late view in place of the image.
		assertEquals(View.VISIBLE, browser.findViewById(R.id.tooLateView).getVisibility());
		assertEquals(View.GONE, browser.findViewById(R.id.imageLayout).getVisibility());
		// share to Weibo (no account yet: choose Sina), then the share host adds views
		browser.findViewById(R.id.payCoinBtn).performClick();
		app.run(1000);
		Dialog choose = ShadowDialog.getLatestDialog();
		choose.findViewById(R.id.sinaBtn).performClick();
		app.run(2500);
		assertEquals(View.VISIBLE, browser.findViewById(R.id.imageLayout).getVisibility());
		assertEquals("10", text(browser, R.id.remainText));
		assertEquals(10, share(key).getInt("remainTimes"));
		browser.findViewById(R.id.praiseBtn).performClick();
		app.run(1000);
		// The server refuses a second ask by the same user; the stored praises stay at one and the
		// button is disabled.
		assertEquals("您上次已经求更多了，不能再求了哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(1, share(key).getJSONArray("praises").length());
		assertFalse(browser.findViewById(R.id.praiseBtn).isClickable());
		// the owner-only delete is not offered to a reader; a report is stored with its reason
		browser.findViewById(R.id.baseEnter).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		app.run(1000);
		assertEquals(2, share(key).getJSONArray("reports").getJSONObject(0).getInt("reason"));
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownShowsPublishAPhotoWithTagAndOwnerDeletes() throws Exception {
		me = Accounts.newUser("阿美", 2);
		app = new AppDriver();
		MainUi main = Accounts.start(app, me);
		app.run(1000);
		// 我的限量秀, as the account tab opens it
		main.startActivity(new Intent(main, LimitShowListUi.class).putExtra("userId", me.getInt("userID"))
				.putExtra("userName", "阿美"));
		LimitShowListUi mine = app.runUntil(LimitShowListUi.class, 3000);
		app.run(1500);
		assertEquals("我的限量秀", text(mine, R.id.showHead));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.baseEnter).getVisibility());
		assertEquals("你还没有限量秀\n赶紧上传吧！", text(mine, R.id.noLimitShowText));

		mine.findViewById(R.id.baseEnter).performClick();
		LimitShowUploadUi upload = app.runUntil(LimitShowUploadUi.class, 3000);
		app.run(500);
		// the tags from the login config, the second one chosen
		android.widget.GridView grid = (android.widget.GridView) upload.findViewById(R.id.tagsGridView);
		// The upload screen shows the four tags from the login config; tapping position 1 is
		// stored below as tagID 2.
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		// a photo from the camera, uploaded to the file store
		takePhoto(upload);
		app.run(2500);
		assertEquals(View.VISIBLE, upload.findViewById(R.id.contentImage).getVisibility());
		((EditText) upload.findViewById(R.id.contentEditText)).setText("新裙子");
		upload.findViewById(R.id.baseEnter).performClick();
		app.run(1500);
		// no Weibo sync: back to the list, which shows the new share
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		mine = app.runUntil(LimitShowListUi.class, 3000);
		app.run(2000);
		JSONObject share = lastShareOf(me.getInt("userID"));
		assertNotNull(share);
		assertEquals("新裙子", share.getString("content"));
		assertEquals(2, share.getInt("tagID"));
		assertEquals(10, share.getInt("remainTimes"));
		String img = share.getString("img");
		// The stored img is "<userID>/mbmshare_…", and the file store serves it under /mbmshare/
		// with HTTP 200.
		assertTrue(img.startsWith(me.getInt("userID") + "/mbmshare_"));
		assertEquals(200, ((HttpURLConnection) new URL(StubServers.FILE_URL + "/mbmshare/" + img).openConnection())
				.getResponseCode());
		ListView list = (ListView) mine.findViewById(R.id.listView);
		// Counts only the real rows, leaving out the list's header and footer views.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// the owner deletes it from the browser's menu
		list.performItemClick(row(list, 1), 1, 0);
		LimitShowBrowserUi browser = app.runUntil(LimitShowBrowserUi.class, 3000);
		app.run(1500);
		browser.findViewById(R.id.baseEnter).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The owner's menu has three items, one more than a reader's; item 2 deletes the share,
		// removes it from the store and empties the list.
		assertEquals(3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(2);
		assertNotNull(app.runUntil(LimitShowListUi.class, 3000));
		assertFalse(StubServers.get().store().shares.containsKey(share.getString("key")));
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// another user's shows, as a profile opens them: no upload button
		JSONObject other = Accounts.newUser("小红", 2);
		mine.startActivity(new Intent(mine, LimitShowListUi.class).putExtra("userId", other.getInt("userID"))
				.putExtra("userName", "小红"));
		LimitShowListUi hers = app.runUntil(LimitShowListUi.class, 3000);
		app.run(1500);
		// Opening another user's list starts a new activity instance, not the one already on
		// screen.
		assertTrue(hers != mine);
		assertEquals("小红的限量秀", text(hers, R.id.showHead));
		assertEquals(View.GONE, hers.findViewById(R.id.baseEnter).getVisibility());
		assertEquals("对方还木有限量秀~", text(hers, R.id.noLimitShowText));
	}

	@Test
	public void publishRefusedOverTheDailyQuota() throws Exception {
		me = Accounts.newUser("阿芳", 2);
		// Five shares already published today fill the daily quota, so the sixth is refused.
		for (int i = 0; i < 5; i++) {
			publish(me, "第" + i + "张", 5, 0);
		}
		MainUi main = loginAndOpenFeed(me);
		main.findViewById(R.id.baseEnter).performClick();
		LimitShowUploadUi upload = app.runUntil(LimitShowUploadUi.class, 3000);
		takePhoto(upload);
		app.run(2500);
		((EditText) upload.findViewById(R.id.contentEditText)).setText("第六张");
		upload.findViewById(R.id.baseEnter).performClick();
		app.run(1500);
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals("今天您发布限量秀的次数已用完了~", ((TextView) refused.findViewById(R.id.message)).getText().toString());
		refused.findViewById(R.id.ok_button).performClick();
		assertNotNull(app.runUntil(MainUi.class, 3000));
		// The refusal dialog returns to the main screen, and the store still holds exactly five
		// shares for this user.
		assertEquals(5, countShares(me.getInt("userID")));
	}

	@Test
	public void dynamicsRepliesAndAsksFromTheMessageTab() throws Exception {
		JSONObject friend = Accounts.newUser("小林", 2);
		me = Accounts.newUser("阿杰", 1);
		// Making the friend someone this user follows is what lets the friend's new shares reach
		// this user's dynamics.
		Set<Integer> collected = new HashSet<Integer>();
		collected.add(friend.getInt("userID"));
		StubServers.get().store().follows.put(me.getInt("userID"), collected);
		String gone = publish(friend, "已删除的秀", 5, 0);
		publish(friend, "朋友的新秀", 5, 0);
		String mine = publish(me, "我的秀", 5, 0);
		Api f = new Api(friend);
		// The friend reads, asks for more and comments on this user's share, after which this
		// user's three newCounts counters stand at 1, 2 and 1.
		f.get("/mbm/share/browseshare/" + mine);
		f.get("/mbm/share/praise/" + mine);
		f.post("/mbm/share/replypost?uid=0&p=" + mine + "&content=" + URLEncoder.encode("拍得不错", "UTF-8"));
		int[] counts = StubServers.get().store().newCounts.get(me.getInt("userID"));
		assertEquals(1, counts[0]);
		assertEquals(2, counts[1]);
		assertEquals(1, counts[2]);
		app = new AppDriver();
		MainUi main = Accounts.start(app, me);
		// In the message tab, the header layout's children 0, 1 and 2 open dynamics, comments and
		// asks, in that order.
		main.findViewById(R.id.msg_layout).performClick();
		app.run(800);
		android.widget.LinearLayout top = (android.widget.LinearLayout) main.findViewById(R.id.msgUserHeadLayout);

		// 最新动态: the friend's new share; header and footer taps do nothing, the row opens it
		top.getChildAt(0).performClick();
		NewDynamicUi dynamics = app.runUntil(NewDynamicUi.class, 3000);
		app.run(1500);
		ListView list = (ListView) dynamics.findViewById(R.id.listView);
		assertEquals("发布了限量秀", ((TextView) row(list, 1).findViewById(R.id.typeText)).getText().toString());
		// Clicking row 0, the header, must not open anything.
		list.performItemClick(row(list, 0), 0, 0);
		// a share deleted meanwhile: "限量秀不存在", and the browser closes
		f.get("/mbm/share/delshare/" + gone);
		list.performItemClick(row(list, 2), 2, 0);
		assertNotNull(app.runUntil(LimitShowBrowserUi.class, 3000));
		app.run(1500);
		Dialog missing = ShadowDialog.getLatestDialog();
		assertEquals("限量秀不存在", ((TextView) missing.findViewById(R.id.message)).getText().toString());
		missing.findViewById(R.id.ok_button).performClick();
		assertNotNull(app.runUntil(NewDynamicUi.class, 3000));
		list.performItemClick(row(list, 1), 1, 0);
		LimitShowBrowserUi browser = app.runUntil(LimitShowBrowserUi.class, 3000);
		app.run(1500);
		assertEquals("朋友的新秀", text(browser, R.id.contentText));
		// Opening a dynamic clears counter 1 of this user's newCounts to 0.
		assertEquals(0, StubServers.get().store().newCounts.get(me.getInt("userID"))[1]);
		browser.onBackPressed();
		app.runUntil(NewDynamicUi.class, 3000).finish();
		assertNotNull(app.runUntil(MainUi.class, 3000));

		// 最新评论: reply to the comment
		top.getChildAt(1).performClick();
		NewReplyUi replies = app.runUntil(NewReplyUi.class, 3000);
		app.run(2000);
		list = (ListView) replies.findViewById(R.id.listView);
		assertEquals("回复阿杰:拍得不错", ((TextView) row(list, 1).findViewById(R.id.content)).getText().toString());
		list.performItemClick(row(list, 1), 1, 0);
		// Item 0 of the row's dialog opens the reply screen, which sends the reply and closes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ReplyLimitShowUi reply = app.runUntil(ReplyLimitShowUi.class, 3000);
		((EditText) reply.findViewById(R.id.editText)).setText("谢谢");
		reply.findViewById(R.id.baseEnter).performClick();
		assertNotNull(app.runUntil(NewReplyUi.class, 3000));
		// The friend's comment is at index 0, so the answer is at 1; it is addressed to the friend
		// and raises counter 0 of the friend's newCounts.
		JSONObject answer = share(mine).getJSONArray("replys").getJSONObject(1);
		assertEquals("谢谢", answer.getString("content"));
		assertEquals(friend.getInt("userID"), answer.getInt("userID"));
		assertEquals(1, StubServers.get().store().newCounts.get(friend.getInt("userID"))[0]);
		replies.finish();
		assertNotNull(app.runUntil(MainUi.class, 3000));

		// 求更多列表: who asked, the row opens the share
		top.getChildAt(2).performClick();
		RequestMoreUi asks = app.runUntil(RequestMoreUi.class, 3000);
		app.run(1500);
		list = (ListView) asks.findViewById(R.id.listView);
		assertEquals("小林", ((TextView) row(list, 1).findViewById(R.id.name)).getText().toString());
		list.performItemClick(row(list, 1), 1, 0);
		browser = app.runUntil(LimitShowBrowserUi.class, 3000);
		app.run(1500);
		assertEquals("我的秀", text(browser, R.id.contentText));
		// The browser's ask title shows the single ask the friend made.
		assertEquals("1求更多", text(browser, R.id.praiseTitle));
	}

	@Test
	public void feedPullsToRefreshLoadsMoreAndCachesPageOne() throws Exception {
		// only this test's shares, five a day each
		StubServers.get().store().shares.clear();
		JSONObject other = null;
		for (int i = 1; i <= 25; i++) {
			// A new publisher is made when i is 1, 6, 11, 16 and 21, so each of the five users
			// publishes five shares and stays within the daily quota.
			other = i % 5 == 1 ? Accounts.newUser("小燕" + i, 2) : other;
			publish(other, "第" + i + "条", 5, 0);
		}
		MainUi main = loginAndOpenFeed("阿明");
		XListView list = (XListView) main.findViewById(R.id.listView);
		// Page 1 holds 20 shares; the adapter also counts the header and footer, hence the minus
		// 2.
		assertTrue(waitRows(list, 20));
		assertEquals(20, list.getAdapter().getCount() - 2);
		// pulled up past the bottom: the next page, then an empty page ends the list
		drag(list, -3000);
		assertTrue(waitRows(list, 25));
		assertEquals(25, position(list, "第1条"));
		drag(list, -3000);
		app.run(1000);
		// The next pull-up gets an empty page, so a toast appears and the count stays at 25.
		assertEquals("已经到底了~", ShadowToast.getTextOfLatestToast());
		assertEquals(25, list.getAdapter().getCount() - 2);
		// pulled down: page 1 again, with the newest share
		publish(Accounts.newUser("小芳", 2), "新的一张", 5, 0);
		// Pulling down reloads page 1 only: the new share is first, and the list is back to 20
		// rows.
		drag(list, 3000);
		app.run(1500);
		assertEquals(1, position(list, "新的一张"));
		assertEquals(20, list.getAdapter().getCount() - 2);
		// the next start shows the cached page 1 and asks nothing within 12 h
		publish(Accounts.newUser("小丽", 2), "更新的", 5, 0);
		// A fresh login within 12 h shows the cached page 1 and fetches nothing, so the share
		// published just before is absent.
		list = (XListView) loginAndOpenFeed(me).findViewById(R.id.listView);
		app.run(1500);
		assertEquals(1, position(list, "新的一张"));
		assertEquals(-1, position(list, "更新的"));
		// 13 h later it is fetched again
		android.content.SharedPreferences prefs = main.getSharedPreferences("account", 0);
		// The cache time is stored under "<userID>-sort0LimitShowListtime" in the account
		// preferences.
		String key = me.getInt("userID") + "-sort0LimitShowListtime";
		assertTrue(prefs.contains(key));
		// Moving the stored time back 13 × 3600 × 1000 = 46,800,000 ms makes the cache stale, so
		// the next open fetches again.
		prefs.edit().putLong(key, System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
		list = (XListView) loginAndOpenFeed(me).findViewById(R.id.listView);
		app.run(2000);
		assertEquals(1, position(list, "更新的"));
	}

	@Test
	public void publishAVideoAndPlayIt() throws Exception {
		// Set only for this test and cleared in finally, so later tests keep the default timer
		// behaviour.
		System.setProperty("robolectric.useRealCountDownTimer", "true");
		try {
			VideoJobsTest.addCameras();
			MainUi main = loginAndOpenFeed(Accounts.newUser("拍视频的", 2));
			main.findViewById(R.id.baseEnter).performClick();
			LimitShowUploadUi upload = app.runUntil(LimitShowUploadUi.class, 3000);
			upload.findViewById(R.id.addImageBtn).performClick();
			// Item 0 of the type dialog picks video, where takePhoto picks item 1 for a photo.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// recorded in two parts, merged, "publish"
			VideoSendTest.recordAndPublish(app, 2, 1800);
			upload = app.runUntil(LimitShowUploadUi.class, 3000);
			app.run(3000);
			assertEquals(View.VISIBLE, upload.findViewById(R.id.contentImage).getVisibility());
			((EditText) upload.findViewById(R.id.contentEditText)).setText("我的视频");
			upload.findViewById(R.id.baseEnter).performClick();
			app.run(1500);
			ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
			main = app.runUntil(MainUi.class, 3000);
			JSONObject share = lastShareOf(me.getInt("userID"));
			// publishType 1 marks a video share; the video name follows
			// "<userID>/mbmshare_<digits>.mp4", and a JPEG image is stored with it.
			assertEquals(1, share.getInt("publishType"));
			String video = share.getString("video");
			assertTrue(video, video.matches(me.getInt("userID") + "/mbmshare_\\d+\\.mp4"));
			assertTrue(share.getString("img").endsWith(".jpg"));
			HttpURLConnection c = (HttpURLConnection) new URL(StubServers.FILE_URL + "/mbmshare/" + video).openConnection();
			// The bytes the file store serves must equal the merged local file, so the upload is
			// checked end to end.
			assertArrayEquals(Files.readAllBytes(FileUtil.getVideoFinishFile(video).toPath()), c.getInputStream().readAllBytes());
			// browsed from the feed, the video plays
			XListView list = (XListView) main.findViewById(R.id.listView);
			assertTrue(waitRows(list, 1));
			list.performItemClick(row(list, position(list, "我的视频")), position(list, "我的视频"), 0);
			LimitShowBrowserUi browser = app.runUntil(LimitShowBrowserUi.class, 3000);
			app.run(1500);
			browser.findViewById(R.id.videoPlayImage).performClick();
			PlayVideoUi play = app.runUntil(PlayVideoUi.class, 3000);
			assertNotNull(play);
			// The player gets the stored video name and plays the local finished file at that
			// name.
			assertEquals(video, play.getIntent().getStringExtra("videoUrl"));
			app.run(1000);
			assertEquals(FileUtil.getVideoFinishFile(video).getAbsolutePath(),
					shadowOf((android.widget.VideoView) play.findViewById(R.id.videoView)).getVideoPath());
		} finally {
			System.clearProperty("robolectric.useRealCountDownTimer");
		}
	}

	// ---- helpers

	/** A finger drags the waterfall by dy (down is positive) and lets go. */
	private void drag(XListView list, int dy) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		int y = 300, step = dy > 0 ? 30 : -30;
		int[] ys = { y, y + step, y + step * 2, y + dy, y + dy + dy / 4 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		MotionEvent up = MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, ys[4], 0);
		list.dispatchTouchEvent(up);
		up.recycle();
		app.run(200);
	}

	/** The media scanner Android asks when a camera intent carries a file Uri: it answers a content Uri. */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, android.content.ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private MainUi loginAndOpenFeed(String uname) throws Exception {
		// Users made this way are created with 1 as the second argument, as the readers are in the
		// other tests.
		return loginAndOpenFeed(Accounts.newUser(uname, 1));
	}

	/**
	 * Each call sets me and makes a new AppDriver, so activities from an earlier driver are no
	 * longer driven, and then it taps the limit-show tab.
	 */
	private MainUi loginAndOpenFeed(JSONObject user) throws Exception {
		me = user;
		app = new AppDriver();
		MainUi main = Accounts.start(app, me);
		main.findViewById(R.id.limitShowLayout).performClick();
		app.run(500);
		return main;
	}

	/** Waits until the waterfall holds the given number of rows (besides its header and footer). */
	private boolean waitRows(XListView list, int rows) throws Exception {
		// Polls up to 60 × 50 ms = 3 s and succeeds only while the list is visible and holds at
		// least rows items besides header and footer.
		for (int i = 0; i < 60; i++) {
			app.run(50);
			if (list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() - 2 >= rows) {
				return true;
			}
		}
		return false;
	}

	/** The waterfall's view at a position (0 is the pull-down header). */
	private static View row(XListView list, int position) {
		// Builds the view with a null convertView, so it gets a fresh view from the adapter, not
		// the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The position of the waterfall's row with the given text, or -1. */
	private static int position(XListView list, String content) {
		// Starts at 1 and stops before the last index, which skips the header and footer.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			if (((TextView) row(list, i).findViewById(R.id.contentText)).getText().toString().equals(content)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Unlike the XListView overload's callers, the callers of this one pass raw adapter positions,
	 * header rows included.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static JSONObject share(String key) {
		return StubServers.get().store().shares.get(key);
	}

	/** The user's share the server holds last, or null. */
	private static JSONObject lastShareOf(int uid) throws Exception {
		// Keeps the last match in the store's iteration order, so "last" follows how shares
		// iterates, not publish time.
		JSONObject share = null;
		for (JSONObject s : StubServers.get().store().shares.values()) {
			share = s.getInt("userID") == uid ? s : share;
		}
		return share;
	}

	private static int countShares(int uid) throws Exception {
		int n = 0;
		for (JSONObject s : StubServers.get().store().shares.values()) {
			n += s.getInt("userID") == uid ? 1 : 0;
		}
		return n;
	}

	/** Chooses 相片 in the type dialog and answers the camera with a small JPEG at its output Uri. */
	private void takePhoto(LimitShowUploadUi upload) throws Exception {
		// Registers the media scanner before the camera intent is built, and turns off share.auth
		// so the photo choice goes straight to the camera.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// a user without the share authority takes a photo at once (no source dialog)
		upload.getSharedPreferences("account", 0).edit().putBoolean("share.auth", false).commit();
		upload.findViewById(R.id.addImageBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
		// Other activities may have been started for result first, so this skips them until it
		// reaches the camera capture.
		while (!"android.media.action.IMAGE_CAPTURE".equals(camera.getAction())) {
			camera = shadowOf(upload).getNextStartedActivityForResult().intent;
		}
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// Writes the JPEG where the app expects the camera output before reporting RESULT_OK with
		// an empty Intent.
		File file = new File(ImgUploadUtil.getLastCamaraFilePath());
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(jpeg());
		fos.close();
		shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	static byte[] jpeg() {
		// A 60 × 40 bitmap filled with a single colour and compressed at quality 90 is enough for
		// every upload in these tests.
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFF6699);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Publishes a photo share as the given user, as the app does: file store, then uploadshare. */
	private static String publish(JSONObject user, String content, int remain, int revive) throws Exception {
		// nanoTime gives each file a new name, so repeated publishes do not overwrite each other
		// in the file store.
		String file = "mbmshare_" + System.nanoTime() + ".jpg";
		VideoJobsTest.upload("/mbmshare/" + user.getInt("userID") + "/" + file, jpeg());
		// Always tagID 1, photo type 0 and no video; the content is URL-encoded because it is
		// Chinese text.
		JSONObject r = new Api(user).post("/mbm/share/uploadshare?userID=" + user.getInt("userID") + "&reviveState="
				+ revive + "&img=" + file + "&content=" + URLEncoder.encode(content, "UTF-8") + "&remainTimes=" + remain
				+ "&tagID=1&video=&publishType=0");
		assertEquals(0, r.getInt("code"));
		// The pause keeps consecutive publishes out of the same millisecond, and the newest-first
		// assertions depend on that.
		Thread.sleep(2);
		String url = r.getString("url");
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Another user's calls to the REST server, with its own session. */
	private static class Api {
		private final String sid;

		/**
		 * Logs in with fixed coordinates and keeps the Set-Cookie value up to its first ';' as the
		 * session cookie.
		 */
		Api(JSONObject user) throws Exception {
			HttpURLConnection c = open("/mbm/user/login/" + user.getString("email") + "/" + user.getString("pwd")
					+ "/0.000000/0.000000/1", "GET");
			c.getResponseCode();
			String cookie = c.getHeaderField("Set-Cookie");
			sid = cookie.substring(0, cookie.indexOf(';'));
		}

		JSONObject get(String path) throws Exception {
			return call(path, "GET");
		}

		JSONObject post(String path) throws Exception {
			return call(path, "POST");
		}

		private JSONObject call(String path, String method) throws Exception {
			// Sends the session cookie on every call and parses the whole response body as one
			// JSON object.
			HttpURLConnection c = open(path, method);
			c.setRequestProperty("Cookie", sid);
			return new JSONObject(read(c.getInputStream()));
		}

		private static HttpURLConnection open(String path, String method) throws Exception {
			// Every call goes to the stub REST server on REST_PORT.
			HttpURLConnection c = (HttpURLConnection) new URL("http://user.server.example:" + StubServers.REST_PORT
					+ path).openConnection();
			c.setRequestMethod(method);
			return c;
		}

		private static String read(InputStream in) {
			// With "\\A" as the delimiter, the whole stream is one token; an empty body gives "".
			Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		}
	}
}
