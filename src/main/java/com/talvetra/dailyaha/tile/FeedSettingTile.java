/*
 * Settings page of the feed panel: the user picks a region from a spinner, and a nested page stack
 * sits below it. RegionAdapter reads the raw region XML once, when the view is created, and the
 * entry whose osId equals FeedManager's current lcid is preselected. Choosing an entry shows
 * progress, stores that id in FeedManager, saves it and reimports the default curated feeds.
 * onStart pushes a FeedTileCatalog into the MyNavigator, and its onChange callback swaps the
 * spinner for a back button whenever the stack is below its root.
 */
package com.talvetra.dailyaha.tile;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talvetra.dailyaha.R;
import com.talvetra.dailyaha.tile.manager.TileManager;
import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.dailyaha.views.MyNavigator;
import com.talvetra.dailyaha.views.MyNavigatorBase;
import com.talvetra.utils.ButtonLock;
import com.talvetra.utils.TrackingUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FeedSettingTile extends MyNavigatorBase implements MyNavigator.OnChangedListener,Tile.TileUpdateListener
{
	private ImageView mBtnBack;
	private Spinner mSpinnerRegion;
	private TextView mTextViewTitle;
	/**
	 * Created in onCreateView, so onStart, onBackPressed and the animation callbacks depend on
	 * onCreateView having run first.
	 */
	private MyNavigator mNavigator;
	
	private RegionAdapter mAdapter;
	
	public FeedSettingTile() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tile_setting_feed, null);
		
		
		mBtnBack = (ImageView)view.findViewById(R.id.ImageView_Back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		LinearLayout lback = (LinearLayout)view.findViewById(R.id.LinearLayout_Back);
		lback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		
		// The adapter parses the whole region file in its constructor, so the list is complete
		// before the spinner is bound and searched.
		mAdapter = new RegionAdapter(inflater.getContext());
		mSpinnerRegion = (Spinner)view.findViewById(R.id.Spinner_Region);
	
		mSpinnerRegion.setAdapter(mAdapter);
		// Selects, without animation, the first entry whose osId equals the current lcid; if none
		// matches, the spinner keeps its default position. The selection is made before the
		// listener below is attached, so this call never reaches it.
		for (int n = 0; n < mAdapter.getCount(); ++n) {
			RegionRec login = (RegionRec)mAdapter.getItem(n);
			if (login.osId == FeedManager.getInstance().getCurrentLcid()) {
				mSpinnerRegion.setSelection(n, false);
				break;
			}
		}
		mSpinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Tiles are told to show progress before the new lcid is stored and the curated
				// import starts.
				TileManager.getInstance().notifyTile(TileUpdateMessage.ACTION_SHOW_PROGRESS);
				
				RegionRec login = (RegionRec)mAdapter.getItem(position);
	
				TrackingUtils.sendEvent(FeedSettingTile.this.getActivity(), "Setting", "ChangLang/setting/", null);
				
				// The lcid is set before saveToPref and importDefaultCurated are called, so both
				// run with the newly chosen value in place.
				FeedManager.getInstance().setCurrentLcid(login.osId);
				FeedManager.getInstance().saveToPref();
				FeedManager.getInstance().importDefaultCurated(false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		
		
		mTextViewTitle = (TextView)view.findViewById(R.id.TextView_Title);
		mTextViewTitle.setTypeface(FeedManager.TYPEFACE_LT);
		
	 
		
		mNavigator = new MyNavigator(inflater.getContext(), this);
		mNavigator.setOnChangedListener(this);
		
		setTileUpdateListener(this);
		
		return view;
	}
	
	@Override
	public void onBack(int requestCode, Bundle result) {
		
	}

	@Override
	public void onRemove() {
	
	}
	

	@Override
	public void onStart() {
		super.onStart();
		
		// A new catalog page is pushed into LayoutRoot_feedSetting every time the fragment starts.
		FeedTileCatalog tile = new FeedTileCatalog();
		
	
		mNavigator.next(tile, R.id.LayoutRoot_feedSetting);
	}
	@Override
	public boolean onBackPressed() {
		return mNavigator.back();
	}

	
	/**
	 * Runs only while ButtonLock is free: it takes the lock, pops one page, then releases the lock
	 * with true, so a second tap arriving while the lock is held does nothing.
	 */
	private void performBack() {
		if (ButtonLock.getInstance().isBtnClicked() == false) {
			ButtonLock.getInstance().setBtnClicked();

			
			mNavigator.back();
			
			ButtonLock.getInstance().releaseBtnClicked(true);
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextViewTitle.getWindowToken(), 0);
	}
	
	@Override
	public void update(Fragment fr, TileUpdateMessage message) {
		// Message ACTION_DRAWER_CLOSED hides the soft keyboard, using the title view's window token.
		if (message.what == TileUpdateMessage.ACTION_DRAWER_CLOSED) {
			
			hideKeyboard();
		}
		
	}

	@Override
	public void onChange(String title, boolean isRoot) {
		// The root page shows the region spinner and hides the back button, and any deeper page
		// does the reverse, so the region can only be changed at the root.
		if (isRoot) {
			mBtnBack.setVisibility(View.GONE);
			mSpinnerRegion.setVisibility(View.VISIBLE);
		} else {
			mBtnBack.setVisibility(View.VISIBLE);
			mSpinnerRegion.setVisibility(View.GONE);
		}
		mTextViewTitle.setText(title);
		
	}

	@Override
	public void onAnimationStart(MyNavigator.MoveDir dir) {
		// Forwards the start to the page at index 0 as ANIMATION_START, with "N" for a Next move
		// and "B" for any other direction; onAnimationEnd uses the same mapping with
		// ANIMATION_END.
		mNavigator.getItem(0).onCommand(ANIMATION_START, (dir == MyNavigator.MoveDir.Next) ? "N" : "B");
	}

	@Override
	public void onAnimationEnd(MyNavigator.MoveDir dir) {
		mNavigator.getItem(0).onCommand(ANIMATION_END, (dir == MyNavigator.MoveDir.Next) ? "N" : "B");
	}
	
	
	private class RegionAdapter extends BaseAdapter implements SpinnerAdapter {
		private Context mContext;
		private List<RegionRec> mItems;
		
		private final String TAG_ITEM = "item";
		private final String TAG_CODE = "code";
		private final String TAG_TEXT = "text";
		private final String TAG_OS_ID = "os";
		private final String TAG_UI_ID = "ui";
		private final String TAG_WEATHER_LANG_ID = "langid";
		private final String TAG_WEATHER_METRIC = "metric";
		private final String TAG_VISIBILITY = "visibility";

		public RegionAdapter(Context context) {
			mContext = context;
			mItems = new ArrayList<RegionRec>();
			
			// Parsing is event based: every start tag resets the buffer, text events append to it,
			// and each end tag stores the buffer in the field named by that tag on the current
			// record. For example, <os>7</os> leaves "7" in the buffer, and the closing os tag
			// sets osId to 7. Any exception, such as a non-numeric id, ends parsing and keeps the
			// items added so far.
			try {
				InputStream is = mContext.getResources().openRawResource(R.raw.region);
				
				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = parserFactory.newPullParser();

				parser.setInput(is, "UTF-8");
				
				StringBuilder sb = null;
				RegionRec rec = null;
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							sb = new StringBuilder();
							
							String tag = parser.getName();
							// An item start tag begins a new record and reads its code attribute;
							// other start tags only reset the buffer.
							if (tag != null && tag.equals(TAG_ITEM)) {
								rec = new RegionRec();
								rec.code = parser.getAttributeValue(null, TAG_CODE);
							}
							break;
							
						case XmlPullParser.END_TAG:
							String name = parser.getName();
							if (name != null) {
								if (name.equals(TAG_TEXT)) {
									rec.text = sb.toString();
								} else if (name.equals(TAG_OS_ID)) {
									rec.osId = Integer.parseInt(sb.toString());
								} else if (name.equals(TAG_UI_ID)) {
									rec.uiId = Integer.parseInt(sb.toString());
								} else if (name.equals(TAG_WEATHER_LANG_ID)) {
									rec.weatherLangId = Integer.parseInt(sb.toString());
								} else if (name.equals(TAG_WEATHER_METRIC)) {
									rec.weatherMetric = Integer.parseInt(sb.toString());
								} else if (name.equals(TAG_ITEM)) {
									// visibility starts false, so an item without a visibility
									// element is never listed.
									if (rec.visibility) mItems.add(rec);
								} else if (name.equals(TAG_VISIBILITY)) {
									// Only the exact text "none" hides an item; any other text,
									// even "none" with surrounding spaces, shows it.
									if (sb.toString().equals("none")) {
										rec.visibility = false;
									} else {
										rec.visibility = true;
									}
								}
							}
							break;
							
						case XmlPullParser.TEXT:
							sb.append(parser.getText());
							break;
					}
					
					eventType= parser.next();
				};
			} catch (Exception e) {
			}
		}
		@Override
		public int getCount() {
			return mItems.size();
		}
		@Override
		public Object getItem(int position) {
			// A position outside the list gives null instead of an exception.
			Object ret = null;
			try {
				ret = mItems.get(position);
			} catch (Exception e) {}
			return ret;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RegionRec rec = (RegionRec)getItem(position);

			// Cells are reused, and the holder is stored under key_holder, so the lookups and
			// fixed styling run once per cell.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_region_cell, null);
			}
			
			ViewHolder holder = (ViewHolder)convertView.getTag(R.id.key_holder) ;
			if (holder == null) {
				holder = new ViewHolder();
				convertView.setTag(R.id.key_holder, holder);
				
				holder.title = (TextView)convertView.findViewById(R.id.TextViewTitle);
				holder.title.setTypeface(FeedManager.TYPEFACE_LT);
				holder.title.setGravity(Gravity.CENTER);
				
				holder.checked = (ImageView)convertView.findViewById(R.id.ImageViewChecked);
				// In the closed spinner the check image is hidden, and the text is centred and
				// white.
				holder.checked.setVisibility(View.GONE);
			}
			
			holder.title.setTextColor(Color.WHITE);
			holder.title.setText(rec.text);
			
			return convertView;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			RegionRec rec = (RegionRec)getItem(position);
			
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_region_cell, null);
			}
			
			ViewHolder holder = (ViewHolder)convertView.getTag(R.id.key_holder);
			if (holder == null) {
				holder = new ViewHolder();
				convertView.setTag(R.id.key_holder, holder);
				
				holder.title = (TextView)convertView.findViewById(R.id.TextViewTitle);
				holder.title.setTypeface(FeedManager.TYPEFACE_LT);
				holder.checked = (ImageView)convertView.findViewById(R.id.ImageViewChecked);
			}
			
			holder.title.setTextColor(Color.BLACK);
			holder.title.setText(rec.text);
			
			// Drop-down rows use black text and show the check image only on the row whose osId
			// equals the current lcid; the bitmap is cleared on every other row, so a reused row
			// never keeps an old check.
			if (FeedManager.getInstance().getCurrentLcid() == rec.osId) {
				holder.checked.setImageResource(R.drawable.setting_checked);
			} else {
				holder.checked.setImageBitmap(null);
			}
			
			return convertView;
		}
		
		public class ViewHolder {
			public TextView title;
			public ImageView checked;
		}
		
	}
	
	/**
	 * One region entry; a field stays null, 0 or false when its tag is absent from the item.
	 */
	private class RegionRec {
		public String text;
		public String icon;
		public String code;
		
		public int osId;
		public int uiId;
		public int weatherLangId;
		public int weatherMetric;
		
		public boolean visibility;
	}
	
}
