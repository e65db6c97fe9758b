/*
 * Shows the about screen: the version label is filled from the package manager's version name, and
 * two buttons each open a fixed web page in a browser through a view intent. Both click handlers
 * share the ButtonLock singleton. Each one acts only when no click is marked, marks one, starts
 * the intent and then releases the mark. If the package lookup fails, the exception is ignored and
 * the label keeps its layout text.
 */
package com.talvetra.dailyaha;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvetra.dailyaha.tile.news.manager.FeedManager;
import com.talvetra.utils.ButtonLock;

public class AboutActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		TextView v = (TextView) findViewById(R.id.TextViewVersion);
		v.setTypeface(FeedManager.TYPEFACE_LT);
		try {
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(
			        getApplicationContext().getPackageName(), 0);
			// The version name is shown after a " : " prefix, so a version name of 1.2 displays as
			// " : 1.2".
			v.setText(" : " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		Button btnPP = (Button)findViewById(R.id.BtnPP);
		btnPP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Check, set and release happen in this order on the shared lock, so a click is
				// ignored while another handler holds the mark.
				if (!ButtonLock.getInstance().isBtnClicked()) {
					ButtonLock.getInstance().setBtnClicked();
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy.jsp")); 
					startActivity(browserIntent);
					ButtonLock.getInstance().releaseBtnClicked();
				}
			}
		});
		
		Button btnLA = (Button)findViewById(R.id.BtnLA);
		btnLA.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!ButtonLock.getInstance().isBtnClicked()) {
					ButtonLock.getInstance().setBtnClicked();
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/disclosure/eula-android.jsp")); 
					startActivity(browserIntent);
					ButtonLock.getInstance().releaseBtnClicked();
				}
			}
		});
	}
}
