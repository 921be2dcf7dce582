// Part of a plain stand-in for the Google Maps v1 add-on (com.google.android.maps, a renderer that no
// package registry serves): something drawn over the map, which may take touches and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	/** Called twice per frame, first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True when the overlay has used the event, so the map does not treat it as a tap. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** A tap at p; true when the overlay has handled it, so overlays beneath don't get it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
