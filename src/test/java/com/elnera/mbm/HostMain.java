package com.elnera.mbm;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubserver.StubServers;

/**
 * Start command's entry (mvn -q process-test-classes exec:exec): brings up the replacement servers
 * from stubs/, then runs LaunchApp, the app under Robolectric.
 */
public class HostMain {

	public static void main(String[] args) throws Exception {
		StubServers.start();
		Result result = JUnitCore.runClasses(LaunchApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
