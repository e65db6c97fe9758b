/*
 * loadImage checks the memory cache on the UI thread and otherwise queues a LoadTask. The task
 * waits out any pause, fetches through the disk cache or the network at mImageSize, and posts the
 * result back through mHandler. sTasks links each view to its newest task, and a result is applied
 * only while its task is still the one registered, so cancelled, replaced or view-less loads drop
 * their bitmap. addImageCache must run before any load, since every path reads mImageCache.
 */
package com.talvetra.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.utils.ImageHelper;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews: from memory, else from the disk cache, else over HTTP (stored
 * full size on disk), decoded near the fetcher's image size on TileManager's image executor and
 * set on the UI thread. A load that ends without an image leaves the placeholder and sets the
 * view's R.id.image_status tag; a load with an image clears it. Call from the UI thread, except
 * getBitmapFromCache and addBitmapIntoCache.
 */
public class ImageFetcher {
	private static final int FADE_IN_TIME = 200;

	/** The pending load of each view, across all fetchers; touched on the UI thread only. */
	private static final WeakHashMap<ImageView, LoadTask> sTasks = new WeakHashMap<ImageView, LoadTask>();

	private final Context mContext;
	private final int mImageSize;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Object mPauseWorkLock = new Object();
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	/**
	 * Volatile because workers read it outside any lock, both before fetching and when delivering.
	 */
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;

	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	/**
	 * The fragment manager is not used: the cache lives as long as this fetcher.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * Placeholder while loading and when no image comes, for the loads without their own.
	 */
	public void setDefaultImageRes(int resId) {
		// Decoded once at full resource size and shared by every view that shows it.
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Only false is ever passed, which is how images are shown anyway: at once.
	 */
	public void setDelayShowImage(boolean delay) {
	}

	/**
	 * Meaning unknown; a failed load keeps the placeholder in any case.
	 */
	public void setReserveSpace(boolean reserve) {
	}

	/**
	 * While set, loads neither start nor deliver; also lifts a pause.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Clearing the pause wakes waiting workers, so with the exit flag set they finish at once
		// without fetching.
		setPauseWork(false);
	}

	/**
	 * Holds background loads before they start, e.g. while a list scrolls.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) {
				// Only a resume notifies. Setting a pause lets fetches already under way finish
				// and holds only the tasks that have not yet passed the wait.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageView, mLoadingBitmap);
	}

	/**
	 * The flag (true for list cells, false for article pages) has no known meaning; the fetcher's
	 * own image size already fits each use.
	 */
	public void loadImage(String url, ImageView imageView, boolean flag) {
		loadImage(url, imageView, mLoadingBitmap);
	}

	/**
	 * A load of the same URL already pending for the view is kept; any other is cancelled. An
	 * empty URL ends at once without an image.
	 */
	public void loadImage(String url, ImageView imageView, Bitmap loadingBitmap) {
		LoadTask task = sTasks.get(imageView);
		// A request repeated while its load is still pending keeps that load instead of starting
		// another.
		if (task != null && task.mUrl.equals(url)) {
			return;
		}
		cancelWork(imageView);
		// A memory hit is shown at once without a fade. An empty URL takes the same path with a
		// null bitmap, which shows the placeholder and sets the status tag.
		Bitmap bitmap = TextUtils.isEmpty(url) ? null : mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null || TextUtils.isEmpty(url)) {
			setImage(imageView, bitmap, loadingBitmap, false);
			return;
		}
		if (loadingBitmap != null) {
			imageView.setImageBitmap(loadingBitmap);
		}
		task = new LoadTask(url, imageView, loadingBitmap);
		// Registered before execute, so the posted result finds this task as the view's current
		// one.
		sTasks.put(imageView, task);
		TileManager.getInstance().getExecutor(TileManager.EXECUTOR_DL_IMAGE).execute(task);
	}

	public static void cancelWork(ImageView imageView) {
		LoadTask task = sTasks.remove(imageView);
		if (task != null) {
			// The flag makes a task that has not fetched yet skip the fetch. A task already
			// fetching still finishes, but with no entry in sTasks its result is dropped. A task
			// cancelled during a pause keeps waiting until the pause lifts.
			task.mCancelled = true;
		}
	}

	/**
	 * From the disk cache only, decoded near width x height; a new bitmap that the caller owns.
	 * Null when not cached: nothing is downloaded.
	 */
	public Bitmap getBitmapFromCache(String url, int width, int height) {
		return mImageCache.getBitmapFromDiskCache(url, width, height);
	}

	/**
	 * Stores a bitmap on disk under the URL; a null bitmap is ignored.
	 */
	public void addBitmapIntoCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			mImageCache.addBitmapToDiskCache(url, bitmap);
		}
	}

	/**
	 * Nothing is buffered: each file is written when its image arrives.
	 */
	public void flushCache() {
	}

	public void closeCache() {
		mImageCache.clearMemCache();
	}

	private void setImage(ImageView imageView, Bitmap bitmap, Bitmap loadingBitmap, boolean fadeIn) {
		// TRUE marks a view left without an image; null removes the mark once a bitmap arrives.
		imageView.setTag(R.id.image_status, bitmap == null ? Boolean.TRUE : null);
		if (bitmap == null) {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			}
		} else if (fadeIn) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private Bitmap fetch(String url) {
		Bitmap bitmap = mImageCache.getBitmapFromDiskCache(url, mImageSize, mImageSize);
		if (bitmap == null) {
			Bitmap downloaded = ImageHelper.downloadImage(url);
			if (downloaded != null) {
				mImageCache.addBitmapToDiskCache(url, downloaded);
				// The full-size download is written, recycled and decoded back from disk at
				// mImageSize, so only the smaller bitmap stays in memory.
				downloaded.recycle();
				bitmap = mImageCache.getBitmapFromDiskCache(url, mImageSize, mImageSize);
			}
		}
		if (bitmap != null) {
			// The memory cache is keyed by URL alone, so a later memory hit returns this
			// mImageSize decode.
			mImageCache.addBitmapToMemCache(url, bitmap);
		}
		return bitmap;
	}

	private class LoadTask implements Runnable {
		final String mUrl;
		final WeakReference<ImageView> mViewRef;
		final Bitmap mLoadingBitmap;
		volatile boolean mCancelled = false;

		LoadTask(String url, ImageView imageView, Bitmap loadingBitmap) {
			mUrl = url;
			mViewRef = new WeakReference<ImageView>(imageView);
			mLoadingBitmap = loadingBitmap;
		}

		@Override
		public void run() {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !mCancelled) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			// Either flag skips disk and network work and posts null.
			final Bitmap bitmap = mCancelled || mExitTasksEarly ? null : fetch(mUrl);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ImageView imageView = mViewRef.get();
					// Applies only while the view still exists and still maps to this task; a
					// newer loadImage or a cancelWork for the view makes this result stale.
					if (imageView == null || sTasks.get(imageView) != LoadTask.this) {
						return;
					}
					sTasks.remove(imageView);
					// While exiting early the entry is still removed, but the view keeps what it
					// shows and its status tag is left as it was.
					if (!mExitTasksEarly) {
						setImage(imageView, bitmap, mLoadingBitmap, mFadeInBitmap);
					}
				}
			});
		}
	}
}
