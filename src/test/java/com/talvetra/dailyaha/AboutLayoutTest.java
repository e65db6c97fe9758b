/*
 * Inflates the About screen's layout under Robolectric and checks, through Layouts.findAll, that
 * it holds the version text view and both link buttons with their view classes.
 */
package com.talvetra.dailyaha;

import static com.talvetra.dailyaha.Layouts.findAll;
import static com.talvetra.dailyaha.Layouts.inflate;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutLayoutTest
{
	@Test
	public void aboutScreenHasTheVersionAndBothLinkButtons()
	{
		findAll(inflate(R.layout.activity_about),
				R.id.TextViewVersion, TextView.class, R.id.BtnPP, Button.class, R.id.BtnLA, Button.class);
	}
}
