/*
 * Ties the HTTP servers' lifetime to the test run through JUnit's run-listener callbacks. The
 * servers field is the only state and links the start hook to the finish hook.
 */
package com.solvivik.wettertv;

import com.sun.net.httpserver.HttpServer;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import stubserver.StubServer;

/**
 * Surefire run listener (pom: properties/listener): starts the stand-in server
 * (stubs/server/stubserver/StubServer.java) on 127.0.0.1 ports 80 and 443 once per test JVM,
 * before any Robolectric sandbox exists, and stops it when the run ends. If the ports are taken,
 * the server already running there (e.g. one started by hand) is used.
 */
public class StubServerListener extends RunListener {
	private HttpServer[] servers;

	@Override
	public void testRunStarted(Description description) throws Exception {
		try {
			servers = StubServer.start(80, 443, "stubs/server.p12");
		} catch (java.net.BindException e) {
			System.out.println("ports taken, using the server already there");
		}
	}

	@Override
	public void testRunFinished(Result result) {
		if (servers != null) {
			for (HttpServer s : servers) {
				// A delay of 0 stops each server at once, without waiting for exchanges still in
				// progress.
				s.stop(0);
			}
		}
	}
}
