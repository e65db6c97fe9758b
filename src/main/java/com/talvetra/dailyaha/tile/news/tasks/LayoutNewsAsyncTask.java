/*
 * Builds the news list shown in a tile's scroll view. On the UI thread it first empties the tile's
 * content layout. On a background thread it then inflates and fills cell views for a tag node (the
 * home page), a plain channel or a search channel, and hands each finished view to publishProgress
 * so onProgressUpdate appends it to root in order. root is captured in onPreExecute and read by
 * every layout method, while the tile is held only weakly and each use re-reads it and stops or
 * skips work when it is gone. A static lock flag shared by all instances lets other code pause
 * addView between children through setLock. Once done, the task restores the scroll offset and
 * tells TileManager that loading finished.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.tile.SectionTile;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.listener.NewsUpdateListener;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.item.listener.OnNewsHeaderClickListener;
import com.talvetra.dailyaha.tile.news.item.listener.OnNewsItemClickListener;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyLinearLayout;
import com.talvetra.dailyaha.views.MyScrollView;
import com.talvetra.dailyaha.views.MyTextView;
import com.talvetra.utils.DateUtils;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.FeedDef;
import com.talvetra.utils.MemoryManager;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.RefNewsNode;
import com.talvetra.utils.parser.model.SearchChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Takes no parameters, publishes Views as progress and has no result; an AsyncTask instance can
 * execute only once, so each layout pass needs a new task.
 */
public class LayoutNewsAsyncTask extends AsyncTask<Void, View, Void> {

	/**
	 * Shared by every instance: mIsLock is read and written only while holding mLockObj, and
	 * notifyAll on it wakes any addView waiting for the flag to clear.
	 */
	protected static Object mLockObj = new Object();
	protected static boolean  mIsLock = false;
	
	/**
	 * Content layout of the tile's MyScrollView, set on the UI thread in onPreExecute or
	 * onCancelled; doInBackground does nothing while it is null, and the layout methods use its
	 * context and resources to inflate cells.
	 */
	protected LinearLayout root    = null;
	/**
	 * Weak so a pending task does not keep the tile alive; every method calls get() again and
	 * returns early or skips the step when it yields null.
	 */
	protected WeakReference<SectionTile> mCallbackRef = null;
	/**
	 * A TagNode produces the home layout, a ChannelNode the summary or search layout, and any
	 * other node type produces no views.
	 */
	protected BaseDataNode mParent = null;
	/**
	 * Scroll position applied in onPostExecute; -1 means none was given, and then the view scrolls
	 * to y = 1.
	 */
	protected float offset = 0;
	protected boolean isRetry = false;
	/**
	 * Set in doInBackground for a channel that is not subscribed and is not a search channel; it
	 * selects the home cell layout in layoutSummaryNews and the home cell height in initialViews.
	 */
	protected boolean isPreview = false;
	
	/**
	 * o becomes the scroll offset restored after layout; the tile is only wrapped, so the task
	 * never prevents it from being collected.
	 */
	public LayoutNewsAsyncTask(SectionTile callback, BaseDataNode node, float o, boolean isRetry)  {
		mCallbackRef = new WeakReference<SectionTile>(callback);
		mParent = node;
		this.offset = o;
		this.isRetry = isRetry;
	}

	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
		
		synchronized(mLockObj) {
		    mLockObj.notifyAll();
		}
		
		SectionTile tile = mCallbackRef.get();
		if(tile != null && tile.getView() != null && tile.getView().findViewById(R.id.myScrollView1) != null)
			root = ((MyScrollView)tile.getView().findViewById(R.id.myScrollView1)).getContentLayout();
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground; if the tile or its view is missing, root
		// stays null and the background pass returns without publishing anything.
		if( isCancelled() ) return;
		
		SectionTile tile = mCallbackRef.get();
		if(tile == null) return;
		
		View v = tile.getView();
		if(v == null) return;
		
		ScrollView scrollview = (ScrollView)tile.getView().findViewById(R.id.myScrollView1);
		View scrollV = v.findViewById(R.id.myScrollView1);
		root = ((MyScrollView)scrollV).getContentLayout();
	
