/*
 * Runs SearchFeedlyThread against the stub server and checks its result. The server is started
 * once before the class and stopped after it. A search for "tech" in the en_US locale must yield
 * exactly one feed, with that feed's title and XML address.
 */
package com.talvetra.dailyaha.news.threads;

import static org.junit.Assert.assertEquals;

import com.talvetra.utils.gfs.GoogleFeedObject;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchFeedlyThreadTest {
	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = StubServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sServer.stop();
	}

	@Test
	public void findsOnlyTheFeedWhoseTitleHoldsTheKeyword() {
		SearchFeedlyThread thread = new SearchFeedlyThread("tech", "en_US");
		// run is called directly, so the search finishes on the test thread before getResult is
		// read.
		thread.run();
		List<GoogleFeedObject> result = thread.getResult();
		assertEquals(1, result.size());
		assertEquals("Example Tech", result.get(0).title);
		assertEquals("http://news.example.com/rss/tech.xml", result.get(0).xmlURL);
	}
}
