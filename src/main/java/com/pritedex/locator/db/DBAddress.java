/*
 * Builds an address from a cursor row and orders addresses by distance; DBLocation supplies the
 * id, coordinates, caption and sub_heading fields it fills.
 */
package com.pritedex.locator.db;

import android.database.Cursor;

public class DBAddress extends DBLocation implements Comparable<DBLocation>{
	public int campaign_id;
	public String city;
	public String code;
	public String street;
	public float distance;
	
	public DBAddress(Cursor c)
	{
		super();
		id = c.getInt(c.getColumnIndex("id"));
		campaign_id = c.getInt(c.getColumnIndex("campaign_id"));
		city = c.getString(c.getColumnIndex("city")); 
		code = c.getString(c.getColumnIndex("code"));
		latitude = c.getDouble(c.getColumnIndex("latitude"));
		longitude = c.getDouble(c.getColumnIndex("longitude"));
		street = c.getString(c.getColumnIndex("street"));
		// Starts at the largest float, so an address whose distance was never set sorts after
		// every measured one.
		distance = Float.MAX_VALUE;
		caption = "";
		sub_heading = street + "\n" + code + " " + city;
	}
	
	// orders addresses by distance, nearest first
	public int compareTo(DBLocation other) {
		// Returns -1 when this distance is smaller, e.g. 2.5 against 7.0. A NaN distance compares
		// equal to anything. other must be a DBAddress, or the cast throws.
		return (((DBAddress)other).distance < this.distance ? 1 : (((DBAddress)other).distance > this.distance ? -1 : 0));
			
	}
}
