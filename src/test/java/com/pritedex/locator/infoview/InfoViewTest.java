/*
 * Robolectric tests for the two info screens, which show an HTML page whose translation key is
 * stored as a setting. Both read the HTML last handed to their WebView; InfoView also opens a mail
 * chooser for support, and InfoWebView shows an alert when no page is set and decides how links
 * are loaded.
 */
package com.pritedex.locator.infoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.pritedex.locator.R;
import com.pritedex.locator.db.Content;

@RunWith(RobolectricTestRunner.class)
public class InfoViewTest {

	private static String page(Activity a, int webViewId) {
		// The data passed to loadDataWithBaseURL; the tests check only its end, so anything put
		// before the page is ignored.
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsInfoTextWithItsWordsAndSupportSendsMail() {
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('1', 'info_text_id', 'info_page')",
				"INSERT INTO translations (translation_item, language_id, contents) VALUES ('info_page', 'xx', "
						+ "'<html><body class=\"page\">Welcome to Lund</body></html>')");
		InfoView info = Robolectric.setupActivity(InfoView.class);
		// The body tag gets a transparent background style, placed before its own class attribute.
		assertTrue(page(info, R.id.info_webview).endsWith(
				"<html><body style=\"background-color:transparent;\" class=\"page\">Welcome to Lund</body></html>"));

		info.findViewById(R.id.info_view_ask_support_btn).performClick();
		Intent chooser = shadowOf(info).getNextStartedActivity();
		// The chooser carries the real send intent as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { info.getString(R.string.support_email) },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// A page without a body tag is wrapped in a closed one.
		Content.sql("UPDATE translations SET contents = 'Open all year' WHERE translation_item = 'info_page'");
		// A second activity is started so the changed row is read again.
		assertTrue(page(Robolectric.setupActivity(InfoView.class), R.id.info_webview).endsWith(
				"<body style=\"background-color:transparent;\">Open all year</body>"));
	}

	@Test
	public void info2ShowsItsPageOrTellsThatThereIsNone() {
		// With no info2_text_id setting there is no page, and the screen shows an alert with the
		// not-found title.
		InfoWebView empty = Robolectric.setupActivity(InfoWebView.class);
		assertEquals(empty.getString(R.string.infowebview_fnf_alert_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('1', 'info2_text_id', 'info2_page')",
				"INSERT INTO translations (translation_item, language_id, contents) VALUES ('info2_page', 'xx', "
						+ "'<p>Tickets at the station</p>')");
		InfoWebView info2 = Robolectric.setupActivity(InfoWebView.class);
		assertTrue(page(info2, R.id.info_web_webview).endsWith("<p>Tickets at the station</p>"));

		// A relative link that no installed app opens leaves the page as it is.
		shadowOf(Content.app()).checkActivities(true);
		WebView web = (WebView) info2.findViewById(R.id.info_web_webview);
		// True means the WebView does not load the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///data/media/hours.html"));
	}
}
