/*
 * Shows nearby stored locations and waypoints as labels over a CustomCameraView that sits behind
 * them, placing each label horizontally by its compass bearing. onCreate loads the records and
 * registers ARLayout for accelerometer and magnetic readings. A 25 ms timer task turns those
 * readings into a smoothed heading and asks for a redraw, while GetPositionMsg polls the location
 * manager until a fix arrives. The first fix runs load_locations, which filters records by
 * distance and count into ARSubView and ARSubSubView children; every fix then refreshes distances
 * and sorts the labels nearest first. onPause stops the camera view, sensors and timers, and
 * onResume restarts them.
 */
package com.pritedex.locator.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.MalvaLocationManager;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBLocation;
import com.pritedex.locator.db.DBWaypoint;
import com.pritedex.locator.detailview.LocationDetailView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ARView extends Activity implements MalvaLocationManager.MalvaLocationManagerObserver {

	private static final String TAG = ARView.class.getName();

	/**
	 * Guards every debug log call in the layout and bearing code; while it is false none of those
	 * log strings are built.
	 */
	private static boolean AR_LOGS_ENABLED = false;

	/**
	 * Latest fix, written by GetPositionMsg on the timer thread and by onLocationUpdate. It is
	 * null until the first fix, which is why onLayout checks it before computing bearings.
	 */
	private Location current_location = null;
	/**
	 * Smoothed compass heading in radians within [0, 2π). Only UpdateOrientation writes it; the
	 * viewport test, the x mapping and the compass text read it.
	 */
	private float current_heading;

	private ARLayout arLayout;
	private RelativeLayout rootLayout;
	private int screen_width;
	private int screen_height;
	private ArrayList<DBLocation> locations;
	private ArrayList<DBWaypoint> waypoints;
	private SensorManager sensorMan;
	/**
	 * Azimuth, pitch and roll as filled by SensorManager.getOrientation; only index 0, the
	 * azimuth, is used.
	 */
	private float[] sensor_orientation = new float[3];
	private ArrayList<ARSubView> subviews;
	public static final String BEARING_TAG = "ARBEARING";
	/**
	 * One degree in radians, about 0.01745; smaller changes of the averaged heading are ignored so
	 * the labels do not jitter.
	 */
	public static final float HEADING_THRESHOLD = (float) (Math.PI / 180 * 1);
	private RelativeLayout.LayoutParams textLayoutParams;
	private CustomCameraView cameraView;
	/**
	 * Location radius in metres and count caps read from config; a value of 0 turns that limit off
	 * in load_locations.
	 */
	private int locationDistanceThreshold;
	private int locationQtyThreshold;
	private int waypointQtyThreshold;
	private int waypointDistanceThreshold;

	/**
	 * Latest raw accelerometer and magnetometer vectors, copied in by onSensorChanged and read by
	 * UpdateOrientation.
	 */
	private float[] mGData = new float[3];
	private float[] mMData = new float[3];
	/**
	 * mR is the rotation matrix, mR2 the same after the axis remap, and mI the inclination matrix;
	 * each has 16 entries, the 4x4 form getRotationMatrix accepts.
	 */
	private float[] mR = new float[16];
	private float[] mR2 = new float[16];
	private float[] mI = new float[16];
	private TextView textView;
	/**
	 * Newest-first history of raw headings; UpdateOrientation averages the latest 10.
	 */
	private LinkedList<Float> heading_stack;
	/**
	 * Makes load_locations run only on the first fix; later fixes only refresh distances and
	 * order.
	 */
	private boolean first_time_location_update = true;
	/**
	 * Number of POSITION_HEIGHT rows that fit on screen, set by the ARLayout constructor.
	 */
	private int number_of_pos;

	/**
	 * Scratch values written by each bearingToScreenXCoord call; they carry nothing from one call
	 * to the next.
	 */
	public double calced_x;
	public double calced_leftAzimuth;

	/**
	 * Period of the orientation task, giving 40 heading samples a second.
	 */
	private static final long ORIENTATION_UPDATE_INTERVAL_MS = 25;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			// Radii are multiplied by 1000 because load_locations compares them with
			// Location.distanceTo results, which are in metres.
			locationDistanceThreshold = ((AppStatics) getApplication())
					.getConfigWrapper().maxRadiusARLocation() * 1000;
			waypointDistanceThreshold = ((AppStatics) getApplication())
					.getConfigWrapper().maxRadiusARWaypoint() * 1000;
			locationQtyThreshold = ((AppStatics) getApplication())
					.getConfigWrapper().maxLocationsAR();
			waypointQtyThreshold = ((AppStatics) getApplication())
					.getConfigWrapper().maxWaypointsAR();
			// Fixed to portrait so the screen size read below and the axis remap in
			// UpdateOrientation stay valid.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			rootLayout = new RelativeLayout(this);
			setContentView(rootLayout);

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			screen_height = displaymetrics.heightPixels;
			screen_width = displaymetrics.widthPixels;

			// screen_width and screen_height must already be set here, because the ARLayout
			// constructor derives the row count and the compass box from them and starts the
			// orientation timer.
			arLayout = new ARLayout(this);
			rootLayout.addView(arLayout);

			// The orientation timer is already running at this point, and UpdateOrientation skips
			// its work while this list is still null.
			heading_stack = new LinkedList<Float>();
			locations = ((AppStatics) getApplication()).getDb().getLocations();
			waypoints = ((AppStatics) getApplication()).getDb()
					.getWaypointsWithoutGPX();

			// Filled once by load_locations; it holds the same views that become children of
			// arLayout.
			subviews = new ArrayList<ARSubView>();

			// Both sensors feed ARLayout.onSensorChanged; a heading can be computed only from both
			// vectors together.
			sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor gsensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor msensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			sensorMan.registerListener(arLayout, gsensor, SensorManager.SENSOR_DELAY_NORMAL);
			sensorMan.registerListener(arLayout, msensor, SensorManager.SENSOR_DELAY_NORMAL);
			// Applied to textView by redrawViews on every redraw, together with bringing it to the
			// front.
			textLayoutParams = new RelativeLayout.LayoutParams(240, 120);
			if (textView == null) {
				textView = new TextView(this);
				rootLayout.addView(textView);
			}
			((AppStatics) getApplication()).getLocationManager().addObserver(
					this);
			((AppStatics) getApplication()).getLocationManager().triggerUpdate(
					this);
		} catch (Exception e) {
			// A setup failure is only printed; later callbacks then run with whatever fields were
			// set before it.
			e.printStackTrace();
		}
	}

	/**
	 * Runs GetPositionMsg; onResume creates it and onPause cancels and clears it.
	 */
	private Timer msgTimer = null;

	@Override
	protected void onResume() {
		super.onResume();
		// The sensors and the orientation timer that onPause stopped start again.
		if (arLayout.timer == null) {
			// The first onResume after onCreate skips this block, because the ARLayout constructor
			// already created and scheduled its timer. Only a resume after onPause, whose destroy
			// nulled the timer, re-registers the sensors here.
			sensorMan.registerListener(arLayout, sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			sensorMan.registerListener(arLayout, sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
			arLayout.timer = new Timer();
			arLayout.timer.schedule(arLayout.new UpdateOrientation(), 0, ORIENTATION_UPDATE_INTERVAL_MS);
		}
		msgTimer = new Timer();
		// A delay of 0 asks for the position at once; GetPositionMsg reschedules itself while no
		// fix exists.
		msgTimer.schedule(new GetPositionMsg(), 0);
		((AppStatics) getApplication()).getLocationManager().addObserver(this);
		((AppStatics) getApplication()).getLocationManager().start();
		((AppStatics) getApplication()).trackGoogleAnalytic("GA_TRACKER_AR");
		// A new camera view on each resume, inserted at index 0 so it draws behind arLayout and
		// textView.
		cameraView = new CustomCameraView(this);
		rootLayout.addView(cameraView, 0);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		((AppStatics) getApplication()).showSplash(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Teardown mirrors onResume: the camera view is dropped and the sensors unregistered, and
		// destroy nulls the orientation timer so onResume knows to restart it.
		rootLayout.removeView(cameraView);
		cameraView.destroy();
		cameraView = null;
		sensorMan.unregisterListener(arLayout);
		arLayout.destroy();

		((AppStatics) getApplication()).getLocationManager().removeObserver(
				this);
		// A GetPositionMsg that already holds this timer gets an IllegalStateException when it
		// reschedules on the cancelled timer, which that task catches.
		msgTimer.cancel();
		msgTimer.purge();
		msgTimer = null;
		((AppStatics) getApplication()).getLocationManager().stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((AppStatics) getApplication()).delaySplash(this);
		// destroy returns at once here when onPause has already cleared the timer.
		sensorMan.unregisterListener(arLayout);
		rootLayout.removeAllViews();
		arLayout.destroy();
		arLayout = null;
		textView = null;
		rootLayout = null;
		locations = null;
		waypoints = null;
	}

	/**
	 * Location.bearingTo gives degrees between -180 and 180; converting to radians and adding 2π
	 * to negatives maps it onto [0, 2π), the range current_heading uses. Example: -90° becomes
	 * -π/2, then 3π/2.
	 */
	public static double bearing(Location l1, Location l2) {
		double b = (Math.toRadians(l1.bearingTo(l2)));
		if (b < 0) {
			b = b + 2 * Math.PI;
		}
		return b;
	}

	/**
	 * Horizontal centre in the parent's coordinates, taken from the child's laid-out left edge and
	 * width.
	 */
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * Polls the location manager on msgTimer's thread; when a fix exists it is handed to
	 * onLocationUpdate on the UI thread.
	 */
	private class GetPositionMsg extends TimerTask {

		@Override
		public void run() {
			current_location = ((AppStatics) getApplication())
					.getLocationManager().getAnyLocation();
			if (current_location == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								ARView.this,
								getResources().getString(
										R.string.trying_to_get_location),
								Toast.LENGTH_LONG).show();
					}
				});
				// No fix yet: retries on the same timer every 20 s until one arrives. The UI work
				// is posted to the main thread because this runs on the timer thread.
				// onPause cancels and clears the timer meanwhile; onResume starts a new one.
				Timer timer = msgTimer;
				try {
					if (timer != null)
						timer.schedule(new GetPositionMsg(), 20000);
				} catch (IllegalStateException e) {
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// current_location is read when the posted runnable runs, so a value
						// written in the meantime is the one passed on.
						onLocationUpdate(current_location);
					}
				});
			}
		}
	}

	/**
	 * Called on the UI thread after each smoothing step of UpdateOrientation. Setting the params
	 * on textView requests a layout pass, and postInvalidate schedules a redraw of the compass
	 * text. Once onDestroy has nulled the layouts it does nothing.
	 */
	protected void redrawViews() {
		if (rootLayout != null && textLayoutParams != null && arLayout != null) {
			if (textView == null) {
				textView = new TextView(this);
				rootLayout.addView(textView);
			}

			textView.setLayoutParams(textLayoutParams);
			textView.bringToFront();
			arLayout.postInvalidate();
		}
	}

	/**
	 * The heading used here comes from the sensor timer in ARLayout, so this observer callback is
	 * left empty.
	 */
	@Override
	public void onHeadingUpdate(double heading) {

	}

	@Override
	public void onLocationUpdate(Location l) {
		// Load the nearby places on the first fix, then refresh distances
		// and sort order.
		this.current_location = l;
		if (first_time_location_update) {
			first_time_location_update = false;
			load_locations();
		}
		calcDistances();
		Collections.sort(subviews);
		return;

	}

	/**
	 * Refreshes each subview's distance in metres and its display string from the current fix;
	 * current_location must be non-null.
	 */
	private void calcDistances() {
		int count = subviews.size();
		int i;
		ARSubView v;
		for (i = 0; i < count; i++) {
			v = subviews.get(i);
			v.setDistance(v.location.distanceTo(current_location));
		}
	}

	/**
	 * Runs once, on the first fix. A record is kept when it lies inside the radius and the count
	 * cap is not yet reached. Records are checked in the order the database returned them, so the
	 * cap keeps the first qualifying ones, not the nearest. Example: with cap 5 and radius 10 km,
	 * a sixth record inside 10 km is skipped. Each kept record is added both to subviews and as a
	 * child of arLayout.
	 */
	private void load_locations() {
		if (locations != null) {
			int added_loc = 0;
			for (DBLocation l : locations) {
				Location loc = new Location("AR");
				loc.setLatitude(l.latitude);
				loc.setLongitude(l.longitude);
				// Truncated to whole metres before the comparison.
				int locDist = (int) loc.distanceTo(current_location);
				boolean add = (locDist < locationDistanceThreshold || locationDistanceThreshold == 0)
						&& (added_loc < locationQtyThreshold || locationQtyThreshold == 0);
				if (add) {
					ARSubView subview = new ARSubView(this);
					subview.setLocationImage(l.id);
					subview.setCaption(l.caption);
					subview.setDescription(l.desc);
					subview.location = loc;
					subviews.add(subview);
					added_loc++;
					arLayout.addView(subview);
				}
			}
			// Waypoints use their own radius and cap, counted separately from locations.
			int added_wp = 0;
			for (DBWaypoint w : waypoints) {
				Location loc = new Location("AR");
				loc.setLatitude(w.latitude);
				loc.setLongitude(w.longitude);
				int wpDist = (int) loc.distanceTo(current_location);
				boolean add = (wpDist < waypointDistanceThreshold || waypointDistanceThreshold == 0)
						&& (added_wp < waypointQtyThreshold || waypointQtyThreshold == 0);
				if (add) {
					ARSubSubView subview = new ARSubSubView(this);
					subview.location = loc;
					subview.setCaption(w.header);
					subview.setDescription(w.desc);
					subviews.add(subview);
					added_wp++;
					arLayout.addView(subview);
				}
			}
			// With nothing to show, the dialog's OK button broadcasts an action built from the app
			// name plus ".GotoMap".
			if (subviews.size() == 0) {
				new AlertDialog.Builder(this)
						.setTitle(
								getResources().getString(
										R.string.no_locations_title))
						.setMessage(
								getResources().getString(
										R.string.no_locations_msg))
						.setPositiveButton(
								getResources().getString(R.string.OK_button),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										sendBroadcast(new Intent(
												"com.pritedex."
														+ getString(R.string.galtenia_appname)
														+ ".GotoMap"));
									}
								}).show();
			}
		}
	}

	/**
	 * Full-screen overlay that holds the label views and turns the sensor vectors into a smoothed
	 * heading on its timer. It places each label by bearing and row, and draws the heading in
	 * degrees at the top.
	 */
	public class ARLayout extends ViewGroup implements SensorEventListener {

		/**
		 * Rotation cap in degrees and base camera z offset used by the static child
		 * transformation.
		 */
		private int mMaxRotationAngle = 60;
		private int mMaxZoom = -120;
		/**
		 * Row height in pixels; calcy stacks rows upward from near the bottom of the screen in
		 * steps of this.
		 */
		private static final int POSITION_HEIGHT = 65;
		Paint compass_paint = new Paint();
		private Rect compass_bounds = new Rect();
		/**
		 * Angle covered by one screen width. calcx spreads a full circle over 8 screen widths, and
		 * bearingToScreenXCoord uses the same π/4 scale.
		 */
		final double VIEWPORT_WIDTH_RADIANS = Math.PI / 4;
		private Camera mCamera = new Camera();
		/**
		 * One list per row of the x-intervals already taken in the current calcy pass; entries
		 * come from pool and go back to it when the next pass starts.
		 */
		ArrayList<ArrayList<Occupied>> occupiedByRow = new ArrayList<ArrayList<Occupied>>();
		private AROccupiedPool pool = new AROccupiedPool();

		Context ctx;
		private Integer degrees;
		private RectF rect;
		private Paint bg_paint;

		public ARLayout(Context context) {
			super(context);
			ctx = context;
			// Example: on an 800 px tall screen this is (800 - 65) / 65 = 11 rows, and
			// occupiedByRow below gets 12 lists.
			number_of_pos = calcNumberOfPositions();
			degrees = 0;
			setWillNotDraw(false);
			compass_paint.setColor(Color.BLACK);
			compass_paint.setTextSize(16);
			rect = new RectF();
			// An 80 x 30 px translucent box centred at the top, behind the heading text whose
			// baseline is at y 30.
			rect.left = screen_width / 2 - 40;
			rect.bottom = 40f;
			rect.top = 10f;
			rect.right = screen_width / 2 + 40;

			// timer is already non-null here, because field initializers run before the
			// constructor body even though its declaration comes later in the class.
			timer.schedule(new UpdateOrientation(), 0,
					ORIENTATION_UPDATE_INTERVAL_MS);

			bg_paint = new Paint();
			bg_paint.setStyle(Paint.Style.FILL);
			bg_paint.setARGB(90, 255, 255, 255);
			setStaticTransformationsEnabled(false);
			int i = 0;
			// number_of_pos + 1 lists are made, but calcy only places labels into rows 0 to
			// number_of_pos - 2.
			for (i = 0; i < number_of_pos + 1; i++) {
				occupiedByRow.add(new ArrayList<Occupied>());
			}

		}

		/**
		 * Integer division, so any remainder below one row height is dropped.
		 */
		int calcNumberOfPositions() {
			return (screen_height - POSITION_HEIGHT)
					/ POSITION_HEIGHT;
		}

		void destroy() {
			// cancel timer (onPause has cancelled it already when onDestroy comes)
			if (timer == null)
				return;
			// A cancelled Timer cannot take new tasks, so it is nulled and onResume builds a new
			// one.
			timer.cancel();
			timer.purge();
			timer = null;
		}

		/**
		 * Children get unspecified specs; their real bounds come from the layout call in onLayout.
		 * The overlay itself is always screen-sized.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int count = getChildCount();

			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			}
			setMeasuredDimension(screen_width, screen_height);
		}

		/**
		 * Shared loop state: onLayout, calcx and calcy all use i. calcx and calcy finish before
		 * onLayout's loop starts; calling either from inside that loop would reset its counter.
		 */
		private int child_count, newx, i;
		private ARSubView subview;
		private TranslateAnimation translateAnim;

		@SuppressLint("DrawAllocation")
		@Override
		protected void onLayout(boolean change, int l, int t, int r, int b) {
			// calcx and calcy run before this pass refreshes each bearing, so they work from the
			// bearings stored by the previous pass, which are 0 before the first.
			child_count = getChildCount();
			calcx();
			calcy();
			for (i = 0; i < child_count; i++) {
				subview = (ARSubView) getChildAt(i);
				if (current_location != null) {
					subview.bearing = bearing(current_location, subview.location);
				}
				// Hidden views clear shall_animate, so when they come back into view they are
				// placed directly instead of sliding in from an old position.
				if (viewportContainsLocation(subview)) {
					subview.setVisibility(View.VISIBLE);
				} else {
					subview.setVisibility(View.GONE);
					subview.shall_animate = false;
				}
				// y of -1 means calcy found no free row or the bounds check dropped the view; such
				// a view is not repositioned.
				if (subview.getVisibility() != View.GONE && subview.y != -1) {
					if (AR_LOGS_ENABLED) {
						Log.d(BEARING_TAG, subview.caption);
					}
					if (current_location != null) {
						newx = 0;
						// calculate layout params.

						newx = (int) (bearingToScreenXCoord(subview.bearing) - (double) (ARSubView.SUBVIEW_WIDTH / 2));
						if (AR_LOGS_ENABLED) {
							Log.d(TAG, subview.caption + "bearing: "
									+ subview.bearing + "X:" + newx);
						}
						// Slides from the previous left edge to the new one over 200 ms: the
						// animation starts offset by old left minus new left and ends at 0. A view
						// being placed for the first time jumps instead and is marked to animate
						// next time.
						if (subview.shall_animate) {
							translateAnim = new TranslateAnimation(
									subview.getLeft() - newx, 0, 0, 0);
							translateAnim.setDuration(200);
							translateAnim.setInterpolator(AnimationUtils
									.loadInterpolator(ctx,
											android.R.anim.linear_interpolator));
							translateAnim.setFillAfter(false);
							subview.setAnimation(translateAnim);
						} else {
							if (AR_LOGS_ENABLED) {
								Log.d(TAG,
										"ANIM: NOT animating " + subview.caption);
							}
							subview.shall_animate = true;
						}
						// The row y from calcy and the x from the bearing; this call, not
						// onMeasure, gives the child its size.
						subview.layout(newx, subview.y, newx
								+ ARSubView.SUBVIEW_WIDTH, subview.y
								+ ARSubView.SUBVIEW_HEIGHT);
					}
				}

			}
		}

		/**
		 * Copies the three axis values into the array for the sensor's type and ignores other
		 * types; UpdateOrientation reads the arrays later.
		 */
		@Override
		public void onSensorChanged(SensorEvent sensor) {
			float[] data;
			int j = sensor.sensor.getType();
			if (j == Sensor.TYPE_ACCELEROMETER) {
				data = mGData;
			} else if (j == Sensor.TYPE_MAGNETIC_FIELD) {
				data = mMData;
			} else {
				// we should not be here.
				return;
			}
			for (int i = 0; i < 3; i++) {
				data[i] = sensor.values[i];
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Not needed.
		}

		private double centerAzimuth, leftAzimuth, rightAzimuth;
		private boolean result_visible;

		/**
		 * The half-width of the window is π/8 plus 150 px worth of angle at π/4 per screen width,
		 * and both edges are wrapped into [0, 2π). Example: a 480 px screen gives π/8 + 0.245 ≈
		 * 0.638 rad either side. With heading 0.2 the left edge wraps to 5.845 and the right is
		 * 0.838, so left > right and a bearing of 6.0 counts as visible through the second branch.
		 */
		public boolean viewportContainsLocation(ARSubView loc) {
			centerAzimuth = current_heading;
			leftAzimuth = centerAzimuth - Math.PI / 8
					- (150 * VIEWPORT_WIDTH_RADIANS) / (screen_width);
			if (leftAzimuth < 0) {
				leftAzimuth += 2 * Math.PI;
			}
			rightAzimuth = centerAzimuth + Math.PI / 8
					+ (150 * VIEWPORT_WIDTH_RADIANS) / (screen_width);
			if (rightAzimuth > 2 * Math.PI) {
				rightAzimuth -= 2 * Math.PI;
			}
			result_visible = loc.bearing > leftAzimuth
					&& loc.bearing < rightAzimuth;
			if (leftAzimuth > rightAzimuth) {
				if (loc.bearing < rightAzimuth || loc.bearing > leftAzimuth) {
					result_visible = true;
				} else {
					result_visible = false;
				}
			}
			return result_visible;
		}

		/**
		 * Maps a bearing to a pixel x at π/4 per screen width, measured from a left edge of
		 * heading - π/8, so the heading itself lands at the centre. A bearing more than 100 px
		 * worth of angle below that edge is taken as lying past the 0/2π seam and gets 2π added.
		 * If that still lands beyond two screen widths, -200 puts the label off-screen.
		 */
		public double bearingToScreenXCoord(double location_bearing) {
			calced_x = 0.0;
			calced_leftAzimuth = current_heading - Math.PI / 8;
			if (AR_LOGS_ENABLED) {
				Log.d(BEARING_TAG, "current AZ: " + current_heading);
			}
			if (AR_LOGS_ENABLED) {
				Log.d(BEARING_TAG, "   left AZ: " + calced_leftAzimuth);
			}
			if (calced_leftAzimuth < 0) {
				calced_leftAzimuth = 2 * Math.PI + calced_leftAzimuth;
				if (AR_LOGS_ENABLED) {
					Log.d(BEARING_TAG,
							"adjusting left AZ to: " + calced_leftAzimuth);
				}
			}
			if (AR_LOGS_ENABLED) {
				Log.d(BEARING_TAG,
						"location_bearing adjusted for view:"
								+ (location_bearing + 100 * Math.PI / 4
										/ (screen_width)));
			}
			// Example: width 480 and heading 0.1 give a left edge of 5.990 after wrapping. Bearing
			// 0.2 plus the 0.164 margin is below it, so x = (0.2 - 5.990 + 2π) × 480 / (π/4) ≈
			// 301, which is 61 px right of centre.
			if (location_bearing + 100 * Math.PI / 4 / (screen_width) < calced_leftAzimuth) {
				// X location is after 2PI point in viewport
				// Between 0 -> PI/4
				calced_x = ((location_bearing - calced_leftAzimuth + (2 * Math.PI)) * screen_width)
						/ (Math.PI / 4);
				if (calced_x > screen_width * 2) {
					calced_x = -200.0;
				}
				if (AR_LOGS_ENABLED) {
					Log.d(BEARING_TAG, "X is WITH 2PI: " + calced_x);
				}
			} else {
				calced_x = ((location_bearing - calced_leftAzimuth) * screen_width)
						/ (Math.PI / 4);

				// X location is before the 2PI point
				if (AR_LOGS_ENABLED) {
					Log.d(BEARING_TAG, "X is         : " + calced_x);
				}
			}

			return calced_x;
		}

		/**
		 * The rotation grows with the child's distance from screen centre, measured in child
		 * widths and multiplied by 60°, capped at ±60°. Example: on a 480 px screen, a 220 px
		 * child centred at 130 gives (240 - 130) / 220 × 60 = 30°.
		 */
		@Override
		public boolean getChildStaticTransformation(View child, Transformation t) {
			final int childCenter = getCenterOfView(child);
			final int childWidth = child.getWidth();
			int rotationAngle = 0;

			t.clear();
			t.setTransformationType(Transformation.TYPE_MATRIX);

			if (childCenter == (0.5 * screen_width)) {
				transformImageBitmap(child, t, 0);
			} else {
				rotationAngle = (int) (((float) (0.5 * screen_width - childCenter) / childWidth) * mMaxRotationAngle);
				if (Math.abs(rotationAngle) > mMaxRotationAngle) {
					rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle
							: mMaxRotationAngle;
				}
				transformImageBitmap(child, t, rotationAngle);
			}

			return true;
		}

		/**
		 * Applies a 3D rotation and zoom to the child's transformation matrix.
		 * 
		 * @param child
		 *            Child to transform.
		 * @param t
		 *            Transformation to be applied to the child.
		 * @param rotationAngle
		 *            Degrees to rotate the child by.
		 */
		private void transformImageBitmap(View child, Transformation t,
				int rotationAngle) {
			mCamera.save();

			final Matrix imageMatrix = t.getMatrix();
			final int imageHeight = child.getLayoutParams().height;
			final int imageWidth = child.getLayoutParams().width;
			final int rotation = Math.abs(rotationAngle);

			// Below the cap the net z offset is 100 + (-120 + 1.5 × |angle|); for 30° that is 100
			// - 75 = 25, and at 60° or more only the 100 applies.
			mCamera.translate(0.0f, 0.0f, 100.0f);

			if (rotation < mMaxRotationAngle) {
				float zoomAmount = (float) (mMaxZoom + (rotation * 1.5));

				mCamera.translate(0.0f, 0.0f, zoomAmount);
			}

			mCamera.rotateY(rotationAngle);
			mCamera.getMatrix(imageMatrix);
			// Translating by half the layout size before and after rotates about the child's
			// centre instead of its top-left corner.
			imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
			imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));

			// restore undoes the translate and rotate, so the next child starts from the saved
			// camera state.
			mCamera.restore();
		}

		@Override
		public void onDraw(Canvas c) {
			c.drawRect(rect, bg_paint);
			// Whole degrees of the heading, drawn centred in the top box on baseline 30.
			degrees = (int) (Math.toDegrees(current_heading));

			if (degrees > 360) {
				degrees = (int) Math.toDegrees(current_heading % (2 * Math.PI));
			}

			final String deg = degrees.toString()
					+ getContext().getString(R.string.degree_sign);

			compass_paint.getTextBounds(deg, 0, deg.length(), compass_bounds);
			c.drawText(deg,
					(int) ((0.5 * screen_width) - (compass_bounds.width() * 0.5)),
					30, compass_paint);
		}

		/**
		 * Runs on the timer thread every 25 ms. It builds the rotation from the latest gravity and
		 * magnetic vectors, remaps X/Z so the azimuth follows where the back of an upright phone
		 * points, and shifts the result into [0, 2π).
		 */
		private class UpdateOrientation extends TimerTask {

			@Override
			public void run() {
				SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
				SensorManager.remapCoordinateSystem(mR,
						SensorManager.AXIS_X, SensorManager.AXIS_Z, mR2);
				SensorManager.getOrientation(mR2, sensor_orientation);
				final float newheading;
				if (sensor_orientation[0] < 0) {
					newheading = (float) (sensor_orientation[0] + 2 * Math.PI);
				} else {
					newheading = sensor_orientation[0];
				}
				if (heading_stack != null) {
					heading_stack.addFirst(newheading);

					float sinsum = 0;
					float cossum = 0;
					// Nothing is computed until 11 headings exist; from then on the oldest is
					// dropped each tick, so the mean always covers the 10 newest.
					if (heading_stack.size() == 11) {
						heading_stack.removeLast();
						int k = 0;
						for (k = 0; k < 10; k++) {
							// Averaging sines and cosines avoids the seam: headings near 359° and
							// 1° give about 0°, not the 180° a plain mean would give.
							sinsum += FloatMath.sin(heading_stack.get(k));
							cossum += FloatMath.cos(heading_stack.get(k));
						}

						// Circular mean of the last 10 headings
						Double new_heading = (Math.atan2(sinsum, cossum));

						if (new_heading < 0) {
							new_heading = new_heading + 2 * Math.PI;
						}

						// The difference is linear, so a move across the 0/2π seam shows up as
						// nearly 2π and always passes the threshold.
						if (new_heading - current_heading < -HEADING_THRESHOLD
								|| new_heading - current_heading > HEADING_THRESHOLD) {
							current_heading = new_heading.floatValue();
						}

						// View work has to happen on the UI thread, so the redraw is posted there.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								redrawViews();
							}

						});

					}
				}
			}

		}

		/**
		 * Created with the layout so the constructor can schedule on it; destroy nulls it and
		 * onResume replaces it.
		 */
		Timer timer = new Timer();

		/**
		 * Gives each subview a panorama x of bearing / (π/4) screen widths, so a full circle spans
		 * 8 widths. Example: width 480 and bearing π/2 give x = 960. max_x records that 8-width
		 * span for the bounds check in calcy.
		 */
		void calcx() {
			for (i = 0; i < subviews.size(); i++) {
				subview = subviews.get(i);
				x_precalced = 0;
				x_precalced = (subview.bearing / VIEWPORT_WIDTH_RADIANS)
						* screen_width;

				if (AR_LOGS_ENABLED) {
					Log.d(TAG, subview.caption + "fakeX:" + x_precalced);
				}
				subview.x = x_precalced;
				max_x = (double) (8 * screen_width);
			}
			return;
		}

		private double x_precalced;
		private double max_x;
		private Occupied temp_occupied;

		/**
		 * Greedy row packing in subviews order, which onLocationUpdate keeps nearest first, so
		 * nearer labels claim lower rows. Each view scans rows from 0 and takes the first where
		 * its [x, x + width] span touches no taken interval. A location needs both row k and row k
		 * + 1 free. Views that fit nowhere keep y and pos at -1.
		 */
		void calcy() {
			int c = subviews.size();
			int occ_p = 0;
			// The previous pass's intervals go back to the pool before any placement.
			for (i = 0; i < occupiedByRow.size(); i++) {
				for (occ_p = 0; occ_p < occupiedByRow.get(i).size(); occ_p++) {
					pool.recycle(occupiedByRow.get(i).get(occ_p));
				}
				occupiedByRow.get(i).clear();
			}

			for (i = 0; i < c; i++) {
				ARSubView v = subviews.get(i);
				v.y = -1;
				v.pos = -1;
				int my_w = v.getMyWidth();
				final int NUMBER_OF_POS = number_of_pos;

				for (int k = 0; k < NUMBER_OF_POS; k++) {
					boolean result = true;
					// Only rows 0 to NUMBER_OF_POS - 2 are ever tried.
					if (k <= (NUMBER_OF_POS - 2)) {
						for (occ_p = 0; occ_p < occupiedByRow.get(k).size(); occ_p++) {
							temp_occupied = occupiedByRow.get(k).get(occ_p);

							// The three tests catch the right end inside an interval, the left end
							// inside it, or the span covering it; touching ends count as overlap.
							if ((v.x + my_w) >= temp_occupied.from
									&& (v.x + my_w) <= temp_occupied.to) {
								result = false;
							} else if (v.x >= temp_occupied.from
									&& v.x <= temp_occupied.to) {
								result = false;
							} else if (v.x <= temp_occupied.from
									&& (v.x + my_w) >= temp_occupied.to) {
								result = false;
							}
						}
						if (result) {
							// Location or Waypoint (2 POS or 1 POS)
							if (!v.isLocation()) {
								// WP
								v.pos = k;
								// Example: on an 800 px screen, row 0 gives y = 800 - 260 + 65 =
								// 605, and each higher row is 65 px further up.
								v.y = screen_height - 260 - (k * POSITION_HEIGHT)
										+ POSITION_HEIGHT;
								Occupied o = pool.obtain();
								o.from = (int) v.x;
								o.to = (int) (v.x + my_w);
								occupiedByRow.get(k).add(o);
								break;
							} else {
								// Location
								for (occ_p = 0; occ_p < occupiedByRow.get(k + 1).size(); occ_p++) {
									temp_occupied = occupiedByRow.get(k + 1).get(occ_p);
									if ((v.x + my_w) >= temp_occupied.from
											&& (v.x + my_w) <= temp_occupied.to) {
										result = false;
									} else if (v.x >= temp_occupied.from
											&& v.x <= temp_occupied.to) {
										result = false;
									} else if (v.x <= temp_occupied.from
											&& (v.x + my_w) >= temp_occupied.to) {
										result = false;
									}
								}
								// A location may start no higher than row NUMBER_OF_POS - 3, so
								// its second row is at most NUMBER_OF_POS - 2.
								if (k > (NUMBER_OF_POS - 3)) {
									result = false;
								}

								if (result) {
									v.pos = k;
									// Example: on an 800 px screen, row 0 gives y = 540, and the
									// 130 px label ends at 670.
									v.y = screen_height - 260
											- (k * POSITION_HEIGHT);
									// The same span is marked taken in both rows the location
									// covers.
									Occupied o = pool.obtain();
									o.from = (int) v.x;
									o.to = (int) (v.x + my_w);
									occupiedByRow.get(k).add(o);
									Occupied o2 = pool.obtain();
									o2.from = (int) v.x;
									o2.to = (int) (v.x + my_w);
									occupiedByRow.get(k + 1).add(o2);
									break;
								}

							}

						}
					}

				}

			}

			// Bounds check
			for (i = 0; i < c; i++) {
				ARSubView v = subviews.get(i);
				int vw = v.getMyWidth();
				// If the rightside of the view is beyond the maximum value,
				// hide this view
				if (v.pos != -1 && v.x > max_x - vw) {
					// The part beyond max_x, (x + width) - max_x, is compared with the intervals
					// of the view's row. When it reaches any start or end, y is set to -1 and
					// onLayout skips the view.
					for (occ_p = 0; occ_p < occupiedByRow.get(v.pos).size(); occ_p++) {
						temp_occupied = occupiedByRow.get(v.pos).get(occ_p);
						if (((((v.x + vw) - max_x) >= temp_occupied.from) || (((v.x + vw) - max_x) >= temp_occupied.to))) {
							v.y = -1;
						}
					}
					// Locations also check their second row.
					if (v.isLocation()) {
						for (occ_p = 0; occ_p < occupiedByRow.get(v.pos + 1).size(); occ_p++) {
							temp_occupied = occupiedByRow.get(v.pos + 1).get(occ_p);
							if (((((v.x + vw) - max_x) >= temp_occupied.from) || (((v.x + vw) - max_x) >= temp_occupied.to))) {
								v.y = -1;
							}
						}
					}
				}
			}

			return;
		}

	}

	/**
	 * Label for a stored location: a picture, a truncated caption, wrapped description rows and
	 * the distance, in a 220 x 130 box. Tapping opens the location's detail view, and sorting
	 * orders labels by ascending distance.
	 */
	public class ARSubView extends View
			implements View.OnTouchListener, Animation.AnimationListener,
			Comparable<ARSubView> {

		/**
		 * Box and text-area sizes in pixels: caption and description are fitted to the 110 px
		 * widths, and SUBVIEW_MAX_ROWS sizes rowtexts.
		 */
		static final int SUBVIEW_WIDTH = 220;
		static final int SUBVIEW_HEIGHT = 130;
		static final int SUBVIEW_PIC_WIDTH = 90;
		static final int SUBVIEW_PIC_HEIGHT = 100;
		static final int SUBVIEW_MAX_ROWS = 7;
		static final int SUBVIEW_MARGIN = 5;
		static final int SUBVIEW_TEXT_WIDTH = 110;
		static final int SUBVIEW_CAPTION_TEXT_WIDTH = 110;

		public int location_id;
		public Location location;
		public String picture_file;
		/**
		 * y is the screen y chosen by calcy, -1 when unplaced; x is the panorama x from calcx, and
		 * pos is the row index, -1 when unplaced.
		 */
		public int y;

		public double x;
		Bitmap pic;
		public double distance;
		public double bearing;
		public String caption;
		/**
		 * Per-character widths from getTextWidths, filled for at most the first 2000 description
		 * characters and the first 255 caption characters.
		 */
		float[] cwidths = new float[2056];

		float[] captioncwidths = new float[256];
		private float text_size;
		private float caption_text_size;
		protected String description;
		Paint text_paint;
		protected Paint caption_paint;

		Paint bg_paint;
		public int pos;
		private int last_linebreak;
		private int count;
		protected String distanceString;
		RectF picrect = new RectF();
		private int row_char_width;
		private int cidx;
		private int row;
		private int last_whitespace;

		private boolean whitespace_this_row;
		private int rowIndex;
		protected RectF rect;
		protected String[] rowtexts;

		protected Context context;
		protected CharSequence caption_complete;
		/**
		 * False until the first layout that positions this view, so that layout places it directly
		 * instead of animating.
		 */
		public boolean shall_animate = false;

		public ARSubView(Context context) {
			super(context);
			this.context = context;

			text_paint = new Paint();
			text_paint.setStyle(Paint.Style.FILL);
			text_paint.setARGB(255, 255, 255, 255);
			text_paint.setTextSize(14);

			caption_paint = new Paint();
			caption_paint.setStyle(Paint.Style.FILL);
			caption_paint.setARGB(255, 200, 200, 255);
			caption_paint.setTextSize(16);

			bg_paint = new Paint();
			bg_paint.setStyle(Paint.Style.FILL);
			bg_paint.setARGB(200, 16, 19, 60);

			pos = -1;
			setOnTouchListener(this);
			rect = new RectF();
			rect.left = 0f;
			rect.bottom = (float) SUBVIEW_HEIGHT;
			rect.top = 0f;
			rect.right = (float) SUBVIEW_WIDTH;
			rowtexts = new String[SUBVIEW_MAX_ROWS];
		}

		public int getMyWidth() {
			return SUBVIEW_WIDTH;
		}

		/**
		 * Loads the picture drawn in onDraw by casting the database's drawable to BitmapDrawable
		 * and taking its bitmap.
		 */
		public void setLocationImage(int location_id) {
			this.location_id = location_id;
			pic = ((BitmapDrawable) (((AppStatics) getApplication()).getDb()
					.getMainImageForLocation(location_id))).getBitmap();

		}

		/**
		 * Keeps the full text in caption_complete and a display caption that fits 110 px. Widths
		 * are summed per character until they reach 110 or the text ends; if characters remain,
		 * the last kept one is replaced by "...". Example with 9 px characters and 18 letters: the
		 * sum reaches 117 at the 13th, so the caption becomes the first 12 letters plus "...".
		 * Empty text leaves caption empty.
		 */
		void setCaption(String text) {
			this.caption = text;
			this.caption_complete = text;

			caption_paint.getTextWidths(
					text.substring(0, Math.min(text.length(), 255)),
					captioncwidths);

			count = text.length();
			cidx = 0;
			float row_char_width = 0;
			while (cidx < count) {
				row_char_width += captioncwidths[cidx];
				if (row_char_width >= SUBVIEW_CAPTION_TEXT_WIDTH
						|| cidx + 1 == count) {
					caption = text.substring(0, cidx + 1);
					break;
				}
				cidx++;
			}
			if (cidx + 1 < count) {
				this.caption = caption.substring(0, caption.length() - 1)
						+ "...";
			}

		}

		/**
		 * Stores metres for sorting, then formats one decimal: 2500 m gives 2.5, or 1.3 when
		 * nautical miles are configured (2.5 × 0.54 = 1.3499...).
		 */
		void setDistance(float f) {
			distance = f;
			DecimalFormat df = new DecimalFormat("0.0");
			float d = f / 1000;
			boolean nautical = ((AppStatics) getApplication())
					.getConfigWrapper().useNauticalMiles();
			if (nautical) {
				// kilometres to nautical miles
				d *= 0.5399568f;
			}
			distanceString = df.format(d) + " "
					+ ARView.this.getString(R.string.distance_unit);

		}

		/**
		 * Splits the text into rowtexts for onDraw, taking widths for up to 2000 characters; null
		 * leaves every row empty.
		 */
		void setDescription(String desc) {
			description = desc;

			if (description != null) {
				text_paint
						.getTextWidths(description.substring(0, Math.min(
								description.length(), 2000)),
								cwidths);

				count = description.length();
				cidx = 0;
				row_char_width = 0;
				row = 0;
				last_linebreak = 0;
				last_whitespace = 0;
				whitespace_this_row = false;

				// Wraps into at most SUBVIEW_MAX_ROWS rows of 110 px, breaking after the last
				// space in the row when there is one. whitespace_this_row stops a space from an
				// earlier row from pulling the break back. A space at index 0 is never used as a
				// break. The next row starts after the break.
				while (cidx < count && row < SUBVIEW_MAX_ROWS) {
					row_char_width += cwidths[cidx];
					if (description.charAt(cidx) == ' ') {
						whitespace_this_row = true;
						last_whitespace = cidx;
					}
					if (row_char_width >= SUBVIEW_TEXT_WIDTH
							|| cidx + 1 == count) {

						if (last_whitespace != 0 && whitespace_this_row) {
							cidx = last_whitespace;
						}

						rowtexts[row] = description.substring(last_linebreak,
								cidx + 1);
						last_linebreak = cidx + 1;
						row_char_width = 0;
						row++;
						whitespace_this_row = false;
					}
					cidx++;
				}
				// Text left over after the last row gets "..." appended to that row.
				if (cidx != count) {
					rowtexts[row - 1] += "...";
				}
			}

		}

		/**
		 * Returns the spec sizes. ARLayout passes UNSPECIFIED, whose size is 0, so the real 220 x
		 * 130 area comes from layout() in onLayout.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
		}

		/**
		 * Positions inside the box: picture at (5, 5) sized 90 x 100, caption baseline 16 + 5 = 21
		 * at x 100, description rows from baseline 35 in 14 px steps, and distance at baseline
		 * 120. distanceString is set by calcDistances, which onLocationUpdate runs right after
		 * load_locations adds the view.
		 */
		@Override
		public void onDraw(Canvas c) {
			if (this.getVisibility() == View.VISIBLE) {
				c.drawRect(rect, bg_paint);
				c.drawText(distanceString, 10, (float) SUBVIEW_HEIGHT - 10,
						text_paint);

				text_size = text_paint.getTextSize();
				caption_text_size = caption_paint.getTextSize();
				for (rowIndex = 0; rowIndex < SUBVIEW_MAX_ROWS; rowIndex++) {
					if (rowtexts[rowIndex] != null) {
						c.drawText(rowtexts[rowIndex], 100, caption_text_size
								+ SUBVIEW_MARGIN + text_size + (text_size * rowIndex),
								text_paint);
					}
				}

				c.drawText(caption, 100, caption_text_size + SUBVIEW_MARGIN,
						caption_paint);

				picrect.top = SUBVIEW_MARGIN;
				picrect.left = SUBVIEW_MARGIN;
				picrect.right = picrect.left + SUBVIEW_PIC_WIDTH;
				picrect.bottom = picrect.top + SUBVIEW_PIC_HEIGHT;
				c.drawBitmap(pic, null, picrect, null);

			}

		}

		/**
		 * Locations take two rows in calcy; ARSubSubView returns false and takes one.
		 */
		public boolean isLocation() {
			return true;
		}

		/**
		 * Consuming ACTION_DOWN is what lets this listener receive the ACTION_UP that opens the
		 * detail view with location_id.
		 */
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			boolean result = false;
			if (arg1.getAction() == MotionEvent.ACTION_UP) {
				// Open the detail view of the location.
				Intent intent = new Intent(context,
						LocationDetailView.class);
				intent.putExtra("location_id", location_id);
				startActivity(intent);
				result = true;
			} else if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
				result = true;
			}

			return result;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {

		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationStart(Animation arg0) {

		}

		/**
		 * Ascending by distance, with equal distances comparing as 0; Collections.sort in
		 * onLocationUpdate relies on this order.
		 */
		@Override
		public int compareTo(ARSubView arg0) {
			if (distance == arg0.distance) {
				return 0;
			} else {
				return (distance < arg0.distance ? -1 : 1);
			}

		}

	}

	/**
	 * Smaller 150 x 65 label for a waypoint showing only caption and distance. It takes one row in
	 * calcy, and a tap shows the full caption and description in a dialog.
	 */
	public class ARSubSubView extends ARSubView {
		/**
		 * These static fields hide the parent's instead of overriding them: code written in
		 * ARSubView, such as setCaption, still reads the parent values, so only this class's own
		 * code and getMyWidth see 150.
		 */
		static final int SUBVIEW_WIDTH = 150;

		static final int SUBVIEW_MARGIN = 5;

		static final int SUBVIEW_PIC_WIDTH = 0;
		static final int SUBVIEW_HEIGHT = 65;
		static final int SUBVIEW_TEXT_WIDTH = 80;
		static final int SUBVIEW_PIC_HEIGHT = 60;
		static final int SUBVIEW_MAX_ROWS = 2;
		static final int SUBVIEW_CAPTION_TEXT_WIDTH = 80;

		Rect bounds = new Rect();
		Rect distbounds = new Rect();

		public ARSubSubView(Context context) {
			super(context);
			setOnTouchListener(this);
			// Replaces the 220 x 130 background rect the parent constructor built.
			rect = new RectF();
			rect.left = 0f;
			rect.bottom = (float) SUBVIEW_HEIGHT;
			rect.top = 0f;
			rect.right = (float) SUBVIEW_WIDTH;
		}

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			boolean result = false;
			if (arg1.getAction() == MotionEvent.ACTION_UP) {
				new AlertDialog.Builder(context).setTitle(caption_complete)
						.setMessage(description)
						.setPositiveButton(
								context.getResources().getString(
										R.string.close_button),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Only dismisses the dialog.
									}
								}).show();

				result = true;
			} else if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
				result = true;
			}

			return result;
		}

		/**
		 * Stores the text without wrapping; it is only shown whole in the tap dialog, so rowtexts
		 * stays empty.
		 */
		@Override
		public void setDescription(String desc) {
			description = desc;
		}

		@Override
		public int getMyWidth() {
			return SUBVIEW_WIDTH;
		}

		@Override
		public boolean isLocation() {
			return false;
		}

		/**
		 * Centres caption and distance horizontally in the 150 px box and draws no picture, so pic
		 * may stay null. Example: a caption 60 px wide starts at 75 - 30 = 45, and with a bound 12
		 * px high its baseline is (int)(32.5 + 3) - 5 = 30. The distance baseline is fixed at 50.
		 */
		@Override
		public void onDraw(Canvas c) {
			if (this.getVisibility() == View.VISIBLE) {
				c.drawRect(rect, bg_paint);

				caption_paint.getTextBounds(caption, 0, caption.length(),
						bounds);

				text_paint.getTextBounds(distanceString, 0,
						distanceString.length(), distbounds);

				float pos = (int) ((SUBVIEW_WIDTH / 2.0)
						- (bounds.width() * 0.5));
				float pos2 = (int) ((SUBVIEW_WIDTH / 2.0)
						- (distbounds.width() * 0.5));

				c.drawText(caption, pos, (int) (SUBVIEW_HEIGHT / 2.0
						+ bounds.height() * 0.25) - SUBVIEW_MARGIN, caption_paint);
				c.drawText(distanceString, pos2, 50, text_paint);

			}
		}

	}

}
