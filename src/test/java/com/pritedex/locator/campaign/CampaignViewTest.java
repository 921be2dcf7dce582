/*
 * Tests the campaign screen and its address list. campaign() inserts campaign 3 of app 1 with a
 * time window spanning the present. It writes an 8×8 PNG at the path its android image names and
 * makes app 1 current; every test calls it before starting an activity. CampaignView shows that
 * image, and a click on its content opens CampaignListView for the campaign's id. The list shows
 * the campaign's addresses, capped by list_count and ordered by distance once fixNearTheAddresses
 * delivers a fix. Other tests cover an older campaign table that lacks columns, a campaign without
 * app, status or icon, a tap before any fix, and reuse of a row.
 */
package com.pritedex.locator.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenia.utils.GalteNiaProperties;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.Content;

@RunWith(RobolectricTestRunner.class)
public class CampaignViewTest {

	/** A GPS fix a few hundred metres from the campaign's addresses, after which the list is laid out again. */
	private static void fixNearTheAddresses(ListView list) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// 55.7040, 13.1910 lies about 0.2 km from Kyrkogatan 4 (55.7047, 13.1935), which the tests
		// expect to see as "0.2 km".
		fix.setLatitude(55.7040);
		fix.setLongitude(13.1910);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) Content.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling delivers the location update; the list is then laid out again so its rows show
		// the new order and distances.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).populateItems();
	}

	/** Campaign 3 of app 1, running now, with its android image in media/. */
	static void campaign() throws Exception {
		// Campaign times are in seconds, from an hour ago to an hour ahead.
		long now = System.currentTimeMillis() / 1000;
		// list_count is 2, and the image row is for the android device.
		Content.sql("INSERT INTO app (id, name) VALUES ('1', 'Lund')",
				"INSERT INTO campaign (id, app_id, campaign_from, campaign_to, icon, list_count, name, show_on_map, status_id) "
						+ "VALUES ('3', '1', '" + (now - 3600) + "', '" + (now + 3600) + "', '', '2', 'Spring', '1', '1')",
				"INSERT INTO campaign_image (id, campaign_id, device, source) VALUES ('1', '3', 'android', 'media/spring.png')");
		AppStatics app = Content.app();
		// The file lies under the app data directory, at the relative path the campaign_image
		// source gives.
		File image = new File(GalteNiaProperties.getSharedInstance(app).getAppDataDir() + "media/spring.png");
		// Creates media/ in case it is missing.
		image.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Set last, once the image exists.
		app.currentApp = app.getDb().getAppWithId(1);
	}

	@Test
	public void showsTheCurrentCampaignAndATapOpensItsAddresses() throws Exception {
		campaign();
		CampaignView view = Robolectric.setupActivity(CampaignView.class);
		assertNotNull(((ImageView) view.findViewById(R.id.campaign_view_image)).getDrawable());

		((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0).performClick();
		ShadowActivity.IntentForResult list = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(CampaignListView.class.getName(), list.intent.getComponent().getClassName());
		assertEquals(3, list.intent.getIntExtra("campaign_id", 0));
	}

	@Test
	public void olderCampaignTableGetsItsMissingColumnsWhenTheVersionChanges() throws Exception {
		// Replaces campaign with a four-column table, which lacks the columns that campaign()
		// inserts.
		Content.sql("DROP TABLE campaign", "CREATE TABLE campaign (id TEXT, sb_key TEXT, sb_timestamp TEXT, name TEXT, PRIMARY KEY(id))");
		AppStatics app = Content.app();
		app.getSharedPreferences("ver", Context.MODE_PRIVATE).edit().putFloat("ver", 0.9f).commit();
		// Stores a lower version and closes the database, so campaign()'s inserts reopen it. Those
		// inserts name columns the old table lacks, so they only succeed if the columns have been
		// added.
		app.getDb().close();
		campaign();
		assertEquals("Spring", app.getDb().getCampaignWithId(3).name);
	}

	@Test
	public void campaignForEveryAppWithoutIconOrStatusListsItsAddresses() throws Exception {
		campaign();
		// With app_id and status_id empty and the icon NULL, the campaign must still show its
		// image and list its one address.
		Content.sql("UPDATE campaign SET app_id = '', status_id = '', icon = NULL",
				"INSERT INTO address (id, campaign_id, city, code, latitude, longitude, street) VALUES ('1', '3', 'Lund', '222 21', '55.7047', '13.1935', 'Kyrkogatan 4')");
		CampaignView view = Robolectric.setupActivity(CampaignView.class);
		assertNotNull(((ImageView) view.findViewById(R.id.campaign_view_image)).getDrawable());

		((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent intent = shadowOf(view).getNextStartedActivityForResult().intent;
		// Runs the address list with the exact intent CampaignView started.
		ListView list = (ListView) Robolectric.buildActivity(CampaignListView.class, intent).setup().get().findViewById(R.id.campaign_list_view);
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Kyrkogatan 4", ((TextView) list.getChildAt(0).findViewById(R.id.locations_list_text)).getText().toString());
	}

	@Test
	public void addressListIsSortedByDistanceOnceAFixArrives() throws Exception {
		campaign();
		// From the fix, Kyrkogatan 4 lies about 0.2 km away, Hamnplan 2 about 8 km and Stortorget
		// 1 about 16 km.
		Content.sql("INSERT INTO address (id, campaign_id, city, code, latitude, longitude, street) VALUES "
				+ "('1', '3', 'Malmo', '211 20', '55.6050', '13.0038', 'Stortorget 1'), "
				+ "('2', '3', 'Lund', '222 21', '55.7047', '13.1935', 'Kyrkogatan 4'), "
				+ "('3', '3', 'Lomma', '234 30', '55.6730', '13.0700', 'Hamnplan 2')");
		CampaignListView view = Robolectric.buildActivity(CampaignListView.class,
				new Intent().putExtra("campaign_id", 3)).setup().get();
		ListView list = (ListView) view.findViewById(R.id.campaign_list_view);
		// First layout happens before any fix.
		shadowOf(list).populateItems();

		fixNearTheAddresses(list);

		// Nearest first, and only list_count (2) of the three.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getChildAt(0);
		assertEquals("Kyrkogatan 4", ((TextView) first.findViewById(R.id.locations_list_text)).getText().toString());
		// The distance is shown in km to one decimal.
		assertEquals("0.2 km", ((TextView) first.findViewById(R.id.locations_list_distance)).getText().toString());
		assertEquals("Hamnplan 2", ((TextView) list.getChildAt(1).findViewById(R.id.locations_list_text)).getText().toString());
	}

	@Test
	public void withNoFixYetATapSaysSoAndAReusedRowOfAnAddressWithoutAPositionShowsNoDistance() throws Exception {
		campaign();
		// Only the Google Maps directions are on.
		Content.sql("INSERT INTO address (id, campaign_id, city, code, latitude, longitude, street) VALUES "
				+ "('1', '3', 'Lund', '222 21', '55.7047', '13.1935', 'Kyrkogatan 4'), ('2', '3', 'Lund', '222 22', '0', '0', 'Okand 1')",
				"INSERT INTO setting (id, setting, value) VALUES ('1', 'include_directions', '0'), ('2', 'include_directions_planner', '0'), ('3', 'include_directions_navigate', '0')");
		CampaignListView view = Robolectric.buildActivity(CampaignListView.class,
				new Intent().putExtra("campaign_id", 3)).setup().get();
		ListView list = (ListView) view.findViewById(R.id.campaign_list_view);
		shadowOf(list).populateItems();
		// A tap before any fix shows the no-position toast and starts nothing.
		shadowOf(list).performItemClick(0);
		assertEquals(view.getString(R.string.main_map_view_no_gps_position_toast), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(view).getNextStartedActivity());

		fixNearTheAddresses(list);

		// The row that showed the first address's distance, reused for the one with no position.
		View row = list.getChildAt(0);
		// After the fix, row 0 is Kyrkogatan 4 at 0.2 km.
		assertEquals("0.2 km", ((TextView) row.findViewById(R.id.locations_list_distance)).getText().toString());
		// Passing that row as the view to reuse for Okand 1 (at 0, 0) must clear the distance
		// rather than keep 0.2 km.
		row = list.getAdapter().getView(1, row, list);
		assertEquals("Okand 1", ((TextView) row.findViewById(R.id.locations_list_text)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.locations_list_distance)).getText().toString());
	}
}
