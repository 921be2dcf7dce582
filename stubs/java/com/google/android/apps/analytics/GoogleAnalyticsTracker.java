// Stand-in for the old Google Analytics tracker for Android, which is not served from a package
// registry: it keeps nothing and sends nothing anywhere.
package com.google.android.apps.analytics;

import android.content.Context;

public final class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackPageView(String page) {
	}

	public void dispatch() {
	}

	public void stopSession() {
	}
}
