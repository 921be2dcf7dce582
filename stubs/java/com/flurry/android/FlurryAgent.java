// Stand-in for the Flurry analytics SDK, which is not served from a package registry: it keeps the
// session count and the logged events in memory and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	public static int sessions;
	public static final List<String> events = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context) {
		sessions++;
	}

	public static synchronized void onEndSession(Context context) {
		sessions--;
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		events.add(eventId + (parameters == null ? "" : parameters.toString()));
	}
}
