package com.pritedex.locator;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galtenia.GalteNiaSync;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pritedex.locator.db.DBApp;
import com.pritedex.locator.db.DBHandler;
import com.pritedex.locator.galtenia.EventHandler;
import com.pritedex.locator.utils.ConfigWrapper;

/**
 * The application object: it owns the objects every screen shares and the state they hand to
 * each other (the current app, the theme and the directions target the map shows next).
 */
public class AppStatics extends Application implements Application.ActivityLifecycleCallbacks {

	private DBHandler db;
	private ConfigWrapper configWrapper;
	private MalvaLocationManager locationManager;
	private GoogleAnalyticsTracker tracker;
	private GalteNiaSync galteNia;

	public DBApp currentApp;
	public int themeId;
	public int directionsLocationId;
	public int directionsEventId;
	public int directionsCampaignId;
	public boolean mapWantsToReset;
	public String planner_url;

	// How many screens are started, and when the last of them was stopped (0: no time away; the
	// time away counts only until the return that ends it has shown its screen).
	private int visibleScreens;
	private long stoppedAt;

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
	}

	/** The content database, opened and its structure validated on first use and after the tab host closed it. */
	public DBHandler getDb() {
		if (db == null) {
			db = new DBHandler(this);
		}
		if (!db.isOpen()) {
			try {
				db.open();
				db.validateStructure();
				planner_url = db.getSetting("planner_url");
			} catch (Exception e) {
				Log.e("AppStatics", "Content database can't be opened", e);
			}
		}
		return db;
	}

	public ConfigWrapper getConfigWrapper() {
		if (configWrapper == null) {
			configWrapper = new ConfigWrapper(this);
		}
		return configWrapper;
	}

	public MalvaLocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = new MalvaLocationManager(this);
		}
		return locationManager;
	}

	/** The GalteNia sync engine; the app's EventHandler listens to what it reports. */
	public GalteNiaSync getGalteNia() {
		if (galteNia == null) {
			galteNia = new GalteNiaSync(this);
			new EventHandler(this);
		}
		return galteNia;
	}

	public float getDensity() {
		return getResources().getDisplayMetrics().density;
	}

	public boolean trackGoogleAnalytic(String key) {
		return trackGoogleAnalytic(key, "");
	}

	/** Tracks the page that the string resource named key holds; false when there is none. */
	public boolean trackGoogleAnalytic(String key, String suffix) {
		int id = getResources().getIdentifier(key, "string", getPackageName());
		if (id == 0) {
			return false;
		}
		if (tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession(getString(R.string.ga_api_key), this);
		}
		tracker.trackPageView(getString(id) + suffix);
		return true;
	}

	public void dispatchTracker() {
		if (tracker != null) {
			tracker.dispatch();
		}
	}

	public void stopTrackerSession() {
		if (tracker != null) {
			tracker.stopSession();
			tracker = null;
		}
	}

	/** Marks a move inside the app, so no splash follows it. */
	public void delaySplash(Activity activity) {
		stoppedAt = 0;
	}

	/**
	 * Called by a screen that comes back: after more than the configured delay away from the app,
	 * the dynamic splash is shown over it for the current app's visible time.
	 */
	public void showSplash(Activity activity) {
		boolean away = stoppedAt != 0 && SystemClock.elapsedRealtime() - stoppedAt > getConfigWrapper().dynamicSplashDelay();
		stoppedAt = 0;
		if (!away || !getConfigWrapper().includeDynamicSplash()) {
			return;
		}
		Drawable splash = currentApp != null && currentApp.splash_id != 0
				? Drawable.createFromPath(getDb().getDynamicSplashWithId(currentApp.splash_id)) : getDb().getDynamicSplashDrawable();
		if (splash == null) {
			return;
		}
		ImageView image = (ImageView) View.inflate(activity, R.layout.dynamic_splash, null);
		image.setImageDrawable(splash);
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(image);
		dialog.show();
		long visible = currentApp != null && currentApp.visible_time > 0 ? (long) (currentApp.visible_time * 1000) : 3000;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		}, visible);
	}

	public void onActivityStopped(Activity activity) {
		if (--visibleScreens == 0) {
			stoppedAt = SystemClock.elapsedRealtime();
		}
	}

	public void onActivityStarted(Activity activity) {
		visibleScreens++;
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	public void onActivityResumed(Activity activity) {
		// The return is over once a screen is shown; the tab host resumes its tab after itself.
		if (!(activity instanceof ActivityGroup)) {
			stoppedAt = 0;
		}
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	public void onActivityDestroyed(Activity activity) {
	}
}
