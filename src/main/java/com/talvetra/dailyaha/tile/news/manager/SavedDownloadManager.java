/*
 * Keeps one image download task per image path in a lazily created singleton, so registering a new
 * task for a path cancels and replaces the earlier one. removeTask drops an entry without
 * cancelling it. removeAllTasks cancels every task and then clears the map.
 */
package com.talvetra.dailyaha.tile.news.manager;

import android.text.TextUtils;

import com.talvetra.dailyaha.tile.news.tasks.DownloadImageAsyncTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SavedDownloadManager
{

	protected static SavedDownloadManager _instance = null;
	protected Map<String, DownloadImageAsyncTask> mTasks = null;

	protected SavedDownloadManager()
	{
		mTasks = new HashMap<String, DownloadImageAsyncTask>();
	}

	public static SavedDownloadManager getInstance()
	{
		if (_instance == null) {
			_instance = new SavedDownloadManager();
		}
		return _instance;
	}

	public void addTask(String url, DownloadImageAsyncTask task)
	{
		if (mTasks.containsKey(url)) {
			mTasks.get(url).cancel(true);
			mTasks.remove(url);
		}
		mTasks.put(url, task);
	}

	public void removeTask(String url)
	{
		// A null or empty path is ignored.
		if(TextUtils.isEmpty (url) ){return;}
		if (mTasks.containsKey(url)) {
			mTasks.remove(url);
		}
	}

	public void removeAllTasks()
	{
		Iterator<String> iter = mTasks.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			mTasks.get(key).cancel(true);
		}
		mTasks.clear();
	}
}
