/*
 * Shows the user's subscribed feeds in a drag-sortable list led by three fixed rows (home, saved,
 * saved video), and lets the user open, reorder or unsubscribe them. onCreateView wires a
 * DragSortListView to a custom controller and an adapter built from FeedManager's my-content node.
 * Commands through onCommand switch between view and edit mode: edit mode enables dragging and
 * shows move/remove buttons. Reorders and removals change both the adapter's private copy and
 * FeedManager's node, and set mIsModify so that leaving edit mode reloads the news tile. Opening a
 * row broadcasts a news-load message through TileManager.
 */
package com.talvetra.dailyaha.tile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.MainActivity;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.news.db.DBAccess;
import com.talvetra.dailyaha.news.db.NewsTableInfo;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.dailyaha.views.MySwitchButton;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.cache.ImageFetcher;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.TagNode;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

@SuppressLint("ValidFragment")
public class FeedTileMyContent extends MyNavigatorBase implements
		MySwitchButton.OnChangeListener, AdapterView.OnItemClickListener,
		DragSortListView.RemoveListener {

	/**
	 * Command ids accepted by onCommand: enter edit mode, return to view mode, and rebuild the
	 * list after a feed was added.
	 */
	public static final int ACTION_EDIT = 1;
	public static final int ACTION_VIEW = 2;
	public static final int ACTION_ADD = 3;

	private DragSortListView mFeedList = null;
	private FeedListAdapter mAdapter = null;
	private MyDSController mController = null;
	/**
	 * Mirrors whether the list is draggable and whether rows show their move/remove buttons;
	 * changed only through setMode.
	 */
	private boolean mEditMode = false;

	/**
	 * Set by a successful swap or removal and cleared by ACTION_VIEW, which then asks the news
	 * tile to reload once.
	 */
	private boolean mIsModify = false;

	public FeedTileMyContent() {
	}

	public FeedTileMyContent(String tag) {
		setExTag(tag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.tile_feed_my_content, null);

		mFeedList = (DragSortListView) view.findViewById(R.id.feed_list);

		// The controller serves as float-view manager, touch listener and drag-start filter, so
		// the same instance is handed to the list below.
		mController = new MyDSController(mFeedList);

		mController.setDragHandleId(R.id.icon_frame);
		mController.setClickRemoveId(R.id.btnRemove);
		mController.setRemoveMode(0);
		mController.setRemoveEnabled(true);
		mController.setSortEnabled(true);

		mController.setDragInitMode(1);

		mAdapter = new FeedListAdapter(inflater.getContext());
		mAdapter.setData(FeedManager.getInstance().getMyContentsNode());
		mFeedList.setAdapter(mAdapter);

		mFeedList.setOnItemClickListener(this);

		mFeedList.setDropListener(onDrop);
		mFeedList.setFloatViewManager(mController);
		mFeedList.setOnTouchListener(mController);
		mFeedList.setRemoveListener(this);

		// Dragging stays off until ACTION_EDIT turns edit mode on.
		mFeedList.setDragEnabled(false);

		// All three gradient stops share one colour, so the 1-pixel divider is a solid line.
		mFeedList.setDivider(new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
						0xff776c64, 0xff776c64, 0xff776c64 }));
		mFeedList.setDividerHeight(1);

		return view;
	}

	/**
	 * Acts only on a real change; the refresh rebinds every row so getView can show or hide the
	 * edit buttons for the new mode.
	 */
	private void setMode(boolean value) {
		if (mEditMode != value) {

			mEditMode = value;

			if (mEditMode) {
				mFeedList.setDragEnabled(true);
			} else {
				mFeedList.setDragEnabled(false);
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Taps are ignored in edit mode so a drag or remove gesture never opens a feed.
		if (mEditMode == false) {

			MainActivity activity = (MainActivity) getActivity();

			DrawerLayout drawerLayout = (DrawerLayout) activity
					.findViewById(R.id.drawer);

			drawerLayout.closeDrawers();

			TileUpdateMessage message = new TileUpdateMessage();

			message.what = TileUpdateMessage.ACTION_NEWS_LOAD;

			// Row 0 is the synthetic home row, which loads the whole my-content node instead of a
			// single channel.
			if (position != 0) {

				ChannelNode channel = (ChannelNode) mAdapter.getItem(position);

				// Opening a feed flagged as new clears its flag and saves that status, so the new
				// marker disappears on the next bind.
				if (FeedManager.getInstance().getFeedStatus(channel)) {

					channel.setHasNew(false);

					FeedManager.getInstance().recordFeedStatus(channel);
				}

				String extra = null;
				
				if(extra == null){
					extra = "null";
				}
				
				TrackingUtils.sendEvent(
						activity,
						"EnterSection",
						"Channel/MyContent/",
						"EnterSection/"+extra+"/" + channel.getTitle() + "/"
								+ channel.getXmlUrl());
				message.obj = channel;
			} else {
				message.obj = FeedManager.getInstance().getMyContentsNode();
			}

			// The message goes to every tile through TileManager; ACTION_NEWS_LOAD carries either
			// the channel or the my-content node in obj.
			TileManager.getInstance().notifyTile(message);
		}
	}

	@Override
	public void onChanged(View view, MySwitchButton.Position position) {

	}

	@Override
	public boolean onCommand(int cmdId, Object data) {
		// Returns false only when ACTION_EDIT finds no removable row, leaving the fragment in view
		// mode.
		boolean ret = true;

		if (cmdId == ACTION_EDIT) {

			boolean show = false;

			// editing only makes sense if a removable feed is listed
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// A row counts as removable when it is neither the home row (id -1) nor a type-6
				// saved row; the same test guards befroeRemove, remove and getView.
				ChannelNode child = (ChannelNode) mAdapter.getItem(i);

				if (child.getId() != -1
						&& child.getType() != 6) {
					show = true;
					break;
				}
			}

			if (show) {
				setMode(true);
			} else {
				ret = false;
			}
		} else if (cmdId == ACTION_VIEW) {
			setMode(false);

			if(mIsModify){
				mIsModify = false;
				NewsTile newsTile = (NewsTile) getActivity().getSupportFragmentManager().findFragmentById(R.id.tile_news);
				newsTile.reloadData();
			}
		} else if (cmdId == ACTION_ADD) {
			// Rebuilds the adapter's copy, since setData clears it and adds the fixed rows again
			// ahead of the current subscriptions.
			mAdapter.setData(FeedManager.getInstance().getMyContentsNode());

			mAdapter.notifyDataSetChanged();
		} else if (cmdId == TileUpdateMessage.ACTION_RECORD_FEED_STATUS) {
			// The status update is posted to mHandler instead of touching views here, so the row
			// change runs on the thread whose looper the handler was created on.
			Message msg = mHandler.obtainMessage(
					TileUpdateMessage.ACTION_RECORD_FEED_STATUS, data);
			mHandler.sendMessage(msg);
		}

		return ret;
	}

	/**
	 * Updates only the new-marker of the one on-screen row whose XML URL matches the message's
	 * channel, avoiding a full rebind.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TileUpdateMessage.ACTION_RECORD_FEED_STATUS) {
				ChannelNode data = (ChannelNode) msg.obj;
						
				// Saved and saved-video rows keep no feed status, so they are skipped.
				if(data.getId() == FeedManager.FEED_SAVED_ID || data.getId() == FeedManager.FEED_SAVED_VIDEO_ID){
					return;
				}

				for (int i = 0; i < mAdapter.getCount(); i++) {
					ChannelNode item = (ChannelNode) mAdapter.getItem(i);

					if (item.getXmlUrl().equals(data.getXmlUrl())) {
						
						// List children cover only the visible rows, so the adapter position is
						// shifted by the first visible position; with first visible 5, item 7 is
						// child 2. An off-screen row gives null and is left for the next getView.
						View child = mFeedList.getChildAt(i
								- mFeedList.getFirstVisiblePosition());
						
						if(child == null){
							break;
						}
						
						ImageView iv = (ImageView) child.findViewById(R.id.new_icon);
						
						if(iv == null){
							break;
						}
						
						if (FeedManager.getInstance().getFeedStatus(data)) {
							iv.setVisibility(View.VISIBLE);
						} else {
							iv.setVisibility(View.INVISIBLE);
						}

						break;
					}
				}
			}
		}
	};

	@Override
	public void onBack(int code, Bundle data) {
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Dropping onto a fixed row is refused; notifying the adapter redraws the list in its
			// old order.
			if (from != to) {
				// the first three rows are fixed entries
				if (to == 0 || to == 1 || to == 2) {
					mAdapter.notifyDataSetChanged();
					return;
				}
				mAdapter.swap(from, to);
			}
		}
	};

	@Override
	public void onRemove() {

	}

	@Override
	public void remove(int which) {

		// DragSortListView calls this after befroeRemove allowed the row; fixed rows are refreshed
		// back into place and left in the database.
		ChannelNode channel = (ChannelNode) mAdapter.getItem(which);

		if (channel.getId() == -1
				|| channel.getType() == 6) {
			mAdapter.notifyDataSetChanged();

			return;
		}

		// Deletes the subscription by its XML URL; the return value is used as a row count, and
		// zero leaves the list and FeedManager unchanged.
		int ret = DBAccess.deleteFeed(
				this.getContext(),
				NewsTableInfo.FeedTable.CONTENT_FEEDS_URI,
				"xmlurl=?", new String[] { channel.getXmlUrl() });
		
		if(ret != 0){
			TrackingUtils.sendEvent(
					this.getContext(),
					"Unsubscribe",
					"Unsubscribe/MyContent/",
					"Unsubscrube/" + channel.getTitle() + "/"
							+ channel.getXmlUrl());
			mIsModify = true;
			// On success the feed's stored news goes too, then the row leaves both the adapter
			// copy and FeedManager's node before re-sorting and telling the other tiles.
			DBAccess.deleteNewsWithParents(getContext(), channel.getNewsUri(),
					channel);
			mAdapter.remove(which);
			FeedManager.getInstance().removeFromMyContent(channel);
			FeedManager.getInstance().resortingMyContent();
			mAdapter.notifyDataSetChanged();

			TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_REMOVE_FEED);
		}
		// Releases the lock taken in befroeRemove whether or not the delete succeeded.
		ButtonLock.getInstance().releaseBtnClicked();
	}

	@Override
	public boolean befroeRemove(int which) {

		// A second remove tap while the ButtonLock is held is refused.
		if (ButtonLock.getInstance().isBtnClicked()) {
			return false;
		}

		// The lock is taken before the row check, so a refused fixed row still holds it.
		ButtonLock.getInstance().setBtnClicked(500);

		ChannelNode channel = (ChannelNode) mAdapter.getItem(which);

		if (channel.getId() == -1
				|| channel.getType() == 6) {
			return false;
		}

		return true;
	}

	private class MyDSController extends DragSortController {

		/**
		 * Kept here because the drag-start test needs the list's width.
		 */
		DragSortListView mDslv;

		public MyDSController(DragSortListView dslv) {
			super(dslv);
			mDslv = dslv;
		}

		@Override
		public View onCreateFloatView(int position) {
			View v = mAdapter.getView(position, null, mDslv);
			// Clearing key_data marks this float view as unbound, so if it is ever passed back as
			// convertView, getView inflates a fresh row instead of reusing it.
			v.setTag(R.id.key_data, null);
			v.setBackgroundColor(Color.argb(32, 202, 122, 47));
			TextView ts = (TextView) v.findViewById(R.id.feed_title);
			ts.setTextColor(Color.rgb(202, 122, 47));
			ts.setShadowLayer(8, 1, 1, 0xffcccccc);

			// The remove button is hidden so the dragged copy does not show it.
			View iv = v.findViewById(R.id.btnRemove);
			iv.setVisibility(View.INVISIBLE);

			return v;
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			// do nothing
		}

		@Override
		public int startDragPosition(MotionEvent ev) {
			int res = super.dragHandleHitPosition(ev);

			// fixed rows cannot be dragged; drags start only in the left third
			if (res <= 2) {
				res = -1;
			} else {
				// Example: with a list 900 pixels wide, a touch at x = 250 starts a drag, while x
				// = 300 or more gives -1.
				int x = this.mDslv.getWidth();

				if ((int) ev.getX() >= (x / 3)) {
					res = -1;
				}
			}

			return res;
		}
	}

	/**
	 * Holds its own TagNode made of three fixed rows followed by the filtered subscriptions, so
	 * list positions are offset by three from FeedManager's node.
	 */
	private class FeedListAdapter extends BaseAdapter {

		private Context mContext = null;
		private Bitmap mLoadingBitmap = null;

		/**
		 * Rebuilt by setData; swap and remove keep it in step with FeedManager's node.
		 */
		private TagNode tagNode = new TagNode();

		public FeedListAdapter(Context context) {
			mContext = context;
			mLoadingBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.icon_add_channel_defaul);
		}

		/**
		 * Example: a node holding [top news, A, B] gives the list [home, saved, saved video, A,
		 * B]; top news and type-6 children are never listed.
		 */
		public void setData(TagNode node) {

			tagNode.clear();

			ChannelNode channel = new ChannelNode();

			channel.setTitle(mContext.getResources().getString(R.string.IDS_HOME));
			channel.setId(-1);

			tagNode.addChild(channel);
			tagNode.addChild(FeedManager.getInstance().getSavedNode());
			tagNode.addChild(FeedManager.getInstance().getSavedVideoNode());

			if (node != null) {
				for (int i = 0; i < node.getChildrenCount(); i++) {
					ChannelNode achannel = (ChannelNode) node.getChild(i);
					
					if(!achannel.getXmlUrl().equals("dailyaha://topnews/") && achannel.getType() != 6){
						tagNode.addChild(achannel);
					}
				}
			}
		}

		/**
		 * Moves the row in the adapter copy first, then applies the same move to FeedManager's
		 * node at offset-adjusted positions.
		 */
		public void swap(int from, int to) {

			mIsModify = true;
			
			ChannelNode fromNode = (ChannelNode) tagNode.getChild(from);
			ChannelNode toNode = (ChannelNode) tagNode.getChild(to);

			tagNode.remove(from);
			tagNode.addChild(fromNode, to);

			notifyDataSetChanged();

			TagNode node = FeedManager.getInstance().getMyContentsNode();

			ChannelNode fchannel = (ChannelNode) node.getChild(0);

			// map list positions to the my-content node, which lacks the
			// fixed rows and may start with the hidden top news feed
			if (!fchannel.getXmlUrl().equals(
					"dailyaha://topnews/")) {
				from -= 3;
				to -= 3;
			} else {
				// With top news at index 0 of the node, list row 4 maps to node index 2; without
				// it, to index 1.
				from -= 2;
				to -= 2;
			}

			ChannelNode tmp = (ChannelNode) node.getChild(from);
			ChannelNode toTmp = (ChannelNode) node.getChild(to);
			node.remove(from);
			node.addChild(tmp, to);

			// Every row is renumbered in the order the list shows and written back, as on removal.
			FeedManager.getInstance().resortingMyContent();
		}

		public void remove(int index) {
			tagNode.remove(index);
			notifyDataSetChanged();
		}

		/**
		 * Any exception from the node is swallowed and counted as an empty list.
		 */
		@Override
		public int getCount() {

			int ret = 0;

			try {
				ret = tagNode.getChildrenCount();
			} catch (Exception e) {
			}

			return ret;
		}

		/**
		 * Returns null for an index the node rejects; getView then draws a blank row.
		 */
		@Override
		public Object getItem(int position) {

			BaseDataNode ret = null;

			try {
				ret = tagNode.getChild(position);
			} catch (Exception e) {
			}

			return ret;
		}

		/**
		 * Returns -1 when the item is missing or has no id, the same value the home row uses.
		 */
		@Override
		public long getItemId(int position) {

			long ret = -1;

			try {
				ChannelNode node = (ChannelNode) getItem(position);

				ret = node.getId();

			} catch (Exception e) {
			}

			return ret;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView icon = null;
			ImageView newIcon = null;
			ImageView btnMove = null;
			ImageView btnRemove = null;
			TextView title = null;

			View cellView = null;

			ChannelNode channel = (ChannelNode) getItem(position);

			// ListView positions are never negative, so normal rows take the else branch.
			if (position == -1) {

				cellView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.feed_page_cell_layout, null);

				cellView.setTag(R.id.key_data, null);

				icon = (ImageView) cellView.findViewById(R.id.feed_icon);

				title = (TextView) cellView.findViewById(R.id.feed_title);

				title.setText(channel.getTitle());
				title.setTypeface(FeedManager.TYPEFACE_LT);

				ImageView iv = (ImageView) cellView
						.findViewById(R.id.imageView2);

				if (iv != null) {

					if (mEditMode == true) {
						iv.setVisibility(View.INVISIBLE);
					} else {
						iv.setVisibility(View.GONE);
					}
				}

				if (channel.getId() == -1) {
					icon.setImageResource(R.drawable.my_content);
				} else if (channel.getId() == FeedManager.FEED_SAVED_ID) {
					icon.setImageResource(R.drawable.my_favorite);
				} else if (channel.getId() == FeedManager.FEED_SAVED_VIDEO_ID) {
					icon.setImageResource(R.drawable.my_favorite_video);
				} else if (channel.getType() == -254) {
					icon.setImageResource(R.drawable.setting_search_bt);
				}
			} else {

				if (convertView != null) {
					cellView = convertView;
				}

				// A recycled view is reused only if key_data shows it was bound to a channel;
				// otherwise a new row is inflated.
				if (cellView == null
						|| convertView.getTag(R.id.key_data) == null) {
					cellView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.feed_page_cell_layout, null);
				}

				// The ViewHolder lives under key_holder, so findViewById runs once per inflated
				// row.
				ViewHolder viewHolder = (ViewHolder) cellView.getTag(R.id.key_holder);

				if (viewHolder == null) {
					viewHolder = new ViewHolder();

					cellView.setTag(R.id.key_holder, viewHolder);
					
					viewHolder.title = (TextView) cellView.findViewById(R.id.feed_title);
					icon = viewHolder.icon = (ImageView) cellView.findViewById(R.id.feed_icon);
					
					viewHolder.icon.setTag("top");
					viewHolder.btnRemove = (ImageView) cellView.findViewById(R.id.btnRemove);
					viewHolder.btnMove = (ImageView) cellView.findViewById(R.id.imageView1);
					viewHolder.newIcon = (ImageView) cellView.findViewById(R.id.new_icon);
				}
				
				title = viewHolder.title;
				icon = viewHolder.icon;
				newIcon = viewHolder.newIcon;
				btnMove = viewHolder.btnMove;
				btnRemove = viewHolder.btnRemove;

				if (channel != null) {

					cellView.setTag(R.id.key_data, channel);

					// Records the row position in the channel; it goes stale after a swap until
					// the next bind.
					channel.setIndex(position);

					// Fixed rows and the type -254 row use bundled icons; other feeds load the
					// channel's sourceImg through the app's icon fetcher, showing mLoadingBitmap
					// meanwhile.
					if (channel.getId() == -1) {
						icon.setImageResource(R.drawable.my_content);
					} else if (channel.getId() == FeedManager.FEED_SAVED_ID) {
						icon.setImageResource(R.drawable.my_favorite);
					} else if (channel.getId() == FeedManager.FEED_SAVED_VIDEO_ID) {
						icon.setImageResource(R.drawable.my_favorite_video);
					} else if (channel.getType() == -254) {
						icon.setImageResource(R.drawable.setting_search_bt);
					} else {

						ImageFetcher feacher = ((DailyahaApp) getActivity()
								.getApplication()).getIconFetcher();

						feacher.loadImage(channel.getExtra("sourceImg"), icon,
								mLoadingBitmap);
					}

					title.setVisibility(View.VISIBLE);
					icon.setVisibility(View.VISIBLE);

					if (mEditMode) {
						cellView.setBackgroundColor(Color.WHITE);

						// In edit mode only removable rows show move and remove; fixed rows keep
						// the move icon's space but drop the remove button.
						if (channel.getId() != -1
								&& channel.getType() != 6) {
							btnMove.setVisibility(View.VISIBLE);
							btnRemove.setVisibility(View.VISIBLE);
							btnRemove.setTag(channel);
						} else {
							btnMove.setVisibility(View.INVISIBLE);
							btnRemove.setVisibility(View.GONE);
						}

					} else {
						cellView.setBackgroundColor(Color.TRANSPARENT);
						btnMove.setVisibility(View.GONE);
						btnRemove.setVisibility(View.GONE);
					}

					// Saved rows are recognised by type 6 plus their id and get localized
					// subtitles instead of the channel title.
					if (channel.getType() == 6
							&& channel.getId() == FeedManager.FEED_SAVED_ID) {
						title.setText(R.string.IDS_FAVORITE_SUB_TITLE);
					} else if (channel.getType() == 6
							&& channel.getId() == FeedManager.FEED_SAVED_VIDEO_ID) {
						title.setText(R.string.IDS_FAVORITE_VIDEO_SUB_TITLE);
					} else {
						title.setText(channel.getTitle());
					}

					title.setTypeface(FeedManager.TYPEFACE_LT);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)title.getLayoutParams();
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					title.setLayoutParams(params);
					
					// The new marker follows FeedManager's stored status, the same check mHandler
					// uses for live updates.
					if (FeedManager.getInstance().getFeedStatus(channel)) {
						newIcon.setVisibility(View.VISIBLE);
					} else {
						newIcon.setVisibility(View.INVISIBLE);
					}

				} else {
					// A null item draws an empty row and clears key_data so the view is not reused
					// as bound.
					cellView.setTag(R.id.key_data, null);
					title.setVisibility(View.INVISIBLE);
					icon.setVisibility(View.INVISIBLE);
					newIcon.setVisibility(View.INVISIBLE);
					btnMove.setVisibility(View.INVISIBLE);
					btnRemove.setVisibility(View.INVISIBLE);
				}
			}

			return cellView;
		}
		
		private class ViewHolder{
			TextView title;
			ImageView imageView2;
			ImageView icon;
			ImageView newIcon;
			ImageView btnMove;
			ImageView btnRemove;
		}
	}
}
