/*
 * Base record for a map location. It is built either empty for subclasses or from a cursor, and it
 * is sorted by caption in Swedish collation order.
 */
package com.pritedex.locator.db;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Date;
import java.util.Locale;

public class DBLocation implements Comparable<DBLocation>{

	public int id; // id for the location
	public String caption;  // title for the location
	public Date pub_date;
	public boolean isEvent; // is the location an event
	
	public String bus_stop;
	
	public int favorite;
	
	public int featured_location;
	
	public double latitude;
	public double longitude;
	public Drawable main_image;
	public String sound;
	public String desc;
	public String sub_heading; // subtitle line under title
	
	// Start date for events
	public Date startDate; 
	// End date for events
	public Date endDate;
	
	public String url;
	
	
	/**
	 * Leaves every field at its default; DBAddress uses this constructor and fills the shared
	 * fields itself.
	 */
	public DBLocation()
	{
		
	}
	
	/**
	 * Reads only the bus stop, flags, coordinates, publish date and url; id, caption, desc,
	 * sub_heading and the event dates stay unset.
	 */
	public DBLocation(Cursor c)
	{
		bus_stop = c.getString(c.getColumnIndex("bus_stop"));
		favorite = c.getInt(c.getColumnIndex("favorite"));
		featured_location = c.getInt(c.getColumnIndex("featured_location"));
		latitude = c.getDouble(c.getColumnIndex("latitude"));
		longitude = c.getDouble(c.getColumnIndex("longitude"));
		long pubdate_unix_ts = c.getLong(c.getColumnIndex("pub_date"));
		// pub_date is stored in seconds and multiplied by 1000L to get the milliseconds Date
		// expects.
		this.pub_date = new Date(pubdate_unix_ts * 1000L);
		url = c.getString(c.getColumnIndex("web_view"));
	}


	/**
	 * DBAddress overrides this with distance order; here a fresh Swedish collator compares
	 * captions on each call.
	 */
	public int compareTo(DBLocation other) 
	{
		 Collator col = Collator.getInstance(new Locale("sv", "SE"));
		 return col.compare(this.caption, other.caption);
	}
}
