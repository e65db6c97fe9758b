/*
 * Serves the vip_email table of np.db: every call ignores the uri for routing and goes straight to
 * getTableName() through mDb, readable for queries and writable otherwise. Only insert notifies
 * observers, on a URI that carries a success segment and the new row id. Queries register for
 * change notices on the uri they were given.
 */
package com.talvetra.dailyaha.news.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talvetra.dailyaha.news.db.NpDBHelper;

import java.util.ArrayList;

public class VipEmailDbProvider extends BaseDbProvider{

	public VipEmailDbProvider(Context context, NpDBHelper db) {
		super(context, db);
	}

	@Override
	public String getTableName() {
		return "vip_email";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mDb.getWritableDatabase().insert(getTableName(), null, values);
		// SQLiteDatabase.insert returns -1 on failure, so only a real row id yields a URI;
		// anything else is thrown to the caller as an SQLException.
		if (rowId > 0) {
			Uri ret = ContentUris.withAppendedId(Uri.parse("content://com.talvetra.dailyaha.news.provider/" + getTableName()+"/success"), rowId);
			mContext.getContentResolver().notifyChange(ret, null);
			return ret;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db=mDb.getWritableDatabase();
		// The where clause and its args pass through unchanged, and a null where deletes every row
		// of the table.
		return db.delete(getTableName(), where, whereArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db=mDb.getReadableDatabase();
		Cursor c=db.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(mContext.getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db=mDb.getWritableDatabase();
		return db.update(getTableName(), values, where, whereArgs);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		return 0;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		return null;
	}

}
