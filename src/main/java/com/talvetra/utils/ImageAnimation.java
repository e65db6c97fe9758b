/*
 * Cross-fades an ImageView from its current bitmap to a new one by drawing a blended frame on
 * every animation step and setting it on the view. The constructor decides whether a fade is
 * possible; when it is not, the new bitmap is shown at once and applyTransformation draws nothing.
 */
package com.talvetra.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class ImageAnimation extends Animation
{
	private ImageView mImageView = null;
	private Bitmap mOrgBitmap = null;
	private Bitmap mNewBitmap = null;
	/**
	 * This holds the latest blended frame, which is recycled and replaced on each step.
	 */
	private Bitmap mBitmap = null;

	/**
	 * The frame takes the larger width and height of the two bitmaps, so both fit when centered;
	 * it stays -1 when no fade was set up.
	 */
	private int mWidth = -1;
	private int mHeight = -1;

	public ImageAnimation(ImageView imageView, Bitmap newBitmap, int duration)
	{
		setDuration(duration);

		mImageView = imageView;
		mNewBitmap = newBitmap;

		// The view's drawable must be a BitmapDrawable or none.
		BitmapDrawable bitmapDrawable = (BitmapDrawable)mImageView.getDrawable();

		if(mNewBitmap != null && bitmapDrawable != null)
		{
			if(!bitmapDrawable.getBitmap().isRecycled())
			{
				mOrgBitmap = bitmapDrawable.getBitmap();

				mWidth = Math.max(mNewBitmap.getWidth(), mOrgBitmap.getWidth());
				mHeight = Math.max(mNewBitmap.getHeight(), mOrgBitmap.getHeight());
			}
			else
			{
				imageView.setImageBitmap(newBitmap);
			}
		}
		else if(mNewBitmap != null)
		{
			// With no current drawable there is nothing to fade from, so the new one is shown at once.
			imageView.setImageBitmap(newBitmap);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation)
	{
		if(mOrgBitmap == null || mNewBitmap == null) return;

		try {
			if(mBitmap != null && mBitmap.isRecycled() == false)
				mBitmap.recycle();

			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mBitmap);

			// At interpolatedTime 0.25 the new image draws at alpha 63 and the old one at 192.
			int alpha = (int) (255.0f * interpolatedTime);

			Paint paint = new Paint();

			// cross-fade: old image fades out, new image fades in, both centered
			int px = (mWidth - mOrgBitmap.getWidth()) / 2;
			int py = (mHeight - mOrgBitmap.getHeight()) / 2;

			paint.setAlpha(255 - alpha);
			canvas.drawBitmap(mOrgBitmap, px, py, paint);

			px = (mWidth - mNewBitmap.getWidth()) / 2;
			py = (mHeight - mNewBitmap.getHeight()) / 2;

			paint.setAlpha(alpha);
			canvas.drawBitmap(mNewBitmap, px, py, paint);

			mImageView.setImageBitmap(mBitmap);
		} catch (Exception e)
		{
			// On any exception the animation stops and the view shows whichever source bitmap is
			// not recycled, the old one first.
			cancel();

			if(mOrgBitmap != null && mOrgBitmap.isRecycled() == false)
				mImageView.setImageBitmap(mOrgBitmap);
			else if(mNewBitmap != null && mNewBitmap.isRecycled() == false)
				mImageView.setImageBitmap(mNewBitmap);
		}
	}
}
