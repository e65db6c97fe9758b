/* Stand-in for the Facebook Android SDK 3.x: how a Session signs in, written from this project's callers. */
package com.facebook;

public enum SessionLoginBehavior {
	/**
	 * The SDK also has SSO_WITH_FALLBACK and SUPPRESS_SSO.
	 */
	SSO_ONLY
}
