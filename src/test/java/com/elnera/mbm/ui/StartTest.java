/*
 * Launches the app for a user with no saved account and checks that it moves from BootupUi to the
 * intro screen IndexUi, which shows a three-page pager and the normal-login, Sina-login and
 * register buttons. It also checks that the launch sent one boot report, counted as one new client
 * record on the server.
 */
package com.elnera.mbm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.elnera.mbm.AppDriver;
import com.elnera.mbm.R;
import com.elnera.mbm.ui.activity.BootupUi;
import com.elnera.mbm.ui.activity.IndexUi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** The app's start for a new user: BootupUi → WelcomeUi → IndexUi, with the boot report sent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void servers() throws Exception {
		StubServers.start();
	}

	@Test
	public void newUserReachesIntroWithItsPagesAndButtons() throws Exception {
		// Taken before the launch, so the later comparison counts only this launch's report even
		// when other tests have already added clients.
		int clients = StubServers.get().store().clients.size();
		AppDriver app = new AppDriver();
		assertTrue(app.launch() instanceof BootupUi);
		IndexUi index = app.runUntil(IndexUi.class, 8000);
		assertNotNull("IndexUi in front", index);
		ViewPager pager = (ViewPager) index.findViewById(R.id.viewpagerLayout);
		assertEquals(3, pager.getAdapter().getCount());
		assertNotNull(index.findViewById(R.id.normalLogin));
		assertNotNull(index.findViewById(R.id.sinaLogin));
		assertNotNull(index.findViewById(R.id.registerBtn));
		// the boot report (POST /mbm/config/client) reached the server
		app.run(1500);
		// The intro screen must still be open after the report is sent.
		assertFalse(index.isFinishing());
		assertEquals(clients + 1, StubServers.get().store().clients.size());
	}
}
