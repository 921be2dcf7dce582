// Part of a plain stand-in for the Google Maps v1 add-on (com.google.android.maps, a renderer that no
// package registry serves): moves and zooms its MapView (at once: the stand-in doesn't animate).
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Returns the level set, kept within the map's levels. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/** The highest level at which the spans (micro-degrees) fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
