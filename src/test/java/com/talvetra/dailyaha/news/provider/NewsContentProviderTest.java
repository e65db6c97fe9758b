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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsContentProviderTest
{
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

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
		Uri saved = resolver.insert(NewsTableInfo.NewsTable.CONTENT_SAVED_URI, news("http://a/2"));

		Cursor c = resolver.query(NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, null,
				"is_read=0 AND subscribed.is_preload=0 AND subscribed.parentid=?", new String[] { "7" }, "htmlurl ASC");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertTrue(c.isNull(c.getColumnIndex("sid")));
		c.moveToNext();
		assertEquals(ContentUris.parseId(saved), c.getLong(c.getColumnIndex("sid")));
		c.close();
	}

	@Test
	public void unknownTableIsRefused()
	{
		try {
			resolver.query(Uri.parse("content://" + NewsContentProvider.AUTHORITY + "/buzz"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
