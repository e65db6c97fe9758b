/*
 * Contract for scroll views that report integer scroll-state codes to a listener.
 */
package com.talvetra.dailyaha.views;

public interface IScrollChangedScrollView {
	public interface ScrollStatusListener {
		void onScrollStateChange(int message); 
	}
	
	void setOnScrollStateChange(ScrollStatusListener listener);
}
