/*
 * Shows the locator's main map: location, place, personal-track and waypoint overlays, the user's
 * saved spots, a compass, and optional directions to a chosen target. onCreate builds the map and
 * disables it, then StartUpTask frames the map, registers a reposition receiver, builds the track
 * overlays off the UI thread and, on completion, adds the location overlays, clears the starting
 * flag and runs resumeActions. State shared with other screens lives on the AppStatics application
 * object, chiefly themeId, mapWantsToReset, currentApp and the three directions ids. A repeating
 * zoomChecker shows or hides the place and track overlays by zoom level. Directions are fetched on
 * a plain thread and drawn back on the UI thread.
 */
package com.pritedex.locator.mainmap;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.LayTrackView;
import com.pritedex.locator.LocateTargetView;
import com.pritedex.locator.MalvaLocationManager;
import com.pritedex.locator.R;
import com.pritedex.locator.ThemeSelectView;
import com.pritedex.locator.campaign.CampaignView;
import com.pritedex.locator.db.DBAddress;
import com.pritedex.locator.db.DBCampaign;
import com.pritedex.locator.db.DBLocation;
import com.pritedex.locator.db.DBLocationTheme;
import com.pritedex.locator.db.DBMyLocation;
import com.pritedex.locator.db.DBMyTrack;
import com.pritedex.locator.db.DBWaypoint;
import com.pritedex.locator.detailview.LocationDetailView;
import com.pritedex.locator.mainmap.navigate.GDirectionsParser;
import com.pritedex.locator.mainmap.navigate.GeopointsOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Also listens for gestures; only a long press does anything, saving the pressed map point as a
 * user location.
 */
public class MainMapView extends MapActivity implements GestureDetector.OnGestureListener {

	private static final String TAG = MainMapView.class.getName();

	/**
	 * Delay in milliseconds between runs of zoomChecker, so the zoom level is checked twice a
	 * second while the activity is resumed.
	 */
	public static final int zoomCheckingDelay = 500;

	/* This is the Map View which displays the map */
	private MapView map_view;
	/* This is the controller associated with the map view */
	private MapController mc;
	/* This is the overlay that shows the current position on the map */
	private MyLocationOverlay me = null;
	/* This is the overlay that shows user's places saved i.e. "I park here !" */
	private MyLocationsOverlay my_locations_ol;
	/**
	 * Marker for the current directions target; resetDirections and showDirections take it off the
	 * map, and showDirections replaces it.
	 */
	LocationsOverlay directionLocationOverlay;
	/**
	 * Line overlays for personal tracks and for waypoints with GPX data. They are filled in
	 * StartUpTask and rebuilt in removeMyTrack, and are only on the map while the zoom level is at
	 * least 14.
	 */
	private ArrayList<GPXOverlay> gpxols = new ArrayList<GPXOverlay>();
	/**
	 * Start/end markers of personal tracks, kept in step with gpxols and shown or hidden with
	 * them.
	 */
	private ArrayList<MyTrackStartEndOverlay> gpxstartendols = new ArrayList<MyTrackStartEndOverlay>();

	/* This is the location manager used to get current position, and track it */
	private MalvaLocationManager locationManager = null;

	/* Overlays for points. Organized in arrays per location type */
	private PlacesOverlay places_overlay;
	/**
	 * Overlays for the active theme or campaign. Created in StartUpTask.onPostExecute, so
	 * setLocationTheme must not run before startup has finished.
	 */
	private ArrayList<LocationsOverlay> theme_overlays;
	/**
	 * One LocationsOverlay per location type, index N using the drawable location_point_N; built
	 * by setupLocationOverlays.
	 */
	private ArrayList<LocationsOverlay> overlays;
	public Collection<DBLocation> locations;
	/* this is an overlay to be able to drag points (for user places saved) */
	private ImageView dragImage;
	/**
	 * Runs zoomChecker on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Id of the app whose locations the overlays were built for; -1 until an overlay set is built.
	 * resumeActions compares it with currentApp to decide whether to rebuild.
	 */
	private int currentShowigAppId = -1;
	/**
	 * Id for the theme selection activity
	 */
	public static final int SELECT_THEME = 0;
	/**
	 * Rotation in degrees currently applied to the mini compass image, used as the start angle of
	 * the next animation.
	 */
	private float last_angle = 0.0f;

	/**
	 * Whether the theme reset box was visible when directions were opened, so resetDirections can
	 * show it again.
	 */
	private boolean wantsToShowThemeBox;

	/**
	 * This contains a BroadcastReceiver to respond to a broadcast message that
	 * effectively positions the map on a given lon/lat pair.
	 * <p>
	 * Broadcast this using:
	 * 
	 * <pre>
	 * Intent intent = new Intent(&quot;com.pritedex.locator.RepositionMapView&quot;);
	 * intent.putExtra(&quot;longitude&quot;, longitude_value);
	 * intent.putExtra(&quot;latitude&quot;, latitude_value);
	 * context.sendBroadcast(intent);
	 * </pre>
	 */
	private BroadcastReceiver rec = null;

	/**
	 * Variable added to stop unwanted resume actions before the startup of
	 * Activity is finished.
	 */
	private boolean starting = true;

	/**
	 * Theme shown on this screen, 0 for none and -1 for the current campaign; onPause copies a
	 * nonzero value to the application so resumeActions can reapply it.
	 */
	private int themeId;

	/* These properties are for the active navigation directions overlay */
	protected GeopointsOverlay gpo;
	/**
	 * Target of the directions being shown, chosen in showDirections from the directions ids on
	 * the application.
	 */
	private DBLocation directionsLocation = null;
	private ProgressBar progressbar;
	/**
	 * Length of the fetched route in metres, written by the directions thread before it posts to
	 * the UI thread.
	 */
	public int distance;
	/**
	 * Cleared by showDirections and resetDirections and set when the directions thread starts; the
	 * UI-thread runnable draws the route only while it is true, so a route arriving after a reset
	 * is dropped.
	 */
	private boolean showDirections;

	/**
	 * Re-posts itself after each run; removing pending callbacks first keeps one pending copy even
	 * if it was also posted elsewhere. onPause removes it and resumeActions posts it again.
	 */
	private Runnable zoomChecker = new Runnable() {
		public void run() {
			checkIfPlacesShouldBeDisplayed();
			handler.removeCallbacks(zoomChecker);
			handler.postDelayed(zoomChecker, zoomCheckingDelay);
		}
	};
	/**
	 * Address picked in showNavigationForAddress, read later by the start*Directions methods.
	 */
	private DBAddress address;

	/**
	 * Below zoom 14 the places and track overlays are removed; at 14 or more they are inserted at
	 * the front of the overlay list so they are drawn under the markers. The insert runs only when
	 * places_overlay is missing, so the track lists follow its presence. After the three index-0
	 * inserts the order is gpxols, gpxstartendols, places_overlay, then the rest.
	 */
	private void checkIfPlacesShouldBeDisplayed() {
		if (map_view.getZoomLevel() < 14) {
			map_view.getOverlays().remove(places_overlay);
			map_view.getOverlays().removeAll(gpxols);
			map_view.getOverlays().removeAll(gpxstartendols);
		} else {
			if (!map_view.getOverlays().contains(places_overlay)) {
				map_view.getOverlays().add(0, places_overlay);
				map_view.getOverlays().addAll(0, gpxstartendols);
				map_view.getOverlays().addAll(0, gpxols);
			}
		}
		map_view.invalidate();

	}

