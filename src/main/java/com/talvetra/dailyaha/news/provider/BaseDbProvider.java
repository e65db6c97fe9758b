/*
 * Shared base for the per-table handlers that NewsContentProvider dispatches to. Each subclass
 * names its table and implements the CRUD calls, while this class holds the database helper and
 * context and supplies the lookups and result URIs they share. Subclass inserts first call isExist
 * with an escaped where clause, then encode the outcome in a result URI. bulkInsert later reads
 * the second path segment of that URI back.
 */
package com.talvetra.dailyaha.news.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talvetra.dailyaha.news.db.NpDBHelper;

import java.util.ArrayList;

abstract public class BaseDbProvider {
	/**
	 * Outcome names that become the second path segment of an insert result URI; bulkInsert counts
	 * a row only when that segment equals INSERT_RESULT_SUCCESS.
	 */
	public final static String INSERT_RESULT_SUCCESS="success";
	public final static String INSERT_RESULT_FAILED="failed";
	public final static String INSERT_RESULT_CONFLICT="conflict";
	
	protected NpDBHelper mDb=null;
	protected Context mContext=null;
	
	public BaseDbProvider(Context context,NpDBHelper db){
		mDb=db;
		mContext=context;
	}
	 /**
     * Implements {@link ContentProvider#applyBatch}.
     */
	public abstract ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)throws OperationApplicationException;
	public abstract Uri insert(Uri uri, ContentValues values);
	public abstract int delete(Uri uri,String where,String[] whereArgs);
	public abstract Cursor query(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder);
	public abstract int update(Uri uri, ContentValues values,String where, String[] whereArgs);
	/**
	 * Implements {@link ContentProvider#bulkInsert}.
	 * @param uri
	 * @param values
	 * @return number of successes
	 */
	public abstract int bulkInsert(Uri uri, ContentValues[] values);
	public abstract String getTableName();
	
	/**
	 * Returns the _id of the first row in this subclass's table matching the raw where clause,
	 * ordered by updatetime ascending, or -1 when none matches. The condition is used unbound, so
	 * any quoted literal in it must go through convertQuote.
	 */
	public int isExist(String condition){
		SQLiteDatabase db=mDb.getReadableDatabase();
		String[] columns={"_id"};
		Cursor c=db.query(getTableName(), columns, condition, null, null, null, "updatetime ASC","1");
		if(c!=null){
			if(c.getCount()==0)
				c.close();
			else{
				if(!c.moveToFirst()){
					c.close();
					return -1;
				}
				int idx_id=c.getColumnIndex(columns[0]);
				int a=c.getInt(idx_id);
				c.close();
				return a;
			}
		}
		return -1;
	}
	
	/**
	 * Same lookup as isExist, but always against the saved table, whatever table the subclass
	 * handles.
	 */
	public int isSaved(String condition){
		SQLiteDatabase db=mDb.getReadableDatabase();
		String[] columns={"_id"};
		Cursor c=db.query("saved", columns, condition, null, null, null, "updatetime ASC","1");
		if(c!=null){
			if(c.getCount()==0)
				c.close();
			else{
				if(!c.moveToFirst()){
					c.close();
					return -1;
				}
				int idx_id=c.getColumnIndex(columns[0]);
				int a=c.getInt(idx_id);
				c.close();
				return a;
			}
		}
		return -1;
	}
	
	public Uri getInsertResultUri(int id,String result){
		Uri noteUri = ContentUris.withAppendedId(Uri.parse("content://com.talvetra.dailyaha.news.provider/" + getTableName()+"/"+result), id);

		return noteUri;
	}
	
	/**
	 * Doubles single quotes so the text can sit inside a quoted SQL literal: it's becomes it''s. A
	 * null input becomes an empty string.
	 */
	public static String convertQuote(String in){
		if(in==null)
			return "";
		return in.replaceAll("'", "''");
	}
	

}
