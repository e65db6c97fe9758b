/*
 * Main screen: a drawer layout with a news tile in the centre, a left drawer and a settings tile
 * in the right drawer. Notification extras ("forceupdate", "newsid", "parentid") arrive through
 * onCreate or onNewIntent, and onResume turns them into a news-load message for TileManager.
 * onStart sends the user to StartupActivity if the tile manager has not started, registers the
 * shared broadcast receiver, starts NpService and listens for account changes so Facebook can log
 * out. Back presses first close drawers and move back through the news stack, and only then ask
 * the user to confirm exit. Exit releases the shared managers and both image fetchers.
 */
package com.talvetra.dailyaha;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import com.talvetra.dailyaha.social.facebook.FacebookClient;
import com.talvetra.dailyaha.social.facebook.FacebookDef;
import com.talvetra.dailyaha.tile.NewsTile;
import com.talvetra.dailyaha.tile.SettingTile;
import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.adapter.MyLocationListener;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.tile.news.manager.SavedDownloadManager;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.UpdaterCheck;
import com.talvetra.utils.parser.model.BaseDataNode;
import com.facebook.Session;

public class MainActivity extends FragmentActivity implements DrawerLayout.DrawerListener, OnAccountsUpdateListener 
{
	private DrawerLayout mDrawerLayout;
	private NewsTile mNewsTile = null;
	private boolean mForceUpdate = false;
	private int mNotifiNewsId = -1;
	private int mNotifiParentId = -1;
	private MyLocationListener myLocationListener = new MyLocationListener();
	
