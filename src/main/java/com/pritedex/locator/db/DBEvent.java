/*
 * Reads one event row from a cursor, converting its five second-based timestamps to Dates, and
 * sorts events by caption. caption, sub_heading, desc and icon are not read by the constructor and
 * start as null.
 */
package com.pritedex.locator.db;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Date;
import java.util.Locale;

public class DBEvent implements Comparable<DBEvent>{
	public Date active_from;
	public Date active_to;
	public String caption;
	public String sub_heading;
	public String desc;
	public Drawable icon;
	public String icon_path;
	public int id;
	public double latitude;
	public double longitude;
	public Date pub_date;
	public Date event_from;
	public Date event_to;
	public int location_id;
	
	public DBEvent(Cursor c)
	{
		id = c.getInt(c.getColumnIndex("id"));
		location_id = c.getInt(c.getColumnIndex("location_id"));
		latitude = c.getDouble(c.getColumnIndex("latitude"));
		longitude = c.getDouble(c.getColumnIndex("longitude"));
		long pub_date_unix_ts = c.getLong(c.getColumnIndex("pub_date"));
		// Each timestamp column holds seconds, so it is scaled by 1000L to the milliseconds Date
		// expects; 60 becomes 60000.
		this.pub_date = new Date(pub_date_unix_ts * 1000L);
		long event_from_unix_ts = c.getLong(c.getColumnIndex("event_from"));
		this.event_from = new Date(event_from_unix_ts * 1000L);
		long event_to_unix_ts = c.getLong(c.getColumnIndex("event_to"));
		this.event_to = new Date(event_to_unix_ts * 1000L);
		long active_from_unix_ts = c.getLong(c.getColumnIndex("active_from"));
		this.active_from = new Date(active_from_unix_ts * 1000L);
		long active_to_unix_ts = c.getLong(c.getColumnIndex("active_to"));
		this.active_to = new Date(active_to_unix_ts * 1000L);
		// If reading the icon column throws, the exception is caught, icon_path stays null, and
		// the rest of the row is kept.
		try
		{
			icon_path = c.getString(c.getColumnIndex("icon"));
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * Orders events by caption in Swedish collation order. Both captions must be set
	 * before sorting.
	 */
	public int compareTo(DBEvent o) {
		 // A new Swedish collator is fetched on every comparison, not once per sort.
		 Collator col = Collator.getInstance(new Locale("sv", "SE"));
		 return col.compare(this.caption, o.caption);
	}
}
