/*
 * Saves the image of a saved news item as a PNG in the saved-image folder, and can then show it in
 * a view. The file is named by the MD5 of the image URL. doInBackground gets a context and returns
 * the node at once if that file exists. Otherwise it needs a network connection and a saved-table
 * row whose srcimg equals the URL; it then gets a bitmap (the large Flickr variant, or the app's
 * image cache), falls back to a direct download, and writes the file. After the empty-path check,
 * failures remove the task from SavedDownloadManager in the background; a success is removed in
 * onPostExecute.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.news.provider.BaseDbProvider;
import com.talvetra.dailyaha.tile.SectionTile;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.tile.news.manager.SavedDownloadManager;
import com.talvetra.utils.ImageHelper;
import com.talvetra.utils.MD5Utils;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.NewsNode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 下载图片的task
 *
 */
public class DownloadImageAsyncTask extends
        AsyncTask<NewsNode, Void, NewsNode> {

	/**
	 * Weak references, so a pending task does not keep the view, tile or context alive; each
	 * constructor fills only its own references.
	 */
	WeakReference<ImageView> mRef = null;
	WeakReference<SectionTile> mTileRef = null;
    WeakReference<Context> mContextRef = null;

	/**
	 * Context-only form: mTileRef stays null, so doInBackground uses this context and
	 * onPostExecute stops after removing the task.
	 */
	public DownloadImageAsyncTask(Context aContext) {
		mContextRef = new WeakReference<Context>(aContext);
	}

	/**
	 * View-and-tile form: the context is the tile's activity, and the result is assigned to the
	 * view afterwards.
	 */
	public DownloadImageAsyncTask(ImageView imgView,SectionTile aTile) {
		mRef = new WeakReference<ImageView>(imgView);
		mTileRef = new WeakReference<SectionTile>(aTile);
	}


	@Override
	protected void onPreExecute() {
	}

	@Override
	protected NewsNode doInBackground(NewsNode... params) {
		
		// Only the first argument is used; the image path doubles as the key in
		// SavedDownloadManager.
		final NewsNode node = params[0];
		if(node == null) return null;
		if(TextUtils.isEmpty(node.getImgPath())) return null;
		Context acontext = null;
		// If the tile was collected, get() yields null and the call throws; the catch leaves
		// acontext null, which the check below handles.
		if(mTileRef == null){
			acontext = mContextRef.get();
		}else{
            try{
                acontext = mTileRef.get().getActivity();
            }catch (Exception ex){

            }
        }

		if(acontext == null){
			SavedDownloadManager.getInstance().removeTask(node.getImgPath());
			return null;
		}
		
		/**
		 * 获取已保存图片的文件夹
		 */
		File file = new File(FeedManager.getSavedImgPath(acontext));
		if (!file.exists()){
			file.mkdirs();
		}
		// Hashing the URL gives the same file for the same image whatever its original format, so
		// a repeat request finds it at the exists check.
		String savePath = file.getPath() + File.separator + MD5Utils.ConvertToMD5(node.getImgPath()) +".png";

        /**
         * 文件已存在
         */
        file = new File(savePath);
        // Already on disk: the node is returned so that onPostExecute still unregisters it and
        // assigns the image.
        if(file.exists()){
            return node;
        }
		/**
		 * 无网络
		 */
		if(!NetHelper.hasNetworkConnection(acontext)){
			SavedDownloadManager.getInstance().removeTask(node.getImgPath());
			return null;
		}
		
		// Checked before the database query and the download, the two slow steps.
		if(isCancelled()){
			SavedDownloadManager.getInstance().removeTask(node.getImgPath());
			return null;
		}

		/**
		 * 首先验证这篇新闻是否已保存
		 */
    	Cursor cursor = DBAccess.queryNews(acontext, NewsTableInfo.NewsTable.CONTENT_SAVED_URI, "srcimg='" + BaseDbProvider.convertQuote(node.getImgPath())+"'" );
        // The cursor is closed on both paths; the isClosed check stops the found case from closing
        // twice.
        boolean isExist = false;
        if(cursor!=null && cursor.moveToFirst()){
        	isExist = true;
        	cursor.close();
        }
    	if (cursor!=null && !cursor.isClosed()){
			cursor.close();
		}
    	
        // Only images of news still in the saved table are downloaded.
        if(!isExist){
            SavedDownloadManager.getInstance().removeTask(node.getImgPath());
        	return null;
        }
        
		
			/**
			 * 如果,flickr图片
			 */
			Pattern pat = Pattern.compile("^https?://[^/]*static\\.?flickr[^/]*/[^/]*/[^_]*_[^_]*(_[stmzbn])?\\.");
	        Matcher match = pat.matcher(node.getImgPath());
	        
	        Bitmap bmViewImage = null;
	        if((match.find())){
	        	String oldFlickrPattern = node.getImgPath().replaceFirst("https?://([^/]*/){1,}", "");
	            oldFlickrPattern = oldFlickrPattern.replaceFirst("(_[stmzbn])?\\.[^/]*", "");
	            
	            String newFlickrPattern = node.getImgPath().replaceFirst(oldFlickrPattern + "(_[stmzbn])?\\.", oldFlickrPattern + "_b.");
	            bmViewImage = ImageHelper.downloadImage(newFlickrPattern);
	        }else{
	        	
				/**
				 * 正常情况下，都是针对缓存保存图片的
				 */
				final DailyahaApp app = (DailyahaApp) ((Activity)acontext).getApplication();

				// Cache lookup keyed by the URL and the node's "width"/"height" extras, each
				// defaulting to 400.
				ImageFetcher imgFetcher = app.getImageFetcher();
				final int tagW  = node.getIntExtra("width", 400);
				final int tagH = node.getIntExtra("height",400);
				bmViewImage = imgFetcher.getBitmapFromCache(node.getImgPath(), tagW, tagH);
	        }

			/**
			 * 直接下载
			 */
			if(bmViewImage==null){
				// Reached on a Flickr download failure or a cache miss.
				bmViewImage = ImageHelper.downloadImage(node.getImgPath());
			}
			
			// Checked again after the download, so a cancelled task writes no file.
			if(isCancelled()){
				SavedDownloadManager.getInstance().removeTask(node.getImgPath());
				return null;
			}
			
			
			boolean ret = false;
			// The bitmap is recycled once written, whether or not saveBitmap succeeded; only a
			// successful save returns the node.
			if(bmViewImage!=null && isExist){
				ret = ImageHelper.saveBitmap(bmViewImage, savePath);
				if(!bmViewImage.isRecycled()){
					bmViewImage.recycle();
				}
				if(ret){
					return node;	
				}
			}
		
		SavedDownloadManager.getInstance().removeTask(node.getImgPath());
		return null;
	}

	@Override
	protected void onPostExecute(NewsNode result) {
		// Null means the background step failed and has already unregistered the task.
		if(result == null) return;
		SavedDownloadManager.getInstance().removeTask(result.getImgPath());
		
		if(mTileRef == null) return; 
		
		final SectionTile tile = mTileRef.get();
		if(tile == null || tile.getActivity() == null) return;
		
		/**
		 * 获取已保存图片的文件夹
		 */
		File file = new File(FeedManager.getSavedImgPath(tile.getActivity()));
		if (!file.exists()){
			file.mkdirs();
		}

		// Only the view-and-tile form reaches this point, so mRef is set here.
		final ImageView imgView = mRef.get();
		if(imgView!= null){
			NewsLayoutHelper.assignImage(tile.getActivity(),imgView, result);
		}
	}
}
