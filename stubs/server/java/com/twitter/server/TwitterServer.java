// Plain stand-in for the Twitter service (a sign-in service that can't be reached here), for the
// real twitter4j client, which a twitter4j.properties on the class path points at it. It answers
// the OAuth 1.0a request token and access token steps (the user's approval always succeeds) and
// the status update, which needs an access token issued to the same consumer; it keeps each
// posted status. Built with the tests (not on the app's class path) and run as
//   java -cp <test class path> com.twitter.server.TwitterServer [PORT]
// or started in-process.
package com.twitter.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {

	public static final int DEFAULT_PORT = 8785;

	/** The statuses posted, oldest first. */
	public static final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

	// Token -> the consumer key it was issued to.
	private final Map<String, String> requestTokens = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> accessTokens = Collections.synchronizedMap(new HashMap<String, String>());
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
	}

	public static TwitterServer start(int port) throws IOException {
		return new TwitterServer(port);
	}

	private TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					answer(ex);
				} finally {
					ex.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> oauth = oauthParams(ex.getRequestHeaders().getFirst("Authorization"));
		String consumer = oauth.get("oauth_consumer_key");
		String token = oauth.get("oauth_token");
		if (path.equals("/oauth/authorize")) {
			// The page the app's web view shows while the user approves.
			send(ex, 200, "text/html", "<html><body>Lund may post for you.</body></html>");
		} else if (consumer == null || consumer.length() == 0) {
			send(ex, 401, "text/plain", "no consumer");
		} else if (path.equals("/oauth/request_token")) {
			String t = "rt-" + UUID.randomUUID();
			requestTokens.put(t, consumer);
			send(ex, 200, "text/plain", "oauth_token=" + t + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token")) {
			if (token == null || !consumer.equals(requestTokens.remove(token))) {
				send(ex, 401, "text/plain", "invalid request token");
				return;
			}
			String t = "at-" + UUID.randomUUID();
			accessTokens.put(t, consumer);
			send(ex, 200, "text/plain", "oauth_token=" + t + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=1&screen_name=lund");
		} else if (path.endsWith("/statuses/update.json")) {
			if (token == null || !consumer.equals(accessTokens.get(token))) {
				send(ex, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
				return;
			}
			String status = form(ex.getRequestBody()).get("status");
			if (status == null) {
				send(ex, 403, "application/json", "{\"errors\":[{\"message\":\"Missing status\",\"code\":170}]}");
				return;
			}
			statuses.add(status);
			send(ex, 200, "application/json", "{\"id\":" + statuses.size() + ",\"text\":\"" + json(status) + "\"}");
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/** The parameters of an "OAuth k="v", ..." header; empty without one. */
	private static Map<String, String> oauthParams(String header) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				result.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return result;
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static String json(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
