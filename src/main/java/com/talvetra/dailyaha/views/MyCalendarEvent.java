/*
 * Keeps calendar event records in an in-memory list and looks them up by their start string.
 */
package com.talvetra.dailyaha.views;

import java.util.ArrayList;
import java.util.List;

public class MyCalendarEvent {
	List<MyCalendarEventRec> items = new ArrayList<MyCalendarEventRec>();
	
	/**
	 * Appends an empty record and returns it for the caller to fill in, or returns null if
	 * creating it fails.
	 */
	public MyCalendarEventRec add()
	{
		MyCalendarEventRec item;
		try{
			item = new MyCalendarEventRec();
			items.add(item);
		}catch (Exception e) {
			item = null;
		}
		
		return item;
	}
	
	/**
	 * Compares dtstart by exact string equality, so every stored record needs a non-null dtstart.
	 * Returns null, not an empty list, when nothing matches.
	 */
	public List<MyCalendarEventRec> get(String dtstart)
	{
		List<MyCalendarEventRec> list = new ArrayList<MyCalendarEventRec>();
		
		for(MyCalendarEventRec r : items){
			if(r.dtstart.equals(dtstart))
			{
				list.add(r);
			}
		}
		if(list.size() == 0){
			list = null;
		}
		
		return list;
	}
	
	public class MyCalendarEventRec
	{
		public int id;
		public String title;
		public String desc;
		public String dtstart;
	}
}
