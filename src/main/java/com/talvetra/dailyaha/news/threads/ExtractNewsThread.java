/*
 * Background thread that picks a display image for one news node. It extracts image URLs from the
 * node's description, takes each image's size from a stored record or by decoding it, and stops at
 * the first size that isImageValid accepts. The chosen path and size go into the node's extras,
 * with -1/-1 when none qualifies, and the node can then be written back to the subscribed table.
 * The node and context are held weakly; if either has been collected, run does nothing. Two
 * weighting helpers compute log-based scores.
 */
package com.talvetra.dailyaha.news.threads;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.ImageHelper;
import com.talvetra.utils.parser.model.NewsNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExtractNewsThread extends Thread {
	protected WeakReference<NewsNode> mDataRef = null;
	protected WeakReference<Context> mContextRef = null;

	private boolean doWriteDb = false;

	public ExtractNewsThread(Context context, NewsNode data, boolean writeDB) {
		this.mDataRef = new WeakReference<NewsNode>(data);
		this.mContextRef = new WeakReference<Context>(context);
		this.doWriteDb = writeDB;
	}

	@Override
	public void run() {
		if (this.mDataRef != null && this.mDataRef.get() != null
				&& this.mContextRef != null && this.mContextRef.get() != null) {

			final Context context = this.mContextRef.get();
			NewsNode node = this.mDataRef.get();

			Point pt = null;
			boolean hasImage = false;

			ArrayList<String> imgs = ExtractorUtils.extractImageUrls(node.getDesc(), node.getHtmlUrl());
			if (imgs != null && imgs.size() > 0) {
				for (String imgPath : imgs) {
					int width = 0, height = 0;

					// The stored size is used first. Only on a miss is the image decoded, and the
					// result is recorded so the next lookup skips decoding.
					pt = ImageHelper.searchImageRecord(context, imgPath);
					if (pt != null) {
						width = pt.x;
						height = pt.y;
					} else {
						BitmapFactory.Options opt = ImageHelper.decodeImageSize(imgPath);
						if (opt != null) {
							width = opt.outWidth;
							height = opt.outHeight;

							ImageHelper.recordImageSize(context, imgPath, width, height);
						}
					}

					// The first acceptable image wins, and later URLs are not examined.
					if (ImageHelper.isImageValid(width, height)) {
						hasImage = true;

						node.setImgPath(imgPath);
						node.putExtra("width", width + "");
						node.putExtra("height", height + "");

						break;
					}
				}
			}

			// -1 for both dimensions marks a node with no usable image.
			if (!hasImage) {
				node.putExtra("height", "-1");
				node.putExtra("width", "-1");
			}

			//update the news's image and image size.
			if (this.doWriteDb) {
				DBAccess.updateNews(context, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, node);
			}
		}
	}

	/**
	 * Natural log of the word count, with growth above 5.5 damped to a fifth, then scaled by 100
	 * and rounded. For 1000 words: ln = 6.908 → 5.5 + 1.408·0.2 = 5.782 → 578. Zero or one word
	 * gives 0.
	 */
	protected double calculateContentWeight(int words) {
		double result = 0;

		double cWeight = words >= 1 ? Math.log(words) : 0;
		if (cWeight > 5.5)
			cWeight = 5.5 + (cWeight - 5.5) * 0.2;

		result = Math.round(cWeight * 100);
		
		return result;
	}

	/**
	 * Uses the geometric mean of the sides. Images at least 1.2 times wider than tall score
	 * ln(size), and others score ln(size/10). For 400x300: size 346.4 → 585; for 300x400:
	 * ln(34.64) → 355. Null or non-positive sizes give 0.
	 */
	protected double calculateImageWeight(Point point) {
		double result = 0;

		if (point != null && point.x > 0 && point.y > 0) {
			double fhRatio = point.x / (point.y * 1.0), iWeight = 0;
			double size = Math.pow(point.x * point.y, 0.5);

			if (fhRatio >= 1.2)
				iWeight = Math.log(size);
			else
				iWeight = Math.log(0.1 * size);

			result = Math.round(iWeight * 100);
		}

		return result;
	}
}
