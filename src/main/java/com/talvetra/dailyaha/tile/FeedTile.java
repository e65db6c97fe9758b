/*
 * Feed panel that hosts the user's content list in a nested page stack, under a header with an
 * edit toggle, a back button and a search box. onStart pushes a FeedTileMyContent as the root
 * page. The edit button and tile update messages drive that page through onCommand with
 * ACTION_EDIT, ACTION_VIEW, ACTION_ADD and ACTION_RECORD_FEED_STATUS. mEditMode tracks whether the
 * root page accepted edit mode. A search turns the typed text into a SearchChannelNode, hands it
 * to TileManager as ACTION_NEWS_LOAD and closes the drawer.
 */
package com.talvetra.dailyaha.tile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigator;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.parser.model.ChannelNode;
import com.talvetra.utils.parser.model.SearchChannelNode;

import java.util.List;

public class FeedTile extends MyNavigatorBase implements Tile.TileUpdateListener, MyNavigator.OnChangedListener {
	private ImageView mBtnBack;
	private TextView mTextViewTitle;

	private ImageView mSearchBtn;
	private EditText mSearchText;

	private ImageView mBtnEdit;
	/**
	 * True only after the root page accepted ACTION_EDIT; cleared each time this class sends
	 * ACTION_VIEW.
	 */
	private boolean mEditMode = false;

