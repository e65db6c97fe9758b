/* Stand-in for the Facebook Android SDK 3.x: a Graph API user, written from this project's callers. */
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
