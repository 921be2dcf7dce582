// Part of a plain stand-in for the Google Maps v1 add-on (com.google.android.maps, a renderer that no
// package registry serves): converts between map points and pixels of the MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** The pixel of in, relative to the MapView's top left corner; written into out (or a new Point). */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
