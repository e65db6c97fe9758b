/*
 * Subscribes to a channel in the background while a progress dialog is shown. doInBackground
 * counts the stored feeds whose type is not -254 and refuses the channel when that count reaches
 * 25, unless the channel itself has type -254. Otherwise it inserts the feed with the next order
 * number, adds it to FeedManager's content, tracks the subscription and refreshes the feed.
 * onPostExecute then dismisses the dialog and either shows the limit warning or calls the
 * completion callback. The two methods pass information through isError and mCount, because the
 * result is always null.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.news.threads.RefreshFeedThread;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.parser.model.ChannelNode;

import java.util.List;

public class AddFeedAsyncTaskItem extends AsyncTask<ChannelNode, Void, ChannelNode>
{
	private ProgressDialog mDialog = null;
	private Context mContext = null;
	private boolean isError = false;
	private OnAddFeedComplete mCallback = null;
	/**
	 * Holds the counted feed total for the debug suffix of the warning; it stays -1 when the query
	 * returns no rows.
	 */
	private int mCount = -1;
	
	public interface OnAddFeedComplete
	{
		public void onComplete();
	}
	
	public AddFeedAsyncTaskItem(Context context, OnAddFeedComplete callback)
	{
		this.mContext = context;
		this.mCallback = callback;
	}

	@Override
	protected void onPreExecute()
	{
		if (mDialog == null) {
			mDialog = new ProgressDialog(mContext);
		}
		mDialog.setMessage(mContext.getString(R.string.IDS_TOAST_PROCESSING));
		mDialog.show();
	}

	@Override
	protected void onPostExecute(ChannelNode result)
	{
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		if (isError) {
			showAddFeedWarningDialog();
		} else if (mCallback != null) {
			mCallback.onComplete();
		}
	}

	@Override
	protected ChannelNode doInBackground(ChannelNode... params)
	{
		if (params != null) {
			ChannelNode node = params[0];

			//  check channel count
			int count = 0;
			Cursor cursor = DBAccess.queryFeed(mContext, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI,
					"_type<>-254");
			// The count stays 0 when the cursor is null or empty, and the cursor is closed in
			// either case.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				count = cursor.getCount();
				mCount = count;
			}
			if (cursor != null) {
				cursor.close();
			}

			// For example, with 25 stored feeds a type-0 channel is refused, while a type -254
			// channel is still inserted.
			if (count >= 25 && node.getType()!=-254 ) {
				isError = true;
				return null;
			}

			//  insert feed
			int feedOrder = FeedManager.getInstance().getMyContentsNode().getChildrenCount() + 1;
			node.setOrder(feedOrder);
			// A type of 0 is stored as -255.
			if (node.getType() == 0) {
				node.setType(-255);
			}
			Uri uri2 = DBAccess.insertFeed(mContext.getApplicationContext(),
					NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, node);
			// The insert returns a URI whose second path segment reads success and whose third
			// holds the new row id. For example, segments x, success, 17 give id 17, which is set
			// on the node before it joins FeedManager's content.
			List<String> paths = uri2.getPathSegments();
			String msg = paths.get(1);
			if (msg.equals("success")) {
				int id = Integer.valueOf(paths.get(2));
				node.setId(id);
				node.clear();
				FeedManager.getInstance().addToMyContent(node);
				
				String gk = node.getExtra("gk");
				if(gk==null)gk="null";
				TrackingUtils.sendEvent(mContext, "Subscribe", "subscribe/section/", "Subscribe/"+gk+"/"+node.getTitle() +"/"+node.getXmlUrl());
				RefreshFeedThread thread = new RefreshFeedThread(node, mContext, true);
				// run() is called directly, so the refresh runs on this worker thread and finishes
				// before onPostExecute.
				thread.run();
			}
		}

		return null;
	}

	private void showAddFeedWarningDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder (mContext, android.R.style.Theme_Holo_Light_Dialog);

		builder.setTitle(R.string.IDS_APP_NAME);
		// The limit 25 is filled into the format string, and debug mode appends the counted total,
		// for example (25).
		String msg = String.format(mContext.getString(R.string.IDS_CHANNEL_COUNT_LIMIT_REACHED),25);
		if (TileManager.isDebugMode()) {
			msg += ("(" + mCount + ")");
		}
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.IDS_OK, null);
		builder.show();
	}
}
