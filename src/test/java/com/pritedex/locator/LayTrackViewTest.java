/*
 * Robolectric tests that drive the track-recording activity with simulated GPS fixes and check
 * what it saves and shows. The `fix` helper hands a location to the shadow location manager and
 * drains the main looper, so the activity has handled the fix before the next assertion. The first
 * test records three fixes and cancels a save. It then checks that Back asks first, saves under a
 * caption, reads the track back from the database and opens the map to find the track's overlays.
 * The second test tears the activity down while it is recording and expects the time display to
 * hold its zero text.
 */
package com.pritedex.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.android.maps.MapView;
import com.pritedex.locator.db.Content;
import com.pritedex.locator.db.DBMyTrack;
import com.pritedex.locator.gpx.GPX;
import com.pritedex.locator.mainmap.GPXOverlay;
import com.pritedex.locator.mainmap.MainMapView;
import com.pritedex.locator.mainmap.MainMapViewTest;
import com.pritedex.locator.mainmap.MyTrackStartEndOverlay;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayTrackViewTest {

	// Fixes a second apart, as the providers were asked for at most one a second.
	private long seconds;

	/**
	 * Each call sets the fix's elapsed realtime one second past the previous call's, using the
	 * `seconds` field. JUnit builds a new test instance for every test, so each test starts
	 * counting from zero.
	 */
	private Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// The first call gives 1,000,000,000 ns and the third 3,000,000,000 ns, so fixes are
		// exactly one second apart whatever the wall clock reads.
		l.setElapsedRealtimeNanos(++seconds * 1000000000L);
		shadowOf((LocationManager) Content.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Location callbacks are posted to the main looper, so without this idle the activity
		// would not see the fix before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return l;
	}

	@Test
	public void recordedTrackIsSavedToMyTracksAndShownOnTheMap() {
		ActivityController<LayTrackView> controller = Robolectric.buildActivity(LayTrackView.class).setup();
		LayTrackView lay = controller.get();
		// The first fix only ends the search for a position.
		fix(55.7000, 13.1900);
		assertTrue(lay.findViewById(R.id.laytrack_start_btn).isEnabled());

		lay.findViewById(R.id.laytrack_start_btn).performClick();
		// The three recorded fixes are kept so the expected track length can be computed from
		// their distances.
		Location a = fix(55.7000, 13.1900);
		Location b = fix(55.7010, 13.1900);
		Location c = fix(55.7020, 13.1915);
		lay.findViewById(R.id.laytrack_stop_btn).performClick();
		// Save cancelled: the track is still unsaved, so Back asks first.
		lay.findViewById(R.id.laytrack_save_track_btn).performClick();
		// The negative button cancels the save, which leaves the track unsaved for the Back check
		// that follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		lay.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lay.getString(R.string.stop_lay_track_title), shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(lay.isFinishing());

		lay.findViewById(R.id.laytrack_save_track_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Evening walk");
		// The positive button saves under the typed caption; the idle after it lets any posted
		// work of the save finish before the database is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<DBMyTrack> tracks = Content.app().getDb().getMyTracks();
		assertEquals(1, tracks.size());
		DBMyTrack t = tracks.get(0);
		assertEquals("Evening walk", t.caption);
		assertEquals(55.7000, t.startLat, 1e-9);
		assertEquals(55.7020, t.endLat, 1e-9);
		// The stored length should equal the sum of the legs a→b and b→c. Both sides are truncated
		// to int, so fractions of a metre do not matter.
		assertEquals((int) (a.distanceTo(b) + b.distanceTo(c)), (int) t.length);
		// Only the three fixes after Start are in the GPX. The fix that ended the position search
		// is not.
		assertEquals(3, new GPX(t.gpx).getTracks().get(0).getLocations().size());
		controller.pause().stop().destroy();

		// The map shows the user's tracks from zoom level 14.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The executor override just above makes the map's AsyncTasks run inline, so its start-up
		// work is done before the zoom is set.
		MainMapView map = MainMapViewTest.startMap().get();
		((MapView) map.findViewById(R.id.mapview)).getController().setZoom(15);
		// The map checks its zoom after a delay, so the looper is advanced by exactly that delay
		// for zoom 15 to take effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainMapView.zoomCheckingDelay));
		// The single saved track gives one GPX overlay and one start/end overlay.
		assertEquals(1, MainMapViewTest.overlays(map, GPXOverlay.class).size());
		assertEquals(1, MainMapViewTest.overlays(map, MyTrackStartEndOverlay.class).size());
	}

	@Test
	public void leavingWhileRecordingStopsTheClock() throws Exception {
		ActivityController<LayTrackView> controller = Robolectric.buildActivity(LayTrackView.class).setup();
		fix(55.7000, 13.1900);
		controller.get().findViewById(R.id.laytrack_start_btn).performClick();
		TextView time = (TextView) controller.get().findViewById(R.id.laytrack_time);
		controller.pause().stop().destroy();
		// A real sleep of 1.5 s is longer than one tick of a per-second clock, so a clock still
		// running after destroy would have changed the text by the time the looper is drained.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(controller.get().getString(R.string.laytrack_zero), time.getText().toString());
	}
}
