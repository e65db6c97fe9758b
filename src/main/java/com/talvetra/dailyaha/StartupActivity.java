/*
 * Startup screen that initializes app-wide managers, then waits for TileManager to report
 * ACTION_STARTUP before opening MainActivity. On first use it also decodes the tutorial images on
 * a background task and shows them in a ViewPager with page dots. mDoOOBE and mIsPrepare
 * coordinate the two paths, so MainActivity opens only after both startup and the tutorial have
 * ended, in whichever order they finish. Extras from the launching intent (forceupdate, newsid,
 * parentid) are read in onCreate and forwarded when navigating.
 */
package com.talvetra.dailyaha;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.dailyaha.tile.TileUpdateMessage;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.youtube.YoutubeSettings;
import com.talvetra.utils.BitmapUtils;
import com.talvetra.utils.FileUtils;
import com.talvetra.utils.TrackingUtils;
import com.talvetra.utils.UpdaterCheck;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class StartupActivity extends FragmentActivity implements Observer, ViewPager.OnPageChangeListener{
	private ViewPager mPager = null;
	/**
	 * Set when startup finishes while the tutorial is still showing; the Get Started button then
	 * navigates directly.
	 */
	private boolean mIsPrepare = false;
	/**
	 * True while the tutorial is pending or on screen. Get Started clears it if startup has not
	 * finished yet, so update navigates as soon as ACTION_STARTUP arrives.
	 */
	private boolean mDoOOBE = false;
	/**
	 * Scaled tutorial images, one per page in oobeImgName order; filled by PrepareOOBEAsyncTask
	 * and recycled in onDestroy.
	 */
	private List<Bitmap> mOOBEBitmaps = null;
	/**
	 * Ids from the launching intent; -1 means none, and navigateToMain forwards the extras only
	 * when a news id is set.
	 */
	private int mNotifiNewsId = -1;
	private int mNotifiParentId = -1;
	
	private boolean mForceUpdate = false;
	
	//String array for out of the box experience
	private int[] oobeTitle = { R.string.IDS_OOBE_PAGE_HOME_TITLE, R.string.IDS_OOBE_PAGE_SECTION_TITLE ,
								R.string.IDS_OOBE_PAGE_DETAIL_TITLE, R.string.IDS_OOBE_PAGE_MYCONTENT_TITLE ,
								R.string.IDS_OOBE_PAGE_SETTING_TITLE, R.string.IDS_OOBE_PAGE_GETSTART_TITLE };
						
	/**
	 * Indexed by pager position together with oobeTitle and oobeImgName. The three arrays must
	 * keep equal length and order, because getCount uses oobeImgName.length.
	 */
	private int[] oobeDesc = { R.string.IDS_OOBE_PAGE_HOME_DESC, R.string.IDS_OOBE_PAGE_SECTION_DESC,
						       R.string.IDS_OOBE_PAGE_DETAIL_DESC, R.string.IDS_OOBE_PAGE_MYCONTENT_DESC,
						       R.string.IDS_OOBE_PAGE_SETTING_DESC, R.string.IDS_OOBE_PAGE_GETSTART_DESC };
	
	//order of the same with oobeTitle, 
	private int[] oobeImgName = { R.drawable.oobe_home_page, 
								  R.drawable.oobe_section_page,
								  R.drawable.oobe_detail_page,
								  R.drawable.oobe_my_content, 
								  R.drawable.oobe_setting,
								  R.drawable.oobe_started	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
		// Only a forceupdate of exactly 1 sets mForceUpdate; missing extras leave the ids at -1.
		if (getIntent()!=null){
			int forceupdate = getIntent().getIntExtra("forceupdate", -1);
			mNotifiNewsId = getIntent().getIntExtra("newsid", -1);
			mNotifiParentId = getIntent().getIntExtra("parentid", -1);
			mForceUpdate = (forceupdate == 1);
		}
		// The progress indicator starts hidden and is shown only while first-use images are
		// prepared or startup is awaited after the tutorial.
		findViewById(R.id.startup_progress).setVisibility(View.GONE);
		((DailyahaApp)getApplication()).initailTracker();
		// Registered here and removed in update once ACTION_STARTUP arrives, or in onDestroy if
		// that never happens.
		TileManager.getInstance().addObserver(this);
		FeedManager.getInstance().initialize(getApplicationContext());
		YoutubeSettings.getInstance().initialize(getApplicationContext());
		
		FileUtils.createImgFolder(this);
		UpdaterCheck.init(this);
		
		//Check and load OOBE
		if (FeedManager.getInstance().isFirstUse()){
			// On first use the tutorial images decode off the main thread while startup proceeds;
			// showOOBE runs when they are ready.
			mDoOOBE = true;
			findViewById(R.id.startup_progress).setVisibility(View.VISIBLE);
			PrepareOOBEAsyncTask task = new PrepareOOBEAsyncTask();
			task.execute();
		}
		
		TrackingUtils.sendNewSession(this, "Startup/");
		TrackingUtils.sendEvent(this, "control", "Launch/", null);
		
		
		float densityPixel = getResources().getDisplayMetrics().scaledDensity;
		float density = getResources().getDisplayMetrics().density;
		float densityDpi = getResources().getDisplayMetrics().densityDpi;
		float screenWidth = getResources().getDisplayMetrics().widthPixels;
		
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Covers an activity destroyed before ACTION_STARTUP arrives, when update has not yet
		// removed the observer.
		TileManager.getInstance().deleteObserver(this);
		// Bitmaps are recycled only here, once the pager has been shown and no frames remain to draw.
		if (mPager != null && mOOBEBitmaps != null) {
			for(Bitmap bitmap : mOOBEBitmaps){
				if(!bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
			mOOBEBitmaps.clear();
		}
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {
		TileUpdateMessage message = (TileUpdateMessage)data;
		// Only what == ACTION_STARTUP is handled, and the observer then removes itself, so this runs once.
		if (message.what == TileUpdateMessage.ACTION_STARTUP) {
			TileManager manager = TileManager.getInstance();
			manager.deleteObserver(this);
			manager.setStartup(true);
			// When arg1 is 0 and the tutorial is still up, navigation waits for Get Started;
			// otherwise first use is cleared and MainActivity opens. Any other arg1 shows a
			// non-cancelable dialog whose OK finishes the activity.
			if (message.arg1 == 0) {
				if (mDoOOBE){
					//wait until OOBE done
					mIsPrepare = true;
				}else {
					FeedManager.getInstance().setFirstUse(false);
					navigateToMain();
				}
			}else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.IDS_APP_NAME).setMessage(R.string.IDS_FIRST_USE_NO_NETWORK)
				.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
				}).setCancelable(false);
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	private void navigateToMain() {
		Intent intent = new Intent(this,MainActivity.class);
		// Extras are forwarded only if a news id came in, and forceupdate is re-encoded as 1 or
		// -1. finish removes the startup screen from the back stack.
		if (mNotifiNewsId != -1){
			intent.putExtra("newsid",mNotifiNewsId);
			intent.putExtra("parentid",mNotifiParentId);
			intent.putExtra("forceupdate", (mForceUpdate)? 1 : -1);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		finish();
	}
	
	/**
	 * Called from onPostExecute on the UI thread after mOOBEBitmaps is filled. createDots needs
	 * the adapter set first, because it reads the page count.
	 */
	private void showOOBE() {
		mPager = (ViewPager) findViewById(R.id.oobe_pager);
		mPager.setAdapter(new OOBEPagerAdapter());
		mPager.setOnPageChangeListener(this);
		createDots();
		findViewById(R.id.oobe_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.startup_progress).setVisibility(View.GONE);
	}
	
	private void createDots(){
		FrameLayout dotLayout = (FrameLayout) findViewById(R.id.dots_layout);
		int pages = mPager.getAdapter().getCount();
		int dotImageSize = (int)getResources().getDimension(R.dimen.oobe_dot_size);
		int oobeDotMargin = (int)getResources().getDimension(R.dimen.oobe_dot_margin);
		// Dots are spaced margin*5 apart and shifted left by offset to sit around the centre.
		// Example: margin 4, dot size 10 and 6 pages give offset (20+10)*6/4 = 45 with integer
		// division, so the left margins run -45, -25, -5, 15, 35, 55.
		int offset = (oobeDotMargin * 5 + dotImageSize) * pages/4;
		for (int i = 0;i<pages;i++) {
			ImageView dot = new ImageView(this);
			// The first dot starts highlighted to match page 0; onPageSelected recolours the dots
			// later.
			if (i==0)
				dot.setImageResource(R.drawable.circle_yellow);
			else
				dot.setImageResource(R.drawable.circle_grey);
			
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(dotImageSize,dotImageSize); 
			param.leftMargin = oobeDotMargin * 5 * i -  offset;
			param.bottomMargin = oobeDotMargin * 5;
			param.gravity = Gravity.BOTTOM | Gravity.CENTER;
			dot.setLayoutParams(param);
			dotLayout.addView(dot);
		}
	}
	
	/**
	 * Asks the decoder to subsample the asset by 3 to save memory. If the asset cannot be opened,
	 * the IOException is ignored and null is returned.
	 */
	public Drawable loadDrawableFromAsset(String name) {  
         BitmapDrawable drawable = null;   
         try { 
        	 	InputStream inputStream = getAssets().open(name);
        	 	BitmapFactory.Options options = new BitmapFactory.Options();
        	 	options.inJustDecodeBounds = false;
        	 	options.inSampleSize = 3;
        	 	Bitmap bmp = BitmapFactory.decodeStream(inputStream,null,options);
        	 	drawable = new BitmapDrawable(getResources(),bmp);
         } catch (IOException e) {
        	 //NOP
         } 
         return drawable;
    }
	
	@Override
	public void onBackPressed() {
		// back is disabled on the startup screen
	}
	
	private class PrepareOOBEAsyncTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Each image is scaled to the screen width, keeping its aspect ratio. Example: a
			// 720x1280 image on a screen 1080 pixels wide gives ratio 1.5 and a 1080x1920 bitmap.
			// A ratio of exactly 1 keeps the decoded bitmap.
			mOOBEBitmaps = new ArrayList<Bitmap>();
			
			for (int i=0;i<oobeImgName.length;i++) {
				int w = getResources().getDisplayMetrics().widthPixels;
				Bitmap bm = BitmapFactory.decodeResource(getResources(), oobeImgName[i]);
				int width = bm.getWidth();
				int height = bm.getHeight();
				float ratio = (float)(w/(width * 1.0));
				if (ratio != 1){
					bm = BitmapUtils.scaleToBitmap(bm, w, (int)(height * ratio), true);
				}
				mOOBEBitmaps.add(bm);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// OOBE Initialize
			showOOBE();
		}
	}
	
	//For OOBE View Pager Adapter
	private class OOBEPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return oobeImgName.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout;
			Bitmap bm = mOOBEBitmaps.get(position);
			// The last page inflates a separate layout holding the Get Started button.
			if (position == getCount() - 1) {
				layout = LayoutInflater.from(StartupActivity.this).inflate(R.layout.oobe_layout_started, null);
				Button nextBtn = (Button) layout.findViewById(R.id.oobe_next_btn);
				nextBtn.setText(R.string.IDS_OOBE_GET_STARTED);
				nextBtn.setTypeface(FeedManager.TYPEFACE_LT);
				nextBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If startup has already finished, first use is cleared and MainActivity
						// opens. Otherwise the tutorial is hidden, progress is shown, and mDoOOBE
						// is cleared so that update navigates when ACTION_STARTUP arrives.
						if (mIsPrepare) {
							FeedManager.getInstance().setFirstUse(false);
							navigateToMain();
						}else {
							mDoOOBE = false;
							findViewById(R.id.oobe_layout).setVisibility(View.GONE);
							findViewById(R.id.startup_progress).setVisibility(View.VISIBLE);
						}
					}
				});
			}else {
				layout = LayoutInflater.from(StartupActivity.this).inflate(R.layout.oobe_layout, null);
			}
			ImageView oobeImg = (ImageView) layout.findViewById(R.id.oobe_img);
			//padding to avoid to big view port hide button
			int h = getResources().getDisplayMetrics().heightPixels;			
			// result is heightPixels times density. Below 500 the image is capped at 150 pixels
			// less than the screen height and fitted inside. Example: 320 pixels at density 1.0
			// gives 320, so the image gets 170 pixels.
			int result = (int) (h * getResources().getDisplayMetrics().density);
			if (result < 500){
				oobeImg.getLayoutParams().height = h - 150;
				oobeImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			TextView oobeTxtTitle = (TextView ) layout.findViewById(R.id.oobe_txt_title);
			TextView oobeTxtDesc = (TextView ) layout.findViewById(R.id.oobe_txt_desc);
			
			// The last page uses TYPEFACE_LT for both texts; other pages use CD_BOLD for the title
			// and RR for the description.
			if (position == getCount() - 1) {
				oobeTxtTitle.setTypeface(FeedManager.TYPEFACE_LT);
				oobeTxtDesc.setTypeface(FeedManager.TYPEFACE_LT);
			}else {
				oobeTxtTitle.setTypeface(FeedManager.TYPEFACE_CD_BOLD);
				oobeTxtDesc.setTypeface(FeedManager.TYPEFACE_RR);
			}
			
			oobeTxtTitle.setText(getString(oobeTitle[position]));
			oobeTxtDesc.setText(getString(oobeDesc[position]));
			oobeImg.setImageBitmap(bm);
			// The page is added to mPager, the pager this adapter serves, and the view itself is
			// returned as the page key, which matches the identity test in isViewFromObject.
			mPager.addView(layout);
			return layout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		FrameLayout dotLayout = (FrameLayout) findViewById(R.id.dots_layout);
		int pages = mPager.getAdapter().getCount();
		for (int i = 0;i<pages;i++) {
			// Relies on child i of dots_layout being the dot added at step i by createDots; the
			// selected page's dot turns yellow and the rest grey.
			ImageView dot = (ImageView)dotLayout.getChildAt(i);
			if (position == i) {
				dot.setImageResource(R.drawable.circle_yellow);
			} else {
				dot.setImageResource(R.drawable.circle_grey);
			}
		}
		// Dots are hidden on the last page, where the Get Started button shows.
		if (position == mPager.getAdapter().getCount() -1) {
			dotLayout.setVisibility(View.GONE);
		}else {
			dotLayout.setVisibility(View.VISIBLE);
		}
	}

}
