/*
 * Draws a horizontally scrolling strip of items onto a transparent SurfaceView from a background
 * thread. Each item has an optional bitmap, a title, an optional description and a shared link
 * text. The constructor reads layout attributes and starts the thread. While paused, its run loop
 * only polls; otherwise it calls draw, sleeps mSpeed milliseconds and shifts mScrollX by
 * mIncrement, wrapping by the mTotalWidth that draw last computed. Touch pauses the loop, drags
 * mScrollX with immediate redraws and resumes on release. The add methods append to mItems and
 * redraw at once, while addNew only queues into mNewItems, which draw never reads.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MyMarquee extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private SurfaceHolder mSurfaceHolder;
	private Thread mThread = null;
	private List<ItemRec> mItems;
	private List<ItemRec> mNewItems;
	private int mWidth;
	private int mHeight;
	/**
	 * Used as raw pixels for item text and in measureHeight, while the link size is scaled by
	 * display density.
	 */
	private final int DEFAULT_TEXT_SIZE = 26;
	private final int DEFAULT_TEXT_COLOR = Color.BLACK;
	/**
	 * Milliseconds the run loop sleeps between frames, so a larger value scrolls more slowly.
	 */
	private int mSpeed = 50;
	private MoveDirection mDirection = MoveDirection.RightToLeft;
	/**
	 * Pixels mScrollX moves per frame.
	 */
	private int mIncrement = 2;
	private int mItemSpace = 15;
	private String mItemLinkText = null;
	private int mItemLinkTextColor = Color.WHITE;
	private int mItemLinkTextSize = DEFAULT_TEXT_SIZE;
	/**
	 * Gap added after each full copy of the items, and counted in the wrap length.
	 */
	private int mEndSpace = 0;
	/**
	 * Used as the shadow blur radius and as both shadow offsets.
	 */
	private int mTextShadow = 0;
	private int mTextShadowColor = 0xff444444;
	/**
	 * Zero means each frame is cleared to transparent instead of filled.
	 */
	private int mBackgroundColor = 0;
	/**
	 * X where the first copy of the items starts; it goes negative as content scrolls left.
	 */
	private int mScrollX = 0;
	/**
	 * Starts true, so the thread idles until start is called.
	 */
	private boolean isPause = true;
	private boolean isRunning = false;
	/**
	 * Zero until the first draw, so no wrap happens before anything is measured.
	 */
	private int mTotalWidth = 0;
	private boolean mTouchDown = false;
	/**
	 * Last finger x seen; each move is measured against it and then replaces it.
	 */
	private int mTouchX = -1;
	private int mTouchY = -1;

	public MyMarquee(Context context, AttributeSet attrs) {
		super(context, attrs);

		setPadding(2, 2, 2, 2);

		if (attrs != null) {
			final String ns = "http://schemas.talvetra.com/apk/res/android";
			mSpeed = attrs.getAttributeIntValue(ns, "speed", mSpeed);

			String value = attrs.getAttributeValue(ns, "direction");
			mDirection = MoveDirection.fromString(value);

			mIncrement = attrs.getAttributeIntValue(ns, "increment", mIncrement);
			mItemLinkText = attrs.getAttributeValue(ns, "itemLinkText");
			mItemLinkTextColor = attrs.getAttributeIntValue(ns, "itemLinkTextColor", mItemLinkTextColor);
			// The attribute string is expected to end in a two-letter unit such as "14sp"; the
			// result is in scaled pixels.
			mItemLinkTextSize = (int)getDpValue(attrs.getAttributeValue(ns, "itemLinkTextSize"), mItemLinkTextSize);

			mItemSpace = attrs.getAttributeIntValue(ns, "itemSpace", mItemSpace);
			mEndSpace = attrs.getAttributeIntValue(ns, "endSpace", mEndSpace);

			mTextShadow = attrs.getAttributeIntValue(ns, "textShadow", mTextShadow);
			mTextShadowColor = attrs.getAttributeIntValue(ns, "textShadowColor", mTextShadowColor);
		}

		mItems = new ArrayList<>();
		mNewItems = new ArrayList<>();
		// Started before the surface exists; the loop only polls because isPause is still true.
		mThread = new Thread(this);
		mThread.start();

		mSurfaceHolder = this.getHolder();
	    mSurfaceHolder.addCallback(this);
	    // A transparent format plus on-top z order lets pixels cleared by draw show what lies
	    // beneath; setBackgroundColor switches these.
	    mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		setZOrderOnTop(true);
	}

	/**
	 * Drops the last two characters as a unit and scales the number by density, so "12dp" at
	 * density 2 gives 24.0. A null, too short or non-numeric value throws inside the try and
	 * yields defValue times density.
	 */
	private float getDpValue(String value, int defValue) {
		float ret;
		try {
			ret = Float.parseFloat(value.substring(0, value.length() - 2));
			ret = ret * getResources().getDisplayMetrics().density;
		} catch (Exception e) {
			ret = defValue * getResources().getDisplayMetrics().density;
		}

		return ret;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Cached for vertical centering in draw; surfaceChanged leaves these values as they are.
		mWidth = this.getWidth();
		mHeight = this.getHeight();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Ends the run loop after its current pass; a later start sees the dead thread and spawns
		// a new one.
		stop();
	}

	private void draw() {
		Canvas canvas = null;

		try {
			// Null when no surface is available, in which case nothing is drawn; finally posts
			// only a canvas that was locked.
			canvas = mSurfaceHolder.lockCanvas();
	        if (canvas == null) {
				return;
			}

	        if (mBackgroundColor != 0) {
	        	canvas.drawColor(mBackgroundColor);
			} else {
				// CLEAR mode erases the previous frame to fully transparent pixels rather than
				// blending over it.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			if (mTextShadow > 0) {
				// Offsets equal the radius, so 3 gives a blur of 3 shifted 3 pixels right and 3
				// down.
				paint.setShadowLayer(mTextShadow, mTextShadow ,mTextShadow, mTextShadowColor);
			}

			int bmpTop;
			// startX walks right across every element of every item, each element adding its own
			// width.
			int startX = mScrollX;

			// the items are drawn twice so the scrolled-in copy follows the first one
			for (int x = 0; x < 2; x++) {
				for (ItemRec item : mItems) {
					// image
					if (item.bitmap != null) {
						// vertically centered
						bmpTop = (mHeight - item.bitmap.getHeight()) / 2;
						canvas.drawBitmap(item.bitmap, startX, bmpTop, null);
						startX += item.bitmap.getWidth() + 5;
					}

					// title
					paint.setColor(item.titleColor);
					paint.setTextSize(item.titleSize);

					String text = item.title;
					// ascent is negative, so with height 60 and ascent -24 the baseline is (60 +
					// 24) / 2 = 42, centering the text from 18 to 42.
					bmpTop = (int)((mHeight - paint.ascent()) / 2.0f);
					canvas.drawText(text, startX, bmpTop, paint);

					// A 10-pixel gap follows the title; the description and link follow with no
					// gap.
					startX = (int)(startX + paint.measureText(text) + 10.0f);

					// desc
					if (item.desc != null && item.desc.length() != 0) {
						paint.setColor(item.descColor);
						paint.setTextSize(item.descSize);

						text = item.desc;
						bmpTop = (int)((mHeight - paint.ascent()) / 2.0f);
						canvas.drawText(text, startX, bmpTop, paint);

						startX = (int)(startX + paint.measureText(text));
					}

					// link
					if (mItemLinkText != null) {
						paint.setColor(mItemLinkTextColor);
						paint.setTextSize(mItemLinkTextSize);

						text = mItemLinkText;
						bmpTop = (int)((mHeight - paint.ascent()) / 2.0f);
						canvas.drawText(text, startX, bmpTop, paint);

						startX = (int)(startX + paint.measureText(text));
					}

					// Both passes write this, so it ends at the item's right edge in the second
					// copy.
					item.width = startX;
				}
				// Only the first copy sets the wrap length, measured from the scroll offset. A first
				// copy 400 wide with mEndSpace 20 gives mTotalWidth 420.
				if (x == 0) {
					mTotalWidth = startX - mScrollX + mEndSpace;
				}

				// The end gap separates the first copy from the second one drawn right after it.
				startX += mEndSpace;
			}
		} catch (Exception e) {
			// A drawing failure is only logged, and the finally block still posts the canvas.
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public void run() {
		// Set here rather than in start, so a thread spawned after stop loops again.
		isRunning = true;

		while (isRunning) {
			if (!isPause) {
				draw();

				try {
					Thread.sleep(mSpeed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// vertical directions do not scroll
				if (mDirection == MoveDirection.RightToLeft) {
					mScrollX = mScrollX - mIncrement;
					// Once the first copy has scrolled fully past, jumping right by one copy width
					// puts the second copy where the first was. With mTotalWidth 420, -422 becomes
					// -2.
					if (mScrollX < -mTotalWidth) {
						mScrollX = mScrollX + mTotalWidth;
					}
				} else if (mDirection == MoveDirection.LeftToRight) {
					mScrollX = mScrollX + mIncrement;
					// The same wrap applied the other way: 422 becomes 2.
					if (mScrollX > mTotalWidth) {
						mScrollX = mScrollX - mTotalWidth;
					}
				} else if (mDirection == MoveDirection.TopToBottom) {

				} else if (mDirection == MoveDirection.BottomToTop) {

				}
			} else {
				try {
					// While paused, the loop polls every 100 ms so that start takes effect
					// quickly.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Consumes down, up, cancel and move so the whole gesture comes here; other actions go to the
	 * superclass.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchDown = true;
				mTouchX = (int)event.getX();
				mTouchY = (int)event.getY();
				// Stops automatic scrolling while the finger is down, so dragging alone moves the
				// content.
				pause();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mTouchDown = false;
				// Resumes scrolling even if the marquee was paused before the touch, because start
				// clears isPause unconditionally.
				start();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchDown) {
					int x = (int)event.getX();
					int y = (int)event.getY();
					// Both branches add x - mTouchX, so moving from 100 to 90 shifts the content
					// 10 pixels left, redrawn on the calling thread.
					if (x < mTouchX) {
						mScrollX = mScrollX - (mTouchX - x);
						mTouchX = x;
						draw();
					} else {
						mScrollX = mScrollX + (x - mTouchX);
						mTouchX = x;
						draw();
					}
				}
				break;
			default:
				ret = super.onTouchEvent(event);
				break;
		}

		return ret;
	}

	// properties
	public void setSpeed(int value) {
		if (mSpeed == value) {
			return;
		}
		mSpeed = value;
	}
	public int getSpeed() {
		return mSpeed;
	}

	public void setItemSpace(int value) {
		if (mItemSpace == value) {
			return;
		}
		mItemSpace = value;
		
		draw();
	}
	public int getItemSpace() {
		return mItemSpace;
	}

	/**
	 * A null value drops the link segment from each item; there is no equality check, so every
	 * call redraws.
	 */
	public void setItemLinkText(String value) {
		mItemLinkText = value;

		draw();
	}
	public String getItemLinkText() {
		return mItemLinkText;
	}

	/**
	 * Applies on the next frame drawn; there is no redraw here.
	 */
	public void setItemLinkTextColor(int value) {
		if (mItemLinkTextColor == value) {
			return;
		}
		mItemLinkTextColor = value;
	}
	public int getItemLinkTextColor() {
		return mItemLinkTextColor;
	}

	/**
	 * Taken as pixels directly, unlike the attribute value, which is scaled by density.
	 */
	public void setItemLinkTextSize(int value) {
		if (mItemLinkTextSize == value) {
			return;
		}
		mItemLinkTextSize = value;
	}
	public int getItemLinkTextSize() {
		return mItemLinkTextSize;
	}

	/**
	 * Changes the wrap length from the next draw onward.
	 */
	public void setEndSpace(int value) {
		if (mEndSpace == value) {
			return;
		}
		mEndSpace = value;
	}
	public int getEndSpace() {
		return mEndSpace;
	}

	public void setTextShadow(int value) {
		if (mTextShadow == value) {
			return;
		}
		mTextShadow = value;

		draw();
	}
	public int getTextShadow() {
		return mTextShadow;
	}

	public void setTextShadowColor(int value) {
		if (mTextShadowColor == value) {
			return;
		}
		mTextShadowColor = value;

		draw();
	}
	public int getTextShadowColor() {
		return mTextShadowColor;
	}

	/**
	 * A nonzero color is painted opaquely and the surface leaves on-top order; zero restores the
	 * transparent format and on-top order so cleared frames show through.
	 */
	public void setBackgroundColor(int value) {
		if (mBackgroundColor == value) {
			return;
		}
		mBackgroundColor = value;

		if (mBackgroundColor == 0) {
			setZOrderOnTop(true);
			mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		} else {
			setZOrderOnTop(false);
		}

		draw();
	}
	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	// new item
	public ItemRec addNew(String title) {
		return addNew(title, Color.BLACK, null);
	}
	public ItemRec addNew(String title, int titleColor) {
		return addNew(title, titleColor, null);
	}
	public ItemRec addNew(String title, Bitmap bitmap) {
		return addNew(title, Color.BLACK, bitmap);
	}
	/**
	 * Queues into mNewItems, which draw never reads; clearNewItem empties that list.
	 */
	public ItemRec addNew(String title, int titleColor, Bitmap bitmap) {
		ItemRec ir = new ItemRec();
		ir.title = title;
		ir.titleColor = titleColor;
		ir.bitmap = bitmap;
		mNewItems.add(ir);

		return ir;
	}

	public ItemRec add(String title) {
		return add(title, Color.BLACK, null);
	}
	public ItemRec add(String title, int titleColor) {
		return add(title, titleColor, null);
	}
	public ItemRec add(String title, Bitmap bitmap) {
		return add(title, Color.BLACK, bitmap);
	}
	/**
	 * Appends to the drawn list and redraws immediately on the calling thread.
	 */
	public ItemRec add(String title, int titleColor, Bitmap bitmap) {
		ItemRec ir = new ItemRec();
		ir.title = title;
		ir.titleColor = titleColor;
		ir.bitmap = bitmap;
		mItems.add(ir);
		draw();

		return ir;
	}

	/**
	 * Returns null for an out-of-range index because the exception is swallowed.
	 */
	public ItemRec getItem(int index) {
		ItemRec ir = null;
		try {
			ir = mItems.get(index);
		} catch (Exception e) {
		}

		return ir;
	}

	/**
	 * Returns false for a bad index; nothing is redrawn, so the change appears on the next frame.
	 */
	public boolean removeItem(int index) {
		boolean ret = false;

		try {
			mItems.remove(index);
			ret = true;
		} catch (Exception e) {
		}

		return ret;
	}

	public void clearNewItem() {
		mNewItems.clear();
	}
	public void clearItem() {
		mItems.clear();
	}

	public int getItemSize() {
		return mItems.size();
	}

	// control
	public void start() {
		isPause = false;
		
		if (!mThread.isAlive()) {
			mThread = new Thread(this); 
			mThread.start();
		}
	}

	/**
	 * Unlike pause, this ends the thread once its current pass completes.
	 */
	public void stop() {
		isRunning = false;
	}
	public void pause() {
		isPause = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	/**
	 * Uses the spec size in every mode, so the marquee takes whatever width the parent offers.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);

		result = specSize;
		return result;
	}

	/**
	 * One line of default-size text plus padding, doubled and capped by an AT_MOST spec, or the
	 * exact spec size, so an EXACTLY spec of 50 measures 50.
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);

		Paint textPaint = new Paint();
		textPaint.setTextSize(DEFAULT_TEXT_SIZE);
		final int ascent = (int) textPaint.ascent();

		if (specMode == View.MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// If ascent were -24 and descent 7, padding 2 + 2 would give (31 + 4) * 2 = 70.
			result = ((int) (-ascent + textPaint.descent()) + getPaddingTop() + getPaddingBottom()) * 2;
			if (specMode == View.MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Only LeftToRight and RightToLeft change mScrollX in the run loop.
	 */
	public enum MoveDirection {
		Unknown,
		LeftToRight,
		RightToLeft,
		TopToBottom,
		BottomToTop;

		/**
		 * Matching ignores case; null, "Unknown" or any other text yields RightToLeft, so Unknown
		 * is never returned.
		 */
		public static MoveDirection fromString(String value) {
			MoveDirection ret = RightToLeft;

			if ("LeftToRight".equalsIgnoreCase(value)) {
				ret = LeftToRight;
			} else if ("TopToBottom".equalsIgnoreCase(value)) {
				ret = TopToBottom;
			} else if ("BottomToTop".equalsIgnoreCase(value)) {
				ret = BottomToTop;
			}

			return ret;
		}
	}

	/**
	 * An inner class, so each record belongs to its marquee; the sizes are raw pixels, and width
	 * is written only by draw.
	 */
	public class ItemRec {
		public String title;
		public int titleSize = DEFAULT_TEXT_SIZE;
		public int titleColor = DEFAULT_TEXT_COLOR;
		public String desc;
		public int descSize = DEFAULT_TEXT_SIZE;
		public int descColor = DEFAULT_TEXT_COLOR;
		public Bitmap bitmap;
		public int background = Color.WHITE;
		private int width = 0;
	}
}
