package com.talvetra.dailyaha;

import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() throws Exception { server.stop(); }

	@Test
	public void firstLaunchGoesThroughGetStartedToMain() throws Exception
	{
		assertNotNull(AppRun.launchToMain());
	}
}
