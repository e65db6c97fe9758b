/*
 * An API-level check that gates calls needing Jelly Bean or later.
 */
package com.talvetra.utils;

import android.os.Build;

public class Utils {

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
