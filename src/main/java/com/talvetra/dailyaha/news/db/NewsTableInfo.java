/*
 * The URIs are built once from the provider's authority with one path segment per table, so each
 * names a table that NpDBHelper creates and DBAccess writes.
 */
package com.talvetra.dailyaha.news.db;

import android.net.Uri;

import com.talvetra.dailyaha.news.provider.NewsContentProvider;

/**
 * Content URIs of the tables that NewsContentProvider routes.
 */
public class NewsTableInfo {
	private static final String BASE = "content://" + NewsContentProvider.AUTHORITY + "/";

	public static final class FeedTable {
		public static final Uri CONTENT_FEEDS_URI = Uri.parse(BASE + "feed");
	}

	public static final class NewsTable {
		public static final Uri CONTENT_SUBSCRIBED_URI = Uri.parse(BASE + "subscribed");
		public static final Uri CONTENT_SAVED_URI = Uri.parse(BASE + "saved");
	}
}
