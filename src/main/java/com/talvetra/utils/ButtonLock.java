/*
 * Keeps one process-wide flag marking a recent button press, so callers can ignore repeated taps
 * until it clears. setBtnClicked raises the flag and schedules an automatic clear five seconds
 * later. releaseBtnClicked either clears the flag at once or reschedules the clear after the delay
 * stored by the last set call. The clear runs as a delayed Handler message.
 */
package com.talvetra.utils;

import android.os.Handler;
import android.os.Message;

public class ButtonLock {
	private static final int AUTO_RELEASE_BUTTONCLICKED_DELAY = 5000;
	/**
	 * The default delay, in milliseconds, that the no-argument set call stores for a later
	 * releaseBtnClicked(false).
	 */
	private static final int RELEASE_BUTTONCLICKED_DELAY = 500;
	private static final int ID_RELEASE_BUTTONCLICKED = 8001;

	private boolean mBtnClicked = false;
	private int mMillSec;

	private static ButtonLock mInstance = null;

	public static ButtonLock getInstance() {
		if (mInstance == null)
			mInstance = new ButtonLock();

		return mInstance;
	}

	public boolean isBtnClicked() {
		synchronized (this) {
			return mBtnClicked;
		}
	}

	public void setBtnClicked() {
		setBtnClicked(RELEASE_BUTTONCLICKED_DELAY);
	}

	public void setBtnClicked(int millSec) {
		synchronized (this) {
			mBtnClicked = true;
			mMillSec = millSec;
			// Removing the pending message first leaves at most one scheduled clear, so a new
			// press restarts the five-second window.
			onMessageHandler.removeMessages(ID_RELEASE_BUTTONCLICKED);
			onMessageHandler.sendEmptyMessageDelayed(ID_RELEASE_BUTTONCLICKED,
					AUTO_RELEASE_BUTTONCLICKED_DELAY);
		}
	}

	public void releaseBtnClicked() {
		releaseBtnClicked(false);
	}

	public void releaseBtnClicked(boolean bNow) {
		onMessageHandler.removeMessages(ID_RELEASE_BUTTONCLICKED);
		if (bNow) {
			mBtnClicked = false;
		} else {
			// Uses the millSec stored by the most recent setBtnClicked, which is 500 by default.
			onMessageHandler.sendEmptyMessageDelayed(
					ID_RELEASE_BUTTONCLICKED, mMillSec);
		}
	}

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates the
	 * ButtonLock, so getInstance must first run on a thread that has one, such as the main thread.
	 */
	Handler onMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			synchronized (this) {
				switch (msg.what) {
				case ID_RELEASE_BUTTONCLICKED: {
					mBtnClicked = false;
				}
					break;
				default:
					break;
				}
			}
		}
	};
}
