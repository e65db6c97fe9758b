/*
 * Toggles whether a news item is saved, holding the activity weakly and stopping at either step if
 * the activity is gone. doInBackground removes the saved row and its cached image when the item is
 * saved or its parent has type 6. Otherwise it records a Favorite event and stores the item,
 * returning null if the store gives back null. onPostExecute notifies tiles through TileManager
 * and calls the optional listener. It then either starts an image download for a saved item, or
 * drops an item removed from a type-6 parent from the selected feed list and updates the article
 * pager or the video screen.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;

import com.talvetra.dailyaha.ArticleActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.tile.news.manager.SavedDownloadManager;
import com.talvetra.dailyaha.youtube.YoutubePlayActivity;
import com.talvetra.utils.MD5Utils;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.io.File;
import java.lang.ref.WeakReference;

public class DoSavedAsyncTask extends AsyncTask<NewsNode, Void, NewsNode>
{
	private WeakReference<Activity> mRef = null;

	private OnSaveCompleteListener mListener = null;

	public interface OnSaveCompleteListener
	{
		public void onSaveComplete(NewsNode result);
	}

	public DoSavedAsyncTask(Activity activity)
	{
		mRef = new WeakReference<Activity>(activity);
	}

	public DoSavedAsyncTask(Activity activity, OnSaveCompleteListener listener)
	{
		mRef = new WeakReference<Activity>(activity);
		this.mListener = listener;
	}

	@Override
	protected NewsNode doInBackground(NewsNode... params)
	{
		NewsNode newsNode = params[0];
		Activity mActivity = mRef.get();
		if (mActivity == null) return null;

		// The cached image sits in FeedManager's saved-image folder, and its file name is the MD5
		// of the item's image path followed by .png.
		if (newsNode.isSaved() ||newsNode.getParent().getType() ==6) {
			DBAccess.deleteSaved(mActivity, newsNode);

			//  remove file directly
			File snsDir = new File(FeedManager.getSavedImgPath(mActivity));
			File oldFile = new File(snsDir.getPath() + File.separator
					+ MD5Utils.ConvertToMD5(newsNode.getImgPath()) + ".png");
			if (oldFile.exists()) {
				boolean result = oldFile.delete();
				if (result) {

				}
			}
		} else {
			TrackingUtils.sendEvent(mActivity, "ArticleControl", "Favorite/Article/", "Favorite/"+ newsNode.getHtmlUrl());
			// A null return from the store makes the whole task result null, so onPostExecute does
			// nothing.
			NewsNode newNode = DBAccess.saveSaved(mActivity, newsNode);
			if (newNode == null) {
				newsNode = null;
			}
		}
		return newsNode;
	}

	@Override
	protected void onPostExecute(final NewsNode result)
	{
		Activity mActivity = mRef.get();
		if (mActivity == null || result == null) return;

		//  UI operations
		//  1.Update savedNode
		TileUpdateMessage message = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_SAVED_CHANGE);
		// Tiles receive message ACTION_NEWS_SAVED_CHANGE with the parent type in arg1 and the item in obj.
		message.arg1 = result.getParent().getType();
		message.obj = result;
		TileManager.getInstance().notifyTile(message);
		
		if(mListener!=null)
		{
			mListener.onSaveComplete(result);
		}

		// After a save, the image download is registered under the image path, which cancels any
		// earlier download for it. It then runs on TileManager's executor EXECUTOR_DL_IMAGE.
		if (result.isSaved()) {
			DownloadImageAsyncTask downloadTask
				= new DownloadImageAsyncTask(mActivity);
			SavedDownloadManager.getInstance().addTask(result.getImgPath(), downloadTask);
			downloadTask.executeOnExecutor(
				TileManager.getInstance().getExecutor(TileManager.EXECUTOR_DL_IMAGE),
					new NewsNode[]{result}
			);
		}
		else if(result.getParent().getType()==6)
		{
			// Marking the parent as having new items, taking the item out of the list the opened
			// screens page through, and recording the parent's status keeps the channel and the
			// current screen in step.
			ChannelNode parent = (ChannelNode)result.getParent();
			parent.setHasNew(true);//reload
			FeedManager.getInstance().getSelectedFeedNews().remove(result);
			FeedManager.getInstance().recordFeedStatus(parent);
			// The current screen is updated directly: the article pager's adapter is refreshed, or
			// the video screen removes the item.
			if(mActivity instanceof ArticleActivity)
			{
				ViewPager pager = (ViewPager)mActivity.findViewById(R.id.article_pager);
				pager.getAdapter().notifyDataSetChanged();
			}
			else if(mActivity instanceof YoutubePlayActivity)
			{
				((YoutubePlayActivity)mActivity).removeNews(result);
			}
		}
	}
}
