/*
 * Hosts the settings screen as two tabs, Feed and News, in a FragmentTabHost and routes tile
 * messages to them. The tile registers itself as its own update listener, so TileManager messages
 * reach update while it is started. A navigation link names a tab in its first "/" segment. If
 * that tab is not current, the link is stored and the tab is switched; onTabChanged then posts the
 * link to onMessageHandler, which hands it to that tab's MyNavigatorBase fragment. Other messages
 * hide the keyboard or select a tab, and back presses go to the current tab's fragment.
 */
package com.talvetra.dailyaha.tile;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.setting.NewsSettingRoot;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.utils.WidgetHelper;

public class SettingTile extends Tile implements Tile.TileUpdateListener {
	/**
	 * tag for feed
	 */
	private static final String TAG_FEED = "Feed";
	
	/**
	 * index for feed main screen in content fragment
	 */
	private static final int TAG_FEED_INDEX = 0;
	
	/**
	 * tag for news
	 */
	private static final String TAG_NEWS = "News";
	
	/**
	 * index for news/image main screen in content fragment
	 */
	private static final int TAG_NEWS_INDEX = 1;

    private FragmentTabHost mTabHost;
    
	/**
	 * Set when a link targets a tab that is not current, and cleared once that tab is shown and
	 * the link is forwarded.
	 */
	private boolean navigator = false;	
		
	/**
	 * The pending link, read only while navigator is true.
	 */
	private String navigatorLink;
	
	private LinearLayout layoutProgress;	
	
