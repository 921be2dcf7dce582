// Stand-in for the old Google Analytics tracker for Android, which is not served from a package
// registry: it keeps the tracked page views in memory until dispatch() and sends nothing anywhere.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String accountId;
	public final List<String> pending = new ArrayList<String>();
	public final List<String> dispatched = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackPageView(String page) {
		if (accountId != null) {
			pending.add(page);
		}
	}

	public synchronized boolean dispatch() {
		dispatched.addAll(pending);
		pending.clear();
		return accountId != null;
	}

	public synchronized void stopSession() {
		accountId = null;
	}
}
