/*
 * Drives the app's photo screens end to end and checks both what they show and the user record
 * that `list(...)` reads back. Each test seeds or logs in a user and clicks through DetailUi,
 * ShowImgUi or TimeMachineUi. `app.run` and `app.runUntil` advance the paused looper so that
 * requests and loads can finish. The assertions then compare the photoList, checkList and
 * oldPhotos arrays with the views. Uploads finish at an unknown time, so the first test polls the
 * record against a wall-clock deadline before it asserts anything.
 */
package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.ImageView;

import com.elnera.mbm.Accounts;
import com.elnera.mbm.R;
import com.elnera.mbm.ui.activity.DetailUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.ShowImgUi;
import com.elnera.mbm.ui.activity.TimeMachineUi;
import com.elnera.mbm.ui.view.MyImageView;
import com.elnera.mbm.ui.view.ShowMsgImgGallery;
import com.elnera.mbm.ui.fragment.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Photos: adding one to the profile, the viewer, the time machine. */
public class PhotoJobsTest extends ProfileTestBase {

	@Test
	public void addProfilePhotoUploadsCropAndShowsItFromTheServer() throws Exception {
		MainUi main = login("添照片", 1);
		DetailUi detail = openOwnProfile(main);
		int uid = user.getInt("userID");
		app.click(R.id.photo3ImageView);
		pickFromGallery(detail);
		// Comparing with `==` proves that the same DetailUi instance came back to the front, not a
		// newly started copy.
		assertTrue("back on the profile", app.runUntil(DetailUi.class, 3000) == detail);
		// upload, addphoto, reload of the profile and of the picture from the file store
		long end = System.currentTimeMillis() + 8000;
		// Each pass advances 200 ms of app time, and the loop stops once the upload has added a
		// name or 8 real seconds have passed. The count is then checked against exactly 1, so a
		// doubled addphoto would also fail.
		while (list(user, "checkList").length() == 0 && System.currentTimeMillis() < end) {
			app.run(200);
		}
		assertEquals(1, list(user, "checkList").length());
		String name = list(user, "checkList").getString(0);
		assertTrue(name, name.matches("mbmimg_\\d+\\.jpg"));
		// Status 200 from the file store means the upload landed under the key userID/name.
		assertEquals("file in the store", 200, fileStatus(uid + "/" + name));
		// Gives the profile reload and the image load time to finish before the slot is inspected.
		app.run(2500);
		ImageView slot = (ImageView) detail.findViewById(R.id.photo3ImageView);
		// the slot shows the picked picture as loaded back from the file store (UIL's disc cache)
		assertTrue(BaseFragment.imageLoader.getDiscCache().get(uid + "/" + name).exists());
		// The 1, 1 ratio matches the picked picture. Seeded 400 by 300 photos are checked with 4,
		// 3 in the next test.
		assertPicture(slot, 1, 1);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.photo3ImgCheckingTag).getVisibility());
		// A width above zero shows the tag was laid out, not only marked visible.
		assertTrue("tag has a size", detail.findViewById(R.id.photo3ImgCheckingTag).getWidth() > 0);
		// The progress bar is gone once the picture has finished loading.
		assertEquals(View.GONE, detail.findViewById(R.id.photo3ImgProgressBar).getVisibility());
	}

	@Test
	public void viewerSwipesZoomsAndClosesOnTap() throws Exception {
		JSONObject u = Accounts.newUser("看照片", 2);
		seedPhoto(u, 400, 300);
		seedPhoto(u, 300, 400);
		DetailUi detail = openOwnProfile(login(u));
		// the first photo is in the third slot, the second in the first
		app.click(R.id.photo3ImageView);
		ShowImgUi viewer = app.runUntil(ShowImgUi.class, 3000);
		assertNotNull("ShowImgUi in front", viewer);
		app.run(1500);
		TextView count = (TextView) viewer.findViewById(R.id.photoCount);
		// The counter reads position/total, and it starts at the photo that was tapped.
		assertEquals("1/2", count.getText().toString());
		ShowMsgImgGallery gallery = (ShowMsgImgGallery) viewer.findViewById(R.id.myGallery);
		MyImageView image = (MyImageView) gallery.getSelectedView().findViewById(R.id.myImageView);
		assertPicture(image, 4, 3);

		// the next photo (a swipe's fling runs on the animation clock, which the paused looper holds still)
		float w = gallery.getWidth(), h = gallery.getHeight();
		gallery.setSelection(1);
		app.run(1500);
		assertEquals("2/2", count.getText().toString());
		image = (MyImageView) gallery.getSelectedView().findViewById(R.id.myImageView);
		assertPicture(image, 3, 4);

		// double tap zooms in
		float scale = image.getScale();
		// Two down/up pairs 120 ms apart make a double tap. Each pair shares its own downTime, as
		// a real gesture would.
		long t = SystemClock.uptimeMillis();
		touch(gallery, t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touch(gallery, t, t + 40, MotionEvent.ACTION_UP, w / 2, h / 2);
		touch(gallery, t + 120, t + 120, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touch(gallery, t + 120, t + 160, MotionEvent.ACTION_UP, w / 2, h / 2);
		app.run(800);
		// The zoom must grow by more than half the starting scale, not just change a little.
		assertTrue(image.getScale() + " > " + scale, image.getScale() > scale * 1.5f);
		// A double tap must leave the viewer open, whereas the single tap below closes it.
		assertTrue(app.front() == viewer);

		// a single tap closes it
		tap(gallery, w / 2, h / 2);
		assertTrue("back on the profile", app.runUntil(DetailUi.class, 3000) == detail);
	}

	@Test
	public void timeMachineDeletesSeveralAndOneFromTheViewer() throws Exception {
		JSONObject u = Accounts.newUser("时光机", 1);
		// `old` holds the seeded names in seeding order, which the grid shows in the same order.
		String[] old = seedOldPhotos(u, 4);
		openOwnProfile(login(u));
		app.click(R.id.timeMachineImageView);
		TimeMachineUi machine = app.runUntil(TimeMachineUi.class, 3000);
		assertNotNull("TimeMachineUi in front", machine);
		app.run(1500);
		GridView grid = (GridView) machine.findViewById(R.id.gridview);
		assertEquals(4, grid.getAdapter().getCount());
		// The total label counts the photos with the 张 suffix.
		assertEquals("4张", ((TextView) machine.findViewById(R.id.totalOldPhotoView)).getText().toString());

		// edit mode: pick two, delete them
		assertEquals(View.VISIBLE, machine.findViewById(R.id.recycleOldPhotoView).getVisibility());
		// Enters edit mode, where item clicks select photos instead of opening them.
		app.click(R.id.recycleOldPhotoView);
		grid = (GridView) machine.findViewById(R.id.gridview);
		app.run(300);
		// Selects grid positions 0 and 1, that is old[0] and old[1]. The runs in between let each
		// selection reach the view before the next click.
		clickItem(grid, 0);
		app.run(300);
		clickItem((GridView) machine.findViewById(R.id.gridview), 1);
		app.run(300);
		app.click(R.id.sureView);
		app.run(1500);
		assertEquals(2, list(u, "oldPhotos").length());
		// Deleting the first two leaves old[2] at the head of the server's list.
		assertEquals(old[2], list(u, "oldPhotos").getString(0));
		assertEquals("2张", ((TextView) machine.findViewById(R.id.totalOldPhotoView)).getText().toString());
		// Hidden delete marks on the first cell show that edit mode ended after the deletion.
		assertEquals(View.GONE, ((GridView) machine.findViewById(R.id.gridview)).getChildAt(0)
				.findViewById(R.id.delOldView).getVisibility());
		// Closes the dialog left after the deletion so it does not cover the next clicks.
		ShadowDialog.getLatestDialog().dismiss();

		// out of edit mode a photo opens the viewer, which deletes it and says so to the time machine
		app.click(R.id.cancelView);
		app.run(300);
		// Position 1 of the two remaining photos is old[3], which is why the viewer shows 2/2.
		clickItem((GridView) machine.findViewById(R.id.gridview), 1);
		ShowImgUi viewer = app.runUntil(ShowImgUi.class, 3000);
		assertNotNull("ShowImgUi in front", viewer);
		app.run(1000);
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.photoCount)).getText().toString());
		app.click(R.id.delPicView);
		// The viewer returns to the same TimeMachineUi instance, which must drop the photo itself:
		// the grid and the label already show one.
		assertTrue("back in the time machine", app.runUntil(TimeMachineUi.class, 3000) == machine);
		assertEquals(1, list(u, "oldPhotos").length());
		assertEquals(old[2], list(u, "oldPhotos").getString(0));
		assertEquals(1, ((GridView) machine.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals("1张", ((TextView) machine.findViewById(R.id.totalOldPhotoView)).getText().toString());
	}

	@Test
	public void timeMachineRestoresAnOldPhotoIntoAnEmptySlot() throws Exception {
		JSONObject u = Accounts.newUser("找回", 2);
		String[] old = seedOldPhotos(u, 2);
		DetailUi detail = openOwnProfile(login(u));
		// An empty slot opens the source dialog, whose time machine entry is used here.
		app.click(R.id.photo1ImageView);
		ShadowDialog.getLatestDialog().findViewById(R.id.timeMachineView).performClick();
		TimeMachineUi machine = app.runUntil(TimeMachineUi.class, 3000);
		assertNotNull("TimeMachineUi in front", machine);
		app.run(1500);
		// Opened to fill a slot, the time machine hides its edit menu and an item click picks a
		// photo.
		assertEquals(View.GONE, machine.findViewById(R.id.oldPhotoMenuLayout).getVisibility());
		clickItem((GridView) machine.findViewById(R.id.gridview), 1);
		assertTrue("back on the profile", app.runUntil(DetailUi.class, 3000) == detail);
		app.run(2000);
		assertEquals(1, list(u, "photoList").length());
		// Item 1 is old[1], which moves from the old photos into the profile. That leaves one old
		// photo.
		assertEquals(old[1], list(u, "photoList").getString(0));
		assertEquals(1, list(u, "oldPhotos").length());
		assertPicture((ImageView) detail.findViewById(R.id.photo1ImageView), 3, 4);
	}

	@Test
	public void viewerSharesAndDeletesOwnPhoto() throws Exception {
		// sharing on (isShare 1): the viewer shows delete only because a photo is under review (the square one, slot 2)
		JSONObject u = Accounts.newUser("删照片", 1);
		seedPhoto(u, 400, 300);
		String name = seedPhoto(u, 300, 400);
		String checking = seedPhoto(u, 300, 300);
		// Removing the third seed from photoList and photo leaves it only in checkList, so the
		// profile treats it as under review.
		u.getJSONArray("photoList").remove(2);
		u.getJSONArray("photo").remove(2);
		u.put("checkList", new JSONArray().put(checking));
		DetailUi detail = openOwnProfile(login(u));
		app.click(R.id.photo1ImageView);
		ShowImgUi viewer = app.runUntil(ShowImgUi.class, 3000);
		assertNotNull("ShowImgUi in front", viewer);
		app.run(1500);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.shareView).getVisibility());
		app.click(R.id.shareView);
		app.run(1500);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		assertEquals(View.VISIBLE, viewer.findViewById(R.id.delPicView).getVisibility());
		app.click(R.id.delPicView);
		assertTrue("back on the profile", app.runUntil(DetailUi.class, 3000) == detail);
		app.run(2000);
		// The deleted photo leaves photoList and becomes the first old photo.
		assertEquals(1, list(u, "photoList").length());
		assertEquals(name, list(u, "oldPhotos").getString(0));
		// the photo under review moves to slot 1, slot 2 is empty and the deleted photo is the time machine's cover
		assertPicture((ImageView) detail.findViewById(R.id.photo1ImageView), 1, 1);
		// An empty slot is recognised by the resource its drawable was created from.
		assertEquals(R.drawable.mbm_default_photo,
				shadowOf(((ImageView) detail.findViewById(R.id.photo2ImageView)).getDrawable()).getCreatedFromResId());
		assertPicture((ImageView) detail.findViewById(R.id.timeMachineImageView), 3, 4);
		app.click(R.id.photo2ImageView);
		// Tapping the now empty slot 2 offers a picture source, not the viewer.
		assertTrue("source dialog", ShadowDialog.getLatestDialog().isShowing());
	}
}