	/**
	 * A route is counted as displayed whenever any of the three directions ids on the application
	 * is nonzero.
	 */
	protected boolean isRouteDisplayed() {
		return (((AppStatics) getApplication()).directionsLocationId != 0
				 || ((AppStatics) getApplication()).directionsEventId != 0 
				 || ((AppStatics) getApplication()).directionsCampaignId != 0);
	}


	/**
	 * When the activity is created, the map view, its controller and the
	 * compass overlay are set up, and the map is disabled. The location
	 * overlays are then built in a {@link StartUpTask}, which enables the map
	 * when it is done.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// The theme selector is started before any map setup when the launching intent asks for
		// it; its result arrives later through onActivityResult.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_map_view);

		this.locationManager = ((AppStatics) getApplication()).getLocationManager();
		Intent intent = getIntent();

		if (intent.getBooleanExtra("startTheme", false))
			gotoThemeSelector(null);

		map_view = (MapView) findViewById(R.id.mapview);
		mc = map_view.getController();

		/* Setup the progressbar for when Maps starts up */
		progressbar = (ProgressBar) findViewById(R.id.nav_progress_bar);
		// Stays visible until StartUpTask.onPostExecute hides it.
		progressbar.setVisibility(View.VISIBLE);
		dragImage = (ImageView) findViewById(R.id.drag);

		// Below the multitouch feature check's API level the built-in zoom controls are always
		// enabled; above it they are shown only on devices without multitouch, where pinch zoom is
		// not available.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1) {
			boolean hasMultitouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

