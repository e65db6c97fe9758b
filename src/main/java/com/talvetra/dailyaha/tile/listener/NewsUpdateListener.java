/*
 * Drives one news tile's screen from TileUpdateMessage actions. update() routes each action to
 * helpers that start background tasks or change blocks inside the tile's scroll view. The fields
 * mTile, mScrollView, headView, mFetcher and mHandler are filled by initialize() and are then read
 * by almost every other path. Loading, layout and top-news work each run as a single AsyncTask
 * kept in a field, and a new task cancels the old one before it starts on the shared layout
 * executor. The same object also listens to the scroll view for pull-to-refresh, scroll state and
 * over-scroll, animates the pull-down header, and pauses image loading while the list flings. The
 * static idle flag, guarded by idleObj, lets other threads wait until scrolling stops.
 */
package com.talvetra.dailyaha.tile.listener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.social.facebook.FacebookClient;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.social.facebook.FacebookParser;
import com.talvetra.dailyaha.tile.NewsTile;
import com.talvetra.dailyaha.tile.SectionTile;
import com.talvetra.dailyaha.tile.Tile;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.item.listener.OnNewsHeaderClickListener;
import com.talvetra.dailyaha.tile.news.item.listener.OnNewsItemClickListener;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.tile.news.tasks.ExtractNewsTaskItem;
import com.talvetra.dailyaha.tile.news.tasks.LayoutNewsAsyncTask;
import com.talvetra.dailyaha.tile.news.tasks.LayoutTopNewAsyncTask;
import com.talvetra.dailyaha.tile.news.tasks.LoadingFeedsAsyncTask;
import com.talvetra.dailyaha.tile.news.tasks.PrelaodNewsTaskItem;
import com.talvetra.dailyaha.views.IScrollChangedScrollView;
import com.talvetra.dailyaha.views.MyLinearLayout;
import com.talvetra.dailyaha.views.MyScrollView;
import com.talvetra.dailyaha.views.MyTextView;
import com.talvetra.dailyaha.views.PullDownScrollView;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.RefNewsNode;
import com.talvetra.utils.parser.model.SearchChannelNode;
import com.talvetra.utils.parser.model.TagNode;
import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Many paths cast mTile to NewsTile and others to SectionTile, so the fragment given to initialize
 * must be both. The hosting activity must be a MainActivity for the progress and force-update
 * calls.
 */
