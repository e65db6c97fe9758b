/*
 * Application subclass that stores itself as a static singleton, starts the tile manager at
 * creation and creates an analytics tracker on first request. It also owns two static ImageFetcher
 * instances, one for thumbnails and one for icons, each with its own cache directory.
 * setupImageFeather builds a fetcher only when it is missing and then lets it run again.
 * releaseImageFeather flushes, closes and drops both fetchers, so the next setup rebuilds them.
 * Until setup, and after release, the fetcher getters return null.
 */
package com.talvetra.dailyaha;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.utils.cache.ImageCache;
import com.talvetra.utils.cache.ImageFetcher;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class DailyahaApp extends Application {
	public static final String IMAGE_CACHE_DIR = "thumbs";
	public static final String ICON_CACHE_DIR = "icons";
	
	private int mImageThumbSize;
	private int mIconThumbSize;	
	
	private static DailyahaApp mInstance;
	private static ImageFetcher mImageFetcher;
	private static ImageFetcher mIconFetcher;	
	private Tracker mTracker = null;

	@Override
    public void onCreate() {
        super.onCreate();
        // Set before the tile manager starts, so code reached from TileManager.initialize can
        // already use getInstance; before onCreate, getInstance returns null.
        mInstance = this;
        TileManager.getInstance().initialize(this);
    }

    public static synchronized DailyahaApp getInstance() {
        return mInstance;
    }

    public void initailTracker() {
    	mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
    }
    
    public Tracker getTracker() {
    	// The tracker is built on the first call and reused after that.
    	if (mTracker == null) {
    		initailTracker();
    	}
    	return mTracker;
    }
        
	public void initialImageFeather(FragmentActivity activity) {
		// image
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, IMAGE_CACHE_DIR);
		// 0.25 is the fraction of memory given to this fetcher's in-memory cache.
		cacheParams.setMemCacheSizePercent(0.25f);
 		mImageFetcher = new ImageFetcher(activity.getApplicationContext(), mImageThumbSize);
		mImageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
		mImageFetcher.setDelayShowImage(false);
	}
	
	public void initialIconFeather(FragmentActivity activity) {
		// icon
		mIconThumbSize = getResources().getDimensionPixelSize(R.dimen.icon_thumbnail_size);
		ImageCache.ImageCacheParams iconCacheParams = new ImageCache.ImageCacheParams(activity, ICON_CACHE_DIR);
		iconCacheParams.setMemCacheSizePercent(0.25f);
		// Icons are stored as PNG at quality 90, show the default drawable until they load, and
		// keep their layout space reserved.
		iconCacheParams.setCompressFormat(Bitmap.CompressFormat.PNG);
		iconCacheParams.setCompressQuality(90);
		mIconFetcher = new ImageFetcher(activity.getApplicationContext(), mIconThumbSize);
		mIconFetcher.setDefaultImageRes(R.drawable.icon_add_channel_defaul);
		mIconFetcher.addImageCache(activity.getSupportFragmentManager(), iconCacheParams);
		mIconFetcher.setDelayShowImage(false);
		mIconFetcher.setReserveSpace(true);
	}	
		
	public void releaseImageFeather()
	{
		if(mImageFetcher != null) {
			// Pending tasks are told to exit before the cache is flushed and closed; clearing the
			// field lets setupImageFeather build a new fetcher.
			mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
            mImageFetcher.closeCache();
            mImageFetcher = null;
		}
		
		if(mIconFetcher != null) {
			mIconFetcher.setExitTasksEarly(true);
            mIconFetcher.flushCache();
            mIconFetcher.closeCache();
            mIconFetcher = null;
		}
	}
	
	public void setupImageFeather(FragmentActivity activity)
	{
		if(mImageFetcher == null) {
			initialImageFeather(activity);
		}
		// This runs for both new and reused fetchers, undoing a setExitTasksEarly(true) left by an
		// earlier release.
		mImageFetcher.setExitTasksEarly(false);
		
		if(mIconFetcher == null) {
			initialIconFeather(activity);
		}
		mIconFetcher.setExitTasksEarly(false);
	}
	
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
	
	public ImageFetcher getIconFetcher() {
		return mIconFetcher;
	}
	
}
