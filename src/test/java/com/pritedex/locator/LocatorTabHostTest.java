/*
 * Robolectric tests for the tab host and its start page. They cover hiding and reordering tabs
 * from settings and resources, and the menu bar's auto-hide. They also check how `GotoMap`
 * broadcasts, notification intents and the accelerometer switch tabs, and how the start page,
 * theme tab and region tab send the user on. Two subclasses wrap `getResources` to fake one
 * resource value: a `taborder_5` string or the `isTablet` flag. Before each test, AsyncTasks run
 * inline, so the map's start-up work is done once the host is set up. Tab positions are always
 * read through `getOrderForTab`, because the order can change.
 */
package com.pritedex.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pritedex.locator.db.Content;
import com.pritedex.locator.detailview.LocationDetailView;
import com.pritedex.locator.mainmap.MainMapView;
import com.pritedex.locator.mainmap.MainMapViewTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayDeque;

/** The tab host and its start page. */
@RunWith(RobolectricTestRunner.class)
public class LocatorTabHostTest {

	/** The tab host as a build whose taborder_5 holds "2" (the resource ships empty). */
	public static class ReorderedTabHost extends LocatorTabHost {
		/**
		 * Wraps the real resources and answers only `taborder_5` with "2"; every other string
		 * comes from the wrapped resources.
		 */
		@Override
		public Resources getResources() {
			final Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == r.getIdentifier("taborder_5", "string", getPackageName()) ? "2" : r.getString(id);
				}
			};
		}
	}

	/** The tab host on a tablet. */
	public static class TabletTabHost extends LocatorTabHost {
		/**
		 * Every lookup of `R.bool.isTablet` answers true, and all other booleans come from the
		 * wrapped resources.
		 */
		@Override
		public Resources getResources() {
			final Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public boolean getBoolean(int id) {
					return id == R.bool.isTablet || r.getBoolean(id);
				}
			};
		}
	}

	/**
	 * Runs before every test. Tests that need the start-up deferred set their own executor and
	 * restore this one afterwards.
	 */
	@Before
	public void mapStartsInline() {
		// The map's start-up task works at once; its onPostExecute still waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static LocatorTabHost host() {
		// `visible()` attaches the window, so the views are laid out and have real sizes, such as
		// the tab bar height read below.
		return Robolectric.buildActivity(LocatorTabHost.class).setup().visible().get();
	}

	/**
	 * An `Integer` value becomes an int extra, any other value is cast to `Boolean` when a key is
	 * given, and a null key sends the broadcast with no extra. The looper is drained so the host
	 * handles it before return.
	 */
	private static void gotoMap(String key, Object value) {
		Intent i = new Intent("com.pritedex.lund.GotoMap");
		if (value instanceof Integer) {
			i.putExtra(key, (Integer) value);
		} else if (key != null) {
			i.putExtra(key, (Boolean) value);
		}
		Content.app().sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void includeSettingHidesATabAndTabOrderMovesOne() {
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('1', 'include_youtube', '0')");
		LocatorTabHost h = host();
		TabWidget tabs = h.getTabHost().getTabWidget();
		// With `include_youtube` at 0, tab 8's view is `GONE` while its neighbour tab 9 still
		// shows.
		assertEquals(View.GONE, tabs.getChildTabViewAt(h.getOrderForTab(8)).getVisibility());
		assertEquals(View.VISIBLE, tabs.getChildTabViewAt(h.getOrderForTab(9)).getVisibility());
		assertEquals(5, h.getOrderForTab(5));

		// Moving tab 5 to position 2 pushes tab 2 one place later to 3, while tab 6, past the
		// moved range, stays at 6.
		LocatorTabHost reordered = Robolectric.buildActivity(ReorderedTabHost.class).setup().get();
		assertEquals(2, reordered.getOrderForTab(5));
		assertEquals(3, reordered.getOrderForTab(2));
		assertEquals(6, reordered.getOrderForTab(6));
	}

	@Test
	public void menuBarHidesAfterFiveSecondsAndTabOpenBringsItBack() throws Exception {
		LocatorTabHost h = host();
		RelativeLayout bar = (RelativeLayout) h.findViewById(R.id.tab_bar_viewgroup);
		int height = h.findViewById(R.id.TabScroll).getHeight();
		assertTrue(height > 0);
		// A real sleep past `MENUBAR_SHOW_INTERVAL_MS` lets the hide timer fire, and idling for
		// twice the animation time lets the slide finish.
		Thread.sleep(LocatorTabHost.MENUBAR_SHOW_INTERVAL_MS + 500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocatorTabHost.MENUBAR_ANIMATION_DURATION_MS * 2));
		// A bottom margin of minus the bar height pushes the bar fully off the bottom edge.
		assertEquals(-height, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).bottomMargin);

		h.findViewById(R.id.tabopen).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocatorTabHost.MENUBAR_ANIMATION_DURATION_MS * 2));
		assertEquals(0, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).bottomMargin);
	}

	@Test
	public void gotoMapExtrasSetWhatTheMapReadsAndSelectTheMap() {
		// Coordinates onto a map not opened yet: they stand once its start-up task has ended.
		ArrayDeque<Runnable> startUp = new ArrayDeque<Runnable>();
		// Start-up tasks are queued instead of run, so the broadcast below reaches a map whose
		// start-up has not run.
		ShadowPausedAsyncTask.overrideExecutor(startUp::add);
		LocatorTabHost h = host();
		AppStatics app = Content.app();
		int map = h.getOrderForTab(1);
		app.sendBroadcast(new Intent("com.pritedex.lund.GotoMap").putExtra("latitude", 55.6656).putExtra("longitude", 13.3481));
		shadowOf(Looper.getMainLooper()).idle();
		// Running the queued start-up task and then draining the looper completes the map's
		// start-up, including `onPostExecute`.
		startUp.remove().run();
		shadowOf(Looper.getMainLooper()).idle();
		MapView view = (MapView) h.getCurrentActivity().findViewById(R.id.mapview);
		// The centre pixel is turned back into coordinates; E6 values divided by 1E6 give degrees,
		// compared within 1e-4.
		GeoPoint centre = view.getProjection().fromPixels(view.getWidth() / 2, view.getHeight() / 2);
		assertEquals(55.6656, centre.getLatitudeE6() / 1E6, 1e-4);
		assertEquals(13.3481, centre.getLongitudeE6() / 1E6, 1e-4);
		assertEquals(14, view.getZoomLevel());
		// Later broadcasts in this test need the map's tasks inline again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// From another tab: the map is selected and takes the request (restart_map clears the theme).
		h.getTabHost().setCurrentTab(0);
		app.themeId = 5;
		// `restart_map` selects the map tab, sets `themeId` to 0 and leaves `mapWantsToReset`
		// false once handled.
		gotoMap("restart_map", true);
		assertEquals(map, h.getTabHost().getCurrentTab());
		assertEquals(0, app.themeId);
		assertFalse(app.mapWantsToReset);

		// On the map: each id is left where the map reads it.
		gotoMap("location_id", 7);
		// Each id is stored in its own `directions…Id` field, and the map tab stays selected.
		assertEquals(7, app.directionsLocationId);
		gotoMap("event_id", 8);
		assertEquals(8, app.directionsEventId);
		// The id asked for last is the only one left, so the map routes to it.
		assertEquals(0, app.directionsLocationId);
		gotoMap("campaign_id", 9);
		assertEquals(9, app.directionsCampaignId);
		assertEquals(0, app.directionsEventId);
		assertEquals(map, h.getTabHost().getCurrentTab());

		// The ids are cleared so the coordinate case below starts with none set.
		app.directionsLocationId = app.directionsEventId = app.directionsCampaignId = 0;
		h.getTabHost().setCurrentTab(0);
		// The map is already running here, so coordinates reach it as a `RepositionMapView`
		// broadcast, which is the last one sent.
		app.sendBroadcast(new Intent("com.pritedex.lund.GotoMap").putExtra("latitude", 55.7).putExtra("longitude", 13.19));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(map, h.getTabHost().getCurrentTab());
		Intent reposition = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.pritedex.locator.RepositionMapView", reposition.getAction());
		assertEquals(55.7, reposition.getDoubleExtra("latitude", 0), 0);
	}

	@Test
	public void notificationActionSelectsMessages() {
		ActivityController<LocatorTabHost> c = Robolectric.buildActivity(LocatorTabHost.class).setup();
		// A `NOTIFICATION` intent delivered to a running host switches it to the Messages tab.
		c.newIntent(new Intent("android.intent.action.NOTIFICATION"));
		assertEquals(c.get().getOrderForTab(6), c.get().getTabHost().getCurrentTab());

		// The same action in the starting intent also opens on Messages.
		ActivityController<LocatorTabHost> cold = Robolectric.buildActivity(LocatorTabHost.class, new Intent("android.intent.action.NOTIFICATION")).setup();
		assertEquals(cold.get().getOrderForTab(6), cold.get().getTabHost().getCurrentTab());
		// Back after leaving: the tab the user chose since stays.
		cold.get().getTabHost().setCurrentTab(cold.get().getOrderForTab(7));
		// A stop and restart does not re-apply the starting intent, so the tab chosen afterwards
		// stays.
		cold.pause().stop().restart().resume();
		assertEquals(cold.get().getOrderForTab(7), cold.get().getTabHost().getCurrentTab());
	}

	@Test
	public void autoArTurnsToTheMapOnlyWhereItIsOnAndTheDeviceHasTheSensor() {
		SensorManager sensors = (SensorManager) Content.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added to the shadow sensor manager, so phone hosts find it and
		// listen.
		shadowOf(sensors).addSensor(accelerometer);

		// A tablet has no sensor manager: its map tab opens, and it pauses and resumes there.
		ActivityController<TabletTabHost> tablet = Robolectric.buildActivity(TabletTabHost.class).setup();
		// On the tablet the map tab stays selected through a pause and resume.
		tablet.get().getTabHost().setCurrentTab(tablet.get().getOrderForTab(1));
		tablet.pause().resume();
		assertEquals(tablet.get().getOrderForTab(1), tablet.get().getTabHost().getCurrentTab());

		// A phone that opens on the map (no three-button start) turns to the AR tab when held upright.
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('2', 'include_three_button_start', '0')");
		LocatorTabHost phone = host();
		assertEquals(phone.getOrderForTab(1), phone.getTabHost().getCurrentTab());
		// Gravity mostly along y, 9.7 of about 9.8, means the phone is held upright, and the host
		// turns to the AR tab.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.7f, 0.5f}).build());
		assertEquals(phone.getOrderForTab(3), phone.getTabHost().getCurrentTab());

		// With auto AR off, a phone back on the AR tab and then on the events tab stays there when laid flat.
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('1', 'include_ar_auto', '0')");
		// With `include_ar_auto` at 0, a phone leaves the AR tab and then lies flat, with gravity
		// along z, without the host switching tabs.
		ActivityController<LocatorTabHost> c = Robolectric.buildActivity(LocatorTabHost.class).setup();
		TabHost tabs = c.get().getTabHost();
		tabs.setCurrentTab(c.get().getOrderForTab(3));
		c.pause().resume();
		tabs.setCurrentTab(c.get().getOrderForTab(7));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
		assertEquals(c.get().getOrderForTab(7), tabs.getCurrentTab());
	}

	@Test
	public void startPageShowsComingEventsAndItsButtonsOpenMapListThemeAndEvent() {
		// Event times are in seconds: the event starts a day from now (86400 s), ends 90000 s from
		// now, and became active an hour ago.
		long now = System.currentTimeMillis() / 1000;
		Content.sql("INSERT INTO event (id, caption, sub_heading, desc, event_from, event_to, active_from, active_to) VALUES ('3', 'Concert', '', '', '"
				+ (now + 86400) + "', '" + (now + 90000) + "', '" + (now - 3600) + "', '" + (now + 90000) + "')");
		LocatorTabHost h = host();
		StartPage start = (StartPage) h.getCurrentActivity();
		ViewPager pager = (ViewPager) start.findViewById(R.id.startEventPager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// One coming event gives one pager page.
		assertEquals(1, pager.getAdapter().getCount());

		// The start buttons are found by tag: "1" opens the map tab, "2" the list tab, and "3"
		// starts the theme select activity.
		start.buttonPressed(withTag(start, "1"));
		assertEquals(h.getOrderForTab(1), h.getTabHost().getCurrentTab());
		h.getTabHost().setCurrentTab(0);
		start.buttonPressed(withTag(start, "2"));
		assertEquals(h.getOrderForTab(2), h.getTabHost().getCurrentTab());
		h.getTabHost().setCurrentTab(0);
		start.buttonPressed(withTag(start, "3"));
		assertEquals(ThemeSelectView.class.getName(), shadowOf(Content.app()).getNextStartedActivity().getComponent().getClassName());

		h.getTabHost().setCurrentTab(0);
		// Tapping the event page selects the events tab and starts its detail view with event id
		// 3.
		pager.getChildAt(0).performClick();
		assertEquals(h.getOrderForTab(7), h.getTabHost().getCurrentTab());
		Intent detail = shadowOf(Content.app()).getNextStartedActivity();
		assertEquals(LocationDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getIntExtra("event_id", 0));

		// Back on the start page after the events changed, and after they ran out.
		Content.sql("UPDATE event SET caption = 'Opera' WHERE id = '3'");
		// Returning to the start page reloads the events, so the changed caption shows in the
		// page's subtitle.
		h.getTabHost().setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Opera", ((TextView) pager.getChildAt(0).findViewById(R.id.event_subtitle)).getText().toString());
		Content.sql("DELETE FROM event");
		// Leaving and returning after all events are deleted shows the no-events view and hides
		// the pager.
		h.getTabHost().setCurrentTab(h.getOrderForTab(7));
		h.getTabHost().setCurrentTab(0);
		assertEquals(View.VISIBLE, start.findViewById(R.id.startNoEvents).getVisibility());
		assertEquals(View.INVISIBLE, pager.getVisibility());
	}

	@Test
	public void themeChosenOnTheThemeTabShowsOnTheMapAndTheListFollowsIt() {
		// Only location 8 is linked to theme 3.
		Content.sql("INSERT INTO app (id, name) VALUES ('1', 'Lund')",
				"INSERT INTO location (id, caption, app_id, status_id, featured_location, latitude, longitude, desc, sub_heading) VALUES "
						+ "('7', 'Lund Cathedral', '1', '1', '0', '55.7047', '13.1935', '', ''), ('8', 'Stadsparken', '1', '1', '0', '55.6985', '13.1880', '', '')",
				"INSERT INTO location_theme (id, caption) VALUES ('3', 'Nature')",
				"INSERT INTO theme_location (id, location_id, theme_id) VALUES ('1', '8', '3')");
		// `currentApp` is set before the host starts, so the map and list load this app's
		// locations.
		Content.app().currentApp = Content.app().getDb().getAppWithId(1);
		LocatorTabHost h = host();
		h.getTabHost().setCurrentTab(h.getOrderForTab(12));
		CoverFlow themes = (CoverFlow) h.getCurrentActivity().findViewById(R.id.themeselect_gallery);
		// Choosing the first theme selects the map tab, which then shows one pin: the theme's
		// single location.
		themes.performItemClick(themes.getSelectedView(), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(h.getOrderForTab(1), h.getTabHost().getCurrentTab());
		assertEquals(1, MainMapViewTest.pins((MainMapView) h.getCurrentActivity()));

		h.getTabHost().setCurrentTab(h.getOrderForTab(2));
		ListView list = (ListView) h.getCurrentActivity().findViewById(R.id.locations_list_view);
		// The locations list then holds just that one location.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void anotherRegionRestartsTheMapWithItsOwnPins() {
		// `include_app_in_app` adds the region tab. The two apps have separate bounding boxes, and
		// each has one location.
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('1', 'include_app_in_app', '1')",
				"INSERT INTO app (id, name, lat1, lat2, long1, long2) VALUES ('1', 'Lund', '55.68', '55.73', '13.15', '13.23'), "
						+ "('2', 'Dalby', '55.65', '55.69', '13.32', '13.37')",
				"INSERT INTO location (id, caption, app_id, status_id, featured_location, latitude, longitude, desc, sub_heading) VALUES "
						+ "('7', 'Lund Cathedral', '1', '1', '0', '55.7047', '13.1935', '', ''), ('9', 'Dalby Church', '2', '1', '0', '55.6660', '13.3480', '', '')");
		Content.app().currentApp = Content.app().getDb().getAppWithId(1);
		LocatorTabHost h = host();
		h.getTabHost().setCurrentTab(h.getOrderForTab(1));
		shadowOf(Looper.getMainLooper()).idle();
		MainMapView map = (MainMapView) h.getCurrentActivity();
		// Before switching, the map shows only the current region's pin.
		assertEquals(1, MainMapViewTest.pins(map));

		h.getTabHost().setCurrentTab(h.getOrderForTab(13));
		ListView regions = (ListView) h.getCurrentActivity().findViewById(R.id.app_in_app_list_view);
		shadowOf(regions).populateItems();
		// Names descending: Lund, then Dalby.
		shadowOf(regions).performItemClick(1);
		// Choosing another region selects the map tab again, and the same map now shows one pin:
		// the new region's.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(h.getOrderForTab(1), h.getTabHost().getCurrentTab());
		assertEquals(1, MainMapViewTest.pins(map));
		MapView mv = (MapView) map.findViewById(R.id.mapview);
		// Dalby Church's position in E6 degrees (55.6660 × 1e6, 13.3480 × 1e6), turned into map
		// pixels.
		Point p = mv.getProjection().toPixels(new GeoPoint(55666000, 13348000), null);
		// A press and a release at the same point, 5 px above the pin's position and 50 ms apart,
		// act as a tap that opens the pin's dialog.
		mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		assertEquals("Dalby Church", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void nothingNearbyOnTheArTabLeadsBackToTheMap() {
		LocatorTabHost h = host();
		h.getTabHost().setCurrentTab(h.getOrderForTab(3));
		Location far = new Location(LocationManager.GPS_PROVIDER);
		// This fix is far outside the locations' area, so the AR tab finds nothing nearby and
		// shows its no-locations dialog.
		far.setLatitude(57.7);
		far.setLongitude(11.97);
		far.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) Content.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(far);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(h.getString(R.string.no_locations_title), shadowOf(alert).getTitle());
		// The dialog's positive button moves the host to the map tab.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(h.getOrderForTab(1), h.getTabHost().getCurrentTab());
	}

	/**
	 * The start buttons are found by tag inside `start_layout`.
	 */
	private static View withTag(StartPage start, String tag) {
		return start.findViewById(R.id.start_layout).findViewWithTag(tag);
	}
}
