package com.pritedex.locator.mainmap.navigate;

import com.google.android.maps.GeoPoint;

import java.util.List;

/**
 * Decodes an encoded polyline (the overview_polyline points of a directions answer) into map points.
 */
public class PolylineDecoder {

	/**
	 * numLevels is the length of the polyline's levels string. Every point is kept whatever its
	 * level, so it does not change the result.
	 */
	public static GeoPoint[] decodePoints(String encoded, int numLevels) {
		List<GeoPoint> points = GDirectionsParser.decodePoly(encoded);
		return points.toArray(new GeoPoint[points.size()]);
	}
}
