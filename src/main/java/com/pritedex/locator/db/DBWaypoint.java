/*
 * Holds a waypoint with its header, position, color, type and gpx file, and sorts waypoints by
 * header.
 */
package com.pritedex.locator.db;

import java.io.File;
import java.text.Collator;
import java.util.Locale;

public class DBWaypoint implements Comparable<DBWaypoint>{

	public int id; // id for the waypoint
	public String header;  // Title for the waypoint
	public double latitude;
	public double longitude;
	public String desc;
	public int color;
	public int waypoint_type_id;
	
	public File gpx;
	
	public int compareTo(DBWaypoint other) {
		 // Uses the device's default locale, not the Swedish locale used by the location and event
		 // sorts.
		 Collator col = Collator.getInstance(Locale.getDefault());
		 return col.compare(this.header, other.header);
	}
	
}
