/*
 * Extends ScrollView to pass each new scroll offset, left and top, to one optional listener after
 * the superclass has handled the change. Setting a null listener stops the callbacks.
 */
package com.talvetra.dailyaha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 自定义的ScrollView
 */
public class WidgetScrollView extends ScrollView {

	public interface OnScrollChangeListener {
		void onScrollChang(int l, int t);
	}

	public void setOnScrollChang(OnScrollChangeListener listener) {
		if (mOnScrollChangListener != listener)
			mOnScrollChangListener = listener;
	}

	private OnScrollChangeListener mOnScrollChangListener;

	public WidgetScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangListener != null)
			mOnScrollChangListener.onScrollChang(l, t);
	}

}
