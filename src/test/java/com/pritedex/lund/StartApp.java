/*
 * Launches the activity the manifest marks as the launcher for com.pritedex.lund, waits up to a
 * minute for it to start another activity, and builds that one visible. It then draws the new
 * window's decor view into a bitmap and writes it as target/screen.png. The JVM's HTTP proxy goes
 * to localhost on the start.directionsPort system property, or 8790 when it is unset. NATIVE
 * graphics mode is what lets the drawing produce real pixels.
 */
package com.pritedex.lund;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (./start runs it, with the stubs/ servers up; `mvn test` leaves it out): launches the
 * manifest's launcher activity under Robolectric, lets the first sync run, opens what the launcher
 * opens and saves a screenshot of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", System.getProperty("start.directionsPort", "8790"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pritedex.lund");
		// The class comes by name from the launch intent, so the test follows whatever the
		// manifest declares, and asSubclass throws ClassCastException if that class is not an
		// Activity.
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().visible().get();
		Intent next = null;
		// 1200 rounds of 50 ms make the minute named in the failure message.
		for (int i = 0; i < 1200 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(launcher).getNextStartedActivity();
		}
		assertEquals("the launcher opened nothing within a minute", true, next != null);
		Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
		// This idle runs work the new activity posted while starting, so its layout is measured
		// before the drawing.
		shadowOf(Looper.getMainLooper()).idle();

		View v = shown.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException if the decor view has a width or height of
		// zero.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File screen = new File("target/screen.png");
		try (FileOutputStream o = new FileOutputStream(screen)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Started " + launch.getComponent().getShortClassName() + ", which opened "
				+ next.getComponent().getShortClassName() + "; screenshot: " + screen.getAbsolutePath());
	}
}
