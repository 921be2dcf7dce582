/*
 * Robolectric tests for the activity that guides the user to a target given as latitude and
 * longitude extras. The `fix` helper sends a GPS fix with a speed through the shadow location
 * manager, one simulated second apart, and drains the main looper. The tests check the arrival
 * dialog, both when the start is already close and after a journey. They also check the distance,
 * speed and time-left texts in both units. Finally they check that a paused activity stops
 * redrawing its arrow, counted through `CountingLocateTargetView`, and that no new `Timer-` thread
 * outlives the activity.
 */
package com.pritedex.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.pritedex.locator.db.Content;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocateTargetViewTest {

	// Lund Cathedral.
	static final double LAT = 55.7047, LON = 13.1935;

	// Fixes a second apart, as the providers were asked for at most one a second.
	private long seconds;

	private void fix(double lat, double lon, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(++seconds * 1000000000L);
		shadowOf((LocationManager) Content.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every test targets the same point, passed as the extras the activity reads.
	 */
	private ActivityController<LocateTargetView> locate() {
		Intent intent = new Intent(Content.app(), LocateTargetView.class).putExtra("latitude", LAT).putExtra("longitude", LON);
		return Robolectric.buildActivity(LocateTargetView.class, intent).setup();
	}

	@Test
	public void startingWithinArrivalDistanceShowsTheArrivalDialog() {
		// The fix comes before the activity starts, about 11 m north of the target (0.0001° of
		// latitude), which is close enough that the arrival dialog shows at once.
		fix(LAT + 0.0001, LON, 0);
		LocateTargetView view = locate().get();
		AlertDialog arrived = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(view.getString(R.string.destination_reached), shadowOf(arrived).getMessage());
		arrived.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button finishes the activity.
		assertTrue(view.isFinishing());
	}

	@Test
	public void fixesOnTheWayShowKilometresSpeedAndTimeLeft() {
		LocateTargetView view = locate().get();
		// 0.0324 degrees of latitude south of the target: 3.6 km.
		fix(LAT - 0.0324, LON, 0);
		// The speed shown is the mean of the fix speeds so far: (0 + 4) / 2 = 2 m/s, which is 7.2
		// km/h.
		fix(LAT - 0.0324, LON, 4);
		String distance = ((TextView) view.findViewById(R.id.locate_target_distance_left)).getText().toString();
		// About 3.6 km is shown rounded to the whole number 4.
		assertEquals("4 " + view.getString(R.string.distance_unit) + " " + view.getString(R.string.distance_to_destination), distance);
		// The mean of 0 and 4 m/s.
		assertEquals("7.2 " + view.getString(R.string.speed_unit), ((TextView) view.findViewById(R.id.locate_target_speed)).getText().toString());
		// About 3600 m at 2 m/s.
		assertEquals("0 h 30m", ((TextView) view.findViewById(R.id.locate_target_arrival)).getText().toString());

		// In nautical miles the distance and speed are scaled, and the time left stays.
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('1', 'use_nautical_miles', '1')");
		// A third fix keeps the mean at (0 + 4 + 2) / 3 = 2 m/s. That is 7.2 km/h, or 3.9 knots
		// after dividing by 1.852, and 3600 m at 2 m/s is still 30 minutes.
		fix(LAT - 0.0324, LON, 2);
		// In nautical miles the distance is shown with two decimals.
		assertEquals("1.95 " + view.getString(R.string.distance_unit) + " " + view.getString(R.string.distance_to_destination),
				((TextView) view.findViewById(R.id.locate_target_distance_left)).getText().toString());
		assertEquals("3.9 " + view.getString(R.string.speed_unit), ((TextView) view.findViewById(R.id.locate_target_speed)).getText().toString());
		assertEquals("0 h 30m", ((TextView) view.findViewById(R.id.locate_target_arrival)).getText().toString());

		// About 11 m from the target, so this fix triggers the arrival dialog.
		fix(LAT - 0.0001, LON, 3);
		AlertDialog arrived = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(view.getString(R.string.destination_reached), shadowOf(arrived).getMessage());
	}

	/** Counts the arrow's redraws. */
	public static class CountingLocateTargetView extends LocateTargetView {
		/**
		 * The count is atomic, so lookups from any thread are counted.
		 */
		final AtomicInteger redraws = new AtomicInteger();

		@Override
		public <T extends View> T findViewById(int id) {
			// Only lookups of the arrow view count as redraws; all other ids pass straight
			// through.
			if (id == R.id.locate_target_arrow) {
				redraws.incrementAndGet();
			}
			return super.findViewById(id);
		}
	}

	@Test
	public void pausedTheArrowRestsAndClosedNoTimerRunsOn() throws Exception {
		// The threads alive before the test, so that timer threads the activity starts can be told
		// apart afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// No fix yet, so the locating dialog waits with its timeout.
		Intent intent = new Intent(Content.app(), CountingLocateTargetView.class).putExtra("latitude", LAT).putExtra("longitude", LON);
		// No fix has been sent yet, so the activity stays on its locating dialog, whose timeout is
		// still pending.
		ActivityController<CountingLocateTargetView> c = Robolectric.buildActivity(CountingLocateTargetView.class, intent).setup();
		c.pause();
		shadowOf(Looper.getMainLooper()).idle();
		// Lookups made while setting up and pausing are cleared, so only those after the pause
		// count.
		c.get().redraws.set(0);
		// A real 1.2 s wait gives any timer still running time to fire before the looper is
		// drained.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, c.get().redraws.get());

		c.resume().pause().stop().destroy();
		// `java.util.Timer` names its threads "Timer-" plus a number. Each such thread that is new
		// since the start gets up to a second to end after destroy.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Timer-")) {
				t.join(1000);
				assertFalse(t.getName(), t.isAlive());
			}
		}
	}
}
