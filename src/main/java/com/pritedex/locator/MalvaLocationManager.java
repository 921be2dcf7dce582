package com.pritedex.locator;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

/**
 * One shared source of position fixes for every screen. Screens pair start() and stop(), and
 * their lifecycles overlap, so the updates run while at least one screen has started them.
 * Observers are called on the UI thread.
 */
public class MalvaLocationManager implements LocationListener {

	public interface MalvaLocationManagerObserver {
		void onLocationUpdate(Location location);
		void onHeadingUpdate(double heading);
	}

	// A fix older than this is no longer current.
	private static final long MAX_FIX_AGE_MS = 2 * 60 * 1000;

	private LocationManager locationManager;
	private ArrayList<MalvaLocationManagerObserver> observers = new ArrayList<MalvaLocationManagerObserver>();
	private int started = 0;
	public Location lastLocation;

	public MalvaLocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void addObserver(MalvaLocationManagerObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void removeObserver(MalvaLocationManagerObserver observer) {
		observers.remove(observer);
	}

	public void triggerUpdate(MalvaLocationManagerObserver observer) {
		Location l = getLocation();
		if (l != null) {
			observer.onLocationUpdate(l);
		}
	}

	public void start() {
		if (started++ > 0) {
			return;
		}
		for (String provider : locationManager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
			}
		}
	}

	public void stop() {
		if (started == 0 || --started > 0) {
			return;
		}
		locationManager.removeUpdates(this);
	}

	/** The newest fix while it is current, else null. */
	public Location getLocation() {
		Location best = getAnyLocation();
		if (best != null && System.currentTimeMillis() - best.getTime() <= MAX_FIX_AGE_MS) {
			return best;
		}
		return null;
	}

	/** The newest fix there is: the last one reported, or the newest last known fix of any provider. */
	public Location getAnyLocation() {
		Location best = lastLocation;
		for (String provider : locationManager.getAllProviders()) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	public boolean isGPSOn() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		// A copy, so an observer that removes itself in its callback doesn't break the loop.
		for (MalvaLocationManagerObserver o : new ArrayList<MalvaLocationManagerObserver>(observers)) {
			o.onLocationUpdate(location);
			if (location.hasBearing()) {
				o.onHeadingUpdate(location.getBearing());
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
