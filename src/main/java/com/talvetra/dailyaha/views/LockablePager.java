/*
 * A ViewPager whose swiping can be switched off. While setLocked(true) is in effect, touch events
 * are neither intercepted nor handled, so dragging cannot change pages and the gesture goes to
 * children or back up the hierarchy. Unlocking restores normal ViewPager handling, and the other
 * overrides only pass through to ViewPager.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockablePager extends ViewPager {
	
	protected boolean mLocked = false;
	protected boolean mTempPass = true;
	
	public LockablePager(Context context) {
		super(context);
	}
	
	public LockablePager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false lets child views keep the gesture instead of the pager taking it over.
		if(mLocked){
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	
	public void setLocked(boolean isLock)
	{
		mLocked = isLock;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Not consuming the event means the pager never scrolls by drag while locked.
		if(mLocked){
			return false;
		}
		
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return super.getChildDrawingOrder(childCount, i);
	}
}
