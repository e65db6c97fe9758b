/*
 * Singleton that holds the news tile's settings, fonts and in-memory feed tree. initialize() loads
 * fonts and SharedPreferences, then either starts region detection or goes straight to parsing the
 * curated catalog. Results come back through mHandler: a detection result leads to
 * importDefaultCurated(), and ACTION_LOADING_DONE stores the source guide and calls
 * importDefaultFeeds(), which builds the Home, Saved and Facebook nodes and starts the channel
 * import thread. Settings live in fields mirrored to "news_pref", while per-feed "has new" flags
 * go to a separate "feed_pref" file keyed by a hash of the feed URL. Cursor converters turn
 * database rows into ChannelNode and NewsNode objects, and most Home lookups need
 * importDefaultFeeds() to have run first.
 */
package com.talvetra.dailyaha.tile.news.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.news.threads.ImportDefaultChannelThread;
import com.talvetra.dailyaha.news.threads.RefreshFeedThread;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.tasks.ParseCuratedAsyncTask;
import com.talvetra.utils.DebugUtils;
import com.talvetra.utils.FeedDef;
import com.talvetra.utils.LangAutoDetectionListener;
import com.talvetra.utils.LangHelper;
import com.talvetra.utils.MD5Utils;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.NewsLayoutHelper;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.NewsNode;
import com.talvetra.utils.parser.model.RefNewsNode;
import com.talvetra.utils.parser.model.SearchChannelNode;
import com.talvetra.utils.parser.model.TagNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class FeedManager {

	public static final String NEWS_PREF_NAME = "news_pref";

	public static final String FEED_STATUS_PREF_NAME = "feed_pref";
	
	public static final String NEWS_PREF_LCID = "news_lcid";

	public static final String NEWS_PREF_READABILITY = "news_readability";

	public static final String NEWS_PREF_FEED_CATALOG = "news_catalog";

	public static final String NEWS_PREF_FEEDS_URL = "news_feeds_url";

	public static final String NEWS_PREF_DEFFEED = "news_def_feed";

	public static final String NEWS_PREF_PERIOD = "news_period";

	public static final String NEWS_TEXT_SIZE = "news_text_size";

	public static final String APP_FIRST_USE = "first_use";

	public static final String NEWS_PREF_REFRESH_ONLY_WIFI = "news_refresh_only_wifi";
	
	public static final String NEWS_PREF_NOTIFICATION = "news_notification";

	public static final String NEWS_PREF_REFRESH_ONLY_CHARGING = "news_refresh_only_charging";

	public static final String NEWS_REGION_AUTO_DETECTION = "news_region_auto_detection";

	public static final String NEWS_PREF_SEARCH_ONLY_UNREAD = "news_search_only_unread";

	public static final String STRING_SAVED_MARK = "---SAVED---";
			
	public static final int FEED_TYPE_CURATED = 0x0201;

	public static final int FEED_TYPE_HEADLINE = 0x0202;
	
	public static final int MAX_SAVED_NEWS = 60;

	public static final int MAX_NEWS = 60;

	/**
	 * Static fonts stay null until initialize() loads them from assets, so views must not read
	 * them before that.
	 */
	public static Typeface TYPEFACE_LT = null;
	public static Typeface TYPEFACE_CD = null;
	public static Typeface TYPEFACE_IC = null;
	public static Typeface TYPEFACE_RR = null;
	public static Typeface TYPEFACE_TN = null;
	public static Typeface TYPEFACE_CD_BOLD = null;

	public static final int ACTION_UPDATE_FEED = 0x0101;

	public static final int ACTION_CHECKING_FEED = 0x0104;

	public static final int ACTION_LOADING_DONE = 0x0106;

	public static final int ACTION_LANG_CHANGE = 0x0109;

	/**
	 * Ids given to the two saved nodes built in importDefaultFeeds(); getFeedStatus() always
	 * answers false for them and recordFeedStatus() sends no tile notice for them.
	 */
	public static final int FEED_SAVED_ID = -100;

	public static final int FEED_SAVED_VIDEO_ID = -101;

	public static final int FEED_SEARCH_UNSUBSCRIBED_ID = -200;

	public static final int MAX_FEED_COUNT = 25;
	
	public static final String FEED_SEARCH_URL_PERFIX = "dailyaha://search/";

	public static String FEED_DIR = "feeds";

	/**
	 * Created lazily by the first getInstance() call and kept for the life of the process.
	 */
	protected static FeedManager _instance = null;

	private TagNode mSourceGuideTagNode = null;

	private TagNode mMyContentTagNode = null;

	private ChannelNode mSavedNode = null;

	private ChannelNode mSavedVideoNode = null;
	
	private TagNode mFacebookTagNode = null;
	
	private ChannelNode mTopNode = null;

	private boolean mFirstUse = false;

	/**
	 * Starting value only; loadFromPref() replaces it with the stored id or, on first run, the one
	 * LangHelper derives from the OS.
	 */
	private int mLcid = 1033;

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000. loadFromPref() copies the stored value
	 * as is, so a store that lacks the key yields -1.
	 */
	private long mPeriodTime = 60 * 60 * 1000L;

	/**
	 * Read by the three text size getters: 1 picks the small dimension, 3 the large one, and any
	 * other value, including the default 2, the normal one.
	 */
	private int mTextSize = 2;

	private boolean mRefreshingOverWifiOnly = true;

	private boolean mRefreshingOnlyIfCharging = false;

	private boolean mRegionAutoDetection = false;

	private int mNotificationType = 0;

	private boolean mSearchOnlyUnread = false;

	private Context mContext = null;

	private ParseCuratedAsyncTask mParseTask = null;

	private RefreshFeedThread mRefreshTask = null;

	private NewsNode mSelectedNewsNode = null;

	/**
	 * setSelectedFeedNews() swaps in the caller's list itself, so later changes the caller makes
	 * to it show here too.
	 */
	private List<NewsNode> mSelecedFeedNodes = new ArrayList<NewsNode>();

	private int mSelectedIndex = 0;

	private FeedDef.PreloadType mPreloadStatus = FeedDef.PreloadType.auto;
	
	private boolean mUsingReadability = false;
		
	/**
	 * Set to true when ACTION_LANG_CHANGE arrives and never set back to false in this class; read
	 * through isRegionChange().
	 */
	private boolean mRegionChange = false;
			
	public static FeedManager getInstance() {
		if (_instance == null) {
			_instance = new FeedManager();
		}
		return _instance;
	}

	protected FeedManager() {
	}

	/**
	 * Must be the first call: it stores the context that loadFromPref() and every other preference
	 * or resource method need.
	 */
	public void initialize(Context context) {
		TYPEFACE_LT = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Light.ttf");
		TYPEFACE_CD = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Condensed.ttf");
		TYPEFACE_IC = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Italic.ttf");
		TYPEFACE_RR = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Regular.ttf");
		TYPEFACE_TN = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Thin.ttf");
		
		TYPEFACE_CD_BOLD = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldCondensed.ttf");

		// The application context is kept so that the long-lived singleton does not hold on to an
		// activity.
		mContext = context.getApplicationContext();
		loadFromPref();

		//check region
		if (mRegionAutoDetection
				&& NetHelper.hasNetworkConnection(mContext)) 
		{
			// The listener posts its result to mHandler as DETECTION_LANG_DOWN, and that branch
			// calls importDefaultCurated() whether or not the region changed.
			LangAutoDetectionListener langAutoDetectionListener = new LangAutoDetectionListener(
					mContext, mHandler);
			langAutoDetectionListener.getRegionData();
		} else 
		{
			// Without detection, or without a network, the curated catalog is parsed at once with
			// the title shown.
			importDefaultCurated(true);
		}

	}

	/**
	 * Any earlier parse task is cancelled with interruption before a new one starts, and the new
	 * task reports back through mHandler as ACTION_LOADING_DONE.
	 */
	public void importDefaultCurated(boolean isTitleVisible) 
	{
		if (mParseTask != null)
		{
			mParseTask.cancel(true);
		}
		mParseTask = new ParseCuratedAsyncTask(mContext, mHandler, isTitleVisible);
		mParseTask.execute();
	}

	/**
	 * Each call builds fresh Home, Saved, Saved Video and Facebook nodes and replaces the earlier
	 * ones. Any channels already added to the old Home node are dropped until the import thread
	 * fills the new node.
	 */
	public void importDefaultFeeds(int rsp, boolean isTitleVisible) {
		
		//MyContent (Home)
		TagNode myContentTagNode = new
		TagNode(); 
		// Fixed id for Home, separate from the saved ids -100 and -101.
		myContentTagNode.setId(-255);
		myContentTagNode.setTitle(mContext.getString(R.string.IDS_HOME));
		mMyContentTagNode = myContentTagNode;
		
		//Saved
		ChannelNode savedNode = new ChannelNode();
		savedNode.setTitle(mContext.getString(R.string.IDS_FAVORITE_SUB_TITLE));
		savedNode.setId(FEED_SAVED_ID);
		savedNode.setType(6);
		// The URL is the path of the saved-news content URI, not a web feed address.
		savedNode.setXmlUrl(NewsTableInfo.NewsTable.CONTENT_SAVED_URI.getPath()); //SAVED URL
		mSavedNode = savedNode;
		
		//Saved Video
		savedNode = new ChannelNode();
		savedNode.setTitle(mContext.getString(R.string.IDS_FAVORITE_VIDEO_SUB_TITLE));
		savedNode.setId(FEED_SAVED_VIDEO_ID);
		savedNode.setType(6);
		
		// Same path and type as the Saved node, so the two are told apart only by id and title.
		savedNode.setXmlUrl(NewsTableInfo.NewsTable.CONTENT_SAVED_URI.getPath()); //SAVED URL
		mSavedVideoNode = savedNode;
		
		//Facebook
		TagNode facebookTagNode = new TagNode();
		facebookTagNode.setTitle(mContext.getString(R.string.IDS_SETTING_ACCOUNTS_FACEBOOK));
		facebookTagNode.setType(FacebookDef.FACEBOOK_TYPE);
		
		// Facebook Wall
		ChannelNode channelNode = new ChannelNode();
		channelNode.setTitle(mContext.getString(R.string.IDS_FACEBOOK_FEED_WALL));
		channelNode.setType(FacebookDef.FACEBOOK_TYPE_PRIVACY);
		channelNode.setXmlUrl("https://graph.facebook.com/me/home");
		// The wall is the only channel child; the four children added after it are tag nodes told
		// apart by their Facebook type.
		facebookTagNode.addChild(channelNode);
		
		// Facebook Friends
		TagNode tagNode = new TagNode();
		tagNode.setTitle(mContext.getString(R.string.IDS_FACEBOOK_FEED_FRIENDS));
		tagNode.setType(FacebookDef.FACEBOOK_TAG_TYPE_FRIENDS);
		
		facebookTagNode.addChild(tagNode);
		
		// Facebook Likes
		tagNode = new TagNode();
		tagNode.setTitle(mContext.getString(R.string.IDS_FACEBOOK_FEED_LIKES));
		tagNode.setType(FacebookDef.FACEBOOK_TAG_TYPE_LIKES);
		facebookTagNode.addChild(tagNode);
		
		// Facebook Groups
		tagNode = new TagNode();
		tagNode.setTitle(mContext.getString(R.string.IDS_FACEBOOK_FEED_GROUPS));
		tagNode.setType(FacebookDef.FACEBOOK_TAG_TYPE_GROUP);
		
		facebookTagNode.addChild(tagNode);
				
		// Facebook Subscriptions
		tagNode = new TagNode();
		tagNode.setTitle(mContext.getString(R.string.IDS_FACEBOOK_FEED_SUBSCR));
		tagNode.setType(FacebookDef.FACEBOOK_TAG_TYPE_SUBSCR);
		facebookTagNode.addChild(tagNode);

		mFacebookTagNode = facebookTagNode;
		
		// rsp is the message code given to the thread; from ACTION_LOADING_DONE it is
		// ACTION_CHECKING_FEED, whose handler branch tells tiles ACTION_STARTUP.
		ImportDefaultChannelThread importThread = new ImportDefaultChannelThread(mContext, mHandler, rsp,
				isFirstUse(), isTitleVisible);
		importThread.start();
	}

	public int getCurrentLcid() {
		return mLcid;
	}

	/**
	 * Like the other setters except setFirstUse(), this changes memory only; callers must call
	 * saveToPref() to keep it, as the detection branch of mHandler does.
	 */
	public void setCurrentLcid(int lcid) {
		if (mLcid != lcid) {
			mLcid = lcid;
		}
	}

	public boolean isUsingReadability() {
		return mUsingReadability;
	}

	public void setUsingReadability(boolean usingReadability) {
		this.mUsingReadability = usingReadability;
	}

	public void setPeriodTime(long time) {
		mPeriodTime = time;
	}

	public long getPeriodTime() {
		return mPeriodTime;
	}

	public void setRefreshingOverWifiOnly(boolean value) {
		if (value != mRefreshingOverWifiOnly) {
			mRefreshingOverWifiOnly = value;
		}
	}

	public boolean getRefreshingOverWifiOnly() {
		return mRefreshingOverWifiOnly;
	}

	public void setRefreshingOnlyIfCharging(boolean value) {
		if (value != mRefreshingOnlyIfCharging) {
			mRefreshingOnlyIfCharging = value;
		}
	}

	public boolean getRefreshingOnlyIfCharging() {
		return mRefreshingOnlyIfCharging;
	}

	public void setRegionAutoDetection(boolean value) {
		if (value != mRegionAutoDetection) {
			mRegionAutoDetection = value;
		}
	}

	public boolean getRegionAutoDetection() {
		return mRegionAutoDetection;
	}

	public void setNotificationType(int type) {
		mNotificationType = type;
	}

	public int getNotificationType() {
		return mNotificationType;
	}

	public void setSearchOnlyUnread(boolean flag) {
		mSearchOnlyUnread = flag;
	}

	public boolean isSearchOnlyUnread() {
		return mSearchOnlyUnread;
	}

	public void setTextSize(int value) {
		if (mTextSize != value) {
			mTextSize = value;
		}
	}

	public int getTextSize() {
		return mTextSize;
	}

	public boolean isFirstUse() {
		return mFirstUse;
	}

	/**
	 * The one setter that persists at once, and it rewrites every setting key, not just the
	 * first-use flag.
	 */
	public void setFirstUse(boolean isFirstUse) {
		mFirstUse = isFirstUse;
		saveToPref();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance(), so
	 * that thread must have a looper. All async results arrive through it.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				// arg1 is sent as 0 with the startup notice.
				case ACTION_CHECKING_FEED:
					{
						TileUpdateMessage smessage = new TileUpdateMessage();
						smessage.what = TileUpdateMessage.ACTION_STARTUP;
						smessage.arg1 = 0;
						TileManager.getInstance().notifyTile(smessage);
						break;
					}
	
				case ACTION_LANG_CHANGE: 
				{
					mRegionChange = true;
					TileUpdateMessage update = new TileUpdateMessage();
					update.what = TileUpdateMessage.ACTION_NEWS_LANG_CHANGE;
					TileManager.getInstance().notifyTile(update);
					break;
				}
	
				// obj must be the parsed source guide TagNode, and arg1 == 1 means the title is
				// visible. Feeds are then rebuilt and tiles are told that the language changed.
				case ACTION_LOADING_DONE:
					{
						mSourceGuideTagNode = (TagNode) msg.obj;
						importDefaultFeeds(ACTION_CHECKING_FEED, msg.arg1 == 1);
						TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_NEWS_LANG_CHANGE);
						break;
					}
	
				// region auto-detection result: [lcid, region text]
				case LangAutoDetectionListener.DETECTION_LANG_DOWN:
				{
					// A message whose obj is not this list, or whose items have other types,
					// throws a ClassCastException here on the handler thread.
					ArrayList<Object> pairs = (ArrayList<Object>)msg.obj;
					int lcid = (Integer)pairs.get(0);
					String country = (String)pairs.get(1);
					// Only a positive id that differs from the current one is adopted, saved and
					// announced. For example, with the current id 1033, a result of 0 or 1033
					// keeps the current setting, while any other positive id switches, saves and
					// shows the toast. Both branches reload the curated catalog.
					if(lcid != getCurrentLcid() &&  lcid > 0)
					{
						setCurrentLcid(lcid);
						saveToPref();
						Toast.makeText(mContext, String.format(mContext.getString(R.string.IDS_REGION_NOTICE), country), Toast.LENGTH_LONG).show();
						importDefaultCurated(true);
					}else 
					{
						importDefaultCurated(true);
					}
				
					break;
				}
			}
		}
	};

	/**
	 * Resource dimensions come back in pixels for the current screen density; an unknown mTextSize
	 * falls back to the normal size set first.
	 */
	public float getHomeTextSize() {
		float size = mContext.getResources().getDimension(
				R.dimen.news_home_title_font_size_normal);
		switch (mTextSize) {
		case 1:
			size = mContext.getResources().getDimension(
					R.dimen.news_home_title_font_size_samall);
			break;
		case 3:
			size = mContext.getResources().getDimension(
					R.dimen.news_home_title_font_size_large);
			break;
		}
		return size;
	}

	/**
	 * Same size mapping as getHomeTextSize(), for description text.
	 */
	public float getSectionTextSize() {
		float size = mContext.getResources().getDimension(
				R.dimen.news_desc_font_size_normal);
		switch (mTextSize) {
		case 1:
			size = mContext.getResources().getDimension(
					R.dimen.news_desc_font_size_samall);
			break;
		case 3:
			size = mContext.getResources().getDimension(
					R.dimen.news_desc_font_size_large);
			break;
		}
		return size;
	}

	/**
	 * Same size mapping again, for article body text.
	 */
	public float getArticleTextSize() {
		float size = mContext.getResources().getDimension(
				R.dimen.news_article_desc_font_size_normal);
		switch (mTextSize) {
		case 1:
			size = mContext.getResources().getDimension(
					R.dimen.news_article_desc_font_size_samall);
			break;
		case 3:
			size = mContext.getResources().getDimension(
					R.dimen.news_article_desc_font_size_large);
			break;
		}
		return size;
	}

	public void setSelectedNews(NewsNode node) {
		mSelectedNewsNode = node;
	}

	public NewsNode getSelectedNews() {
		return mSelectedNewsNode;
	}

	public void setSelectedFeedNews(List<NewsNode> nodes) {
		mSelecedFeedNodes = nodes;
	}

	public List<NewsNode> getSelectedFeedNews() {
		return mSelecedFeedNodes;
	}

	public TagNode getMyContentsNode() {
		return mMyContentTagNode;
	}

	public TagNode getSourceGuideNode() {
		return mSourceGuideTagNode;
	}

	/**
	 * Stores the node only if it is a different object; nothing is saved or rebuilt.
	 */
	public void setSourceGuideNode(TagNode node) {
		if (mSourceGuideTagNode != node) {
			mSourceGuideTagNode = node;
		}
	}

	public TagNode getFacebookTagNode()
	{
		return mFacebookTagNode;
	}
	
	/**
	 * Builds a new list on each call from Home's children that are SearchChannelNode, the type
	 * convertToFeed() creates for rows of type -254. It is empty if there are none, and Home must
	 * already exist.
	 */
	public List<ChannelNode> getSearchNode()
	{
		List<ChannelNode> list = new ArrayList<ChannelNode>();
		for (int i = 0; i < mMyContentTagNode.getChildrenCount(); ++i)
		{
			BaseDataNode dataNode = mMyContentTagNode.getChild(i);
			if (dataNode instanceof SearchChannelNode)
			{
				list.add((ChannelNode)dataNode);
			}
		}
			return list;
	}
	
	/**
	 * An earlier refresh is not cancelled. mRefreshTask only tracks the latest one, which runs on
	 * the TileManager executor EXECUTOR_REFRESH_NEWS.
	 */
	public void refreshFeeds(BaseDataNode node) {
		// The node may be any feed tree node; the thread gets the application context, and this
		// call does not wait for the refresh to finish.
		mRefreshTask = new RefreshFeedThread(node,
				mContext.getApplicationContext(), true);

		DebugUtils.log("Start Munual Refresh Feed, ("+mRefreshTask.toString()+")");
		
		Executor exec = TileManager.getInstance().getExecutor(TileManager.EXECUTOR_REFRESH_NEWS);
		exec.execute(mRefreshTask);
	}

	/**
	 * Returns false only on first run, when no language id is stored yet; otherwise it loads every
	 * setting and returns true.
	 */
	public boolean loadFromPref() {
		SharedPreferences settings = mContext
				.getSharedPreferences(NEWS_PREF_NAME, 0);
		// The language key alone decides first run. Saving at once writes the current defaults, so
		// the next launch takes the other branch.
		if (!settings.contains(NEWS_PREF_LCID)) {
			mLcid = LangHelper.getLangIdForOs(mContext, true);
			mFirstUse = true;
			saveToPref();
			return false;
		} else {
			int lcid = settings.getInt(NEWS_PREF_LCID, -1);
			// A stored -1 leaves the current id in place rather than copying the sentinel.
			if (lcid != -1) {
				mLcid = lcid;
			}

			boolean usingR = settings.getBoolean(NEWS_PREF_READABILITY, false);
			mUsingReadability = usingR;

			long periodTime = settings.getLong(NEWS_PREF_PERIOD, -1);
			mPeriodTime = periodTime;

			mRefreshingOverWifiOnly = settings.getBoolean(
					NEWS_PREF_REFRESH_ONLY_WIFI, true);

			mRefreshingOnlyIfCharging = settings.getBoolean(
					NEWS_PREF_REFRESH_ONLY_CHARGING, false);

			mRegionAutoDetection = settings.getBoolean(
					NEWS_REGION_AUTO_DETECTION, false);

			int textSize = settings.getInt(NEWS_TEXT_SIZE,
					2);
			mTextSize = textSize;

			// Defaults to true, so an existing store without this key is still treated as a first
			// use.
			boolean firstUse = settings.getBoolean(APP_FIRST_USE, true);
			mFirstUse = firstUse;

			int notifiType = settings.getInt(NEWS_PREF_NOTIFICATION, 0);
			mNotificationType = notifiType;

			boolean searchUnread = settings.getBoolean(
					NEWS_PREF_SEARCH_ONLY_UNREAD, false);
			mSearchOnlyUnread = searchUnread;
		}
		return true;
	}


	public boolean isRegionChange()
	{
		return mRegionChange;
	}

	/**
	 * Writes every setting field in one synchronous commit, so callers wait for the disk write;
	 * the commit's result is ignored.
	 */
	public boolean saveToPref() {
		SharedPreferences settings = mContext
				.getSharedPreferences(NEWS_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Every key but the per-lcid ones from saveFeedSelToPref is rewritten here, and those are
		// left as they are.
		editor.putBoolean(APP_FIRST_USE, mFirstUse);
		editor.putInt(NEWS_PREF_LCID, mLcid);
		editor.putBoolean(NEWS_PREF_READABILITY, mUsingReadability);
		editor.putLong(NEWS_PREF_PERIOD, mPeriodTime);
		editor.putInt(NEWS_TEXT_SIZE, mTextSize);
		editor.putBoolean(NEWS_PREF_REFRESH_ONLY_WIFI, mRefreshingOverWifiOnly);
		editor.putBoolean(NEWS_PREF_REFRESH_ONLY_CHARGING,
				mRefreshingOnlyIfCharging);
		editor.putBoolean(NEWS_REGION_AUTO_DETECTION, mRegionAutoDetection);
		editor.putInt(NEWS_PREF_NOTIFICATION, mNotificationType);
		editor.putBoolean(NEWS_PREF_SEARCH_ONLY_UNREAD, mSearchOnlyUnread);
		editor.commit();
		// Always returns false, whatever the commit did.
		return false;
	}

	/**
	 * The key carries the language id, so each language keeps its own choice, for example
	 * "news_def_feed_1033" for id 1033. This class only writes the key.
	 */
	public void saveFeedSelToPref(int lcid, int selected) {
		SharedPreferences settings = mContext
				.getSharedPreferences(NEWS_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(NEWS_PREF_DEFFEED + "_" + lcid, selected);
		editor.commit();
	}
	
	public void setPreload(FeedDef.PreloadType type)
	{
		mPreloadStatus = type;
	}
	
	public FeedDef.PreloadType getPreload()
	{
		return mPreloadStatus;
	}
	
	/**
	 * The file name doubles as the key of this global flag. It shares the file with the per-feed
	 * flags, so clearFeedStatus() removes it as well.
	 */
	public void recordHasImcomingNews(boolean hasNew) {
		SharedPreferences settings = mContext.getSharedPreferences(FEED_STATUS_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(FEED_STATUS_PREF_NAME, hasNew);
		editor.commit();
	}
	
	/**
	 * The key is the MD5 of the feed's XML URL, so feeds with the same URL share one flag. Saved
	 * nodes are still written but produce no tile notice.
	 */
	public void recordFeedStatus(ChannelNode channel) {
		SharedPreferences settings = mContext.getSharedPreferences(FEED_STATUS_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		String url = MD5Utils.ConvertToMD5(channel.getXmlUrl());
		editor.putBoolean(url, channel.hasNew());
		editor.commit();
		
		//Send Notification
		if( (channel.getId() != FEED_SAVED_ID) && (channel.getId() != FEED_SAVED_VIDEO_ID) )
		{
			TileUpdateMessage smessage = new TileUpdateMessage();
			smessage.what = TileUpdateMessage.ACTION_RECORD_FEED_STATUS;
			smessage.obj = channel;
			TileManager.getInstance().notifyTile(smessage);
		}
	}
	
	/**
	 * Reads the global flag written by recordHasImcomingNews(), false if it was never set or has
	 * been cleared.
	 */
	public boolean isHasImconingNews()
	{
		SharedPreferences settings = mContext.getSharedPreferences(FEED_STATUS_PREF_NAME, 0);
		boolean hasnew = settings.getBoolean(FEED_STATUS_PREF_NAME, false);
		return hasnew;
	}
	
	/**
	 * Saved nodes answer false without reading preferences; other feeds look up the hashed URL and
	 * default to false.
	 */
	public boolean getFeedStatus(ChannelNode  channel)
	{
		if( (channel.getId() == FEED_SAVED_ID) || (channel.getId() == FEED_SAVED_VIDEO_ID) )
		{
			return false;
		}
		SharedPreferences settings = mContext.getSharedPreferences(FEED_STATUS_PREF_NAME, 0);
		String url = MD5Utils.ConvertToMD5(channel.getXmlUrl());
		boolean hasNew = settings.getBoolean(url, false);
		return hasNew;
	}
	
	/**
	 * Clears the whole status file: every per-feed flag and the global incoming flag.
	 */
	public void clearFeedStatus()
	{
		SharedPreferences settings = mContext.getSharedPreferences(FEED_STATUS_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
	
	public ChannelNode getSavedNode()
	{
		return mSavedNode;
	}
	
	public ChannelNode getSavedVideoNode()
	{
		return mSavedVideoNode;
	}
	
	public ChannelNode getTopNode()
	{
		return mTopNode;
	}
	
	/**
	 * Matches by article HTML URL, not by identity or id, and answers false before
	 * collectTopNews() has built the node. Each child must be a RefNewsNode, and a child with no
	 * referenced article is skipped.
	 */
	public boolean isInTopNews(NewsNode news)
	{
		if (mTopNode != null)
		{
			for (int i = 0; i < mTopNode.getChildrenCount(); ++i)
			{
				RefNewsNode refNode = (RefNewsNode) mTopNode.getChild(i);
				NewsNode node = refNode.getRefNews();
				if ( (node != null) && (node.getHtmlUrl().equals(news.getHtmlUrl())) )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The node is created once with a fixed title and URL and then reused. Each call empties it
	 * and refills it from NewsLayoutHelper, wrapping each article in a RefNewsNode parented to it.
	 */
	public void collectTopNews(Context context)
	{
		if (mTopNode == null)
		{
			mTopNode = new ChannelNode();
			mTopNode.setTitle("Top News");
			mTopNode.setXmlUrl("dailyaha://topnews/");
		}
		mTopNode.clear();
		
		List<NewsNode> list = NewsLayoutHelper.queryTopNews(context);
		for (int i = 0; i < list.size(); ++i)
		{
			NewsNode node = list.get(i);
			RefNewsNode item = new RefNewsNode(node);
			item.setParent(mTopNode);
			mTopNode.addChild(item);
		}
		
	}
	
	/**
	 * The cursor must sit on a feed row that has all nine columns, which are read by name. The
	 * updatetime column goes to the publish date, and extra JSON is spread into the node's extras.
	 */
	public ChannelNode convertToFeed(Cursor cursor) {
		//get column index
		int idx_id = cursor.getColumnIndex("_id");
		int idx_title = cursor.getColumnIndex("title");
		int idx_desc = cursor.getColumnIndex("desc");
		int idx_xmlurl = cursor.getColumnIndex("xmlurl");
		int idx_type = cursor.getColumnIndex("_type");
		int idx_favicon = cursor.getColumnIndex("favicon");
		int idx_extra = cursor.getColumnIndex("extra");
		int idx_update = cursor.getColumnIndex("updatetime");
		int idx_order = cursor.getColumnIndex("sortorder");
		
		//get value from cursor
		int id = cursor.getInt(idx_id);
		String title = cursor.getString(idx_title);
		String desc = cursor.getString(idx_desc);
		String xmlurl = cursor.getString(idx_xmlurl);
		int type = cursor.getInt(idx_type);
		String favicon = cursor.getString(idx_favicon);
		String extra = cursor.getString(idx_extra);
		long updateTime = cursor.getLong(idx_update);
		int order = cursor.getInt(idx_order);
	
		//new instance
		ChannelNode node = null;
		// Type -254 makes a SearchChannelNode, which is what getSearchNode() filters on.
		if (type == -254)
		{
			node = new SearchChannelNode();
		}
		else
		{
			node = new ChannelNode();
		}
		node.setId(id);
		node.setTitle(title);
		node.setDesc(desc);
		node.setXmlUrl(xmlurl);
		node.setType(type);
		node.setFavIconUrl(favicon);
		node.setPubDate(updateTime);
		node.setOrder(order);
		
		assignExtra(extra, node);
		return node;
	}

	/**
	 * Only the cID and sid columns are optional, as their indexes are checked for -1; cid stays an
	 * empty string without its column.
	 */
	public NewsNode convertToNews(Cursor cursor, boolean assignParent) {
		
		//get column index
		int idx_id = cursor.getColumnIndex("_id");
		int idx_title = cursor.getColumnIndex("title");
		int idx_desc = cursor.getColumnIndex("desc");
		int idx_htmlurl = cursor.getColumnIndex("htmlurl");
		int idx_parentid = cursor.getColumnIndex("parentid");
		int idx_srcimg = cursor.getColumnIndex("srcimg");
		int idx_extra = cursor.getColumnIndex("extra");
		int idx_update = cursor.getColumnIndex("updatetime");
		int idx_extractdesc = cursor.getColumnIndex("extractdesc");
		int idx_isread = cursor.getColumnIndex("is_read");
		int idx_author = cursor.getColumnIndex("author");
		int idx_cid = cursor.getColumnIndex("cID");
		int idx_cluster = cursor.getColumnIndex("cluster");
		int idx_sid = cursor.getColumnIndex("sid");
		int idx_preload = cursor.getColumnIndex("is_preload");
		
		//get value from cursor
		int id = cursor.getInt(idx_id);
		String title = cursor.getString(idx_title);
		String desc = cursor.getString(idx_desc);
		String htmlurl = cursor.getString(idx_htmlurl);
		int parentid = cursor.getInt(idx_parentid);
		String srcimg = cursor.getString(idx_srcimg);
		String extra = cursor.getString(idx_extra);
		long updateTime = cursor.getLong(idx_update);
		String extractDesc = cursor.getString(idx_extractdesc);
		int readStatus = cursor.getInt(idx_isread);
		String author = cursor.getString(idx_author);
		int preloadState = cursor.getInt(idx_preload);
		String cid = "";
		if (idx_cid != -1)
		{
			cid = cursor.getString(idx_cid); 
		}
		
		//new instance
		NewsNode node = new NewsNode();
		node.setId(id);
		node.setTitle(title);
		node.setDesc(desc);
		node.setHtmlUrl(htmlurl);
		
		if (assignParent)
		{
			// Runs one extra feed query for each converted article, and the parent is a new
			// ChannelNode, not the instance in the Home tree. The cursor is closed whether or not
			// a row was found.
			Cursor c = DBAccess.queryFeed(mContext, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, "_id=" + parentid);
			if (c != null && c.moveToFirst())
			{
				ChannelNode parent = convertToFeed(c);
				node.setParent(parent);
			}
			if (c != null)
			{
				c.close();
			}
		}
		
		node.setImgPath(srcimg);
		node.setUpdateDate(updateTime);
		node.setExtraDesc(extractDesc);
		// Only the stored value 1 counts as read; any other number leaves the article unread.
		node.setIsRead(readStatus == 1);
		node.setPreload(preloadState);
		node.setAuthor(author);
		if (idx_sid != -1)
		{
			// An article counts as saved when the sid column holds any value. Without that column,
			// the saved state is left as NewsNode sets it by default.
			node.setIsSaved(!(cursor.isNull(idx_sid)));
		}
		node.setCid(cid);
		
		assignExtra(extra, node);
		return node;
	}
	
	/**
	 * Copies each top-level JSON key into the node's extras as a string, so {"a":1,"b":{"c":2}}
	 * gives a = "1" and b = "{\"c\":2}". Any exception, from null or malformed text or part way
	 * through, is swallowed, and keys already copied stay.
	 */
	@SuppressWarnings("rawtypes")
	public static void assignExtra(String content, BaseDataNode node)
	{
		try {
			JSONObject jObj = new JSONObject(content);
			Iterator iter = jObj.keys();
			while(iter.hasNext()) {
				String key = (String)iter.next();
		        String value = jObj.get(key).toString();
		        node.putExtra(key, value);
			}
		}
		catch (Exception e) {
			//noop
		}
	}
	
	/**
	 * This and the two methods below build folders under the external cache directory and return
	 * null for a null context.
	 */
	public static String getSavedImgPath(Context context)
	{
		return context == null ? null : context.getExternalCacheDir().getPath() + File.separator + "save";
	}

	public static String getSectionImgPath(Context context)
	{
		return context == null ? null : context.getExternalCacheDir().getPath() + File.separator + "thumbs";
	}
	
	public static String getFlickrPath(Context context)
	{
		return context == null ? null : context.getExternalCacheDir().getPath() + File.separator + "images";
	}
	
	/**
	 * Scans Home for an exact XML URL match and answers false before Home exists; every Home child
	 * must be a ChannelNode because of the cast.
	 */
	public boolean isSubscriped(String xmlUrl)
	{
		if (mMyContentTagNode != null)
		{
			for (int i = 0; i < mMyContentTagNode.getChildrenCount(); ++i)
			{
				ChannelNode item = (ChannelNode)mMyContentTagNode.getChild(i);
				if (item.getXmlUrl().equals(xmlUrl))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Linear scan of Home by id, null if nothing matches. Unlike isSubscriped(), it needs Home to
	 * have been built.
	 */
	public ChannelNode getFeedbyId(int Id)
	{ 
		for (int i = 0; i<mMyContentTagNode.getChildrenCount(); ++i)
		{
			ChannelNode child = (ChannelNode)mMyContentTagNode.getChild(i);
			if (child.getId() == Id)
			{
				return child;
			}
		}
		return null;
		}

	public ChannelNode getFeedbyUrl(String url)
	{ 
		for (int i = 0; i<mMyContentTagNode.getChildrenCount(); ++i)
		{
			ChannelNode child = (ChannelNode)mMyContentTagNode.getChild(i);
			if (child.getXmlUrl().equals(url))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * Appends to the in-memory Home node only, with no duplicate check and no database write.
	 */
	public void addToMyContent(BaseDataNode channel)
	{
		mMyContentTagNode.addChild(channel);
	}
	
	/**
	 * Removes only the first Home child with the same XML URL, and only from memory; the database
	 * row is left as it is.
	 */
	public void removeFromMyContent(ChannelNode channel)
	{ 
		for (int i = 0; i<mMyContentTagNode.getChildrenCount(); ++i)
		{
			ChannelNode achannel = (ChannelNode)mMyContentTagNode.getChild(i);
			if (achannel.getXmlUrl().equals(channel.getXmlUrl()))
			{
				mMyContentTagNode.remove(i);
				break;
			}
		}
		
	}

	/**
	 * Sets each Home child's order to its index and writes only changed children to the database.
	 * For example, orders [0, 2, 5] become [0, 1, 2] with two updates.
	 */
	public void resortingMyContent()
	{ 
		for (int i = 0; i<mMyContentTagNode.getChildrenCount(); ++i)
		{
			ChannelNode achannel = (ChannelNode)mMyContentTagNode.getChild(i);
			if (achannel.getOrder() != i)
			{
				achannel.setOrder(i);
				DBAccess.updateFeed(mContext, NewsTableInfo.FeedTable.CONTENT_FEEDS_URI, achannel);
			}
		}
		
	}
	
	/**
	 * Sorts newest first. With update dates 200 and 100, compare(200, 100) returns
	 * Long.compare(100, 200) = -1, so the 200 article comes first.
	 */
	protected class NewsCompator implements Comparator<NewsNode> {
		@Override
		public int compare(NewsNode lhs, NewsNode rhs) {
			return Long.compare(rhs.getUpdateDate(), lhs.getUpdateDate());
		}

	}

}
