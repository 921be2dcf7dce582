/*
 * Robolectric tests for the list activities the tab host shows: locations, favourites, messages,
 * videos and links. Each test inserts rows with `Content.sql`, starts the list the way the tab
 * host does, and reads the rows back through the list's adapter. Taps go through
 * `performItemClick`, and the intent the activity started is checked. One test runs a local
 * content server, posts a message to it, and goes through the splash's sync into the tab host to
 * find the message listed. `image` places files under the app data dir for rows that refer to
 * images, and `fix` feeds a position to the app's own location manager.
 */
package com.pritedex.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenia.server.GalteNiaServer;
import com.galtenia.utils.GalteNiaProperties;
import com.pritedex.locator.db.Content;
import com.pritedex.locator.detailview.LocationDetailView;
import com.pritedex.locator.link.LinkListView;
import com.pritedex.locator.youtubeview.YoutubeListView;
import com.pritedex.lund.Splash;
import com.pritedex.lund.SplashTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list tabs, started the way the tab host starts them. */
@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {

	/**
	 * `intent.setClass` points the caller's intent at the activity class and adds
	 * `FLAG_ACTIVITY_CLEAR_TOP` before Robolectric runs the activity through `setup`.
	 */
	private static <T extends Activity> ActivityController<T> start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent.setClass(Content.app(), c).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
	}

	/** The text each row shows in the view with this id, or the row's own (a header row). */
	private static List<String> texts(ListView l, int id) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// A null `convertView` makes the adapter build a fresh row each time. A header row is
			// a bare `TextView`, so it is used as it is instead of being searched for the id.
			View row = l.getAdapter().getView(i, null, l);
			result.add(((TextView) (row instanceof TextView ? row : row.findViewById(id))).getText().toString());
		}
		return result;
	}

	/** Taps row i and returns what it started. */
	private static Intent tap(Activity a, ListView l, int i) {
		ListAdapter ad = l.getAdapter();
		// The row view, position and id are passed as a real click would pass them.
		// `getNextStartedActivity` takes the next started intent off the shadow's queue, so each
		// tap sees only its own intent.
		l.performItemClick(ad.getView(i, null, l), i, ad.getItemId(i));
		return shadowOf(a).getNextStartedActivity();
	}

	/** Puts the placeholder PNG at this path under the app data dir. */
	private static void image(String path) throws Exception {
		// The path is appended to the app data dir string as it is, so callers pass it without a
		// leading slash, for example "bg/notify.png".
		File f = new File(GalteNiaProperties.getSharedInstance(Content.app()).getAppDataDir() + path);
		// Creates the subdirectory, such as "bg" or "thumbs", before the copy.
		f.getParentFile().mkdirs();
		// `Files.copy` without `REPLACE_EXISTING` throws if the target already exists.
		Files.copy(new File("src/main/res/drawable/placeholder.png").toPath(), f.toPath());
	}

	private static void fix(double lat, double lon) {
		Location here = new Location("gps");
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		// The fix is handed straight to the app's location manager's `onLocationChanged`, not sent
		// through the system location service.
		Content.app().getLocationManager().onLocationChanged(here);
	}

	/**
	 * A shared INSERT prefix with `desc` set to ''. Callers append id, caption, sub_heading,
	 * featured flag, status, latitude and longitude, and the closing parenthesis.
	 */
	private static final String LOCATION = "INSERT INTO location (desc, id, caption, sub_heading, featured_location, status_id, latitude, longitude) VALUES ('', ";

	@Test
	public void locationsListShowsFeaturedFirstWithDistanceAndOpensDetail() {
		// Row 3 has `status_id` 0 and row 4 has the position 0, 0. Together with a plain row and a
		// featured row, these show which rows are dropped and which show no distance.
		Content.sql(LOCATION + "'1', 'Aula', 'Plain', '0', '1', '55.70', '13.19')",
				LOCATION + "'2', 'Domkyrkan', 'Featured', '1', '1', '55.70', '13.19')",
				LOCATION + "'3', 'Hidden', 'Unpublished', '1', '0', '55.70', '13.19')",
				LOCATION + "'4', 'Nowhere', 'No position', '0', '1', '0', '0')");
		fix(55.71, 13.19);
		LocationsListView a = start(LocationsListView.class, new Intent().putExtra("isEvent", false)).get();
		ListView l = (ListView) a.findViewById(R.id.locations_list_view);

		// The featured location comes first, and the row with status 0 is missing from the list.
		assertEquals(Arrays.asList("Domkyrkan", "Aula", "Nowhere"), texts(l, R.id.locations_list_text));
		assertEquals(Arrays.asList("Featured", "Plain", "No position"), texts(l, R.id.locations_list_sub_heading));
		// The fix is 0.01° of latitude north of the locations. That is about 0.01 × 111 km = 1.1
		// km. The 0, 0 row gets an empty distance.
		assertEquals(Arrays.asList("1.1 km", "1.1 km", ""), texts(l, R.id.locations_list_distance));

		// Row 1 is Aula, so the detail intent carries location id 1.
		Intent detail = tap(a, l, 1);
		assertEquals(LocationDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("location_id", 0));
	}

	@Test
	public void locationsListFollowsTheMapsThemeAndWaitsForAFix() {
		Content.sql(LOCATION + "'1', 'Aula', '', '0', '1', '55.70', '13.19')",
				LOCATION + "'2', 'Domkyrkan', '', '1', '1', '55.70', '13.19')",
				LOCATION + "'3', 'Stadsparken', '', '0', '1', '55.70', '13.19')",
				"INSERT INTO location_theme (id, caption) VALUES ('7', 'Parks')",
				"INSERT INTO theme_location (id, location_id, theme_id) VALUES ('1', '3', '7')",
				"INSERT INTO theme_location (id, location_id, theme_id) VALUES ('2', '2', '7')");
		// Setting `themeId` to 7 before the start limits the list to locations 2 and 3, the two
		// rows linked to theme 7.
		Content.app().themeId = 7;
		LocationsListView a = start(LocationsListView.class, new Intent().putExtra("isEvent", false)).get();
		ListView l = (ListView) a.findViewById(R.id.locations_list_view);

		// Domkyrkan is featured, so it leads, and Aula is dropped because it is not in the theme.
		assertEquals(Arrays.asList("Domkyrkan", "Stadsparken"), texts(l, R.id.locations_list_text));
		// No fix yet: no distance; the first fix brings it.
		assertEquals(Arrays.asList("", ""), texts(l, R.id.locations_list_distance));
		// This fix arrives after the list is showing, and the distances fill in without a restart.
		fix(55.71, 13.19);
		assertEquals(Arrays.asList("1.1 km", "1.1 km"), texts(l, R.id.locations_list_distance));
	}

	@Test
	public void favouritesListLocationsTracksAndPointsAndFollowsChanges() {
		// Location 6 is inserted but is not yet a favourite. A track and a saved point are added
		// so all three kinds of row appear.
		Content.sql(LOCATION + "'5', 'Botaniska', '', '0', '1', '55.70', '13.20')",
				LOCATION + "'6', 'Lundagård', '', '0', '1', '55.70', '13.19')",
				"INSERT INTO favorites (location_id) VALUES ('5')",
				"INSERT INTO My_tracks (id, caption) VALUES (3, 'Morning run')",
				"INSERT INTO my_locations (id, caption, latitude, longitude) VALUES (8, 'My car', '55.7', '13.2')");
		ActivityController<FavoritesListView> c = start(FavoritesListView.class, new Intent());
		FavoritesListView a = c.get();
		ListView l = (ListView) a.findViewById(R.id.locations_list_view);

		// Favourite locations come first, then tracks, then the user's points.
		assertEquals(Arrays.asList("Botaniska", "Morning run", "My car"), texts(l, R.id.locations_list_text));
		// Each kind of row opens with its own extra key: `location_id`, `My_track_id` or
		// `my_location_id`.
		assertEquals(5, tap(a, l, 0).getIntExtra("location_id", 0));
		assertEquals(3, tap(a, l, 1).getIntExtra("My_track_id", 0));
		assertEquals(8, tap(a, l, 2).getIntExtra("my_location_id", 0));

		// A favourite set in the detail view shows when the tab comes back.
		Content.app().getDb().setFavorite(6);
		// Only a pause and resume happen here, so the list reloads on resume and picks up the new
		// favourite, placed among the locations.
		c.pause().resume();
		assertEquals(Arrays.asList("Botaniska", "Lundagård", "Morning run", "My car"), texts(l, R.id.locations_list_text));
	}

	@Test
	public void messagesListNewestFirstOnItsBackground() throws Exception {
		// The image file is created first, because the `notify_background` setting refers to it by
		// this relative path.
		image("bg/notify.png");
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('1', 'notify_background', 'bg/notify.png')",
				"INSERT INTO push_notification (id, title, push_message, start_time) VALUES ('1', 'Old', 'First news', '1700000000')",
				"INSERT INTO push_notification (id, title, push_message, start_time) VALUES ('2', 'New', 'Second news', '1800000000')");
		MessageList a = start(MessageList.class, new Intent()).get();
		ListView l = (ListView) a.findViewById(R.id.messages_list_view);

		// Rows are ordered by descending `start_time`, so 1800000000 comes before 1700000000.
		assertEquals(Arrays.asList("New", "Old"), texts(l, R.id.message_item_title));
		assertEquals(Arrays.asList("Second news", "First news"), texts(l, R.id.message_item_text));
		// The date column shows the stored `start_time` value unchanged.
		assertEquals(Arrays.asList("1800000000", "1700000000"), texts(l, R.id.message_item_date));
		// The setting's image, not the layout's own background.
		assertNotSame(View.inflate(a, R.layout.messages_list_view, null).getBackground().getConstantState(),
				((View) l.getParent()).getBackground().getConstantState());
	}

	@Test
	public void messagePushedToTheServerIsListedAfterTheNextStartsSync() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Serves from the local `stubs/content` directory; the real HTTP port is read back from
		// the server on the next lines.
		GalteNiaServer server = new GalteNiaServer(0, 0, new File("stubs/content"), "lund");
		GalteNiaProperties p = GalteNiaProperties.getSharedInstance(Content.app());
		String http = p.SERVER_HTTP;
		// Points the app at the local server. The previous address is restored in the finally
		// block, so later tests keep the default.
		p.SERVER_HTTP = "http://127.0.0.1:" + server.getHttpPort();
		try {
			// With `setDoOutput(true)`, `HttpURLConnection` sends a POST, whose body here is the
			// message text.
			HttpURLConnection push = (HttpURLConnection) new URL(p.SERVER_HTTP + "/messages").openConnection();
			push.setDoOutput(true);
			push.getOutputStream().write("Concert tonight".getBytes(StandardCharsets.UTF_8));
			assertEquals(200, push.getResponseCode());
			// The start syncs, then opens the tab host; the Messages tab lists the message.
			Intent next = SplashTest.awaitNext(Robolectric.buildActivity(Splash.class).setup().get());
			// The tab host is started with the intent the splash produced after its sync.
			LocatorTabHost host = Robolectric.buildActivity(LocatorTabHost.class, next).setup().get();
			// Tab 6 is the Messages tab, and `getOrderForTab` maps it to its current position.
			host.getTabHost().setCurrentTab(host.getOrderForTab(6));
			ListView l = (ListView) host.getCurrentActivity().findViewById(R.id.messages_list_view);
			// The pushed message is the newest, so it is in the first row.
			assertEquals("Concert tonight", texts(l, R.id.message_item_text).get(0));
		} finally {
			server.stop();
			p.SERVER_HTTP = http;
		}
	}

	@Test
	public void videosListOpensTheClip() throws Exception {
		image("thumbs/a.png");
		// `thumbnail_path` matches the file that `image` created above.
		Content.sql("INSERT INTO youtube (sb_key, clip_url, date, title, thumbnail_path) VALUES ('a', 'http://www.youtube.com/watch?v=abc', '2013-05-01', 'Lund i vår', 'thumbs/a.png')");
		YoutubeListView a = start(YoutubeListView.class, new Intent()).get();
		ListView l = (ListView) a.findViewById(R.id.YouTubeList);

		assertEquals(Arrays.asList("Lund i vår"), texts(l, R.id.YouTubeTitle));
		assertEquals(Arrays.asList("2013-05-01"), texts(l, R.id.YouTubeDate));
		// A non-null drawable shows that the thumbnail was loaded from the file under the app data
		// dir.
		assertNotNull(((ImageView) l.getAdapter().getView(0, null, l).findViewById(R.id.YouTubeThumbnail)).getDrawable());

		// Tapping the clip opens an `ACTION_VIEW` intent on the clip URL.
		Intent clip = tap(a, l, 0);
		assertEquals(Intent.ACTION_VIEW, clip.getAction());
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=abc"), clip.getData());
	}

	@Test
	public void linksListGroupsByCategoryAndOpensMarketOrLinkPage() {
		String link = "INSERT INTO link (sb_key, caption, android_link, android_market, link_category_id) VALUES ";
		// Category 3's only link has an empty `android_link`, link 'h' has HTML text instead of an
		// address and a NULL market link, and link 'm' has a market link.
		Content.sql("INSERT INTO link_category (id, name, sb_key) VALUES (1, 'Web', 'c1')",
				"INSERT INTO link_category (id, name, sb_key) VALUES (2, 'Apps', 'c2')",
				"INSERT INTO link_category (id, name, sb_key) VALUES (3, 'Empty', 'c3')",
				link + "('z', 'Zeta', 'http://www.lund.se', '', 1)",
				link + "('h', 'Alpha', '<b>Hej</b>', NULL, 1)",
				link + "('m', 'Map app', 'se.lund.map', 'https://market.android.com/details?id=se.lund.map', 2)",
				link + "('e', 'Nothing', '', 'https://market.android.com/details?id=x', 3)");
		LinkListView a = start(LinkListView.class, new Intent()).get();
		ListView l = (ListView) a.findViewById(R.id.linklist_listview);

		// A category header row comes first, then its links by caption, so Alpha comes before
		// Zeta. Category 3 and its link do not appear.
		assertEquals(Arrays.asList("Web", "Alpha", "Zeta", "Apps", "Map app"), texts(l, R.id.linkitem_caption));
		// Header rows are disabled, so they cannot be tapped.
		assertFalse(l.getAdapter().isEnabled(0));

		// Row 4 is Map app, which opens its market link.
		Intent market = tap(a, l, 4);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("https://market.android.com/details?id=se.lund.map"), market.getData());

		// Row 2 is Zeta, whose web address opens in the detail view. Its title joins category and
		// caption with ": ".
		tap(a, l, 2);
		assertEquals("Web: Zeta", ((TextView) a.findViewById(R.id.linkdetail_title)).getText().toString());
		assertEquals("http://www.lund.se", shadowOf((WebView) a.findViewById(R.id.linkdetail_web)).getLastLoadedUrl());
		// Back returns to the list; a link that is no web address is shown as HTML.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After Back the list view is present again, and the next tap uses the same list.
		assertNotNull(a.findViewById(R.id.linklist_listview));
		// Row 1 is Alpha. Its text is not a web address, so it is loaded as data with a base URL
		// rather than as a URL.
		tap(a, l, 1);
		assertEquals("<b>Hej</b>", shadowOf((WebView) a.findViewById(R.id.linkdetail_web)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void linksListWithoutCategoriesShowsTheSampleLinks() {
		// No link categories are inserted, so the list shows its built-in sample entries.
		LinkListView a = start(LinkListView.class, new Intent()).get();
		assertEquals(Arrays.asList("Mobill\ufffdnkar", "DN mobilwebb", "SVT mobilwebb", "Appl\ufffdnkar", "Astro file manager", "Fishing diary", "Annat", "Test"),
				texts((ListView) a.findViewById(R.id.linklist_listview), R.id.linkitem_caption));
	}
}
