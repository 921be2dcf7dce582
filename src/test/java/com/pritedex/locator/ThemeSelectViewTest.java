/*
 * Seeds app 1, one of its locations, two themes linked to that location and a campaign that is
 * running now, then opens ThemeSelectView with app 1 current. The gallery is expected to list the
 * themes followed by the campaign. Read more starts ThemeDetails, whose web view shows the theme's
 * description. Picking an entry returns it as the activity result and finishes the activity.
 */
package com.pritedex.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.pritedex.locator.db.Content;
import com.pritedex.locator.theme.ThemeDetails;

@RunWith(RobolectricTestRunner.class)
public class ThemeSelectViewTest {

	@Test
	public void listsThemesWithTheCampaignOneAndATapReturnsTheChoice() {
		// Campaign times are in seconds; the window runs from an hour ago to an hour ahead, so the
		// campaign counts as running.
		long now = System.currentTimeMillis() / 1000;
		Content.sql("INSERT INTO app (id, name) VALUES ('1', 'Lund')",
				"INSERT INTO location (id, caption, app_id, status_id) VALUES ('7', 'Lund Cathedral', '1', '1')",
				"INSERT INTO location_theme (id, caption, picture, theme_description) VALUES "
						+ "('1', 'Churches', 'media/churches.png', 'Seven churches from the middle ages'), ('2', 'Parks', '', '')",
				"INSERT INTO theme_location (id, location_id, theme_id) VALUES ('1', '7', '1'), ('2', '7', '2')",
				"INSERT INTO campaign (id, app_id, campaign_from, campaign_to, icon, list_count, name, show_on_map, status_id) "
						+ "VALUES ('3', '1', '" + (now - 3600) + "', '" + (now + 3600) + "', '', '5', 'Spring', '1', '1')");
		// The current app is set before the activity is created.
		Content.app().currentApp = Content.app().getDb().getAppWithId(1);
		ThemeSelectView view = Robolectric.setupActivity(ThemeSelectView.class);
		CoverFlow gallery = (CoverFlow) view.findViewById(R.id.themeselect_gallery);
		ThemeSelectView.ImageAdapter themes = (ThemeSelectView.ImageAdapter) gallery.getAdapter();
		// Churches and Parks, then the campaign Spring at position 2.
		assertEquals(3, themes.getCount());
		assertEquals("Spring", themes.getThemeCaptionForPosition(2));
		TextView caption = (TextView) view.findViewById(R.id.themeselect_theme_text);
		// The first theme starts selected, so the caption reads Churches.
		assertEquals("Churches", caption.getText().toString());

		// Read more opens the selected theme's details.
		View readMore = view.findViewById(R.id.themeselect_read_more);
		readMore.performClick();
		Intent details = shadowOf(view).getNextStartedActivity();
		assertEquals(ThemeDetails.class.getName(), details.getComponent().getClassName());
		// The intent that read more started is run, to check that the details page ends with the
		// theme's description.
		ThemeDetails detailView = Robolectric.buildActivity(ThemeDetails.class, details).setup().get();
		assertTrue(shadowOf((WebView) detailView.findViewById(R.id.themedetails_webview))
				.getLastLoadDataWithBaseURL().data.endsWith("Seven churches from the middle ages"));

		// A theme without details hides read more.
		gallery.setSelection(1);
		// Idling the main looper lets the selection change reach the caption and the read more
		// button.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Parks", caption.getText().toString());
		// Parks has an empty description and picture, so read more is hidden.
		assertEquals(View.INVISIBLE, readMore.getVisibility());

		// Position 2 is the campaign, which is returned as -1 rather than a theme id; the default
		// of 0 tells a missing extra apart.
		gallery.performItemClick(gallery.getSelectedView(), 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		assertEquals(-1, shadowOf(view).getResultIntent().getIntExtra("THEME_SELECTED", 0));
		assertTrue(view.isFinishing());
	}
}
