/*
 * Holds one track's points in order and derives its own bounding box when calcBounds is called. It
 * also converts the points to map GeoPoints on demand and caches that list after the first call.
 */
package com.pritedex.locator.gpx;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class GPXTrack {

	ArrayList<Location> locations = new ArrayList<Location>();
	
	public double minLat, minLon, maxLat, maxLon;
	
	private ArrayList<GeoPoint> geoPoints = null;
	
	public void addLocation(Location l) {
		locations.add(l);
	}
	
	public void addLocation(double lat, double lng) {
		
		Location l = new Location("GPXTrack");
		l.setLatitude(lat);
		l.setLongitude(lng);
		
		locations.add(l);
	}

	public ArrayList<Location> getLocations() {
		return locations;
	}
	
	/**
	 * Converts degrees to integer microdegrees, so 52.5 becomes 52500000, and the cast drops any
	 * fraction. The list is built once and reused, so points added after the first call are not in
	 * it.
	 */
	public ArrayList<GeoPoint> getGeoPoints() {
		
		ArrayList<GeoPoint> result;
		if (geoPoints != null)
			result = geoPoints;
		else {
			
			result = new ArrayList<GeoPoint>();
			
			for (Location l : locations) {
				
				GeoPoint g = new GeoPoint((int)(l.getLatitude() * 1E6), (int)(l.getLongitude() * 1E6));
				result.add(g);
			}
			
			geoPoints = result;
		}
		
		return result;
	}
	
	public void calcBounds() {
		
		minLat = 90; minLon = 180; maxLat = -90; maxLon = -180;
    	
		

			for (Location l : this.locations) {
				if (l.getLatitude() < this.minLat)
					this.minLat = l.getLatitude();
				if (l.getLatitude() > this.maxLat) 
					this.maxLat = l.getLatitude();
				
				if (l.getLongitude() < this.minLon)
					this.minLon = l.getLongitude();
				if (l.getLongitude() > this.maxLon)
					this.maxLon = l.getLongitude();
				
			}
			
	}
}
