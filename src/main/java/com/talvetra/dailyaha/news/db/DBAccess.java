/*
 * Static helpers that turn ChannelNode and NewsNode objects into ContentValues and pass them
 * through the ContentResolver, so callers never write SQL. feedValues and newsValues hold the one
 * column mapping, which must match the tables NpDBHelper creates. Each writer then adds the
 * columns that differ per call: parentid, is_read and is_preload. The saved-table helpers always
 * use CONTENT_SAVED_URI; every other method uses the caller's URI.
 */
package com.talvetra.dailyaha.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.util.List;

/**
 * All reads and writes of feeds and news, through NewsContentProvider. Column names are the ones
 * FeedManager.convertToFeed/convertToNews read back.
 */
public class DBAccess {

	public static Cursor queryFeed(Context context, Uri uri, String selection) {
		return context.getContentResolver().query(uri, null, selection, null, null);
	}

	/**
	 * Returns the provider's feed/success|conflict|failed/&lt;id&gt; URI.
	 */
	public static Uri insertFeed(Context context, Uri uri, ChannelNode node) {
		return context.getContentResolver().insert(uri, feedValues(node));
	}

	public static int updateFeed(Context context, Uri uri, ChannelNode node) {
		// Matches on the node's id alone and rewrites every feed column from the node. Returns the
		// number of rows changed, which is 0 when that id is gone.
		return context.getContentResolver().update(uri, feedValues(node), "_id=?", new String[] { String.valueOf(node.getId()) });
	}

	public static int deleteFeed(Context context, Uri uri, String where, String[] args) {
		return context.getContentResolver().delete(uri, where, args);
	}

	public static Cursor queryNews(Context context, Uri uri, String selection) {
		return queryNews(context, uri, selection, null);
	}

	/**
	 * A null uri (a channel type without a news table) gives null.
	 */
	public static Cursor queryNews(Context context, Uri uri, String selection, String sortOrder) {
		if (uri == null)
			return null;
		return context.getContentResolver().query(uri, null, selection, null, sortOrder);
	}

	/**
	 * Subscribed news whose title or description contains the keyword, newest first. The provider
	 * prefixes only the first term with the table name, so later terms name it themselves.
	 */
	public static Cursor queryNewsByKeyWord(Context context, Uri uri, String keyword, boolean onlyUnread) {
		// The parentheses keep is_read applying to both LIKE terms; without them, AND would bind
		// only to the title term.
		String selection = onlyUnread ? "is_read=0 AND (subscribed.title LIKE ? OR subscribed.desc LIKE ?)"
				: "title LIKE ? OR subscribed.desc LIKE ?";
		// The keyword is bound wrapped in percent signs, so "mars" becomes "%mars%" and matches
		// anywhere in either column. A percent sign or underscore in the keyword also acts as a
		// LIKE wildcard.
		String like = "%" + keyword + "%";
		return context.getContentResolver().query(uri, null, selection, new String[] { like, like }, null);
	}

	/**
	 * Keyed on both id and URL, so a node of the saved table sent to the subscribed table (as
	 * ExtractNewsThread does) changes no unrelated row.
	 */
	public static int updateNews(Context context, Uri uri, NewsNode node) {
		// parentid is not written, so an update never moves a row to another channel.
		ContentValues values = newsValues(node);
		// The read and preload flags are written only here; inserts leave them out, so new rows
		// get the schema default of 0.
		values.put("is_read", node.isRead() ? 1 : 0);
		values.put("is_preload", node.getPreloadState());
		return context.getContentResolver().update(uri, values, "_id=? AND htmlurl=?",
				new String[] { String.valueOf(node.getId()), node.getHtmlUrl() });
	}

	/**
	 * Returns the number of new rows; rows already stored under the same parent are not counted.
	 */
	public static int insertNewsBatch(Context context, Uri uri, List<NewsNode> list) {
		ContentValues[] values = new ContentValues[list.size()];
		for (int i = 0; i < values.length; i++) {
			NewsNode node = list.get(i);
			values[i] = newsValues(node);
			// Each node must have a parent, whose id becomes the row's parentid. An empty list
			// sends an empty array.
			values[i].put("parentid", node.getParent().getId());
		}
		return context.getContentResolver().bulkInsert(uri, values);
	}

	public static int deleteNews(Context context, Uri uri, List<NewsNode> list) {
		int count = 0;
		for (NewsNode node : list) {
			// One delete per node, matched on id only; an id no longer present adds 0 to the
			// count.
			count += context.getContentResolver().delete(uri, "_id=?", new String[] { String.valueOf(node.getId()) });
		}
		return count;
	}

	public static int deleteNewsWithParents(Context context, Uri uri, ChannelNode channel) {
		return context.getContentResolver().delete(uri, "parentid=?", new String[] { String.valueOf(channel.getId()) });
	}

	public static void deleteSaved(Context context, NewsNode node) {
		// Matched on URL, so every saved row with that URL goes. The flag is cleared even when no
		// row matched.
		context.getContentResolver().delete(NewsTableInfo.NewsTable.CONTENT_SAVED_URI, "htmlurl=?", new String[] { node.getHtmlUrl() });
		node.setIsSaved(false);
	}

	/**
	 * Saves a copy into the saved table, under the saved-video channel for YouTube URLs and the
	 * saved channel otherwise. An already saved URL counts as saved. Returns null on failure.
	 */
	public static NewsNode saveSaved(Context context, NewsNode node) {
		ContentValues values = newsValues(node);
		values.put("parentid", NewsLayoutHelper.isYoutubeUrl(node.getHtmlUrl()) ? FeedManager.FEED_SAVED_VIDEO_ID : FeedManager.FEED_SAVED_ID);
		try {
			// is_read and is_preload are not set, so the saved copy starts unread with preload
			// state 0.
			context.getContentResolver().insert(NewsTableInfo.NewsTable.CONTENT_SAVED_URI, values);
		} catch (SQLException e) {
			return null;
		}
		node.setIsSaved(true);
		return node;
	}

	private static ContentValues feedValues(ChannelNode node) {
		// _id is never put, so an insert gets a fresh AUTOINCREMENT id and an update keeps the
		// row's id.
		ContentValues values = new ContentValues();
		values.put("title", node.getTitle());
		values.put("desc", node.getDesc());
		values.put("xmlurl", node.getXmlUrl());
		values.put("updatetime", node.getPubDate());
		values.put("favicon", node.getFavIconUrl());
		values.put("_type", node.getType());
		values.put("sortorder", node.getOrder());
		values.put("extra", node.getExtra());
		return values;
	}

	private static ContentValues newsValues(NewsNode node) {
		// Leaves out parentid, is_read and is_preload; each caller adds the ones it needs.
		ContentValues values = new ContentValues();
		values.put("title", node.getTitle());
		values.put("desc", node.getDesc());
		values.put("htmlurl", node.getHtmlUrl());
		values.put("updatetime", node.getUpdateDate());
		values.put("srcimg", node.getImgPath());
		values.put("extractdesc", node.getExtraDesc());
		values.put("extra", node.getExtra());
		values.put("author", node.getAuthor());
		return values;
	}
}
