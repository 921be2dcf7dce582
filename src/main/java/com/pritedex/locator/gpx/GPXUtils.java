/*
 * Builds a GPX 1.1 document as one string, with a single track and segment. It holds one trkpt per
 * Location in list order, with ele only when the fix has an altitude and with the fix time written
 * in UTC.
 */
package com.pritedex.locator.gpx;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes recorded fixes as GPX text, the form My_tracks keeps and GPX reads back.
 */
public class GPXUtils {

	public static String locationsToGPXTrack(List<Location> locations, String name) {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The pattern ends in a literal Z, so the formatter has to run in UTC for the times to
		// match that suffix.
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder gpx = new StringBuilder();
		gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		gpx.append("<gpx version=\"1.1\" creator=\"Locator\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		gpx.append("<trk><name>").append(escape(name)).append("</name><trkseg>\n");
		for (Location l : locations) {
			gpx.append("<trkpt lat=\"").append(l.getLatitude()).append("\" lon=\"").append(l.getLongitude()).append("\">");
			if (l.hasAltitude()) {
				gpx.append("<ele>").append(l.getAltitude()).append("</ele>");
			}
			gpx.append("<time>").append(time.format(new Date(l.getTime()))).append("</time></trkpt>\n");
		}
		gpx.append("</trkseg></trk>\n</gpx>\n");
		return gpx.toString();
	}

	private static String escape(String s) {
		// & is replaced first so that the ampersands of the entities added after it are not
		// escaped again; for example, a<"b" becomes a&lt;&quot;b&quot;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