			if (hasMultitouch) {
				// If the device has multitouch capability, hide the built in
				// zoom controls in the MapView
				map_view.setBuiltInZoomControls(false);
			} else {
				// Otherwise enable the built in zoom controls in the MapView
				map_view.setBuiltInZoomControls(true);
			}
		} else {
			map_view.setBuiltInZoomControls(true);
		}

		// Both overlays are built here but added to the map only in StartUpTask.onPostExecute.
		this.my_locations_ol = new MyLocationsOverlay(getResources().getDrawable(R.drawable.egenpunkt), map_view, dragImage);
		this.me = new CustomCompassMyLocationOverlay(this, map_view, BitmapFactory.decodeResource(getResources(), R.drawable.compassmini));

		// A NoSuchFieldError from a missing id field is swallowed, so the screen starts without
		// touching the campaign button.
		try {
			View campaignButton = findViewById(R.id.campaign_btn);
			campaignButton.setVisibility(((AppStatics) getApplication()).getConfigWrapper().includeCampaign() ? View.VISIBLE : View.GONE);
		} catch (NoSuchFieldError e) {
		}
		
		// disable gui during startup
		map_view.setEnabled(false);
		// Stays disabled until StartUpTask.onPostExecute enables it after the overlays and
		// resumeActions are in place.
		map_view.setSatellite(false);

		new StartUpTask().execute(this);


	}

	/**
	 * Frames all stored locations: their coordinates are taken in microdegrees, the bounding box
	 * gives the span, and the box centre plus the configured start offsets gives the centre.
	 * Example: locations at latitudes 55.0 and 56.0 give 55000000 and 56000000, a latitude span of
	 * 1000000 and a centre of 55500000 plus start_latitude_offset.
	 */
	private void centerandzoommapview() {
		int minGeoLat = Integer.MAX_VALUE;
		int maxGeoLat = Integer.MIN_VALUE;
		int minGeoLong = Integer.MAX_VALUE;
		int maxGeoLong = Integer.MIN_VALUE;

		// With an empty list the bounds keep their extreme start values, and the span and centre
		// are computed from those.
		List<DBLocation> locs = ((AppStatics) getApplication()).getDb().getLocations();

		if (((AppStatics) getApplication()).currentApp != null)
			currentShowigAppId = ((AppStatics) getApplication()).currentApp.id;

		for (DBLocation li : locs) {
			int ui_lat = (int) (li.latitude * 1E6);
			int ui_long = (int) (li.longitude * 1E6);

			maxGeoLat = Math.max(ui_lat, maxGeoLat);
			minGeoLat = Math.min(ui_lat, minGeoLat);
			maxGeoLong = Math.max(ui_long, maxGeoLong);
			minGeoLong = Math.min(ui_long, minGeoLong);
		}

		map_view.getController().zoomToSpan(Math.abs(maxGeoLat - minGeoLat), Math.abs(maxGeoLong - minGeoLong));
		map_view.getController().setCenter(
				new GeoPoint((maxGeoLat + minGeoLat) / 2 + Integer.parseInt(this.getResources().getString(R.string.start_latitude_offset)),
						(maxGeoLong + minGeoLong) / 2 + Integer.parseInt(this.getResources().getString(R.string.start_longitude_offset))));

	}

	/**
	 * While starting is true the startup task has not finished, so the resume work is left to
	 * StartUpTask.onPostExecute, which calls resumeActions itself.
	 */
	public void onResume() {
		super.onResume();

		if (!starting)
			resumeActions();

		((AppStatics) getApplication()).trackGoogleAnalytic("GA_TRACKER_MAP");
	}

	/**
	 * Order matters: a pending reset clears the theme and directions first, then a stored theme is
	 * applied or the overlays are rebuilt for a changed app, and only then are pending directions
	 * shown, because showDirections hides the overlays that the earlier steps may have added.
	 */
	private void resumeActions() {
		if (((AppStatics) getApplication()).mapWantsToReset) {
			((AppStatics) getApplication()).themeId = 0;
			resetDirections(null);
			((AppStatics) getApplication()).mapWantsToReset = false;
			setToStartframe();
		}
		// themeId is set, if the map wants to display a special theme
		if (((AppStatics) getApplication()).themeId != 0) {
			// The application's themeId is cleared so the theme is applied once; onPause writes it
			// back if it is still shown.
			setLocationTheme(((AppStatics) getApplication()).themeId);
			((AppStatics) getApplication()).themeId = 0;
			
		} else if (((AppStatics) getApplication()).currentApp != null && this.currentShowigAppId != ((AppStatics) getApplication()).currentApp.id) {
			// The current app differs from the one the overlays were built for, so directions are
			// dropped and the overlays rebuilt from the database.
			resetDirections(null);
			setupLocationOverlays();
		}

		// The directions ids are set by other screens before this one resumes; showDirections
		// reads them to pick the target.
		if (((AppStatics) getApplication()).directionsLocationId > 0 || ((AppStatics) getApplication()).directionsEventId != 0
				|| ((AppStatics) getApplication()).directionsCampaignId != 0) {
			showDirections();
		}

		if (me != null) {
			me.enableCompass();
			me.enableMyLocation();
		}
		locationManager.start();
		// Restarts the periodic zoom check that onPause stopped.
		handler.postDelayed(zoomChecker, zoomCheckingDelay);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		((AppStatics) getApplication()).showSplash(this);

	}

	/**
	 * The receiver being unregistered is the one registered in StartUpTask.onPreExecute.
	 */
	public void onDestroy() {
		super.onDestroy();

		/* Clear out the overlay list */
		map_view.getOverlays().clear();
		/* Stop listening for reposition broadcasts */
		unregisterReceiver(rec);
		((AppStatics) getApplication()).delaySplash(this);
	}

	/**
	 * This function uses the given bearing and the most recent rotation stored
	 * in {@link #last_angle} to rotate the small compass image on the map.
	 * 
	 * @param bearing
	 */
	public void updateCompass(float bearing) {
		// The mini compass image is rotated by the negated bearing so it points against the
		// heading.
		ImageView iv = (ImageView) findViewById(R.id.compass_mini);

		float angle = -bearing;

		// No animation runs when the angle equals the last stored one.
		if (last_angle != angle) {
			// Rotates about the image centre from the last angle to the new one over 50 ms.
			// Example: going from 0 to bearing 90 animates from 0 to -90 degrees, and -90 becomes
			// the start of the next turn.
			RotateAnimation rotateAnimation = new RotateAnimation(last_angle, angle, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setInterpolator(new LinearInterpolator());
			rotateAnimation.setDuration(50);
			// Keeps the end rotation after the animation, so the image stays at last_angle between
			// updates.
			rotateAnimation.setFillAfter(true);

			iv.startAnimation(rotateAnimation);
			last_angle = angle;
		}
	}

	/**
	 * Keeps the currently shown theme so it can be restored on resume, and
	 * stops the zoom checker, the compass, the location overlay and the
	 * location manager.
	 */
	public void onPause() {
		super.onPause();

		// A shown theme is parked on the application so resumeActions can reapply it.
		if (themeId != 0) {
		  ((AppStatics)getApplication()).themeId = themeId;
		}
		handler.removeCallbacks(zoomChecker);
		me.disableCompass();
		me.disableMyLocation();
		locationManager.stop();
	}

	/**
	 * This hides the bubble that a user has clicked on, and then loads and
	 * displays a new activity with details about the location clicked upon.
	 * 
	 * @param v
	 *            A View whose tag holds the LocationsOverlay of the bubble
	 */
	public void showDetailsForLocation(View v) {
		// The button's tag holds the overlay whose bubble was tapped; the tag is cleared after the
		// bubble is dismissed.
		LocationsOverlay ol = (LocationsOverlay) v.getTag();
		int loc_id = ol.bubble_location_id;

		ol.bubble.dismiss();
		v.setTag(null);

		Intent intent = new Intent(this, LocationDetailView.class);
		intent.putExtra("location_id", loc_id);

		startActivity(intent);
	}

	/**
	 * This hides the bubble and starts directions to the selected address.
	 * When more than one kind of directions is configured, the user picks one
	 * from a list.
	 * 
	 * @param v
	 *            A View whose tag holds the LocationsOverlay of the bubble
	 */
	public void showNavigationForAddress(View v) {
		LocationsOverlay ol = (LocationsOverlay) v.getTag();
		int loc_id = ol.bubble_location_id;

		ol.bubble.dismiss();
		v.setTag(null);

		// Kept in a field because the directions starters, including the one run from the dialog,
		// read it later.
		address = ((AppStatics) getApplication()).getDb().getAddressWithId(loc_id);

		boolean inApp = ((AppStatics) getApplication()).getConfigWrapper().includeDirections();
		boolean inMaps = ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsMaps();
		boolean inPlanner = ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsPlanner();
		boolean inNavigater = ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsNavigater();

		// Counts the enabled direction kinds. With two or more the user gets a list; with exactly
		// one it starts directly; with none nothing happens.
		if ((inApp ? 1 : 0) + (inMaps ? 1 : 0) + (inPlanner ? 1 : 0) + (inNavigater ? 1 : 0) > 1) {

			ArrayList<String> list = new ArrayList<String>();

			// The campaign entry is always first, followed by one entry per enabled direction
			// kind.
			list.add(this.getResources().getString(R.string.show_campaign));
			if (inApp)
				list.add(this.getResources().getString(R.string.show_the_way_map));
			if (inMaps)
				list.add(this.getResources().getString(R.string.show_the_way_google_maps));
			if (inPlanner)
				list.add(this.getResources().getString(R.string.show_the_way_planer));
			if (inNavigater)
				list.add(this.getResources().getString(R.string.show_the_way_navigater));

			final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getResources().getString(R.string.show_the_way_title));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();

					// The choice is identified by comparing the item text with each resource
					// string in order, so the first matching branch wins if two strings are equal.
					if (items[item].equals(MainMapView.this.getResources().getString(R.string.show_campaign))) {
						navigateToCampaign(null);
					} else if (items[item].equals(MainMapView.this.getResources().getString(R.string.show_the_way_map))) {
						startInAppDirections();
					} else if (items[item].equals(MainMapView.this.getResources().getString(R.string.show_the_way_google_maps))) {
						startInMapsDirections();
					} else if (items[item].equals(MainMapView.this.getResources().getString(R.string.show_the_way_planer))) {
						startInPlannerDirections();
					} else if (items[item].equals(MainMapView.this.getResources().getString(R.string.show_the_way_navigater))) {
						startInNavigatorDirections();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		} else if (inApp) {
			startInAppDirections();
		} else if (inMaps) {
			startInMapsDirections();
		} else if (inPlanner) {
			startInPlannerDirections();
		} else if (inNavigater) {
			startInNavigatorDirections();
		}
	}

	/**
	 * Both alert helpers end by calling resetDirections when OK is pressed.
	 */
	protected void showNoRouteToPositionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.no_route_alert_message));
		builder.setTitle(this.getResources().getString(R.string.no_route_alert_title));
		builder.setPositiveButton(this.getResources().getString(R.string.OK_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				resetDirections(null);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void showNoGPSDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.no_position_alert_message));
		builder.setTitle(this.getResources().getString(R.string.no_position_alert_title));
		builder.setPositiveButton(this.getResources().getString(R.string.OK_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				resetDirections(null);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showDirections() {

		// Clears the draw flag, then removes every overlay except the location and gesture
		// overlays and the track lines, so only the target and the route remain among the markers.
		showDirections = false;
		map_view.getOverlays().remove(directionLocationOverlay);
		map_view.getOverlays().remove(gpo);
		map_view.getOverlays().removeAll(overlays);
		map_view.getOverlays().removeAll(theme_overlays);
		map_view.getOverlays().remove(my_locations_ol);
		map_view.getOverlays().remove(places_overlay);

		findViewById(R.id.theme).setVisibility(View.GONE);
		findViewById(R.id.mark_btn).setVisibility(View.GONE);
		findViewById(R.id.new_track_btn).setVisibility(View.GONE);
		findViewById(R.id.campaign_btn).setVisibility(View.GONE);
		try {
			findViewById(R.id.center_btn).setVisibility(View.GONE);
		} catch (NoSuchFieldError e) {
			e.printStackTrace();
		}

		// Remembers the theme box visibility before hiding it, for resetDirections.
		wantsToShowThemeBox = (findViewById(R.id.mainmap_theme_reset_box).getVisibility() == View.VISIBLE);
		findViewById(R.id.mainmap_theme_reset_box).setVisibility(View.GONE);
		findViewById(R.id.mainmap_directions_reset_box).setVisibility(View.VISIBLE);

		try {
			findViewById(R.id.ul_button).setVisibility(View.VISIBLE);
		} catch (NoSuchFieldError e) {
			e.printStackTrace();
		}

		progressbar.setEnabled(true);
		progressbar.setVisibility(View.VISIBLE);

		// The target comes from the first nonzero id in this order: location, event, campaign
		// address. For a campaign address the caption is the current campaign name, or empty when
		// none is running.
		if (((AppStatics) getApplication()).directionsLocationId != 0) {
			directionsLocation = ((AppStatics) getApplication()).getDb().getLocationWithId(((AppStatics) getApplication()).directionsLocationId);
		} else if (((AppStatics) getApplication()).directionsEventId != 0) {
			directionsLocation = ((AppStatics) getApplication()).getDb().getDBLocationFromEvent(
					((AppStatics) getApplication()).getDb().getEventWithId(((AppStatics) getApplication()).directionsEventId));
		} else if (((AppStatics) getApplication()).directionsCampaignId != 0) {
			directionsLocation = ((AppStatics) getApplication()).getDb().getAddressWithId(((AppStatics) getApplication()).directionsCampaignId);

			DBCampaign campaign = ((AppStatics) getApplication()).getDb().getCurrentCampaign(new Date(), ((AppStatics) getApplication()).currentApp.id);
			if (campaign != null) {
				directionsLocation.caption = campaign.name;
			} else {
				directionsLocation.caption = "";
			}
		}

		// The bus stop text is shown only for a non-empty value; resetDirections hides it again.
		if (directionsLocation.bus_stop != null && !directionsLocation.bus_stop.equals("")) {
			TextView tv = (TextView) findViewById(R.id.bus_stop);
			tv.setText(directionsLocation.bus_stop);
			tv.setVisibility(View.VISIBLE);
		}

		// The target's own image is used as its marker when it has one, otherwise the type-0
		// location icon.
		if (directionsLocation.main_image == null)
			directionLocationOverlay = new LocationsOverlay(getResources().getDrawable(R.drawable.location_point_0), map_view, directionsLocation, this);
		else
			directionLocationOverlay = new LocationsOverlay(directionsLocation.main_image, map_view, directionsLocation, this);

		map_view.getOverlays().add(directionLocationOverlay);

		// The network fetch runs on a separate thread; every map or view change it makes is posted
		// back with runOnUiThread.
		new Thread() {
			private List<GeoPoint> overview;

			public void run() {
				showDirections = true;

				// Without any known position no route can be requested, and the no-GPS dialog is
				// shown instead.
				final Location curLoc = locationManager.getAnyLocation();
				if (curLoc != null) {
					String url = GDirectionsParser.getUrl(curLoc.getLatitude(), curLoc.getLongitude(), directionsLocation.latitude,
							directionsLocation.longitude);

					URL myURL;
					HttpURLConnection conn = null;
					try {
						myURL = new URL(url);
						conn = (HttpURLConnection) myURL.openConnection();

						InputStream is = conn.getInputStream();
						BufferedReader in = new BufferedReader(new InputStreamReader(is));
						// The whole response is joined into one string, with line breaks dropped,
						// before parsing.
						String json = "";
						String inputLine;
						while ((inputLine = in.readLine()) != null) {
							json += inputLine;
						}

						// A null overview means no route was found, which leads to the no-route
						// dialog.
						overview = GDirectionsParser.getOverview(json);

						if (overview != null) {

							final GeopointsOverlay go = new GeopointsOverlay(overview, map_view);
							// The distance is summed on this thread, before posting, so the UI
							// runnable reads a finished value.
							calcDistance();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Skips drawing if directions were reset after this thread
									// started.
									if (showDirections) {
										gpo = go;

										map_view.getOverlays().add(gpo);
										centerAndZoomMapview();
										map_view.invalidate();

										progressbar.setVisibility(View.INVISIBLE);
										progressbar.setEnabled(false);

										boolean includeDirectionsDistance = ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsDistance();
										try {
											if (includeDirectionsDistance) {
												TextView distanceText = (TextView) findViewById(R.id.mainmap_directions_distance);

												// The distance is in metres and is shown in
												// kilometres, or converted to nautical miles when
												// configured. Example: 12345 m is 12.345 km, shown
												// as "12" because values above 10 get no decimals;
												// in nautical miles it is about 6.666, shown as
												// "6.7".
												float dist = distance / 1000f;
												boolean showInMeters = dist < 0;

												if (((AppStatics) getApplication()).getConfigWrapper().useNauticalMiles()) {
													showInMeters = false;
													// kilometres to nautical miles
													dist = (float) (dist * 0.5399568);
												}

												String distanceString;
												if (showInMeters) {
													distanceString = distance + " m";
												} else {
													DecimalFormat df;
													if (dist > 10)
														df = new DecimalFormat("0");
													else
														df = new DecimalFormat("0.0");
													distanceString = df.format(dist) + " " + getApplicationContext().getResources().getString(R.string.distance_unit);
												}
												distanceText.setText(distanceString);
												distanceText.setVisibility(View.VISIBLE);
											}
										} catch (NoSuchFieldError e) {
										}
									}
								}
							});
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									resetDirections(null);
									showNoRouteToPositionDialog();
								}
							});
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						// Without an answer there is no route, so directions are reset and the
						// no-route dialog is shown.
						e.printStackTrace();
						// Without an answer there is no route either.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								resetDirections(null);
								showNoRouteToPositionDialog();
							}
						});
					} finally {
						// The connection is closed whether the fetch succeeded or failed.
						if (conn != null)
							conn.disconnect();
					}
				} else {
					MainMapView.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							resetDirections(null);
							showNoGPSDialog();
						}
					});
				}
			}

			// Fits the map to the route's bounding box and animates to its centre. Example: points
			// at latitudes 55000000 and 55200000 microdegrees give a span of 200000 and a centre
			// of 55100000.
			private void centerAndZoomMapview() {
				int minGeoLat = Integer.MAX_VALUE;
				int maxGeoLat = Integer.MIN_VALUE;
				int minGeoLong = Integer.MAX_VALUE;
				int maxGeoLong = Integer.MIN_VALUE;

				for (GeoPoint point : this.overview) {
					int ui_lat = point.getLatitudeE6();
					int ui_long = point.getLongitudeE6();

					maxGeoLat = Math.max(ui_lat, maxGeoLat);
					minGeoLat = Math.min(ui_lat, minGeoLat);
					maxGeoLong = Math.max(ui_long, maxGeoLong);
					minGeoLong = Math.min(ui_long, minGeoLong);
				}

				map_view.getController().zoomToSpan(Math.abs(maxGeoLat - minGeoLat), Math.abs(maxGeoLong - minGeoLong));
				map_view.getController().animateTo(new GeoPoint((maxGeoLat + minGeoLat) / 2, (maxGeoLong + minGeoLong) / 2));

			}

			// Sums the straight-line distances between consecutive route points using
			// Location.distanceTo. The compound assignment truncates the running total to whole
			// metres at each step, for example 0 + 120.7 becomes 120. With fewer than two points
			// the total stays 0.
			private void calcDistance() {
				int count = this.overview.size();
				distance = 0;

				for (int i = 0; i < count - 1; i++) {
					GeoPoint from = this.overview.get(i);
					Location f = new Location("DUMMY1");
					f.setLatitude(from.getLatitudeE6() * 1E-6);
					f.setLongitude(from.getLongitudeE6() * 1E-6);

					GeoPoint to = this.overview.get(i + 1);
					Location t = new Location("DUMMY2");
					t.setLatitude(to.getLatitudeE6() * 1E-6);
					t.setLongitude(to.getLongitudeE6() * 1E-6);
					distance += f.distanceTo(t);

				}

			}
		}.start();

	}

	/**
	 * Returns the screen to its normal state: buttons are restored, the directions ids are cleared
	 * so resumeActions will not reopen the route, and the route and target overlays are removed.
	 * The campaign button is shown only when a campaign is current for the current app.
	 */
	public void resetDirections(View v) {
		showDirections = false;
		findViewById(R.id.theme).setVisibility(View.VISIBLE);
		findViewById(R.id.mark_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.new_track_btn).setVisibility(View.VISIBLE);
		try {
			findViewById(R.id.mainmap_directions_distance).setVisibility(View.GONE);
		} catch (NoSuchFieldError e) {
		}

		if (((AppStatics) getApplication()).currentApp != null
				&& ((AppStatics) getApplication()).getDb().getCurrentCampaign(new Date(), ((AppStatics) getApplication()).currentApp.id) != null)
			findViewById(R.id.campaign_btn).setVisibility(View.VISIBLE);
		try {
			findViewById(R.id.center_btn).setVisibility(View.VISIBLE);
		} catch (NoSuchFieldError e) {
		}

		if (this.wantsToShowThemeBox)
			findViewById(R.id.mainmap_theme_reset_box).setVisibility(View.VISIBLE);
		findViewById(R.id.mainmap_directions_reset_box).setVisibility(View.GONE);
		try {
			findViewById(R.id.ul_button).setVisibility(View.GONE);
		} catch (NoSuchFieldError e) {
		}
		findViewById(R.id.bus_stop).setVisibility(View.GONE);

		((AppStatics) getApplication()).directionsLocationId = 0;
		((AppStatics) getApplication()).directionsEventId = 0;
		((AppStatics) getApplication()).directionsCampaignId = 0;
		progressbar.setVisibility(View.INVISIBLE);
		progressbar.setEnabled(false);
		TextView tv = (TextView) findViewById(R.id.bus_stop);
		tv.setVisibility(View.GONE);
		map_view.getOverlays().remove(directionLocationOverlay);
		map_view.getOverlays().remove(gpo);

		// Each overlay is removed and then added again, which avoids duplicates and puts it back
		// at the end of the overlay list.
		map_view.getOverlays().remove(my_locations_ol);
		map_view.getOverlays().add(my_locations_ol);
		map_view.getOverlays().removeAll(overlays);
		map_view.getOverlays().addAll(overlays);
		map_view.invalidate();
		// Also drops any active theme, so the plain location overlays remain.
		theme_reset_clicked(null);
	}

	/**
	 * Feature for switching between Map and Satellite View from the map screen.
	 * 
	 * @param v
	 */
	public void switchMapMode(View v) {
		// The button label and icon always name the mode that a tap would switch to, not the mode
		// being shown.
		if (map_view.isSatellite()) {
			map_view.setSatellite(false);
			((Button) v).setText(getResources().getString(R.string.main_map_btn_satellite));
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.gpssatbt), null, null);
		} else {
			map_view.setSatellite(true);
			((Button) v).setText(getResources().getString(R.string.main_map_btn_map));
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.gpskartabt), null, null);
		}
	}

	/**
	 * The chosen theme comes back through onActivityResult under SELECT_THEME.
	 */
	public void gotoThemeSelector(View v) {
		Intent intent = new Intent(this, ThemeSelectView.class);
		MainMapView.this.startActivityForResult(intent, SELECT_THEME);
	}

	public void gotoUL(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.goto_UL_url)));
		startActivity(browserIntent);
	}

	/**
	 * Recording a track needs GPS on; otherwise the user is offered the location settings.
	 */
	public void layTrack(View v) {
		if (this.locationManager.isGPSOn()) {
			Intent intent = new Intent(this, LayTrackView.class);
			startActivity(intent);
		} else {
			showGPSDisabledAlertToUser();
		}
	}

	public void centerMap(View v) {

		// Uses the location overlay's last fix rather than the location manager.
		GeoPoint current_location = me.getMyLocation();
		if (current_location != null) {
			map_view.getController().animateTo(current_location);
		} else {
			Toast.makeText(this, getString(R.string.main_map_view_center_no_position), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * After the hiding the bubble provided by the clicked PlacesOverlay, start
	 * an intent to navigate to that location using the GPS (if available)
	 * 
	 * @param v
	 */
	public void findPlace(View v) {
		// Needs both a known position and GPS on. With no position a toast is shown, even if GPS
		// is off; with a position but GPS off, the settings dialog opens.
		Location current_location = this.locationManager.getAnyLocation();

		if ((current_location != null) && this.locationManager.isGPSOn()) {
			PlacesOverlay ol = (PlacesOverlay) v.getTag();
			DBWaypoint waypoint = ol.waypoint;

			ol.bubble.dismiss();
			v.setTag(null);

			Intent intent = new Intent(this, LocateTargetView.class);
			intent.putExtra("longitude", waypoint.longitude);
			intent.putExtra("latitude", waypoint.latitude);

			startActivity(intent);
		} else if (current_location == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
		} else {
			showGPSDisabledAlertToUser();
		}
	}

	private void showGPSDisabledAlertToUser() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must choose Yes, which opens the system location settings,
		// or Cancel.
		alertDialogBuilder.setMessage(getString(R.string.alert_gps_disabled)).setTitle(getString(R.string.alert_gps_disabled_title))
				.setCancelable(false).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(callGPSSettingIntent);
					}
				});
		alertDialogBuilder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Shows the theme chosen in the theme selector.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any existing theme is reset before the chosen one is applied; a missing extra gives
		// theme 0, which draws no theme.
		if (requestCode == SELECT_THEME) {
			if (resultCode == RESULT_OK) {
				this.theme_reset_clicked(null);
				setLocationTheme(data.getIntExtra("THEME_SELECTED", 0));
			}
		}
	}

	/**
	 * A found theme replaces the plain location overlays with themed ones and builds a themed
	 * places overlay. Theme id -1 shows the current campaign's addresses instead. Any other id
	 * only records themeId.
	 */
	private void setLocationTheme(int theme_id) {
		themeId = theme_id;
		((AppStatics) getApplication()).themeId = 0;
		TextView t = (TextView) findViewById(R.id.mainmap_theme_caption);

		DBLocationTheme theme = ((AppStatics) getApplication()).getDb().getLocationTheme(theme_id);
		if (theme != null) {
			t.setText(theme.caption);
			findViewById(R.id.mainmap_theme_reset_box).setVisibility(View.VISIBLE);

			map_view.getOverlays().removeAll(overlays);
			map_view.getOverlays().removeAll(theme_overlays);
			theme_overlays.clear();

			int index = 0;
			while (index < overlays.size()) {
				// Builds one themed overlay per location type index, stopping at the number of
				// plain overlays or at the first index with no location_point drawable, whichever
				// comes first.
				ArrayList<DBLocation> locations = ((AppStatics) getApplication()).getDb().getLocationsWithType(index, theme);
				if (((AppStatics) getApplication()).currentApp != null)
					currentShowigAppId = ((AppStatics) getApplication()).currentApp.id;
				int resourceId = this.getResources().getIdentifier("drawable/location_point_" + (index), null, this.getPackageName());
				try {
					Drawable pointIcon = this.getResources().getDrawable(resourceId);
					LocationsOverlay ol = new LocationsOverlay(pointIcon, map_view, locations);
					theme_overlays.add(ol);
					// getIdentifier returns 0 for a missing drawable and getDrawable(0) throws
					// NotFoundException, which ends the loop.
					index++;
				} catch (Resources.NotFoundException e) {
					// No drawable for this index: all icons have been found,
					// so the loop ends.
					break;
				}
			}
			map_view.getOverlays().addAll(theme_overlays);
			map_view.getOverlays().remove(places_overlay);

			// The new places overlay is not added here; the zoom checker inserts it on its next
			// run once the zoom level is 14 or more.
			places_overlay = new PlacesOverlay((BitmapDrawable) this.getResources().getDrawable(R.drawable.punkt), map_view, ((AppStatics) getApplication()).getDb().getPlaces(theme));
		} else if (theme_id == -1) {
			// The campaign branch reads currentApp.id and the campaign's name and id.
			DBCampaign campaign = ((AppStatics) getApplication()).getDb().getCurrentCampaign(new Date(), ((AppStatics) getApplication()).currentApp.id);
			t.setText(campaign.name);
			findViewById(R.id.mainmap_theme_reset_box).setVisibility(View.VISIBLE);

			map_view.getOverlays().removeAll(this.overlays);
			map_view.getOverlays().removeAll(theme_overlays);
			theme_overlays.clear();

			ArrayList<DBAddress> addresses = ((AppStatics) getApplication()).getDb().getAddressForCampaign(campaign.id);
			ArrayList<DBLocation> locations = new ArrayList<DBLocation>();
			// Each campaign address is labelled with the campaign name and shown as a location.
			for (DBAddress a : addresses) {
				a.caption = campaign.name;
				locations.add(a);
			}

			if (((AppStatics) getApplication()).currentApp != null)
				this.currentShowigAppId = ((AppStatics) getApplication()).currentApp.id;

			if (campaign.icon != null) {
				LocationsOverlay ol = new LocationsOverlay(campaign.icon, map_view, locations, false);
				theme_overlays.add(ol);
			} else {
				LocationsOverlay ol = new LocationsOverlay(this.getResources().getDrawable(R.drawable.location_point_3), map_view, locations, false);
				theme_overlays.add(ol);
			}

			map_view.getOverlays().addAll(theme_overlays);
			// places_overlay is removed but kept, so the zoom checker adds it back at zoom 14 or
			// more.
			map_view.getOverlays().remove(places_overlay);
		}
	}

	/**
	 * Clears the theme, brings back the plain location overlays if any are missing, and swaps in
	 * an unthemed places overlay, which the zoom checker adds when the zoom allows.
	 */
	public void theme_reset_clicked(View v) {
		themeId = 0;
		findViewById(R.id.mainmap_theme_reset_box).setVisibility(View.GONE);

		map_view.getOverlays().removeAll(theme_overlays);
		if (!map_view.getOverlays().containsAll(this.overlays)) {
			map_view.getOverlays().addAll(this.overlays);
		}
		map_view.getOverlays().remove(places_overlay);
		places_overlay = new PlacesOverlay(this.getResources().getDrawable(R.drawable.punkt), map_view);

		map_view.invalidate();
	}

	public void mark_this_spot(View v) {
		// Uses any known position; the GPS-on state is not checked here.
		Location current_location = this.locationManager.getAnyLocation();
		if (current_location != null) {
			saveThisLocation(current_location);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks for a caption, prefilled with the current date and time and selected so typing replaces
	 * it. On Save the location is stored and the saved-locations overlay is replaced by a newly
	 * built one; Cancel stores nothing.
	 */
	private void saveThisLocation(final Location current_location) {
		final EditText input = new EditText(this);
		Date now = new Date();
		input.setText(SimpleDateFormat.getDateTimeInstance().format(now));
		input.selectAll();

		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.save_my_location)).setView(input)
				.setPositiveButton(getResources().getString(R.string.save_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();

						DBMyLocation my_location = new DBMyLocation();
						my_location.caption = value.toString();
						my_location.latitude = current_location.getLatitude();
						my_location.longitude = current_location.getLongitude();
						((AppStatics) getApplication()).getDb().saveMyLocation(my_location);

						map_view.getOverlays().remove(my_locations_ol);
						my_locations_ol = new MyLocationsOverlay(getResources().getDrawable(R.drawable.egenpunkt), map_view,
								MainMapView.this.dragImage);
						map_view.getOverlays().add(my_locations_ol);
						map_view.invalidate();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				}).show();
	}

	/**
	 * Dismisses the bubble before asking; on OK the location is deleted and the saved-locations
	 * overlay is replaced by a newly built one.
	 */
	public void removeMyLocation(View v) {
		final MyLocationsOverlay ol = (MyLocationsOverlay) v.getTag();
		final DBMyLocation my_loc = ol.bubble_location;

		ol.bubble.dismiss();
		v.setTag(null);

		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.delete_my_location))
				.setPositiveButton(getResources().getString(R.string.OK_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((AppStatics) getApplication()).getDb().deleteMyLocation(my_loc);

						map_view.getOverlays().remove(my_locations_ol);
						my_locations_ol = new MyLocationsOverlay(getResources().getDrawable(R.drawable.egenpunkt), map_view,
								MainMapView.this.dragImage);
						map_view.getOverlays().add(my_locations_ol);
						map_view.invalidate();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				}).show();
	}

	/**
	 * The dialog is shown and the bubble dismissed right away; on OK the caption is changed on the
	 * same object and written to the database.
	 */
	public void renameMyLocation(View v) {
		final MyLocationsOverlay ol = (MyLocationsOverlay) v.getTag();
		final DBMyLocation my_loc = ol.bubble_location;
		final EditText input = new EditText(this);
		input.setText(my_loc.caption);
		input.selectAll();
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.new_name_my_location)).setView(input)
				.setPositiveButton(getResources().getString(R.string.OK_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();
						my_loc.caption = value.toString();
						((AppStatics) getApplication()).getDb().updateMyLocation(my_loc);
					}
				}).setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				}).show();
		ol.bubble.dismiss();
		v.setTag(null);
	}

	public void findMyLocation(View v) {
		Location current_location = this.locationManager.getAnyLocation();

		// Unlike findPlace, GPS off is checked before a missing position, so with GPS off the
		// settings dialog opens even when no position is known.
		if ((current_location != null) && this.locationManager.isGPSOn()) {
			MyLocationsOverlay ol = (MyLocationsOverlay) v.getTag();
			DBMyLocation my_loc = ol.bubble_location;

			Intent intent = new Intent(this, LocateTargetView.class);
			intent.putExtra("longitude", my_loc.longitude);
			intent.putExtra("latitude", my_loc.latitude);

			startActivity(intent);

			ol.bubble.dismiss();
			v.setTag(null);
		} else if (!this.locationManager.isGPSOn()) {
			showGPSDisabledAlertToUser();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After confirmation the track is deleted and both track overlay lists are rebuilt from the
	 * database, the same way StartUpTask builds them.
	 */
	public void removeMyTrack(View v) {
		final MyTrackStartEndOverlay ol = (MyTrackStartEndOverlay) v.getTag();
		final DBMyTrack my_track = ol.track;

		ol.bubble.dismiss();
		v.setTag(null);

		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.delete_my_track))
				.setPositiveButton(getResources().getString(R.string.OK_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((AppStatics) getApplication()).getDb().deleteMyTrack(my_track);
						map_view.getOverlays().removeAll(gpxstartendols);
						map_view.getOverlays().removeAll(gpxols);
						gpxstartendols.clear();
						gpxols.clear();

						ArrayList<DBMyTrack> tracks = ((AppStatics) getApplication()).getDb().getMyTracks();

						for (DBMyTrack t : tracks) {
							GPXOverlay ol = new GPXOverlay(t, map_view);
							ol.setStyle(GPXOverlay.STYLE.PERSONAL_TRACK);
							gpxols.add(ol);

							MyTrackStartEndOverlay startendol = new MyTrackStartEndOverlay(getResources().getDrawable(R.drawable.egenpunkt), t, map_view);
							gpxstartendols.add(startendol);
						}

						ArrayList<DBWaypoint> wps = ((AppStatics) getApplication()).getDb().getWaypointsWithGPX();

						for (DBWaypoint w : wps) {
							GPXOverlay ol = new GPXOverlay(w, map_view);
							gpxols.add(ol);
						}

						// Added at the end of the list regardless of zoom; below zoom 14 the zoom
						// checker removes them on its next run.
						map_view.getOverlays().addAll(gpxols);
						map_view.getOverlays().addAll(gpxstartendols);
					}
				}).setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				}).show();
	}

	public void renameMyTrack(View v) {
		final MyTrackStartEndOverlay ol = (MyTrackStartEndOverlay) v.getTag();
		final DBMyTrack my_track = ol.track;
		final EditText input = new EditText(this);
		input.setText(my_track.caption);
		input.selectAll();
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.new_name_my_track)).setView(input)
				.setPositiveButton(getResources().getString(R.string.OK_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();
						my_track.caption = value.toString();
						((AppStatics) getApplication()).getDb().updateMyTrack(my_track);
					}
				}).setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				}).show();
		ol.bubble.dismiss();
		v.setTag(null);
	}

	/**
	 * Guides the user to the track's start point, with the same checks and order as
	 * findMyLocation.
	 */
	public void findMyTrack(View v) {
		Location current_location = this.locationManager.getAnyLocation();

		if ((current_location != null) && this.locationManager.isGPSOn()) {
			MyTrackStartEndOverlay ol = (MyTrackStartEndOverlay) v.getTag();
			DBMyTrack my_track = ol.track;

			Intent intent = new Intent(this, LocateTargetView.class);
			intent.putExtra("longitude", my_track.startLong);
			intent.putExtra("latitude", my_track.startLat);

			startActivity(intent);

			ol.bubble.dismiss();
			v.setTag(null);
		} else if (!this.locationManager.isGPSOn()) {
			showGPSDisabledAlertToUser();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returning false from these callbacks leaves the touch events unconsumed for the map.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Converts the press position to map coordinates and offers to save it. Example: a point with
	 * latitude 55676000 microdegrees becomes 55.676.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();

		GeoPoint pt = map_view.getProjection().fromPixels(x, y);

		double newlat = pt.getLatitudeE6() / 1E6;
		double newlon = pt.getLongitudeE6() / 1E6;

		Location l = new Location("TAPPED");
		l.setLongitude(newlon);
		l.setLatitude(newlat);

		saveThisLocation(l);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * CLEAR_TOP reuses an existing campaign screen in the task rather than stacking a new one.
	 */
	public void navigateToCampaign(View v) {
		Intent intent = new Intent(this, CampaignView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Marks the address as a campaign target and clears the other two ids, so showDirections takes
	 * its address branch. Does nothing when no address was picked.
	 */
	private void startInAppDirections() {

		if (address != null) {

			((AppStatics) getApplication()).directionsCampaignId = address.id;
			((AppStatics) getApplication()).directionsEventId = 0;
			((AppStatics) getApplication()).directionsLocationId = 0;

			showDirections();
		}

	}

	/**
	 * Opens Google Maps directions from the current location to the selected address.
	 */
	private void startInMapsDirections() {

		Location here = this.locationManager.getAnyLocation();
		if (here == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
			return;
		}

		// The start and destination are passed as latitude,longitude pairs in decimal degrees.
		String mapsUrl = "http://maps.google.com/maps?saddr=" + here.getLatitude() + "," + here.getLongitude() + "&daddr=" + address.latitude + "," + address.longitude
				+ "&dirflg=r";

		Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl));
		startActivity(mapsIntent);
	}
	
	/**
	 * Fills the configured planner URL template: the coordinate placeholders get microdegree
	 * integers and the name placeholder gets the address's city. Example: latitude 55.676 becomes
	 * 55676000.
	 */
	private void startInPlannerDirections() {
		
		Location here = this.locationManager.getAnyLocation();
		if (here == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
			return;
		}
		
		String plannerUrl = ((AppStatics) getApplication()).planner_url;
		Log.d("HERE", String.valueOf(here.getLatitude()));
		
		plannerUrl = plannerUrl.replace("{Dest_Lat}", String.valueOf( (int) ( address.latitude * 1e6 )) );
		plannerUrl = plannerUrl.replace("{Dest_Long}", String.valueOf( (int) ( address.longitude * 1e6 )) );
		plannerUrl = plannerUrl.replace("{Start_Lat}", String.valueOf( (int) ( here.getLatitude() * 1e6 )) );
		plannerUrl = plannerUrl.replace("{Start_Long}", String.valueOf( (int) ( here.getLongitude() * 1e6 )) );
		plannerUrl = plannerUrl.replace("{Dest_Name}", address.city);
		
		Log.d("Rejseplanen open", "Rejseplanen open "+plannerUrl);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(plannerUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Without an app that handles the planner URL, open its market page
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
        	startActivity(intent);
        } else {
        	Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=de.hafas.android.rejseplanen"));
			startActivity(intent2);		
        }
	}
	
	

	/**
	 * Checks a known position first and then GPS; with GPS off the settings dialog opens.
	 */
	private void startInNavigatorDirections() {
		Location current_location = this.locationManager.getAnyLocation();

		if ((current_location != null) && this.locationManager.isGPSOn()) {
			Intent intent = new Intent(this, LocateTargetView.class);
			intent.putExtra("longitude", address.longitude);
			intent.putExtra("latitude", address.latitude);

			startActivity(intent);

		} else if (!this.locationManager.isGPSOn()) {
			showGPSDisabledAlertToUser();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Frames the map in priority order: the current app's region when all four of its bounds are
	 * nonzero, then the configured bounds when max_latitude is non-empty, else the bounding box of
	 * all stored locations. Example: app latitudes 55.0 and 56.0 give a centre of 55500000 plus
	 * start_latitude_offset and a span of 1000000.
	 */
	public void setToStartframe() {
		// Is an application started, first defaultpositon is the application
		// suitable ROI.
		if (((AppStatics) getApplication()).currentApp != null && ((AppStatics) getApplication()).currentApp.lat1 != 0.0
				&& ((AppStatics) getApplication()).currentApp.lat2 != 0.0 && ((AppStatics) getApplication()).currentApp.long1 != 0.0
				&& ((AppStatics) getApplication()).currentApp.long2 != 0.0) {

			GeoPoint center = new GeoPoint(((int) (((AppStatics) getApplication()).currentApp.lat2 * 1E6) + (int) (((AppStatics) getApplication()).currentApp.lat1 * 1E6)) / 2
					+ Integer.parseInt(this.getResources().getString(R.string.start_latitude_offset)),
					(((int) (((AppStatics) getApplication()).currentApp.long2 * 1E6) + (int) (((AppStatics) getApplication()).currentApp.long1 * 1E6)) / 2
							+ Integer.parseInt(this.getResources().getString(R.string.start_longitude_offset))));
			mc.setCenter(center);
			mc.zoomToSpan(Math.abs((int) (((AppStatics) getApplication()).currentApp.lat2 * 1E6) - (int) (((AppStatics) getApplication()).currentApp.lat1 * 1E6)),
					Math.abs((int) (((AppStatics) getApplication()).currentApp.long2 * 1E6) - (int) (((AppStatics) getApplication()).currentApp.long1 * 1E6)));
		} // Are max coordinates to the whole data set set in config file.
		else if (!this.getResources().getString(R.string.max_latitude).equals("")) {
			// The configured bounds are parsed as microdegree integers, as the GeoPoint
			// constructor and zoomToSpan take them.
			GeoPoint center = new GeoPoint((Integer.parseInt(this.getResources().getString(R.string.max_latitude))
					+ Integer.parseInt(this.getResources().getString(R.string.min_latitude))) / 2
					+ Integer.parseInt(this.getResources().getString(R.string.start_latitude_offset)),
					(Integer.parseInt(this.getResources().getString(R.string.max_longitude)) + Integer.parseInt(this.getResources().getString(R.string.min_longitude))) / 2
							+ Integer.parseInt(this.getResources().getString(R.string.start_longitude_offset)));
			mc.setCenter(center);
			mc.zoomToSpan(Math.abs(Integer.parseInt(this.getResources().getString(R.string.max_latitude)) - Integer.parseInt(this.getResources().getString(R.string.min_latitude))),
					Math.abs(Integer.parseInt(this.getResources().getString(R.string.max_longitude)) - Integer.parseInt(this.getResources().getString(R.string.min_longitude))));
		} // default behavior, is just to center and zoom the data.
		else {

			centerandzoommapview();
		}

	}

	/**
	 * Builds one overlay per location type, counting up from index 0 while a location_point_N
	 * drawable exists. Example: with location_point_0 to location_point_4 present, five overlays
	 * are built for types 0 to 4. Old overlays are taken off the map first, so repeated calls do
	 * not stack.
	 */
	private void setupLocationOverlays() {
		if (MainMapView.this.overlays != null)
			map_view.getOverlays().removeAll(MainMapView.this.overlays);
		MainMapView.this.overlays = new ArrayList<LocationsOverlay>();
		int index = 0;
		while (true) {
			int resourceId = MainMapView.this.getResources().getIdentifier("drawable/location_point_" + (index), null, MainMapView.this.getPackageName());
			if (resourceId != 0) {
				Drawable pointIcon = MainMapView.this.getResources().getDrawable(resourceId);
				ArrayList<DBLocation> locations = ((AppStatics) MainMapView.this.getApplication()).getDb().getLocationsWithType(index);
				if (((AppStatics) MainMapView.this.getApplication()).currentApp != null)
					MainMapView.this.currentShowigAppId = ((AppStatics) MainMapView.this.getApplication()).currentApp.id;
				LocationsOverlay ol = new LocationsOverlay(pointIcon, map_view, locations);
				MainMapView.this.overlays.add(ol);
				index++;
			} else {
				break;
			}
		}

		map_view.getOverlays().addAll(MainMapView.this.overlays);
	}

	/**
	 * Startup sequence for the map; each step is either on the UI thread or only builds objects
	 * and does not touch the overlay list.
	 */
	private class StartUpTask extends AsyncTask<MainMapView, Integer, Integer> {

		/**
		 * Runs on the UI thread before the background work: frames the map like setToStartframe
		 * and registers the reposition receiver.
		 */
		@Override
		protected void onPreExecute() {
			// Is an application started, first defaultpositon is the
			// application
			// suitable ROI.
			if (((AppStatics) getApplication()).currentApp != null && ((AppStatics) getApplication()).currentApp.lat1 != 0.0
					&& ((AppStatics) getApplication()).currentApp.lat2 != 0.0 && ((AppStatics) getApplication()).currentApp.long1 != 0.0
					&& ((AppStatics) getApplication()).currentApp.long2 != 0.0) {

				// In this branch the centre of the app region is used without the start offsets.
				GeoPoint center = new GeoPoint(((int) (((AppStatics) getApplication()).currentApp.lat1 * 1E6) + (int) (((AppStatics) getApplication()).currentApp.lat2 * 1E6)) / 2,
						(((int) (((AppStatics) getApplication()).currentApp.long2 * 1E6) + (int) (((AppStatics) getApplication()).currentApp.long1 * 1E6)) / 2));
				mc.setCenter(center);
				mc.zoomToSpan(Math.abs((int) (((AppStatics) getApplication()).currentApp.lat1 * 1E6) - (int) (((AppStatics) getApplication()).currentApp.lat2 * 1E6)),
						Math.abs((int) (((AppStatics) getApplication()).currentApp.long2 * 1E6) - (int) (((AppStatics) getApplication()).currentApp.long1 * 1E6)));
			} // Are max coordinates to the whole data set set in config file.
			else if (!MainMapView.this.getResources().getString(R.string.max_latitude).equals("")) {
				GeoPoint center = new GeoPoint((Integer.parseInt(MainMapView.this.getResources().getString(R.string.max_latitude))
						+ Integer.parseInt(MainMapView.this.getResources().getString(R.string.min_latitude))) / 2
						+ Integer.parseInt(MainMapView.this.getResources().getString(R.string.start_latitude_offset)),
						(Integer.parseInt(MainMapView.this.getResources().getString(R.string.max_longitude)) + Integer.parseInt(MainMapView.this.getResources().getString(
								R.string.min_longitude)))
								/ 2 + Integer.parseInt(MainMapView.this.getResources().getString(R.string.start_longitude_offset)));
				mc.setCenter(center);
				mc.zoomToSpan(Math.abs(Integer.parseInt(MainMapView.this.getResources().getString(R.string.max_latitude))
						- Integer.parseInt(MainMapView.this.getResources().getString(R.string.min_latitude))),
						Math.abs(Integer.parseInt(MainMapView.this.getResources().getString(R.string.max_longitude))
								- Integer.parseInt(MainMapView.this.getResources().getString(R.string.min_longitude))));
			} // default behavior, is just to center and zoom the data.
			else {

				centerandzoommapview();
			}

			// Moves the map to the broadcast coordinates and zooms in to 14 when the zoom is
			// lower, so the place and track overlays become visible. Broadcasts without both
			// extras are ignored.
			MainMapView.this.rec = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("longitude") && intent.getExtras().containsKey("latitude")) {
						double lat = intent.getDoubleExtra("latitude", 0);
						double lon = intent.getDoubleExtra("longitude", 0);
						map_view.getController().animateTo(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
						if (map_view.getZoomLevel() < 14) {
							map_view.getController().setZoom(14);
						}
					}

				}
			};
			// Unregistered in onDestroy.
			MainMapView.this.registerReceiver(rec, new IntentFilter("com.pritedex.locator.RepositionMapView"));
		}

		@Override
		protected Integer doInBackground(MainMapView... params) {
			for (DBMyTrack t : ((AppStatics) getApplication()).getDb().getMyTracks()) {
				GPXOverlay ol = new GPXOverlay(t, map_view);
				ol.setStyle(GPXOverlay.STYLE.PERSONAL_TRACK);
				gpxols.add(ol);

				MyTrackStartEndOverlay startendol = new MyTrackStartEndOverlay(getResources().getDrawable(R.drawable.egenpunkt), t, map_view);
				gpxstartendols.add(startendol);
			}

			for (DBWaypoint w : ((AppStatics) getApplication()).getDb().getWaypointsWithGPX()) {
				GPXOverlay ol = new GPXOverlay(w, map_view);
				gpxols.add(ol);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Runs on the UI thread once the track overlays exist.
			Bundle extra = MainMapView.this.getIntent().getExtras();

			/* Setup location overlays */
			MainMapView.this.theme_overlays = new ArrayList<LocationsOverlay>();
			setupLocationOverlays();
			map_view.getOverlays().add(my_locations_ol);
			places_overlay = new PlacesOverlay(MainMapView.this.getResources().getDrawable(R.drawable.punkt), map_view);

			/*
			 * If lon and lat keys are set in the extras bundle for this
			 * activity, center the map on that location.
			 */
			if (extra != null && extra.containsKey("longitude") && extra.containsKey("latitude")) {
				double lat = getIntent().getDoubleExtra("latitude", 0);
				double lon = getIntent().getDoubleExtra("longitude", 0);
				map_view.getController().animateTo(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
			}

			map_view.getOverlays().add(me);

			MainMapView.this.progressbar.setVisibility(View.GONE);

			MainMapView.this.me.enableMyLocation();
			map_view.getOverlays().add(new MapGestureDetectorOverlay(MainMapView.this));

			// Clearing the flag first lets later onResume calls run resumeActions; this call
			// covers the resume that happened during startup.
			starting = false;
			resumeActions();
			
			map_view.setEnabled(true);
		}

	}

}
