/*
 * Exercises DBAccess against the app's provider for feeds, subscribed news and saved news; the
 * expected counts rely on each test starting with empty tables. channel and news build nodes with
 * just the fields DBAccess writes. count closes a cursor once it has its row count, so queries can
 * be passed inline. The tests show insertFeed reporting its outcome in the returned Uri,
 * insertNewsBatch counting only new rows, saved copies filed under parent -100 or -101 by URL, and
 * subscribed rows finding their saved copy through sid.
 */
package com.talvetra.dailyaha.news.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DBAccessTest
{
	private static final Uri FEEDS = NewsTableInfo.FeedTable.CONTENT_FEEDS_URI;
	private static final Uri SUBSCRIBED = NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI;
	private static final Uri SAVED = NewsTableInfo.NewsTable.CONTENT_SAVED_URI;

	private final Context context = RuntimeEnvironment.getApplication();

	private static ChannelNode channel(int id)
	{
		ChannelNode channel = new ChannelNode();
		channel.setId(id);
		channel.setType(-255);
		return channel;
	}

	private static NewsNode news(ChannelNode parent, String title, String desc, String url, long time)
	{
		NewsNode node = new NewsNode();
		node.setParent(parent);
		node.setTitle(title);
		node.setDesc(desc);
		node.setHtmlUrl(url);
		node.setUpdateDate(time);
		return node;
	}

	private static int count(Cursor c)
	{
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void feedIsStoredOncePerXmlUrlAndReadBack()
	{
		ChannelNode feed = channel(0);
		feed.setTitle("It's news");
		feed.setXmlUrl("http://example.com/rss");
		feed.setPubDate(1400000000L);
		feed.setOrder(3);
		feed.putExtra("gk", "x");

		Uri first = DBAccess.insertFeed(context, FEEDS, feed);
		// The returned path is feed/success/<id>.
		assertEquals("success", first.getPathSegments().get(1));
		Uri again = DBAccess.insertFeed(context, FEEDS, feed);
		// The same xmlurl again is refused: the path becomes feed/conflict with the first row's
		// id.
		assertEquals(Arrays.asList("feed", "conflict", first.getLastPathSegment()), again.getPathSegments());

		// The id comes from that Uri so updateFeed changes the stored row.
		feed.setId(Integer.parseInt(first.getLastPathSegment()));
		feed.setOrder(1);
		DBAccess.updateFeed(context, FEEDS, feed);
		Cursor c = DBAccess.queryFeed(context, FEEDS, "xmlurl='http://example.com/rss'");
		assertTrue(c.moveToFirst());
		assertEquals("It's news", c.getString(c.getColumnIndex("title")));
		// The node's pubDate is stored in the updatetime column.
		assertEquals(1400000000L, c.getLong(c.getColumnIndex("updatetime")));
		assertEquals(1, c.getInt(c.getColumnIndex("sortorder")));
		// Extras are written as a JSON object.
		assertEquals("{\"gk\":\"x\"}", c.getString(c.getColumnIndex("extra")));
		c.close();

		// The selection argument fills the ? placeholder; the return is the number of rows
		// removed.
		assertEquals(1, DBAccess.deleteFeed(context, FEEDS, "xmlurl=?", new String[] { "http://example.com/rss" }));
		// An empty selection reads every row, so 0 means the feed table is empty.
		assertEquals(0, count(DBAccess.queryFeed(context, FEEDS, "")));
	}

	@Test
	public void newsBatchCountsNewRowsAndIsSearchedByKeyword()
	{
		ChannelNode feed = channel(7);
		NewsNode a = news(feed, "Apple pie", "sweet", "http://n/1", 10);
		NewsNode b = news(feed, "Bread", "an apple's crumb", "http://n/2", 20);
		// Both nodes are new, so both count.
		assertEquals(2, DBAccess.insertNewsBatch(context, SUBSCRIBED, Arrays.asList(a, b)));
		// a is already stored, so the batch adds and counts nothing.
		assertEquals(0, DBAccess.insertNewsBatch(context, SUBSCRIBED, Arrays.asList(a)));

		Cursor c = DBAccess.queryNews(context, SUBSCRIBED, "parentid=7");
		assertTrue(c.moveToFirst());
		// The row for b, time 20, comes before a's at 10, so without an explicit order the newer
		// item is first.
		assertEquals("http://n/2", c.getString(c.getColumnIndex("htmlurl")));
		assertEquals(0, c.getInt(c.getColumnIndex("is_read")));
		// No saved copy yet, so the joined sid is null.
		assertTrue(c.isNull(c.getColumnIndex("sid")));
		// The id lets updateNews find b's row.
		b.setId(c.getInt(c.getColumnIndex("_id")));
		c.close();

		b.setIsRead(true);
		DBAccess.updateNews(context, SUBSCRIBED, b);
		// Matches "Apple pie" by title and "an apple's crumb" by description, ignoring case.
		assertEquals(2, count(DBAccess.queryNewsByKeyWord(context, SUBSCRIBED, "apple", false)));
		// With true, b, now read, is left out, so only a remains.
		c = DBAccess.queryNewsByKeyWord(context, SUBSCRIBED, "apple", true);
		assertTrue(c.moveToFirst());
		assertEquals("Apple pie", c.getString(c.getColumnIndex("title")));
		assertEquals(1, c.getCount());
		c.close();
		// A null Uri gives a null cursor instead of a query.
		assertNull(DBAccess.queryNews(context, null, "parentid=7"));
	}

	@Test
	public void savedRowsGoUnderArticleOrVideoParentAndFlagTheNode()
	{
		ChannelNode feed = channel(7);
		NewsNode article = news(feed, "A", "", "http://n/1", 10);
		NewsNode video = news(feed, "V", "", "https://www.youtube.com/watch?v=abc", 20);
		DBAccess.insertNewsBatch(context, SUBSCRIBED, Arrays.asList(article, video));

		// saveSaved hands back the node it was given, marked as saved.
		assertSame(article, DBAccess.saveSaved(context, article));
		assertSame(video, DBAccess.saveSaved(context, video));
		assertTrue(article.isSaved() && video.isSaved());
		assertEquals(1, count(DBAccess.queryNews(context, SAVED, "parentid=-100 AND saved.htmlurl='http://n/1'")));
		// The article and the YouTube link end up under different parents.
		assertEquals(1, count(DBAccess.queryNews(context, SAVED, "parentid=-101 AND saved.htmlurl LIKE '%www.youtube.com/watch?%'")));
		Cursor c = DBAccess.queryNews(context, SUBSCRIBED, "parentid=7", "updatetime DESC");
		while (c.moveToNext())
			assertFalse(c.isNull(c.getColumnIndex("sid")));
		c.close();

		DBAccess.deleteSaved(context, article);
		// deleteSaved clears the flag and removes the saved row.
		assertFalse(article.isSaved());
		assertEquals(0, count(DBAccess.queryNews(context, SAVED, "htmlurl='http://n/1'")));
	}

	@Test
	public void channelRemovalDeletesOnlyItsNews()
	{
		ChannelNode gone = channel(7);
		ChannelNode kept = channel(8);
		DBAccess.insertNewsBatch(context, SUBSCRIBED, Arrays.asList(news(gone, "a", "", "http://n/1", 1),
				news(gone, "b", "", "http://n/2", 2), news(kept, "c", "", "http://n/3", 3)));

		// Only channel 7's two rows are deleted and counted; channel 8's row stays.
		assertEquals(2, DBAccess.deleteNewsWithParents(context, SUBSCRIBED, gone));
		assertEquals(1, count(DBAccess.queryNews(context, SUBSCRIBED, "parentid=8")));
		assertEquals(0, count(DBAccess.queryNews(context, SUBSCRIBED, "parentid=7")));
	}
}
