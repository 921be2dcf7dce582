/*
 * Shows a random location's picture, picked by shaking the phone. A shake starts a chain of card
 * flips: each first half ends in DisplayNextView, which posts SwapViews to swap the two image
 * views and start the second half. That second half ends in onAnimationEnd here, which lengthens
 * the duration and flips again. Once the duration passes 400 ms, the button, hint and distance for
 * the location now shown appear, and shake detection resumes. The accelerometer listens only
 * between onResume and onPause.
 */
package com.pritedex.locator.randomview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBLocation;
import com.pritedex.locator.detailview.LocationDetailView;
import com.galtenia.utils.GalteNiaProperties;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RandomView extends Activity implements View.OnClickListener,
		Animation.AnimationListener, SensorListener {

	ArrayList<Drawable> images;
	public ImageView iv;
	public ImageView iv2;
	boolean isFirstImage;
	private ArrayList<DBLocation> locations;
	private TextView distanceText = null;
	/**
	 * Public because SwapViews reads it for the second half of each flip.
	 */
	public long duration = 80;
	private int location_index;
	private int show_this_location_index;
	private SensorManager sensorMgr;
	private long lastUpdate = -1;
	private float last_x, last_y, last_z;
	/**
	 * Compared with the scaled acceleration change worked out in onSensorChanged.
	 */
	private static final int SHAKE_THRESHOLD = 2500;
	public static final Integer SOUND_FLIP = 1;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		View cView = View.inflate(this, R.layout.random_view, null);
		setContentView(cView);
		super.onCreate(savedInstanceState);

		locations = ((AppStatics) this.getApplication()).getDb()
				.getLocationsWithMainImage();

		// The distance view is looked up by name, so a layout without it gives 0, and no distance
		// is ever shown.
		int resourceId = getResources().getIdentifier(
				"id/randomview_location_distance", null, this.getPackageName());
		if (resourceId != 0) {
			distanceText = (TextView) findViewById(resourceId);
		}

		// With no located images, none of the views, sounds or sensors are set up, and onResume
		// skips the sensor too.
		if (locations.size() > 0) {
			iv = (ImageView) findViewById(R.id.randomview_imageview);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.randomviewstart));
			iv.setOnClickListener(this);

			iv2 = (ImageView) findViewById(R.id.randomview_imageview2);
			iv2.setVisibility(View.GONE);
			// Preloads the hidden view so that the first flip reveals a random location.
			iv2.setImageDrawable(randomDrawable());

			// Initialize SoundPool

			soundPool = new SoundPool(20, AudioManager.STREAM_RING, 0);

			soundPoolMap = new HashMap<Integer, Integer>();

			soundPoolMap.put(SOUND_FLIP, soundPool.load(this,
					R.raw.wheelspun, 1));

			// Paths are relative to the app data dir. An unreadable file gives a null Drawable,
			// which leaves the layout's own background.
			String bg_path = ((AppStatics) this.getApplication()).getDb()
					.getRandomBackgroundImagePath();
			String base = GalteNiaProperties.getSharedInstance(
					this.getApplicationContext()).getAppDataDir();
			if (bg_path != null) {
				Drawable d = Drawable.createFromPath(base + bg_path);
				if (d != null)
					cView.setBackgroundDrawable(d);
			} else {
				// fallback to spinner image
				bg_path = ((AppStatics) this.getApplication()).getDb()
						.getSpinnerBackgroundImagePath();
				if (bg_path != null) {
					Drawable d = Drawable.createFromPath(base + bg_path);
					if (d != null)
						cView.setBackgroundDrawable(d);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (locations.size() > 0) {
			sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

			boolean accelSupported = sensorMgr.registerListener(this,
					SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME);

			// registerListener returns false when the device has no accelerometer.
			if (!accelSupported) {
				// no accelerometer on this device
				sensorMgr.unregisterListener(this,
						SensorManager.SENSOR_ACCELEROMETER);
			}
		}
		((AppStatics) this.getApplication())
				.trackGoogleAnalytic("GA_TRACKER_RANDOM");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		((AppStatics) this.getApplication()).showSplash(this);
	}

	@Override
	public void onDestroy() {
		if (soundPool != null)
			soundPool.release();
		super.onDestroy();
		((AppStatics) this.getApplication()).delaySplash(this);
	}

	@Override
	protected void onPause() {
		// unregister listener
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this,
					SensorManager.SENSOR_ACCELEROMETER);
			// Nulled so that finishRandomSequence does not start listening again while the
			// activity is paused.
			sensorMgr = null;
		}
		super.onPause();
	}

	Drawable randomDrawable() {
		// The location whose image was preloaded last is the one about to be shown.
		// show_this_location_index always points at the visible picture, while location_index
		// points at the hidden one. Picks range from 0 to size-1 and may repeat.
		show_this_location_index = location_index;
		location_index = (int) (Math.random() * locations.size());
		return locations.get(location_index).main_image;

	}

	private void applyRotation(float start, float end) {
		final float centerX = iv.getWidth() / 2.0f;
		final float centerY = iv.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final FlipAnimation rotation = new FlipAnimation(start, end, centerX,
				centerY);

		rotation.setDuration(duration);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new LinearInterpolator());
		// The first half's listener is DisplayNextView, not this activity, so onAnimationEnd here
		// fires only after each second half.
		rotation.setAnimationListener(new DisplayNextView(isFirstImage, iv,
				iv2, this));

		// isFirstImage was toggled before this call, so true means iv is the view to turn away.
		if (isFirstImage) {
			iv.startAnimation(rotation);

		} else {
			iv2.startAnimation(rotation);

		}
	}

	public void onClick(View v) {
		// The image view also sends clicks here, but its id does not match, so those clicks do
		// nothing.
		if (v.getId() == R.id.randomview_location_button) {
			Intent intent = new Intent(this, LocationDetailView.class);
			intent.putExtra("location_id",
					locations.get(show_this_location_index).id);
			startActivity(intent);
		}
	}

	public void onAnimationEnd(Animation animation) {
		isFirstImage = !isFirstImage;
		// Truncated to long each time, the duration goes 80, 92, 105, 120 and on to 362, then 416.
		// That makes twelve flips before 416 passes 400 and the value resets for the next shake.
		duration = (long) (duration + duration * .15);
		if (duration < 400)
			applyRotation(0, 90);
		else {
			duration = 80;
			finishRandomSequence();
		}

	}

	private void finishRandomSequence() {
		Button b = (Button) findViewById(R.id.randomview_location_button);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(this);

		TextView text = (TextView) findViewById(R.id.randomview_text);
		text.setVisibility(View.VISIBLE);
		text.setText(getResources().getText(R.string.randomview_shake_again));

		if (distanceText != null) {
			distanceText.setVisibility(View.VISIBLE);
			Location here = ((AppStatics) this.getApplication())
					.getLocationManager().getAnyLocation();
			if (here != null) {
				DBLocation loc = locations.get(show_this_location_index);
				Location locLocation = new Location("dummy");
				locLocation.setLatitude(loc.latitude);
				locLocation.setLongitude(loc.longitude);
				float meterDist = locLocation.distanceTo(here);
				// Below 1000 m the distance shows whole metres, for example "734 m". Otherwise
				// 12345 m shows as "12" and 5432 m as "5.4", followed by the unit string.
				if (meterDist < 1000) {
					int meters = (int) meterDist;
					distanceText.setText(meters + " m");
				} else {
					float kmDist = meterDist / 1000;
					DecimalFormat df;
					// The number of decimals is chosen from the kilometre value, before any
					// nautical conversion.
					if (kmDist > 10.0)
						df = new DecimalFormat("0");
					else
						df = new DecimalFormat("0.0");
					if (((AppStatics) this.getApplication()).getConfigWrapper()
							.useNauticalMiles())
						// kilometres to nautical miles
						kmDist *= 0.5399568;
					String distanceString = df.format(kmDist);
					distanceText.setText(distanceString
							+ " "
							+ getApplicationContext().getResources().getString(
									R.string.distance_unit));
				}
			} else {
				distanceText.setVisibility(View.GONE);
			}

		}
		// After onPause there is no manager; onResume listens again.
		if (sensorMgr != null)
			sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAccuracyChanged(int sensor, int accuracy) {
	}

	private float x, y, z;

	public void onSensorChanged(int sensor, float[] values) {

		if (sensor == SensorManager.SENSOR_ACCELEROMETER) {

			long curTime = System.currentTimeMillis();
			// only allow one update every 100ms.
			if ((curTime - lastUpdate) > 100) {
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;
				x = values[SensorManager.DATA_X];
				y = values[SensorManager.DATA_Y];
				z = values[SensorManager.DATA_Z];
				// This is the change in the sum of the three axes per millisecond, times 10000.
				// Over 110 ms, a change of 3 gives about 273, and a change of about 28 is needed
				// to pass 2500.
				float speed = Math.abs(x + y + z - last_x - last_y - last_z)
						/ diffTime * 10000;
				if (speed > SHAKE_THRESHOLD) {
					startRandomSequence();
				}
				// The last values are kept only for readings that passed the 100 ms gate.
				last_x = x;
				last_y = y;
				last_z = z;
			}
		}
	}

	private void startRandomSequence() {
		TextView text = (TextView) findViewById(R.id.randomview_text);
		text.setVisibility(View.INVISIBLE);
		View btn = findViewById(R.id.randomview_location_button);
		btn.setVisibility(View.INVISIBLE);
		// Listening stops during the flips and is restored by finishRandomSequence.
		sensorMgr.unregisterListener(this,
				SensorManager.SENSOR_ACCELEROMETER);
		isFirstImage = !isFirstImage;
		applyRotation(0, 90);
	}

	public void updateLocationText() {
		TextView tv = (TextView) findViewById(R.id.randomview_location_caption);
		// Called from SwapViews after randomDrawable has moved the shown index, so the caption
		// matches the picture just revealed.
		tv.setText(locations.get(show_this_location_index).caption);
	}

	public void playSoundEffect() {
		playSound(SOUND_FLIP);
	}

	public void playSound(int sound) {
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_RING);
		float streamVolumeMax = mgr
				.getStreamMaxVolume(AudioManager.STREAM_RING);
		// The effect plays at the ring stream's current share of its maximum, for example 5/7 ≈
		// 0.71 on both channels, with no loop and at normal rate.
		float volume = streamVolumeCurrent / streamVolumeMax;
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);
	}

}
