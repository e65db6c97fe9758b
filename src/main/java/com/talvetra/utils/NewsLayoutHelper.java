/*
 * Supports the news UI by releasing view trees, recognising photo and video links, colouring read
 * items and deciding whether a node is cached. It also binds thumbnails through the application's
 * ImageFetcher, finds the view whose tag holds a given node, and builds short news lists from the
 * subscribed-news content URI. Cursor rows become NewsNodes through FeedManager. queryTopNews
 * swaps each row for the matching node in FeedManager's channel tree via findNewsOnMyContent, so
 * it returns those in-memory instances. isDoPreload combines the global preload setting from
 * FeedManager with per-node extras and the subscription state.
 */
package com.talvetra.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.dailyaha.ArticleActivity;
import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyLinearLayout;
import com.talvetra.dailyaha.views.MyTextView;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsLayoutHelper {

	/**
	 * Walks only direct children and recurses into groups. Image views have pending fetches
	 * cancelled, the drawable callback cleared and the drawable removed. MyTextView children lose
	 * their text and layout listener; MyLinearLayout children lose their scroll and layout
	 * listeners before recursion. MyLinearLayout is tested before the generic ViewGroup branch
	 * because it is itself a ViewGroup and would otherwise keep its listeners.
	 */
	public static void releaseViews(ViewGroup vg){
		if(vg != null){
			for(int i = 0; i < vg.getChildCount(); i++){
				View v = vg.getChildAt(i); 
				if(v instanceof ImageView){
					ImageFetcher.cancelWork((ImageView)v);
					Drawable d = ((ImageView)v).getDrawable();
					if(d != null){
						d.setCallback(null); 
					}
					((ImageView)v).setImageDrawable(null); 
				}else if(v instanceof MyTextView){
					((MyTextView)v).setText("");  
					 v.getViewTreeObserver().removeGlobalOnLayoutListener((MyTextView)v); 
				}else if(v instanceof MyLinearLayout){
					v.getViewTreeObserver().removeOnScrollChangedListener((MyLinearLayout)v); 
					v.getViewTreeObserver().removeGlobalOnLayoutListener((MyLinearLayout)v); 
					releaseViews((ViewGroup)v);
					
				}else if(v instanceof ViewGroup){
					releaseViews((ViewGroup)v);
				}
 
				// Fires a global layout pass after each child, so any listener still registered on
				// the observer sees the cleared state.
				v.getViewTreeObserver().dispatchOnGlobalLayout();  
			} 
		}
	}
	
	public static boolean isFlickrUrl(String url){
		Pattern p = Pattern.compile("^https?://www\\.flickr\\.com/photos");
		Matcher m = p.matcher(url);
		if(m.find()){
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean is500PxUrl(String url){
		Pattern p = Pattern.compile("^https?://feed\\.500px\\.com/");
		Matcher m = p.matcher(url);
		if(m.find()){
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean isPicasaUrl(String url){
		Pattern p = Pattern.compile("^https?://picasaweb\\.google\\.com/");
		Matcher m = p.matcher(url);
		if(m.find()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Tries the three photo-host prefixes in turn and stops at the first match.
	 */
	public static boolean isPhotoUrl(String url){
		boolean ret = isFlickrUrl(url);
		if(!ret){
			ret = is500PxUrl(url); 
			if(!ret){
				ret = isPicasaUrl(url); 
			}
		}
		return ret;
	}
	
	public static boolean isYoutubeUrl(String url)
	{
		boolean result = false;
		if (TextUtils.isEmpty(url))
			return result;
		Pattern p = Pattern
				.compile("^https?://www\\.youtube\\.com/watch\\?v=[^/\\?&]+");
		Matcher m = p.matcher(url);
		if (m.find()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns the v value up to the next /, ? or &: for ".../watch?v=abc&t=5" it is "abc". Returns
	 * null when the URL does not match; unlike isYoutubeUrl, an empty url is not checked first.
	 */
	public static String extractYoutubeID(String url) {
		Pattern p = Pattern
				.compile("^https?://www\\.youtube\\.com/watch\\?v=[^/\\?&]+");
		Matcher m = p.matcher(url);
		String videoId = null;
		if (m.find()) {
			videoId = m.group(0)
					.replaceFirst("^https?://www\\.youtube\\.com/watch\\?v=", "");
		}

		return videoId;
	}
	
	/**
	 * A non-null plain tag on the title or description marks the white variant. Read items get the
	 * read-white colour and unread ones pure white; untagged views get the read colour or
	 * near-black rgb(31,31,31).
	 */
	public static void checkIdRead(View v, NewsNode node){
		
		TextView titleView = (TextView)v.findViewById(R.id.news_item_title);
		if(titleView != null){
			if (node.isRead()) {
				if(titleView.getTag() != null){
					titleView.setTextColor(v.getResources().getColor(R.color.news_item_title_read_white));
				}else{
					titleView.setTextColor(v.getResources().getColor(R.color.news_item_title_read));
				}
			} else {
				if(titleView.getTag() != null){
					titleView.setTextColor(Color.rgb(255, 255, 255));
				}else{
					titleView.setTextColor(Color.rgb(31, 31, 31));
				}
			}
		}
		
		TextView descView = (TextView)v.findViewById(R.id.news_item_desc);
		if(descView != null){
			
			if (node.isRead()) {
				if(descView.getTag() != null){ 
					descView.setTextColor(v.getResources().getColor(R.color.news_item_title_read_white));
				}else{
					descView.setTextColor(v.getResources().getColor(R.color.news_item_title_read));
				}
			} else {
				if(descView.getTag() != null){
					descView.setTextColor(Color.rgb(255, 255, 255));
				}else{
					descView.setTextColor(Color.rgb(31, 31, 31));
				}
			}
		}
		
	}
	
	/**
	 * Returns whether the node should be cached. A global enable always caches and a global
	 * disable never does. Otherwise caching needs isDoPre, getPreloadState() == 0 and a subscribed
	 * channel. The exception is ArticleActivity, which caches a node with an empty description.
	 */
	public static boolean isDoPreload(Context context, NewsNode node){
		
		boolean isDoPre = false;
		boolean notSubscribed = false;
		
		if(node.getParent() != null){
			ChannelNode sub = (ChannelNode)node.getParent(); 
			// A node with no parent counts as subscribed.
			if(!FeedManager.getInstance().isSubscriped(sub.getXmlUrl())){
				notSubscribed = true;
			}else{
				notSubscribed = false;
			}
		}	
		
		
		// Per-node preload setting from the "setpre" extra, defaulting to auto when absent.
		int preLoad = node.getIntExtra("setpre", FeedDef.PreloadType.auto.getValue()); 
		// isDoPre holds when the setting is auto and the extra description is under 200 characters
		// (150 qualifies, 250 does not), or when the setting is enable.
		if((node.getExtraDesc().length() < 200 && preLoad == FeedDef.PreloadType.auto.getValue()) 
				|| preLoad == FeedDef.PreloadType.enable.getValue() && preLoad != FeedDef.PreloadType.disable.getValue()){
			isDoPre = true;
		}
		
		// parent types from FACEBOOK_TYPE up are always preloaded
		if(node.getParent() != null && node.getParent().getType() >= FacebookDef.FACEBOOK_TYPE){
			isDoPre = true;
		}
		
		boolean doCache = true;
		
		// The global setting decides first; the per-node checks below apply only when it is
		// neither enable nor disable.
		FeedDef.PreloadType preloadParam = FeedManager.getInstance().getPreload(); 
		
		if(preloadParam == FeedDef.PreloadType.enable ){
			
		}else if(preloadParam == FeedDef.PreloadType.disable){
			
			doCache = false;
		}else {
			// we will force download the image in article screen. 
			if(context != null && context instanceof ArticleActivity && node.getExtraDesc().length() == 0){
				
			}
			else if(node.getPreloadState() != BaseDataNode.PRELOAD_UNKNOW || !isDoPre || notSubscribed ){
				// Caching stops if the preload state is anything but PRELOAD_UNKNOW, if isDoPre is
				// false, or if the channel is unsubscribed.
				doCache = false;
			}
		}
		return doCache;
	}

	/**
	 * Does nothing without a view, an attached parent or a context. Otherwise it either starts an
	 * async load through the application's ImageFetcher or settles the view's visibility.
	 */
	public static void assignImage(Context context, ImageView imgView, NewsNode node){
		
		if (imgView == null || imgView.getParent() == null || context == null)
			return;
		
		String url = node.getImgPath();
		// A non-null R.id.image_status tag makes the view skip loading and fall through to the
		// else branch.
		if (url != null && url.length() > 0 && imgView.getTag(R.id.image_status) == null) 
		{	
			imgView.setVisibility(View.VISIBLE);
			// A wrapping news_item_img_frame is made visible along with the image.
			if (((View)imgView.getParent()).getId() == R.id.news_item_img_frame)
				((View)imgView.getParent()).setVisibility(View.VISIBLE);
			imgView.setBackgroundResource(R.drawable.icon_default_channel);
			// The node is stored under R.id.news_node, separate from the plain tag that the else
			// branch reads.
			imgView.setTag(R.id.news_node, node);
			
			ImageFetcher feacher = ((DailyahaApp) context.getApplicationContext()).getImageFetcher();
			if (feacher != null){
					feacher.loadImage(url, imgView, true);
			}

		} 
		else
		{
			// Views whose plain tag is "top" keep the placeholder visible without an image; all
			// others use GONE and take no space.
			if(imgView.getTag() != null && imgView.getTag().toString().equals("top")){
				imgView.setBackgroundResource(R.drawable.icon_default_channel);
				imgView.setVisibility(View.VISIBLE);
			}
			else{
				imgView.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * Compares the NewsNode in each child's plain tag: HTML URL ignoring case, id exactly. Returns
	 * the first match or null; only direct children are searched.
	 */
	public static View findNewsBlockByNode(NewsNode node, ViewGroup layout){
		for(int j = 0; j < layout.getChildCount(); j++){
			View c = layout.getChildAt(j); 
			if(c != null){
				NewsNode n = (NewsNode)c.getTag(); 
				if(n != null && n.getHtmlUrl().equalsIgnoreCase(node.getHtmlUrl()) 
						&& n.getId() == node.getId()){
					return c;
				}
			}
		} 
		return null; 
	}
	
	public static View findHeaderByNode(ChannelNode node, ViewGroup layout){
		for(int j = 0; j < layout.getChildCount(); j++){
			View c = layout.getChildAt(j);
			
			// Skips children whose tag is not a BaseDataNode. A header matches when its node's
			// HTML URL equals the channel's XML URL, ignoring case, and the ids are equal.
			if(c != null && node != null && c.getTag() instanceof BaseDataNode ){
				NewsNode n = (NewsNode)c.getTag(); 
				if(n != null && n.getHtmlUrl().equalsIgnoreCase(node.getXmlUrl())
						&& n.getId() == node.getId()){
					return c;
				}
			}
		}
		return null; 
	}
	
	public static int getImgBgColor(Context context, NewsNode n){
		int bkColor = Color.TRANSPARENT;
		String[] colors = context.getResources().getStringArray(R.array.IDA_COLOR_ARRAY);
		// Picks a palette entry from update date plus id, modulo the palette length: with 5
		// colours and a sum of 13 the index is 3. A remainder of -1 selects dark gray instead.
		long idx = (n.getUpdateDate() + n.getId()) % colors.length;
		if(idx == -1){
			bkColor = Color.DKGRAY; 
		}else{ 
			String sC = colors[(int)idx];
			bkColor = Color.parseColor(sC);
		}
		return bkColor;
	}
	 
	public static List<NewsNode> queryTopNews(Context context){
		// The list holds at most 12 items. The three passes below fill it in priority order and
		// share newsRecordMap, which counts each channel's additions keyed by the MD5 of its XML
		// URL.
		int MAX_COUNT = 12; 
		Map<String, Integer> newsRecordMap = new HashMap<String, Integer>();
		
		List<NewsNode>  list = new ArrayList<NewsNode>();
		String selection = null;
		String sortOrder = null; 
		//query youtube video. 
		String mYourHttpPrefix = "http://www.youtube.com/watch?";
		// First pass covers unread rows that have an image and whose link contains the video-watch
		// prefix, newest 150.
		selection = "is_read=0 AND subscribed.srcimg != '' AND subscribed.htmlurl LIKE '%" + mYourHttpPrefix + "%'";
		sortOrder = "updatetime DESC LIMIT 150"; 
		
		NewsNode node = null; 
		Cursor cur = DBAccess
				.queryNews(context, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, selection, sortOrder);
		if (cur != null && cur.moveToFirst()) {
			do {
				node = FeedManager.getInstance().convertToNews(cur, true);
				if(node.getParent() != null){
					NewsNode n = NewsLayoutHelper.findNewsOnMyContent(node);
					if(n != null){
						String cId = MD5Utils.ConvertToMD5(((ChannelNode)node.getParent()).getXmlUrl());
						boolean bAdd = true;
						// A channel's first item stores 0 and each later one adds 1, so "< 3" lets
						// a channel add up to 4 items in this pass. The duplicate-id check runs
						// only for channels already in the map.
						if(newsRecordMap.containsKey(cId) && newsRecordMap.get(cId) < 3){ 
							for(NewsNode n2 : list){
								if(n2.getId() == n.getId()){
									bAdd = false;
									break;
								}
							}
						}else  if(newsRecordMap.containsKey(cId)){
							
							bAdd = false;
						}
						if(bAdd){
							if(newsRecordMap.containsKey(cId)){
								int count = newsRecordMap.get(cId);
								newsRecordMap.put(cId, count+1);
							}else{
								newsRecordMap.put(cId, 0);
							}
							list.add(n);
						}
						
						// Stops scanning at 12 items; the break still reaches the cursor close
						// below.
						if(list.size() >= MAX_COUNT){
							break;
						}
					}
				}
			} while (cur.moveToNext());

			if (cur != null) {
				cur.close();
			}
		}
		
		if( list.size() < MAX_COUNT){
			// query other news with images. 
			selection = "is_read=0 AND subscribed.srcimg != '' AND subscribed.htmlurl NOT LIKE '%" + mYourHttpPrefix + "%'";
			// Second pass covers the newest 30 unread rows that have an image and are not video
			// links.
			sortOrder = "updatetime DESC LIMIT 30"; 
			
			cur = DBAccess
					.queryNews(context, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, selection, sortOrder);
			if (cur != null && cur.moveToFirst()) {
				do {
					node = FeedManager.getInstance().convertToNews(cur, true);
					if(node.getParent() != null){
						NewsNode n = NewsLayoutHelper.findNewsOnMyContent(node);
						if(n != null){
							String cId = MD5Utils.ConvertToMD5(((ChannelNode)node.getParent()).getXmlUrl());
							boolean bAdd = true;
							// "< 1" allows one more item only while a channel's count is 0. A
							// channel therefore gets at most 2 items here, and one already holding
							// two or more gets none.
							if(newsRecordMap.containsKey(cId) && newsRecordMap.get(cId) < 1){ 
								for(NewsNode n2 : list){
									if(n2.getId() == n.getId()){
										bAdd = false;
										break;
									}
								}
							}else if(newsRecordMap.containsKey(cId)){
								bAdd = false;
							}
							
							if(bAdd){
								if(newsRecordMap.containsKey(cId)){
									int count = newsRecordMap.get(cId);
									newsRecordMap.put(cId, count+1);
								}else{
									newsRecordMap.put(cId, 0);
								}
								list.add(n);
							}
							
							if(list.size() >= MAX_COUNT){
								break;
							}
						}
					}
				} while (cur.moveToNext());

				if (cur != null) {
					cur.close();
				}
			}
		}
		
		if(list.size() < MAX_COUNT){
			
			// Last pass covers any unread row, newest 30, with the same two-per-channel rule. It
			// can meet rows already seen in earlier passes.
			selection = "is_read=0";
			sortOrder = "updatetime DESC LIMIT 30"; 
			
			cur = DBAccess
					.queryNews(context, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, selection, sortOrder);
			if (cur != null && cur.moveToFirst()) {
				do {
					
					node = FeedManager.getInstance().convertToNews(cur, true);
					if(node.getParent() != null){
						NewsNode n = NewsLayoutHelper.findNewsOnMyContent(node);
						if(n != null){
							String cId = MD5Utils.ConvertToMD5(((ChannelNode)node.getParent()).getXmlUrl());
							boolean bAdd = true;
							if(newsRecordMap.containsKey(cId) && newsRecordMap.get(cId) < 1){ 
								for(NewsNode n2 : list){
									if(n2.getId() == n.getId()){
										bAdd = false;
										break;
									}
								}
							}else if(newsRecordMap.containsKey(cId)){
								bAdd = false;
							}
							
							if(bAdd){
								if(newsRecordMap.containsKey(cId)){
									int count = newsRecordMap.get(cId);
									newsRecordMap.put(cId, count+1);
								}else{
									newsRecordMap.put(cId, 0);
								}
								list.add(n);
							}
							
							if(list.size() >= MAX_COUNT){
								break;
							}
						}
					}
				} while (cur.moveToNext());

				if (cur != null) {
					cur.close();
				}

				
			}
		}
		return list;
	}
	
	/**
	 * Newest 10 unread rows by _id, added exactly as built from the cursor, with no channel cap or
	 * tree lookup.
	 */
	public static List<NewsNode> queryLeatestNews(Context context){
		
		List<NewsNode>  list = new ArrayList<NewsNode>();
		String selection = null;
		String sortOrder = null; 
		
		selection = "is_read=0";
		sortOrder = "_id DESC LIMIT 10"; 
		
		Cursor cur = DBAccess
				.queryNews(context, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, selection, sortOrder);
		if (cur != null && cur.moveToFirst()) {
			do {
				NewsNode node = FeedManager.getInstance().convertToNews(cur, true);
				list.add(node); 
			} while (list.size() < 10 && cur.moveToNext());

			if (cur != null) {
				cur.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Up to 10 rows matching keyword, built with convertToNews(cur, false) where the other queries
	 * pass true.
	 */
	public static List<NewsNode> queryKeywordNews(Context context, String keyword){
		
		List<NewsNode>  list = new ArrayList<NewsNode>();
		
		Cursor cur = DBAccess
				.queryNewsByKeyWord(context, NewsTableInfo.NewsTable.CONTENT_SUBSCRIBED_URI, keyword, true);
		if (cur != null && cur.moveToFirst()) {
			do {
				NewsNode node = FeedManager.getInstance().convertToNews(cur, false);
				list.add(node); 
			} while (list.size() < 10 && cur.moveToNext());

			if (cur != null) {
				cur.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the child of the FeedManager channel with the parent's id whose HTML URL equals
	 * node's. Returns null if that channel is not loaded or has no such child. node's parent must
	 * be non-null.
	 */
	private static NewsNode findNewsOnMyContent(NewsNode node){
		
		int cId = node.getParent().getId();
		
		ChannelNode cNode = FeedManager.getInstance().getFeedbyId(cId);
		if(cNode != null){
			for(int k = 0; k < cNode.getChildrenCount(); k++){
				NewsNode n2 = (NewsNode)cNode.getChild(k);
				if(n2.getHtmlUrl().equals(node.getHtmlUrl())){
					return n2; 
				}
			}
		}else{
			return null; 
		}
		
		return null; 
	}
}
