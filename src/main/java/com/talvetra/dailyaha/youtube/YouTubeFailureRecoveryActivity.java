/*
 * Subclasses supply the player view through getYouTubePlayerProvider and must implement
 * onInitializationSuccess themselves. This base handles only the failure path, linking the
 * recovery dialog to onActivityResult through one request code.
 */
package com.talvetra.dailyaha.youtube;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the player activity: it receives the player's initialization result. A failure the user
 * can fix shows the player's recovery dialog, and initialization is tried again when that request
 * returns; any other failure is shown as a Toast.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {

	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			Toast.makeText(this, "YouTube player error: " + errorReason, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for that request, a cancelled dialog included, starts a new initialize with
		// this activity as listener, so a second failure comes back to onInitializationFailure.
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			getYouTubePlayerProvider().initialize(YoutubeUtils.DEVELOPER_KEY, this);
		}
	}

	/**
	 * Must return the provider the subclass initialized, since the retry calls initialize on it
	 * again.
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
