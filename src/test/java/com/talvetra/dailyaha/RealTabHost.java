/*
 * Declares bodiless Robolectric shadows for TabHost and TabSpec, so their framework code runs
 * unchanged.
 */
package com.talvetra.dailyaha;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow finds the tab widget through the activity, which a fragment's
 * tab host (SettingTile) doesn't have yet while it is inflated; these empty shadows, named in
 * robolectric.properties, let TabHost's and TabSpec's real code run instead.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{
	/**
	 * The same for TabSpec: an empty body leaves every method to the framework.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}
}
