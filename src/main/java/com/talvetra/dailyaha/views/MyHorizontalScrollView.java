/*
 * A HorizontalScrollView that tells one listener when scrolling starts and stops. A touch down, or
 * a scroll of more than 10 px, reports STATUS_FLING and restarts a 200 ms handler check. Each
 * check compares the scroll position with lastX and either reports STATUS_IDLE or polls again, so
 * idle is sent only after the position stays still for a whole interval. Before Jelly Bean it also
 * forwards scroll changes to descendants that implement OnScrollChangedListener.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import com.talvetra.utils.Utils;

public class MyHorizontalScrollView extends HorizontalScrollView implements IScrollChangedScrollView {
	public static final int STATUS_IDLE = 33;
	public static final int STATUS_FLING = 34;
	
	/**
	 * Private message code that tags only this view's idle checks in mHandler.
	 */
	private int touchEventId = -9983761;
	/**
	 * Scroll X at the last report or check. Both the 10 px test and the idle test compare against
	 * it.
	 */
	private int lastX = 0;
	private int mStatus = STATUS_IDLE;
	private boolean mTempLock = false;
	
	private ScrollStatusListener mListener = null;
	private Handler mHandler = new Handler(){		
		@Override
		public void handleMessage(Message msg) { 
			if (msg.what == touchEventId) {
				// Drops any duplicate queued checks so only one polling chain runs.
				mHandler.removeMessages(touchEventId);
				
				// Example: if scroll X was 300 at the previous check and is still 300, scrolling
				// counts as stopped. If it is now 340, 340 is stored and another check is queued.
				if (lastX == getScrollX()) {
					handleStop();					
				} else {
					lastX = MyHorizontalScrollView.this.getScrollX();
					mHandler.sendMessageDelayed(mHandler.obtainMessage(touchEventId), 200);
				}
			}
		}
	};

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setSmoothScrollingEnabled(true);
	}
	
	@Override
	public void setOnScrollStateChange(ScrollStatusListener listener) {
		mListener = listener;
	}
	
	private void invokeOnScrollChanged(ViewGroup group){
		// below API 16 the children are notified by hand
		if(!Utils.hasJellyBean()){
			// Recurses into nested groups but stops at a child that is itself a listener, so that
			// child's descendants are not visited.
			for (int i=0; i<group.getChildCount() ;++i) {
				View v = group.getChildAt(i);
				if (v instanceof ViewTreeObserver.OnScrollChangedListener) {
					((ViewTreeObserver.OnScrollChangedListener) v).onScrollChanged();
				} else if (v instanceof ViewGroup){
					invokeOnScrollChanged((ViewGroup) v);
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mStatus = STATUS_FLING;
			if (mListener != null) {
				mListener.onScrollStateChange(mStatus);
			}
			// Restarting the timer means idle is reported no sooner than 200 ms after the last
			// touch down or scroll step.
			mHandler.removeMessages(touchEventId);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(touchEventId), 200);
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Moves of 10 px or less from lastX are ignored, which limits listener calls and child
		// notifications.
		if (Math.abs(lastX - getScrollX()) > 10) {
			lastX = getScrollX();
			mStatus = STATUS_FLING;
			if (mListener != null) {
				mListener.onScrollStateChange(mStatus);
			}

			// Assumes the only child is a ViewGroup whose first child is also a ViewGroup. The
			// notification walk starts at that inner group.
			ViewGroup g = ((ViewGroup)((ViewGroup) this.getChildAt(0)).getChildAt(0));
			invokeOnScrollChanged(g);

			mHandler.removeMessages(touchEventId);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(touchEventId), 200);
		}
	}

	private void handleStop() {
		mStatus = STATUS_IDLE;
		if (mListener != null) {
			mListener.onScrollStateChange(mStatus);
		}
		if(mTempLock){
			mTempLock = false;
		}
	}
}
