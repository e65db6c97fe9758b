package com.talvetra.utils;

import static org.junit.Assert.assertEquals;

import com.talvetra.dailyaha.social.facebook.FacebookDef;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetHelperTest {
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
	public void graphPageFeedOverHttpsGivesThatPagesPosts() throws Exception {
		// The URL FacebookParser.getChannelFeedUrl builds for a public page channel.
		JSONArray posts = new JSONObject(NetHelper.downloadContent("https://graph.facebook.com/examplecitynews/feed?access_token="
				+ FacebookDef.FACEBOOK_PUBLIC_TOKEN + "&limit=40")).getJSONArray("data");
		assertEquals(2, posts.length());
		for (int i = 0; i < posts.length(); ++i) {
			assertEquals("Example City News", posts.getJSONObject(i).getJSONObject("from").getString("name"));
		}
	}

	@Test
	public void unknownPathIsNotFound() {
		assertEquals(404, NetHelper.get("http://news.example.com/rss/none.xml"));
	}
}
