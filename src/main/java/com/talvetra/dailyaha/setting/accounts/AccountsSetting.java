/*
 * Shows a one-row account list whose only cell connects or disconnects Facebook: tapping the row
 * or its button logs out when a token is stored and otherwise starts login. The adapter keeps the
 * cell's views in fields, and doCheckFacebookStatus redraws them from FacebookClient's current
 * state. Redraws happen when the cell is built, right after logout, in onStart when the client
 * flags an account change, and when a login or logout tile message arrives through update, which
 * forwards it to onCommand.
 */
package com.talvetra.dailyaha.setting.accounts;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.dailyaha.DailyahaApp;
import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.social.facebook.FacebookClient;
import com.talvetra.dailyaha.tile.Tile;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.cache.ImageFetcher;

public class AccountsSetting extends MyNavigatorBase implements Tile.TileUpdateListener{
	private static final String TAG_FACEBOOK = "Facebook";
	private static final String TAG_YOUTUBE = "Youtube";
	private Context mContext;
	/* news setting listview */
	private NewsSettingAdapter mAdapter;
    private ImageFetcher fetcher;

    /**
     * These three fields are assigned by getView for row 0. doCheckFacebookStatus writes into
     * them, so it can only run after the list has built that row.
     */
    private ImageView mivFacebook;
	private TextView mtvFacebook;
	private TextView mtvFacebookUsername;

	@Override
	public String onGetTitle(Context context) {
		return context.getString(R.string.IDS_SETTING_ACCOUNTS_TITLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// set update listener to recieive message.
		setTileUpdateListener(this);
		mContext = inflater.getContext();

        // This image loader is shared through the application object. doCheckFacebookStatus uses
        // it to load the stored avatar path into mivFacebook.
        fetcher = ((DailyahaApp)(getActivity().getApplication())).getIconFetcher();

		ListView listView = new ListView(inflater.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 	// Width
                LinearLayout.LayoutParams.MATCH_PARENT);	// Height
		listView.setLayoutParams(params);

		mAdapter = new NewsSettingAdapter();
		listView.setAdapter(mAdapter);

		// All three gradient stops are the same colour, so with a height of 1 this draws a plain
		// one-pixel line between rows.
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0xFF9F8B73, 0xFF9F8B73, 0xFF9F8B73}));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are tagged in getView. Only the Facebook row is ever tagged, with
				// TAG_FACEBOOK, and the TAG_YOUTUBE branch does nothing.
				String tag = (String) view.getTag();
				if (tag.equals(TAG_YOUTUBE)) {

				} else if (tag.equals(TAG_FACEBOOK)) {
					performFacebook();
				}
			}
		});

		return listView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The account-changed flag is consumed here. notifyDataSetChanged makes the list call
		// getView again, which rereads the login state, and clearing the flag limits this to one
		// refresh per change.
		if (FacebookClient.getInstance().isAccountChanged()) {
			mAdapter.notifyDataSetChanged();
			FacebookClient.getInstance().setAccountChanged(false);
		}
	}

	@Override
	public void onBack(int requestCode, Bundle data) {
	}

	@Override
	public void onRemove() {
	}

	@Override
	public boolean onCommand(int nCommand, Object cookie) {
		// FacebookClient.logout() sends ACTION_SOCIAL_FB_LOGOUT and FacebookClient.onCompleted() sends ACTION_SOCIAL_FB_LOGIN. Both
		// redraw the cell from the client's current state. The command is always reported as
		// handled.
		if(nCommand == TileUpdateMessage.ACTION_SOCIAL_FB_LOGOUT) {
			doCheckFacebookStatus();
		} else if (nCommand == TileUpdateMessage.ACTION_SOCIAL_FB_LOGIN) {
			doCheckFacebookStatus();
		}
		return true;
	}

	public class NewsSettingAdapter extends BaseAdapter {
		/**
		 * There is only one position, so getView's switch only ever builds the Facebook cell.
		 */
		private final int SETTING_ITEM_COUNT = 1;

		@Override
		public int getCount() {
			return SETTING_ITEM_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

			switch (position) {
			case 0:/* Facebook */
				// convertView is ignored and a fresh cell is inflated on every call, so the view
				// fields always point at the most recently built views.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_accounts_cell, null);

				convertView.setTag(TAG_FACEBOOK);
				mtvFacebook = (TextView) convertView.findViewById(R.id.TextView_Account);
				mtvFacebook.setTypeface(FeedManager.TYPEFACE_LT);
				mtvFacebookUsername = (TextView) convertView.findViewById(R.id.TextView_Account_Sub);
				mtvFacebookUsername.setTypeface(FeedManager.TYPEFACE_LT);
				mivFacebook = (ImageView)convertView.findViewById(R.id.ImageView_Account);
				// This call must come after the three view fields are assigned, because it writes
				// into them.
				doCheckFacebookStatus();
				ImageView btnImgFacebook = (ImageView) convertView.findViewById(R.id.ImageView_AccountBtn);
				btnImgFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performFacebook();
					}
				});
				break;

			default:
				break;
			}

			return convertView;
		}
	}

	private void performFacebook() {
		// ButtonLock absorbs repeated taps. While the lock is held the whole body is skipped, and
		// setBtnClicked is given 1000 here.
		if(!ButtonLock.getInstance().isBtnClicked()) {
			ButtonLock.getInstance().setBtnClicked(1000);
			if(FacebookClient.getInstance().isLogin()){
				FacebookClient.getInstance().logout();	// Facebook logout
				doCheckFacebookStatus();				// Refresh account cell
				ButtonLock.getInstance().releaseBtnClicked(true);		// Release button lock
			} else {
				// Login finishes asynchronously. The cell redraws later, when update code ACTION_SOCIAL_FB_LOGIN
				// arrives.
				FacebookClient.getInstance().login();					// Call Login
			}
			// This line runs on both branches once the logout or login call has returned.
			ButtonLock.getInstance().releaseBtnClicked();
		}
	}

	private void doCheckFacebookStatus() {
		// Login means only that a token is stored. When connected, the cell shows the disconnect
		// label at the bottom, with the username and avatar. When disconnected, the username is
		// hidden, the label is centred and the default icon is shown.
		if(FacebookClient.getInstance().isLogin()) {
			mtvFacebook.setText(R.string.IDS_SETTING_DISCONNECT_FB);
			mtvFacebook.setGravity(Gravity.BOTTOM);
			mtvFacebookUsername.setVisibility(View.VISIBLE);
			mtvFacebookUsername.setText(FacebookClient.getInstance().getUsername());
            fetcher.loadImage(FacebookClient.getInstance().getAvatar(), mivFacebook);
			
			
		} else {
			mtvFacebook.setText(R.string.IDS_SETTING_ACCOUNTS_FACEBOOK);
			mtvFacebookUsername.setVisibility(View.GONE);
			mtvFacebook.setGravity(Gravity.CENTER_VERTICAL);
			mivFacebook.setImageResource(R.drawable.icon_account_facebook);
		}
	}

	@Override
	public void update(Fragment sender, TileUpdateMessage msg) {
		// Only login and logout messages are forwarded, and onCommand's result is dropped.
		if (msg.what == TileUpdateMessage.ACTION_SOCIAL_FB_LOGOUT) {
			onCommand(TileUpdateMessage.ACTION_SOCIAL_FB_LOGOUT, null);
		} else if (msg.what == TileUpdateMessage.ACTION_SOCIAL_FB_LOGIN) {
			onCommand(TileUpdateMessage.ACTION_SOCIAL_FB_LOGIN, null);
		}
	}
}
