/* Stand-in for the Facebook Android SDK 3.x: the states of a Session, written from this project's callers. */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has OPENED_TOKEN_UPDATED.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
