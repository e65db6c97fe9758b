/*
 * Handles the saved table for NewsContentProvider using the shared NpDBHelper. insert skips rows
 * whose htmlurl is already stored and encodes the outcome in the returned URI. bulkInsert reads
 * that URI back to count new rows, all inside one transaction. query builds raw SQL with a default
 * newest-first limit, while delete and update pass their arguments straight to SQLiteDatabase.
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

public class SavedNewsDbProvider extends BaseDbProvider{

	public SavedNewsDbProvider(Context context, NpDBHelper db) {
		super(context, db);
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		 ContentValues values;
		 Uri ret=null;
         if (initialValues != null) {
             // Works on a copy so the caller's values are left unchanged.
             values = new ContentValues(initialValues);
         }
         else {
             values = new ContentValues();
         }
         
         // title and htmlurl are both required; without either, nothing is written and the
         // SQLException at the end is thrown.
         if(values.containsKey("title")&& values.containsKey("htmlurl")){
        	 int exist=isExist("htmlurl"+"=\'"+BaseDbProvider.convertQuote(values.getAsString("htmlurl"))+"\'");//check if it exist
        	 // Any result other than -1 is taken as the id of a row with the same htmlurl. The new
        	 // values are then dropped, and a conflict result URI for that id is notified and
        	 // returned instead.
        	 if(exist!=-1){
        		 ret=getInsertResultUri(exist,BaseDbProvider.INSERT_RESULT_CONFLICT);
        		 mContext.getContentResolver().notifyChange(ret, null);
        		 return ret;
        	 }

     		SQLiteDatabase db=mDb.getWritableDatabase();
     		SQLiteStatement ins=db.compileStatement("insert into "+getTableName()+"(title,desc,htmlurl,updatetime,srcimg,parentid,extractdesc,extra,author) values (?,?,?,?,?,?,?,?,?)");

     		ins.bindString(1, values.getAsString("title"));
     		// Optional text columns that are absent or null are stored as empty strings, since
     		// bindString rejects null.
     		ins.bindString(2, values.getAsString("desc")==null?"":values.getAsString("desc"));
     		ins.bindString(3, values.getAsString("htmlurl"));
     		// updatetime and parentid have no fallback: if either is missing, unboxing the null
     		// Long throws a NullPointerException.
     		ins.bindLong(4, values.getAsLong("updatetime"));
     		ins.bindString(5,values.getAsString("srcimg")==null?"":values.getAsString("srcimg"));
     		ins.bindLong(6, values.getAsLong("parentid"));
     		ins.bindString(7, values.getAsString("extractdesc")==null?"":values.getAsString("extractdesc"));
     		ins.bindString(8, values.getAsString("extra")==null?"":values.getAsString("extra"));
     		ins.bindString(9, values.getAsString("author")==null?"":values.getAsString("author"));
     		long rowId = ins.executeInsert();
            if (rowId > 0) {
            	// For row 42 the path is saved/success/42, whose segment 1 bulkInsert compares
            	// with INSERT_RESULT_SUCCESS.
            	ret = ContentUris.withAppendedId(Uri.parse("content://com.talvetra.dailyaha.news.provider/" + getTableName()+"/success"), rowId);
            	mContext.getContentResolver().notifyChange(ret, null);
            	return ret;
            }

            throw new SQLException("Failed to insert row into " + uri);
         }
         throw new SQLException("Failed to insert. Missing params " + uri);
        
       
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db=mDb.getWritableDatabase();
   	 	// where and whereArgs are used as given, and NewsContentProvider.delete has already
   	 	// narrowed id URIs to one row. Returns the number of deleted rows.
   	 	int ret=db.delete(getTableName(), where, whereArgs);
   	 	return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db=mDb.getReadableDatabase();

    	String selectQuery = "SELECT %1$s.* FROM %1$s %2$s ORDER BY %3$s";
    	String orderBy="";
    	 // With no sort order, the 60 rows with the highest _id are returned in descending order.
    	 // A sortOrder from the caller replaces both the order and the limit.
    	 if (TextUtils.isEmpty(sortOrder)) {
             orderBy = "_id"+" DESC LIMIT 60";
         } else {
             orderBy = sortOrder;
         }
    	 // The selection is prefixed with 'saved.', so it must begin with a column name:
    	 // 'parentid=?' becomes 'WHERE saved.parentid=?'.
    	 selectQuery = String.format(selectQuery, getTableName(),(selection!=null?("WHERE "+getTableName()+"."+selection):""), orderBy);

    	 Cursor c=db.rawQuery(selectQuery, selectionArgs);
		// Lets the cursor's observers re-query when notifyChange fires on this URI.
		c.setNotificationUri(mContext.getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db=mDb.getWritableDatabase();
  	 	int ret=db.update(getTableName(), values, where, whereArgs);
  	 	return ret;
	}
	
	@Override
	public String getTableName() {
		return "saved";
	}
	
	
	 /**
     * Implements {@link ContentProvider#bulkInsert}.  The method is executed inside a
     * transaction.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        int numInserted = 0;

        // All rows go through insert in one transaction, so a failure on any row rolls back every
        // row of this call.
        db.beginTransaction();
        try {
            for (ContentValues v: values) {
               Uri u= insert(uri, v);
               // Counts a row only when segment 1 equals INSERT_RESULT_SUCCESS, as the URI for a
               // fresh insert does.
               if(u.getPathSegments().get(1).equals(BaseDbProvider.INSERT_RESULT_SUCCESS)){
            	   numInserted++;
               }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        	e.printStackTrace();
        	// Any exception, such as the SQLException for a row missing title or htmlurl, leaves
        	// the transaction unmarked. endTransaction then rolls it back, and the call reports 0.
        	numInserted = 0;
        	mContext.getContentResolver().notifyChange(uri, null);
		}finally{
        	db.endTransaction();
        }

        return numInserted;
    }

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Returns no results; NewsContentProvider.applyBatch does not call this method.
		return null;
	}
}