	private MyNavigator mNavigator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// On a restored state, drop the first FeedTileMyContent left in the fragment manager
		if (savedInstanceState != null) {

			List<Fragment> list = getFragmentManager().getFragments();

			for (Fragment f : list) {
				if (f instanceof FeedTileMyContent) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(f);
					ft.commit();
					break;
				}
			}
		}
		View view = inflater.inflate(R.layout.tile_feed, null);
		setTileUpdateListener(this);


		mBtnEdit = (ImageView) view.findViewById(R.id.btnEdit);
		mBtnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyNavigatorBase tile = mNavigator.getItem(0);
				// Entering edit mode needs the root page to accept command ACTION_EDIT. Leaving it sends
				// command ACTION_VIEW and always resets the state and icon.
				if (!mEditMode) {
					if (tile.onCommand(FeedTileMyContent.ACTION_EDIT, null) == true) {

						TrackingUtils.sendEvent(getActivity(), "CtrlButton", "Edit/MyContent/", null);

						mEditMode = true;
						mBtnEdit.setImageResource(R.drawable.my_content_done);
					}
				} else {
					tile.onCommand(FeedTileMyContent.ACTION_VIEW, null);
					mEditMode = false;
					mBtnEdit.setImageResource(R.drawable.my_content_edit);
				}
			}
		});

		mBtnBack = (ImageView) view.findViewById(R.id.ImageView_Back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		LinearLayout lback = (LinearLayout) view.findViewById(R.id.LinearLayout_Back);
		lback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});

		mTextViewTitle = (TextView) view.findViewById(R.id.TextView_Title);
		mTextViewTitle.setTypeface(FeedManager.TYPEFACE_LT);


		mSearchText = (EditText) view.findViewById(R.id.content_search_text);
		mSearchBtn = (ImageView) view.findViewById(R.id.content_search_btn);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guarded by ButtonLock against repeated taps; the keyboard is hidden and the text
				// trimmed first, so a key made only of spaces does nothing.
				if (ButtonLock.getInstance().isBtnClicked() == false) {
					ButtonLock.getInstance().setBtnClicked();

					hideKeyboard();

					String key = mSearchText.getText().toString().trim();

					performSearch(key);

					ButtonLock.getInstance().releaseBtnClicked();
				}
			}
		});
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's search action passes the text untrimmed and skips ButtonLock and
				// hideKeyboard; any other editor action returns false, so it is left unhandled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(mSearchText.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

		mNavigator = new MyNavigator(inflater.getContext(), this);
		mNavigator.setOnChangedListener(this);

		return view;
	}

	private void performSearch(String key) {
		if (!TextUtils.isEmpty(key)) {
			mSearchText.setText("");

			TrackingUtils.sendEvent(getActivity(), "Search", "Search/setting/", "Search/" + key);

			SearchChannelNode searchNode = new SearchChannelNode();
			searchNode.setTitle(key);
			searchNode.setType(-254);
			searchNode.setId(FeedManager.FEED_SEARCH_UNSUBSCRIBED_ID);
			searchNode.setXmlUrl("dailyaha://search/" + key);

			TileUpdateMessage m = new TileUpdateMessage();
			m.what = TileUpdateMessage.ACTION_NEWS_LOAD;
			m.obj = searchNode;

			// The node travels in obj of the ACTION_NEWS_LOAD message, and the drawer at the START
			// edge is closed afterwards.
			TileManager.getInstance().notifyTile(m);

			DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer);
			drawerLayout.closeDrawer(Gravity.START);
		}
	}

	/**
	 * Same lock pattern as the search button, but the lock is released with true after one page is
	 * popped.
	 */
	private void performBack() {
		if (ButtonLock.getInstance().isBtnClicked() == false) {
			ButtonLock.getInstance().setBtnClicked();

			// back
			mNavigator.back();

			ButtonLock.getInstance().releaseBtnClicked(true);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}
	/**
	 * True only when an active network exists and reports connected; a null network info counts as
	 * offline.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	@Override
	public void onStart() {
		super.onStart();

		// A fresh FeedTileMyContent becomes the root page each time the fragment starts; update
		// and the edit button reach it as item 0.
		FeedTileMyContent tile = new FeedTileMyContent();
		mNavigator.next(tile, R.id.LayoutRoot_feed);
	}


	@Override
	public boolean onBackPressed() {
		// Returns the navigator's result, so the caller learns whether this tile consumed the
		// press.
		return mNavigator.back();
	}

	@Override
	public void onBack(int requestCode, Bundle result) {

	}
	@Override
	public void onRemove() {
	}

	@Override
	public void update(Fragment fragment, TileUpdateMessage message) {
		if (message.what == TileUpdateMessage.ACTION_DRAWER_CLOSED) {
			// ACTION_DRAWER_CLOSED makes the root page leave edit mode and resets the edit button.
			MyNavigatorBase tile = mNavigator.getItem(0);
			tile.onCommand(FeedTileMyContent.ACTION_VIEW, message.obj);
			mEditMode = false;
			mBtnEdit.setImageResource(R.drawable.my_content_edit);
		} else if (message.what == TileUpdateMessage.ACTION_ADD_FEED) {
			MyNavigatorBase tile = mNavigator.getItem(0);
			tile.onCommand(FeedTileMyContent.ACTION_ADD, message.obj);
		} else if (message.what == TileUpdateMessage.ACTION_REMOVE_FEED) {
			int sz = FeedManager.getInstance().getMyContentsNode().getChildrenCount();
			if (sz > 0) {
				for (int i = 0; i < FeedManager.getInstance().getMyContentsNode().getChildrenCount(); i++) {
					ChannelNode node = (ChannelNode) FeedManager.getInstance().getMyContentsNode().getChild(i);
					if (node.getXmlUrl().equals("dailyaha://topnews/")) {
						--sz;
					} else {
						if (node.getType() == 6) {
							--sz;
						}
					}
				}
			}

			if (sz == 0) {
				MyNavigatorBase tile = mNavigator.getItem(0);
				tile.onCommand(FeedTileMyContent.ACTION_VIEW, message.obj);
				mEditMode = false;
				mBtnEdit.setImageResource(R.drawable.my_content_edit);
			}

		} else if (message.what == TileUpdateMessage.ACTION_RECORD_FEED_STATUS) {
			MyNavigatorBase tile = mNavigator.getItem(0);
			// ACTION_RECORD_FEED_STATUS is passed to the root page under the same code.
			tile.onCommand(TileUpdateMessage.ACTION_RECORD_FEED_STATUS, message.obj);
		} else if (message.what == TileUpdateMessage.ACTION_SOCIAL_FB_LOGOUT) {

		}
	}

	@Override
	public void onChange(String title, boolean isRoot) {
		// At the root, the edit button replaces the back button and the title comes from
		// IDS_MY_CONTENT. Deeper pages show the navigator's title and a back button, so edit mode
		// can only be toggled at the root.
		if (isRoot) {
			mBtnEdit.setVisibility(View.VISIBLE);
			mBtnBack.setVisibility(View.GONE);
			mTextViewTitle.setText(getResources().getText(R.string.IDS_MY_CONTENT));
		} else {
			mBtnEdit.setVisibility(View.GONE);
			mBtnBack.setVisibility(View.VISIBLE);
			mTextViewTitle.setText(title);
		}
	}

	@Override
	public void onAnimationStart(MyNavigator.MoveDir dir) {
	}

	@Override
	public void onAnimationEnd(MyNavigator.MoveDir dir) {
	}
}
