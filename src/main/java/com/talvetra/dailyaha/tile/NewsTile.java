/*
 * Shows a news feed tile with a header bar and keeps a back history of the nodes viewed before, so
 * the home icon can return to them. onCreateView wires the header buttons and starts at
 * FeedManager's My Contents node. onActivityCreated then sends the initial and load messages to a
 * NewsUpdateListener, which does the actual loading. setCurrentNode pushes the node being left
 * together with its scroll position, reloadData(true) pops it back, and checkStackStatus repaints
 * the header to match the history and current node before each reload. The history and the news
 * list are cleared when the view is destroyed.
 */
package com.talvetra.dailyaha.tile;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.listener.NewsUpdateListener;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.tile.news.tasks.AddFeedAsyncTaskItem;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.SearchChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import java.lang.ref.WeakReference;
import java.util.EmptyStackException;
import java.util.Stack;

public class NewsTile extends SectionTile{	
	/**
	 * Back history, newest on top: each entry holds a weak reference to a node that was left and
	 * the scroll Y it had at that moment.
	 */
	private Stack<RecordNode> mStack = null;
	private ImageView mAddBtn = null;
	private ImageView mHomeBtn = null;
	private FrameLayout mActionBar = null;
	private View mDivider = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root gets no layout parameters from container.
		View localView = inflater.inflate(R.layout.tile_news, null);	
		// The listener must be a NewsUpdateListener, because reloadData, loadData, reloadTopNews
		// and onResume all cast mListener to that type.
		setTileUpdateListener(new NewsUpdateListener());	
		
