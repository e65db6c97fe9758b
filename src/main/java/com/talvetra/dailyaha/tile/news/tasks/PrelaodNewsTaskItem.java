/*
 * Fills one news list row after preloading its NewsNode in the background. doInBackground calls
 * the run method of the Facebook or the generic preload thread directly on the task's worker
 * thread, only for nodes whose preload state is unknown, and records that it did so. onPostExecute
 * then writes the title, image, description and optional source label into the row on the UI
 * thread. Both the row view and the node are held through weak references, so a view or node that
 * has been collected simply skips the update.
 */
package com.talvetra.dailyaha.tile.news.tasks;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.threads.PreloadFBNewsThread;
import com.talvetra.dailyaha.news.threads.PreloadNewsThread;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.views.MyTextView;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.NewsNode;

import java.lang.ref.WeakReference;

public class PrelaodNewsTaskItem extends AsyncTask<NewsNode, Void, Void>
{
	protected	WeakReference<View> mViewRef	= null;
	protected	WeakReference<NewsNode> mNodeRef 	= null;
	/**
	 * Set on the worker thread and read in onPostExecute; a node that was already preloaded leaves
	 * it false, so the row is not refilled.
	 */
	private	boolean	isPreloaded		= false;
	public PrelaodNewsTaskItem(View view)
	{
		mViewRef	= new WeakReference<View>(view);
	}
	
	/**
	 * 预加载新闻条目
	 */
	@Override
	protected Void doInBackground(NewsNode... params)
	{
		// Only the first argument is used; any further nodes passed to execute are ignored.
		NewsNode node = params[0];
		if(node != null )
		{
			if(mViewRef.get() != null )
			{
				View view = mViewRef.get();
				mNodeRef	= new WeakReference<NewsNode>(node);
				if(node.getPreloadState() == BaseDataNode.PRELOAD_UNKNOW )
				{
					//先判断是不是FB数据
					int type = node.getParent().getType();
					// A parent type at or above FACEBOOK_TYPE selects the Facebook preloader.
					if(type >= FacebookDef.FACEBOOK_TYPE )
					{
						PreloadFBNewsThread thread = new PreloadFBNewsThread(view.getContext(), node);
						// run is called directly, so the preload finishes on this worker thread
						// before doInBackground returns and no extra thread is started.
						thread.run();
					}
					else
					{
						PreloadNewsThread thread = new PreloadNewsThread(view.getContext(), node);
						thread.run();
					}
					isPreloaded	= true;
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// mNodeRef is set only when the view was still alive in doInBackground, so a view
		// collected earlier skips the whole fill.
		if(mNodeRef != null && mNodeRef.get() != null )
		{
			if(isPreloaded )
			{
				NewsNode node = mNodeRef.get();
				View view	= mViewRef.get();
				if(view != null )
				{
					//填充标题
					TextView titleView = (TextView) view.findViewById(R.id.news_item_title);
					if ( titleView != null )
					{
						String title = node.getTitle();
						title = ExtractorUtils.extractContentsForUI(title, title, 100, 1); //limit to 100 characters and 1 line.
						int status = node.getPreloadState();
						if ( TileManager.isDebugMode() )
						{
							// In debug mode the numeric preload state is shown in brackets before
							// the title.
							titleView.setText("["+status+ "]"+ title);
						}
						else
						{
							titleView.setText(title);
						}
					}
					//填充图标
					ImageView imageView = (ImageView) view.findViewById(R.id.news_item_img);
					View frame = view.findViewById(R.id.news_item_img_frame);
					// Rows whose image view is tagged top keep the image and its frame visible
					// even when the node has no image path.
					boolean bIsTopNews = (imageView.getTag() != null && imageView.getTag().toString().equals(
							"top")) ? true : false;
					if ( TextUtils.isEmpty(node.getImgPath()) )
					{
						if ( !bIsTopNews )
						{
							imageView.setVisibility(View.GONE);
							frame.setVisibility(View.GONE);
						}
					}
					else
					{
						imageView.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.icon_default_channel);
						int transperantBlkBg = Color.argb(0x4D, 0, 0, 0);
						int alphaColor = NewsLayoutHelper.getImgBgColor(view.getContext(), node);
						if ( frame != null )
						{
							frame.setBackgroundColor(alphaColor);
							frame.setVisibility(View.VISIBLE);
						}
						
						ImageFetcher feacher = ((DailyahaApp) view.getContext().getApplicationContext()).getImageFetcher();
						if ( (node != null) && (feacher != null) )
						{
							feacher.loadImage(node.getImgPath(), imageView, true);
						}
					}
					
					//填充内容介绍
					TextView descView = (TextView) view.findViewById(R.id.news_item_desc);
					if ( descView != null )
					{
						String desc = node.getExtraDesc();
						if ( (desc == null) || (desc.length() == 0) )
						{
							desc = view.getContext().getResources().getString(R.string.IDS_DLG_NEWS_HTML_NO_DESC);
						}
						
							InputFilter[] fArray = new InputFilter[1];
							// The length limit equals the text's own length, so the whole
							// description is accepted.
							fArray[0] = new InputFilter.LengthFilter(desc.length());
							descView.setFilters(fArray);
						descView.setText(desc);
						descView.setVisibility(View.VISIBLE);
						// The description view must be a MyTextView or the cast throws; it is
						// registered as a global layout listener each time the row is filled.
						descView.getViewTreeObserver().addOnGlobalLayoutListener((MyTextView)descView);
					}
					
					//check whether it is 3rd party news or not
					boolean isShowFrom = false;
					String from = node.getExtra("fb_src_name");
					// The source label appears only when fb_src_name is present and differs from
					// the title; the separator, date and source then share the same brown colour.
					if (!TextUtils.isEmpty(from) && !from.equals(node.getTitle())) {
						isShowFrom = true;
					}
					if (isShowFrom){
						TextView srcDividerView = (TextView)view.findViewById(R.id.news_src_seprator);
						srcDividerView.setTextColor(Color.rgb(183, 89, 00));
						srcDividerView.setVisibility(View.VISIBLE);
						TextView dateView = (TextView)view.findViewById(R.id.item_date);
						dateView.setTextColor(Color.rgb(183, 89, 00));
						TextView srcView = (TextView) view.findViewById(R.id.item_src);
						srcView.setText(from);
						srcView.setTextColor(Color.rgb(183, 89, 00));
						srcView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
