package com.talvetra.dailyaha.news.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talvetra.dailyaha.news.db.NewsTableInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsContentProviderTest
{
	/**
	 * Each test instance reads the resolver of the application Robolectric has set up for that
	 * test.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Gives a row that the subscribed and saved tables both accept. parentid 7 is the value the
	 * first test filters on, and the url is passed in so that rows differ and sort by htmlurl.
	 */
	private static ContentValues news(String url)
	{
		ContentValues v = new ContentValues();
		v.put("title", "t");
		v.put("desc", "d");
		v.put("htmlurl", url);
		v.put("updatetime", 5L);
		v.put("parentid", 7);
		return v;
	}

	@Test
	public void newsRowsStartUnreadAndJoinTheirSavedCopy()
	{
		resolver.insert(NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, news("http://a/1"));
		resolver.insert(NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, news("http://a/2"));
		// The saved row shares its url with the second subscribed row and not the first, so only
		// the second should show a saved copy.
		Uri saved = resolver.insert(NewsTableInfo.NewsTable.CONTENT_SAVED_URI, news("http://a/2"));

		// is_preload and parentid are qualified with "subscribed." because, as the sid column
		// shows, this query reads more than one table. The htmlurl ASC order puts a/1 first and
		// a/2 second.
		Cursor c = resolver.query(NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, null,
				"is_read=0 AND subscribed.is_preload=0 AND subscribed.parentid=?", new String[] { "7" }, "htmlurl ASC");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// a/1 has no saved copy, so its sid is expected to be null.
		assertTrue(c.isNull(c.getColumnIndex("sid")));
		c.moveToNext();
		// ContentUris.parseId reads the last path segment of the insert URI as a long, which must
		// equal the joined sid.
		assertEquals(ContentUris.parseId(saved), c.getLong(c.getColumnIndex("sid")));
		c.close();
	}

	/**
	 * Takes alternating name, value arguments and stores every value through String.valueOf, so
	 * ("_type", -255) becomes the string "-255". An odd count runs past the end at pairs[i + 1].
	 */
	private static ContentValues values(Object... pairs)
	{
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return v;
	}

	private static Uri table(String name)
	{
		return Uri.parse("content://" + NewsContentProvider.AUTHORITY + "/" + name);
	}

	/** A caller's round: insert the row, read it back by id, change the column, delete the row. */
	private void roundTrip(String name, ContentValues row, String column)
	{
		Uri added = resolver.insert(table(name), row);
		// The insert URI is expected to read "<table>/success/<id>", for example feed/success/12.
		// Its last segment is taken as the row id below.
		assertEquals(Arrays.asList(name, "success"), added.getPathSegments().subList(0, 2));
		String[] id = { added.getLastPathSegment() };
		// The update goes by _id, so exactly one row must change.
		assertEquals(1, resolver.update(table(name), values(column, "changed"), "_id=?", id));
		Cursor c = resolver.query(table(name), null, "_id=?", id, null);
		assertTrue(c.moveToFirst());
		assertEquals("changed", c.getString(c.getColumnIndex(column)));
		c.close();
		assertEquals(1, resolver.delete(table(name), "_id=?", id));
		// After the delete, a read by the same id must come back empty.
		c = resolver.query(table(name), null, "_id=?", id, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void everyTableAnswersCallersQueryInsertUpdateAndDelete()
	{
		// values() turns the numbers into strings, so this also checks that the feed table accepts
		// string text for numeric columns.
		roundTrip("feed", values("title", "World", "desc", "", "xmlurl", "http://news.example.com/rss/world.xml",
				"updatetime", 0, "_type", -255, "sortorder", 1, "extra", ""), "title");
		roundTrip("subscribed", news("http://a/1"), "title");
		roundTrip("saved", news("http://a/2"), "title");
		roundTrip("vip_email", values("address", "vip@example.com", "name", "Vip", "icon", ""), "name");

		// Stocks are appended under the next _index; the whole list is read; update changes nothing.
		for (String symbol : new String[] { "AAA", "BBB" })
			resolver.insert(table("stocks"), values("symbol", symbol, "name", symbol + " Inc", "exch", "NMS",
					"type", "S", "exchDisp", "NASDAQ", "typeDisp", "Equity"));
		// A null selection reads the whole stocks list; two rows means the table held nothing
		// before this test.
		Cursor c = resolver.query(table("stocks"), null, null, null, null);
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("BBB", c.getString(c.getColumnIndex("symbol")));
		// BBB, the second insert, is expected at _index 2.
		assertEquals(2, c.getInt(c.getColumnIndex("_index")));
		c.close();
		assertEquals(0, resolver.update(table("stocks"), values("name", "changed"), null, null));
		// A plain selection on symbol removes only AAA.
		assertEquals(1, resolver.delete(table("stocks"), "symbol=?", new String[] { "AAA" }));
	}

	@Test
	public void descIsOptionalAFailedBatchCountsNothingAndAnIdDeletesOneRow()
	{
		ContentValues noDesc = news("http://a/9");
		noDesc.remove("desc");
		// The desc column was removed, and the insert must still report success in its second path
		// segment.
		assertEquals("success", resolver.insert(table("subscribed"), noDesc).getPathSegments().get(1));
		ContentValues noUrl = news("http://a/4");
		noUrl.remove("htmlurl");
		// The batch holds one valid row and one without htmlurl. The expected count is 0.
		assertEquals(0, resolver.bulkInsert(table("subscribed"), new ContentValues[] { news("http://a/3"), noUrl }));
		// The valid a/3 row from the failed batch must not have been kept.
		assertEquals(0, resolver.delete(table("subscribed"), "htmlurl=?", new String[] { "http://a/3" }));

		idDeletesOneRow("saved", noDesc, news("http://a/2"));
		idDeletesOneRow("subscribed", news("http://a/5"), news("http://a/6"));
		ContentValues stock = values("symbol", "AAA", "name", "A", "exch", "", "type", "", "exchDisp", "", "typeDisp", "");
		// Inserting the same stock twice gives two rows. Deleting by id must remove only the
		// first, not every identical row.
		idDeletesOneRow("stocks", stock, stock);
		ContentValues vip = values("address", "vip@example.com", "name", "Vip", "icon", "");
		idDeletesOneRow("vip_email", vip, vip);
	}

	private void idDeletesOneRow(String name, ContentValues row, ContentValues other)
	{
		// Clears the table first so the count left afterwards is exactly 1, whatever earlier steps
		// stored.
		resolver.delete(table(name), null, null);
		Uri first = resolver.insert(table(name), row);
		resolver.insert(table(name), other);
		// The delete URI has the form <table>/id/<n>, for example stocks/id/3, and carries no
		// selection.
		assertEquals(1, resolver.delete(Uri.withAppendedPath(table(name), "id/" + first.getLastPathSegment()), null, null));
		Cursor c = resolver.query(table(name), null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void unknownTableIsRefused()
	{
		try {
			// "buzz" names no table. The query must throw IllegalArgumentException, and fail()
			// runs if it returns instead.
			resolver.query(Uri.parse("content://" + NewsContentProvider.AUTHORITY + "/buzz"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
