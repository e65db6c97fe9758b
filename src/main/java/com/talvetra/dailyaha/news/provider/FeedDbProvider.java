/*
 * Handles the feed table. Insert adds a feed only when its xmlurl is not already stored, query
 * defaults to sortorder order, and update and delete pass straight to SQLiteDatabase. Every insert
 * outcome comes back as a result URI that is also announced through notifyChange. bulkInsert
 * repeats insert inside one transaction and counts the URIs that carry the success segment.
 */
package com.talvetra.dailyaha.news.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.talvetra.dailyaha.news.db.NpDBHelper;

import java.util.ArrayList;

public class FeedDbProvider extends BaseDbProvider{

	public FeedDbProvider(Context context, NpDBHelper db) {
		super(context, db);
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		 ContentValues values;
		 Uri ret=null;
         if (initialValues != null) {
             values = new ContentValues(initialValues);
         }
         else {
             values = new ContentValues();
         }
         
         // Both title and xmlurl must be present. Otherwise nothing is written, and a failed URI
         // with id -1 is returned and notified.
         if(values.containsKey("title")&& values.containsKey("xmlurl")){
        	 // Duplicate check keyed on xmlurl; the value is quote-escaped because isExist places
        	 // it directly in the where clause.
        	 int exist=isExist("xmlurl"+"=\'"+BaseDbProvider.convertQuote(values.getAsString("xmlurl"))+"\'");//check if it exist
        	 if(exist!=-1){
        		 // An existing feed is reported, not treated as an error: the caller gets a
        		 // conflict URI carrying the existing row's _id.
        		 ret=getInsertResultUri(exist,BaseDbProvider.INSERT_RESULT_CONFLICT);
        		 mContext.getContentResolver().notifyChange(ret, null);
        		 return ret;
        	 }
        	 
        	SQLiteDatabase db=mDb.getWritableDatabase(); 
     		// The column order here fixes the bind indexes below. desc and favicon fall back to
     		// empty strings when absent; the other values are bound as given.
     		SQLiteStatement ins=db.compileStatement("insert into "+getTableName()+"(title,desc,xmlurl,updatetime,favicon,_type,sortorder,extra) values (?,?,?,?,?,?,?,?)");
     		ins.bindString(1, values.getAsString("title"));
     		ins.bindString(2, values.getAsString("desc")==null?"":values.getAsString("desc"));
     		ins.bindString(3, values.getAsString("xmlurl"));
     		ins.bindLong(4, values.getAsLong("updatetime"));
     		ins.bindString(5,values.getAsString("favicon")==null?"":values.getAsString("favicon"));
     		ins.bindLong(6, values.getAsLong("_type"));
     		ins.bindLong(7, values.getAsLong("sortorder"));
     		ins.bindString(8, values.getAsString("extra"));
     		
     		long rowId = ins.executeInsert();
            // executeInsert returns the new rowid, or -1 when SQLite rejects the row, so only a
            // positive id counts as success; the id is narrowed to int for the URI.
            if (rowId > 0) {
            	ret = getInsertResultUri((int)rowId,BaseDbProvider.INSERT_RESULT_SUCCESS);
            	mContext.getContentResolver().notifyChange(ret, null);
            	return ret;
            }
            

            throw new SQLException("Failed to insert row into " + uri);
         }
         ret=getInsertResultUri(-1,BaseDbProvider.INSERT_RESULT_FAILED);
    	 mContext.getContentResolver().notifyChange(ret, null);
    	 return ret;
         
       
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db=mDb.getWritableDatabase();
   	 	// The URI is not consulted; where and whereArgs go straight to SQLiteDatabase.delete,
   	 	// which removes every row when where is null.
   	 	int ret=db.delete(getTableName(), where, whereArgs);
   	 	return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db=mDb.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName());

        String orderBy;
        // Callers that pass no sort order get feeds by sortorder ascending.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "sortorder ASC";
        } else {
            orderBy = sortOrder;
        }

		// Get the database and run the query
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
				orderBy);
		// Ties the cursor to the request URI so it is told when observers of that URI are
		// notified.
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
		return "feed";
	}
	 /**
     * Implements {@link ContentProvider#bulkInsert}.  The method is executed inside a
     * transaction.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        int numInserted = 0;
        // All inserts share one transaction. Any exception sets the count to zero and skips
        // setTransactionSuccessful, so endTransaction rolls every row back.
        db.beginTransaction();
        try {
            for (ContentValues v: values) {
               Uri u= insert(uri, v);
               // Segment 1 of the result URI is the outcome name, so conflicts and failures are
               // skipped without stopping the loop.
               if(u.getPathSegments().get(1).equals(BaseDbProvider.INSERT_RESULT_SUCCESS)){
            	   numInserted++;
               }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        	e.printStackTrace();
        	numInserted = 0;
		}finally{
        	db.endTransaction();
        }
        return numInserted;
    }

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		return null;
	}
}
