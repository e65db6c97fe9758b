/*
 * Stand-in for Google Mobile Ads of Google Play services: a banner view, written from this project's
 * callers. It takes ads:adSize and ads:adUnitId from its XML and shows a grey box with the word "Ad";
 * no ad is fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private static final String NS = "http://schemas.android.com/apk/res-auto";

	private final String mAdSize;
	private final String mAdUnitId;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAdSize = attrs.getAttributeValue(NS, "adSize");
		mAdUnitId = attrs.getAttributeValue(NS, "adUnitId");
	}

	public void loadAd(AdRequest adRequest) {
		if (mAdSize == null || mAdUnitId == null) {
			throw new IllegalStateException("adSize and adUnitId must be set in the layout before loadAd");
		}
		if (getChildCount() == 0) {
			TextView placeholder = new TextView(getContext());
			placeholder.setText("Ad");
			placeholder.setGravity(Gravity.CENTER);
			placeholder.setBackgroundColor(Color.LTGRAY);
			addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Empty here; the SDK's destroy releases the ad view's resources.
	 */
	public void destroy() {
	}
}
