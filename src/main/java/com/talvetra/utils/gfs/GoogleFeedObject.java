/*
 * Plain holder for one feed search result; checked starts false.
 */
package com.talvetra.utils.gfs;

public class GoogleFeedObject {
	public int id;
	public String htmlURL; 	
	public String xmlURL; 
	public String title; 
	public String description;
	public boolean checked = false;
}
