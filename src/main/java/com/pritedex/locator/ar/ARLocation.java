/*
 * Public data holder for one point: location, caption, description, bearing, distance and its
 * ARView.ARSubView.
 */
package com.pritedex.locator.ar;

import android.location.Location;

public class ARLocation {
	public ARView.ARSubView view;
	public java.lang.String caption;
	public java.lang.String description;
	public Location location;
	public double bearing;
	public double distance;
}
