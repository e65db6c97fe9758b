/*
 * A LinearLayout that tracks whether it lies near the screen and reports this as messages on an
 * outside Handler. It registers for scroll and global-layout callbacks on construction. The first
 * layout marks it shown if its top falls within an extended band around the screen. Each scroll
 * recomputes the state, posts VIEW_ON_SHOW or VIEW_ON_HIDE once per change, and plays a slide-up
 * animation once per return into view. It also posts VIEW_HEADER_CHECK when it straddles a line
 * just below the feed spinner. notifyScrollChange and notifyHeaderChange pass the state to the
 * DisplayChangeListener.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.talvetra.dailyaha.R;

public class MyLinearLayout extends LinearLayout implements ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener {
	
	public static final int VIEW_ON_SHOW = 1;
	public static final int VIEW_ON_HIDE = 2;
	public static final int VIEW_HEADER_CHECK= 3;
	
	/**
	 * This field is static, so setAnimationFlag turns the slide animations on or off for all
	 * instances at once.
	 */
	private static boolean mAnimationFlag = true;
	private DisplayChangeListener mListener = null;
	/**
	 * Changes only on a crossing of the band edge, so each show or hide message is sent once per
	 * transition.
	 */
	private boolean mIsShowOnScreen = false;
	/**
	 * Set when an entrance animation starts, or when the first layout already counts as shown.
	 * Cleared 500 ms after hiding, so the next return into view animates again.
	 */
	private boolean mIsAnimated = false;
	private Handler mHandler = null;
	
	/**
	 * Pixel margin beyond each screen edge within which the view still counts as on screen.
	 */
	private int extraHeight = 1500;
	private int extraWidth = 1500;
	
	public interface DisplayChangeListener {
		void onShowOnScreen(View view);
		void onHideOnScreen(View view);
		void onHeaderChange(View view);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		getViewTreeObserver().addOnScrollChangedListener(this);
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void setOnDisplayChangeListener(DisplayChangeListener listener) {
		mListener = listener;
	}
	
	public void notifyScrollChange() {
		if (mListener != null) {
			if (mIsShowOnScreen) {
				mListener.onShowOnScreen(this);
			} else {
				mListener.onHideOnScreen(this);
			}
		}
	}

	/**
	 * A listener must have been set first, because mListener is used here without a null check.
	 */
	public void notifyHeaderChange() {
			mListener.onHeaderChange(this);
	}
	
	@Override
	public void onScrollChanged() {
		int phoneHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		int phoneWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		
		// The header line sits 55 px below the spinner height, measured in screen y.
		float margin = getResources().getDimension(R.dimen.feed_spinner_height) + 55;
		// FEED header check
		if ((loc[1]+getHeight()) > margin && loc[1] < margin) {
			// Debounced: a pending check is replaced, so only the last one within 10 ms runs.
			// Example: with margin 200, top 150 and height 100, 250 > 200 and 150 < 200, so a
			// check is queued.
			if (mHandler != null) {
				mHandler.removeMessages(VIEW_HEADER_CHECK);
				Message msg = mHandler.obtainMessage(VIEW_HEADER_CHECK, this);
				mHandler.sendMessageDelayed(msg, 10);
			}
		}
		 
		// Example: on a 1920 px display the view counts as off screen when its top is below 3420
		// px or its bottom is above -1500 px. The same test applies horizontally using the width.
		if(loc[1] > (phoneHeight + extraHeight) || (loc[1]+getHeight()) < (0 - extraHeight) || 
				loc[0] > (phoneWidth + extraWidth) || (loc[0]+getWidth()) < (0 - extraWidth)) {
			if (mIsShowOnScreen) {
				if (mHandler != null) {
					// Cancels any show message for this view that has not yet been delivered.
					mHandler.removeMessages(VIEW_ON_SHOW, this);
				}
				mIsShowOnScreen = false;	
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage(VIEW_ON_HIDE, this);
					// The delay follows the top position: a top of 1630 gives (1630 % 50) * 5 =
					// 150 ms, which staggers messages from different views.
					mHandler.sendMessageDelayed(msg, (Math.abs(loc[1]) % 50) * 5);
				}
				
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mIsAnimated = false;
					}
				}, 500);
			}
			return;
		}
		
		// A top at or above the screen bottom plays the right-hand slide. A top below the screen
		// but still inside the band plays the left-hand slide.
		if (loc[1] <= phoneHeight) {
			if (!mIsAnimated) {
				mIsAnimated = true;
				animateSlideUpRight();
			}
		} else if ((loc[1]+getHeight()) >= 0) {
			if (!mIsAnimated) {
				mIsAnimated = true;
				animateSlideUpLeft();
			}
		}
		
		if (!mIsShowOnScreen) {
			mIsShowOnScreen = true;

			if (mHandler != null) {
				mHandler.removeMessages(VIEW_ON_SHOW, this);
				Message msg = mHandler.obtainMessage(VIEW_ON_SHOW, this);
				// This delay uses division, unlike the hide and layout delays. A top of 1630 gives
				// (1630 / 50) * 5 = 160 ms, so views lower down report later.
				mHandler.sendMessageDelayed(msg, (Math.abs(loc[1]) / 50) * 5);
			}
		}
	}

	protected void animateSlideUpLeft() {
		if (mAnimationFlag) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_left);
			this.startAnimation(anim);
		}
	}
	
	protected void animateSlideUpRight() {
		if (mAnimationFlag) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_right);
			this.startAnimation(anim);
		}
	}

	@Override
	public void onGlobalLayout() {
		int phoneHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		
		// Only the vertical position is tested here. A view that starts outside the band stays
		// unshown and waits for a scroll.
		if(loc[1] > (phoneHeight + extraHeight) || loc[1] < (0 - extraHeight)) {
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
			return;
		}
		
		if (!mIsShowOnScreen) {
			mIsShowOnScreen = true;
			// mIsAnimated is set without animating, so a view visible at first layout does not
			// slide in on its first scroll.
			mIsAnimated = true;
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(VIEW_ON_SHOW, this);
				ViewGroup parent = (ViewGroup) this.getParent();
				mHandler.sendMessageDelayed(msg, (Math.abs(loc[1]) % 50) * 5);
			}
			// The listener is removed only after the shown state is set. If the view is already
			// shown, the listener stays registered.
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}
	
	public boolean isShowOnScreen() {
		return mIsShowOnScreen;
	}
	
	public static void setAnimationFlag(boolean flag) {
		mAnimationFlag = flag;
	}
}
