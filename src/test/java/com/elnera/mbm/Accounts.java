package com.elnera.mbm;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.elnera.mbm.ui.activity.MainUi;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** Test accounts: users registered on the replacement server, and a login the app has saved. */
public class Accounts {

	private static int count;

	/** A new user on the replacement server, with a unique e-mail. */
	public static JSONObject newUser(String uname, int sex) throws Exception {
		StubServers.start();
		String email = "u" + System.nanoTime() + "_" + (count++) + "@test.example";
		return StubServers.get().register(email, "secret12", uname, sex);
	}

	/** Saves the user's e-mail login as the app does after a login, so its start logs in again. */
	public static void saveLogin(JSONObject user) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
				.putString("email", user.getString("email")).putString("pwd", user.getString("pwd"))
				.putInt("userid", user.getInt("userID")).putBoolean("isLogin", true).commit();
	}

	/** Saves the user's login and starts the app; returns the main screen it logs in to. */
	public static MainUi start(AppDriver app, JSONObject user) throws Exception {
		saveLogin(user);
		app.launch();
		MainUi main = app.runUntil(MainUi.class, 10000);
		assertNotNull("MainUi in front", main);
		return main;
	}
}
