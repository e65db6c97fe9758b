/*
 * Plays the YouTube items of the selected feed in an embedded player, with a scrolling strip of
 * cells for picking another video. onCreate finds the selected item's index in FeedManager's feed
 * list, sets up the toolbar buttons for the item's channel and builds one cell per YouTube URL.
 * Once the player has initialized, play() loads the video at an index, highlights its cell,
 * resumes from a stored position and scrolls the strip. Positions are stored per video id through
 * YoutubeSettings when switching or stopping, and removed once a video plays or ends. A static
 * idle flag, driven by scroll state, decides when cell show/hide events go through to load or
 * release thumbnails.
 */
package com.talvetra.dailyaha.youtube;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.tile.news.tasks.AddFeedAsyncTaskItem;
import com.talvetra.dailyaha.tile.news.tasks.DoSavedAsyncTask;
import com.talvetra.dailyaha.views.IScrollChangedScrollView;
import com.talvetra.dailyaha.views.MyHorizontalScrollView;
import com.talvetra.dailyaha.views.MyLinearLayout;
import com.talvetra.dailyaha.views.MyScrollView;
import com.talvetra.dailyaha.views.MyTextView;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.DateUtils;
import com.talvetra.utils.ExtractorUtils;
import com.talvetra.utils.FeedDef;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.SearchChannelNode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.List;
import java.util.regex.Pattern;

