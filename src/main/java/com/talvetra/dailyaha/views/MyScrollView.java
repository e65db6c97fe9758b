/*
 * Scroll view that reports fling and idle states to a ScrollStatusListener. A touch down, or a
 * scroll change of more than 3 pixels, marks the view as flinging and posts a poll message 200 ms
 * ahead. Each poll compares getScrollY with lastY: a change reposts the poll, and no change calls
 * handleStop, which reports idle. Before Jelly Bean, scroll changes are also pushed by hand to
 * nested children that implement OnScrollChangedListener.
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
import android.widget.LinearLayout;

import com.talvetra.utils.Utils;

/**
 * Scroll view with scroll change listener
 * <p/>
 * onScrollChange is supplied
 */
public class MyScrollView extends PullDownScrollView implements IScrollChangedScrollView {
    public static final int OVERSCROLL_TOP = 0x11;
    public static final int OVERSCROLL_BOTTOM = 0x12;

    public static final int STATUS_IDLE = 0x21;
    public static final int STATUS_FLING = 0x22;

    private static final int ACTION_UNLOCK_OVERSCROLL = 5;


    /**
     * Used only as the message 'what' value, so poll messages can be told apart from other
     * messages on mHandler.
     */
    private int touchEventId = -9983761;// Give a random value to the touch event.
    private int lastY = 0;// Record last scroll position so that we can judge the scroll status.
    private int mStatus = STATUS_IDLE;// Changed by scrollChanged
    private boolean mTempLock = false;
    private ScrollStatusListener mListener = null;

    /**
     * Example: at one tick lastY is 480 and scrollY is 500, so lastY becomes 500 and the poll is
     * reposted. At the next tick both are 500, so the scroll is treated as stopped.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == touchEventId) {
                mHandler.removeMessages(touchEventId);
                if (lastY == getScrollY()) {
                    // Scroll stop
                    handleStop();
                } else {
                    // Scrolling
                    lastY = getScrollY();
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(touchEventId), 200);
                }
            } else {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        }
    };

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSmoothScrollingEnabled(true);
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * A touch down marks the view as scrolling and starts polling for the stop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mStatus = STATUS_FLING;
            if (mListener != null) {
                mListener.onScrollStateChange(mStatus);
            }
            // Pending polls are removed before a new one is posted, so only one poll chain runs at
            // a time.
            mHandler.removeMessages(touchEventId);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(touchEventId), 200);
        }


        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setOnScrollStateChange(ScrollStatusListener l) {
        this.mListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
        // Only moves of more than 3 pixels change the scroll status.
        if (Math.abs(lastY - getScrollY()) > 3) {
            // Updating lastY here makes the next poll see no change only if the view is still.
            // Example: with lastY 100, a scrollY of 102 (difference 2) is ignored, and 104
            // (difference 4) counts as a move.
            lastY = getScrollY();
            mStatus = STATUS_FLING;
            if (mListener != null) {
                mListener.onScrollStateChange(mStatus);
            }
            // The casts require the first child and its first child to be ViewGroups; the search
            // for listeners starts from that inner group.
            ViewGroup root = (ViewGroup) getChildAt(0);
            ViewGroup papa = (ViewGroup) root.getChildAt(0);
            invokeOnScrollChanged(papa);
            mHandler.removeMessages(touchEventId);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(touchEventId), 200);
        }

    }

    /**
     * On pre-jellybean devices, forwards the scroll change to child scroll listeners.
     */
    private void invokeOnScrollChanged(ViewGroup vg) {

        // Recursion goes only into ViewGroups that are not listeners themselves. On Jelly Bean and
        // later the method does nothing.
        if (!Utils.hasJellyBean()) {
            for (int i = 0; i < vg.getChildCount(); i++) {

                View child = vg.getChildAt(i);
                if (child instanceof ViewTreeObserver.OnScrollChangedListener) {
                    ((ViewTreeObserver.OnScrollChangedListener) child).onScrollChanged();
                } else if (child instanceof ViewGroup) {
                    invokeOnScrollChanged((ViewGroup) child);
                }
            }
        }
    }

    private void handleStop() {
        mStatus = STATUS_IDLE;
        if (mListener != null) {
            mListener.onScrollStateChange(mStatus);
        }
        // Release the temporary lock.
        if (mTempLock) {
            mTempLock = false;
        }
    }

}
