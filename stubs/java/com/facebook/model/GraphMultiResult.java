/* Stand-in for the Facebook Android SDK 3.x: a Graph API answer holding a "data" list, written from this project's callers. */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
	GraphObjectList<GraphObject> getData();
}
