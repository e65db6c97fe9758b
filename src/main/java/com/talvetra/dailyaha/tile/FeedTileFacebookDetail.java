/*
 * Shows the children of one Facebook catalog node as a list, and turns a tap on a channel row into
 * a news-load message for the tile manager. onCreateView finds the catalog in the feed manager's
 * Facebook tag node using the "CatalogType" int from the navigator data, then builds the ListView
 * and its adapter. onActivityCreated starts a background task that waits two seconds behind a
 * progress dialog. When it ends, the task either fills the adapter or removes this fragment if no
 * data was given. Add-feed and remove-feed updates only redraw the list, and mFirst, shared with
 * the adapter, controls the row entry animations.
 */
package com.talvetra.dailyaha.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.social.facebook.FacebookClient;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.social.facebook.FacebookParser;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.dailyaha.views.RecyclingImageView;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;

public class FeedTileFacebookDetail extends MyNavigatorBase implements Tile.TileUpdateListener,
		AdapterView.OnItemClickListener {

	private ListView mCatalogDetilList = null;
	private CatalogDetailListAdapter mAdapter = null;

	/**
	 * Catalog chosen in onCreateView; it stays null when there is no data or no child matches, and
	 * then the list stays empty and the title is "".
	 */
	private TagNode mTagNode;
	/**
	 * Set when the view is created without navigator data, so that onPostExecute removes the
	 * fragment instead of filling the list.
	 */
	private boolean mReturnFlag = false;
	/**
	 * Stays true until the first press on the list; while it is true, getView animates each row it
	 * binds.
	 */
	private boolean mFirst = true;

	@Override
	public String onGetTitle(Context context) {
		if (mTagNode != null) {
			int fbType = mTagNode.getType();
			// Types of FACEBOOK_TYPE and up are Facebook user catalogs, so the client's user name is shown
			// instead of the node title.
			if (fbType >= FacebookDef.FACEBOOK_TYPE) {
				// is facebook user
				return FacebookClient.getInstance().getUsername();
			}
			return mTagNode.getTitle();
		}
		return "";
	}

	@Override
	public void onBack(int i, Bundle data) {

	}

	@Override
	public void onRemove() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (getData() != null) {
			int catalogType = getData().getInt("CatalogType", -1);
			setTileUpdateListener(this);

			// Only TagNode children are catalogs, so ChannelNode children are skipped; the first
			// catalog whose type equals catalogType wins and later matches are ignored.
			TagNode tagNode = FeedManager.getInstance().getFacebookTagNode();
			for (int i = 0; i < tagNode.getChildrenCount(); i++) {
				if (tagNode.getChild(i) instanceof ChannelNode) {
					continue;
				}
				TagNode tmpTagNode = (TagNode) tagNode.getChild(i);
				if (tmpTagNode.getType() == catalogType) {
					mTagNode = tmpTagNode;
					break;
				}
			}
		} else {
			mReturnFlag = true;
		}

		mCatalogDetilList = new ListView(inflater.getContext());
		mCatalogDetilList.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mAdapter = new CatalogDetailListAdapter(inflater.getContext());
		mCatalogDetilList.setAdapter(mAdapter);
		mCatalogDetilList.setOnItemClickListener(this);
		// All three gradient colors are the same, so together with the one-pixel height this draws
		// a flat line between rows.
		mCatalogDetilList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
				0xFF9F8B73,
				0xFF9F8B73,
				0xFF9F8B73,
		}));
		mCatalogDetilList.setDividerHeight(1);
		// Returning false lets the list still scroll and click; ACTION_DOWN is the only action
		// that clears mFirst, so rows stop animating once the user touches the list.
		mCatalogDetilList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mFirst = false;
				}
				return false;
			}
		});

		return mCatalogDetilList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RetriveFacebookDataTask retriveTask = new RetriveFacebookDataTask();
		retriveTask.executeOnExecutor(TileManager.getInstance().getExecutor(TileManager.EXRCUTOR_PRELOAD_NEWS), null);
	}

	/**
	 * doInBackground only sleeps for 2000 ms. onPreExecute shows the progress dialog before it on
	 * the UI thread, and onPostExecute hides the dialog and then fills or removes the view.
	 */
	private class RetriveFacebookDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			hideProgressDialog();
			// For example, with no navigator data mReturnFlag is true, so this fragment is removed
			// in its own transaction and the adapter is never filled.
			if (!mReturnFlag) {
				if (mTagNode != null) {
					mAdapter.setData(mTagNode);
				}
			} else {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(FeedTileFacebookDetail.this);
				ft.commit();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Taps are ignored while the lock is held. It is released once the tap has been handled.
		if (!ButtonLock.getInstance().isBtnClicked()) {
			ButtonLock.getInstance().setBtnClicked(1000);

			// getView stores the row's node under key_data; rows that are not channels release the
			// lock at once and do nothing.
			BaseDataNode tag = (BaseDataNode) view.getTag(R.id.key_data);
			if (!(tag instanceof ChannelNode)) {
				ButtonLock.getInstance().releaseBtnClicked();
				return;
			}

			ChannelNode channel = (ChannelNode) tag;

			// Assumes the host activity is MainActivity and has a drawer with this id; the drawer
			// is closed before the load message is sent.
			DrawerLayout drawerLayout = (DrawerLayout) ((MainActivity) getActivity()).findViewById(R.id.drawer);
			drawerLayout.closeDrawers();

			TileUpdateMessage message = new TileUpdateMessage();
			message.what = TileUpdateMessage.ACTION_NEWS_LOAD;
			// The catalog's "gk" extra, or the literal "null" when missing, goes into the tracking
			// label, for example "EnterSection/null/<title>/<url>", and is copied onto the
			// channel.
			String gk = mTagNode.getExtra("gk");
			if (gk == null) {
				gk = "null";
			}
			TrackingUtils.sendEvent(
					getActivity(), "EnterSection", "Channel/setting/", "EnterSection/" + gk + "/"
							+ channel.getTitle() + "/" + channel.getXmlUrl());
			channel.putExtra("gk", gk);
			// By default the icon comes from the public favicon service for the feed URL.
			// Facebook-type channels use the Graph picture for the id parsed from the URL, or the
			// Facebook favicon when no id is found; getView reads the result from "sourceImg".
			String srcIcon = "http://www.google.com/s2/favicons?domain=" + channel.getXmlUrl();
			if (channel.getType() >= FacebookDef.FACEBOOK_TYPE) {
				// is facebook user
				String fbId = FacebookParser.findFBId(channel.getXmlUrl());
				if (fbId == null) {
					srcIcon = "http://www.google.com/s2/favicons?domain=http://www.facebook.com";
				} else {
					srcIcon = String.format("https://graph.facebook.com/%s/picture?type=normal", fbId);
				}
			}
			channel.putExtra("sourceImg", srcIcon);
			// When the feed manager reports a status for this channel, its new flag is cleared and
			// recorded before the message goes out.
			if (FeedManager.getInstance().getFeedStatus(channel)) {
				channel.setHasNew(false);
				FeedManager.getInstance().recordFeedStatus(channel);
			}
			message.obj = channel;
			TileManager.getInstance().notifyTile(message);

			ButtonLock.getInstance().releaseBtnClicked();
		}
	}

	@Override
	public void update(Fragment fr, TileUpdateMessage message) {
		// Any other message kind is ignored. A redraw runs isSubscriped again for each row, which
		// refreshes the check marks after a feed is added or removed.
		switch (message.what) {
		case TileUpdateMessage.ACTION_ADD_FEED:
		case TileUpdateMessage.ACTION_REMOVE_FEED:
			mAdapter.notifyDataSetChanged();
			break;
		}

	}

	/**
	 * Binds each child of its own TagNode to a cell with a title, an icon and a subscription check
	 * mark.
	 */
	protected class CatalogDetailListAdapter extends BaseAdapter {

		private Context mContext;
		private Bitmap mLoadingBitmap = null;
		/**
		 * Owned by the adapter; setData appends the given node's children to it, so each call adds
		 * rows after the existing ones.
		 */
		private TagNode tagNode = new TagNode();

		public class ViewHolder {
			public TextView title;
			public RecyclingImageView icon;
			public ImageView checked;
		}

		/**
		 * The placeholder bitmap is decoded once and shared by every row's icon load.
		 */
		public CatalogDetailListAdapter(Context context) {
			this.mContext = context;
			mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.icon_add_channel_defaul);
		}

		public void setData(TagNode tagNode) {

			for (int i = 0; i < tagNode.getChildrenCount(); i++) {
				this.tagNode.addChild(tagNode.getChild(i));
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tagNode == null ? 0 : tagNode.getChildrenCount();
		}

		@Override
		public Object getItem(int position) {
			// A position past the end yields null, which getItemId turns into -1.
			if (position >= tagNode.getChildrenCount()) {
				return null;
			}
			return tagNode.getChild(position);
		}

		@Override
		public long getItemId(int position) {
			BaseDataNode node = (BaseDataNode) getItem(position);
			if (node == null) {
				return -1;
			}
			return node.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.feed_page_catalog_cell, null);
			}
			BaseDataNode node = (BaseDataNode) getItem(position);

			// The holder is cached on the cell under key_holder, so the child views are looked up
			// only once per inflated cell.
			ViewHolder holder = (ViewHolder) convertView.getTag(R.id.key_holder);

			if (holder == null) {
				holder = new ViewHolder();
				convertView.setTag(R.id.key_holder, holder);
				holder.title = (TextView) convertView.findViewById(R.id.feed_title);
				holder.title.setTypeface(FeedManager.TYPEFACE_LT);
				holder.icon = (RecyclingImageView) convertView.findViewById(R.id.feed_icon);
				holder.icon.setTag("top");
				holder.checked = (ImageView) convertView.findViewById(R.id.button_deatil);
			}

			// Only channel rows set the check mark; other rows keep the visibility the recycled
			// cell already had.
			if (node instanceof ChannelNode) {
				ChannelNode channel = ((ChannelNode) getItem(position));
				if (FeedManager.getInstance().isSubscriped(channel.getXmlUrl())) {
					holder.checked.setImageResource(R.drawable.setting_checked);
					holder.checked.setVisibility(View.VISIBLE);
				} else {
					holder.checked.setVisibility(View.INVISIBLE);
				}
			}

			holder.title.setText(node.getTitle());
			String srcIcon = node.getExtra("sourceImg");

			ImageFetcher feacher = ((DailyahaApp) FeedTileFacebookDetail.this.getActivity()
					.getApplication()).getIconFetcher();
			feacher.loadImage(srcIcon, holder.icon, mLoadingBitmap);

			// onItemClick reads this tag to find which node was tapped.
			convertView.setTag(R.id.key_data, node);

			// The title starts after 50 ms and a visible check mark after 150 ms, both lasting 300
			// ms, so the mark trails the title by 100 ms.
			if (mFirst) {
				Animation anim1 = AnimationUtils.loadAnimation(parent.getContext(), R.anim.setting_enter);
				anim1.setStartOffset(50);
				anim1.setDuration(300);
				holder.title.startAnimation(anim1);
				if (holder.checked.getVisibility() == View.VISIBLE) {
					Animation anim2 = AnimationUtils.loadAnimation(parent.getContext(),
							R.anim.setting_enter);
					anim2.setStartOffset(150);
					anim2.setDuration(300);
					holder.checked.startAnimation(anim2);
				}
			}

			return convertView;
		}
	}
}
