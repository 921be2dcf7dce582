// The directions service replacement (maps.googleapis.com can't be reached here). It answers
// /maps/api/directions/json for the origin and destination in the request ("lat,lng" each) with
// status OK and one route: the straight line between them, as an encoded overview polyline, and its
// great-circle length as the leg's distance. The app reaches it as its HTTP proxy (the JVM's
// http.proxyHost and http.proxyPort), so the URL in GDirectionsParser stays. Tests start it
// in-process; the start script runs it as
//   java -cp target/test-classes com.google.maps.server.DirectionsServer PORT
package com.google.maps.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DirectionsServer {

	private static final double EARTH_RADIUS_M = 6371008.8;

	private final HttpServer server;

	public DirectionsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/maps/api/directions/json", this::answer);
	}

	/** Starts serving; returns the port (useful when 0 asked for a free one). */
	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = new DirectionsServer(Integer.parseInt(args[0])).start();
		System.out.println("Directions replacement on port " + port);
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] body = directions(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String directions(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		double[] from = latLng(params.get("origin"));
		double[] to = latLng(params.get("destination"));
		if (from == null || to == null) {
			return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		}
		long metres = Math.round(greatCircle(from, to));
		String points = encode(new double[][] { from, to });
		return "{\"status\":\"OK\",\"routes\":[{\"summary\":\"\",\"legs\":[{"
				+ "\"distance\":{\"value\":" + metres + ",\"text\":\"" + String.format(Locale.ROOT, "%.1f km", metres / 1000.0) + "\"},"
				+ "\"start_location\":" + point(from) + ",\"end_location\":" + point(to) + "}],"
				// One level per point; the straight line has no finer points to leave out when zoomed out.
				+ "\"overview_polyline\":{\"points\":\"" + points.replace("\\", "\\\\") + "\",\"levels\":\"PP\"}}]}";
	}

	private static double[] latLng(String s) {
		if (s == null) {
			return null;
		}
		String[] parts = s.split(",");
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] { lat, lng } : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String point(double[] p) {
		return "{\"lat\":" + p[0] + ",\"lng\":" + p[1] + "}";
	}

	// Haversine distance in metres.
	private static double greatCircle(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
	}

	// The encoded polyline format: each coordinate in 1e-5 degrees as the difference from the
	// previous point, zigzag-signed, in 5-bit groups (low first), each group + 63, with 0x20 on
	// every group but the last.
	private static String encode(double[][] points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0;
		long lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1E5);
			long lng = Math.round(p[1] * 1E5);
			encodeValue(lat - lastLat, out);
			encodeValue(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void encodeValue(long delta, StringBuilder out) {
		long v = delta < 0 ? ~(delta << 1) : delta << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}
}
