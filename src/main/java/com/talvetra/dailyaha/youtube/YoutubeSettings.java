/*
 * Stores YouTube playback preferences in one SharedPreferences file: a loop flag, a restore flag
 * and per-video resume positions keyed by video id. The flags live in static fields that start as
 * true until initialize loads them from the file, so initialize should run on the singleton before
 * they are read. When restore is off, the resume-position calls do nothing and reads return 0. The
 * search flag is kept in memory only.
 */
package com.talvetra.dailyaha.youtube;

import android.content.Context;
import android.content.SharedPreferences;

public class YoutubeSettings {

	public static final String VIDEO_PREF_NAME = "video.youtube.pref";
	public static final String SETTING_LOOP = "video.youtube.loop";
	public static final String SETTING_RESTORE = "video.youtube.restore";

	private static boolean mIsLoop = true;
	private static boolean mIsRestorePlay = true;

    private static YoutubeSettings _instance = null;
    
    private boolean mIsSearchYoutube = false;
    
	private YoutubeSettings() {
	}

	/**
	 * Lazily creates the single instance on first call.
	 */
	public static YoutubeSettings getInstance() {
		if (_instance == null)
			_instance = new YoutubeSettings();
		return _instance;
	}

	public void initialize(Context context) {
		// Mode 0 is MODE_PRIVATE. Missing keys default to true.
		SharedPreferences setting = context.getSharedPreferences(VIDEO_PREF_NAME, 0);
		mIsLoop = setting.getBoolean(SETTING_LOOP, true);
		mIsRestorePlay = setting.getBoolean(SETTING_RESTORE, true);
	}

	/**
	 * Stores the position under the raw video id in the same file as the setting keys.
	 */
	public static void recordVideoTimeMilies(Context context, String videoId, long timeMilies) {
		if (mIsRestorePlay) {
			SharedPreferences pref = context.getSharedPreferences(VIDEO_PREF_NAME, 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong(videoId, timeMilies);
			// commit writes synchronously before returning.
			editor.commit();
		}
	}

	public static long getRestoreVideoTimeMilies(Context context, String videoId) {
		long time = 0;
		if (mIsRestorePlay) {
			SharedPreferences pref = context.getSharedPreferences(VIDEO_PREF_NAME, 0);
			time = pref.getLong(videoId, 0);
		}

		return time;
	}

	public static void removeVideoTimeMilies(Context context, String videoId) {
		if (mIsRestorePlay) {
			SharedPreferences pref = context.getSharedPreferences(VIDEO_PREF_NAME, 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(videoId);
			editor.commit();
		}
	}

	public void setLoop(Context context, boolean flag) {
		mIsLoop = flag;
		saveSetting(context, SETTING_LOOP, mIsLoop);
	}

	public boolean isLoop() {
		return mIsLoop;
	}

	public void setRestorePlay(Context context, boolean flag) {
		mIsRestorePlay = flag;
		saveSetting(context, SETTING_RESTORE, mIsRestorePlay);
	}

	public boolean isRestorePlay() {
		return mIsRestorePlay;
	}
	
	public void setSearchYoutube(boolean flag) {
		mIsSearchYoutube = flag;
	}
	
	public boolean isSearchYoutube() {
		return mIsSearchYoutube;
	}

	/**
	 * Writes one boolean into the shared preferences file, used by both flag setters.
	 */
	private void saveSetting(Context context, String key, boolean value) {
		SharedPreferences setting = context.getSharedPreferences(VIDEO_PREF_NAME, 0);
		SharedPreferences.Editor Obj_editor = setting.edit();
		Obj_editor.putBoolean(key, value);
		Obj_editor.commit();
	}
}
