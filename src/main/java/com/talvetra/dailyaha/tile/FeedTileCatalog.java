/*
 * Shows the feed-source categories as a list and lets the user search for feeds or open a
 * category. The adapter copies the children of FeedManager's source guide node and puts the
 * Facebook entry first, and each row loads its icon through DownloadImageTask, which caches icons
 * in mIconList. Plain search text opens a search tile. An http or https address instead goes
 * through MyHandler: the RSS check downloads the content into mContent on a worker thread, and if
 * that fails it posts ACTION_OPML_CHECK, which parses the same mContent as OPML. Both checks open
 * FeedSearchDetailTile only while mIsProgress is set.
 */
package com.talvetra.dailyaha.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.social.facebook.FacebookClient;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.dailyaha.views.RecyclingImageView;
import com.talvetra.utils.BitmapUtils;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.ImageHelper;
import com.talvetra.utils.NetHelper;
import com.talvetra.utils.ParseUtils;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.parser.ParseHandler;
import com.talvetra.utils.parser.ParseHandlerFactory;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;
import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;

public class FeedTileCatalog extends MyNavigatorBase implements
		Tile.TileUpdateListener, AdapterView.OnItemClickListener {
	/**
	 * MyHandler's switch handles these codes alongside TileUpdateMessage.ACTION_HIDE_PROGRESS, so
	 * their values must differ from it or the case labels clash.
	 */
	public static final int ACTION_RSS_CHECK = 0x1021;
	public static final int ACTION_OPML_CHECK = 0x1022;

	private ListView mCatalogList = null;
	private CatalogListAdapter mAdapter = null;
	/**
	 * Set when a URL check starts. The worker threads open the result tile only while it is true,
	 * and onResume clears it, so a result that arrives after the fragment has resumed is dropped.
	 */
	private boolean mIsProgress = false;
	private Handler mHandler;

	private EditText mEditText1;
	/**
	 * Holds scaled category icons keyed by icon URL. DownloadImageTask reads and fills it from
	 * background threads, and onCreateView replaces it, so cached icons are lost whenever the view
	 * is rebuilt.
	 */
	private Map<String, Bitmap> mIconList;

	/**
	 * Taken from the inflater in onCreateView; the network check, tracking and animations use it,
	 * so they need the view to have been created first.
	 */
	private Context mContext;

	@Override
	public void onRemove() {
	}

	@Override
	public void onBack(int backCode, Bundle result) {
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.IDS_CATALOG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is built in onCreateView, which runs before onActivityCreated, so it exists
		// by the time this fills it.
		serFilterList();
	}

	private void serFilterList() {
		// setData copies the guide node's children and prepends the Facebook node, so the list
		// gets at least one real row even when the guide node is null.
		mAdapter.setData(FeedManager.getInstance().getSourceGuideNode());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A URL check still pending at resume is abandoned: clearing the flag stops its threads
		// from navigating, and the spinner is hidden.
		if (mIsProgress) {
			mIsProgress = false;
			mHandler.sendEmptyMessage(TileUpdateMessage.ACTION_HIDE_PROGRESS);
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();

		mEditText1.clearFocus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = inflater.getContext();

		setTileUpdateListener(this);

		mIconList = new HashMap<String, Bitmap>();

		View v = inflater.inflate(R.layout.feed_page_catalog, null);

		mCatalogList = (ListView) v.findViewById(R.id.listView1);

		mAdapter = new CatalogListAdapter();
		mCatalogList.setAdapter(mAdapter);
		mCatalogList.setOnItemClickListener(this);
		// Three equal colour stops give a flat single-colour divider, and the next line makes it
		// one pixel tall.
		mCatalogList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
				0xff9F8B73, 0xff9F8B73, 0xff9F8B73 }));
		mCatalogList.setDividerHeight(1);

		ImageView btnSearch = (ImageView) v.findViewById(R.id.btnSearch);
		// The listener reads mEditText1, which is assigned a few lines below; this is fine because
		// it runs only on a later click. Trimming and sorting the input into cases happen in
		// performSearch.
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch(mEditText1.getText().toString());
			}
		});

		mEditText1 = (EditText) v.findViewById(R.id.editText1);
		mEditText1.setHint("  "
				+ mContext.getText(R.string.IDS_SETTING_SUBSCRIPTION_ADD_PROMPT));
		mEditText1.requestFocus();
		mEditText1.setTypeface(FeedManager.TYPEFACE_LT);
		mEditText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Only the IME search action is consumed. Returning false for any other action
				// leaves the editor's default handling in place.
				boolean handled = false;
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					performSearch(mEditText1.getText().toString());
					handled = true;
					break;
				default:
					break;
				}
				return handled;
			}
		});

		// The handler is created on the thread running onCreateView, so messages posted from the
		// worker threads, including ACTION_HIDE_PROGRESS, are handled back on that thread.
		mHandler = new MyHandler(inflater.getContext());
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		// The node comes from the row view's key_data tag, which getView sets, not from the
		// adapter position i.
		TagNode node = (TagNode) view.getTag(R.id.key_data);

		// Tracking
		String cname = node.getExtra("gk");
		TrackingUtils.sendEvent(mContext, "BrowseCategory", "Category/setting/" + cname + "/", null);

		// FACEBOOK_TYPE marks the Facebook catalog entry
		if (node.getType() == FacebookDef.FACEBOOK_TYPE) {
			// ButtonLock stops rapid repeat taps. The lock is released as soon as login or
			// navigation has been started, not when it finishes.
			if (!ButtonLock.getInstance().isBtnClicked()) {
				ButtonLock.getInstance().setBtnClicked(1000);

				if (!FacebookClient.getInstance().isLogin()) {
					// Login completes asynchronously, so navigation to the Facebook tile happens
					// in this listener and not here.
					FacebookClient.getInstance().setOnLoginCompleteListener(getFbLoginCompleteListener());
					FacebookClient.getInstance().login();
				} else {
					Bundle data = new Bundle();
					data.putString("CatalogTitle", FacebookClient.getInstance().getUsername());
					getNavigator().next(new FeedTileCatalogFacebook(), R.id.LayoutRoot_feedSetting,
							data);
				}
				ButtonLock.getInstance().releaseBtnClicked();
			}
		} else {
			Bundle data = new Bundle();
			data.putString("CatalogTitle", node.getTitle());
			// Every entry except Facebook opens the detail tile, titled with the node's title.
			getNavigator().next(new FeedTileCatalogDetail(), R.id.LayoutRoot_feedSetting, data);
		}
	}

	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Uses the edit text's window token, so this works only while the view is attached.
		mgr.hideSoftInputFromWindow(mEditText1.getWindowToken(), 0);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network counts as offline, and a connection that is still being set up is
		// also rejected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private void performSearch(String key) {
		if (!ButtonLock.getInstance().isBtnClicked()) {
			ButtonLock.getInstance().setBtnClicked();

			if (isNetworkAvailable()) {
				// Send Tracking
				TrackingUtils.sendEvent(getActivity(), "Search", "Search/setting/", "Search/" + key);

				hideKeyboard();

				// Empty or blank input, for example "   ", clears the field and hides the spinner
				// without navigating. A null key skips the clearing.
				if (key == null || key.trim().length() == 0) {
					if (key != null)
						mEditText1.setText("");

					TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_HIDE_PROGRESS);
				} else if (key.trim().toLowerCase().startsWith("http://")
						|| key.trim().toLowerCase().startsWith("https://")) {
					// A URL is checked as an RSS feed first, then as OPML
					TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_SHOW_PROGRESS);
					mIsProgress = true;

					// This only queues the check on the handler; ACTION_RSS_CHECK then starts a
					// worker thread, so performSearch returns right away.
					mHandler.sendMessage(mHandler.obtainMessage(ACTION_RSS_CHECK, key));
				} else {
					Bundle data = new Bundle();
					data.putString("key", key);
					getNavigator().next(new FeedSearchTile(), R.id.LayoutRoot_feedSetting, data);
				}
			} else {
				// Offline, the detail tile receives isNetworkAvailable=false and the raw key
				// instead of any results.
				Bundle data = new Bundle();
				data.putBoolean("isNetworkAvailable", false);
				data.putString("key", key);
				getNavigator().next(new FeedSearchDetailTile(), R.id.LayoutRoot_feedSetting, data);
			}

			// Reached on every path once the lock is taken, so it is released even though a URL
			// check may still be running.
			ButtonLock.getInstance().releaseBtnClicked();
		}
	}

	@Override
	public void update(Fragment tile, TileUpdateMessage message) {
		switch (message.what) {
		// message.obj must be a TagNode. The list scrolls to the top, the node is stored as the
		// new guide node, and the rows are rebuilt from it.
		case TileUpdateMessage.ACION_REGION_CHANGED:
			mCatalogList.smoothScrollToPosition(0);

			FeedManager.getInstance()
					.setSourceGuideNode((TagNode) message.obj);

			mAdapter.setData(FeedManager
					.getInstance().getSourceGuideNode());
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCommand(int type, Object detail) {
		// Only the detail value "B" triggers the animations; type is ignored, and the method
		// returns true in every case.
		if ("B".equals(detail)) {
			for (int i = mCatalogList.getFirstVisiblePosition(); i < mCatalogList
					.getLastVisiblePosition(); i++) {
				View v = mCatalogList.getChildAt(i);
				if (v == null) {
					continue;
				}

				ViewHolder holder = (ViewHolder) v.getTag(R.id.key_holder);
				if (holder != null) {
					Animation animDonate = AnimationUtils
							.loadAnimation(mContext, R.anim.setting_pop_enter_nav);
					// The icon starts 50 ms late and runs for 150 ms, while the title starts at
					// once and runs for 100 ms, so the title finishes before the icon.
					animDonate.setStartOffset(50L);
					animDonate.setDuration(150L);
					holder.icon.startAnimation(animDonate);

					animDonate = AnimationUtils
							.loadAnimation(mContext, R.anim.setting_pop_enter_nav);
					animDonate.setStartOffset(0L);
					animDonate.setDuration(100);
					holder.title.startAnimation(animDonate);
				}
			}
		}

		return true;
	}

	/**
	 * Loads one row icon, taking it from mIconList if cached and downloading it otherwise. Its tag
	 * check keeps a recycled row from showing an icon meant for an earlier position.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView mImage;
		private Context mContext;
		private String bgColorStr;

		public DownloadImageTask(Context context, ImageView bmImage) {
			mContext = context;
			mImage = bmImage;
			// Tagging the view with this task lets onPostExecute ignore a result once a newer
			// task, or a null tag from the Facebook or no-data row, has replaced it.
			mImage.setTag(this);
			mImage.setBackgroundColor(0);
			mImage.setImageResource(R.drawable.channelcover_default);
		}

		protected Bitmap doInBackground(String... urls) {
			Bitmap bm = null;
			// Takes exactly two parameters: the icon URL first, then the background colour string
			// used after loading.
			String url = urls[0];
			bgColorStr = urls[1];

			if (FeedTileCatalog.this.mIconList.containsKey(url)) {
				bm = FeedTileCatalog.this.mIconList.get(url);
			} else {
				bm = ImageHelper.downloadImage(url);
				if (bm != null) {
					// Scales to 90% of the view's current size; for example, a 100x80 view gives
					// 90x72.
					int w = (int) (mImage.getWidth() - mImage
							.getWidth() * 0.1);
					int h = (int) (mImage.getHeight() - mImage
							.getHeight() * 0.1);
					bm = BitmapUtils.scaleToBitmap(bm, w, h, true);

					// Only successful downloads are cached, so a failed icon is fetched again the
					// next time its row is bound.
					FeedTileCatalog.this.mIconList
							.put(url, bm);
				}
			}

			return bm;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null && mImage.getTag() == this) {
				// bgColorStr is one of the two literal colours set in getView, so parseColor gets
				// a valid value.
				mImage.setBackgroundColor(Color.parseColor(bgColorStr));
				mImage.setImageBitmap(result);
			}
		}
	}

	/**
	 * Backs the list with a private TagNode that setData refills; the node is never null, so the
	 * count starts at 0 before the first setData call.
	 */
	protected class CatalogListAdapter extends BaseAdapter {
		private boolean mShowNoData = true;

		private TagNode tagNode = null;

		public CatalogListAdapter() {
			tagNode = new TagNode();
		}

		public void setData(TagNode node) {
			tagNode.clear();

			if (node != null) {
				for (int i = 0; i < node.getChildrenCount(); i++) {
					tagNode.addChild(node.getChild(i));
				}
			}

			// The Facebook node is inserted at index 0 after the copy, so the count is the guide
			// node's children plus one, and guide entries shift down by one position.
			tagNode.addChild(FeedManager.getInstance().getFacebookTagNode(), 0);
		}

		public int getCount() {
			int rc = 0;
			try {
				rc = tagNode.getChildrenCount();
			} catch (Exception ex) {
			}

			// With no children, for example before setData runs, one row is reported; getItem
			// returns null for it and getView draws the no-data row.
			return (mShowNoData && rc == 0) ? 1 : rc;
		}

		public Object getItem(int position) {
			try {
				return tagNode.getChild(position);
			} catch (Exception ex) {
			}

			return null;
		}

		public long getItemId(int position) {
			// Returns -1 when the position is out of range or its child has no readable id.
			long rc = -1;

			try {
				TagNode item = (TagNode) getItem(position);
				rc = item.getId();
			} catch (Exception ex) {
			}

			return rc;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (convertView == null) {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
				view = li.inflate(R.layout.feed_page_catalog_cell, null);
			}

			// The holder is kept under key_holder on the row view, so recycled rows skip the view
			// lookups and the typeface setup.
			ViewHolder holder = (ViewHolder) view.getTag(R.id.key_holder);
			if (holder == null) {
				holder = new ViewHolder();
				view.setTag(R.id.key_holder, holder);
				holder.title = (TextView) view.findViewById(R.id.feed_title);
				holder.icon = (RecyclingImageView) view.findViewById(R.id.feed_icon);
				holder.btnDetail = (ImageView) view.findViewById(R.id.button_deatil);

				holder.title
						.setTypeface(FeedManager.TYPEFACE_LT);
			}

			TagNode channelNode = (TagNode) getItem(position);
			if (channelNode != null) {
				String bgColor = channelNode.getExtra("bgColor");
				String srcIcon = channelNode.getExtra("categoryImg");

				holder.btnDetail.setVisibility(View.VISIBLE);

				// Colour comes only from the row position: even rows get #c05f00 and odd rows
				// #cd7f33. The node's bgColor extra read above is overwritten, so the null check
				// always passes.
				bgColor = (position % 2 == 0) ? "#c05f00" : "#cd7f33";
				if (bgColor != null) {
					holder.icon.setBackgroundColor(Color.parseColor(bgColor));
				}

				holder.title.setText(channelNode.getTitle());

				if (channelNode.getType() == FacebookDef.FACEBOOK_TYPE) {
					// Clearing the tag makes any task still running for this recycled view drop
					// its result, so a downloaded icon can't replace the Facebook one.
					holder.icon.setTag(null);
					holder.icon.setImageResource(R.drawable.icon_account_facebook);
				} else {
					// A new task starts on every bind, even for a cached icon. The cache lookup
					// happens inside the task, on the download executor.
					DownloadImageTask task = new DownloadImageTask(parent.getContext(), holder.icon);
					task.executeOnExecutor(
							TileManager.getInstance().getExecutor(TileManager.EXECUTOR_DL_IMAGE),
							srcIcon, bgColor);
				}

				// key_data is what onItemClick reads to find the tapped node.
				view.setTag(R.id.key_data, channelNode);
			} else {
				// A null item means the placeholder row: its detail button is hidden and its icon
				// tag cleared, and key_data is left unchanged.
				holder.btnDetail.setVisibility(View.INVISIBLE);
				holder.icon.setTag(null);
				holder.icon.setImageResource(R.drawable.my_content);
				holder.title.setText(R.string.IDS_NO_DATA);
			}

			return view;
		}
	}

	public class ViewHolder {
		TextView title;
		RecyclingImageView icon;
		ImageView btnDetail;
	}

	/**
	 * After a successful login, opens the Facebook tile titled with the user's name from the
	 * GraphUser returned by the login.
	 */
	private FacebookClient.OnLoginCompleteListener getFbLoginCompleteListener() {
		return new FacebookClient.OnLoginCompleteListener() {
			@Override
			public void onComplete(GraphUser user, Response response) {
				Bundle data = new Bundle();
				data.putString("CatalogTitle", user.getName());

				getNavigator().next(
						new FeedTileCatalogFacebook(),
						R.id.LayoutRoot_feedSetting, data);
			}
		};
	}

	private class MyHandler extends Handler {
		/**
		 * Held weakly so queued messages don't keep the context alive; once it is collected, every
		 * message is dropped.
		 */
		private final WeakReference<Context> mContext;
		/**
		 * Shared by the two worker threads. The OPML thread parses whatever the RSS thread
		 * downloaded, and this ordering holds because ACTION_OPML_CHECK is only posted at the end
		 * of the RSS thread.
		 */
		private String mContent;

		public MyHandler(Context context) {
			mContext = new WeakReference<Context>(context);
		}

		/**
		 * Walks the OPML tree depth first, recursing into nested TagNodes and treating every other
		 * child as a ChannelNode. Each channel is added as "title|xmlUrl", the format the RSS path
		 * also uses.
		 */
		private void parseTag(ArrayList<String> data, TagNode node) {
			for (int i = 0; i < node.getChildrenCount(); i++) {
				if (node.getChild(i) instanceof TagNode) {
					TagNode tmp = (TagNode) node.getChild(i);
					parseTag(data, tmp);
				} else {
					ChannelNode chn = (ChannelNode) node.getChild(i);
					String item = String.format("%s|%s", chn.getTitle(),
							chn.getXmlUrl());
					data.add(item);
				}
			}
		}

		@Override
		public void handleMessage(Message msg) {
			Context context = mContext.get();
			if (context == null) {
				return;
			}

			switch (msg.what) {
			case ACTION_RSS_CHECK: {
				final String rssSearchText = (String) msg.obj;

				Thread t = new Thread() {
					@Override
					public void run() {
						boolean rc = false;

						mContent = NetHelper.downloadContent(rssSearchText);
						ParseHandler parser = ParseHandlerFactory.getRssHandler(null);
						if (ParseUtils.parse(new InputSource(new StringReader(mContent)), parser)) {
							ChannelNode node = (ChannelNode) parser.getResult();
							if (node != null && node.getChildrenCount() != 0) {
								rc = true;

								// The feed's URL is set to the text the user entered, not to any
								// address inside the feed.
								node.setXmlUrl(rssSearchText);

								ArrayList<String> data = new ArrayList<String>();
								String item = String.format("%s|%s", node.getTitle(),
										node.getXmlUrl());
								data.add(item);

								Bundle d = new Bundle();
								d.putStringArrayList("data", data);
								// The flag is checked just before navigating, so if the fragment
								// resumed during the download, no tile opens.
								if (mIsProgress) {
									getNavigator().next(
											new FeedSearchDetailTile(),
											R.id.LayoutRoot_feedSetting, d);
								}
							}
						}

						// Success posts ACTION_HIDE_PROGRESS back. Any failure, including a parse result with no
						// children, passes the same untrimmed text on to the OPML check.
						if (rc) {
							FeedTileCatalog.this.mHandler
									.sendEmptyMessage(TileUpdateMessage.ACTION_HIDE_PROGRESS);
						} else {
							// Not an RSS feed; retry the downloaded content as OPML
							FeedTileCatalog.this.mHandler.sendMessage(FeedTileCatalog.this.mHandler.obtainMessage(
									ACTION_OPML_CHECK,
									rssSearchText));
						}
					}
				};
				t.start();

				break;
			}
			case ACTION_OPML_CHECK: {
				String rssSearchText = (String) msg.obj;

				Thread t = new Thread() {
					@Override
					public void run() {
						ArrayList<String> data = new ArrayList<String>();

						// Parses the content already stored in mContent; this check downloads
						// nothing itself.
						ParseHandler parser = ParseHandlerFactory.getOpmlHandler();
						if (ParseUtils.parse(
								new InputSource(new StringReader(mContent)), parser)) {
							TagNode node = (TagNode) parser.getResult();
							if (node != null && node.getChildrenCount() != 0) {
								parseTag(data, node);
							}
						}

						// Neither RSS nor OPML: the empty list shows the tile's no-data row.
						Bundle d = new Bundle();
						d.putStringArrayList("data", data);
						if (mIsProgress) {
							getNavigator().next(
									new FeedSearchDetailTile(),
									R.id.LayoutRoot_feedSetting, d);
						}
						// Progress is hidden after the OPML check whether or not any channels were
						// found.
						mHandler.sendEmptyMessage(TileUpdateMessage.ACTION_HIDE_PROGRESS);
					}
				};
				t.start();

				break;
			}
			// Reached from the worker threads via the handler, so the tile manager is notified on
			// the handler's own thread.
			case TileUpdateMessage.ACTION_HIDE_PROGRESS:
				TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_HIDE_PROGRESS);
				break;
			default:
				break;
			}
		}
	}
}