	/**
	 * Handles ACTION_WIDGET_NAVIGATOR as a later message, after onTabChanged has returned; the
	 * fragment tagged with links[0] must already be added.
	 */
	private Handler onMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TileUpdateMessage.ACTION_WIDGET_NAVIGATOR) {
				String link = (String) msg.obj;	
				String[] links = link.split("/");				
				MyNavigatorBase feed = (MyNavigatorBase)getChildFragmentManager().findFragmentByTag(links[0]);				
				feed.navigator(WidgetHelper.createLinkStr(link));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Feed or News fragments still held by the child manager, for example after the tile is
		// recreated, are removed before the tabs are set up again.
		Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_FEED);
		Fragment fragment1 = getChildFragmentManager().findFragmentByTag(TAG_NEWS);	
		
		if(fragment!= null || fragment1 != null) {
			FragmentTransaction tr = getChildFragmentManager().beginTransaction();		
			
			if(fragment != null)
				tr.remove(fragment);
			
			if(fragment1 != null)
				tr.remove(fragment1);

			tr.commit();
		}
		
		// transfer real context state.
		View convertView = LayoutInflater.from(inflater.getContext()).inflate(R.layout.frag_setting_root, null);
		
		mTabHost = (FragmentTabHost)convertView.findViewById(android.R.id.tabhost);
        // Tab content fragments are placed in realtabcontent and managed by this tile's child
        // fragment manager.
        mTabHost.setup(inflater.getContext(), getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.line_text);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_FEED).setIndicator(createCustomTab(R.drawable.setting_feed_bt_n)), FeedSettingTile.class, null);
        // Tab widget children are indexed in addTab order, so Feed is 0 and News is 1, matching
        // the index constants.
        mTabHost.getTabWidget().getChildAt(TAG_FEED_INDEX).setBackgroundColor(Color.TRANSPARENT);
        
        mTabHost.addTab(mTabHost.newTabSpec(TAG_NEWS).setIndicator(createCustomTab(R.drawable.setting_news_bt_n)), NewsSettingRoot.class, null);
        mTabHost.getTabWidget().getChildAt(TAG_NEWS_INDEX).setBackgroundColor(Color.TRANSPARENT);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {			
			@Override
			public void onTabChanged(String tabId) {
				// This tile is its own listener, so while started it receives the ACTION_HIDE_KEYBOARD it
				// broadcasts here and hides the keyboard.
				setTabFocus(mTabHost.getCurrentTabTag());
				
				// Forwards the stored link only when the tab just shown is the one named by its
				// first segment. Example: link "News/x" while Feed is showing switches to News,
				// and this branch then posts "News/x".
				if(navigator && navigatorLink.split("/")[0].equals(tabId)) {
					navigator = false;
					onMessageHandler.sendMessage(onMessageHandler.obtainMessage(TileUpdateMessage.ACTION_WIDGET_NAVIGATOR, navigatorLink));
				}
				
				TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_HIDE_KEYBOARD);
			}			
		});
        
        // Marks the underline of the tab that is current at start, before any change event
        // arrives.
        setTabFocus(mTabHost.getCurrentTabTag());
        
        layoutProgress = (LinearLayout)convertView.findViewById(R.id.LayoutProgress);
        layoutProgress.setVisibility(View.INVISIBLE);
        ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.ProgressBar1);
        // The progress layout starts hidden, and the bar inside it is centred horizontally.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)progress.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        progress.setLayoutParams(params);
        
        setTileUpdateListener(this);
        return convertView;
	}
	
	/**
	 * Shows the selected tab's bottom_line with a fade-in and hides the other tab's with a
	 * fade-out; a tag other than Feed or News changes nothing.
	 */
	private void setTabFocus(String currentTag) {
		Animation fade_in = AnimationUtils.loadAnimation(this.getActivity().getApplicationContext(), R.anim.anim_fade_in);
		Animation fade_out = AnimationUtils.loadAnimation(this.getActivity().getApplicationContext(), R.anim.anim_fade_out);

	    ImageView feedTab = (ImageView)getTabHost().getTabWidget().getChildTabViewAt(TAG_FEED_INDEX).findViewById(R.id.bottom_line);
	    ImageView newsTab = (ImageView)getTabHost().getTabWidget().getChildTabViewAt(TAG_NEWS_INDEX).findViewById(R.id.bottom_line);
	    
	    if(currentTag.equals(TAG_FEED)) {
	    	feedTab.setVisibility(View.VISIBLE);
	    	feedTab.setAnimation(fade_in);
			newsTab.setVisibility(View.INVISIBLE);
			newsTab.setAnimation(fade_out);
	    } else if(currentTag.equals(TAG_NEWS)) {
	    	feedTab.setVisibility(View.INVISIBLE);
	    	feedTab.setAnimation(fade_out);
			newsTab.setVisibility(View.VISIBLE);
			newsTab.setAnimation(fade_in);
	    }
	}
	
	/**
	 * Each tab indicator is a custom_tab view whose icon background is the given drawable.
	 */
	private View createCustomTab(int iconId) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		icon.setBackgroundResource(iconId);

		return view;
	}
	
	public FragmentTabHost getTabHost() {		
		return mTabHost;
	}		
	
	@Override 	
	public void onStart() {  		
		super.onStart();
	}  	
	
	@Override 	
	public void onCreate(Bundle savedInstanceState) {  		
		super.onCreate(savedInstanceState);  	
	}  	
	
	@Override 	
	public void onPause() {  		
		super.onPause();  	
	}  	
	
	@Override 	
	public void onStop() {  		
		super.onStop();  	
	}  	
	
	/**
	 * Returns the current tab fragment's answer, or false when no fragment has that tag or any
	 * exception is thrown, for example when the fragment is not a MyNavigatorBase.
	 */
	public boolean onBackPressed() {  		
		boolean result = false;		
		try {  			
			String tag = getTabHost().getCurrentTabTag();  			
			MyNavigatorBase fragment = (MyNavigatorBase)getChildFragmentManager().findFragmentByTag(tag);  			
			if(fragment != null){  		
				result = fragment.onBackPressed();  			
			}  	
		}   	
		catch (Exception e) {  	
		}    		
		return result;  	
	}  	
	
	@Override 	
	public void update(Fragment fragment, TileUpdateMessage message) { 
		// links[0] is the target tab tag; a link of just "/" splits to an empty array and is
		// ignored.
		if(message.what == TileUpdateMessage.ACTION_WIDGET_NAVIGATOR_SUB) {  		
			 String link = (String) message.obj;		 
			 String[] links = link.split("/");			
			 if(links == null || links.length == 0) {			
				 return;		
			 }	  			
			String tag = getTabHost().getCurrentTabTag();  		
			// For a different tab the link is kept for onTabChanged; a first segment naming
			// neither tab sets the flag but switches no tab.
			if(!tag.equals(links[0])) {  			
				navigator = true;  			
				navigatorLink = link;  			
				if(links[0].equals(TAG_NEWS)) {  				
					getTabHost().setCurrentTab(TAG_NEWS_INDEX);  				
				} else if(links[0].equals(TAG_FEED)) {
					getTabHost().setCurrentTab(TAG_FEED_INDEX);
				}  		
			}  else {				
				// On the same tab the link goes straight to that tab's fragment, without the
				// handler.
				MyNavigatorBase feed = (MyNavigatorBase)getChildFragmentManager().findFragmentByTag(links[0]);				
				feed.navigator(WidgetHelper.createLinkStr(link));  		
			}  	
		}else if(message.what == TileUpdateMessage.ACTION_HIDE_KEYBOARD){			
			// Hides the soft keyboard for the window that holds the tab host.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  			
			imm.hideSoftInputFromWindow(getTabHost().getApplicationWindowToken(), 0);  	
			
		}else if(message.what == TileUpdateMessage.ACTION_SETTING_FEED) {
			// ACTION_SETTING_FEED and ACTION_SETTING_NEWS select the tab by index, not by tag.
			getTabHost().setCurrentTab(TAG_FEED_INDEX);
					
		}else if(message.what == TileUpdateMessage.ACTION_SETTING_NEWS) {
			getTabHost().setCurrentTab(TAG_NEWS_INDEX);
		}
	}

}
