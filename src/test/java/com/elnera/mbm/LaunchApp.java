package com.elnera.mbm;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this machine: Robolectric is the host. Starts the manifest's launcher, lets
 * the app run, then prints the screen in front and writes a PNG of it (target/screen.png).
 * Run through HostMain (see README), not as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver();
		app.launch();
		Activity front = app.run(Long.getLong("mbm.runMillis", 4000L));
		if (front == null) {
			System.out.println("every screen has finished");
			return;
		}
		System.out.print(AppDriver.dump(front));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog in front:");
			System.out.print(AppDriver.dump(dialog.getWindow().getDecorView()));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		}
		AppDriver.png(front, System.getProperty("mbm.screen", "target/screen.png"));
		System.out.println("screen written to " + System.getProperty("mbm.screen", "target/screen.png"));
	}
}