		mStack = new Stack<RecordNode>();
		mActionBar = (FrameLayout) localView.findViewById(R.id.news_bar);
		mDivider = localView.findViewById(R.id.divider);
		mDivider.bringToFront();
		//Home Icon on click listener
		mHomeBtn = (ImageView) localView.findViewById(R.id.feed_icon);
		mHomeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With history, the home icon goes back one node; with none, it opens the drawer
				// on the start side.
				if(!isStackEmpty())
					reloadData(true);
				else
					((DrawerLayout)getActivity().findViewById(R.id.drawer)).openDrawer(Gravity.START);
			}
		});
		
		TextView header = (TextView) localView.findViewById(R.id.feedTitle);
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The title text acts exactly like the home icon.
				if(!isStackEmpty())
					reloadData(true);
				else
					((DrawerLayout)getActivity().findViewById(R.id.drawer)).openDrawer(Gravity.START);
			}
		});
		
		//Add Icon on click listener
		mAddBtn = (ImageView) localView.findViewById(R.id.imageView2);
		mAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Only a channel can be subscribed; for any other node checkStackStatus shows the
				// settings icon here, and the click opens the drawer on the end side.
				if(mCurrentNode instanceof ChannelNode) {
					ChannelNode channelNode = (ChannelNode)getCurrentNode();	
					channelNode.setPubDate(0L);
					AddFeedAsyncTaskItem task = new AddFeedAsyncTaskItem(v.getContext(), 
							new AddFeedAsyncTaskItem.OnAddFeedComplete() {
						@Override
						public void onComplete() {								
							// Once the feed is added, other tiles get ACTION_ADD_FEED, the button
							// hides because the channel is now subscribed, and reloadData
							// refreshes the header and the news.
							TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_ADD_FEED);
							mAddBtn.setVisibility(View.INVISIBLE);
							reloadData();
						}			
					});					
					// Runs on TileManager's refresh-news executor rather than AsyncTask's default
					// one.
					task.executeOnExecutor(TileManager.getInstance().getExecutor(TileManager.EXECUTOR_REFRESH_NEWS),							
							(ChannelNode)getCurrentNode());
				}
				else {
					((DrawerLayout)getActivity().findViewById(R.id.drawer)).openDrawer(Gravity.END);
				}
			}
		});
		
		// Starts at the same node that onActivityCreated asks the listener to load.
		mCurrentNode = FeedManager.getInstance().getMyContentsNode();
		return localView;
	}
	
	@Override 	
	public void onCreate(Bundle savedInstanceState) {  		
		super.onCreate(savedInstanceState);	 		
		if(savedInstanceState != null) {
			// Only the scroll offset is restored, read from the "scroll" key, with 0 when the key
			// is missing.
			float offset = savedInstanceState.getFloat("scroll", 0);
			mScrollOffset = offset;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);					
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 	
        super.onActivityCreated(savedInstanceState);  		
        // mIsScroll is set between the two messages, so ACTION_NEWS_INITIAL is handled with it still false and
        // ACTION_NEWS_LOAD with it true.
        TileUpdateMessage message = new TileUpdateMessage();  		
        message.what = TileUpdateMessage.ACTION_NEWS_INITIAL;  	
        mListener.update(this,message);  			
        mIsScroll = true;  		
        message = new TileUpdateMessage();  		
        message.what = TileUpdateMessage.ACTION_NEWS_LOAD;  		
        message.obj = FeedManager.getInstance().getMyContentsNode();  		
        mListener.update(this, message);  	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}  	
	
	@Override
	public void onHiddenChanged(boolean hide) {
		super.onHiddenChanged(hide);
	} 	
	
	@Override
	public void onResume() {  		
		super.onResume();
		((NewsUpdateListener)mListener).hideProgress();
	}  	
	
	@Override
	public void onStop() {  
		super.onStop();  		
	}  	
	
	@Override
	public void onDestroyView() {
		// The listener gets ACTION_NEWS_CANCEL_TASK while the views still exist, before they are released and the
		// news list is cleared.
		TileUpdateMessage message = new TileUpdateMessage();
		message.what = TileUpdateMessage.ACTION_NEWS_CANCEL_TASK;
		mListener.update(this,message);	
		
		// Walks the tile's view tree to cancel image loads and detach listeners; getView() still
		// returns the tree here because super.onDestroyView runs last.
		releaseViews((ViewGroup)this.getView());
		
		mStack.clear();
		clearAllNewsNode();
		
		super.onDestroyView();
	}
		
	/**
	 * A weak reference lets a node be collected while it sits in the history; reloadData(true)
	 * then returns false instead of going back to it.
	 */
	private class RecordNode {
		public WeakReference<BaseDataNode> nodeRef = null;
		public float scrollOffset = -1.0f;
				
		public RecordNode(BaseDataNode node, float offset) {
			nodeRef = new WeakReference<BaseDataNode>(node);
			scrollOffset = offset;
		}
	}
	
	public void setCurrentNode(BaseDataNode node) {  
		// Pushes only when the node actually changes, so choosing the current node again adds no
		// history. Example: My Contents, then channel A, then channel B leaves two entries, and
		// back from B returns to A at A's saved scroll Y.
		if(getCurrentNode() != node) {  	
			ScrollView scrollview = (ScrollView)getView().findViewById(R.id.myScrollView1);
			// Reads the scroll position from myScrollView1, so the view must already exist.
			RecordNode RecordNode = new RecordNode(getCurrentNode(), scrollview.getScrollY());  			
			mStack.push(RecordNode);  			
			// A TagNode with this id drops all history, including the entry just pushed, so the
			// home icon then opens the drawer.
			if(mStack!=null && (node instanceof TagNode)) {  				
				if(node.getId() == -255) {  					
					mStack.clear();  				
				}  			
			}  		
		}  		
		super.setCurrentNode(node);  	
	}  	
	
	public void reloadData() {
		// checkStackStatus runs before the listener, so the header matches the new node and
		// history before the news reloads.
		checkStackStatus();
		((NewsUpdateListener)mListener).updateNewsTile();
	}
	
	public void loadData() {
		checkStackStatus();
		((NewsUpdateListener)mListener).feedChange();
	}
	
	public void reloadTopNews() {
		((NewsUpdateListener)mListener).reloadTopNews();
	}
	
	/**
	 * With popFeed, the stack must not be empty; both click listeners check isStackEmpty before
	 * calling. Returns false only when the popped node has been collected, and in that case the
	 * current node and offset stay unchanged while the entry is still gone.
	 */
	public boolean reloadData(boolean popFeed) {
		boolean result = true;
		if(popFeed) {
			NewsTile.RecordNode record = popNode();
			BaseDataNode node = record.nodeRef.get();
			if(node != null) {
				mScrollOffset = record.scrollOffset;
				mCurrentNode = node;
				// A tag node is never returned to directly; the My Contents node is shown in its
				// place.
				if (mCurrentNode instanceof TagNode)
					mCurrentNode = FeedManager.getInstance().getMyContentsNode();
				reloadData();
			}
			else
				result = false;			
		}
		else
			reloadData();
		
		return result;				
	}
	
	public boolean isStackEmpty() {
		return (mStack==null || mStack.size()==0);
	}
	
	/**
	 * Returns null instead of throwing when the stack is empty or was never created.
	 */
	protected NewsTile.RecordNode popNode() {
		NewsTile.RecordNode node = null;	
		if(mStack != null) {
			try {		
				node = mStack.pop();	
			} catch(EmptyStackException e) {		
				node = null;		
			}  		
		}  			
		return node;	
	}
	
	public void checkStackStatus() {
		// The home icon shows a back arrow while history exists and the drawer icon otherwise.
		if (mStack != null && mStack.size() != 0) {
			mHomeBtn.setImageResource(R.drawable.back_bt_n);
		} else {
			mHomeBtn.setImageResource(R.drawable.ic_drawer_am);
		}
				
		TextView title = (TextView)this.getView().findViewById(R.id.feedTitle);
		ImageView img = (ImageView)this.getView().findViewById(R.id.feedImage);
		
		// Channel view: white bar, visible divider, a text title in place of the header image.
		if(mCurrentNode instanceof ChannelNode) {
			mActionBar.setBackgroundResource(R.drawable.background_w);
			mDivider.setVisibility(View.VISIBLE);
			mDivider.bringToFront();
			
			String titleStr = mCurrentNode.getTitle();
			if(mCurrentNode instanceof SearchChannelNode) {
				// Example: a search channel titled "tech" shows the search label followed by
				// ":tech".
				titleStr = this.getString(R.string.IDS_SEARCH_TITLE) + ":" + titleStr;
			}
			title.setText(titleStr);
			title.setVisibility(View.VISIBLE);
			img.setVisibility(View.GONE);
			
			// Add is offered only for a channel that is not yet subscribed, is not the saved-items
			// feed and has at least one child item.
			if(FeedManager.getInstance().isSubscriped(((ChannelNode)mCurrentNode).getXmlUrl()) 
					|| mCurrentNode.getId() == FeedManager.FEED_SAVED_ID || ((ChannelNode)mCurrentNode).getChildrenCount() <= 0) {
				mAddBtn.setVisibility(View.INVISIBLE);
			} else {
				mAddBtn.setVisibility(View.VISIBLE);
				mAddBtn.setImageResource(R.drawable.m_plus);
			}
		} else { 
			mActionBar.setBackgroundResource(R.drawable.bg_main_header_normal);
			mDivider.setVisibility(View.INVISIBLE);
				
			title.setText("");
			title.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);
			
			// For any non-channel node the add button becomes the settings button.
			mAddBtn.setVisibility(View.VISIBLE);
			mAddBtn.setImageResource(R.drawable.btn_setting_selector);
		}			
	}
}
