/*
 * Stores subscribed news rows in the "subscribed" table and serves them joined with the saved
 * table. insert rejects rows without a title, htmlurl or nonzero parentid, and skips rows whose
 * htmlurl already exists under the same parentid. It answers with a URI whose second path segment
 * is "success" or "conflict" followed by the new or existing row id, and notifies observers of
 * that URI in both cases. bulkInsert depends on that segment to count real inserts inside one
 * transaction, and query exposes each row's saved id as sid.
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
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.talvetra.dailyaha.news.db.NpDBHelper;

import java.util.ArrayList;

public class SubscribedNewsDbProvider extends BaseDbProvider {

	public SubscribedNewsDbProvider(Context context, NpDBHelper db) {
		super(context, db);
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// The copy leaves the caller's values untouched; a null argument becomes an empty set,
		// which the missing-title check below then rejects.
		final ContentValues mSourceValues = initialValues != null ?
				new ContentValues(initialValues) : new ContentValues();

		// 非空属性检测
		if (!mSourceValues.containsKey("title") || !mSourceValues.containsKey("htmlurl") || mSourceValues.getAsInteger("parentid") == 0) {
			// A parentid of 0 is treated the same as a missing key, so every stored row has a
			// nonzero parent.
			throw new SQLException("Failed to insert. Missing params " + uri);
		}
		
		// Duplicates are judged by htmlurl and parentid together, so the same article may exist
		// once per parent. The URL goes through convertQuote before it is placed inside the quoted
		// literal. The code treats -1 as "no match" and any other value as the existing row id.
		int conflict = isExist("htmlurl='" + convertQuote(mSourceValues.getAsString("htmlurl")) + "' AND parentid=" + mSourceValues.getAsInteger("parentid"));
		Uri retval = null;
		
		if (conflict != -1) {
			retval = ContentUris.withAppendedId(Uri.parse("content://com.talvetra.dailyaha.news.provider/" + getTableName() + "/conflict"), conflict);
			this.mContext.getContentResolver().notifyChange(retval, null);
		} else {
			final SQLiteDatabase db = mDb.getWritableDatabase();
			// Optional text columns are bound as "" rather than null, so the nine placeholders are
			// always filled in column order.
			final SQLiteStatement sqlStat = db.compileStatement("insert into " + getTableName() + "(" +
					"title," +
					"desc," +
					"htmlurl," +
					"updatetime," +
					"srcimg," +
					"parentid," +
					"extractdesc," +
					"extra," +
					"author) values (?,?,?,?,?,?,?,?,?)");
			sqlStat.bindString(1, mSourceValues.getAsString("title"));
			sqlStat.bindString(2, mSourceValues.getAsString("desc") == null ? "" : mSourceValues.getAsString("desc"));
			sqlStat.bindString(3, mSourceValues.getAsString("htmlurl"));
			sqlStat.bindLong(4, mSourceValues.getAsLong("updatetime"));
			sqlStat.bindString(5, mSourceValues.getAsString("srcimg") == null ? "" : mSourceValues.getAsString("srcimg"));
			sqlStat.bindLong(6, mSourceValues.getAsLong("parentid"));
			sqlStat.bindString(7, mSourceValues.getAsString("extractdesc") == null ? "" : mSourceValues.getAsString("extractdesc"));
			sqlStat.bindString(8, mSourceValues.getAsString("extra") == null ? "" : mSourceValues.getAsString("extra"));
			sqlStat.bindString(9, mSourceValues.getAsString("author") == null ? "" : mSourceValues.getAsString("author"));
			final long rowId = sqlStat.executeInsert();
			// SQLiteStatement.executeInsert returns -1 on failure; any id of 0 or less is treated
			// as an error.
			if (rowId <= 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			retval = ContentUris.withAppendedId(Uri.parse("content://com.talvetra.dailyaha.news.provider/" + getTableName() + "/success"), rowId);
			this.mContext.getContentResolver().notifyChange(retval, null);
		}
		return retval;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDb.getWritableDatabase();
		int ret = db.delete(getTableName(), selection, selectionArgs);
		return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mDb.getReadableDatabase();
		// %1$s is the table name, used three times. The LEFT JOIN keeps unsaved rows, and for
		// those sid is null.
		final String queryStr = "SELECT %1$s.*, saved._id AS sid FROM %1$s LEFT JOIN saved ON %1$s.htmlurl = saved.htmlurl %2$s ORDER BY %3$s"; 
		String postOrder = sortOrder;
		if (TextUtils.isEmpty(sortOrder)) {
			// Without a caller sort order, the newest 60 rows are returned; a caller-supplied
			// order replaces the LIMIT as well.
			postOrder = "updatetime DESC LIMIT 60";
		}
		// Only the first column of the selection gets the table prefix. For example, "parentid=?"
		// becomes "WHERE subscribed.parentid=?", which avoids ambiguity with the saved table's
		// columns.
		selection = selection == null ? "" : "WHERE " + getTableName() + "." + selection;
		String sql = String.format(queryStr, getTableName(), selection, postOrder);
		Cursor c = db.rawQuery(sql, selectionArgs);
		// Ties the cursor to the request URI so a change notified on that URI can trigger a
		// reload.
		c.setNotificationUri(this.mContext.getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDb.getWritableDatabase();
		int ret = db.update(getTableName(), values, selection, selectionArgs);
		return ret;
	}

	@Override
	public String getTableName() {
		return "subscribed";
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;
		final SQLiteDatabase db = mDb.getWritableDatabase();
		// All inserts share one transaction. Conflicts are not counted, so 5 values with 2
		// duplicates return 3. Any exception rolls back every row and returns 0.
		db.beginTransaction();
		try {
			for (ContentValues cv: values) {
				Uri insertRetUri = insert(uri, cv);
				// For "subscribed/success/12" the segments are [subscribed, success, 12], so index
				// 1 holds the outcome.
				String result = insertRetUri.getPathSegments().get(1);
				if (result.equals("success")) {
					numInserted++;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			numInserted = 0;
		} finally {
			db.endTransaction();
		}
		return numInserted;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		return null;
	}
}
