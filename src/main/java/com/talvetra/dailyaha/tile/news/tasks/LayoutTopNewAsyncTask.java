/*
 * Builds the top-news strip at the head of the news scroll view for a tag. onPreExecute takes the
 * scroll view's content layout as root; without it doInBackground does nothing. The background
 * step puts the current top-news channel first among the tag's children and inflates one cell per
 * top item. It passes each cell to onProgressUpdate, which adds it to the container on the UI
 * thread; an empty publish clears the container first. When there is no top news, onPostExecute
 * removes the container and a leading HorizontalScrollView.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.SectionTile;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyScrollView;
import com.talvetra.utils.MemoryManager;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.RefNewsNode;
import com.talvetra.utils.parser.model.TagNode;

public class LayoutTopNewAsyncTask extends
LayoutNewsAsyncTask{

	/**
	 * 是否为空
	 */
	private boolean mIsEmpty = false;
	/**
	 * @param tile
	 * @param parent
	 * @param padding
	 */
	public LayoutTopNewAsyncTask(SectionTile tile, BaseDataNode parent,float padding) {
		// The fixed false is passed on to LayoutNewsAsyncTask's constructor.
		super(tile, parent, padding,false);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
	 */
	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
		// Wakes any thread waiting on mLockObj, so cancellation does not leave it blocked.
		synchronized (mLockObj) {
			mLockObj.notifyAll();
		}
	}

	@Override
	protected void onPreExecute() {
		if(!isCancelled()){
			
			final SectionTile tile = mCallbackRef.get();
			if(tile != null){
				final View v = tile.getView();
				if(v != null ){
					View view = v.findViewById(R.id.myScrollView1);
					// The scroll view with this id must be a MyScrollView.
					root = ((MyScrollView)view).getContentLayout();
					MemoryManager.getUsedMemory();
				}
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
            // Layout starts half a second after the task begins.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
		if(!isCancelled() && root != null){
			/**
			 * 先删除重复的top-news
			 */
			if(mParent.getId() != FeedManager.FEED_SAVED_ID){
				if(mParent instanceof TagNode){
					TagNode parentNode = (TagNode)mParent;
					/**
					 * 没有订阅
					 */
					if(parentNode.getChildrenCount()==0){
						return null;
					}
					// An empty publish reaches onProgressUpdate with no values, which clears the
					// old cells before new ones are added.
					publishProgress();
					final SectionTile tile = mCallbackRef.get();
					if(tile == null){
						return null;
					}
					FeedManager.getInstance().collectTopNews(tile.getActivity());
					ChannelNode topNode = FeedManager.getInstance().getTopNode();
					if(parentNode != null && parentNode.getChildrenCount() > 0){
						boolean isExist= false;
						ChannelNode node = (ChannelNode) parentNode.getChild(0);
						// A stale copy of the top channel in first place is dropped, then the
						// fresh node is inserted only if more than one other channel remains.
						// Example: [top, A, B] becomes [A, B] and then [top, A, B], while [top, A]
						// ends as [A].
						if(node.getXmlUrl().equals(topNode.getXmlUrl())){
							parentNode.remove(0);
						}

						/**
						 * 添加一个top-news
						 */
						if(parentNode.getChildrenCount() > 1){
							if(!isExist){
								parentNode.addChild(topNode, 0);
							}
						}
						/**
						 * 如果没有离线数据
						 */
						if(topNode.getChildrenCount() == 0){
							// With no top items, the first child with the top-news URL is removed.
							for (int iPos = 0; iPos < parentNode.getChildrenCount(); iPos++) {
								ChannelNode aNode = (ChannelNode) parentNode.getChild(iPos);
								if(aNode.getXmlUrl().equals("dailyaha://topnews/")){
									parentNode.remove(iPos);
									break;
								}
							}
						}
					}
					/**
					 * 从topnews频道里，取出topnews新闻,并且缓存图片
					 */
					int iPos = 0;
					// An if, not a loop: only position 0 can hold the top-news channel.
					if (iPos < parentNode.getChildrenCount()) {
						ChannelNode aNode = (ChannelNode) parentNode.getChild(iPos);
						if(aNode.getXmlUrl().equals("dailyaha://topnews/")){
							if(aNode.getChildrenCount()==0){
								// mIsEmpty set here or in the else below makes onPostExecute
								// remove the strip.
								mIsEmpty = true;
								return null;
							}
							for (int pos = 0; pos < aNode.getChildrenCount(); pos++) {
								RefNewsNode refNode = (RefNewsNode) aNode.getChild(pos);

								// Each cell is inflated without a parent and tagged with its
								// RefNewsNode; initialTopViews fills it from the referenced news.
								View v =LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_top_cell_layout, null);
								v.setTag(refNode);
								initialTopViews(v, refNode.getRefNews());
								publishProgress(v);	
							}
						}else{
							mIsEmpty = true;
						}

						/**
						 * 线程空闲
						 */
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return null;
	}



	@Override
	protected void onProgressUpdate(View... values) {
		if(!isCancelled()){
			// No values means clear; otherwise exactly one cell is appended.
			LinearLayout topContainer = (LinearLayout)root.findViewById(R.id.top_container);
			if(topContainer != null){
				if(values.length < 1){
					NewsLayoutHelper.releaseViews(topContainer);
					topContainer.removeAllViews();
				}else{
					View v = values[0];
					topContainer.addView(v);
				}	
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if(mIsEmpty){
			LinearLayout topContainer = (LinearLayout)root.findViewById(R.id.top_container);
			/**
			 * 释放图片,排除图片隐性占用Heap
			 */
			NewsLayoutHelper.releaseViews(topContainer);
			topContainer.removeAllViews();
			root.removeView(topContainer);
			// The leading HorizontalScrollView is removed only when it is root's first child.
			if(root.getChildAt(0) instanceof HorizontalScrollView){
				root.removeViewAt(0);
			}
		}
		super.onPostExecute(result);
	}
}
