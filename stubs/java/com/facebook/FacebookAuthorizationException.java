/* Stand-in for the Facebook Android SDK 3.x: a failed sign-in, written from this project's callers. */
package com.facebook;

/**
 * Extends RuntimeException directly, unlike the SDK, where it extends FacebookException and has
 * more constructors.
 */
public class FacebookAuthorizationException extends RuntimeException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
