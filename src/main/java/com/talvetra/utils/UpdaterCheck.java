/*
 * Runs a daily check-in that sends a GET carrying device, locale, version and usage parameters to
 * a fixed server. It keeps a per-install id, first-start time, use count and last check time in
 * SharedPreferences. init creates a single static instance and calls exec, which posts a message
 * to the instance's Handler. The handler starts a background thread that reloads the saved values
 * and sends the request only if 24 hours have passed since the last successful send. release drops
 * the instance, and any thread that starts after that does nothing.
 */
package com.talvetra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.UUID;

public class UpdaterCheck {
	public static final String KEY_UPDATERCHECK_PREF = "updatercheck_pref";
	private static final String TALVETRA_URL = "http://www.updater.example";
	private static final int ID_EXEC = 1001;
	
	private static String INTERNAL_CODE = "YOUR_INTERNAL_CODE";
	private static String BOUNDLE_CODE   = "YOUR_BUNDLE_CODE";
	
	/**
	 * The cached values are static, while the context and lock belong to the single instance.
	 */
	private Context mContext;
	private static String mUUID;
	private static String mStartTime;
	private static int 	  mUseCount;
	private static UpdaterCheck _instance = null;
	/**
	 * Set while a worker thread runs, so messages that arrive meanwhile start threads that exit at
	 * once.
	 */
	private boolean isLock;
	private static long mLastUpdaterCheckTime = 0;
	
	public static final String UPDATERCHECK_UUID   			    = "updatercheck_uuid";
	public static final String UPDATERCHECK_START_TIME   	= "updatercheck_start_time";
	public static final String UPDATERCHECK_LAST_CHECK_TIME     = "updatercheck_last_check_time";
	public static final String UPDATERCHECK_USE_COUNT			= "updatercheck_use_count";
	
	public static void init(Context context) {
		if(_instance == null) {
			_instance = new UpdaterCheck();
		}
		// The previous Context is replaced on every init.
		UpdaterCheck._instance.mContext = context;
		UpdaterCheck._instance.isLock = false;
		// Overwritten by loadFromPref once a use count has been saved, so the saved time still
		// throttles requests.
		mLastUpdaterCheckTime = 0;
		exec();
	}
	
	public static void release() {
		if(_instance != null) {
			mLastUpdaterCheckTime = 0;
			_instance.mContext = null;
			_instance = null;
		}
	}
	
	public static void exec() {
		if(_instance != null) {
			// Removing pending ID_EXEC messages first means repeated calls leave only one pending
			// run.
			_instance.onMessageHandler.removeMessages(ID_EXEC);
			_instance.onMessageHandler.sendEmptyMessage(ID_EXEC);
		}
	}
	
	private String getUUID() {		
		UUID uuid = UUID.randomUUID();
		// Keeps the first 20 of the 36 characters of a random UUID's string form.
		return uuid.toString().substring(0,20);
	}
	
	private String getVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		// Returned when the package cannot be found.
		String version = "1.0.1.0000";
		try {
			String packageName = context.getPackageName();
			PackageInfo info = manager.getPackageInfo(packageName, 1);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return version; 
	}
	
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that constructs the
	 * instance, so init must run on a thread with a Looper.
	 */
	Handler onMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			new Thread() {
				public void run() {
					UpdaterCheck instance = _instance;
					Context context = instance != null ? instance.mContext : null;
					if(instance != null && context != null && !instance.isLock) {
						instance.isLock = true;
						loadFromPref(context);
						// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
						if(System.currentTimeMillis() - mLastUpdaterCheckTime > 24 * 60 * 60 * 1000) {
							NetHelper.setHeaderName("talvetra");
							NetHelper.addParam("U", mUUID);				
							NetHelper.addParam("I", INTERNAL_CODE);
							NetHelper.addParam("B", BOUNDLE_CODE);
							NetHelper.addParam("L", LangHelper.getLocaleCodeForOs(context));
							NetHelper.addParam("V", getVersion(context));
							NetHelper.addParam("A", Build.MANUFACTURER);
							NetHelper.addParam("M", Build.MODEL);
							NetHelper.addParam("S", mStartTime);
							NetHelper.addParam("C", String.valueOf(mUseCount));
							NetHelper.addParam("MID", "unknown");
							NetHelper.addParam("OSv", Build.VERSION.RELEASE);
							String url = TALVETRA_URL + "/u2/utm.jsp";
							try{
								NetHelper.get(url);
								// The count and time advance and are saved only after
								// NetHelper.get returns without throwing, so failed sends are
								// retried on the next run.
								mUseCount = mUseCount + 1;
								mLastUpdaterCheckTime = System.currentTimeMillis();
								saveToPref(context);
							}catch(Exception e){
								/* do nothing for saving use count */
							}
						}
						instance.isLock = false;
					}
				}
			}.start();
		};
	};
	
	/**
	 * Saved values replace the static fields on every run. On first use it creates a new id, sets
	 * the count to 1 and the start time to now, and saves them at once so the id stays the same
	 * across runs.
	 */
	private void loadFromPref(Context context) {
		SharedPreferences settings = context.getSharedPreferences(KEY_UPDATERCHECK_PREF, 0);
		if(settings.contains(UPDATERCHECK_USE_COUNT)) {
			mUseCount = settings.getInt(UPDATERCHECK_USE_COUNT, 1);
			mUUID = settings.getString(UPDATERCHECK_UUID, getUUID());
			mStartTime = settings.getString(UPDATERCHECK_START_TIME, DateUtils.getCurrentUTCTime());
			mLastUpdaterCheckTime = settings.getLong(UPDATERCHECK_LAST_CHECK_TIME, 0);
		}else {
			mUseCount = 1;
			mUUID = getUUID();
			mLastUpdaterCheckTime = 0;
			mStartTime = DateUtils.getCurrentUTCTime();
			saveToPref(context);
		}
	}
	
	private void saveToPref(Context context) {
		SharedPreferences settings = context.getSharedPreferences(KEY_UPDATERCHECK_PREF, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Clears the file first, so only these four keys remain after each save.
		editor.clear();
		editor.putInt(UPDATERCHECK_USE_COUNT, mUseCount);
		editor.putString(UPDATERCHECK_UUID, mUUID);
		editor.putString(UPDATERCHECK_START_TIME, mStartTime);
		editor.putLong(UPDATERCHECK_LAST_CHECK_TIME, mLastUpdaterCheckTime);
		editor.commit();
	}
	
    /**
     * Returns the per-install id, which is null until the worker has loaded or created it.
     */
    public static String getUserAccount() {
    	return mUUID;
    }
    
    public static int getUseCount() {
    	return mUseCount;
    }
}