		// The old cells go through NewsLayoutHelper while they are still children of root and are
		// only then detached, so the new pass never appends to leftover rows.
		NewsLayoutHelper.releaseViews(root);
		root.removeAllViews();
		mCallbackRef.get().clearAllNewsNode();
		MemoryManager.getUsedMemory();
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		// Half-second delay on the background thread before any view is built; an interrupt only
		// prints the trace and the pass continues.
		try {
			 Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		
		// Checked after the delay, so a cancel that arrived while sleeping stops the pass before
		// anything is published.
		if( isCancelled() ) return null;
		if(root == null) return null;
		
		if(mParent instanceof TagNode)
		{
			TagNode tagNode = (TagNode)mParent;
			// A tag whose only child is the fixed top-news URL channel loses that child and so
			// counts as empty; for example children [top] become [] and the empty view is shown
			// instead of a lone top strip.
			if( tagNode.getChildrenCount() == 1)
			{
				ChannelNode channelNode = (ChannelNode)tagNode.getChild(0);
				if(channelNode.getXmlUrl().equals("dailyaha://topnews/")) {
				    tagNode.remove(0);
				}
			}
			
			if( tagNode.getChildrenCount() == 0 ) {
				View emptyV = createEmptyView();
				publishProgress(emptyV);
			}
			else {
			    // The refreshed top channel is put back in front by checkTopChannelNode before
			    // layoutHomeNews walks the children in order.
			    checkTopChannelNode(tagNode);
			    layoutHomeNews(tagNode);
			}
		} else if (mParent instanceof ChannelNode) {
			ChannelNode channelNode = (ChannelNode)mParent;
			if(channelNode.getChildrenCount() == 0 ) {
				View emptyV = createEmptyView();
				publishProgress(emptyV);
			} else {
			    boolean isSearchNode = false;
			    // Type -254 is handled as a search channel, and layoutSearchNews casts the node to
			    // SearchChannelNode, so channels of that type must be of that class.
			    if(channelNode.getType() == -254)
			        isSearchNode = true;
			    
			    // The non-short-circuit & always calls isSubscriped; the result is true only when
			    // the feed is not subscribed and the channel is not a search channel, so a search
			    // channel is never a preview.
			    isPreview = (!FeedManager.getInstance().isSubscriped(channelNode.getXmlUrl()) & !isSearchNode);
			   
			    if( isSearchNode )
			        layoutSearchNews(channelNode);
			    else
			        layoutSummaryNews(channelNode);
			    
			    try {
			        Thread.sleep(20);
			    } catch (InterruptedException e) {
			        e.printStackTrace();
			    }
			}
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(View... values) {	
		if( isCancelled() ) 
			return;
	    
		if( values.length < 1 )
			return;
		
		View childV = values[0];
		root.addView(childV);
	}

	@Override
	protected void onPostExecute(Void result) {
		final SectionTile callback = mCallbackRef.get();
		if( callback == null )
			return;
		
		try {
			// adjust the offset view
			final ScrollView scrollView = (ScrollView)callback.getView().findViewById(R.id.myScrollView1);
			ProgressBar progressBar = (ProgressBar)callback.getView().findViewById(R.id.progressBar);
			
			// Animation on MyLinearLayout is turned off at 100 ms, while the scroll runs, and back
			// on at 300 ms; for offset 250.7 the view scrolls to y = 250 and the tile's offset is
			// reset to -1 so it is not reused.
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					MyLinearLayout.setAnimationFlag(false);
					if( offset != -1 ) {
						int pos = (int)offset;
						scrollView.smoothScrollTo(0, pos);
						callback.setScrollOffset(-1);
					} else {
						int pos = 1;
						scrollView.smoothScrollTo(0, pos);
					}
				}	
			}, 100);
			
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					MyLinearLayout.setAnimationFlag(true);
				}	
			}, 300);
		} catch(Exception e) {
		}

		// Sent even when the view lookup above threw, because any exception in that block is
		// swallowed.
		TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_NEWS_LOAD_DONE);
	}
	
	/**
	 * true makes addView stop before its next child; false wakes every waiter so they re-check the
	 * flag.
	 */
	public static void setLock(boolean flag) {
	    synchronized(mLockObj) {
	        mIsLock = flag;
	    
	        if( mIsLock == false )
	            mLockObj.notifyAll();
	    }
	}
	
	/**
	 * Reads the flag under the same monitor that setLock writes it with.
	 */
	public static boolean isLocked() {
	    synchronized(mLockObj) {
            return mIsLock;
        }
	}
	
    /**
     * Runs on the background thread: the parent is published empty, then each former child is
     * published on its own, so onProgressUpdate adds them to root as siblings after the parent,
     * not back inside it. Before each child it waits while the shared lock is set and the task is
     * not cancelled; the while loop re-checks after every wake or swallowed interrupt. A null
     * parent publishes nothing.
     */
    protected void addView(ViewGroup parent) {
        if ( parent == null )
            return;

        try {
            Thread.sleep(40);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }

        // The children are copied out first because removeAllViews below would otherwise leave
        // nothing to iterate.
        List<View> childrenList = new ArrayList<View>();

        for (int j = 0; j < parent.getChildCount(); j++) {
            View v = parent.getChildAt(j);
            childrenList.add(v);
        }

        parent.removeAllViews();
        publishProgress(parent);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
        for (View v : childrenList) {  
            synchronized(mLockObj) {
                while(mIsLock == true && isCancelled() == false) {
        		    try {
            	        mLockObj.wait();
                    } catch (InterruptedException e) { }
                    
                }
            }
            
            publishProgress(v);
            
            try {
                Thread.sleep(20);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }
	
	private View createEmptyView() {
		// Runs on the background thread and needs root set. Inflated with a null parent, the view
		// has no layout params until initialViews supplies them; with the tile gone it is returned
		// as it is.
		View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_empty_cell_layout, null);
        // A placeholder node with id -1 and the no-data string stands in for a news item so
        // initialViews can fill the cell like a normal one.
        NewsNode node =  new NewsNode();
        node.setId(-1);
        node.setTitle(child.getContext().getString(R.string.IDS_NO_DATA));
        
        child.setTag(node);
        initialViews(child, node);
        if (child.getLayoutParams() == null)
            return child;
        
        // The cell is made square at the screen width, so a 1080-pixel-wide screen gives 1080 x
        // 1080 with no margins; the LinearLayout cast holds because initialViews always installs
        // LinearLayout.LayoutParams.
        int w = root.getContext().getResources().getDisplayMetrics().widthPixels;
		child.getLayoutParams().width = w;
		child.getLayoutParams().height = w;
        ((LinearLayout.LayoutParams)child.getLayoutParams()).topMargin = 0;
		((LinearLayout.LayoutParams)child.getLayoutParams()).bottomMargin = 0;
		((LinearLayout.LayoutParams)child.getLayoutParams()).leftMargin = 0;
		((LinearLayout.LayoutParams)child.getLayoutParams()).rightMargin = 0;
		
		child.findViewById(R.id.news_item_img_frame).setVisibility(View.VISIBLE);

		ImageView img = ((ImageView)child.findViewById(R.id.news_item_img));
		img.setVisibility(View.VISIBLE);
		img.setImageResource(R.drawable.icon_no_news);
		// Tapping the icon sends ACTION_SETTING_FEED and opens the drawer at the END side; the
		// view's context must be MainActivity for the cast to work.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		 		TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_SETTING_FEED);
		 		DrawerLayout layout =  (DrawerLayout)((MainActivity)v.getContext()).findViewById(R.id.drawer);
		 		layout.openDrawer(Gravity.END);
			}
		});
		
		child.setBackgroundResource(R.drawable.background_w);
		
		return child;
	}

	/**
	 * Collects fresh top news, removes a copy of the top channel found at index 0 (matched by
	 * URL), reinserts the fresh one at 0 only when more than one child remains, and finally drops
	 * the first fixed-URL child when the top channel has no items. Example: [top, A, B] becomes
	 * [A, B] and then [top', A, B], and returns to [A, B] if top' is empty; [top, A] ends as [A],
	 * because one remaining child is not enough to reinsert.
	 */
	private void checkTopChannelNode(TagNode tagNode) {

		SectionTile tile = mCallbackRef.get();
		if (tile == null)
			return;
		FeedManager.getInstance().collectTopNews(tile.getActivity());
		ChannelNode topChannel = FeedManager.getInstance().getTopNode();
		    
		boolean isExist = false;
		if( tagNode != null && tagNode.getChildrenCount() > 0 ) {
		    // Cast assumes every child of a tag is a ChannelNode; the caller only gets here with
		    // at least one child.
		    ChannelNode c = (ChannelNode)tagNode.getChild(0);
			if(c.getXmlUrl().equals(topChannel.getXmlUrl())) {
			   tagNode.remove(0);
			}
				
		    if(tagNode.getChildrenCount() > 1 && isExist == false )
		        tagNode.addChild(topChannel, 0);

		    if(topChannel.getChildrenCount() == 0) {
		        for(int i = 0; i < tagNode.getChildrenCount(); i++) {
		            ChannelNode data = (ChannelNode)tagNode.getChild(i);
		            if(data.getXmlUrl().equals("dailyaha://topnews/")) {
		                tagNode.remove(i);
		                break;
		            }
		        }
		    }
		}
		
	}

	/**
	 * Every child of the top channel is a RefNewsNode; the cell's tag keeps the reference node,
	 * but its contents come from the referenced NewsNode.
	 */
	private View createHomeTopNewsView(ChannelNode channelNode) {
	    LinearLayout.LayoutParams lp = null;
		int h = (int)root.getResources().getDimension(R.dimen.news_top_container_height);

		View topV = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_top_container_layout, null);

		lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				h);
				
		topV.setLayoutParams(lp);
		LinearLayout layout = (LinearLayout)topV.findViewById(R.id.top_container);
				
		// Cells go straight into the container instead of being published one by one, so the whole
		// strip reaches root in one progress update.
		for(int j = 0; j < channelNode.getChildrenCount(); j++) {
	        RefNewsNode node = (RefNewsNode)channelNode.getChild(j);
	        View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_top_cell_layout, null);
	        child.setTag(node);
			NewsNode refNews = node.getRefNews();
	        initialTopViews(child, refNews);
	        layout.addView(child);
	    }
	
		return topV;
	}
	
	/**
	 * Walks the tag's channels in order: the fixed-URL channel becomes the top strip, types 6 and
	 * -254 are skipped with no header, and every other channel gets a header followed by at most
	 * its first three items.
	 */
	private void layoutHomeNews(TagNode tagNode)
	{
		for(int i = 0; i < tagNode.getChildrenCount(); i++) {
			ChannelNode channelNode = (ChannelNode)tagNode.getChild(i);
			
	        if( channelNode.getXmlUrl().equals("dailyaha://topnews/"))
	        {
				View topContainerV = createHomeTopNewsView(channelNode);
				publishProgress(topContainerV);
			}
	        else
	        {
	        	// The continue also skips the 20 ms pause at the end of the loop, so skipped
	        	// channels cost no delay.
	        	if( (channelNode.getType() == 6) 
	        		|| (channelNode.getType() == -254))
	        		continue;
	        
				// make header
				View headV = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_block_header, null);
				headV.setTag(channelNode);
				initialHeader(headV, channelNode);
				publishProgress(headV);
				
				// Breaking after publishing j = 2 caps each block at three cells; a channel with
				// five items shows items 0, 1 and 2, and one with two items shows both.
				for(int j = 0; j < channelNode.getChildrenCount(); j++) 
				{	
			        NewsNode node = (NewsNode)channelNode.getChild(j);
			        View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_cell_home_layout, null);
			        child.setTag(node);

			        initialViews(child, node);
			        publishProgress(child);
			            
			        if(j >= 2)  // N news only for home page
			            break;
			    }
				
	        }
			
			try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}	
	}
	
	private void layoutSummaryNews(ChannelNode channelNode) {
		// The section template is read once for the channel and applies to every item; unknown is
		// the default when the extra is absent.
		int sectionTemp = channelNode.getIntExtra("sectionTemplate", FeedDef.SectionTemplate.unknown.getValue());
		for(int j = 0; j < channelNode.getChildrenCount(); j++) 
		{	
	        NewsNode node = (NewsNode)channelNode.getChild(j);
	        // Type FACEBOOK_TYPE and above uses the Facebook cell. The source name is shown only when it is
	        // set and differs from the title.
	        if(channelNode.getType() >= FacebookDef.FACEBOOK_TYPE ) { // Facebook
	        	View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_cell_facebook_layout, null);
	            child.setTag(node);
	            initialViews(child, node);

	            boolean isShowFrom = false;
	            String from = node.getExtra("fb_src_name");
	        	if( !TextUtils.isEmpty(from) && !from.equals(node.getTitle()) ) {
	        		isShowFrom = true;
            	}
	        	if(isShowFrom) {
	        		TextView sepatorView = (TextView)child.findViewById(R.id.news_src_seprator);
	        		sepatorView.setTextColor(Color.rgb(183, 89, 0));
	        		sepatorView.setVisibility(View.VISIBLE);
	        		TextView dateView = (TextView)child.findViewById(R.id.item_date);
	        		dateView.setTextColor(Color.rgb(183, 89, 0));

                    TextView srcView = (TextView)child.findViewById(R.id.item_src);
	        		
	        		srcView.setText(from);
	               	srcView.setTextColor(Color.rgb(183, 89, 0));
	        		srcView.setVisibility(View.VISIBLE);	
	        	}
	        	publishProgress(child);
	        } 
	        else if(isPreview) {
	        	View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_cell_home_layout, null);
	            child.setTag(node);
	            initialViews(child, node);
	            publishProgress(child);
	        }
	        else {
	            int w = node.getIntExtra("width", -1);
                int h = node.getIntExtra("height", -1);
                
                // A vanished tile ends the whole layout, not just this item, so the remaining
                // nodes get no cells.
                SectionTile tile = mCallbackRef.get();
                if( tile == null )
                    return;
                DisplayMetrics dp = tile.getResources().getDisplayMetrics();

                int dw = dp.widthPixels;
                int dh = dp.heightPixels;

                if( w >= (dw / 2) && h >= (dh / 3) ) {
                }
                else {
                }

                // show top news cell beside first news node.
                if( ( j == 0 && !TextUtils.isEmpty(node.getImgPath()) ) ||
                  ( (sectionTemp == FeedDef.SectionTemplate.photo.getValue() || sectionTemp == FeedDef.SectionTemplate.video.getValue()) ) ||
                  ( NewsLayoutHelper.isPhotoUrl(node.getHtmlUrl()) ) ||
                  ( NewsLayoutHelper.isYoutubeUrl(node.getHtmlUrl())) ) {
                    View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_cell_summary_top_layout, null);
                    child.setTag(node);
                    initialViews(child, node);
                    TextView tv = (TextView)child.findViewById(R.id.news_item_title);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, root.getContext().getResources().getDimension(R.dimen.news_summary_top_title_font_size));
                    int h0 = (int)tile.getResources().getDimension(R.dimen.news_cell_height_summary_top);
                    // Because tile is held here as a strong reference, mCallbackRef.get() in
                    // initialViews cannot return null, so these layout params always exist to be
                    // changed.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
                    lp.height = h0;
                    lp.topMargin = 0;
                    lp.bottomMargin = 0;
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;

                    TextView dateView = (TextView)child.findViewById(R.id.item_date);
                    dateView.setTextColor(Color.rgb(183, 89, 0));

                    // hide sperate line
                    View tmpV = child.findViewById(R.id.news_item_divider);
                    if( tmpV != null )
                        tmpV.setVisibility(View.INVISIBLE);

                    // Must follow initialViews, which sets article_type to false at its end; true
                    // marks this as a top-style cell.
                    child.setTag(R.id.article_type, true);

                    child.setBackgroundResource(R.drawable.background_w);
                    publishProgress(child);
                }
                else {
                    View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_cell_summary_layout, null);
                    child.setTag(node);
                    initialViews(child, node);
                    publishProgress(child);
                }
	        }
	    }
	}

	/**
	 * Video children fill a top strip that is inflated in every case but published only when there
	 * is at least one video. Each regular child then gets a top-style cell when it has an image
	 * under the photo template, when the template is video, or when its URL is a photo or YouTube
	 * link, and otherwise a summary cell. Both cell kinds show the author as the source, with the
	 * separator and a colored date.
	 */
	private void layoutSearchNews(ChannelNode channelNode) {
		SearchChannelNode sChannelNode = (SearchChannelNode)channelNode;
		int sectionTemp = channelNode.getIntExtra("sectionTemplate", FeedDef.SectionTemplate.unknown.getValue());
		
        LinearLayout.LayoutParams lp = null;
		int h = (int)root.getResources().getDimension(R.dimen.news_top_container_height);

		View topV = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_top_container_layout, null);
		
		lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				h);
				
        topV.setLayoutParams(lp);
        LinearLayout layout = (LinearLayout)topV.findViewById(R.id.top_container);
		
        for(int j = 0; j < sChannelNode.getVideoChildrenCount(); j++) {
            NewsNode node = (NewsNode)sChannelNode.getVideoChild(j);
            View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_top_cell_layout, null);
            child.setTag(node);
            initialTopViews(child, node);
            layout.addView(child);
        }
		
		if(sChannelNode.getVideoChildrenCount() > 0 )
		    publishProgress(topV);
		
		for(int j = 0; j < sChannelNode.getChildrenCount(); j++) 
		{	
	        NewsNode node = (NewsNode)sChannelNode.getChild(j);
	        // Unlike layoutSummaryNews, the photo template alone is not enough here: the item must
	        // also have an image path.
	        if ( (!TextUtils.isEmpty(node.getImgPath()) && sectionTemp == FeedDef.SectionTemplate.photo.getValue()) ||
        		   (sectionTemp == FeedDef.SectionTemplate.video.getValue()) ||
        		   (NewsLayoutHelper.isPhotoUrl(node.getHtmlUrl())) ||
        		   (NewsLayoutHelper.isYoutubeUrl(node.getHtmlUrl())) ) {
	        	// The tile is needed only for the top-cell height; if it is gone the rest of the
	        	// search results are not laid out.
	        	SectionTile tile = mCallbackRef.get();
	        	if( tile == null )
	        	    return;
	        	View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_cell_summary_top_layout, null);
    			child.setTag(node);
    			initialViews(child, node);
    	        
    			TextView tv = (TextView)child.findViewById(R.id.news_item_title);
    	        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, root.getContext().getResources().getDimension(R.dimen.news_summary_top_title_font_size));
    			int h0 = (int)tile.getResources().getDimension(R.dimen.news_cell_height_summary_top);
    			LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams)child.getLayoutParams();
    	        lp0.height = h0;
    	        lp0.topMargin = 0;
    			lp0.bottomMargin = 0;
    	        lp0.leftMargin = 0;
    	        lp0.rightMargin = 0;
    	        
    	        TextView dateView = (TextView)child.findViewById(R.id.item_date);
    	        dateView.setTextColor(Color.rgb(183, 89, 0));
    	        
    	        TextView srcView = (TextView)child.findViewById(R.id.item_src);
    	        srcView.setTextColor(Color.rgb(183, 89, 0));
                srcView.setVisibility(View.VISIBLE);
    	        srcView.setText(node.getAuthor());
    	        
    	        TextView sepatorView = (TextView)child.findViewById(R.id.news_src_seprator);
    	        sepatorView.setTextColor(Color.rgb(183, 89, 0));
    	        sepatorView.setVisibility(View.VISIBLE);

    	        // hide sperate line
                View tmpV = child.findViewById(R.id.news_item_divider);
                if( tmpV != null )
                    tmpV.setVisibility(View.INVISIBLE);
                
    	        child.setTag(R.id.article_type, true);
    	        
    	        child.setBackgroundResource(R.drawable.background_w);
    	        publishProgress(child);
	        }
	        else {
		    // The source and separator must be shown after initialViews, which hides both.
		    View child = LayoutInflater.from(root.getContext()).inflate(R.layout.news_page_cell_summary_layout, null);
		    child.setTag(node);
		    initialViews(child, node);

		    TextView dateView = (TextView)child.findViewById(R.id.item_date);
		    dateView.setTextColor(Color.rgb(183, 89, 0));
	        
    	    TextView srcView = (TextView)child.findViewById(R.id.item_src);
    	    srcView.setTextColor(Color.rgb(183, 89, 0));
            srcView.setVisibility(View.VISIBLE);
    	    srcView.setText(node.getAuthor());
    	        
    	    TextView sepatorView = (TextView)child.findViewById(R.id.news_src_seprator);
    	    sepatorView.setTextColor(Color.rgb(183, 89, 0));
    	    sepatorView.setVisibility(View.VISIBLE);

		    publishProgress(child);
	        }
	    }
	}
	
	/**
	 * The view must be a MyLinearLayout, and the tile's update listener must implement both
	 * MyLinearLayout.DisplayChangeListener and NewsUpdateListener, as the casts below require. The
	 * header gets a fixed height with zero margins, a click listener bound to the tile, a trimmed
	 * title, a hidden per-feed progress bar, and a badge shown only when FeedManager reports new
	 * items for the channel.
	 */
	protected void initialHeader(View child, ChannelNode node) {
		SectionTile callback = mCallbackRef.get();
		if(callback == null)
			return;
		    
		int h0 = (int)callback.getActivity().getResources().getDimension(R.dimen.news_header_height);
	    LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,
	            h0);
	    lp0.topMargin = 0;
	    lp0.bottomMargin = 0;
	    lp0.leftMargin = 0;
	    lp0.rightMargin = 0;
	        
	    child.setLayoutParams(lp0);
		((MyLinearLayout)child).setOnDisplayChangeListener((MyLinearLayout.DisplayChangeListener)callback.getTileUpdateListener());
		
		Handler mHanlder = ((NewsUpdateListener)callback.getTileUpdateListener()).getHandler();
		((MyLinearLayout)child).setHandler(mHanlder);
		
		child.setOnClickListener(new OnNewsHeaderClickListener(callback));
			
		TextView titleView = (TextView)child.findViewById(R.id.news_item_title);
		ImageView img = ((ImageView)child.findViewById(R.id.news_item_img));
			
		img.setVisibility(View.VISIBLE);
			
		titleView.setTypeface(FeedManager.TYPEFACE_RR);
		String title = ExtractorUtils.extractContentsForUI(node.getTitle(), node.getTitle(), 100, 1);
		titleView.setText(title);
			
		boolean hasNew = FeedManager.getInstance().getFeedStatus(node);
		child.findViewById(R.id.feed_progressbar).setVisibility(View.GONE);
		child.findViewById(R.id.feed_has_new_img).setVisibility(hasNew ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Sizes are read before initialViews, which installs MATCH_PARENT x cell-height params; those
	 * are then overridden with the fixed top-cell size and margins, with the right margin always
	 * 0. If the tile is gone, initialViews sets no params and the method stops there.
	 */
	protected void initialTopViews(View child, NewsNode node) {
        int w = (int)root.getResources().getDimension(R.dimen.news_top_cell_width);
        int h = (int)root.getResources().getDimension(R.dimen.news_top_cell_height);
        int marginLR =  (int)root.getResources().getDimension(R.dimen.news_cell_top_margin_left_right);
        int marginTB =  (int)root.getResources().getDimension(R.dimen.news_cell_top_margin_top_bottom);
        initialViews(child, node);
        if (child.getLayoutParams() == null)
            return;
        
        child.getLayoutParams().width = w;
        child.getLayoutParams().height = h;
        ((LinearLayout.LayoutParams)child.getLayoutParams()).topMargin = marginTB;
        ((LinearLayout.LayoutParams)child.getLayoutParams()).bottomMargin = marginTB;
        ((LinearLayout.LayoutParams)child.getLayoutParams()).leftMargin = marginLR;
        ((LinearLayout.LayoutParams)child.getLayoutParams()).rightMargin = 0;
        
        TextView dateView = (TextView)child.findViewById(R.id.item_date);
    	dateView.setVisibility(View.GONE);
    	
        TextView srcView = (TextView)child.findViewById(R.id.item_src);
    	srcView.setVisibility(View.VISIBLE);
        srcView.setTextColor(Color.rgb(192, 90, 0));
        srcView.setText(node.getAuthor());
        
        // A translucent black fallback used only when the tile is gone; otherwise NewsLayoutHelper
        // picks the color for this node.
        int defColor = Color.argb(30 + 47, 0, 0, 0);

        SectionTile tile = mCallbackRef.get();
        if(tile != null)
            defColor = NewsLayoutHelper.getImgBgColor(tile.getActivity(), node);

        FrameLayout v = ((FrameLayout)child.findViewById(R.id.news_item_img_frame));
        ImageView img = ((ImageView)child.findViewById(R.id.news_item_img));
        img.setVisibility(View.VISIBLE);
        img.setBackgroundResource(R.drawable.icon_default_channel);
        if(v != null) {
            v.setBackgroundColor(defColor);
            v.setVisibility(View.VISIBLE);
        }

        // Overrides the false that initialViews just stored, marking this cell as top-style.
        child.setTag(R.id.article_type, true);
	}
	
	/**
	 * Fills a cell from a node and gives it LinearLayout params of MATCH_PARENT by a height chosen
	 * from the parent: home height for a tag, a preview, or a channel of type FACEBOOK_TYPE or
	 * above, and summary height otherwise. The cell must be a MyLinearLayout and its title and
	 * description views MyTextViews for the casts to hold. Source and separator are hidden here,
	 * so callers that show them must do so afterwards. Nothing happens when the tile is gone.
	 */
	protected void initialViews(View child, NewsNode node) {
		SectionTile tile = mCallbackRef.get();
		if (tile == null) {
			return;
		}

		int h;
		if (mParent instanceof TagNode || isPreview
			|| (mParent instanceof ChannelNode &&
				mParent.getType() >= FacebookDef.FACEBOOK_TYPE) /* facebook */ ) {
			h = (int)tile.getResources().getDimension(R.dimen.news_cell_height_home);
		} else {
			h = (int)tile.getResources().getDimension(R.dimen.news_cell_height_summary);
		}

		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				h);
		child.setLayoutParams(lp0);

		child.setBackgroundResource(R.drawable.cell_bg_selector);
		((MyLinearLayout)child).setOnDisplayChangeListener((MyLinearLayout.DisplayChangeListener)tile.getTileUpdateListener());
		Handler mHanlder = ((NewsUpdateListener)tile.getTileUpdateListener()).getHandler();
		((MyLinearLayout)child).setHandler(mHanlder);			
		child.setOnClickListener(new OnNewsItemClickListener(tile));
		TextView titleView = (TextView) child.findViewById(R.id.news_item_title);
		TextView dateView = (TextView)child.findViewById(R.id.item_date);
		TextView srcView =  (TextView)child.findViewById(R.id.item_src);
		TextView sepatorView = (TextView)child.findViewById(R.id.news_src_seprator);
		ImageView img = ((ImageView) child.findViewById(R.id.news_item_img));

		if(img != null)
			img.setTag(R.id.read_status, node.isRead());
		
		Pattern p = Pattern.compile("^https?://www\\.youtube\\.com/watch\\?v=[^/\\?&]+");
		p.matcher(node.getHtmlUrl());

		int defColor = Color.argb(30 + 47, 0, 0, 0);

		defColor = NewsLayoutHelper.getImgBgColor(tile.getActivity(), node);

		TextView descView = (TextView) child.findViewById(R.id.news_item_desc);
		if (descView != null) {
			descView.setTextColor(Color.rgb(31, 31, 31));
			InputFilter[] fArray = new InputFilter[1];
			// Descriptions are capped at 300 characters; a null or empty description is replaced
			// by the no-description string.
			fArray[0] = new InputFilter.LengthFilter(300);
			descView.setFilters(fArray);
			descView.setTypeface(FeedManager.TYPEFACE_LT);
			descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeedManager.getInstance().getSectionTextSize());
			descView.getViewTreeObserver().addOnGlobalLayoutListener((MyTextView) descView);

			String desc = node.getExtraDesc();
			if (desc == null || desc.length() == 0) {
				desc = child.getContext().getResources().getString(R.string.IDS_DLG_NEWS_HTML_NO_DESC);
			}
			descView.setText(desc);
		}

		titleView.setTypeface(FeedManager.TYPEFACE_RR);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeedManager.getInstance().getHomeTextSize());
		titleView.getViewTreeObserver().addOnGlobalLayoutListener((MyTextView) titleView);

		String title = ExtractorUtils.extractContentsForUI(node.getTitle(), node.getTitle(), 100, 1);
		int status = node.getPreloadState();
		// In debug mode the title starts with the preload state, so state 2 and title News show as
		// [2]News.
		if (TileManager.isDebugMode()) {
			titleView.setText("[" + status + "]" + title);
		} else {
			titleView.setText(title);
		}

		FrameLayout v = ((FrameLayout) child.findViewById(R.id.news_item_img_frame));
		String imagePath = node.getImgPath();
		if (img != null) {
			// Only setting the type tag depends on a parent; the visibility choice below runs for
			// every cell that has an image view.
			if (node.getParent() != null)
					img.setTag(R.id.type, node.getParent().getType()); // set type
					// The image frame is shown with the default icon when the untagged image tag
					// equals top, or when there is an image path and no image_status tag yet;
					// otherwise the frame is hidden and the drawable cleared.
					if ((img.getTag() != null && (img.getTag().equals("top")))
							|| (imagePath != null && imagePath.length() > 0 && img.getTag(R.id.image_status) == null)) {
						img.setVisibility(View.VISIBLE);
						img.setBackgroundResource(R.drawable.icon_default_channel);
						if (v != null) {
							v.setBackgroundColor(defColor);
							v.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						img.setImageDrawable(null);
						img.setVisibility(View.GONE);
					}

				}

		String dateStr = DateUtils.getNewsSurvivalDate(child.getContext(), node.getUpdateDate());

		if (srcView != null) {
				srcView.setVisibility(View.GONE);
			}

		if (sepatorView != null) {
				sepatorView.setVisibility(View.GONE);
			}

		if (dateView != null) {
				dateView.setText(dateStr);
				dateView.setTypeface(FeedManager.TYPEFACE_RR);
				dateView.setTextColor(Color.rgb(192, 90, 0));
			}

		NewsLayoutHelper.checkIdRead(child, node);

		ImageView cluserBtn = (ImageView) child.findViewById(R.id.cluster_btn);
		if (cluserBtn != null) {
			cluserBtn.setVisibility(View.GONE);
		}

		// The template comes from the node's parent, which is cast to ChannelNode; a node without
		// a parent uses unknown.
		int sectionTemp = FeedDef.SectionTemplate.unknown.getValue();
		if (node.getParent() != null) {
			ChannelNode channelNode = (ChannelNode) node.getParent();
			sectionTemp = channelNode.getIntExtra("sectionTemplate", FeedDef.SectionTemplate.unknown.getValue());
		}

		ImageView playBtn = (ImageView) child.findViewById(R.id.news_play_btn);
		if (playBtn != null) {
			// The play button shows for the video template or a YouTube URL, and bringToFront puts
			// it above the image.
			if ((sectionTemp == FeedDef.SectionTemplate.video.getValue()) || (NewsLayoutHelper.isYoutubeUrl(node.getHtmlUrl()))) {
				playBtn.setVisibility(View.VISIBLE);
				playBtn.bringToFront();
			} else {
				playBtn.setVisibility(View.GONE);
			}
		}

		ImageView avatarImg = (ImageView) child.findViewById(R.id.news_item_avatar);
		if (avatarImg != null) {
			avatarImg.setBackgroundResource(R.drawable.icon_account_facebook);
		}

		// Without a debug text view the method returns here and article_type is left unset.
		// Otherwise the info line is the image tag plus the size, e.g. top, (640, 480)| , or ,
		// (-1, -1)|  when neither is known.
		if (TileManager.isDebugMode()) {
			TextView txtView = (TextView) child.findViewById(R.id.debug_text_info);
			if (txtView == null) {
				return;
			}
			String info = "";

			int width = node.getIntExtra("width", -1);
			int height = node.getIntExtra("height", -1);

			if (img != null && img.getTag() != null) {
			info += (img.getTag().toString());
			}
			info += ", (" + width + ", " + height + ")| ";

			txtView.setVisibility(View.VISIBLE);
			txtView.setText(info);
		}

        // Marks a regular cell; callers that build top-style cells change this to true after
        // calling here.
        child.setTag(R.id.article_type, false);
	}
	
	/**
	 * Takes the window from sPos up to sPos + offset, clipped to the list size, and stores width
	 * times height on each node as its ratio, or 0 when either is missing. It returns the nodes
	 * sorted by that value, largest first. Example: sPos 2, offset 3 and a list of 4 give indices
	 * 2 and 3; a 640 x 480 node (307200) sorts before a node with no size. The ratio is written
	 * onto the caller's own nodes.
	 */
	protected List<NewsNode> calcNewsWeight(List<NewsNode> data, int sPos, int offset) {
	    List<NewsNode> list = new ArrayList<NewsNode>();
	    
	    for(int i = sPos; i < (sPos + offset) && i < data.size(); i++) {
	    	NewsNode node = data.get(i);
	        int w = node.getIntExtra("width", 0);
	        int h = node.getIntExtra("height", 0);
	        float ratio = 0;
	        
	        if( w != 0 && h != 0 ) {
	            ratio = w * h;
	        }
	        
	        node.setRatio(ratio);
	        list.add(data.get(i));
	    }
	    
        // Collections.sort is stable, so nodes with equal ratios, including all the zero ones,
        // keep their window order.
        Collections.sort(list, new RatioCompator());
        
        int offsetPos = list.size();
        for(int i = 0; i < list.size(); i++) {
        	NewsNode node = list.get(i);
            
        	if( node.getRatio() == 0 ) {
        		offsetPos = i;
        		break;
        	}
        }
        
	    return list;
	}
	
	/**
	 * Orders by ratio in descending order and returns 0 for equal ratios, so the sort leaves their
	 * order unchanged.
	 */
	protected class RatioCompator implements Comparator<NewsNode> {

        @Override
        public int compare(NewsNode lhs, NewsNode rhs) {
            if( lhs.getRatio() < rhs.getRatio() )
                return 1;
            else if( lhs.getRatio() > rhs.getRatio() )
                return -1;
            
            return 0;
        }
	    
	}

}
