/*
 * Creates the five tables of np.db on first open: feed; the two news tables, subscribed and saved,
 * which have identical columns; stocks; and vip_email. The database is at version 1.
 */
package com.talvetra.dailyaha.news.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens np.db, the database behind NewsContentProvider.
 */
public class NpDBHelper extends SQLiteOpenHelper {
	/**
	 * Shared by subscribed and saved, so one ContentValues mapping fits both tables. desc is
	 * quoted because DESC is an SQL keyword, and the two flags default to 0 when an insert omits
	 * them.
	 */
	private static final String NEWS_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,\"desc\" TEXT,htmlurl TEXT,"
			+ "updatetime INTEGER,srcimg TEXT,parentid INTEGER,extractdesc TEXT,extra TEXT,author TEXT,"
			+ "is_read INTEGER DEFAULT 0,is_preload INTEGER DEFAULT 0)";

	public NpDBHelper(Context context) {
		super(context, "np.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,\"desc\" TEXT,xmlurl TEXT,"
				+ "updatetime INTEGER,favicon TEXT,_type INTEGER,sortorder INTEGER,extra TEXT)");
		db.execSQL("CREATE TABLE subscribed " + NEWS_COLUMNS);
		db.execSQL("CREATE TABLE saved " + NEWS_COLUMNS);
		db.execSQL("CREATE TABLE stocks (_id INTEGER PRIMARY KEY AUTOINCREMENT,_index INTEGER,symbol TEXT,name TEXT,"
				+ "exch TEXT,type TEXT,exchDisp TEXT,typeDisp TEXT)");
		db.execSQL("CREATE TABLE vip_email (_id INTEGER PRIMARY KEY AUTOINCREMENT,address TEXT,name TEXT,icon TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
