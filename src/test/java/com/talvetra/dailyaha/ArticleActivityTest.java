/*
 * Tests of ArticleActivity opened by tapping a news cell after AppRun.launchToMain, against a
 * StubServer started once for the class. Each test takes the article intent from
 * AppRun.nextStarted, builds the activity with AppRun.start and uses the Screens helpers to reach
 * cells, web views and their HTML. tap fakes a touch on the WebView with a chosen hit-test result,
 * and readCount and isRead query the subscribed news table for read flags.
 */
package com.talvetra.dailyaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.tile.NewsTile;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.LockablePager;
import com.talvetra.dailyaha.views.NpWebView;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.polites.android.GestureImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** Reading an article opened from a news cell, and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest
{
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception { server = StubServer.start(); }

	@AfterClass
	public static void stopServer() throws Exception { server.stop(); }

	@Test
	public void tappedCellOpensThePagerOverItsChannelAndMarksEachShownItemRead() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		View cell = Screens.cellUnder(main, "Example World News", 0);
		NewsNode first = (NewsNode) cell.getTag();
		ChannelNode channel = (ChannelNode) first.getParent();
		cell.performClick();
		Intent intent = AppRun.nextStarted();
		// The cell's tap starts the article view, addressed by the item's id.
		assertEquals("aha.article://" + first.getId(), intent.getDataString());

		ArticleActivity article = AppRun.start(intent);
		LockablePager pager = (LockablePager) article.findViewById(R.id.article_pager);
		// The pager holds one page for each item of the tapped item's channel.
		assertEquals(channel.getChildrenCount(), pager.getAdapter().getCount());
		String html = Screens.articleHtml(pager, first.getTitle());
		// the page's extracted text and the source's icon, in the article template
		assertTrue(html.contains("The lower deck holds children's books"));
		assertTrue(html.contains("src=\"http://www.google.com/s2/favicons?domain=news.example.com\""));
		assertTrue(html.contains("class=\"ES_Des01\""));
		// Right after opening, exactly one row is read, and it is the shown item.
		assertEquals(1, readCount(main));
		assertTrue(isRead(main, first.getHtmlUrl()));

		pager.setCurrentItem(1);
		// Moving to page 1 shows the channel's second item, which then counts as read both in its
		// node and in the database, while the third, never shown, stays unread.
		AppRun.waitFor(() -> readCount(main) == 2, 5000);
		NewsNode second = (NewsNode) channel.getChild(1);
		assertTrue(second.isRead() && isRead(main, second.getHtmlUrl()));
		assertFalse(isRead(main, ((NewsNode) channel.getChild(2)).getHtmlUrl()));
	}

	@Test
	public void articleOpensOriginalSharesZoomsImagesFollowsLinksAndGoesToItsChannel() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		View cell = Screens.cellUnder(main, "Example World News", 0);
		NewsNode first = (NewsNode) cell.getTag();
		cell.performClick();
		ArticleActivity article = AppRun.start(AppRun.nextStarted());
		LockablePager pager = (LockablePager) article.findViewById(R.id.article_pager);
		String html = Screens.articleHtml(pager, first.getTitle());

		article.findViewById(R.id.btn_link).performClick();
		Intent browser = AppRun.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(first.getHtmlUrl(), browser.getDataString());

		Screens.pass(1000);
		article.findViewById(R.id.btn_share).performClick();
		// The share button starts a chooser, and the send intent travels inside it as
		// EXTRA_INTENT.
		Intent share = AppRun.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(first.getHtmlUrl(), share.getStringExtra("URL"));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The text is the link, a blank line, and then at least one more character.
		assertTrue(text.startsWith(first.getHtmlUrl() + "\n\n") && text.length() > first.getHtmlUrl().length() + 2);
		assertEquals(first.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));

		NpWebView web = Screens.webViewOf(pager, first.getTitle());
		// A tap on a picture in the page opens the gallery over the article.
		tap(web, WebView.HitTestResult.IMAGE_TYPE, "http://news.example.com/img/world.jpg");
		ViewGroup gallery = (ViewGroup) article.findViewById(R.id.article_gallery);
		// The view with id 4657 is the gallery's GestureImageView, which appears once the picture
		// is shown.
		assertTrue(AppRun.waitFor(() -> gallery.findViewById(4657) != null, 10000));
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertNotNull(((GestureImageView) gallery.findViewById(4657)).getDrawable());
		// Back first closes the open gallery, hiding it, instead of leaving the article.
		article.onBackPressed();
		assertEquals(View.GONE, gallery.getVisibility());

		// the page's own links, made absolute: to a stored item of the same channel it moves the pager; to an unknown page, the browser
		String inside = "http://news.example.com/world/river-otters.html?from=article", outside = "http://elsewhere.example/page.html";
		assertTrue(html.contains("<a href=\"" + inside + "\">the otters back</a>"));
		assertTrue(html.contains("<a href=\"" + outside + "\">ferry society</a>"));
		tap(web, WebView.HitTestResult.SRC_ANCHOR_TYPE, inside);
		// The inside link, even with its added query, is matched to the stored item at page 2 of
		// the same channel.
		assertEquals(2, pager.getCurrentItem());
		tap(web, WebView.HitTestResult.SRC_ANCHOR_TYPE, outside);
		// Tapping the outside link starts nothing yet. The browser opens only when the WebView
		// client's shouldOverrideUrlLoading is called, and it returns true to show it has handled
		// the link.
		assertNull(AppRun.nextStarted());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside));
		assertEquals(outside, AppRun.nextStarted().getDataString());

		article.findViewById(R.id.btn_more).performClick();
		// The more button finishes the article, and after half a second of idling the tile shows
		// the article's channel.
		assertTrue(article.isFinishing());
		AppRun.waitFor(() -> false, 500);
		NewsTile tile = Screens.newsTile(main);
		assertEquals(first.getParent().getTitle(), ((ChannelNode) tile.getCurrentNode()).getTitle());
	}

	@Test
	public void linkToAStoredArticleOfAnotherChannelOpensItThere() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		View cell = Screens.cellUnder(main, "Example World News", 0);
		NewsNode first = (NewsNode) cell.getTag();
		cell.performClick();
		ArticleActivity article = AppRun.start(AppRun.nextStarted());
		NpWebView web = Screens.webViewOf(article.findViewById(R.id.article_pager), first.getTitle());

		// A link to a stored item of another channel closes this article, selects that item in
		// FeedManager, switches the tile to its channel and opens the item there.
		tap(web, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://news.example.com/tech/weather-station.html");
		assertTrue(article.isFinishing());
		Intent opened = Screens.started(20000);
		NewsNode target = FeedManager.getInstance().getSelectedNews();
		assertEquals("http://news.example.com/tech/weather-station.html", target.getHtmlUrl());
		assertEquals("aha.article://" + target.getId(), opened.getDataString());
		assertEquals("Example Tech", ((ChannelNode) Screens.newsTile(main).getCurrentNode()).getTitle());
	}

	@Test
	public void facebookPostOpensThroughTheFacebookAppLink() throws Exception
	{
		MainActivity main = AppRun.launchToMain();
		View root = main.getWindow().getDecorView();
		// the page found by the catalog's search, previewed
		Screens.catalogSearch(main, "city");
		// Both rows appear only after the search answers, so tapRow is retried until it finds its
		// row.
		assertTrue(AppRun.waitFor(() -> Screens.tapRow(root, main.getString(R.string.IDS_FB_PAGES_SEARCH)), 20000));
		assertTrue(AppRun.waitFor(() -> Screens.tapRow(root, "Example City News"), 20000));
		View[] cell = new View[1];
		// The previewed page's cells are searched for one whose node carries an fb_id extra.
		AppRun.waitFor(() -> (cell[0] = Screens.find(main.findViewById(R.id.myScrollView1), v -> v.getTag() instanceof NewsNode
				&& ((NewsNode) v.getTag()).getExtra("fb_id") != null)) != null, 20000);
		NewsNode post = (NewsNode) cell[0].getTag();
		cell[0].performClick();
		ArticleActivity article = AppRun.start(AppRun.nextStarted());
		Screens.articleHtml(article.findViewById(R.id.article_pager), post.getTitle());

		article.findViewById(R.id.btn_link).performClick();
		String id = post.getExtra("fb_id");
		assertEquals("fb://post/" + id + "?owner=" + id.split("_")[0], AppRun.nextStarted().getDataString());
	}

	/** A tap in the article: the WebView reports what is under the finger. */
	static void tap(WebView web, int type, String extra)
	{
		// The shadow reports the hit-test result set here. A down and then an up 50 ms later at
		// the same point make a tap, and idling runs what the app posts in answer.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		long t = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int readCount(MainActivity main)
	{
		// Counts every read row across all channels, not only the current one.
		Cursor c = DBAccess.queryNews(main, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, "is_read=1");
		int n = c.getCount();
		c.close();
		return n;
	}

	private static boolean isRead(MainActivity main, String url)
	{
		// The column is qualified by the subscribed table, and the result is true only when
		// exactly one read row has that link.
		Cursor c = main.getContentResolver().query(NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, null,
				"is_read=1 AND subscribed.htmlurl=?", new String[] { url }, null);
		boolean read = c.getCount() == 1;
		c.close();
		return read;
	}
}
