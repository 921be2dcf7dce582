/*
 * Robolectric tests of GalteNiaProperties. The first checks the shared instance's server addresses
 * and its data and database paths under external storage. The second checks that a context whose
 * resources define both port strings gets those ports when the app targets Android 7.
 */
package com.galtenia.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class GalteNiaPropertiesTest {

	@Test
	public void galteniaServerResourcePointsAtThisMachineAndPicksTheAppDataDir() {
		GalteNiaProperties p = GalteNiaProperties.getSharedInstance(RuntimeEnvironment.getApplication());
		assertEquals("http://127.0.0.1:8780", p.SERVER_HTTP);
		assertEquals("ws://127.0.0.1:8787", GalteNiaProperties.SERVER_WS);
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(sd + "/Android/data/com.pritedex.lund/files/", p.getAppDataDir());
		assertEquals(sd + "/Android/data/com.pritedex.lund/files/databases/lund.sqlite", p.getAppDbPath());
	}

	/** An app that also names both ports in its strings gets them, also when it targets Android 7 or later. */
	@Test
	public void portStringsAreUsedAlsoForANewerTarget() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// From Android 7 on, world-readable preferences are refused.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		final Resources r = app.getResources();
		final Resources withPorts = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String pkg) {
				// Fake ids 1 and 2 stand for the two port names, and any other lookup goes to the
				// real resources.
				return name.equals("galtenia_server_port") ? 1 : name.equals("galtenia_server_longpoll_port") ? 2 : r.getIdentifier(name, type, pkg);
			}

			@Override
			public String getString(int id) {
				return id == 1 ? "8780" : id == 2 ? "8788" : r.getString(id);
			}
		};
		Context c = new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				// Returning itself keeps the object under test on these resources even if it asks
				// for the application context.
				return this;
			}

			@Override
			public Resources getResources() {
				return withPorts;
			}
		};
		// SERVER_WS is static and the constructor overwrites it, so the old value is saved here
		// and restored in finally for the other test.
		String ws = GalteNiaProperties.SERVER_WS;
		try {
			// The Context constructor is called through reflection to get a fresh instance built
			// from the fake resources, not the shared one.
			Constructor<GalteNiaProperties> make = GalteNiaProperties.class.getDeclaredConstructor(Context.class);
			make.setAccessible(true);
			GalteNiaProperties p = make.newInstance(c);
			assertEquals("http://127.0.0.1:8780", p.SERVER_HTTP);
			// 8788 comes from the long-poll port string, where the first test sees 8787.
			assertEquals("ws://127.0.0.1:8788", GalteNiaProperties.SERVER_WS);
		} finally {
			GalteNiaProperties.SERVER_WS = ws;
		}
	}
}