public class NewsUpdateListener implements  Tile.TileUpdateListener, 
		PullDownScrollView.OnRefreshListener, MyLinearLayout.DisplayChangeListener, 
		AdapterView.OnItemSelectedListener, IScrollChangedScrollView.ScrollStatusListener,
		PullDownScrollView.OverScrollStateChangeListener {
	/**
	 * GFS_FINISH is handled by MyHandler (mHandler). FEED_CHANGED and FEED_NEWS_SHOW_DESC are
	 * handled by OnMessageHandler.
	 */
	public static final int GFS_FINISH = 0x1020;
	public static final int FEED_CHANGED = 0x1021;
	public static final int FEED_NEWS_SHOW_DESC = 0x1022;
	/**
	 * Null until initialize runs. getHandler hands it out so views can post VIEW_ON_SHOW,
	 * VIEW_ON_HIDE, VIEW_HEADER_CHECK and GFS_FINISH to MyHandler.
	 */
	private Handler mHandler = null;
	private MyScrollView mScrollView = null;
	private ImageFetcher mFetcher = null;
	/**
	 * Each of the three task fields holds only the latest task of its kind. Starting a new one
	 * first cancels the previous one if it is still live.
	 */
	private LoadingFeedsAsyncTask mLoadingTask = null;
	private LayoutNewsAsyncTask mLayoutTask = null;
	private LayoutTopNewAsyncTask mLayoutTopTask = null;
	private LinearLayout headView;
	private SectionTile mTile = null;
	/**
	 * Id of a news item to open automatically after the next ACTION_NEWS_LOAD_DONE. -1 means there
	 * is nothing to open.
	 */
	private int mNavigationId = -1;
	/**
	 * Static, so it is shared by every instance and thread. It is false while the scroll view
	 * flings. Reads and writes hold idleObj, which is also the monitor that waiting threads block
	 * on.
	 */
	private static boolean isIdle = true;
	private static Object idleObj = new Object();
    
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that creates this object, and messages run there.
	 */
	private Handler OnMessageHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == FEED_CHANGED) {
				try {
					// Lays the current node out again at the saved scroll offset, then blocks
					// scrolling through setCanScroll(false). Any exception from the casts or the
					// layout call is swallowed, and the view stays as it was.
					BaseDataNode node = ((NewsTile)mTile).getCurrentNode();
					layoutNews(node, mTile.getScrollOffset(), true);
					mTile.setCanScroll(false);
				} catch (Exception e) {
					 
				}
			}
			else if (msg.what == FEED_NEWS_SHOW_DESC) {
				// msg.obj must be a MyTextView, because it is registered as its own global layout
				// listener. arg1 == 1 shows it; any other value makes it INVISIBLE, so it keeps
				// its space.
				TextView tv = (TextView)msg.obj;
				tv.getViewTreeObserver().addOnGlobalLayoutListener((MyTextView)tv);
				tv.setVisibility((msg.arg1 == 1 ? View.VISIBLE : View.INVISIBLE));
			}

		}
	};
	
	@Override
	public void update(Fragment fr, TileUpdateMessage message) {
		// Dispatches on message.what. Actions with no case here fall to default and are ignored.
		switch (message.what) {
		case TileUpdateMessage.ACTION_NEWS_REFRESH_START:
			// arg1 carries the feed id, which is looked up through FeedManager.getFeedbyId.
			onStartRefreshFeed(message.arg1);
			break;
			
		case TileUpdateMessage.ACTION_NEWS_REFRESH_DONE:
			// message.obj must be non-null. Its string form is parsed by Boolean.valueOf, so only
			// "true" in any letter case gives true.
			onEndRefreshFeed(message.arg1, Boolean.valueOf(message.obj.toString()));
			break;
			
		case TileUpdateMessage.ACTION_NEWS_REFRESH_PREPARE:
			onPreRefreshFeed();
			break;
			
		case TileUpdateMessage.ACTION_NEWS_INITIAL:
			initialize(fr);
			break;

		case TileUpdateMessage.ACTION_NEWS_LOAD: {
			BaseDataNode data;
			data = (BaseDataNode)message.obj;
			// Nodes with type above FACEBOOK_TYPE need a Facebook login. If the user is not logged in,
			// handling stops here, and FbLoginCompleteListener replays ACTION_NEWS_LOAD with only the node
			// once login completes.
			if (data != null && data.getType() > FacebookDef.FACEBOOK_TYPE) {
				boolean isFbLogin = FacebookClient.getInstance().isLogin();
				if (!isFbLogin) {
					FacebookClient.getInstance().setOnLoginCompleteListener(getFbLoginCompleteListener(data));
					FacebookClient.getInstance().login();
					break;
				}
			}
			// arg1 is kept as the navigation target only when it is zero or more and the extra
			// "ArticleNavigation" is true. Otherwise any pending target is cleared. message.extra
			// is read without a null check.
			int navigationId = message.arg1;
			boolean isNavigation = message.extra.getBoolean("ArticleNavigation", false);
			if (navigationId >= 0 && isNavigation) {
				mNavigationId = navigationId;	
			} else {
				mNavigationId = -1;
			}
			if (data != null) {
				NewsTile tile = (NewsTile)fr;
				tile.setCurrentNode(data);
				// The tracked screen name is SectionPage/ for a ChannelNode and HomeScreen/ for
				// anything else.
				String screenName = "HomeScreen/";
				if (data instanceof TagNode) {
					screenName = "HomeScreen/";
				}
				else if (data instanceof ChannelNode) {
					screenName = "SectionPage/";
				}
				
				TrackingUtils.sendScreenView(mTile.getActivity(), screenName);
			}
			((NewsTile)mTile).checkStackStatus();
			updateNewsTile();
			break;
		}
			
		case TileUpdateMessage.ACTION_NEWS_UPDATE_VIEW:
			if (mScrollView != null) {
				// Ends any pull-to-refresh animation before the reload starts.
				mScrollView.onRefreshComplete();
			}
			updateNewsTile();
			break;
			
		case TileUpdateMessage.ACTION_NEWS_CANCEL_TASK:
			// Only the loading and layout tasks are cancelled here. mLayoutTopTask is left
			// running.
			if (mLoadingTask != null && !mLoadingTask.isCancelled()) {
 				mLoadingTask.cancel(true);
 			}
 			if (mLayoutTask != null && !mLayoutTask.isCancelled()) {
 				mLayoutTask.cancel(true);
 			}
			break;
			
		case TileUpdateMessage.ACTION_NEWS_IMPORT_FEED_DONE:
			updateNewsTile();
			break;

		case TileUpdateMessage.ACTION_NEWS_NO_DATA:
			mScrollView.onRefreshComplete();
			if (mScrollView != null) {
				mScrollView.onRefreshComplete();
			}
			break;
			
		case TileUpdateMessage.ACTION_DRAWER_CLOSED:
			if (mScrollView != null && !mScrollView.isRefreshing()) {
				mScrollView.onRefreshComplete();
			}
			if (mScrollView.getScrollY() == 0) {
				mScrollView.scrollTo(0, 1);
			}
			// falls through to refresh the header's new-item icon
		case TileUpdateMessage.ACTION_RECORD_FEED_STATUS: {
			// The sticky list header carries its ChannelNode as its tag, set in onHeaderChange.
			// Its new-item icon changes only when message.obj is the same feed, matched by XML
			// URL, and the header is not the saved feed. For ACTION_DRAWER_CLOSED, message.obj
			// must also be a ChannelNode or null.
			View header = mTile.getView().findViewById(R.id.page_list_header);
			if (header != null && header.getTag() != null) {
				ChannelNode channel = (ChannelNode)header.getTag();
				ChannelNode uChannel = (ChannelNode)message.obj;
				if (channel.getId() != FeedManager.FEED_SAVED_ID) {
					if (uChannel != null && channel.getXmlUrl().equals(uChannel.getXmlUrl())) {
						ImageView newIcon = (ImageView)mTile.getView().findViewById(R.id.new_icon);
						if (newIcon != null) {
							if (FeedManager.getInstance().getFeedStatus(channel)) {
								newIcon.setVisibility(View.VISIBLE);
							}
							else {
								newIcon.setVisibility(View.INVISIBLE);
							}
						}
	    			}
				}
    		}
			break;
		}
			
		case TileUpdateMessage.ACTION_NEWS_SAVED_CHANGE:
            // -254 is the same node type that ACTION_NEWS_LOAD_DONE treats as a search page.
            if (mTile.getCurrentNode().getId() == FeedManager.FEED_SAVED_VIDEO_ID || mTile.getCurrentNode().getType() == -254) {
    			((MainActivity)mTile.getActivity()).setForceupdate();    					
        	}
			break;
			
		case TileUpdateMessage.ACTION_NEWS_CHECK_STATUS: {
			// A finished refresh animation is closed first. Then the shown feed's has-new flag is
			// cleared, recorded and reloaded, but only when FeedManager still reports new items.
			// The saved feed is checked directly. Other nodes first need the incoming-news flag,
			// which is cleared before the per-type check.
			if (mScrollView.isRefreshing()) {
				mScrollView.onRefreshComplete();
			}
			BaseDataNode dataNode = mTile.getCurrentNode();
			if (dataNode.getId() == FeedManager.FEED_SAVED_ID) {
				ChannelNode channelNode = (ChannelNode)dataNode;
				if (FeedManager.getInstance().getFeedStatus(channelNode)) {
					channelNode.setHasNew(false);
					FeedManager.getInstance().recordFeedStatus(channelNode);
					updateNewsTile();
				}
			}
			else if (FeedManager.getInstance().isHasImconingNews()) {
				FeedManager.getInstance().recordHasImcomingNews(false);  // remove the icon
				if (dataNode instanceof TagNode) {  // for tag(topic)
					updateNewsTile();
				}
				else if (dataNode instanceof ChannelNode) {  // for subscribed channel
					ChannelNode channelNode = (ChannelNode)dataNode;
					if (FeedManager.getInstance().isSubscriped(channelNode.getXmlUrl())) {
						if (FeedManager.getInstance().getFeedStatus(channelNode)) {
							channelNode.setHasNew(false);
							FeedManager.getInstance().recordFeedStatus(channelNode);
							updateNewsTile();
						}
					}
				}
			}
			break;
		}
			
		case TileUpdateMessage.ACTION_NEWS_ITEM_READ:
			// Items are not marked read while a saved feed or saved-video feed is shown, or while
			// the tile is detached from its activity.
			if (mTile.getActivity() != null && mTile.getCurrentNode().getId() != FeedManager.FEED_SAVED_ID && 
					mTile.getCurrentNode().getId() != FeedManager.FEED_SAVED_VIDEO_ID) {
				final NewsNode node = (NewsNode)message.obj;
				node.setIsRead(true);
				// The read flag is stored in the subscribed-news table. The top-news area is laid
				// out again only if this node appears in it.
				DBAccess.updateNews(mTile.getActivity(), NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, node);
				if (FeedManager.getInstance().isInTopNews(node))
					reloadTopNews();
				
				ViewGroup vg = mScrollView.getContentLayout();
				if (vg == null)
					break;
				int count = vg.getChildCount();
				// Each top-level child is searched for the item's block: first with
				// findViewWithTag, which compares tags with equals, then through NewsLayoutHelper.
				// The first block found gets its read styling on the UI thread, and the loop
				// stops.
				for (int i = 0; i < count; i++) {
					ViewGroup child = (ViewGroup)vg.getChildAt(i);
					View block = child.findViewWithTag(message.obj);
					if (block == null) {
						block = NewsLayoutHelper.findNewsBlockByNode(node, child);
					}
					
					if (block != null) {
						final View target = block;
				    	target.post(
				    			new Runnable() {

									@Override
									public void run() {
										NewsLayoutHelper.checkIdRead(target, node);
									}
				    			}
				    		);					
						break;
					}
				}
			}
			break;
				
		case TileUpdateMessage.ACTION_NEWS_FONT_SIZE: {
			TileManager.getInstance().notifyTile(8);
			// Saves the current scroll position so the relayout can restore it. obtainMessage does
			// not enqueue, so removeMessages only drops FEED_CHANGED messages already queued, and
			// exactly one relayout remains.
			mTile.setScrollOffset(mScrollView.getScrollY());
			Message msg = OnMessageHandler.obtainMessage(FEED_CHANGED);
			OnMessageHandler.removeMessages(FEED_CHANGED);
			OnMessageHandler.sendMessage(msg);
			break;
		}
			
		case TileUpdateMessage.ACTION_NEWS_PRELOAD_DONE: {
			if (mTile.getActivity() == null)
				break;
			
			// The block is located the same way as in ACTION_NEWS_ITEM_READ. Its description and
			// image are then filled in on the UI thread.
			final NewsNode node = (NewsNode)message.obj;
			
			ViewGroup vg = mScrollView.getContentLayout();
			if (vg == null)
				break;
			
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				ViewGroup child = (ViewGroup)vg.getChildAt(i);
				View block = child.findViewWithTag(message.obj);
				if (block == null) {
					block = NewsLayoutHelper.findNewsBlockByNode(node, child);
				}

				if (block != null) {
					final View target = block;
					
					target.post(new Runnable() {
						@Override
						public void run() {
							TextView descView = (TextView)target.findViewById(R.id.news_item_desc);
							if (descView != null) {
								String desc = node.getExtraDesc();
								// A null or empty description falls back to the placeholder string
								// IDS_DLG_NEWS_HTML_NO_DESC.
								if (desc == null || desc.length() == 0) {
									desc = (target.getContext().getResources()).getString(R.string.IDS_DLG_NEWS_HTML_NO_DESC);
								}
								
								// The length filter is replaced by one sized to this exact text,
								// so setText keeps all of it. For example, a 120-character
								// description gets LengthFilter(120).
								InputFilter[] fArray = new InputFilter[1];
								
								fArray[0] = new InputFilter.LengthFilter(desc.length());
								descView.setFilters(fArray);
								descView.setText(desc);
							
								descView.setVisibility(View.VISIBLE);								
								((MyTextView)descView).onGlobalLayout();
								
								View frame = target.findViewById(R.id.news_item_img_frame);
								ImageView imageView = (ImageView)target.findViewById(R.id.news_item_img);
								// The default channel icon shows as a background while the real
								// image loads.
								imageView.setBackgroundResource(R.drawable.icon_default_channel);
								int alphaColor = Color.argb(77, 0, 0, 0);
								alphaColor = NewsLayoutHelper.getImgBgColor(target.getContext(), node);
								
								if (frame != null) {
									frame.setBackgroundColor(alphaColor);
									frame.setVisibility(View.VISIBLE);
								}
								imageView.setVisibility(View.VISIBLE);
								// The image_status tag and the drawable are cleared and any
								// pending fetch is cancelled, so mFetcher starts fresh with the
								// node's image path.
								imageView.setTag(R.id.image_status, null);
								imageView.setImageDrawable(null);
								
								ImageFetcher.cancelWork(imageView);
								mFetcher.loadImage(node.getImgPath(), imageView);
							}
						}
					});
					
					break;
				}
			}
			break;
		}
			
		case TileUpdateMessage.ACTION_SHOW_PROGRESS:
			showProgress();
			break;
			
		case TileUpdateMessage.ACTION_HIDE_PROGRESS:
			hideProgress();
			break;
			
		case TileUpdateMessage.ACTION_NEWS_LOAD_DONE:
			hideProgress();
			// Hides the sticky header and resets the saved scroll offset to -1 before the delayed
			// navigation step.
			mTile.getView().findViewById(R.id.page_list_header).setVisibility(View.GONE);
			mTile.setScrollOffset(-1);
			// Runs 100 ms later through the scroll view's message queue, on the UI thread.
			mScrollView.postDelayed(new Runnable() {

				@Override
				public void run() {
					BaseDataNode dataNode = mTile.getCurrentNode();
					int newsid = -1;
					int index = -1;
					// The navigation id is used once and reset here, so a later ACTION_NEWS_LOAD_DONE without
					// navigation opens nothing.
					if (mNavigationId != -1) {
						newsid = mNavigationId;
						mNavigationId = -1;
					}
					boolean isYoutube = false;
					boolean isSearch = false;
					boolean isSearchVideo = false;
					if (dataNode instanceof ChannelNode) {
						ChannelNode channel = (ChannelNode) dataNode;
						// Finds the navigation target's position among the channel's children.
						// When newsid is -1, only a child whose id is -1 could match.
						for (int i = 0; i < channel.getChildrenCount(); i++) {
							BaseDataNode node = channel.getChild(i);
							if (node.getId() == newsid) {
								index = i;
								break;
							}
						}
						// On a search page, a target not found among the articles is looked for
						// among the video results. In that case index refers to the video list and
						// isSearchVideo records this.
						if (channel instanceof SearchChannelNode && index == -1) {
							SearchChannelNode searchChannelNode = (SearchChannelNode)channel;
							for (int i = 0; i < searchChannelNode.getVideoChildrenCount(); i++) {
								BaseDataNode node = searchChannelNode.getVideoChild(i);
								if (node.getId() == newsid) {
									index = i;
									isSearchVideo = true;
									break;
								}
							}
						}

						boolean isSavedVideo = channel.getId() == FeedManager.FEED_SAVED_VIDEO_ID;
						isSearch = channel.getType() == -254 ? true : false;
						
						NewsNode selectedNode = null;
						// selectedNode is the child at index, or the first child when there is no
						// target. Example: with no target, index is -1, so child 0 is tested for a
						// YouTube URL.
						if (channel.getChildrenCount() > 0) {
							selectedNode = (NewsNode)channel.getChild(index == -1 ? 0 : index);
							isYoutube = NewsLayoutHelper.isYoutubeUrl(selectedNode.getHtmlUrl());
						}
						
						// saved videos and YouTube links open in the video player
						if ((isSavedVideo | isYoutube) & !isSearch && selectedNode != null) {
							// Builds the player's playlist from every child. A RefNewsNode is
							// unwrapped to the news it refers to, and every other child must be a
							// NewsNode.
							List<NewsNode> list = new ArrayList<>();
							
							for (int j = 0; j < channel.getChildrenCount(); j++) {
								BaseDataNode d = channel.getChild(j);
								if (d instanceof RefNewsNode) {
									list.add(((RefNewsNode)d).getRefNews());
								}
								else {
									list.add((NewsNode)channel.getChild(j));
								}
							}

							FeedManager.getInstance().setSelectedFeedNews(list);
							FeedManager.getInstance().setSelectedNews(selectedNode);

							String videoID = NewsLayoutHelper.extractYoutubeID(selectedNode.getHtmlUrl());
							String uriString = "aha.youtube://" + videoID;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mTile.getActivity().startActivity(intent);
							mTile.getActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
							((NewsTile)mTile).reloadData(true);
							return;
						}
					}

					// On search pages child 0 of the content layout holds the top_container of
					// video results, so the article at index i sits at child i + 1. A video target
					// is taken from inside top_container instead.
					if (index != -1) {							
						View view = mScrollView.getContentLayout().getChildAt(isSearch ? index + 1 : index);
						if (isSearchVideo) {
							ViewGroup vg = (ViewGroup)mScrollView.getContentLayout().getChildAt(0).findViewById(R.id.top_container);
							view = vg.getChildAt(index);
						}
						// Releases ButtonLock, then drives OnNewsItemClickListener with the found
						// view as though the user had tapped it.
						ButtonLock.getInstance().releaseBtnClicked(true);
						OnNewsItemClickListener listener = new OnNewsItemClickListener(mTile);
						listener.onClick(view);
					}
				}

			}, 100);
			break;

		default:
			break;
	    }
	}
	
	/**
	 * Every content child tagged with a ChannelNode shows the waiting status icon and hides its
	 * spinner. Each change is posted to that view's queue.
	 */
	private void onPreRefreshFeed() {
		ViewGroup vg = mScrollView.getContentLayout();
		if (vg == null)
			return;
		
		final int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			final ViewGroup child = (ViewGroup)vg.getChildAt(i);
			if (child.getTag() instanceof ChannelNode) {
				child.post(new Runnable() {
					@Override
					public void run() {
						child.findViewById(R.id.feed_progressbar).setVisibility(View.GONE);
						ImageView imgView = (ImageView)child.findViewById(R.id.feed_has_new_img);
						imgView.setImageResource(R.drawable.icon_channel_status_waiting);
						imgView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}
	
	/**
	 * Finds the block for feed id: by tag equality, or else through the header lookup. Only the
	 * first child that contains it gets the spinner in place of the status icon.
	 */
	private void onStartRefreshFeed(int id) {
		ChannelNode node = FeedManager.getInstance().getFeedbyId(id);
		ViewGroup vg = mScrollView.getContentLayout();
		if (vg == null)
			return;
		
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			ViewGroup child = (ViewGroup)vg.getChildAt(i);
			View block = child.findViewWithTag(node);
			if (block == null) {
				block = NewsLayoutHelper.findHeaderByNode(node, child);
			}
			
			if (block != null) {
				final View target = block;
		    	target.post(
		    			new Runnable() {
		    				@Override
		    				public void run() {
		    					// show the progress bar icon
			    				target.findViewById(R.id.feed_progressbar).setVisibility(View.VISIBLE);
			    				target.findViewById(R.id.feed_has_new_img).setVisibility(View.GONE);
	    					}
		    			}
		    		);  	
				
				break;
			}
		}
	}
	
	/**
	 * The posted runnable reads the feed status from FeedManager when it runs. It does not use the
	 * hasNew argument, because the inner local of the same name hides it.
	 */
	private void onEndRefreshFeed(int id, boolean hasNew) {
		final ChannelNode node = FeedManager.getInstance().getFeedbyId(id);
		ViewGroup vg = mScrollView.getContentLayout();
		if (vg == null)
			return;
		
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			ViewGroup child = (ViewGroup)vg.getChildAt(i);
			View block = child.findViewWithTag(node);
			if (block == null) {
				block = NewsLayoutHelper.findHeaderByNode(node, child);
			}
			
			if (block != null) {
				final View target = block;
		    	target.post(
		    			new Runnable() {
		    				@Override
		    				public void run() {
			    				boolean hasNew = FeedManager.getInstance().getFeedStatus(node);
			    				target.findViewById(R.id.feed_progressbar).setVisibility(View.GONE);
			    				ImageView imgView = (ImageView)target.findViewById(R.id.feed_has_new_img);
			    				imgView.setImageResource(R.drawable.icon_channel_status_news);
			    				imgView.setVisibility(hasNew ? View.VISIBLE : View.GONE);
	    					}
		    			}
		    		);  
				break;
			}
		}
	}
	
	/**
	 * Returns null until initialize has run.
	 */
	public Handler getHandler() {
    	return mHandler;
    }
	
	/**
	 * Must handle ACTION_NEWS_INITIAL before other messages, because the scroll view, head view, fetcher and
	 * handler are all set here.
	 */
	public void initialize(Fragment fr) {
		// All later casts of mTile depend on this assignment.
		mTile = (SectionTile)fr;
		fr.getView().setBackgroundColor(fr.getActivity().getResources().getColor(R.color.bg_color));
		
		mHandler = new MyHandler(fr.getActivity());
		mScrollView = (MyScrollView)fr.getView().findViewById(R.id.myScrollView1);
		// This object receives both the scroll-state and the over-scroll callbacks of the scroll
		// view.
		mScrollView.setOnScrollStateChange(this);
		mScrollView.setOverScrollStateChangeListener(this);
		mFetcher = ((DailyahaApp)fr.getActivity().getApplication()).getImageFetcher();
		headView = (LinearLayout)fr.getView().findViewById(R.id.overScrollStatusView);
		// Making headView clickable keeps taps on the pull-down header from reaching the views
		// behind it.
		headView.setClickable(true);
		
		View list_header =  fr.getView().findViewById(R.id.page_list_header);
		list_header.setOnClickListener(new OnNewsHeaderClickListener(mTile));
	}
	
	/**
	 * Does nothing unless the current layout contains a top_container. The new task receives the
	 * current scroll Y.
	 */
	public void reloadTopNews() {
		if (mScrollView.getContentLayout().findViewById(R.id.top_container) == null)
			return;
		
		if (mLayoutTopTask != null && !mLayoutTopTask.isCancelled()) {
			mLayoutTopTask.cancel(true);
		}
		mLayoutTopTask = new LayoutTopNewAsyncTask(mTile, ((NewsTile)mTile).getCurrentNode(), mScrollView.getScrollY());
		mLayoutTopTask.executeOnExecutor(TileManager.getInstance().getExecutor(TileManager.EXECUTOR_LAYOUT_NEWS), 
				new Void[]{});
	}
	
	/**
	 * Does nothing before initialize, because mScrollView is still null then. The saved feed and
	 * saved-video feed get no pull-to-refresh listener.
	 */
	public void updateNewsTile() {
		 if (mScrollView != null) {

			 View header = mTile.getView().findViewById(R.id.page_list_header);
			 BaseDataNode node = ((NewsTile)mTile).getCurrentNode();
			 if (node != null && 
					 (node.getId() == FeedManager.FEED_SAVED_ID || node.getId() == FeedManager.FEED_SAVED_VIDEO_ID)) {
				 mScrollView.setonRefreshListener(null);
			 }
			 else {
				 mScrollView.setonRefreshListener(this);
			 }
			 header.setVisibility(View.GONE);
			 showProgress();
			 // Only the newest node's load keeps running. Loading, layout and top-news tasks all
			 // share executor EXECUTOR_LAYOUT_NEWS.
			 if (mLoadingTask != null && !mLoadingTask.isCancelled()) {
 				mLoadingTask.cancel(true);
 			 }
 			 mLoadingTask = new LoadingFeedsAsyncTask(mTile, ((NewsTile)mTile).getCurrentNode());
			 
 			 mLoadingTask.executeOnExecutor(
					 TileManager.getInstance().getExecutor(TileManager.EXECUTOR_LAYOUT_NEWS), 
					 (Void[])null);
			 
			 // Closes the pull-down header right away, while the activity's progress indicator
			 // stays up for the new loading task.
			 mScrollView.onRefreshComplete();
		 }
	}
	
	@Override
	public void onRefresh() {
		NewsTile tile = (NewsTile)mTile;
        BaseDataNode currentNode = tile.getCurrentNode();
        if (currentNode.getType() == -254) {
        	updateNewsTile();
        }
        else {
        	FeedManager.getInstance().refreshFeeds(tile.getCurrentNode());
        }
	}
	
	@Override
	public void onShowOnScreen(View view) {
		ImageView imageView = (ImageView) view.findViewById(R.id.news_item_img);
		TextView view1 = (TextView) view.findViewById(R.id.news_item_desc);
		BaseDataNode data = (BaseDataNode)view.getTag();
		String srcIcon = null;
		// A channel block loads its source icon from the "sourceImg" extra through the icon
		// fetcher.
		if (data instanceof ChannelNode) {
			srcIcon = ((ChannelNode)data).getExtra("sourceImg");
			if (imageView != null) {
				Drawable d = imageView.getDrawable();
				if (d == null && imageView.getTag(R.id.image_status) == null) {
					ImageFetcher feacher =  ((DailyahaApp)mTile.getActivity().getApplication()).getIconFetcher();
					if (feacher != null) {
						feacher.loadImage(srcIcon, imageView);
					}
				}
			}
		}
		else {
                NewsNode node;
                if (data instanceof RefNewsNode) {
                    node = ((RefNewsNode)data).getRefNews();
                }
                else {
                	node = (NewsNode)data;
                }
                // Nodes with id -1 get no images and no background work.
                if (node != null && node.getId() != -1) {
					if (imageView != null) {
						Drawable d = imageView.getDrawable();
						if (d == null && imageView.getTag(R.id.image_status) == null) {
							NewsLayoutHelper.assignImage(mTile.getActivity(), imageView, node);
						}
					}
					
					ImageView avatarImg = (ImageView)view.findViewById(R.id.news_item_avatar);
					if (avatarImg != null) {
						Drawable d = avatarImg.getDrawable();
						if (d == null && avatarImg.getTag(R.id.image_status) == null) {
							if (mFetcher != null) {
								mFetcher.loadImage(FacebookParser.getUserPicAccessUrl(node), avatarImg, true);
							}
						}
					}
					
					// Preload takes priority. Otherwise extraction runs only when the item has no
					// image path and its "height" extra is not -1. A missing extra reads as 0,
					// which allows extraction.
					if (NewsLayoutHelper.isDoPreload(mTile.getActivity(), node)) {
						PrelaodNewsTaskItem preloadTask = new PrelaodNewsTaskItem(view);
						preloadTask.executeOnExecutor(TileManager.getInstance().getExecutor(TileManager.EXRCUTOR_PRELOAD_NEWS), node);
					}
					else if (TextUtils.isEmpty(node.getImgPath()) &&
							node.getIntExtra("height", 0) != -1) {
						ExtractNewsTaskItem extractNewsTaskItem = new ExtractNewsTaskItem(view);
						extractNewsTaskItem.executeOnExecutor(TileManager.getInstance().getExecutor(TileManager.EXRCUTOR_PRELOAD_NEWS), node);
					}
                }
		}
	}
	
	@Override
	public void onHideOnScreen(View view) {
		BaseDataNode data = (BaseDataNode)view.getTag();
			
		ImageView imageView = (ImageView) view.findViewById(R.id.news_item_img);
		TextView view1 = (TextView) view.findViewById(R.id.news_item_desc);
		if (!(data instanceof ChannelNode)) {
				
			if (imageView != null) {
				ImageFetcher.cancelWork(imageView);
				imageView.setImageDrawable(null);
				
				Drawable d = imageView.getDrawable();
				if (d != null) {
					d.setCallback(null);
				}
				imageView.setBackgroundResource(R.drawable.icon_default_channel);
			}
			
		}
		
	}
	
	@Override
	public void onHeaderChange(View view) {
		BaseDataNode data = (BaseDataNode)view.getTag();

		if (data != null) {
			NewsTile mTile = (NewsTile)this.mTile;
			View header = this.mTile.getView().findViewById(R.id.page_list_header);
			
			ChannelNode channel = null;
			if (data instanceof ChannelNode)
				channel = (ChannelNode)data;
			else
				channel = (ChannelNode)data.getParent();
			if (channel != null) {
				// The header is hidden for the top-news URL and whenever the tile itself shows a
				// single channel. Otherwise it is visible.
				if (channel.getXmlUrl().equals("dailyaha://topnews/"))
					header.setVisibility(View.GONE);
				else if (mTile.getCurrentNode() instanceof ChannelNode) {
					header.setVisibility(View.GONE);
				}
				else
					header.setVisibility(View.VISIBLE);

				// Rebinds only when the header's tag is not this same channel object (reference
				// comparison), so scrolling within one channel does not reload its icon and title.
				if (header == null || header.getTag() != channel) {
					TextView titleView = (TextView)header.findViewById(R.id.news_item_title);
					ImageView imageView = (ImageView) header.findViewById(R.id.news_item_img);
					String srcIcon = channel.getExtra("sourceImg");
					// An empty "sourceImg" falls back to the bundled default icon.
					if (TextUtils.isEmpty(srcIcon)) {
						imageView.setImageResource(R.drawable.default_icon);
					}
					else {
						ImageFetcher feacher =  ((DailyahaApp)this.mTile.getActivity().getApplication()).getIconFetcher();
						if (feacher != null) {
							feacher.loadImage(srcIcon, imageView);
						}
					}
					titleView.setTypeface(FeedManager.TYPEFACE_RR);
					String title = ExtractorUtils.extractContentsForUI(channel.getTitle(), channel.getTitle(), 100, 1);
	    			titleView.setText(title);
	    			boolean hasNew = FeedManager.getInstance().getFeedStatus(channel);
	    			header.findViewById(R.id.feed_progressbar).setVisibility(View.GONE);
	    			header.findViewById(R.id.feed_has_new_img).setVisibility(hasNew ? View.VISIBLE : View.GONE);
	    			header.setTag(channel);
				}
			}
		}
	}
	
	public void feedChange() {
		// Queues a relayout through OnMessageHandler. Unlike ACTION_NEWS_FONT_SIZE, it does not
		// remove FEED_CHANGED messages already queued.
		Message msg = OnMessageHandler.obtainMessage(FEED_CHANGED);
		msg.obj = -1;
		OnMessageHandler.sendMessage(msg);
	}

	/**
	 * Lays out from offset 0 with the given retry flag.
	 */
	public void layoutNews(BaseDataNode node, boolean retry) {
		layoutNews(node, 0, retry);
	}

	/**
	 * Lays out from offset 0 with retry set to true.
	 */
	public void layoutNews(BaseDataNode node) {
		layoutNews(node, 0, true);
	}

	/**
	 * The running layout is cancelled even when node is null. In that case no new task starts.
	 */
	public void layoutNews(BaseDataNode node, float offset, boolean retry) {
		if (mLayoutTask != null && !mLayoutTask.isCancelled()) {
				mLayoutTask.cancel(true);
		}
		
		if (node != null) {
			mLayoutTask = new LayoutNewsAsyncTask(mTile, node, offset, retry);
			mLayoutTask.executeOnExecutor(
					TileManager.getInstance().getExecutor(TileManager.EXECUTOR_LAYOUT_NEWS), 
					new Void[0]);
		}
	}
	
	/**
	 * Skipped when the tile is not attached to an activity.
	 */
	public void showProgress() {
		if (mTile != null && mTile.getActivity() != null) {
			((MainActivity)mTile.getActivity()).showProgress();
		}
	}
	
	public void hideProgress() {
		if (mTile != null && mTile.getActivity() != null) {
			((MainActivity)mTile.getActivity()).hideProgress();
		}
	}
	
	/**
	 * Only reacts to spinners whose tag is an ArrayList. The tag_feed_id tag must parse as an
	 * integer, or Integer.valueOf throws NumberFormatException.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (view != null && parent.getTag() instanceof ArrayList) {
			// When scrolling is blocked, the offset is reset to 0 so the relayout starts at the
			// top.
			if (!mTile.canScroll()) {
				mTile.setScrollOffset(0);
			}
			TextView txtView = (TextView)view.findViewById(android.R.id.text1);
			txtView.setTextColor(Color.WHITE);
			Message msg = OnMessageHandler.obtainMessage(FEED_CHANGED);
			msg.obj = -1;
			OnMessageHandler.sendMessage(msg);
			int type = Integer.valueOf(parent.getTag(R.id.tag_feed_id).toString());
			FeedManager.getInstance().saveFeedSelToPref(type, position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	@Override
	public void onScrollStateChange(int state) {
		// State STATUS_FLING counts as busy scrolling. The image fetcher and LayoutNewsAsyncTask are paused
		// together, and any other state resumes all three.
		if (state == MyScrollView.STATUS_FLING) {
			setIdle(false);
			mFetcher.setPauseWork(true);
			LayoutNewsAsyncTask.setLock(true);
		}
		else {
			setIdle(true);
			mFetcher.setPauseWork(false);
			LayoutNewsAsyncTask.setLock(false);
		}
	}
	
	/**
	 * notifyAll runs only on the change to idle. It wakes threads blocked in idleObj.wait(), such
	 * as AssignTextAsyncTask.
	 */
	public static void setIdle(boolean idle) {
		synchronized(idleObj) {
			isIdle = idle;
			if (isIdle) {
				idleObj.notifyAll();
			}
		}
	}
	
	/**
	 * Holds the lock so the read sees the latest value from setIdle on any thread.
	 */
	public static boolean isIdle() {
		synchronized(idleObj) {
			return isIdle;
		}
	}

	@Override
	public void onStateChange(int state) {
		TextView tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		ProgressBar pull_bar1 = (ProgressBar) headView.findViewById(R.id.loadingBar1);
		ProgressBar pull_bar2 = (ProgressBar) headView.findViewById(R.id.loadingBar2);
		
		switch(state) {
		// Both bars are full, and the tip asks the user to release.
		case PullDownScrollView.RELEASE_To_REFRESH:
			tipsTextview.setVisibility(View.VISIBLE);
			pull_bar1.setProgress(100);
			pull_bar2.setProgress(100);
			tipsTextview.setText(R.string.IDS_PULLDOWN_DO_REFRESH);
			break;
		// The header is brought above the list and animated in, with both bars reset to 0.
		case PullDownScrollView.PULL_To_REFRESH:
			headView.bringToFront();
			headView.setVisibility(View.VISIBLE);
			headView.findViewById(R.id.head_contentLayout).startAnimation(AnimationUtils.loadAnimation(mTile.getActivity(), R.anim.anim_pull_down));
			pull_bar1.setVisibility(View.VISIBLE);
			pull_bar2.setVisibility(View.VISIBLE);
			pull_bar1.setProgress(0);
			pull_bar2.setProgress(0);
			tipsTextview.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.IDS_PULLDOWN_REFRESH);
			break;
		// Only the first bar stays, now indeterminate, while the refresh runs.
		case PullDownScrollView.REFRESHING:
			pull_bar1.setVisibility(View.VISIBLE);
			pull_bar2.setVisibility(View.GONE);
			
			pull_bar1.setIndeterminate(true);
			pull_bar2.setIndeterminate(false);
			tipsTextview.setText(mTile.getString(R.string.IDS_PULLDOWN_REFRESHING) + "...");
			break;
		// If the tile is attached and the header is showing, the slide-back animation hides the
		// header when it ends. The bars and text are reset in every case.
		case PullDownScrollView.DONE:
			tipsTextview.setVisibility(View.INVISIBLE);
			if (!(mTile == null || mTile.getActivity() == null)) {
				if (headView.getVisibility() == View.VISIBLE) {
					Animation backAnimation = AnimationUtils.loadAnimation(mTile.getActivity(), R.anim.anim_pull_down_back);
					backAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							headView.setVisibility(View.GONE);
						}
					});

					headView.findViewById(R.id.head_contentLayout).startAnimation(backAnimation);
				}
			}
			
			tipsTextview.setText(R.string.IDS_PULLDOWN_REFRESH);
			pull_bar1.setProgress(0);
			pull_bar2.setProgress(0);
			pull_bar1.setIndeterminate(false);
			pull_bar2.setIndeterminate(false);
			pull_bar1.setVisibility(View.GONE);
			pull_bar2.setVisibility(View.GONE);
			break;
		case PullDownScrollView.CANCEL:
			onCancel();
			break;
		}
	}
	
	@Override
	public void onPullDown(int offset) {
		ProgressBar pull_bar1 = (ProgressBar) headView.findViewById(R.id.loadingBar1);
		ProgressBar pull_bar2 = (ProgressBar) headView.findViewById(R.id.loadingBar2);
		pull_bar1.setProgress(offset);
		pull_bar2.setProgress(offset);
	}
	
	@Override
	public void onCancel() {
		PulldownBackAsyncTask task = new PulldownBackAsyncTask();
		task.execute();
	}
	
	/**
	 * Steps both bars down from their current progress to 0, one unit every 3 ms. For example,
	 * progress 60 publishes 61 values and takes about 183 ms. It then hands the scroll view state
	 * 3.
	 */
	private class PulldownBackAsyncTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ProgressBar pull_bar1 = (ProgressBar) headView.findViewById(R.id.loadingBar1);
			ProgressBar pull_bar2 = (ProgressBar) headView.findViewById(R.id.loadingBar2);
			int offset = pull_bar1.getProgress();
			// step the pull bars back to zero
			for(int k = offset; k >= 0; k --){
				publishProgress(k);
				try {
					Thread.sleep(3);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			 mScrollView.changeHeadViewByState(3);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
            ProgressBar pull_bar1 = (ProgressBar) headView.findViewById(R.id.loadingBar1);
            ProgressBar pull_bar2 = (ProgressBar) headView.findViewById(R.id.loadingBar2);
            pull_bar1.setProgress(values[0]);
            pull_bar2.setProgress(values[0]);
		}
	}
	
	/**
	 * Remembers the node that needed login so the load can be replayed after login.
	 */
	private FacebookClient.OnLoginCompleteListener getFbLoginCompleteListener(BaseDataNode data) {
		return new FbLoginCompleteListener(data);
	}
	
	private class FbLoginCompleteListener implements FacebookClient.OnLoginCompleteListener {
		BaseDataNode data;
		public FbLoginCompleteListener(BaseDataNode data) {
			this.data = data;
		}
		
		@Override
		public void onComplete(GraphUser user, Response response) {
			TileUpdateMessage message = new TileUpdateMessage();
			message.what = TileUpdateMessage.ACTION_NEWS_LOAD;
			message.obj = data;
			TileManager.getInstance().notifyTile(message);
		}
		
	}
	
	/**
	 * Static, holding only a weak reference to the activity, so the handler does not keep the
	 * activity alive. Once the activity is collected, every message is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<Activity> mActivity;
		public MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Activity activity = mActivity.get();
			if (activity != null) {
				switch(msg.what) {
				case MyLinearLayout.VIEW_ON_SHOW:	
				case MyLinearLayout.VIEW_ON_HIDE: {
					// Removes queued duplicates for the same view, so only the latest show or hide
					// request is handled.
					removeMessages(msg.what, msg.obj);
					// While the list is flinging, the request is re-posted every 10 ms until
					// setIdle(true) has run.
					if (isIdle()) {
						MyLinearLayout view = (MyLinearLayout)msg.obj;
						view.notifyScrollChange();
					}
					else {
						// retry once scrolling has stopped
						Message msg2 = obtainMessage(msg.what, msg.obj);
						sendMessageDelayed(msg2, 10);
					}
					break;
				}
				case MyLinearLayout.VIEW_HEADER_CHECK: {
					removeMessages(msg.what, msg.obj);
					MyLinearLayout view = (MyLinearLayout)msg.obj;
					view.notifyHeaderChange();
					break;
				}
				case GFS_FINISH: {
					// GFS_FINISH is forwarded to the tiles as message ACTION_NEWS_SHOW_GFS_RESULE with arg1 -255.
					TileUpdateMessage message = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_SHOW_GFS_RESULE);
					message.arg1 = -255;

					TileManager.getInstance().notifyTile(message);
					break;
				}
				default:
					break;
				}
			}
		}
		
	}
	
	/**
	 * Waits for scrolling to stop, then sets a fade-in animation when the TextView has text.
	 * onPostExecute applies the visibility passed as the first parameter, or GONE when the text
	 * was empty.
	 */
	private class AssignTextAsyncTask extends AsyncTask<Integer, Void, Integer> {
		private WeakReference<TextView> mRef = null;
		private Animation mAnimation = null;
		private boolean isVisible = false;
		
		public AssignTextAsyncTask(TextView descView) {
			mRef = new WeakReference<TextView>(descView);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// wait until scrolling has stopped
			synchronized(idleObj) {
				// cancel(true) interrupts the thread, and wait() reports this as
				// InterruptedException. The loop then rechecks isCancelled and leaves.
				while(!isIdle && !isCancelled()) {
					try {
						idleObj.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (mRef.get() != null) {
				mAnimation = AnimationUtils.loadAnimation(mRef.get().getContext(), R.anim.anim_fade_in);
			}
			if (mRef.get() != null && !TextUtils.isEmpty(mRef.get().getText().toString())) {
				isVisible = true;
				mRef.get().setAnimation(mAnimation);
			}
			else {
				isVisible = false;
			}
			
			// Passes the requested visibility constant through to onPostExecute.
			return params[0];
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (!isCancelled()) {
				TextView descView = mRef.get();
				
				if (descView != null) {
					if (isVisible) {
						descView.setVisibility(result);
					}
					else {
						descView.setVisibility(View.GONE);
					}
				}
				
			}
		}
	}
}
