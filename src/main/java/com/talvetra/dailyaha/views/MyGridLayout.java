/*
 * A GridLayout that plays a slide-up entrance animation once it comes within the screen height. As
 * a global-layout listener it animates and then unregisters. As a scroll listener it animates only
 * if its top lands in the lowest fifth of the screen, and it unregisters as soon as its top is on
 * screen. The constructor registers neither listener. On older platforms, MyHorizontalScrollView
 * calls onScrollChanged on such children directly.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;

import com.talvetra.dailyaha.R;

public class MyGridLayout extends GridLayout implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
	
	public MyGridLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setLayoutObserver() {
	}
	
	@Override
	public void onGlobalLayout() {
		// Compares the view's top edge, in screen pixels, with the display height. A top at or
		// above the bottom edge counts as visible.
		int phoneHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		if(loc[1] <= phoneHeight)
		{
			// Unregistering before animating stops later layout passes from starting the animation
			// again.
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_left);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// The alpha and offset set here are put back in onAnimationEnd, so the grid
					// ends fully opaque in its normal place.
					setAlpha(0);
					setTranslationY(100);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					setAlpha(1);
					setTranslationY(0);
				}
			});
			startAnimation(anim);
		}
	}
	
	@Override
	public void onScrollChanged() {
		int phoneHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		if(loc[1] <= phoneHeight)
		{
			// Example: on a 1920 px display, a top above 1536 px (0.8 × 1920) is already well in
			// view, so the listener is dropped without animating. A top from 1536 to 1920 plays
			// the animation.
			if(loc[1] < phoneHeight * 0.8)
			{
				getViewTreeObserver().removeOnScrollChangedListener(this);
				
			} else {
				// The listener is removed on both branches, so this runs at most once per
				// registration.
				getViewTreeObserver().removeOnScrollChangedListener(this);
				
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_left);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						setTranslationY(100);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						setTranslationY(0);
					}
				});
				startAnimation(anim);
			}
		}
	}
}
