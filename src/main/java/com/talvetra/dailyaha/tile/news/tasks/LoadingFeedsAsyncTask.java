/*
 * Loads news rows into a data node from the content provider. For a TagNode each child channel is
 * refilled from the database. For a ChannelNode one branch is picked by subscription, type and id:
 * refresh from the network, keyword search, saved articles, saved videos, or an ordinary feed. The
 * node is cleared and refilled in place on the worker thread, and onPostExecute then asks the
 * fragment, as a NewsTile, to reload its data.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.news.provider.BaseDbProvider;
import com.talvetra.dailyaha.news.threads.RefreshFeedThread;
import com.talvetra.dailyaha.tile.NewsTile;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.SearchChannelNode;
import com.talvetra.utils.parser.model.SearchNewsNode;
import com.talvetra.utils.parser.model.TagNode;

/**
* 加载一个路径下 频道 的具体数据, 或者加载一个频道下的新闻
* 
*/
public class LoadingFeedsAsyncTask extends AsyncTask<Void, Integer, BaseDataNode>{
	public static final int FEED_ID_TAG = 1;
	/**
	 * fragment的对象
	 */
	private Fragment fr = null;
	/**
	 * data可能是ChannelNode或者是tagnode
	 */
	private BaseDataNode data = null;


	/**
	 * The fragment's activity is the context for every query, and onPostExecute casts the fragment
	 * to NewsTile.
	 */
	public LoadingFeedsAsyncTask(Fragment fr, BaseDataNode data) {
		this.fr = fr;
		this.data = data;
	}
	
