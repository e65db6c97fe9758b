/*
 * Stand-in for GestureImageView (com.polites.android): an image view zoomed by pinching, written from
 * this project's callers. The image starts fitted to the view; a pinch scales it about the fingers
 * within setMinScale..setMaxScale times that fit.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mMinScale = 1f;
	private float mMaxScale = 1f;
	private float mScale = 1f;

	public GestureImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(mMinScale, Math.min(mMaxScale, mScale * detector.getScaleFactor()));
				mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
				mScale = scale;
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}

	public void setMinScale(float minScale) {
		mMinScale = minScale;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable d = getDrawable();
		mMatrix.reset();
		if (d != null) {
			mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		}
		mScale = 1f;
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only pinches act here; the library also pans the zoomed image and zooms on a double tap.
		mScaleDetector.onTouchEvent(event);
		return true;
	}
}
