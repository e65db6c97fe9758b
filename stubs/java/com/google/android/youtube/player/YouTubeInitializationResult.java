/*
 * Stand-in for the YouTube Android Player API: why a player could not be made, written from this
 * project's callers. A missing or outdated YouTube app can be fixed by the user from the error dialog,
 * which opens the app's store page for result.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, INTERNAL_ERROR;

	/**
	 * The API has more reasons, and it also counts SERVICE_DISABLED as user-recoverable.
	 */
	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED;
	}

	public Dialog getErrorDialog(final Activity activity, final int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("YouTube: " + this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.google.android.youtube")), requestCode);
					}
				}).create();
	}
}
