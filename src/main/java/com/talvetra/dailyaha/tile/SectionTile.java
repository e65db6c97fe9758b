/*
 * Base class for tiles that show a list of news items for a selected data node. It holds the
 * current node, the news list, a scroll flag and a saved scroll offset that subclasses and their
 * listeners read and write. releaseViews tears down a view tree when the view is destroyed.
 */
package com.talvetra.dailyaha.tile;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvetra.dailyaha.views.MyLinearLayout;
import com.talvetra.dailyaha.views.MyTextView;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.util.ArrayList;
import java.util.List;

public class SectionTile extends Tile {
	public static final String KEY_TAB_ID = "key_tab_id";
	
	// the node currently selected
	protected BaseDataNode mCurrentNode = null;
	/**
	 * news to be shown
	 */
	protected List<NewsNode> mTotalNewsData = null;
	/**
	 * Read through canScroll; NewsTile sets it to true between its initial and load messages.
	 */
	protected boolean mIsScroll = false;
	protected float mScrollOffset = -1;
	
	/**
	 * The list is created here, so getAllNewsNode and addNewsNode start from a non-null list.
	 */
	public SectionTile(){
		super();
		//make sure that mTotalNewsData will never be null
		if(mTotalNewsData == null)
			mTotalNewsData = new ArrayList<NewsNode>();
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see later additions and clears.
	 */
	public List<NewsNode> getAllNewsNode() { 
		synchronized (mTotalNewsData) {
			return mTotalNewsData;
		}  			
	}  
	
  	
	public void setAllNewsNode(List<NewsNode> data) {
		synchronized (mTotalNewsData) {
			mTotalNewsData = data;
		}  	
	}  
	  	
	public void addNewsNode(NewsNode node) { 
		synchronized (mTotalNewsData) {
			mTotalNewsData.add(node);
		}   			
	}  
	
	public void clearAllNewsNode() { 
		synchronized (mTotalNewsData) {
			if(mTotalNewsData != null) {
				mTotalNewsData.clear(); 
			}  
		}  		
	}  
	
	public float getScrollOffset() {		
		return mScrollOffset;
	}
	
	public void setScrollOffset(float offset) {
		mScrollOffset = offset;
	}
	
	public boolean canScroll() {
		return mIsScroll;
	}
	
	public void setCanScroll(boolean scroll) {
		mIsScroll = scroll;
	}
	
	public void setCurrentNode(BaseDataNode node) {  		
		mCurrentNode = node;	
	}  	
	
	public BaseDataNode getCurrentNode() {	
		return mCurrentNode;  	
	}  	
	
	protected void releaseViews(ViewGroup vg) {
		// Recurses depth-first. MyLinearLayout is tested before the general ViewGroup case, so its
		// scroll and layout listeners are removed before its children are visited.
		for(int i=0; i < vg.getChildCount(); ++i) {
			View v = vg.getChildAt(i);
			if(v instanceof ImageView) {
				ImageFetcher.cancelWork((ImageView)v);				
				// Clearing the drawable's callback and then the image unlinks the drawable from
				// this view.
				Drawable d = ((ImageView)v).getDrawable();
				if(d != null)
					d.setCallback(null);
				((ImageView)v).setImageDrawable(null);
			}
			else if(v instanceof MyTextView) {
				//remove Layout change listener in MyTextView
				((MyTextView)v).setText("");
				v.getViewTreeObserver().removeGlobalOnLayoutListener((MyTextView)v);
			}
			else if(v instanceof MyLinearLayout) {
				v.getViewTreeObserver().removeOnScrollChangedListener((MyLinearLayout)v);
				v.getViewTreeObserver().removeGlobalOnLayoutListener((MyLinearLayout)v);
				releaseViews((MyLinearLayout)v);
			}
			else if(v instanceof ViewGroup) {
				releaseViews((ViewGroup)v);
			}
		}
	}
}
