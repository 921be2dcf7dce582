/*
 * Copies one app settings row from a cursor into public fields, reading each column by name; the
 * cursor must already sit on a row and carry every column named here.
 */
package com.pritedex.locator.db;

import android.database.Cursor;

public class DBApp {

	public int id;
	
	// map center coordinates
	public double center_lat;
	public double center_long;
	
	public double lat1;
	public double lat2;
	public double long1;
	public double long2;
	public String name;
	
	public int splash_id;
	
	public double timeout;
	
	public double visible_time;
	
	public double zoom;
	
	
	/**
	 * The four bound values lat1, lat2, long1 and long2 are copied as they are, and their order is
	 * not checked.
	 */
	public DBApp(Cursor c)
	{
		id = c.getInt(c.getColumnIndex("id"));
		center_lat = c.getDouble(c.getColumnIndex("center_lat"));
		center_long = c.getDouble(c.getColumnIndex("center_long"));
		lat1 = c.getDouble(c.getColumnIndex("lat1"));
		lat2 = c.getDouble(c.getColumnIndex("lat2"));
		long1 = c.getDouble(c.getColumnIndex("long1"));
		long2 = c.getDouble(c.getColumnIndex("long2"));
		name = c.getString(c.getColumnIndex("name"));
		splash_id = c.getInt(c.getColumnIndex("splash_id"));
		timeout = c.getDouble(c.getColumnIndex("timeout"));
		visible_time = c.getDouble(c.getColumnIndex("visible_time"));
		zoom = c.getDouble(c.getColumnIndex("zoom"));		
	}
}
