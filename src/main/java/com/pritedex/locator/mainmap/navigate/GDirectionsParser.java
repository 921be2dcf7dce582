/*
 * Builds a driving-directions request URL and turns the JSON reply into map points by decoding the
 * first route's overview polyline. One getOverview reads the reply from a stream and hands the
 * polyline to PolylineDecoder. The other takes the reply as a string and uses decodePoly here.
 * Both return null when the reply can't be parsed, its status is not OK, or decoding throws.
 */
package com.pritedex.locator.mainmap.navigate;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GDirectionsParser {
	public static String getUrl(double fromLat, double fromLon, double toLat,
			double toLon) {
		return "http://maps.googleapis.com/maps/api/directions/json?origin="
				+ fromLat + "," + fromLon + "&destination=" + toLat + ","
				+ toLon + "&mode=driving&units=metric&region=se&language=sv&sensor=true";
	}

	public static GeoPoint[] getOverview(InputStream is) {
		GeoPoint[] decoded = null;

		// Lines are joined with their breaks dropped. A null stream leaves this empty, the JSON
		// parse below rejects it, and the method returns null.
		String result = "";
		try {

			if (is != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String line = "";
				while ((line = reader.readLine()) != null) {
					result += line;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getString("status").compareToIgnoreCase("OK") == 0) {
				String levels = jsonObject.getJSONArray("routes")
						.getJSONObject(0).getJSONObject("overview_polyline")
						.getString("levels");
				String polyline = jsonObject.getJSONArray("routes")
						.getJSONObject(0).getJSONObject("overview_polyline")
						.getString("points");
				// Only the length of the levels string is passed on, together with the encoded
				// points.
				decoded = PolylineDecoder.decodePoints(polyline,
						levels.length());

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return decoded;
	}
	
	public static List<GeoPoint> getOverview(String result) {
		List<GeoPoint> decoded = null;

		 try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getString("status").compareToIgnoreCase("OK") == 0) {			
				String polyline = jsonObject.getJSONArray("routes")
						.getJSONObject(0).getJSONObject("overview_polyline")
						.getString("points");
				decoded = decodePoly(polyline);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return decoded;
	}


	public static List<GeoPoint> decodePoly(String encoded) {

	    List<GeoPoint> poly = new ArrayList<GeoPoint>();
	    // Each point is two variable-length numbers, latitude then longitude, and each number is a
	    // delta added to the running total from the previous point.
	    int index = 0, len = encoded.length();
	    int lat = 0, lng = 0;

	    while (index < len) {
	        int b, shift = 0, result = 0;
	        do {
	            // Each char minus 63 gives 5 data bits plus a continue flag (0x20), and the chunks
	            // are stacked low bits first. A string that ends in the middle of a number makes
	            // charAt throw; getOverview(String) catches this and returns null.
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        // The lowest bit is the sign. 'A' gives b=2, result 2, even, delta +1. '@' gives b=1,
	        // result 1, odd, so ~0 = -1.
	        int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
	        lat += dlat;

	        shift = 0;
	        result = 0;
	        do {
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
	        lng += dlng;

	        // The sums are in 1e-5 degrees but GeoPoint takes 1e-6, so 3850000 becomes 38.5
	        // degrees, which becomes 38500000.
	        GeoPoint p = new GeoPoint((int) ((lat / 1E5) * 1E6),
	                 (int) ((lng / 1E5) * 1E6));
	        poly.add(p);
	    }

	    return poly;
	}
}
