/*
 * Robolectric tests that run the location detail view's share dialog for each service and check
 * what leaves the app: e-mail through a started activity whose EXTRA_INTENT holds a SEND intent,
 * Facebook through the in-memory Facebook.posts list, and Twitter through the statuses a local
 * TwitterServer received. domkyrkan seeds one location and opens its detail view. share clicks
 * through the dialog and lets the main looper finish the work the click posted. The Twitter test
 * also starts a local directions server as the JVM's HTTP proxy and undoes all of this in its
 * finally block.
 */
package com.pritedex.locator.sharetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.android.Facebook;
import com.google.maps.server.DirectionsServer;
import com.pritedex.locator.R;
import com.pritedex.locator.db.Content;
import com.pritedex.locator.detailview.LocationDetailView;
import com.pritedex.locator.detailview.LocationDetailViewTest;
import com.twitter.server.TwitterServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ShareToolsTest {

	/**
	 * Inserts location 7 first, so the extra statements in more can refer to it (a location_image
	 * row with location '7', or a setting row), and then opens the detail view for location_id 7.
	 */
	static LocationDetailView domkyrkan(String... more) {
		Content.sql("INSERT INTO location (id, caption, sub_heading, \"desc\", latitude, longitude) VALUES ('7', 'Domkyrkan', '', 'A church', '55.7', '13.19')");
		Content.sql(more);
		return LocationDetailViewTest.open("location_id", 7);
	}

	/** Share button, then the service's button in the share dialog. */
	static void share(LocationDetailView a, int service) {
		a.findViewById(R.id.detailview_share_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(service).performClick();
		// Without this idle, work the click posts to the main looper would not have run when the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void emailSendsTheEmailTextSettingFilledIn() {
		LocationDetailView a = domkyrkan("INSERT INTO setting (id, setting, value) VALUES ('1', 'email_text', '{TITLE}: {DESC} ({LAT}, {LONG})')");
		share(a, R.id.sharetools_share_dialog_more);

		// The started activity is not the SEND intent itself: it carries that intent as its
		// EXTRA_INTENT extra, which is what the assertions read.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Domkyrkan", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The email_text template fills in from the seeded row: {TITLE} becomes Domkyrkan, {DESC}
		// becomes A church, and {LAT}, {LONG} become 55.7, 13.19.
		assertEquals("Domkyrkan: A church (55.7, 13.19)", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookPostsTheTextAndMainPictureToTheStandIn() throws Exception {
		LocationDetailViewTest.image("img/a.png");
		LocationDetailView a = domkyrkan("INSERT INTO location_image (id, location, source) VALUES ('1', '7', 'img/a.png')",
				"INSERT INTO setting (id, setting, value) VALUES ('1', 'facebook_text', '{TITLE}: {DESC}')");
		// Facebook.posts is static and outlives a single test, so earlier posts must go for the
		// size check to count only this share.
		Facebook.posts.clear();
		share(a, R.id.sharetools_share_dialog_facebook);

		assertEquals(1, Facebook.posts.size());
		// Each entry is { graphPath, params }, in the order Facebook.request stores them.
		assertEquals("me/photos", Facebook.posts.get(0)[0]);
		Bundle params = (Bundle) Facebook.posts.get(0)[1];
		assertEquals("Domkyrkan: A church", params.getString("message"));
		// The picture must match the bytes of res/drawable/placeholder.png.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/drawable/placeholder.png")), params.getByteArray("picture"));
	}

	@Test
	public void twitterSignsInOnceThenUpdatesTheStatusWithTheStoredToken() throws Exception {
		TwitterServer server = TwitterServer.start(TwitterServer.DEFAULT_PORT);
		// The directions replacement as the JVM's HTTP proxy, as the start sets it.
		DirectionsServer directions = new DirectionsServer(0);
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		// The server is built with port 0, and the port that start() returns is the one written as
		// the proxy port.
		System.setProperty("http.proxyPort", String.valueOf(directions.start()));
		try {
			// Statuses from earlier tests would break the exact toString match below.
			TwitterServer.statuses.clear();
			LocationDetailView a = domkyrkan("INSERT INTO setting (id, setting, value) VALUES ('1', 'twitter_text', '{TITLE} {LAT},{LONG}')");
			share(a, R.id.sharetools_share_dialog_twitter);
			// The approval page's OK button: access token, then the status.
			Dialog approval = ShadowDialog.getLatestDialog();
			approval.findViewById(666).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// One status, '{TITLE} {LAT},{LONG}' filled in from the seeded row.
			assertEquals("[Domkyrkan 55.7,13.19]", TwitterServer.statuses.toString());

			// The stored token, with the app's consumer, posts at once.
			share(a, R.id.sharetools_share_dialog_twitter);
			// This second share clicks no approval dialog, so the second status shows that the
			// token stored by the first share was reused.
			assertEquals(2, TwitterServer.statuses.size());
		} finally {
			// Clearing both properties keeps later tests in the same JVM from sending HTTP through
			// a proxy that is stopped just below.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			directions.stop();
			server.stop();
		}
	}
}
