/* Stand-in for the YouTube Android Player API: the activity that hosts players, written from this project's callers. */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Empty here; the API's class runs its players' lifecycle.
 */
public class YouTubeBaseActivity extends Activity {
}
