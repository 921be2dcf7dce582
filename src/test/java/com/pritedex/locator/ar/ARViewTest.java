/*
 * Drives ARView with a simulated GPS fix and inspects the ARLayout it places in its content view,
 * which holds one ARSubView card per location or place in range. arAt seeds two locations, sets up
 * the activity, and only then simulates the fix, idling the main looper so the update is
 * delivered. layout finds the ARLayout among the root's children. The tests check a card's text, a
 * tap opening LocationDetailView, sensor listening only while resumed, and a card for a place with
 * an empty header.
 */
package com.pritedex.locator.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.pritedex.locator.db.Content;
import com.pritedex.locator.detailview.LocationDetailView;

@RunWith(RobolectricTestRunner.class)
public class ARViewTest {

	/**
	 * Joined with null rows skipped, a card's rowtexts must give back this text exactly.
	 */
	static final String DESC = "The cathedral was consecrated in 1145 and its astronomical clock plays twice a day.";

	/** Starts the AR view, then a fix arrives at the given place. */
	private static ActivityController<ARView> arAt(double lat, double lon) {
		// The cathedral carries DESC; Malmo lies about 16 km away.
		Content.sql("INSERT INTO location (id, caption, latitude, longitude, desc, sub_heading) VALUES "
				+ "('7', 'Lund Cathedral', '55.7047', '13.1935', '" + DESC + "', ''), ('8', 'Malmo', '55.6050', '13.0038', '', '')");
		ActivityController<ARView> ar = Robolectric.buildActivity(ARView.class).setup();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// The fix reaches the location manager of the application context.
		shadowOf((LocationManager) Content.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		return ar;
	}

	private static ARView.ARLayout layout(ARView ar) {
		ARView.ARLayout layout = null;
		ViewGroup root = (ViewGroup) ar.findViewById(android.R.id.content);
		// The first child of the content frame is the activity's layout root; its children are
		// scanned for the ARLayout. The last match wins, and null is returned if there is none.
		root = (ViewGroup) root.getChildAt(0);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof ARView.ARLayout) {
				layout = (ARView.ARLayout) root.getChildAt(i);
			}
		}
		return layout;
	}

	@Test
	public void cardForLocationInRangeOpensItsDetail() {
		// About 175 m from the cathedral.
		ActivityController<ARView> ar = arAt(55.7040, 13.1910);
		ARView.ARLayout layout = layout(ar.get());
		// Malmo lies outside the 5 km radius.
		assertEquals(1, layout.getChildCount());
		ARView.ARSubView card = (ARView.ARSubView) layout.getChildAt(0);
		StringBuilder rows = new StringBuilder();
		// Null rows count as empty text.
		for (String row : card.rowtexts) {
			rows.append(row == null ? "" : row);
		}
		assertEquals(DESC, rows.toString());

		// A down and an up at the same point make a tap on the card.
		card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent detail = shadowOf(ar.get()).getNextStartedActivity();
		assertEquals(LocationDetailView.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the cathedral's id, 7.
		assertEquals(7, detail.getIntExtra("location_id", 0));

		// The heading sensors are listened to only while the screen is shown.
		SensorManager sensors = (SensorManager) ar.get().getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sensors).hasListener(layout));
		// Pausing must unregister the layout as a sensor listener, and resuming must register it
		// again.
		ar.pause();
		assertFalse(shadowOf(sensors).hasListener(layout));
		ar.resume();
		assertTrue(shadowOf(sensors).hasListener(layout));
		// Takes the activity through its remaining lifecycle so it is torn down at the end of the
		// test.
		ar.pause().stop().destroy();
	}

	@Test
	public void placeWithAnEmptyCaptionGetsItsCard() {
		// Waypoint 11 of location 7, with an empty header, lies about 125 m from the fix.
		Content.sql("INSERT INTO waypoint (id, header, \"desc\", latitude, longitude, location_id, waypoint_type_id) VALUES "
				+ "('11', '', 'A bench', '55.7045', '13.1930', '7', '1')");
		ActivityController<ARView> ar = arAt(55.7040, 13.1910);
		// Two cards: the cathedral and the bench.
		assertEquals(2, layout(ar.get()).getChildCount());
		ar.pause().stop().destroy();
	}
}
