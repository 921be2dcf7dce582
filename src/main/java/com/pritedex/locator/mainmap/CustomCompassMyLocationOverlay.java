package com.pritedex.locator.mainmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The user's position, drawn with the given image centred on it. The compass is not drawn on the
 * map: its heading goes to MainMapView.updateCompass, which turns the small compass of the screen.
 */
public class CustomCompassMyLocationOverlay extends MyLocationOverlay {

	private MainMapView mainMapView;
	private Bitmap image;

	public CustomCompassMyLocationOverlay(MainMapView mainMapView, MapView mapView, Bitmap image) {
		super(mainMapView, mapView);
		this.mainMapView = mainMapView;
		this.image = image;
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawBitmap(image, p.x - image.getWidth() / 2, p.y - image.getHeight() / 2, null);
	}

	@Override
	protected void drawCompass(Canvas canvas, float bearing) {
		mainMapView.updateCompass(bearing);
	}
}
