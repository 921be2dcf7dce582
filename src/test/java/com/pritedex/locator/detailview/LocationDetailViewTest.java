/*
 * Robolectric tests for the detail screen. It is opened with one integer extra whose key picks
 * what it shows: a location, an event or a saved track. Each test writes rows with Content.sql,
 * starts the screen through open, then reads its views and the database, or clicks its buttons and
 * checks the toast or the started intent. The image helper copies a placeholder picture into the
 * app data dir under the relative path that the image and icon rows name, so the screen finds a
 * file behind every such row.
 */
package com.pritedex.locator.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import com.galtenia.utils.GalteNiaProperties;
import com.pritedex.locator.LocateTargetView;
import com.pritedex.locator.R;
import com.pritedex.locator.db.Content;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class LocationDetailViewTest {

	/** Puts a small picture at a path relative to the app data dir, as synced media lie. */
	public static void image(String path) throws IOException {
		// The file lands under the same app data dir the app reads from, so a row's relative
		// source such as img/a.png resolves to it.
		File f = new File(GalteNiaProperties.getSharedInstance(Content.app()).getAppDataDir(), path);
		// Creates img/ or theme/ first, since Files.copy does not create parent directories.
		f.getParentFile().mkdirs();
		// Files.copy fails when the target already exists, so each path may be written only once
		// per test.
		Files.copy(Paths.get("src/main/res/drawable/placeholder.png"), f.toPath());
	}

	/**
	 * The extra key picks the kind of item, as location_id, event_id or My_track_id in these
	 * tests; setup runs the activity through create, start and resume before it is returned.
	 */
	public static LocationDetailView open(String extra, int id) {
		return Robolectric.buildActivity(LocationDetailView.class, new Intent().putExtra(extra, id)).setup().get();
	}

	/**
	 * Assumes the view with this id is a TextView; any other view type makes the cast throw.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void locationShowsItsTextsImagesAndThemeIconsAndTogglesTheFavourite() throws IOException {
		image("img/a.png");
		image("img/b.png");
		image("theme/church.png");
		// Two image rows, one theme linked through theme_location, and no events or places tied to
		// location 7, which the checks below rely on.
		Content.sql("INSERT INTO location (id, caption, sub_heading, \"desc\", latitude, longitude) VALUES ('7', 'Domkyrkan', '', 'A church', '55.7', '13.19')",
				"INSERT INTO location_image (id, location, source) VALUES ('1', '7', 'img/a.png'), ('2', '7', 'img/b.png')",
				"INSERT INTO location_theme (id, caption, icon) VALUES ('3', 'Churches', 'theme/church.png')",
				"INSERT INTO theme_location (id, location_id, theme_id) VALUES ('1', '7', '3')");
		LocationDetailView a = open("location_id", 7);

		assertEquals("Domkyrkan", text(a, R.id.detailview_caption));
		// The description comes back with a trailing newline added.
		assertEquals("A church\n", text(a, R.id.detailview_textview));
		// The gallery's adapter holds one entry per location_image row of location 7, here two.
		assertEquals(2, ((Gallery) a.findViewById(R.id.detailview_gallery)).getAdapter().getCount());
		// With one linked theme only the first icon slot gets a drawable.
		assertNotNull(((ImageView) a.findViewById(R.id.iconView1)).getDrawable());
		assertNull(((ImageView) a.findViewById(R.id.iconView2)).getDrawable());
		// One icon: the top row shows, the bottom row (icons 5 to 8) is hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.detailview_themeicon_layout_top).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.detailview_themeicon_layout_bottom).getVisibility());
		// No events and no places: their buttons are hidden.
		assertEquals(View.GONE, a.findViewById(R.id.detailview_events_btn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.detailview_places_btn).getVisibility());

		// The button starts unchecked because the new location is not yet a favourite.
		ToggleButton favourite = (ToggleButton) a.findViewById(R.id.detailview_favorite_btn);
		assertFalse(favourite.isChecked());
		// Each click writes the new state straight to the database, so the second click must clear
		// what the first one set.
		favourite.performClick();
		assertTrue(Content.app().getDb().isFavorite(Content.app().getDb().getLocationWithId(7)));
		favourite.performClick();
		assertFalse(Content.app().getDb().isFavorite(Content.app().getDb().getLocationWithId(7)));
	}

	@Test
	public void eventShowsItsTimesAndGoogleMapsDirectionsLeadToTheEventsOwnPlace() {
		// 2026-01-01 10:00 to 13:00 GMT; only the Google Maps directions are on.
		Content.sql("INSERT INTO event (id, caption, sub_heading, \"desc\", latitude, longitude, event_from, event_to, location_id) VALUES ('4', 'Concert', '', 'Music', '55.71', '13.2', '1767261600', '1767272400', '0')",
				"INSERT INTO setting (id, setting, value) VALUES ('1', 'include_directions', '0'), ('2', 'include_directions_planner', '0'), ('3', 'include_directions_navigate', '0')");
		LocationDetailView a = open("event_id", 4);

		assertEquals("Concert", text(a, R.id.detailview_caption));
		// The two stored times lie 10800 seconds apart, three hours, which shows as 10:00 to
		// 13:00.
		assertEquals(a.getString(R.string.detailview_event_start) + " 1/1-26 10:00", text(a, R.id.detailview_start_date));
		assertEquals(a.getString(R.string.detailview_event_end) + " 1/1-26 13:00", text(a, R.id.detailview_end_date));

		// No fix at all yet: a toast says so.
		a.findViewById(R.id.detailview_takeme_btn).performClick();
		assertEquals(a.getString(R.string.main_map_view_no_gps_position_toast), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		Location here = new Location("gps");
		here.setLatitude(55.7);
		here.setLongitude(13.19);
		here.setTime(System.currentTimeMillis());
		// The fix is handed to the app's own location manager, not to Android's.
		Content.app().getLocationManager().onLocationChanged(here);
		a.findViewById(R.id.detailview_takeme_btn).performClick();
		Intent maps = shadowOf(a).getNextStartedActivity();
		// The start point is the fix just given, and the destination is the event's own
		// coordinates, 55.71 and 13.2, not those of a location, since its location_id is 0.
		assertEquals("http://maps.google.com/maps?saddr=55.7,13.19&daddr=55.71,13.2&dirflg=r", maps.getDataString());
	}

	@Test
	public void compassOpensTheLocatorWithTheFixAndroidHolds() {
		// Only the compass directions are on; no screen runs the location manager.
		Content.sql("INSERT INTO location (id, caption, sub_heading, \"desc\", latitude, longitude) VALUES ('7', 'Domkyrkan', '', 'A church', '55.7', '13.19')",
				"INSERT INTO setting (id, setting, value) VALUES ('1', 'include_directions', '0'), ('2', 'include_directions_planner', '0'), ('3', 'include_directions_maps', '0')");
		// Nothing here feeds the app's location manager, so the only fix comes from Android's
		// LocationManager below.
		LocationDetailView a = open("location_id", 7);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(55.71);
		here.setLongitude(13.2);
		here.setTime(System.currentTimeMillis());
		ShadowLocationManager android = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		// The provider must be on as well as hold a last known fix for the screen to use it.
		android.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		android.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		a.findViewById(R.id.detailview_takeme_btn).performClick();
		Intent locator = shadowOf(a).getNextStartedActivity();
		assertEquals(LocateTargetView.class.getName(), locator.getComponent().getClassName());
		// The locator gets the location's coordinates, 55.7 and 13.19, not the fix at 55.71 and
		// 13.2.
		assertEquals(55.7, locator.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(13.19, locator.getDoubleExtra("longitude", 0), 1e-9);
	}

	@Test
	public void myTrackShowsDistanceAndTimeFromItsGpxAndCanBeDeleted() {
		// The stored length and timeTaken feed the distance and time lines; the GPX holds one
		// segment of two points.
		Content.sql("INSERT INTO My_tracks (id, caption, gpx, startLat, startLong, timeTaken, length) VALUES (5, 'Walk', "
				+ "'<gpx><trk><trkseg><trkpt lat=\"55.7\" lon=\"13.19\"/><trkpt lat=\"55.71\" lon=\"13.2\"/></trkseg></trk></gpx>', '55.7', '13.19', '3725', '5000')");
		LocationDetailView a = open("My_track_id", 5);

		assertEquals("Walk", text(a, R.id.detailview_caption));
		String shown = text(a, R.id.detailview_textview);
		assertTrue(shown, shown.contains(a.getString(R.string.detailview_distance) + ": 5 km"));
		// 3725 seconds are 1 hour, 2 minutes and 5 seconds, hence 01:02:05.
		assertTrue(shown, shown.contains(a.getString(R.string.detailview_time) + ": 01:02:05"));
		// 5000 m in 3725 s: 4.8 km/h, 12.4 minutes a kilometre; one track in the GPX.
		assertTrue(shown, shown.contains(": 12.4\n"));
		assertTrue(shown, shown.contains(": 4.8\n"));
		assertTrue(shown, shown.endsWith(a.getString(R.string.detailview_dots) + ": 1"));

		// Deleting removes the track's row and finishes the screen.
		a.findViewById(R.id.detailview_delete_btn).performClick();
		assertNull(Content.app().getDb().getMyTrack(5));
		assertTrue(a.isFinishing());
	}
}