	public static final int REQUSET_CODE_DETAIL = 1;
	public static final String FRAG_SETTING_TAG = "com.talvetra.frag.setting.tag";
	public static final String FRAG_WIDGET_TAG = "com.talvetra.frag.widget.tag";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// The activity listens to its own drawer so it can lock the opposite side while one drawer
		// is open and unlock both when they close.
		mDrawerLayout= (DrawerLayout)findViewById(R.id.drawer);
		mDrawerLayout.setDrawerListener(this);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_r, Gravity.END);
		mDrawerLayout.setFocusableInTouchMode(false);
		
		((DailyahaApp)getApplication()).setupImageFeather(this);

		// Only a forceupdate value of exactly 1 turns on a forced reload; a missing extra reads as
		// -1, so it stays off.
		if (getIntent() != null) {
			int forceupdate = getIntent().getIntExtra("forceupdate", -1);
			mNotifiNewsId  = getIntent().getIntExtra("newsid", -1);
			mNotifiParentId = getIntent().getIntExtra("parentid", -1);
			mForceUpdate = (forceupdate == 1) ? true : false;
		}
		
		mNewsTile = (NewsTile) this.getSupportFragmentManager().findFragmentById(R.id.tile_news);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the intent is null, forceupdate stays 0, which clears any forced reload already
		// pending.
		int forceupdate = 0; 
		if(intent != null) {
			forceupdate = intent.getIntExtra("forceupdate", -1);
			mNotifiNewsId  = intent.getIntExtra("newsid", -1);
			mNotifiParentId = intent.getIntExtra("parentid", -1);
		}
		if (forceupdate == 1) {
			mForceUpdate = true;
		} else {
			mForceUpdate = false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void setForceupdate() {
		mForceUpdate = true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// If startup has not finished, the notification extras go on to StartupActivity, but only
		// when a news id is present; a missing newsid means no extras are sent.
		if (TileManager.getInstance().isStartup() == false) {
			final Intent intent = new Intent(MainActivity.this, StartupActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(mNotifiNewsId != -1) {
				intent.putExtra("newsid", mNotifiNewsId);
				intent.putExtra("parentid", mNotifiParentId);
				intent.putExtra("forceupdate", mForceUpdate == true ? 1 : -1);
			}
			startActivity(intent);
			finish();
		}
		
		FacebookClient.getInstance().initial(MainActivity.this);
		NpBroadcastReceiver.getInstance().setContext(this);
		NpBroadcastReceiver.getInstance().registerReceiver();
		Intent serviceIntent = new Intent(this, NpService.class);
		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The service gets the feed manager's refresh period as its schedule value.
		serviceIntent.putExtra("talvetra_key_time_freq", FeedManager.getInstance().getPeriodTime());
		startService(serviceIntent);
		TrackingUtils.sendEvent(this, "control", "Resume/", null);

		// With updateImmediately set to true, onAccountsUpdated also runs right away with the
		// current accounts, not only on later changes.
		AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);
		// The progress overlay is shown on every start; hideProgress is the public way to clear
		// it.
		showProgress();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TrackingUtils.sendEvent(this, "control", "Suspend/", null);
		AccountManager.get(this).removeOnAccountsUpdatedListener(this);
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// A current node that is the saved-video feed, or whose type is -254, gets reloaded as is
		// when a reload is forced; otherwise the tile is only asked to check its status.
		if ((mNewsTile.getCurrentNode().getId() == FeedManager.FEED_SAVED_VIDEO_ID) || 
				(mNewsTile.getCurrentNode().getType() == -254)) {
			if (mForceUpdate) {
				mForceUpdate = false;
				TileUpdateMessage msg = new TileUpdateMessage();
				msg.what = TileUpdateMessage.ACTION_NEWS_LOAD;
				msg.obj = mNewsTile.getCurrentNode();
				TileManager.getInstance().notifyTile(msg);
			} else {
				TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_NEWS_CHECK_STATUS);
			}			
		} else {
			if (mForceUpdate) {
				BaseDataNode node = null;
				// The notified parent feed is looked up first; if it is missing or unknown, the My
				// Contents node is loaded instead.
				if (mNotifiParentId != -1) {
					node = FeedManager.getInstance().getFeedbyId(mNotifiParentId);
				}
				if (node == null) {
					node = FeedManager.getInstance().getMyContentsNode();
				}
				mForceUpdate = false;
				TileUpdateMessage msg = new TileUpdateMessage();
				msg.what = TileUpdateMessage.ACTION_NEWS_LOAD;
				msg.obj = node;
				// A notified article id goes in arg1 with the ArticleNavigation flag, so the tile
				// can open that article after loading the feed.
				if (mNotifiNewsId != -1) {
					msg.arg1 = mNotifiNewsId;
					msg.extra.putBoolean("ArticleNavigation", true);
				}
				// Both ids are cleared so a later resume does not open the same notification
				// again.
				mNotifiNewsId = -1;
				mNotifiParentId = -1;
				TileManager.getInstance().notifyTile(msg);
			} else {
				TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_NEWS_CHECK_STATUS);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		NpBroadcastReceiver.getInstance().unregisterReceiver();	
		TrackingUtils.sendEvent(this, "control", "Close/", null);	
		super.onDestroy();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		 
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();		
	}

	@Override
	public void onBackPressed()
	{
		if (this.mDrawerLayout.isDrawerOpen(Gravity.START))
		{
			mDrawerLayout.closeDrawers();
		} 
		else if (mDrawerLayout.isDrawerOpen(Gravity.END))
		{
			// The settings tile can handle back itself, for example for nested pages; the drawers
			// close only when it returns false.
			SettingTile settingLayout = (SettingTile)this.getSupportFragmentManager().findFragmentById(R.id.rightDrawer);
			if (settingLayout.onBackPressed() == false)
			{
				mDrawerLayout.closeDrawers();
			}
		}
		else 
		{
			// A non-empty news stack is popped through reloadData; if that reports success, back
			// is fully handled.
			if (mNewsTile.isStackEmpty() == false) {
				boolean ret = mNewsTile.reloadData(true);
				if (ret) {
					return;
				}
			} else {
				// With an empty stack, any node whose id is not -255 first loads the My Contents
				// node, so exit is only offered from there.
				if (mNewsTile.getCurrentNode().getId() != -255) {
					TileUpdateMessage msg = new TileUpdateMessage();
					msg.what = TileUpdateMessage.ACTION_NEWS_LOAD;
					msg.obj = FeedManager.getInstance().getMyContentsNode();
					TileManager.getInstance().notifyTile(msg);
					return;
				}
			}
			
			new AlertDialog.Builder(this)
			.setMessage(R.string.IDS_CONFIRM_EXIT)
			.setPositiveButton(R.string.IDS_OK, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// exit() releases the shared state before the default back handling
							// runs.
							exit();
							MainActivity.super.onBackPressed();
						}
					})
			.setNegativeButton(R.string.IDS_CANCEL, null)
			.show();	
		}
	}
	
	/**
	 * Teardown order: stop broadcasts, clear feed status, detach and release tiles, release image
	 * caches, then cancel downloads, the updater check and the Facebook client.
	 */
	protected void exit() {
		NpBroadcastReceiver.getInstance().unregisterReceiver();	
		FeedManager.getInstance().clearFeedStatus();
		TileManager.getInstance().deleteObservers();
		TileManager.getInstance().release();	
		((DailyahaApp)getApplication()).releaseImageFeather();
		
		SavedDownloadManager.getInstance().removeAllTasks();
		UpdaterCheck.release();
		FacebookClient.getInstance().close();
		finish();
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Facebook authorize result is handled; a non-OK result logs out of the client.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			//fb 
			if (resultCode == Activity.RESULT_OK) {
				if (Session.getActiveSession() != null) {
					Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				}
			} else {
				FacebookClient.getInstance().logout();
			}
		}
	}
		
	public void showProgress() {
		findViewById(R.id.main_progress_frame).setVisibility(View.VISIBLE);
		findViewById(R.id.main_progressBar).setVisibility(View.VISIBLE);
	}
	
	public void hideProgress() {
		findViewById(R.id.main_progress_frame).setVisibility(View.GONE);
		findViewById(R.id.main_progressBar).setVisibility(View.GONE);
	}
	
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// The first account of the Facebook type decides the result: accountRename is true when
		// its name differs from the client's email.
		boolean bFackbook = false;
		boolean accountRename = false;
		for (Account account : accounts)
		{
			if (account.type.equals(FacebookDef.FACEBOOK_ACCOUNT_TYPE))
			{
				bFackbook = true;
				if(account.name.equals(FacebookClient.getInstance().getEmail()))
					accountRename = false;
				else
					accountRename = true;
				break;
			}
		}
		
		boolean logout = false;
		// When no Facebook account is left while the client is logged in, the account is marked
		// changed and the client logs out.
		if (!bFackbook && FacebookClient.getInstance().isLogin()) {
			FacebookClient.getInstance().setAccountChanged(true);
			logout = true;
		}
		
		if(logout)
			FacebookClient.getInstance().logout();
		
		// A renamed Facebook account also logs out a logged-in client and marks the account
		// changed.
		if(accountRename && FacebookClient.getInstance().isLogin()) {
			FacebookClient.getInstance().setAccountChanged(true);
			FacebookClient.getInstance().logout();								
		}
	}

	@Override
	public void onDrawerClosed(View arg0)
	{
		// When one drawer closes while the other stays open, only that other side is unlocked;
		// when both are closed, both sides are unlocked.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        } else if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        } else {
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        }
		TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_DRAWER_CLOSED);
	}

	@Override
	public void onDrawerOpened(View arg0) {
		// An open left drawer locks the right one closed, and the reverse, so only one drawer can
		// be open at a time.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        	TrackingUtils.sendEvent(MainActivity.this, "CtrlButton", "OpenMyContent/Home/", null);
			TrackingUtils.sendScreenView(MainActivity.this, "MyContent/");
        } else {
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        	TrackingUtils.sendEvent(MainActivity.this, "CtrlButton", "OpenSetting/Home/", null);
			TrackingUtils.sendScreenView(MainActivity.this, "Setting/");
        }
	}

	@Override
	public void onDrawerSlide(View arg0, float arg1) {
	}

	@Override
	public void onDrawerStateChanged(int arg0) {
	}
}