	@Override
	protected BaseDataNode doInBackground(Void... arg0) {
		if(this.data instanceof TagNode){
			TagNode tag = (TagNode) this.data;
			for(int i = 0; i < tag.getChildrenCount(); i++){
				ChannelNode feed = (ChannelNode) tag.getChild(i);
				// Each channel is cleared first, so rerunning the task does not duplicate news;
				// rows arrive newest first by updatetime.
				feed.clear();
				Cursor cursor = DBAccess.queryNews(fr.getActivity(), feed.getNewsUri(), "parentid=" + feed.getId(),"updatetime DESC");
				if(cursor != null && cursor.getCount() > 0){
					if(cursor.moveToFirst()){
						do{
							NewsNode newsNode = FeedManager.getInstance().convertToNews(cursor, false);
							newsNode.setParent(feed);
							feed.addChild(newsNode);
						}while(cursor.moveToNext());
					}
				}
				if(cursor != null)
					cursor.close();
			}
		}else if(data instanceof ChannelNode){
			ChannelNode feed = (ChannelNode) this.data;
			feed.clear();
			String selection = null;
			
			//没有订阅,先解析,再加入数据列表
			if(!FeedManager.getInstance().isSubscriped(feed.getXmlUrl())
					&&feed.getType()!=6&&feed.getType()!=-254){
				// Unsubscribed ordinary channels are refreshed by running RefreshFeedThread
				// synchronously here; this branch reads no cursor.
				RefreshFeedThread process = new RefreshFeedThread(feed,fr.getActivity(), false);
				process.run();
			}else if(feed.getType() == -254){
				
				// Type -254 marks a search channel, which keeps videos in a separate list cleared
				// alongside its children.
				SearchChannelNode searchChNode = (SearchChannelNode) feed;
				searchChNode.clearVideo();
				// A search channel with id FEED_SEARCH_UNSUBSCRIBED_ID takes the id and order of the stored feed with the
				// same URL, if one exists.
				if(feed.getId() == FeedManager.FEED_SEARCH_UNSUBSCRIBED_ID){
					ChannelNode chNode = FeedManager.getInstance().getFeedbyUrl(feed.getXmlUrl());
					if(chNode != null){
						feed.setId(chNode.getId());
						feed.setOrder(chNode.getOrder());
					}
				}
				
				boolean mIsOnlyUnread = FeedManager.getInstance().isSearchOnlyUnread();
				// The channel title is the search keyword, and the unread-only setting limits the
				// rows.
				Cursor c = DBAccess.queryNewsByKeyWord(fr.getActivity(),feed.getNewsUri(), feed.getTitle(),mIsOnlyUnread);
				if(c != null && c.getCount()>0){
					if(c.moveToFirst()){
						do{
							NewsNode newsNode = FeedManager.getInstance().convertToNews(c, true);
							SearchNewsNode sNode = new SearchNewsNode(newsNode);
							sNode.setParent(feed);
							/**
							 * 更新搜索目录
							 */										
							if(newsNode.getUpdateDate()>searchChNode.getPubDate()){
								searchChNode.setPubDate(newsNode.getUpdateDate());
								DBAccess.updateFeed(fr.getActivity(), NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, searchChNode);
							}
							// YouTube links go to the video list, everything else to the normal
							// children.
							if(NewsLayoutHelper.isYoutubeUrl(newsNode.getHtmlUrl())){
								//视频加入
								searchChNode.addVideoChild(sNode);
							}else{
								searchChNode.addChild(sNode);
							}
						}while(c.moveToNext());
					}
				}
				if(c != null)
					c.close();
				
			}else if(feed.getId() == FeedManager.FEED_SAVED_ID){

				// For id FEED_SAVED_ID, rows whose html URL contains this http YouTube watch string are
				// excluded. In LIKE, "%" is a wildcard and "?" is literal.
				String reg ="http://www.youtube.com/watch?";
				selection = "parentid=" + feed.getId() ;
				selection += " AND saved.htmlurl NOT LIKE '%" +reg +"%'";

				// No sort order is passed here, so rows come in the provider's default order.
				Cursor cursor = DBAccess.queryNews(fr.getActivity(), feed.getNewsUri(), selection);
				if(cursor != null && cursor.getCount() > 0){
					if(cursor.moveToFirst()){
						do{
							NewsNode newsNode = FeedManager.getInstance().convertToNews(cursor, false);
							newsNode.setParent(feed);
							feed.addChild(newsNode);
						}while(cursor.moveToNext());
					}
				}
				if(cursor != null)
					cursor.close();
				
			}else if(feed.getId() == FeedManager.FEED_SAVED_VIDEO_ID){

				// For id FEED_SAVED_VIDEO_ID, only rows containing the watch string are kept, whatever the
				// scheme.
				String reg ="www.youtube.com/watch?";
                selection = "parentid=" + feed.getId() ;
                selection += " AND saved.htmlurl LIKE '%" +
                        reg +"%'";

                // This mirrors the saved-article branch with the LIKE test inverted, so each saved
                // row falls into only one of the two lists.
                Cursor cursor = DBAccess.queryNews(fr.getActivity(), feed.getNewsUri(), selection);
                if(cursor != null && cursor.getCount() > 0){
                    if(cursor.moveToFirst()){
                        do{
                        	NewsNode newsNode = FeedManager.getInstance().convertToNews(cursor, false);
							newsNode.setParent(feed);
							feed.addChild(newsNode);
                        }while(cursor.moveToNext());
                    }
                }
                if(cursor != null)
                    cursor.close();

            }else {
				
				// Id 0 means the channel is not yet bound to a row; it is resolved by xml URL,
				// taking the stored id and type. No match, or a null cursor, ends the task with
				// null.
				if(feed.getId() == 0){
	                Cursor c = DBAccess.queryFeed(fr.getActivity(), NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, "xmlurl='" + BaseDbProvider.convertQuote(feed.getXmlUrl()) + "'");
	                
	                if(c == null){
	                    return null;
	                }
	                if(c.moveToFirst()){
	                    feed.setId(c.getInt(c.getColumnIndex("_id")));
	                    feed.setType(c.getInt(c.getColumnIndex("_type")));
	                }
	                else{
	                    c.close();
	                    return null;
	                }
	                c.close();
	            }
				
				// News rows are matched by the channel id, which may just have been resolved
				// above.
				Cursor cursor = DBAccess.queryNews(fr.getActivity(), feed.getNewsUri(), "parentid=" + feed.getId());
				if(cursor != null && cursor.getCount() > 0 ){
					if(cursor.moveToFirst()){
						do{
							NewsNode aNode = FeedManager.getInstance().convertToNews(cursor, false);
							aNode.setParent(feed);
							
							feed.addChild(aNode);
							
						}while(cursor.moveToNext());
					}
				}
				if(cursor != null)
					cursor.close();
			}
			
		}
		
		// The same node is returned whether or not rows were added.
		return this.data;
	}
	@Override
	protected void onPostExecute(BaseDataNode result) {
		// A cancelled task does not refresh the tile.
		if(this.isCancelled())
			return;
		
		if(this.fr != null){
			View v = this.fr.getView();
			if(v != null){
                // The result is not used; loadData reads the data itself, and it runs only while
                // the fragment still has a view.
                NewsTile tile = (NewsTile) this.fr;
                tile.loadData();
			}
		}
	}

}
