/*
 * The memory LruCache holds decoded bitmaps keyed by URL, while the disk side writes compressed
 * files and decodes them back at a requested size through BitmapUtils. ImageCacheParams fixes the
 * folder, memory share and compression before the cache is built, and the constructor creates the
 * folder. The two layers are independent: nothing here copies a disk hit into memory, so callers
 * decide that.
 */
package com.talvetra.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.talvetra.utils.BitmapUtils;
import com.talvetra.utils.ImageHelper;
import com.talvetra.utils.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps in memory (an LruCache sized in KB) and as files on disk, each named by the MD5 of its
 * URL in the cache folder.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;
	private final ImageCacheParams mParams;

	public ImageCache(ImageCacheParams params) {
		mParams = params;
		mParams.mDiskCacheDir.mkdirs();
		// The limit is a share of the maximum heap, in KB: with the default 0.1 and a 64 MB heap,
		// 0.1 × 67108864 / 1024 truncates to 6553 KB.
		mMemoryCache = new LruCache<String, Bitmap>(
				(int) (params.mMemCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in KB to match the limit, and the +1 makes even a bitmap under 1 KB
				// count. A 100×100 ARGB_8888 bitmap of 40000 bytes counts 39 + 1 = 40.
				return bitmap.getByteCount() / 1024 + 1;
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	/**
	 * Decodes the stored file subsampled to about width x height; null when there is none.
	 */
	public Bitmap getBitmapFromDiskCache(String url, int width, int height) {
		File file = getDiskFile(url);
		return file.exists() ? BitmapUtils.loadFromFile(file.getPath(), width, height) : null;
	}

	/**
	 * Written aside and then renamed, so that a reader of the same URL on another thread never
	 * decodes a half-written file.
	 */
	public void addBitmapToDiskCache(String url, Bitmap bitmap) {
		File file = getDiskFile(url);
		// The temporary name ends in the writing thread's id, so two threads caching the same URL
		// at once never share a temporary file.
		File part = new File(file.getPath() + "." + Thread.currentThread().getId());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(part);
			bitmap.compress(mParams.mCompressFormat, mParams.mCompressQuality, out);
		} catch (IOException e) {
			Log.e("talveTra", "Could not cache image: " + url);
		} finally {
			ImageHelper.closeStream(out);
		}
		// Runs even after an IOException; when the stream never opened, the temporary file does
		// not exist and the rename changes nothing.
		part.renameTo(file);
	}

	public void clearMemCache() {
		mMemoryCache.evictAll();
	}

	private File getDiskFile(String url) {
		return new File(mParams.mDiskCacheDir, MD5Utils.ConvertToMD5(url));
	}

	/**
	 * The disk folder is <external cache dir>/<dirName>; the settings screen measures "thumbs" and
	 * "images" there.
	 */
	public static class ImageCacheParams {
		private final File mDiskCacheDir;
		private float mMemCacheSizePercent = 0.1f;
		private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
		private int mCompressQuality = 70;

		public ImageCacheParams(Context context, String dirName) {
			mDiskCacheDir = new File(context.getExternalCacheDir(), dirName);
		}

		/**
		 * The flag's meaning is not known (only false is passed); it changes nothing.
		 */
		public ImageCacheParams(Context context, String dirName, boolean flag) {
			this(context, dirName);
		}

		public void setMemCacheSizePercent(float percent) {
			mMemCacheSizePercent = percent;
		}

		public void setCompressFormat(Bitmap.CompressFormat format) {
			mCompressFormat = format;
		}

		public void setCompressQuality(int quality) {
			mCompressQuality = quality;
		}
	}
}
