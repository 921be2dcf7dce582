package com.pritedex.locator.mainmap;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * The marker is a square of 10 density-scaled pixels on each side of the point, whatever state is
 * asked for.
 */
public class PlaceOverlayItem extends OverlayItem {

	private float density;

	public PlaceOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	@Override
	public Drawable getMarker(int s) {
		// Without a marker of its own the item is drawn with the overlay's default marker.
		if (mMarker == null)
			return null;
		// At density 1.5 the bounds run from -15 to 15, a 30 px square centred on the point.
		int size = (int) (10*density);
		mMarker.setBounds(-(size), -(size), size, size);
		return mMarker;
	}
	
	public void setDensity(float d) {
		this.density = d;
	}
	
	

}
