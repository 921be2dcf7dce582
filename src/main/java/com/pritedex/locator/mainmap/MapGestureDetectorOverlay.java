package com.pritedex.locator.mainmap;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Feeds the map's touches to a GestureDetector whose listener is the map screen, so a long press on
 * the map reaches MainMapView.onLongPress. It never keeps an event, so the map and the other
 * overlays still get every touch.
 */
public class MapGestureDetectorOverlay extends Overlay {

	private GestureDetector detector;

	public MapGestureDetectorOverlay(MainMapView mainMapView) {
		detector = new GestureDetector(mainMapView, mainMapView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		detector.onTouchEvent(e);
		return false;
	}
}
