/*
 * Process-wide receiver that turns system clock broadcasts and the app's feed-refresh broadcasts
 * into TileUpdateMessage notifications sent through TileManager. It also keeps minute-based
 * timers: each ACTION_TIME_TICK adds one to every timer's count and posts the timer's message once
 * the count reaches its trigger. The caller must call setContext before registerReceiver, since
 * the same context is used to register and to unregister.
 */
package com.talvetra.dailyaha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;

import java.util.ArrayList;
import java.util.List;

public class NpBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Created on the first getInstance call and shared after that; fields such as the timer list
	 * therefore last across activities.
	 */
	private static BroadcastReceiver _instance = null;
	private Context mContext;
	private boolean mIsRegister = false;
	/**
	 * Next timer id to hand out; ids start at 1 and are never reused.
	 */
	private int mIndex = 1;
	private List<TimerRec> mTimers = new ArrayList<TimerRec>();
	
	public static NpBroadcastReceiver getInstance()
	{
		if (_instance == null)			
			_instance = new NpBroadcastReceiver();		
		return (NpBroadcastReceiver)_instance;
	}
	
	
	public static final String INTENT_REFRESH_FEED_START = "com.dailyaha.refresh.feed.start";
	public static final String INTENT_REFRESH_FEED_FINISH = "com.dailyaha.refresh.feed.finish" ;
	public static final String INTENT_REFRESH_FEED_PREPARE = "com.dailyaha.refresh.feed.prepare";
	public static final String INTENT_REFRESH_ALL_FEED_DONE = "com.dailyaha.refresh.all.feed.done";
	
	/**
	 * One timer: count is measured in clock ticks, and messageId is the TileManager message posted
	 * when the count reaches triggerTime.
	 */
	public class TimerRec {
		public int id;
		public int messageId;
		public int triggerTime;
		public int currentTime; 
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_TIME_CHANGED)) {
			TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_CLOCK_TIME_TICK);
		} else if(action.equals(Intent.ACTION_TIME_TICK)) {
			TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_CLOCK_TIME_TICK);
			// ACTION_TIME_TICK arrives once a minute, so a timer with triggerTime 5 fires on the
			// fifth tick, then resets to 0 and counts again.
			for (TimerRec rec : mTimers) {
				rec.currentTime++;
				if(rec.currentTime >= rec.triggerTime) {
					rec.currentTime = 0;
					TileManager.getInstance().notifyTile(rec.messageId);
				}
			}
		} else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

		} else if (action.equals(INTENT_REFRESH_FEED_START)) {
			// A missing feed id arrives as 0.
			int feedid = intent.getIntExtra("_id", 0);
			TileUpdateMessage msg = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_REFRESH_START);
			msg.arg1 = feedid;
			TileManager.getInstance().notifyTile(msg);
		} else if (action.equals(INTENT_REFRESH_FEED_FINISH)) {
			int feedid = intent.getIntExtra("_id", 0);
			boolean bNew = intent.getBooleanExtra("HasNew", false);
			TileUpdateMessage msg = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_REFRESH_DONE);
			msg.arg1 = feedid;
			// obj holds a Boolean that says whether the refresh found new items.
			msg.obj = Boolean.valueOf(bNew);
			TileManager.getInstance().notifyTile(msg);
		} else if (action.equals(INTENT_REFRESH_FEED_PREPARE)) {
			TileUpdateMessage msg = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_REFRESH_PREPARE);
			TileManager.getInstance().notifyTile(msg);
		} else if (action.equals(INTENT_REFRESH_ALL_FEED_DONE)) {
			TileUpdateMessage msg = new TileUpdateMessage();
			msg.what = TileUpdateMessage.ACTION_NEWS_CHECK_STATUS;
			TileManager.getInstance().notifyTile(msg);
		}
	}
	
	public void registerReceiver() {
		// The flag stops a second registration; the one receiver is registered once per action,
		// seven times in all, and one unregisterReceiver call removes all of them.
		if (!mIsRegister) {
			mIsRegister = true;
			mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_TICK));
			mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_CHANGED));
			mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
			mContext.registerReceiver(this, new IntentFilter(INTENT_REFRESH_FEED_START));
			mContext.registerReceiver(this, new IntentFilter(INTENT_REFRESH_FEED_FINISH));
			mContext.registerReceiver(this, new IntentFilter(INTENT_REFRESH_FEED_PREPARE));
			mContext.registerReceiver(this, new IntentFilter(INTENT_REFRESH_ALL_FEED_DONE));
		}
	}
	
	public void unregisterReceiver() {
		if (mIsRegister) {
			mIsRegister = false;
			try {
				// Any exception from unregistering is ignored; the flag is already cleared, so a
				// later registerReceiver registers again.
				mContext.unregisterReceiver(this);		
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Keeps one timer per message id. Re-registering only changes the trigger time and keeps the
	 * current count. The returned id is the one stored on the record; ids start at 1.
	 */
	public int registerTimer(int messageId, int triggerTime) {
		int id = 0;
		TimerRec rec = getTimerByMessageId(messageId);
		// A new record's count starts at 0, the int default.
		if (rec == null) {
			rec = new TimerRec();
			mTimers.add(rec);
			rec.id = mIndex;
			rec.messageId = messageId;
			rec.triggerTime = triggerTime;
			id = rec.id;
			mIndex++;
			} else {
				rec.triggerTime = triggerTime;
				id = rec.id;
		}
		return id;
	}
	
	public boolean unregisterTimer(int id) {
		boolean ret = false;
		// Leaving the loop right after the remove stops iteration over the changed list; an
		// unknown id returns false.
		for (TimerRec rec : mTimers) {
			if (rec.id == id) {
				ret = true;
				mTimers.remove(rec);
				break;
			}
		}
		return ret;
	}

	/**
	 * Linear search; registerTimer keeps message ids unique, so there is at most one match.
	 */
	private TimerRec getTimerByMessageId(int messageId) {
		TimerRec rec = null;
		for (TimerRec r : mTimers) {
			if (r.messageId == messageId) {
				rec = r;
				break;
			}
		}
		return rec;
	}

}
