/*
 * Shows the articles of the feed selected in FeedManager in a swipeable pager, opening on the
 * selected news item and keeping FeedManager's selected news in step as pages change. A toolbar
 * above the article offers open-original, share, save and go-to-channel actions, and each one
 * reads the current pager item from FeedManager's selected feed list. The save icon is refreshed
 * on every page selection and again when the save task reports back. The toolbar slides with the
 * web view's scrolling and animates back in on each page change. A tapped image can be shown in a
 * full-screen gallery overlay, loaded by a background task through the activity's image fetcher
 * and cache, which onDestroy flushes and closes.
 */
package com.talvetra.dailyaha;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvetra.dailyaha.social.facebook.FacebookClient;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.adapter.ArticlePagerAdapter;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.tile.news.tasks.DoSavedAsyncTask;
import com.talvetra.dailyaha.views.LockablePager;
import com.talvetra.dailyaha.views.NpWebView;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.ImageHelper;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.cache.ImageCache;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.SearchNewsNode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.polites.android.GestureImageView;

public class ArticleActivity extends FragmentActivity implements
	ViewPager.OnPageChangeListener, DoSavedAsyncTask.OnSaveCompleteListener, NpWebView.OnScrollChangedCallback {

	private static final String ARTICLE_PREF = "article.pref";
	private static final String ARTICLE_KEY_ID = "article.id";
	private static final String ARTICLE_KEY_INDEX = "article.idx";
	
	/**
	 * Re-enables paging. onPageSelected locks the pager and posts this 200 ms later, so swiping is
	 * blocked for that span after each page change.
	 */
	public class LockRunnable implements Runnable {
		@Override
		public void run() {
			mPager.setLocked(false);
		}
	}
	
	private static final String IMAGE_CACHE_DIR = "images";
	
	AdView adView;
	
	private LockablePager mPager = null;
	
	private ImageFetcher mImageFetcher;

	private ImageView linkBtn = null;
	private ImageView shareBtn = null;
	private ImageView saveBtn = null;
	private ImageView moreBtn = null;
	
	private LinearLayout webToolBar  = null;
	private int mCurrentScrollPos = 0;

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		
		setContentView(R.layout.activity_article);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// Uses half of the larger screen dimension as the fetcher's target size, e.g. 1920x1080
		// gives 1920/2 = 960.
		int imageThumbSize = (height>width)?height:width;
		imageThumbSize = imageThumbSize/2;
		
		ImageCache.ImageCacheParams cacheParams = 
			new ImageCache.ImageCacheParams(getApplicationContext(), IMAGE_CACHE_DIR, false);

		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
		
        mImageFetcher = new ImageFetcher(getApplicationContext(), imageThumbSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);
		
		// With no selected feed list, or an empty one, the activity finishes at once and nothing
		// below is set up. mPager then stays null, which onDestroy checks before using it.
		if (FeedManager.getInstance().getSelectedFeedNews() == null
				|| FeedManager.getInstance().getSelectedFeedNews().size() == 0) {
			this.finish();
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			return;
		}
		
		mPager = (LockablePager) findViewById(R.id.article_pager);
		mPager.setAdapter(new ArticlePagerAdapter(getSupportFragmentManager(), this));
		mPager.setOnPageChangeListener(this);
		
		ImageView webCloseBtn = (ImageView)findViewById(R.id.web_close_btn);
		webCloseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArticleActivity.this.finish();
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		
		// tool bar above the article web view
		webToolBar = (LinearLayout) findViewById(R.id.web_toolbar);
		linkBtn = (ImageView) findViewById(R.id.btn_link);
		shareBtn = (ImageView) findViewById(R.id.btn_share);
		saveBtn = (ImageView) findViewById(R.id.btn_save);
		moreBtn = (ImageView) findViewById(R.id.btn_more);
		
		linkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doOpenWeb();
			}
		});
		
		shareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doShare();
			}
		});
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSave();
			}
		});
		
		moreBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToChannel();
			}
		});
		
		// startIndex is the selected news item's position in the selected feed list, so the pager
		// opens on the article that was picked.
		int startIndex = 0;
		NewsNode startNews = FeedManager.getInstance().getSelectedNews();
		
		if (FeedManager.getInstance().getSelectedFeedNews() != null) {
			startIndex = FeedManager.getInstance().getSelectedFeedNews().indexOf(startNews);
		}
		
		mPager.setCurrentItem(startIndex);

		ChannelNode channel = (ChannelNode)startNews.getParent();
		// Three save-icon states: saved, parent type 6 (remove icon), or anything else (save
		// icon). The same choice is repeated in onPageSelected and onSaveComplete, so a change
		// here must be made in all three.
		if (startNews.isSaved()) {
			saveBtn.setImageResource(R.drawable.btn_saved_article_selector);
		}else{
			if (startNews.getParent().getType() == 6){
				saveBtn.setImageResource(R.drawable.btn_saved_remove_article_selector);
			
			}else{
				saveBtn.setImageResource(R.drawable.btn_saved_save_article_selector);
				}
		}

		findViewById(R.id.article_gallery_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideArticleGallery();
			}
		});
		
		// The more button is hidden only for a channel that is neither subscribed nor the saved
		// feed. The other three buttons are visible in both branches, and channel type -254 forces
		// the more button visible again.
		if (!FeedManager.getInstance().isSubscriped(channel.getXmlUrl()) && channel.getId() != FeedManager.FEED_SAVED_ID ) {
			linkBtn.setVisibility(View.VISIBLE);
			shareBtn.setVisibility(View.VISIBLE);
		    saveBtn.setVisibility(View.VISIBLE);
		    moreBtn.setVisibility(View.GONE);
		} else {
			linkBtn.setVisibility(View.VISIBLE);
		    shareBtn.setVisibility(View.VISIBLE);
		    saveBtn.setVisibility(View.VISIBLE);
		    moreBtn.setVisibility(View.VISIBLE);
		}
		if (channel.getType()==-254){
			moreBtn.setVisibility(View.VISIBLE);			
		}
		// Runs the start page through the same lock, toolbar animation, icon update and read
		// notification that later page changes get.
		onPageSelected(startIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables fetcher work on each resume. onDestroy turns it off before flushing and
		// closing the cache. A new ad request is also made on every resume.
		mImageFetcher.setExitTasksEarly(false);
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtils.sendScreenView(this, "DetailPage/");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) 
			adView.destroy();
		
		// Cancels any gallery download before the fetcher is closed and nulled. DownloadImgTask
		// returns null if it finds mImageFetcher already gone.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		mImageFetcher.closeCache();
		mImageFetcher = null;
		if (mPager != null) 
			mPager.removeAllViews();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		
		View view  = findViewById(R.id.article_gallery);
		// Back first closes an open gallery overlay. Only when the overlay is not visible does it
		// log a back event for the current article and leave with the zoom transition.
		if (view != null && view.getVisibility()==View.VISIBLE){
			view.setVisibility(View.GONE);
		}else{
			NewsNode n = FeedManager.getInstance().getSelectedFeedNews().get(mPager.getCurrentItem());
			TrackingUtils.sendEvent(this, "ArticleControl", "backSection/Article/", "BackSection"+n.getHtmlUrl());

			
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	//******************************************************* 
	//
	//View Pager Listener
	//
	//*******************************************************
	@Override
	public void onPageScrollStateChanged(int state) {
		
		// Once a swipe settles, the selected news is synced to the pager's current item. The
		// dragging branch does nothing.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			
		} else if (state == ViewPager.SCROLL_STATE_IDLE) {
			NewsNode n = 
					FeedManager.getInstance().getSelectedFeedNews().get(mPager.getCurrentItem());
			FeedManager.getInstance().setSelectedNews(n);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Any exception in the body below, such as a position outside the list, is swallowed, and
		// the save icon and read state are then left as they were.
		mPager.setLocked(true);
		mPager.postDelayed(new LockRunnable(), 200);
		doAnimation(true);
		try {
			NewsNode n = 
					FeedManager.getInstance().getSelectedFeedNews().get(position);
			FeedManager.getInstance().setSelectedNews(n);
			if (n.isSaved()) {
				saveBtn.setImageResource(R.drawable.btn_saved_article_selector);
			}else{
				if (n.getParent().getType() == 6){
					saveBtn.setImageResource(R.drawable.btn_saved_remove_article_selector);
				}else{
					saveBtn.setImageResource(R.drawable.btn_saved_save_article_selector);
				}
			}
			//sync main and article item
			if (!n.isRead()) {
				TileUpdateMessage msg = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_ITEM_READ);
				msg.obj = n;
				TileManager.getInstance().notifyTile(msg);
			}
		} catch (Exception e) {}
	}

	/**
	 * Button listeners
	 */

	public void doShare() {
		// Builds a plain-text send intent and wraps it in a chooser. The title, cut by
		// ExtractorUtils to 1000, serves as both title and subject, and the URL is also put under
		// the "URL" extra. The body is the URL, a blank line, then the extracted description. The
		// lock is released as soon as startActivityForResult returns.
		NewsNode n = 
				FeedManager.getInstance().getSelectedFeedNews().get(mPager.getCurrentItem());
		if (n != null) {
			if(!ButtonLock.getInstance().isBtnClicked()){
				ButtonLock.getInstance().setBtnClicked();
				NewsNode item = n;
				String url =  item.getHtmlUrl();
				
                TrackingUtils.sendEvent(this, "ArticleControl", "Share/Article/", "Share/"+n.getHtmlUrl());
				
				Intent it2 = new Intent(Intent.ACTION_SEND);
				it2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				
				it2.setType("text/plain");
				
				String n_title = ExtractorUtils.extractContentsForUI(item.getTitle(), item.getTitle(), 1000, 1);
				it2.putExtra(Intent.EXTRA_TITLE, n_title);
				it2.putExtra(Intent.EXTRA_SUBJECT, n_title);
				it2.putExtra("URL",url);
				String desc_full = item.getDesc();
				 
				String n_desc = ExtractorUtils.extractContentsForUI(desc_full, item.getTitle(), 1000,1);
				
				it2.putExtra(Intent.EXTRA_TEXT,url+"\n\n"+n_desc);
				
				Intent openInChooser = new Intent(Intent.ACTION_CHOOSER);
				openInChooser.putExtra(Intent.EXTRA_INTENT, it2);
				
				startActivityForResult(openInChooser, 0);
				
				ButtonLock.getInstance().releaseBtnClicked();
			}
		}
	}
	
	public void doSave() {
		// The size check keeps get() within the list before anything else runs. The save runs in
		// DoSavedAsyncTask with this activity as both context and listener, and onSaveComplete
		// then updates the icon.
		if (FeedManager.getInstance().getSelectedFeedNews().size()> mPager.getCurrentItem()) {
			NewsNode n = 
					FeedManager.getInstance().getSelectedFeedNews().get(mPager.getCurrentItem());
			if (n != null) {
				if(!ButtonLock.getInstance().isBtnClicked()){
					ButtonLock.getInstance().setBtnClicked();
					DoSavedAsyncTask d = new DoSavedAsyncTask(this, this);
					d.execute(n);
					ButtonLock.getInstance().releaseBtnClicked();
				}
			}
		}
	}
	
	@JavascriptInterface
	public void doOpenWeb() {
		NewsNode n = 
				FeedManager.getInstance().getSelectedFeedNews().get(mPager.getCurrentItem());
		
        TrackingUtils.sendEvent(this, "ArticleControl", "LinkOriginal/Article/", "LinkOriginal/"+n.getHtmlUrl());
		
		try {
			// Types FACEBOOK_TYPE and above are treated as Facebook posts. fb_id must look like "123_456":
			// the deep link takes the whole id with owner 123, and the web link uses 123 and 456.
			// A missing underscore throws, and the exception is ignored.
			if (n.getParent().getType() >= FacebookDef.FACEBOOK_TYPE) {
				String fb_id = n.getExtra("fb_id");
				String fb_owner = fb_id.split("_")[0];
				String fb_id_for_web = fb_id.split("_")[1];
				final String FACEBOOK_DEEPLINK_POST = "fb://post/%1$s?owner=%2$s";
				final String FACEBOOK_WEBLINK_POST = "https://www.facebook.com/%1$s/posts/%2$s";
				String fbintent = String.format(FACEBOOK_DEEPLINK_POST, fb_id, fb_owner);
				String fbintenturl = String.format(FACEBOOK_WEBLINK_POST, fb_owner, fb_id_for_web);
				FacebookClient.getInstance().fbClick(
						this,
						fbintent, fbintenturl);

			} else {
				// Other items open their HTML URL with a view intent. Any exception, such as no
				// app to handle it, is dropped by the catch below.
				Uri uri = Uri.parse(n.getHtmlUrl());
		        Intent it = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(it);
			}
	        
		} catch (Exception e) {
			
		}
	}

	@JavascriptInterface
	public void doOpenExternalLink() {
		NewsNode n = 
				FeedManager.getInstance().getSelectedFeedNews().get(mPager.getCurrentItem());
		try {
			// Only items whose parent is a Facebook type open their fb_src_link extra. For any
			// other type this method does nothing.
			if (n.getParent().getType() >= FacebookDef.FACEBOOK_TYPE) {
				String link = n.getExtra("fb_src_link");
				Uri uri = Uri.parse(link);
		        Intent it = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(it);
			}
		} catch (Exception e) {
			
		}
	}
	
	public void goToChannel() {
		NewsNode n = 
				FeedManager.getInstance().getSelectedFeedNews().get(mPager.getCurrentItem());
		ChannelNode channel = null;
		// A search result is resolved to its origin channel through FeedManager by its origin
		// parent id. Other items use their own parent. If no channel is found, nothing happens.
		if (n instanceof SearchNewsNode){
			int orginParentId = ((SearchNewsNode)n).getOriginParentId();
			channel = FeedManager.getInstance().getFeedbyId(orginParentId);
		}else{
			channel = (ChannelNode) n.getParent();
		}
		if (channel!=null) {
			TileUpdateMessage msg = new TileUpdateMessage();
			msg.what = TileUpdateMessage.ACTION_NEWS_LOAD;
			msg.obj = channel;
			TileManager.getInstance().notifyTile(msg);
			// After ACTION_NEWS_LOAD is posted, onBackPressed leaves the activity. If the gallery
			// overlay is open, that call only hides it.
			onBackPressed();
		}
	}

	@Override
	public void onSaveComplete(NewsNode n) {
		
		if (n.isSaved() ) {
			saveBtn.setImageResource(R.drawable.btn_saved_article_selector);
		}else{
			if (n.getParent().getType() == 6){
				saveBtn.setImageResource(R.drawable.btn_saved_remove_article_selector);
			}else{
				saveBtn.setImageResource(R.drawable.btn_saved_save_article_selector);
			}
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		
		// Moves the toolbar opposite to the scroll, clamped between its height above and 0. With
		// height 120: scrolling down 50 takes the translation from 0 to -50, a further 100 gives
		// -150, clamped to -120, and scrolling back up returns it towards 0.
		int difft = t - oldt;
		float trans = this.webToolBar.getTranslationY() - difft;
		if (trans < -webToolBar.getHeight()) {
			trans = -webToolBar.getHeight();
		} else if (trans > 0) {
			trans = 0;
		}
		webToolBar.setTranslationY(trans);
	}

	@Override
	public void onScrollToBottom() {
		
	}

	private Object animationLockObject = new Object();
	private boolean animationLock = false;

	private void doAnimation(boolean show, boolean bypassSync) {
		
		
		// Unless bypassed, a call made while the lock is held returns without animating. The lock
		// is cleared 500 ms later, matching the animation duration.
		if (!bypassSync) {
			synchronized(animationLockObject){
				if (animationLock)
					return;
				else
					animationLock = true;
			}
		}

		// Slides in only when the toolbar's y is above 0 and slides out only when it is at or
		// below 0. Each animation starts from the fully hidden or fully shown position, not from
		// the current translation.
		if (show && webToolBar.getY() < 0) {
			ObjectAnimator in = ObjectAnimator.ofFloat(webToolBar, "translationY", -webToolBar.getHeight(), 0);
			in.setDuration(500);
			in.start();
		} else if (!show && webToolBar.getY() >= 0) {
			ObjectAnimator out = ObjectAnimator.ofFloat(webToolBar, "translationY", 0, -webToolBar.getHeight() );
			out.setDuration(500);
			out.start();
		}
		if (!bypassSync) {
			webToolBar.postDelayed(new Runnable() {
				public void run() {
					synchronized (animationLockObject) {
						animationLock = false;
					}
				}
			}, 500);
		}
	}
	
	private void doAnimation(boolean show) {
		this.doAnimation(show, false);
	}
	
	private DownloadImgTask mTask = null;
	
	public void showArticleGallery(String url) {
		ViewGroup vg = (ViewGroup) findViewById(R.id.article_gallery);
		// A still-running earlier download is cancelled before the new one starts on TileManager's
		// image executor. The overlay is shown at once, and the progress view stays up until
		// onPostExecute.
		if (mTask != null) {
			if (!mTask.isCancelled()) {
				mTask.cancel(true);
				mTask = null;
			}
		}
		mTask = new DownloadImgTask();
		mTask.executeOnExecutor(TileManager.getInstance().getExecutor(TileManager.EXECUTOR_DL_IMAGE), url);
		
		vg.setVisibility(View.VISIBLE);
	}
	
	public void hideArticleGallery() {
		if (mTask != null) {
			if (!mTask.isCancelled()) {
				mTask.cancel(true);
				mTask = null;
			}
		}
		ViewGroup vg = (ViewGroup) findViewById(R.id.article_gallery);
		vg.setVisibility(View.GONE);
	}

	public class DownloadImgTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Fixed view id used to find and remove the previous image, so the overlay holds at most
		 * one image view.
		 */
		private static final int IMAGE_ID = 4657;

		@Override
		protected Bitmap doInBackground(String... params) {
			String strP = params[0];
			// Reads the field into a local because onDestroy nulls it. Locking the fetcher
			// serializes the lookup, download and store against other code that locks the same
			// fetcher. A cache miss at screen size triggers a download and stores the result.
			final ImageFetcher fetcher = mImageFetcher;
			if (fetcher == null) {
				return null;
			}
			synchronized (fetcher) {
				int width = ArticleActivity.this.getResources().getDisplayMetrics().widthPixels;
				int height = ArticleActivity.this.getResources().getDisplayMetrics().heightPixels;
				Bitmap b = fetcher.getBitmapFromCache(strP, width, height);

				if (b == null) {
					b = ImageHelper.downloadImage(strP);
					fetcher.addBitmapIntoCache(strP, b);
				}
				return b;
			}
		}
		
		@Override
		protected void onPreExecute() {
			ViewGroup vg = (ViewGroup) findViewById(R.id.article_gallery);
			View imgView = vg.findViewById(IMAGE_ID);
			if (imgView != null) {
				vg.removeView(imgView);
			}
			vg.findViewById(R.id.article_gallery_progress).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Builds a zoomable image view, scale 0.1 to 5, that fills the overlay, adds it under
			// IMAGE_ID so the next onPreExecute can remove it, and hides the progress view.
			GestureImageView imgView = new GestureImageView(ArticleActivity.this);
			imgView.setId(IMAGE_ID);
			imgView.setMaxScale(5f);
			imgView.setMinScale(.1f);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT
				);

			imgView.setLayoutParams(params);
			imgView.setVisibility(View.VISIBLE);
			
			imgView.setImageBitmap(result);
			
			ViewGroup vg = (ViewGroup) findViewById(R.id.article_gallery);
			vg.addView(imgView);
			
			vg.findViewById(R.id.article_gallery_progress).setVisibility(View.GONE);
		}
		
		@Override
		protected void onCancelled(Bitmap result) {
			super.onCancelled(result);
		}
	}
	
}