public class YoutubePlayActivity extends YouTubeFailureRecoveryActivity implements
		MyLinearLayout.DisplayChangeListener, IScrollChangedScrollView.ScrollStatusListener,
		View.OnClickListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener,
		DoSavedAsyncTask.OnSaveCompleteListener {

	/**
	 * Looked up again and given a new ad request on each onResume; destroyed in onDestroy when
	 * set.
	 */
	AdView adView;

	/**
	 * Shared image fetcher from the application; paused while the strip flings and nulled in
	 * onDestroy.
	 */
	private ImageFetcher mFetcher = null;
	/**
	 * Set in onInitializationSuccess. play() does nothing while this is null and only then sets
	 * mCurrentNode, so any code that finds mCurrentNode set can read the player.
	 */
	private YouTubePlayer mPlayer = null;
	/**
	 * Holds one cell per YouTube item, each tagged with its NewsNode. Non-YouTube items get no
	 * cell, so a cell position can differ from that item's index in mFeed.
	 */
	private LinearLayout mListContainer = null;
	private IScrollChangedScrollView mScrollView = null;

	/**
	 * Id of the video shown before the current play() call; play() stores that video's position
	 * under this id.
	 */
	private String mPrevVideoId = null;

	/**
	 * Feed list from FeedManager; mCurrentIndex and play() index into this list, not into the cell
	 * strip.
	 */
	private List<NewsNode> mFeed = null;
	/**
	 * Item now in the player; null until the first play().
	 */
	private NewsNode mCurrentNode = null;
	/**
	 * Channel of the item selected when the activity was created; it decides which toolbar buttons
	 * show and whether play() updates read status.
	 */
	private ChannelNode mCurrentFeed = null;
	/**
	 * Stays -1 if the selected item's id matches nothing in mFeed.
	 */
	private int mCurrentIndex = -1;

	private TextView mTitle = null;
	private TextView mDate = null;
	private TextView mSource = null;

	private ImageView linkBtn = null;
	private ImageView shareBtn = null;
	private ImageView saveBtn = null;
	private ImageView addBtn = null;

	private LinearLayout webToolBar = null;
	
	/**
	 * Set by onVideoEnded so the next play() does not store the finished video's position; play()
	 * clears it again.
	 */
	private boolean videoEndFlag = false;
	
	/**
	 * Given to every cell so its show/hide messages reach MyHandler.
	 */
	private Handler mHandler = new MyHandler();
	/**
	 * Static, so it is shared by every instance of this activity; idleObj guards it.
	 */
	private static boolean isIdle = true;
	private static Object idleObj = new Object();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFetcher = ((DailyahaApp) getApplication()).getImageFetcher();

		setContentView(R.layout.actiyvity_youtube);

		Intent it = this.getIntent();

		it.getData();

		// The selected item is matched against the feed list by id, and its parent channel drives
		// the toolbar setup further down.
		NewsNode selectedNode = FeedManager.getInstance().getSelectedNews();
		
		mFeed = FeedManager.getInstance().getSelectedFeedNews();
		if (mFeed != null) {
			for (int i = 0; i < mFeed.size(); i++) {
				NewsNode node = mFeed.get(i);
				if (node.getId() == selectedNode.getId()) {
					mCurrentIndex = i;
					break;
				}
			}
		}

		// Initialization is asynchronous: this activity is the callback, and playback starts in
		// onInitializationSuccess.
		YouTubePlayerFragment frag = (YouTubePlayerFragment) getFragmentManager()
				.findFragmentById(R.id.youtube_fragment);
		frag.initialize("YOUR_YOUTUBE_API_KEY", this);

		mScrollView = (IScrollChangedScrollView) findViewById(R.id.youtube_scrollview);
		mScrollView.setOnScrollStateChange(this);
		
		// A MyScrollView supplies its own content layout; any other scroll view uses the
		// youtube_list layout as the cell container.
		if (mScrollView instanceof MyScrollView) {
			mListContainer = ((MyScrollView) mScrollView).getContentLayout();
		} else {
			mListContainer = (LinearLayout) findViewById(R.id.youtube_list);
		}

		((TextView) findViewById(R.id.youtube_feed_title))
				.setTypeface(FeedManager.TYPEFACE_LT);

		mTitle = (TextView) findViewById(R.id.youtube_title);
		mTitle.setTypeface(FeedManager.TYPEFACE_LT);

		mDate = (TextView) findViewById(R.id.youtube_date);
		mDate.setTypeface(FeedManager.TYPEFACE_IC);

		mSource = (TextView) findViewById(R.id.youtube_author);
		mSource.setTypeface(FeedManager.TYPEFACE_IC);

		
		// The close button and the feed title both finish the activity with the same zoom
		// animation.
		ImageView closeBtn = (ImageView) findViewById(R.id.web_close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YoutubePlayActivity.this.finish();
				YoutubePlayActivity.this.overridePendingTransition(
						R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		
		((TextView) findViewById(R.id.youtube_feed_title))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YoutubePlayActivity.this.finish();
				YoutubePlayActivity.this.overridePendingTransition(
						R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		

		
		webToolBar = (LinearLayout) findViewById(R.id.web_toolbar);
		linkBtn = (ImageView) findViewById(R.id.btn_link);
		shareBtn = (ImageView) findViewById(R.id.btn_share);
		saveBtn = (ImageView) findViewById(R.id.btn_save);
		addBtn = (ImageView) findViewById(R.id.btn_add);		
		

				mCurrentFeed = (ChannelNode) selectedNode.getParent();
				
				// A channel that is not subscribed and is not the saved-videos feed gets add in
				// place of link; otherwise link shows and add is hidden.
				if (!FeedManager.getInstance().isSubscriped(mCurrentFeed.getXmlUrl()) && mCurrentFeed.getId() != FeedManager.FEED_SAVED_VIDEO_ID) {
					linkBtn.setVisibility(View.GONE);
					shareBtn.setVisibility(View.VISIBLE);
					saveBtn.setVisibility(View.VISIBLE);
					addBtn.setVisibility(View.VISIBLE);
				} else {
					linkBtn.setVisibility(View.VISIBLE);
					shareBtn.setVisibility(View.VISIBLE);	
					saveBtn.setVisibility(View.VISIBLE);
					addBtn.setVisibility(View.GONE);
				}
				
				// the add button is only offered for feeds that can still be subscribed
				if (mCurrentFeed instanceof SearchChannelNode || FeedManager.getInstance().isSubscriped(mCurrentFeed.getXmlUrl()) || mCurrentFeed.getId() == FeedManager.FEED_SAVED_VIDEO_ID) {
					addBtn.setVisibility(View.GONE);
				} else {
					addBtn.setVisibility(View.VISIBLE);
				}
				
				linkBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doOpenWeb();
					}
				});

				shareBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doShare();
					}

				});

				saveBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doSave();
					}

				});

				addBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// On completion the tiles are told a feed was added, then the activity
						// finishes and restarts with its own intent, so onCreate runs again and
						// sets the buttons from the new subscription state.
						if (null != YoutubePlayActivity.this.mCurrentFeed) {

							mCurrentFeed.setPubDate(0L);
							AddFeedAsyncTaskItem task = new AddFeedAsyncTaskItem(
									v.getContext(),
									new AddFeedAsyncTaskItem.OnAddFeedComplete() {
										@Override
										public void onComplete() {

											TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_ADD_FEED);
											
											YoutubePlayActivity.this.finish();

											YoutubePlayActivity.this
													.startActivity(YoutubePlayActivity.this
															.getIntent());
										}
									});

							// Runs on TileManager's executor EXECUTOR_REFRESH_NEWS instead of the AsyncTask
							// default.
							task.executeOnExecutor(TileManager
									.getInstance()
									.getExecutor(TileManager.EXECUTOR_REFRESH_NEWS),
									mCurrentFeed);
						}
					}

				});
			

		// Runs after mFeed has been read, and needs it non-null because it loops over it directly.
		createPlayList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackingUtils.sendScreenView(this, "DetailPage/");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stores the current video's position under its id so a later play() of that id can resume
		// from it. A position of 0 is not stored.
		if (mCurrentNode != null) {
			long time = mPlayer.getCurrentTimeMillis();
			String videoId = null;
			if (0 == 0) {
				videoId = NewsLayoutHelper.extractYoutubeID(mCurrentNode.getHtmlUrl());
			}
			if (time != 0) {
				YoutubeSettings.recordVideoTimeMilies(YoutubePlayActivity.this, videoId, time);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the shared fetcher run its tasks again.
		mFetcher.setExitTasksEarly(false);

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}

		mFetcher = null;
		mPlayer = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
	    // play() keeps FeedManager's selected item set to the video now showing, so the event
	    // carries that video's URL.
	    NewsNode selectedNode = FeedManager.getInstance()
	            .getSelectedNews();
	    TrackingUtils.sendEvent(this, "ArticleControl",
	            "backSection/Article/", "BackSection"
	                    + selectedNode.getHtmlUrl());
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		// Gives the base class the same fragment that onCreate initialized.
		return (YouTubePlayerFragment) getFragmentManager().findFragmentById(
				R.id.youtube_fragment);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		mPlayer = player;
		mPlayer.setPlayerStateChangeListener(this);
		mPlayer.setPlaybackEventListener(this);

		// Only a fresh player loads a video, 500 ms after setup and from the index found in
		// onCreate. A restored player keeps its own state.
		if (!wasRestored) {
			mListContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					play(mCurrentIndex);
				}
			}, 500);
		}
	}

	public void doShare() {
	    // Reads the item at mCurrentIndex from FeedManager's list, the same list that mFeed holds.
	    NewsNode item = FeedManager.getInstance().getSelectedFeedNews().get(mCurrentIndex);
		if (item != null) {
			// ButtonLock blocks a second share while the intent is built. It is released as soon
			// as startActivityForResult returns, not when the chooser closes.
			if (!ButtonLock.getInstance().isBtnClicked()) {
			    ButtonLock.getInstance().setBtnClicked();
				
				String url = item.getHtmlUrl();

				TrackingUtils.sendEvent(YoutubePlayActivity.this,
				        "ArticleControl", "Share/Article/", "Share/"
				                + item.getHtmlUrl());

				Intent localIntent = new Intent(Intent.ACTION_SEND);

				localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				localIntent.setType("text/plain");

				// Title and description are both trimmed by ExtractorUtils with a 1000 limit.
				// EXTRA_TEXT is the URL, a blank line, then the description.
				String title = ExtractorUtils
						.extractContentsForUI(item.getTitle(),
								item.getTitle(), 1000, 1);
				localIntent.putExtra(Intent.EXTRA_TITLE, title);
				localIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				localIntent.putExtra("URL", url);

				String result = ExtractorUtils
						.extractContentsForUI(item.getDesc(),
								item.getTitle(), 1000, 1);
				localIntent.putExtra(Intent.EXTRA_TEXT, url + "\n\n"
						+ result);

				Intent localIntent2 = new Intent(Intent.ACTION_CHOOSER);
				localIntent2.putExtra(Intent.EXTRA_INTENT, localIntent);
				startActivityForResult(localIntent2, 0);

				ButtonLock.getInstance().releaseBtnClicked();
			}
		}
	}
	
	public void doSave(){
	    // The index is checked against the list size before the read; the save result arrives
	    // later in onSaveComplete.
	    if (mCurrentIndex < FeedManager.getInstance().getSelectedFeedNews().size()) {
    	    NewsNode feed = FeedManager.getInstance().getSelectedFeedNews().get(mCurrentIndex);
    	    if (feed != null) {
    	        if (!ButtonLock.getInstance().isBtnClicked()) {
    	            // The lock covers only the synchronous start of the task, because it is
    	            // released right after execute returns.
    	            ButtonLock.getInstance().setBtnClicked();
    	            DoSavedAsyncTask doSavedAsyncTask = new DoSavedAsyncTask(this, this);
    	            doSavedAsyncTask.execute(feed);
    	            ButtonLock.getInstance().releaseBtnClicked();
    	        }
    	    }
	    }
	}

	@JavascriptInterface
	public void doOpenWeb() {
		// Any exception from the lookup, parsing or starting the view activity is caught and
		// ignored, so the tap does nothing.
		try {
		    NewsNode node = FeedManager.getInstance().getSelectedFeedNews()
		            .get(mCurrentIndex);
			NewsNode item = node;
			TrackingUtils.sendEvent(YoutubePlayActivity.this,
			        "ArticleControl", "LinkOriginal/Article/",
			        "LinkOriginal/" + item.getHtmlUrl());
			Uri uri = Uri.parse(item.getHtmlUrl());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends message ACTION_NEWS_LOAD with the item's channel, then leaves through onBackPressed, which also
	 * sends its tracking event.
	 */
	public void goToChannel() {
	    NewsNode node = FeedManager.getInstance().getSelectedFeedNews()
	            .get(mCurrentIndex);
		// The item's parent must be a ChannelNode for this cast.
		ChannelNode channelNode = (ChannelNode) node.getParent();
		TileUpdateMessage msg = new TileUpdateMessage();
		msg.what = TileUpdateMessage.ACTION_NEWS_LOAD;
		msg.obj = channelNode;
		TileManager.getInstance().notifyTile(msg);
		onBackPressed();
	}

	@Override
	public void onSaveComplete(NewsNode node) {
		// Same icon rule as play(): saved items get the saved icon. Unsaved items get the remove
		// icon when the parent type is 6, otherwise the save icon.
		if (node.isSaved()) {
			saveBtn.setImageResource(R.drawable.btn_saved_video_selector);
		}else {
			if(node.getParent().getType() == 6){
				saveBtn.setImageResource(R.drawable.btn_saved_remove_video_selector);
			} else {
				saveBtn.setImageResource(R.drawable.btn_saved_save_video_selector);
			}
			
		}
	}

	public void removeNews(NewsNode newsNode) {
		if (newsNode != null) {
			int index = -1;
			// Cells are matched by URL, so the first cell with an equal URL is removed.
			for (int i = 0; i < mListContainer.getChildCount(); i++) {
				View view = mListContainer.getChildAt(i);
				NewsNode node = (NewsNode) view.getTag();
				if (node.getHtmlUrl().equals(newsNode.getHtmlUrl())) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				mListContainer.removeViewAt(index);
				mListContainer.invalidate();
				// The removed cell's position is clamped to mFeed's last index and then used as a
				// feed index; mFeed itself is not changed here. For example, cell 5 with a 3-item
				// feed plays index 2; an empty feed gives -1 and the activity closes.
				if (index >= mFeed.size()) {
					index = mFeed.size() - 1;
				}
				if (index == -1) {
					finish();
					overridePendingTransition(R.anim.zoom_enter,
							R.anim.zoom_exit);
				} else {
					play(index);
				}
			}
		}
	}

	private void createPlayList() {
		for (int i = 0; i < mFeed.size(); i++) {
			NewsNode node = mFeed.get(i);
			// Only YouTube URLs get a cell. The node is the cell's tag, and onClick and
			// cellIndexOf use it to map back.
			if (NewsLayoutHelper.isYoutubeUrl(node.getHtmlUrl())) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.youtube_page_top_cell_layout, null);

				initialViews(view, node);

				view.setTag(node);
				view.setOnClickListener(this);

				mListContainer.addView(view);
			}
		}

		// After 100 ms, when layout is done, the strip scrolls so the current cell sits at the
		// left. Each cell takes its width plus 10 dp: with cell index 3, a 160 px width and
		// density 2, x = 3 * (160 + 20) = 540.
		findViewById(R.id.youtube_scrollview).postDelayed(new Runnable() {
			@Override
			public void run() {
				float width = getResources().getDimension(
						R.dimen.youtube_cell_width);
				float offset = 10 * getResources().getDisplayMetrics().density;
				int x = (int) (cellIndexOf(mCurrentIndex >= 0 ? mFeed.get(mCurrentIndex) : null) * (width + offset));
				findViewById(R.id.youtube_scrollview).scrollTo(x, 0);
			}
		}, 100);
	}

	protected void initialViews(View view, final NewsNode node) {

		int cell_width = (int) getResources().getDimension(
				R.dimen.youtube_cell_width);
		int cell_height = (int) getResources().getDimension(
				R.dimen.youtube_cell_height);
		int top_margin_lr = (int) getResources().getDimension(
				R.dimen.news_cell_top_margin_left_right);
		int top_margin_tb = (int) getResources().getDimension(
				R.dimen.news_cell_top_margin_top_bottom);
		// Each cell has a fixed size with a left margin only, so the gaps add up along the strip.
		android.widget.LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				cell_width, cell_height);
		lParams.topMargin = top_margin_tb;
		lParams.bottomMargin = top_margin_tb;
		lParams.leftMargin = top_margin_lr;
		lParams.rightMargin = 0;

		view.setLayoutParams(lParams);
		view.setBackgroundResource(R.drawable.cell_bg_selector);

		((MyLinearLayout) view).setOnDisplayChangeListener(this);
		((MyLinearLayout) view).setHandler(mHandler);
		TextView title = (TextView) view.findViewById(R.id.news_item_title);
		TextView datetext = (TextView) view.findViewById(R.id.item_date);
		TextView srctext = (TextView) view.findViewById(R.id.item_src);
		TextView spratorText = (TextView) view
				.findViewById(R.id.news_src_seprator);
		ImageView imgView = (ImageView) view.findViewById(R.id.news_item_img);
		if (imgView != null) {
			imgView.setTag(R.id.read_status, node.isRead());
		}

		Pattern pattern = Pattern
				.compile("^https?://www\\.youtube\\.com/watch\\?v=[^/\\?&]+");
		pattern.matcher(node.getHtmlUrl());
		Color.argb(77, 0, 0, 0);
		// Background color for the image frame, used below when a thumbnail slot is shown.
		int color2 = NewsLayoutHelper.getImgBgColor(this, node);

		TextView desc = (TextView) view.findViewById(R.id.news_item_desc);
		if (desc != null) {
			desc.setTextColor(Color.rgb(31, 31, 31));
			InputFilter[] textFilters = new InputFilter[1];
			// Description text is cut to 300 characters.
			textFilters[0] = new InputFilter.LengthFilter(300);
			desc.setFilters(textFilters);
			desc.setTypeface(FeedManager.TYPEFACE_LT);

			desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeedManager
					.getInstance().getSectionTextSize());

			desc.getViewTreeObserver().addOnGlobalLayoutListener(
					(MyTextView) desc);

			String descStr = node.getExtraDesc();

			// A null or empty extra description falls back to a string resource.
			if (descStr == null || descStr.length() == 0) {
				descStr = view.getContext().getResources()
						.getString(R.string.IDS_DLG_NEWS_HTML_NO_DESC);
			}
			desc.setText(descStr);
		}
		title.setTypeface(FeedManager.TYPEFACE_RR);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeedManager.getInstance()
				.getHomeTextSize());
		title.getViewTreeObserver().addOnGlobalLayoutListener(
				(MyTextView) title);

		String titleStr = ExtractorUtils.extractContentsForUI(node.getTitle(),
				node.getTitle(), 100, 1);
		String youtubeId = NewsLayoutHelper.extractYoutubeID(node.getHtmlUrl());
		// In debug mode the title is prefixed with the bracketed video id.
		if (TileManager.isDebugMode()) {
			titleStr = "[" + youtubeId + "]" + titleStr;
			title.setText(titleStr);
		} else {
			title.setText(titleStr);
		}

		FrameLayout imgContainer = (FrameLayout) view
				.findViewById(R.id.news_item_img_frame);
		String srcImageUrl = node.getImgPath();
		if (null != imgView) {
			if (node.getParent() != null) {
				imgView.setTag(R.id.type, node.getParent().getType());
			}
			// && binds tighter than ||: the slot shows if the view is tagged "top", or if there is
			// an image URL and no image_status tag. It gets a placeholder here, and the real image
			// is loaded in onShowOnScreen.
			if ((imgView.getTag() != null && imgView.getTag().equals("top"))
					|| (srcImageUrl != null && srcImageUrl.length() > 0)
					&& imgView.getTag(R.id.image_status) == null) {
				imgView.setVisibility(View.VISIBLE);
				imgView.setBackgroundResource(R.drawable.icon_default_channel);
				if(imgContainer != null){
					imgContainer.setBackgroundColor(color2);
					imgContainer.setVisibility(View.VISIBLE);
				}
			} else {
				if(imgContainer != null){
					imgContainer.setVisibility(View.GONE);
				}
				imgView.setImageDrawable(null);
				imgView.setVisibility(View.GONE);
			}
		}

		String dateDiff = DateUtils.getNewsSurvivalDate(view.getContext(),
				node.getUpdateDate());
		if (srctext != null) {
			srctext.setVisibility(View.GONE);
		}

		if (spratorText != null) {
			spratorText.setVisibility(View.GONE);
		}

		if (datetext != null) {
			datetext.setText(dateDiff);
			datetext.setTypeface(FeedManager.TYPEFACE_RR);
			datetext.setTextColor(Color.rgb(192, 90, 0));
		}

		NewsLayoutHelper.checkIdRead(view, node);

		// The channel's "sectionTemplate" extra decides the play icon, defaulting to unknown when
		// there is no parent.
		int nSectionTemplate = FeedDef.SectionTemplate.unknown.getValue();

		if (node.getParent() != null) {
			ChannelNode feed = (ChannelNode) node.getParent();
			nSectionTemplate = feed.getIntExtra("sectionTemplate",
					FeedDef.SectionTemplate.unknown.getValue());
		}

		ImageView playImageView = (ImageView) view.findViewById(R.id.news_play_btn);
		if (playImageView != null) {
			// Every cell built by createPlayList has a YouTube URL, so the play icon shows there
			// whatever the template.
			if ((nSectionTemplate == FeedDef.SectionTemplate.video.getValue())
					|| NewsLayoutHelper.isYoutubeUrl(node.getHtmlUrl())) {
				playImageView.setVisibility(View.VISIBLE);
				playImageView.bringToFront();
			} else {
				playImageView.setVisibility(View.GONE);
			}
		}
		
		if (TileManager.isDebugMode()) {
			TextView info = (TextView) view
					.findViewById(R.id.debug_text_info);
			// Without a debug text view the method returns here, skipping the article_type tag and
			// the second read-status check below.
			if (info == null) {
				return;
			}
			String text = "";
			int w = node.getIntExtra("width", -1);
			int h = node.getIntExtra("height", -1);
			if (imgView != null && imgView.getTag() != null) {
				text += imgView.getTag().toString();
			}
			text += ", (" + w + ", " + h + ")| ";
			info.setVisibility(View.VISIBLE);
			info.setText(text);
		}

		view.setTag(R.id.article_type, false);
		NewsLayoutHelper.checkIdRead(view, node);
	}

	private int cellIndexOf(NewsNode node) {
		// Compares by identity, not equals. A null node or a node with no cell returns -1, and
		// getChildAt(-1) then returns null, which callers check for.
		for (int i = 0; node != null && i < mListContainer.getChildCount(); i++) {
			if (mListContainer.getChildAt(i).getTag() == node) {
				return i;
			}
		}
		return -1;
	}

	private void play(int index) {
		// Clears the highlight on the previous cell before a new one is chosen.
		View view = mListContainer.getChildAt(cellIndexOf(mCurrentNode));
		if (view != null) {
			view.findViewById(R.id.cell_boarder).setBackgroundColor(0);
		}
		
		if (mCurrentNode != null) {
			mPrevVideoId = NewsLayoutHelper.extractYoutubeID(mCurrentNode.getHtmlUrl());
		}

		if (mPlayer != null) {
			// Only when looping is on does an index past the end wrap to 0 and reset the strip to
			// the start.
			if (index >= mFeed.size() && YoutubeSettings.getInstance().isLoop()) {
				index = 0;
				findViewById(R.id.youtube_scrollview).scrollTo(0, 0);
			}
			NewsNode news = mFeed.get(index);
			String youtubeID = NewsLayoutHelper
					.extractYoutubeID(news.getHtmlUrl());

			mCurrentNode = news;
			// Keeps FeedManager's selection in step with the player, which onBackPressed relies
			// on.
			FeedManager.getInstance().setSelectedNews(mCurrentNode);
			mCurrentIndex = index;
			
			if (mCurrentNode != null) {
				mTitle.setText(mCurrentNode.getTitle());
				mDate.setText(DateUtils.getNewsSurvivalDate(this,
						mCurrentNode.getUpdateDate()));
				mSource.setText(mCurrentNode.getAuthor());
			}
			
			// Still the previous video's position, because it is read before loadVideo replaces
			// it. It is skipped right after a video ended.
			long time = mPlayer.getCurrentTimeMillis();
			if (time != 0 && videoEndFlag == false) {
				YoutubeSettings.recordVideoTimeMilies(this, mPrevVideoId, time);
			}
			videoEndFlag = false;
			
			// Resumes from the stored position for this id; the value is in milliseconds and is
			// cast to int for loadVideo.
			long restoredTime = YoutubeSettings.getRestoreVideoTimeMilies(this, youtubeID);
			
			mPlayer.loadVideo(youtubeID, (int)restoredTime);

			// Unread items are reported to the tiles with message ACTION_NEWS_ITEM_READ.
			if (!news.isRead()) {
				// Unread items are reported to the tiles each time they are played.
				TileUpdateMessage message = new TileUpdateMessage(TileUpdateMessage.ACTION_NEWS_ITEM_READ);
				message.obj = news;
				TileManager.getInstance().notifyTile(message);
			}

			if (mCurrentNode.isSaved()) {
				saveBtn.setImageResource(R.drawable.btn_saved_video_selector);
			} else {
				if(mCurrentNode.getParent().getType() == 6){
					saveBtn.setImageResource(R.drawable.btn_saved_remove_video_selector);
				} else {
					saveBtn.setImageResource(R.drawable.btn_saved_save_video_selector);
				}
			}

			// Highlights the new current cell; the view is null when the item has no cell.
			view = mListContainer.getChildAt(cellIndexOf(mCurrentNode));
			if (view != null) {
				view.findViewById(R.id.cell_boarder).setBackgroundResource(
						R.drawable.youtube_cell_boarder_normal);
			}
			
			// Read status is refreshed for every channel except the saved-videos feed.
			if ( mCurrentFeed.getId() != FeedManager.FEED_SAVED_VIDEO_ID && view != null ) {
				NewsLayoutHelper.checkIdRead(view, news);
			}
			
			int nScreenWidth = getResources().getDisplayMetrics().widthPixels;
			float width = getResources().getDimension(
					R.dimen.youtube_cell_width);
			float offset = 10 * getResources().getDisplayMetrics().density;

			int[] location = new int[2];
			Rect rect = new Rect();

			if (view != null) {
				view.getLocalVisibleRect(rect);
				view.getLocationOnScreen(location);
			}

			// scroll the list when the current cell is outside the visible area
			if (location[0] > nScreenWidth - (width + offset)) {
				findViewById(R.id.youtube_scrollview).postDelayed(
						new Runnable() {
							@Override
							public void run() {
								float width = getResources().getDimension(
										R.dimen.youtube_cell_width);
								float offset = 10
										* getResources().getDisplayMetrics().density;
								int x = (int) (cellIndexOf(mCurrentNode) * (width + offset));
								findViewById(R.id.youtube_scrollview).scrollTo(
										x, 0);
							}
						}, 100);
			}
		}
	}

	@Override
	public void onHeaderChange(View view) {
	}

	@Override
	public void onShowOnScreen(View view) {
		if (view.getTag() instanceof NewsNode) {
			NewsNode news = (NewsNode) view.getTag();
			ImageView imgView = (ImageView) view.findViewById(R.id.news_item_img);

			if (imgView != null) {
				Drawable dw = imgView.getDrawable();
				// Loads an image only when the view has no drawable and no image_status tag, so
				// repeated show events do not refetch.
				if(dw == null && imgView.getTag(R.id.image_status) == null){
					NewsLayoutHelper.assignImage(this, imgView, news);
				}
			}
		}
	}

	@Override
	public void onHideOnScreen(View view) {
		if (view.getTag() instanceof NewsNode) {
			ImageView imgView = (ImageView) view.findViewById(R.id.news_item_img);

			if (imgView != null) {
				// Cancels any pending fetch for this view, then falls back to the placeholder so a
				// hidden cell holds no bitmap.
				ImageFetcher.cancelWork(imgView);
				imgView.setImageDrawable(null);
				Drawable dw = imgView.getDrawable();
				if(dw != null){
					dw.setCallback(null);
				}
				imgView.setBackgroundResource(R.drawable.icon_default_channel);
			}
		}
	}

	public static void setIdle(boolean idle) {
		// Going idle wakes any thread waiting on idleObj.
		synchronized (idleObj) {
			isIdle = idle;
			if (isIdle == true) {
				idleObj.notifyAll();
			}
		}
	}

	public static boolean isIdle() {
		synchronized (idleObj) {
			return isIdle;
		}
	}
	
	/**
	 * Static nested, so queued messages hold no reference to the activity. The no-arg constructor
	 * binds to the Looper of the thread that creates the activity.
	 */
	private static class MyHandler extends Handler {
		public MyHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyLinearLayout.VIEW_ON_SHOW:
			case MyLinearLayout.VIEW_ON_HIDE: {
				// drop pending duplicates; retry later while the list is still scrolling
				removeMessages(msg.what, msg.obj);
				if (YoutubePlayActivity.isIdle() == true) {
					MyLinearLayout v = (MyLinearLayout) msg.obj;
					v.notifyScrollChange();
				} else {
					// A copy is posted because the Looper recycles msg after this method returns,
					// so msg cannot be sent again. Retrying every 10 ms delays show/hide until
					// scrolling settles.
					Message copymsg = Message.obtain(this, msg.what, msg.obj);
					sendMessageDelayed(copymsg, 10);
				}

			}
				break;
			}
		}
	}

	@Override
	public void onScrollStateChange(int state) {
		// State STATUS_FLING marks the list as busy and pauses image loading. Any other state marks it idle
		// and resumes loading.
		if (state == MyHorizontalScrollView.STATUS_FLING) {
			
			setIdle(false);
			if(mFetcher != null){
				mFetcher.setPauseWork(true);
			}
			
		} else {
			YoutubePlayActivity.setIdle(true);
			if(mFetcher != null){
				mFetcher.setPauseWork(false);
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Maps the tapped cell to a feed index by URL. Tapping the cell already playing does
		// nothing.
		NewsNode item = (NewsNode) v.getTag();
		int index = -1;
		for (int i = 0; i < mFeed.size(); i++) {
			NewsNode node = mFeed.get(i);
			if (node.getHtmlUrl().equals(item.getHtmlUrl())) {
				index = i;
				break;
			}
		}
		if (index != -1 && index != mCurrentIndex) {
			play(index);
		}
	}

	@Override
	public void onAdStarted() {

	}

	@Override
	public void onError(YouTubePlayer.ErrorReason arg0) {

	}

	@Override
	public void onLoaded(String arg0) {

	}

	@Override
	public void onLoading() {

	}

	@Override
	public void onVideoEnded() {
		// The stored position is dropped, so the finished video starts from the beginning next
		// time.
		videoEndFlag = true;
		String youtubeID = NewsLayoutHelper.extractYoutubeID(mCurrentNode.getHtmlUrl());
		
		YoutubeSettings.removeVideoTimeMilies(YoutubePlayActivity.this, youtubeID);
		// After 3 s it advances only if no other video was chosen meanwhile and there is a next
		// item or looping is on. With looping, play(size) wraps to index 0.
		final int endedIndex = mCurrentIndex;
		mListContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mCurrentIndex == endedIndex && (mCurrentIndex + 1 < mFeed.size() || YoutubeSettings.getInstance().isLoop())) {
					play(mCurrentIndex + 1);
				}
			}
		}, 3000);
	}

	@Override
	public void onVideoStarted() {

	}

	@Override
	public void onBuffering(boolean arg0) {

	}

	@Override
	public void onPaused() {

		
	}

	@Override
	public void onPlaying() {
		// Once playback starts the stored position is dropped; it is stored again on switching or
		// stopping.
		String youtubeID = NewsLayoutHelper.extractYoutubeID(mCurrentNode.getHtmlUrl());
		YoutubeSettings.removeVideoTimeMilies(YoutubePlayActivity.this, youtubeID);
	}

	@Override
	public void onSeekTo(int arg0) {

	}

	@Override
	public void onStopped() {

	}

}
