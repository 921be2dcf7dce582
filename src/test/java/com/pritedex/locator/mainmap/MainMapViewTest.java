/*
 * Robolectric tests for the main map screen: pins per location type, taps and long presses on the
 * map view, the compass, themes, in-app directions against a local directions stub, campaign
 * address bubbles and saved tracks. startMap builds the activity and drains the main looper so the
 * start-up task's result reaches the map; overlays and pins read the MapView's overlays back by
 * type and count their items. Directions tests route the app's HTTP through a proxy set by system
 * properties, then poll the looper until the answer arrives.
 */
package com.pritedex.locator.mainmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.maps.server.DirectionsServer;
import com.pritedex.locator.R;
import com.pritedex.locator.db.Content;
import com.pritedex.locator.db.DBMyLocation;
import com.pritedex.locator.detailview.LocationDetailView;
import com.pritedex.locator.mainmap.navigate.GeopointsOverlay;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMapViewTest {

	/**
	 * Location 7 has a sub heading and location 8 is featured; the tests below count them as two
	 * pins.
	 */
	static final String LOCATIONS = "INSERT INTO location (id, caption, featured_location, latitude, longitude, sub_heading, desc) VALUES "
			+ "('7', 'Lund Cathedral', '0', '55.7047', '13.1935', 'Kyrkogatan 6', ''), ('8', 'Botanical Garden', '1', '55.7058', '13.2055', '', '')";

	@Before
	public void startUpInline() {
		// The start-up task's work runs at once; its onPostExecute still waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The map screen, started and through its start-up. */
	public static ActivityController<MainMapView> startMap() {
		ActivityController<MainMapView> map = Robolectric.buildActivity(MainMapView.class).setup();
		// Runs the onPostExecute that the start-up task posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	/**
	 * Keeps the overlays' order on the map; tests such as the campaign one rely on get(0).
	 */
	public static <T> List<T> overlays(MainMapView map, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Overlay o : ((MapView) map.findViewById(R.id.mapview)).getOverlays()) {
			if (type.isInstance(o)) {
				found.add(type.cast(o));
			}
		}
		return found;
	}

	/**
	 * Sums the items of every LocationsOverlay, one item per pin.
	 */
	public static int pins(MainMapView map) {
		int n = 0;
		for (LocationsOverlay o : overlays(map, LocationsOverlay.class)) {
			n += o.size();
		}
		return n;
	}

	@Test
	public void pinTapOpensTheBubbleAndItsButtonTheDetail() {
		Content.sql(LOCATIONS);
		// The start-up task's background part has run; the map is changed only on the UI thread.
		ActivityController<MainMapView> started = Robolectric.buildActivity(MainMapView.class).create();
		// After create alone nothing has been added yet, since onPostExecute has not run.
		assertTrue(((MapView) started.get().findViewById(R.id.mapview)).getOverlays().isEmpty());
		started.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		MainMapView map = started.get();
		// One overlay per location_point_N drawable, each with the locations of its type.
		assertEquals(5, overlays(map, LocationsOverlay.class).size());
		// Both locations are shown, one pin each.
		assertEquals(2, pins(map));

		MapView mv = (MapView) map.findViewById(R.id.mapview);
		// GeoPoint takes microdegrees: 55.7047 times 1E6 is 55704700.
		Point p = mv.getProjection().toPixels(new GeoPoint(55704700, 13193500), null);
		// The pin stands on its point, so it is hit just above it.
		mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		// The up comes 50 ms after the down, a short tap rather than a long press.
		mv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		AlertDialog bubble = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lund Cathedral", shadowOf(bubble).getTitle());
		assertEquals("Kyrkogatan 6", ((TextView) bubble.findViewById(R.id.locations_bubble_sub_heading)).getText().toString());

		bubble.findViewById(R.id.locations_bubble_detailview_button).performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(LocationDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals(7, detail.getIntExtra("location_id", 0));
		assertFalse(bubble.isShowing());
	}

	@Test
	public void longPressOnTheMapSavesThatSpotAsMyPoint() {
		MainMapView map = startMap().get();
		MapView mv = (MapView) map.findViewById(R.id.mapview);
		long now = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 120, 0));
		// Idling a full second lets the long-press callback fire and open the save dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(save).getView()).setText("Parked");
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		DBMyLocation saved = Content.app().getDb().getMyLocations().get(0);
		assertEquals("Parked", saved.caption);
		// The saved point is where pixel 100, 120 lies on the map, to within one microdegree.
		GeoPoint spot = mv.getProjection().fromPixels(100, 120);
		assertEquals(spot.getLatitudeE6() / 1E6, saved.latitude, 1e-6);
		assertEquals(spot.getLongitudeE6() / 1E6, saved.longitude, 1e-6);
		// The new point also shows at once in the saved points overlay.
		assertEquals(1, overlays(map, MyLocationsOverlay.class).get(0).size());
	}

	@Test
	public void myPointIsPickedUpOnlyAfterAFullSecondsHold() {
		DBMyLocation parked = new DBMyLocation();
		parked.caption = "Parked";
		parked.latitude = 55.7047;
		parked.longitude = 13.1935;
		Content.app().getDb().saveMyLocation(parked);
		MainMapView map = startMap().get();
		MapView mv = (MapView) map.findViewById(R.id.mapview);
		Point p = mv.getProjection().toPixels(new GeoPoint(55704700, 13193500), null);
		View drag = map.findViewById(R.id.drag);
		// A first draw gives the point's marker its bounds.
		mv.draw(new Canvas());
		// A tap, then half a second later a press on the same point.
		long now = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		now = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// 600 ms into the second press, or 1100 ms after the first tap, the drag view is still
		// hidden, so the hold is timed from the second press and the tap does not count.
		assertEquals(View.GONE, drag.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After 1100 ms of the second press the point is picked up.
		assertEquals(View.VISIBLE, drag.getVisibility());
	}

	@Test
	public void compassTurnsToEachHeading() {
		MainMapView map = startMap().get();
		ImageView compass = (ImageView) map.findViewById(R.id.compass_mini);
		// Steps of the same size, then back to north.
		for (float bearing : new float[] { 10, 20, 30, 0 }) {
			map.updateCompass(bearing);
			// The private mToDegrees of the compass animation is the target angle; the image turns
			// to minus the bearing.
			assertEquals(-bearing, (Float) ReflectionHelpers.getField(compass.getAnimation(), "mToDegrees"), 0);
		}
	}

	@Test
	public void nextThemeFromTheThemeTabReplacesTheShownOne() {
		Content.sql(LOCATIONS, "INSERT INTO location_theme (id, caption) VALUES ('3', 'Churches'), ('4', 'Parks')",
				"INSERT INTO theme_location (id, location_id, theme_id) VALUES ('1', '7', '3'), ('2', '8', '4')");
		Content.app().themeId = 3;
		ActivityController<MainMapView> controller = startMap();
		MainMapView map = controller.get();
		// With theme 3 only location 7 is shown.
		assertEquals(1, pins(map));
		assertEquals("Churches", ((TextView) map.findViewById(R.id.mainmap_theme_caption)).getText().toString());

		// The theme tab picks another theme; the map shows it when it comes back.
		controller.pause();
		Content.app().themeId = 4;
		// resume reads themeId again and rebuilds the map for theme 4.
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Still five overlays, so the new theme's pins replace the old ones instead of being added
		// to them.
		assertEquals(5, overlays(map, LocationsOverlay.class).size());
		assertEquals(1, pins(map));

		map.findViewById(R.id.mainmap_theme_reset).performClick();
		// Resetting the theme shows all locations and hides the reset box.
		assertEquals(2, pins(map));
		assertEquals(View.GONE, map.findViewById(R.id.mainmap_theme_reset_box).getVisibility());
	}

	@Test
	public void inAppDirectionsDrawTheRouteFromTheServiceAndShowItsLength() throws Exception {
		DirectionsServer server = new DirectionsServer(0);
		int port = server.start();
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		// HttpURLConnection sends plain HTTP through this proxy, so the app's directions requests
		// reach the local stub; the finally block clears both properties for later tests.
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			// A theme shown on the map gives way to the target as well.
			Content.sql(LOCATIONS, "INSERT INTO location_theme (id, caption) VALUES ('3', 'Sights')",
					"INSERT INTO theme_location (id, location_id, theme_id) VALUES ('1', '7', '3'), ('2', '8', '3')");
			Content.app().themeId = 3;
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(55.6950);
			here.setLongitude(13.1800);
			here.setTime(System.currentTimeMillis());
			// The fix is simulated on Android's location manager before the map starts.
			shadowOf((LocationManager) Content.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			// A non-zero directionsLocationId makes the map start directions to that location.
			Content.app().directionsLocationId = 7;

			MainMapView map = startMap().get();
			TextView distance = (TextView) map.findViewById(R.id.mainmap_directions_distance);
			// Polls up to 200 times 50 ms, about ten seconds, until the directions answer makes
			// the distance visible.
			for (int i = 0; i < 200 && distance.getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			List<GeopointsOverlay> route = overlays(map, GeopointsOverlay.class);
			assertEquals(1, route.size());
			// Only the target's pin is left on the map.
			assertEquals(1, pins(map));
			float[] metres = new float[1];
			Location.distanceBetween(55.6950, 13.1800, 55.7047, 13.1935, metres);
			// The shown length equals the straight-line distance from the fix to the target, in km
			// with one decimal.
			assertEquals(new DecimalFormat("0.0").format(metres[0] / 1000f) + " km", distance.getText().toString());

			map.findViewById(R.id.mainmap_directions_reset).performClick();
			assertTrue(overlays(map, GeopointsOverlay.class).isEmpty());
			assertEquals(2, pins(map));
			// Reset also clears the target, so a new start does not ask for directions again.
			assertEquals(0, Content.app().directionsLocationId);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
		}
	}

	// The dialog that the directions thread's answer brings, within ten seconds.
	private static AlertDialog awaitAlert() throws InterruptedException {
		AlertDialog alert = null;
		for (int i = 0; i < 200 && alert == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			alert = ShadowAlertDialog.getLatestAlertDialog();
		}
		return alert;
	}

	@Test
	public void directionsWithoutAPositionSayNoPositionAndReset() throws Exception {
		Content.sql(LOCATIONS);
		// No fix is simulated here, so the directions cannot start.
		Content.app().directionsLocationId = 7;
		MainMapView map = startMap().get();
		AlertDialog alert = awaitAlert();
		assertEquals(map.getString(R.string.no_position_alert_title), shadowOf(alert).getTitle());
		assertEquals(0, Content.app().directionsLocationId);
		assertEquals(2, pins(map));
		// Its OK resets once more; each overlay stays on the map once.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pins(map));
		// One MyLocationsOverlay after two resets shows that a reset does not add the overlays
		// twice.
		assertEquals(1, overlays(map, MyLocationsOverlay.class).size());
	}

	@Test
	public void directionsWithoutAnAnswerSayNoRouteAndReset() throws Exception {
		int port;
		// A socket bound to a free port and then closed leaves a port with no listener, so the
		// proxied request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			Content.sql(LOCATIONS);
			Location here = new Location(LocationManager.GPS_PROVIDER);
			// The fix has only a time, its latitude and longitude left at 0, which is enough to
			// count as a position.
			here.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) Content.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			Content.app().directionsLocationId = 7;
			MainMapView map = startMap().get();
			AlertDialog alert = awaitAlert();
			assertEquals(map.getString(R.string.no_route_alert_title), shadowOf(alert).getTitle());
			assertEquals(0, Content.app().directionsLocationId);
			// The progress bar is hidden again after the failure.
			assertEquals(View.INVISIBLE, map.findViewById(R.id.nav_progress_bar).getVisibility());
			assertEquals(2, pins(map));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void campaignAddressDirectionsByGoogleMapsOrPlannerWithoutAPositionSayNoPosition() {
		// Campaign times are in seconds; the window from an hour ago to an hour ahead keeps the
		// campaign active now.
		long now = System.currentTimeMillis() / 1000;
		Content.sql("INSERT INTO app (id, name) VALUES ('1', 'Lund')",
				"INSERT INTO campaign (id, app_id, campaign_from, campaign_to, icon, list_count, name, show_on_map, status_id) "
						+ "VALUES ('3', '1', '" + (now - 3600) + "', '" + (now + 3600) + "', '', '2', 'Spring', '1', '1')",
				"INSERT INTO address (id, campaign_id, city, code, latitude, longitude, street) VALUES ('1', '3', 'Lund', '222 21', '55.7047', '13.1935', 'Kyrkogatan 4')");
		Content.app().currentApp = Content.app().getDb().getAppWithId(1);
		// -1 is used here so that no theme limits the map.
		Content.app().themeId = -1;
		MainMapView map = startMap().get();
		// The test takes the first LocationsOverlay as the one holding the campaign address.
		LocationsOverlay addresses = overlays(map, LocationsOverlay.class).get(0);
		String[] ways = { map.getString(R.string.show_the_way_google_maps), map.getString(R.string.show_the_way_planer) };
		for (String way : ways) {
			// Reopens the bubble on each round, since the choice made in the last round may have
			// closed it.
			addresses.onTap(0);
			addresses.bubble.findViewById(R.id.address_bubble_detailview_button).performClick();
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			List<CharSequence> items = new ArrayList<CharSequence>();
			for (CharSequence item : shadowOf(choice).getItems()) {
				items.add(item);
			}
			// The item is found by its label, so the list order does not matter.
			shadowOf(choice).clickOnItem(items.indexOf(way));
			assertEquals(map.getString(R.string.main_map_view_no_gps_position_toast), ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(map).getNextStartedActivity());
			// Clears the toast so the next round cannot pass on the toast left by this one.
			ShadowToast.reset();
		}
	}

	@Test
	public void deletedTrackLeavesTheMap() {
		Content.sql("INSERT INTO My_tracks (id, caption, gpx, startLat, startLong, endLat, endLong) VALUES "
				+ "(1, 'Morning run', '<gpx/>', '55.70', '13.19', '55.71', '13.20'), (2, 'Evening walk', '<gpx/>', '55.69', '13.18', '55.70', '13.19')");
		MainMapView map = startMap().get();
		((MapView) map.findViewById(R.id.mapview)).getController().setZoom(15);
		// Zoom and two seconds of idling come before the track overlays are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MyTrackStartEndOverlay run = overlays(map, MyTrackStartEndOverlay.class).get(0);
		run.onTap(0);
		run.bubble.findViewById(R.id.my_tracks_bubble_remove).performClick();
		// Confirms the removal in the dialog that the remove button opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<MyTrackStartEndOverlay> left = overlays(map, MyTrackStartEndOverlay.class);
		assertEquals(1, left.size());
		assertEquals(1, overlays(map, GPXOverlay.class).size());
		// The track left is the other one, and only one GPX overlay remains with it.
		assertFalse(left.get(0).track.caption.equals(run.track.caption));
	}
}
