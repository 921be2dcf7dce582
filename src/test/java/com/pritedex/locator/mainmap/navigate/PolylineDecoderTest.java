package com.pritedex.locator.mainmap.navigate;

import static org.junit.Assert.assertEquals;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PolylineDecoderTest {

	// The example of the encoded polyline format's description: (38.5, -120.2), (40.7, -120.95),
	// (43.252, -126.453). The backslash-free string needs no JSON escaping.
	static final String ENCODED = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

	@Test
	public void overviewOfADirectionsAnswerDecodesToItsPoints() {
		String json = "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + ENCODED + "\",\"levels\":\"PPP\"}}]}";
		GeoPoint[] points = GDirectionsParser.getOverview(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		assertEquals(3, points.length);
		assertEquals(new GeoPoint(38500000, -120200000), points[0]);
		assertEquals(new GeoPoint(40700000, -120950000), points[1]);
		assertEquals(new GeoPoint(43252000, -126453000), points[2]);
		assertEquals(GDirectionsParser.getOverview(json), Arrays.asList(points));
	}
}
