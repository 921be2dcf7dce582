// Part of a plain stand-in for the Google Maps v1 add-on (com.google.android.maps, a renderer that no
// package registry serves): shows the device's position, with fixes from
// android.location.LocationManager, and a compass whose heading comes from the accelerometer and
// the magnetic field sensor. Subclasses draw their own position mark and compass through
// drawMyLocation and drawCompass, which draw nothing here.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener, SensorEventListener {

	private final MapView mapView;
	private final LocationManager locationManager;
	private final SensorManager sensorManager;
	private Location lastFix;
	private boolean compassEnabled;
	private float[] gravity;
	private float[] geomagnetic;
	// Degrees east of north; NaN until both sensors have reported.
	private float heading = Float.NaN;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Asks every enabled provider for fixes; false when none is enabled. */
	public synchronized boolean enableMyLocation() {
		boolean any = false;
		for (String provider : locationManager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
				any = true;
			}
		}
		return any;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** The last fix as a map point; null until there is one. */
	public synchronized GeoPoint getMyLocation() {
		if (lastFix == null) {
			return null;
		}
		return new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
	}

	/** False when the device lacks one of the two sensors. */
	public synchronized boolean enableCompass() {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer == null || magnetic == null) {
			return false;
		}
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
		compassEnabled = true;
		return true;
	}

	public synchronized void disableCompass() {
		sensorManager.unregisterListener(this);
		compassEnabled = false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Location fix;
		float bearing;
		synchronized (this) {
			fix = lastFix;
			bearing = compassEnabled ? heading : Float.NaN;
		}
		if (fix != null) {
			drawMyLocation(canvas, mapView, fix, getMyLocation(), fix.getTime());
		}
		if (!Float.isNaN(bearing)) {
			drawCompass(canvas, bearing);
		}
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
	}

	/** bearing is the device's heading in degrees. */
	protected void drawCompass(Canvas canvas, float bearing) {
	}

	public void onLocationChanged(Location location) {
		synchronized (this) {
			lastFix = location;
		}
		mapView.postInvalidate();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				gravity = event.values.clone();
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				geomagnetic = event.values.clone();
			}
			float[] r = new float[9];
			if (gravity == null || geomagnetic == null || !SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) {
				return;
			}
			float[] orientation = SensorManager.getOrientation(r, new float[3]);
			heading = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
		}
		mapView.postInvalidate();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
