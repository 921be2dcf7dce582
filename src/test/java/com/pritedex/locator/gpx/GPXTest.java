package com.pritedex.locator.gpx;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPXTest {

	@Test
	public void writtenTrackReadsBackWithItsPointsAndBounds() {
		List<Location> fixes = new ArrayList<Location>();
		double[][] points = { { 55.7047, 13.1935 }, { 55.7101, 13.2012 }, { 55.6989, 13.1867 } };
		for (double[] p : points) {
			Location l = new Location("gps");
			l.setLatitude(p[0]);
			l.setLongitude(p[1]);
			l.setAltitude(60);
			l.setTime(1300000000000L);
			fixes.add(l);
		}
		// A name with markup characters must not break the document.
		GPX gpx = new GPX(GPXUtils.locationsToGPXTrack(fixes, "Walk <Lund> & \"back\""));

		assertEquals(1, gpx.getTracks().size());
		List<Location> read = gpx.getTracks().get(0).getLocations();
		assertEquals(3, read.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(points[i][0], read.get(i).getLatitude(), 1e-9);
			assertEquals(points[i][1], read.get(i).getLongitude(), 1e-9);
		}
		assertEquals(55.6989, gpx.minLat, 1e-9);
		assertEquals(55.7101, gpx.maxLat, 1e-9);
		assertEquals(13.1867, gpx.minLon, 1e-9);
		assertEquals(13.2012, gpx.maxLon, 1e-9);
	}
}
