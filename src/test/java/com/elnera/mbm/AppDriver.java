package com.elnera.mbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of Android's activity manager under Robolectric: starts the manifest's launcher,
 * starts each activity the app asks for (in front of the one that asked), hands results back to
 * the caller when a screen finishes, and lets the main looper run the app's tasks and threads.
 */
public class AppDriver {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	/**
	 * A new start of the app is a new process: the statics an earlier start left in this JVM (the
	 * logged-in user, the login flag, the screen list, the chat socket bound to an earlier
	 * Application) are cleared.
	 */
	public AppDriver() {
		com.elnera.mbm.socket.MessageMinaServer.getInstance(RuntimeEnvironment.getApplication()).stopServer();
		clearStatic(com.elnera.mbm.socket.MessageMinaServer.class, "instance", null);
		clearStatic(com.elnera.mbm.model.MbmApplication.class, "user", null);
		clearStatic(com.elnera.mbm.http.LoginTask.class, "isLogining", false);
		com.elnera.mbm.model.MbmApplication.getInstance().getActivityList().clear();
	}

	private static void clearStatic(Class<?> type, String name, Object value) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
	private final Map<Activity, Integer> requestCodes = new IdentityHashMap<Activity, Integer>();

	/** Starts the activity of the manifest's MAIN/LAUNCHER entry. */
	public Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
		ActivityInfo info = found.get(0).activityInfo;
		main.setClassName(info.packageName, info.name);
		start(main, null);
		return front();
	}

	/** The activity in front, or null when every screen has finished. */
	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The controller of the activity in front, to play its lifecycle (e.g. going to the background). */
	public ActivityController<? extends Activity> frontController() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Lets the app run for about the given time: the main looper idles between short sleeps. */
	public Activity run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		step();
		return front();
	}

	/** Runs until the activity in front is of the given class, or the time is up. */
	public <T extends Activity> T runUntil(Class<T> type, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (type.isInstance(front())) {
				return type.cast(front());
			}
			Thread.sleep(20);
		}
		return null;
	}

	private long clock = System.currentTimeMillis();

	/** Runs what the main looper has due, its clock following real time (so the app's delays pass). */
	private void step() throws Exception {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(now - clock, 0)));
		clock = now;
		Activity caller = front();
		Map<Intent, Integer> forResult = new IdentityHashMap<Intent, Integer>();
		if (caller != null) {
			ShadowActivity.IntentForResult r;
			while ((r = shadowOf(caller).getNextStartedActivityForResult()) != null) {
				forResult.put(r.intent, r.requestCode);
			}
		}
		List<Intent> started = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(0, intent);
		}
		for (Intent i : started) {
			start(i, forResult.get(i));
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				finish(c);
			}
		}
	}

	private void start(Intent intent, Integer requestCode) throws Exception {
		if (intent.getComponent() == null) {
			return; // an outside app (browser, gallery, camera): nothing to start here
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity caller = front();
		if (caller != null && !caller.isFinishing()) {
			stack.get(stack.size() - 1).pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
		stack.add(c);
		if (requestCode != null && caller != null) {
			requestCodes.put(c.get(), requestCode);
			callers.put(c.get(), caller);
		}
		c.setup();
	}

	private final Map<Activity, Activity> callers = new IdentityHashMap<Activity, Activity>();

	private void finish(ActivityController<? extends Activity> c) {
		boolean wasFront = front() == c.get();
		stack.remove(c);
		Activity done = c.get();
		c.pause().stop().destroy();
		Activity caller = callers.remove(done);
		Integer requestCode = requestCodes.remove(done);
		if (caller != null && !caller.isFinishing()) {
			ShadowActivity s = shadowOf(done);
			shadowOf(caller).callOnActivityResult(requestCode, s.getResultCode(), s.getResultIntent());
		}
		if (wasFront && !stack.isEmpty() && !front().isFinishing()) {
			stack.get(stack.size() - 1).resume();
		}
	}

	/** Prints the view tree of the activity in front: class, id and text of each view. */
	public static String dump(Activity activity) {
		return activity.getClass().getName() + "\n" + dump(activity.getWindow().getDecorView());
	}

	public static String dump(View root) {
		StringBuilder sb = new StringBuilder();
		dump(root, "  ", sb);
		return sb.toString();
	}

	private static void dump(View v, String indent, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		sb.append(indent).append(v.getClass().getSimpleName());
		if (v.getId() > 0) {
			try {
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Exception e) {
				sb.append(" #").append(v.getId());
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		}
		sb.append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent + "  ", sb);
			}
		}
	}

	/** Draws the activity in front into a PNG file. */
	public static void png(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Finds a view in front by its id and clicks it. */
	public void click(int id) throws Exception {
		View v = front().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + id + " in " + front());
		}
		v.performClick();
		step();
	}
}
