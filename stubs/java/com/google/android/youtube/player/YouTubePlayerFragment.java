/*
 * Stand-in for the YouTube Android Player API: a fragment holding a player, written from this project's
 * callers. It shows a black box, as high as 16:9 of its width like the player. Its player "plays" on a
 * clock on the main looper: loadVideo reports
 * onLoading, then onLoaded, onVideoStarted and onPlaying, and onVideoEnded once the clock reaches
 * DURATION_MILLIS; getCurrentTimeMillis reads the clock.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
	public static final int DURATION_MILLIS = 10000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ClockPlayer mPlayer = new ClockPlayer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext()) {
			@Override
			protected void onMeasure(int widthSpec, int heightSpec) {
				setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(widthSpec) * 9 / 16);
			}
		};
		view.setBackgroundColor(Color.BLACK);
		return view;
	}

	/** Answers on the main looper, never from inside this call. */
	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		// The developer key is unused and wasRestored is always false, unlike the API, which can
		// report a restored player.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerFragment.this, mPlayer, false);
			}
		});
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private class ClockPlayer implements YouTubePlayer {
		private PlayerStateChangeListener mStateListener;
		private PlaybackEventListener mPlaybackListener;
		private int mPositionMillis;
		private long mPlayingSince = -1;

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			mStateListener = listener;
		}

		@Override
		public void setPlaybackEventListener(PlaybackEventListener listener) {
			mPlaybackListener = listener;
		}

		@Override
		public void loadVideo(final String videoId, int timeMillis) {
			// This player never calls onAdStarted, onError, onPaused, onStopped, onBuffering or
			// onSeekTo, all of which the API's player can report.
			mHandler.removeCallbacksAndMessages(null);
			mPositionMillis = Math.min(Math.max(timeMillis, 0), DURATION_MILLIS);
			mPlayingSince = -1;
			mStateListener.onLoading();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mStateListener.onLoaded(videoId);
					mPlayingSince = SystemClock.uptimeMillis();
					mStateListener.onVideoStarted();
					mPlaybackListener.onPlaying();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mPositionMillis = DURATION_MILLIS;
							mPlayingSince = -1;
							mStateListener.onVideoEnded();
						}
					}, DURATION_MILLIS - mPositionMillis);
				}
			});
		}

		@Override
		public int getCurrentTimeMillis() {
			return mPlayingSince < 0 ? mPositionMillis
					: mPositionMillis + (int) (SystemClock.uptimeMillis() - mPlayingSince);
		}
	}
}
