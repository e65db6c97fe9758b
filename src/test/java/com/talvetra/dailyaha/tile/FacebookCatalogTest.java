/*
 * Drives the Facebook entry of the feed drawer against StubServer. The test signs in from that row
 * and checks the catalog rows and the children of FeedManager's Facebook tag node. It previews the
 * news feed and a liked page in the news tile, then subscribes the page and waits for its posts to
 * be stored. A second test calls FacebookParser directly, on a post with two links and on a list
 * entry without a picture. The server runs once for the class, and the FacebookClient singleton is
 * closed after each test.
 */
package com.talvetra.dailyaha.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.talvetra.dailyaha.AppRun;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.RightDrawer;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.social.facebook.FacebookClient;
import com.talvetra.dailyaha.social.facebook.FacebookParser;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.TagNode;

import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookCatalogTest
{
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() throws Exception { server.stop(); }

	@After
	public void forgetUser() { FacebookClient.getInstance().close(); }

	/** The views of the page or tile that read the text. */
	private static ArrayList<View> shown(View in, String text)
	{
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the given string, ignoring
		// case. A count of 1 therefore fails if another view also contains the text.
		in.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	private static String titles(TagNode group)
	{
		String titles = "";
		// Each child title is followed by ";": one child "Bob Example" gives "Bob Example;", and
		// no children give "".
		for (int i = 0; i < group.getChildrenCount(); i++) titles += group.getChild(i).getTitle() + ";";
		return titles;
	}

	@Test
	public void facebookRowListsTheUsersSourcesToPreviewAndSubscribe() throws Exception
	{
		MainActivity a = AppRun.launchToMain();
		// Not connected yet: the Facebook row signs in first, then opens the user's catalog.
		RightDrawer.tapRow(shown(RightDrawer.open(a, RightDrawer.FEED), "Facebook").get(0));
		RightDrawer.facebookSignIn(a, "ALICE-USER-TOKEN");
		// A single "Following" row on the drawer's top page shows that sign-in finished and the
		// catalog opened.
		assertTrue(AppRun.waitFor(() -> shown(RightDrawer.top(a, RightDrawer.FEED), "Following").size() == 1, 10000));
		View catalog = RightDrawer.top(a, RightDrawer.FEED);
		for (String row : new String[] { "News feed", "Friends", "Likes", "Groups" })
			assertEquals(row, 1, shown(catalog, row).size());
		TagNode facebook = FeedManager.getInstance().getFacebookTagNode();
		// Each checked group holds exactly one entry in the stub data. Children 1, 3 and 4 are
		// read by position, so a change in child order changes which group each assertion checks.
		assertEquals("Bob Example;", titles((TagNode) facebook.getChild(1)));
		assertEquals("Example Readers Club;", titles((TagNode) facebook.getChild(3)));
		assertEquals("Carol Example;", titles((TagNode) facebook.getChild(4)));

		// The wall previews the posts of the user's friends, pages, groups and follows.
		RightDrawer.tapRow(shown(catalog, "News feed").get(0));
		// The news tile is looked up once and polled by the waits that follow.
		View news = a.findViewById(R.id.tile_news);
		assertTrue(AppRun.waitFor(() -> shown(news, "Pocket weather station runs a year on one battery").size() == 1, 10000));
		// The stub's home edge merges the posts of the user's friends, likes, groups and follows,
		// and gives each post its owner as author. A friend's name therefore appears in the wall.
		assertTrue(AppRun.waitFor(() -> shown(news, "Carol Example").size() == 1, 10000));

		// A liked page: its posts are shown as news, and "+" subscribes it.
		((DrawerLayout) a.findViewById(R.id.drawer)).openDrawer(Gravity.END);
		RightDrawer.tapRow(shown(catalog, "Likes").get(0));
		assertTrue(AppRun.waitFor(() -> shown(RightDrawer.top(a, RightDrawer.FEED), "Example Tech Weekly").size() == 1, 10000));
		RightDrawer.tapRow(shown(RightDrawer.top(a, RightDrawer.FEED), "Example City News").get(0));
		assertTrue(AppRun.waitFor(() -> shown(news, "Harbor city opens a floating library").size() == 1, 10000));
		View add = a.findViewById(R.id.imageView2);
		add.performClick();
		// Hiding the add button is the sign that the subscription took.
		assertTrue(AppRun.waitFor(() -> add.getVisibility() != View.VISIBLE, 10000));
		String page = "https://www.facebook.com/examplecitynews";
		// The subscription is keyed by the page's facebook.com address, which is also used to find
		// its feed id below.
		assertTrue(FeedManager.getInstance().isSubscriped(page));
		// The refresh that the subscription starts stores the page's two posts.
		assertTrue(AppRun.waitFor(() -> {
			// Counts the subscribed rows whose parentid is the new feed's id. The selection is
			// built by concatenation, and the count must reach the page's two posts.
			Cursor stored = DBAccess.queryNews(a, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI,
					"parentid=" + FeedManager.getInstance().getFeedbyUrl(page).getId());
			int count = stored.getCount();
			stored.close();
			return count == 2;
		}, 10000));
	}

	@Test
	public void postLinksEachAddressAndAPageNeedsNoPicture() throws Exception
	{
		NewsNode post = FacebookParser.parse(new JSONObject(
				"{\"id\":\"1_2\",\"type\":\"status\",\"message\":\"See http://x.example/a and http://x.example/ab\"}"));
		assertTrue(post.getDesc(), post.getDesc().contains("See <a href=\"http://x.example/a\">http://x.example/a</a>  and "
				+ "<a href=\"http://x.example/ab\">http://x.example/ab</a> "));
		// An entry with only id and name, and no picture field, must still produce one result.
		assertEquals(1, FacebookParser.parseMe("{\"data\":[{\"id\":\"7\",\"name\":\"No Pic\"}]}").size());
	}
}
