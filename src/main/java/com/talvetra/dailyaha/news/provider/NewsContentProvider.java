/*
 * Routes content URIs under the news authority to per-table handlers that share one database
 * helper. onCreate registers the URI patterns and builds the handler map, and it must run before
 * any other call, since every entry point goes through getDbProvider. Each of query, insert,
 * bulkInsert, update and delete resolves the handler from the URI and forwards its arguments. Each
 * of them holds this provider's own monitor while it runs, so these calls are serialized. delete
 * also narrows id URIs to a single row before forwarding.
 */
package com.talvetra.dailyaha.news.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.talvetra.dailyaha.news.db.NpDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewsContentProvider extends ContentProvider{
	public static final String AUTHORITY = "com.talvetra.dailyaha.news.provider";

    // Holds the database object
    private NpDBHelper mDbHelper=null;
    //UriMatcher
    protected UriMatcher mMatcher=null;
	/**
	 * Handlers keyed by the first URI path segment, which is also the key each case in
	 * getDbProvider looks up.
	 */
	private Map<String, BaseDbProvider> mDbMap=null;

    /**
     * Match codes: each id code is its list code plus one, e.g. subscribed is 96 and
     * subscribed/id/# is 97.
     */
    public static final int TABLE_TYPE_SUBSCRIBED_ENTRIES=96;
    public static final int TABLE_TYPE_SUBSCRIBED_ENTRY_ID=TABLE_TYPE_SUBSCRIBED_ENTRIES+1;
    public static final int TABLE_TYPE_SAVED_ENTRIES=112;
    public static final int TABLE_TYPE_SAVED_ENTRY_ID=TABLE_TYPE_SAVED_ENTRIES+1;
    public static final int TABLE_TYPE_FEED_ENTRIES=48;
    public static final int TABLE_TYPE_FEED_ENTRY_ID=49;
    public static final int TABLE_TYPE_VIP_EMAIL_ENTRIES=128;
    public static final int TABLE_TYPE_VIP_EMAIL_ENTRIES_ID=129;
    public static final int TABLE_TYPE_STOCKS_ENTRIES=130;
    public static final int TABLE_TYPE_STOCKS_ENTRIES_ID=131;
    public static final int TABLE_TYPE_BUZZ_ENTRIES=144;
    public static final int TABLE_TYPE_BUZZ_ENTRY_ID=145;
    public static final int TABLE_TYPE_FACEBOOK_ENTRIES=160;
    public static final int TABLE_TYPE_FACEBOOK_ENTRY_ID=161;
    
	@Override
	public boolean onCreate() {
		// One helper instance is handed to every handler, so all tables share the same helper.
		mDbHelper=new NpDBHelper(getContext());
		mMatcher=new UriMatcher(UriMatcher.NO_MATCH);
		mMatcher.addURI(AUTHORITY, "subscribed", TABLE_TYPE_SUBSCRIBED_ENTRIES);
		mMatcher.addURI(AUTHORITY, "saved", TABLE_TYPE_SAVED_ENTRIES);
		// '#' matches only a numeric segment, so subscribed/id/12 yields code 97, while
		// subscribed/id/abc matches nothing and getDbProvider throws.
		mMatcher.addURI(AUTHORITY, "subscribed"+"/id/#", TABLE_TYPE_SUBSCRIBED_ENTRY_ID);
		mMatcher.addURI(AUTHORITY, "saved"+"/id/#", TABLE_TYPE_SAVED_ENTRY_ID);
		mMatcher.addURI(AUTHORITY, "feed", TABLE_TYPE_FEED_ENTRIES);
		mMatcher.addURI(AUTHORITY, "vip_email", TABLE_TYPE_VIP_EMAIL_ENTRIES);
		mMatcher.addURI(AUTHORITY, "vip_email"+"/id/#", TABLE_TYPE_VIP_EMAIL_ENTRIES_ID);
		mMatcher.addURI(AUTHORITY, "stocks", TABLE_TYPE_STOCKS_ENTRIES);
		mMatcher.addURI(AUTHORITY, "stocks"+"/id/#", TABLE_TYPE_STOCKS_ENTRIES_ID);
		
		// Keys must equal the strings getDbProvider reads; a missing key would give a null handler
		// and a NullPointerException in the calling method.
		mDbMap=new HashMap<String, BaseDbProvider>();
		mDbMap.put("feed", new FeedDbProvider(getContext(), mDbHelper));
		mDbMap.put("subscribed", new SubscribedNewsDbProvider(getContext(), mDbHelper));
		mDbMap.put("saved", new SavedNewsDbProvider(getContext(), mDbHelper));
		mDbMap.put("vip_email", new VipEmailDbProvider(getContext(), mDbHelper));
		mDbMap.put("stocks", new StocksDbProvider(getContext(), mDbHelper));
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		 // Serializes delete against the other entry points on this instance.
		 synchronized (this) {
			BaseDbProvider dbProvider=getDbProvider(uri);
			// An id URI (<table>/id/#) deletes that row only, within the caller's where clause.
			String last=uri.getLastPathSegment();
			// Only a numeric last segment counts as an id. For saved/id/7, where 'parentid=?' with
			// args ['3'] becomes '(parentid=?) AND (_id=?)' with ['3','7']. A null where becomes
			// just '_id=?'.
			if(last!=null && TextUtils.isDigitsOnly(last)){
				where=DatabaseUtils.concatenateWhere(where, "_id=?");
				whereArgs=DatabaseUtils.appendSelectionArgs(whereArgs, new String[]{last});
			}
			int count = dbProvider.delete(uri, where, whereArgs);
            return count;
        }
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		 synchronized (this){
			 BaseDbProvider dbProvider=getDbProvider(uri);
	         return dbProvider.insert(uri,values);
	     }
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// The platform default applies each operation in order through this provider's insert,
		// update and delete, each taking the lock on its own, so a batch is not one transaction.
		return super.applyBatch(operations);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// The handler receives the whole array; SavedNewsDbProvider, for one, wraps it in a single
		// transaction.
		synchronized (this){
			BaseDbProvider dbProvider=getDbProvider(uri);
	        return dbProvider.bulkInsert(uri,values);
	    }
	}

	@Override
	public Cursor query(Uri uri, 
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
		 // The handler's cursor is returned as is; the lock covers only building it.
		 synchronized (this) {
			 	BaseDbProvider dbProvider=getDbProvider(uri);
	            return dbProvider.query(uri,projection,selection,selectionArgs,sortOrder);
     	}
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		synchronized (this) {
			BaseDbProvider dbProvider=getDbProvider(uri);
            int count = dbProvider.update(uri,values,where,whereArgs);
            return count;
        }
	}
	
	/**
	 * List and id codes of a table map to the same handler, so handlers receive the full URI and
	 * must tell the two apart themselves. A URI the matcher does not know throws
	 * IllegalArgumentException.
	 */
	protected BaseDbProvider getDbProvider(Uri uri){
		BaseDbProvider dbProvider=null;
		 switch(mMatcher.match(uri)){
     	case TABLE_TYPE_FEED_ENTRY_ID:
     	case TABLE_TYPE_FEED_ENTRIES:
     		dbProvider=mDbMap.get("feed");
     		break;
     	case TABLE_TYPE_SUBSCRIBED_ENTRY_ID:
     	case TABLE_TYPE_SUBSCRIBED_ENTRIES:
     		dbProvider=mDbMap.get("subscribed");
     		break;
     	case TABLE_TYPE_SAVED_ENTRY_ID:
     	case TABLE_TYPE_SAVED_ENTRIES:
     		dbProvider=mDbMap.get("saved");
     		break;
     	case TABLE_TYPE_VIP_EMAIL_ENTRIES_ID:
     	case TABLE_TYPE_VIP_EMAIL_ENTRIES:
     		dbProvider=mDbMap.get("vip_email");
     		break;
     	case TABLE_TYPE_STOCKS_ENTRIES_ID:
     	case TABLE_TYPE_STOCKS_ENTRIES:
     		dbProvider=mDbMap.get("stocks");
     		break;
     	default:
     		throw new IllegalArgumentException("Unknown URI " + uri);
     	}
		 return dbProvider;
	}

}
