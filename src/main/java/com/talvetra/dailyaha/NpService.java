/*
 * Keeps feeds refreshed in the background and posts a news notification. A repeating inexact alarm
 * fires an ACTION_REFRESH broadcast that the service's own receiver handles: if a network is
 * present, refreshAllFeeds checks the Wi-Fi-only and charge-only settings, loads every feed row
 * and runs a RefreshFeedThread on a one-thread executor. A later
 * "com.dailyaha.refresh.all.feed.done" broadcast with Incoming set calls showNotification, which
 * picks one news item according to the configured notification type. The alarm period lives in
 * mTimeFreq, which the start intent or an ACTION_ADJUST_TIME_FREQ broadcast can change.
 */
package com.talvetra.dailyaha;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.news.threads.RefreshFeedThread;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.DebugUtils;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.UpdaterCheck;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NpService extends Service {
	/**
	 * Actions and extra key for the broadcasts handled by mReceiver; KEY_TIME_FREQ carries the
	 * alarm period in milliseconds, passed straight to AlarmManager.
	 */
	public static final String ACTION_ADJUST_TIME_FREQ = "talvetra_action_adj_time_freq";
	public static final String KEY_TIME_FREQ = "talvetra_key_time_freq";
	public static final String ACTION_REFRESH = "eosbi_action_refresh";
	public static final int REQUEST_ACTIVE_APP = 288;
	
	/**
	 * Current alarm period in milliseconds; 600000 is ten minutes. Neither onStartCommand nor the
	 * receiver sets an alarm when the new value is zero or less.
	 */
	private long mTimeFreq = 600000L;
	private long mLastUpdateTime = 0;
	private ExecutorService mExecutor = null;
	@Override
	public void onCreate() {
		// A single worker thread, so refresh tasks queued by repeated alarms run one after another
		// in submit order, never in parallel.
		mExecutor = Executors.newFixedThreadPool(1);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The three filters route the adjust, refresh and refresh-done broadcasts to the same
		// receiver.
		registerReceiver(mReceiver, new IntentFilter(ACTION_ADJUST_TIME_FREQ));
		registerReceiver(mReceiver, new IntentFilter(ACTION_REFRESH));
		registerReceiver(mReceiver,new IntentFilter("com.dailyaha.refresh.all.feed.done"));
	
		//change alarm settings
		long time = -1;
		// A null intent or one without the extra yields -1, which differs from the default period,
		// so mTimeFreq becomes -1 and no alarm is set.
		if (intent !=null)
			time = intent.getLongExtra(KEY_TIME_FREQ, -1);
		if (mTimeFreq != time) {
			mTimeFreq = time;
			// The first alarm fires one full period from now and then repeats every period;
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 and this
			// action.
			if (mTimeFreq>0) {
				Intent i = new Intent(ACTION_REFRESH);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
				
				AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
				am.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + mTimeFreq, mTimeFreq, pi);
			}
		}
		// With START_NOT_STICKY the system does not recreate the service after killing its
		// process; a new start call is needed to register the receiver again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		DebugUtils.log("-----SERVIDE DESTORY------");
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a changed period does anything: the old alarm is cancelled, because request
			// code 0 and the same action match the PendingIntent built in onStartCommand.
			if (action.equals(ACTION_ADJUST_TIME_FREQ)) {
				long freq = intent.getLongExtra(KEY_TIME_FREQ, -1);
				if (freq != mTimeFreq) {
					mTimeFreq = freq;
					Intent i = new Intent(ACTION_REFRESH);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	PendingIntent pi = PendingIntent.getBroadcast(NpService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			    	AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			    	am.cancel(pi);
			    	// Unlike onStartCommand, a re-armed alarm fires right away and then every
			    	// mTimeFreq milliseconds.
			    	if (freq>0)
			    		am.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), mTimeFreq, pi);
				}
			}else if (action.equals(ACTION_REFRESH)) {
				DebugUtils.log("----Time up----" + mTimeFreq);
				// Refresh only with a network; mLastUpdateTime records when the refresh was
				// queued, not when it finished, since the feed work runs later on the executor.
				if (NetHelper.hasNetworkConnection(getApplicationContext())) {
					refreshAllFeeds();
					
					mLastUpdateTime = new Date().getTime();
					UpdaterCheck.exec();
				}else {
					DebugUtils.log("----NO NETWORK----");
				}
			}else if (action.equals("com.dailyaha.refresh.all.feed.done")) {
				// get refresh feeds incoming flags and notify
				boolean imconing = intent.getBooleanExtra("Incoming", false);
				// The refresh-done broadcast carries an "Incoming" boolean; only when it is true
				// is a notification built.
				if (imconing) {
					showNotification();
				}
			}
		}
	};
	
	public void refreshAllFeeds() {
		boolean isWifiOnlySetting = FeedManager.getInstance().getRefreshingOverWifiOnly();
		boolean isChargeOnlySetting = FeedManager.getInstance().getRefreshingOnlyIfCharging();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
		// battery intent without registering anything; CHARGING and FULL both count as charging.
		Intent batteryStatus = registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
		                        status == BatteryManager.BATTERY_STATUS_FULL;
		boolean isWifi = false;
		NetworkInfo info = NetHelper.getNetworkInfo(this);
		if (info != null) {
			// Any connection type other than mobile counts as Wi-Fi here; with no network info
			// isWifi stays false.
			isWifi = info.getType() != ConnectivityManager.TYPE_MOBILE;
		}
		
		// The non-short-circuit | and &= give the same result as || and &&. Example: Wi-Fi-only on
		// while on mobile gives false | false = false, so nothing runs; charge-only on with
		// battery FULL passes.
		boolean doRefresh =  !isWifiOnlySetting | isWifi;
		doRefresh &= !isChargeOnlySetting | isCharging;
		if(doRefresh){
			TileManager.getInstance();
			Cursor cursor = null;
			// The empty selection queries every feed row. Each row becomes a ChannelNode, and the
			// whole list goes to one RefreshFeedThread on the executor, so this method returns
			// before any feed is fetched.
			cursor = DBAccess.queryFeed(getApplicationContext(), NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, "");
			if (cursor != null && cursor.moveToFirst()) {
				List<ChannelNode> nodelist = new ArrayList<ChannelNode>();
				do {
					ChannelNode cNode = FeedManager.getInstance().convertToFeed(cursor);
				    nodelist.add(cNode);
				}while (cursor.moveToNext());
				
				//refresh all feeds
				RefreshFeedThread refreshTask = new RefreshFeedThread(nodelist,getApplicationContext(),true);
				DebugUtils.log("Start Background Refresh, (" + refreshTask.toString() + ")");
				mExecutor.execute(refreshTask);
			}
			// Closed in every path where the query returned a cursor, including one with no rows.
			if (cursor!=null)
				cursor.close();
		}
	}
	
	//Only one notification is shown; each new one replaces the previous
	public void showNotification() {
		List<NewsNode> list;
	    int parentid = -1;
		// Type 0 takes the latest news and 2 posts nothing. Any other value searches news using
		// the titles of feeds stored with _type -254 as keys.
		int type = FeedManager.getInstance().getNotificationType();
		if (type == 0) {
			list = queryLeatestNews();
		}else if (type == 2) {
			return;
		}else {
			Cursor searchCursor = DBAccess.queryFeed(this, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, "_type=-254");
			List<String> keys = new ArrayList<String>();
			list = new ArrayList<NewsNode>();
			if (searchCursor!=null && searchCursor.moveToFirst()) {
				do {
					ChannelNode cNode = FeedManager.getInstance().convertToFeed(searchCursor);
					keys.add(cNode.getTitle());
				}while (searchCursor.moveToNext());
			}
			if (searchCursor != null)
				searchCursor.close();
			NewsNode target = null;
			int targetParentId = -1;
			Cursor c;
			for (int i=0;i<keys.size();i++) {
				String key = keys.get(i);
				List<NewsNode> searchList = queryKeywordNews(key);
				if (searchList != null && searchList.size() != 0) {
					NewsNode newsNode = searchList.get(0);
					// For each key with matches, only the first match is a candidate. The feed
					// with exactly that title is looked up, with sqlEscapeString quoting the key
					// so that quotes in titles stay inside the literal.
					c = DBAccess.queryFeed(this, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, "title=" + DatabaseUtils.sqlEscapeString(key));
					if (c!=null && c.moveToFirst()) {
						ChannelNode channelNode = FeedManager.getInstance().convertToFeed(c);
						// Outside debug mode, a candidate whose update date is earlier than its
						// feed's pubDate is skipped; its cursor is closed before continue.
						if (!TileManager.isDebugMode() && 
								channelNode.getPubDate() > newsNode.getUpdateDate()) {
							c.close();
							continue;
						}
						//keep the latest one
						if (target == null || target.getUpdateDate() < newsNode.getUpdateDate()) {
							// Across all keys the newest candidate wins. Example: key A's match
							// updated at 100 and key B's at 200 gives B, with B's feed id as
							// parentid.
							target = newsNode;
							targetParentId = channelNode.getId();
						}
					}
                    if (c != null)
                        c.close();
				}
			}
            // If no key produced a candidate, target is null; the list then holds a single null,
            // and the node check below posts nothing.
            list.add(target);
            parentid = targetParentId;
		}
		
		String title = getResources().getString(R.string.IDS_INCOMING_NEWS);
		//big text style mode
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(title);
		NewsNode node = list.get(0);
		if (node != null) {
			String nodeTitle = node.getTitle();
			// The title is trimmed by extractContentsForUI with limits 20 and 1, and a result
			// longer than 25 characters gets "..." appended; the description uses 100.
			String extractTitle = ExtractorUtils.extractContentsForUI(nodeTitle, nodeTitle,20,1);
			if (extractTitle.length() > 25)
				extractTitle = extractTitle + "...";
			String extractDesc = ExtractorUtils.extractContentsForUI(node.getExtraDesc(),nodeTitle,100,1);
			bigTextStyle.setSummaryText(extractTitle);
			bigTextStyle.bigText(extractDesc);
			
			if (type == 0) {
				// For type 0 the parent id comes from the node's own parent; the keyword path
				// already set it from the matched feed.
				parentid = node.getParent().getId();
			}
			
			//set notification
			Intent notificationIntent = new Intent(this,MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		  	notificationIntent.putExtra("forceupdate", 1);
		  	notificationIntent.putExtra("parentid", parentid);
		  	notificationIntent.putExtra("newsid", node.getId());
		  	// The news id is the request code, so different news items get distinct PendingIntents
		  	// with their own extras. With flags 0, an existing one with the same id and intent is
		  	// reused unchanged.
		  	PendingIntent intentContent = PendingIntent.getActivity(this, node.getId(), 
		  			notificationIntent, 0);
		  	Bitmap aBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		  	
			NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(this);
			
			Notification notification = mBuilder.setContentTitle(getString(R.string.IDS_APP_NAME))
			 .setContentText(title)
			 .setSmallIcon(R.drawable.icon_notification)
			 .setLargeIcon(aBitmap)
			 .setContentIntent(intentContent)
			 .setStyle(bigTextStyle)
			 .build();
			// FLAG_AUTO_CANCEL dismisses the notification when the user taps it to open
			// MainActivity with forceupdate, parentid and newsid.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			NotificationManager notificationManager =
				    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(0, notification);
		}
	}
	
	private List<NewsNode> queryLeatestNews() {
		return NewsLayoutHelper.queryLeatestNews(this);
	}
		
	private List<NewsNode> queryKeywordNews(String key) {
		return NewsLayoutHelper.queryKeywordNews(this,key);
	}
	
}
