/*
 * Robolectric test for the random screen, which on a shake flips through locations and then shows
 * one with its distance from the current fix and a button that opens its detail screen. The test
 * gives Android's location manager a fix and its sensor manager an accelerometer, sends two
 * readings to make a shake, lets the main looper run the flips, then checks the result and that
 * leaving mid-spin still ends the spin.
 */
package com.pritedex.locator.randomview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import com.pritedex.locator.R;
import com.pritedex.locator.db.Content;
import com.pritedex.locator.detailview.LocationDetailView;

@RunWith(RobolectricTestRunner.class)
public class RandomViewTest {

	@Test
	public void shakeFlipsToALocationAndShowInfoOpensIt() throws Exception {
		Content.sql("INSERT INTO location (id, caption, latitude, longitude, desc, sub_heading) VALUES "
				+ "('7', 'Lund Cathedral', '55.7047', '13.1935', '', '')");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.6950);
		fix.setLongitude(13.1935);
		fix.setTime(System.currentTimeMillis());
		// The fix lies due south of the location, on the same longitude.
		shadowOf((LocationManager) Content.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		SensorManager sensors = (SensorManager) Content.app().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// The accelerometer is added before the activity starts, so the activity finds one to
		// listen to.
		shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<RandomView> controller = Robolectric.buildActivity(RandomView.class).setup();
		RandomView random = controller.get();

		// A shake: two readings 150 ms apart whose sum jumps by 300.
		Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Readings are sent straight to the listeners the activity registered.
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 0, 0, 0 }).build());
		Thread.sleep(150);
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 100, 100, 100 }).build());
		// The flips run until each has grown past 400 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		assertEquals("Lund Cathedral", ((TextView) random.findViewById(R.id.randomview_location_caption)).getText().toString());
		int distanceId = random.getResources().getIdentifier("id/randomview_location_distance", null, random.getPackageName());
		// The two points differ by 0.0097 degrees of latitude, about 1.08 km, shown rounded as 1.1
		// km.
		assertEquals("1.1 km", ((TextView) random.findViewById(distanceId)).getText().toString());
		View showInfo = random.findViewById(R.id.randomview_location_button);
		assertEquals(View.VISIBLE, showInfo.getVisibility());
		showInfo.performClick();
		Intent detail = shadowOf(random).getNextStartedActivity();
		assertEquals(LocationDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals(7, detail.getIntExtra("location_id", 0));

		// Another shake, then the screen is left while it spins: the spin ends without a crash.
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 0, 0, 0 }).build());
		Thread.sleep(150);
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 100, 100, 100 }).build());
		// The show-info button is hidden while the spin runs.
		assertEquals(View.INVISIBLE, showInfo.getVisibility());
		// Pausing mid-spin: the five seconds of idling still run the remaining flips, after which
		// the button is shown again.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, showInfo.getVisibility());
	}
}
