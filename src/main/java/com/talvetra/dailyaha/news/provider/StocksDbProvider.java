/*
 * Handles the stock symbol list. Insert appends a row whose _index is one past the current
 * maximum, so rows carry their insertion order. query returns all columns, filtered only by an
 * optional raw where clause. A successful insert returns and notifies .../stocks/success/<rowid>,
 * and a null values set throws SQLException.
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

import com.talvetra.dailyaha.news.db.NpDBHelper;

import java.util.ArrayList;

public class StocksDbProvider extends BaseDbProvider{

	public StocksDbProvider(Context context, NpDBHelper db) {
		super(context, db);
	}

	@Override
	public String getTableName() {
		return "stocks";
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
			 ContentValues values;
	         
	         // The read of MAX(_index) and the insert that follows are two separate statements;
	         // only the synchronized insert in NewsContentProvider keeps calls made through it
	         // from interleaving.
	         if(initialValues != null){
	        	 SQLiteDatabase db=mDb.getWritableDatabase();
	        	 // Reads the current highest _index; with existing values 1, 2 and 3, the new row
	        	 // gets 4.
	        	 Cursor cursor=db.rawQuery("SELECT MAX(_index) FROM "+ getTableName(), null);
	        	 // Stays 1 only when the cursor is null or has no first row.
	        	 int index=1;
	        	 if(cursor!=null){
	        		 if(cursor.moveToFirst()){
	        			 index=cursor.getInt(0);
	        			 ++index;
	        		 }
	        		 cursor.close();
	        	 }
	        	 
	        	 values = new ContentValues(initialValues);
	        	 // Seven columns in this order; the six text values are bound directly from
	        	 // values.
	        	 SQLiteStatement ins=db.compileStatement("insert into "+getTableName()+"(_index,symbol,name,exch,type,exchDisp,typeDisp) values (?,?,?,?,?,?,?)");

	        	 ins.bindLong(1, index);
	        	 ins.bindString(2, values.getAsString("symbol"));
	        	 ins.bindString(3, values.getAsString("name"));
	        	 ins.bindString(4,values.getAsString("exch"));
	        	 ins.bindString(5, values.getAsString("type"));
	        	 ins.bindString(6, values.getAsString("exchDisp"));
	        	 ins.bindString(7, values.getAsString("typeDisp"));
	        	 long rowId = ins.executeInsert();
	        	 // A positive rowid means the row was stored; the URI has the same shape as
	        	 // getInsertResultUri's success form.
	        	 if (rowId > 0) {
	        		 Uri ret = ContentUris.withAppendedId(Uri.parse("content://com.talvetra.dailyaha.news.provider/" + getTableName()+"/success"), rowId);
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
  	 	int ret=db.delete(getTableName(), where, whereArgs);
  	 	return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db=mDb.getReadableDatabase();

    	// The projection, sort order and URI path are not used, so rows come back in SQLite's
    	// default order.
    	String selectQuery = "SELECT * FROM %1$s";
    	
    	 selectQuery = String.format(selectQuery, getTableName());
    	 // A null or empty selection returns the whole table; selectionArgs bind to the ?
    	 // placeholders in the selection.
    	 if (selection != null && selection.length() > 0) {
    		 selectQuery += " WHERE " + selection;
    	 }

    	 Cursor c=db.rawQuery(selectQuery, selectionArgs);
		c.setNotificationUri(mContext.getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		return 0;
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
