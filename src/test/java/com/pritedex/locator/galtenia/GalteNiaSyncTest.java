/*
 * Integration tests that run the app's GalteNia sync against a local GalteNiaServer fed from
 * stubs/content. Before each test the shared server addresses point at the local server, and a
 * receiver collects the short name of every sync broadcast; after it the server stops and the old
 * addresses are put back. Each test starts a sync, then waits in await until the named broadcast
 * has arrived, driving the main looper meanwhile so callbacks posted there run.
 */
package com.pritedex.locator.galtenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.galtenia.GalteNiaSync;
import com.galtenia.server.GalteNiaServer;
import com.galtenia.utils.GalteNiaProperties;
import com.pritedex.locator.AppStatics;
import com.pritedex.locator.LocatorTabHost;
import com.pritedex.locator.db.Content;
import com.pritedex.locator.db.DBComment;
import com.pritedex.locator.db.DBHandler;
import com.pritedex.locator.db.DBMyLocation;
import com.pritedex.locator.detailview.CommentView;
import com.pritedex.locator.detailview.CommentViewTest;
import com.pritedex.locator.detailview.OpenAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The GalteNia sync against the server replacement, through AppStatics and the app's EventHandler. */
@RunWith(RobolectricTestRunner.class)
public class GalteNiaSyncTest {

	/**
	 * Broadcasts arrive as com.galtenia.<name>.lund; the filter below listens for these four
	 * names.
	 */
	private static final String[] EVENTS = { "SYNC_DONE", "SYNC_INIT_DONE", "UPLOAD_DONE", "MSG_NOTIFICATION_RECEIVED" };

	private GalteNiaServer server;
	private GalteNiaProperties props;
	private String http;
	private String ws;
	private AppStatics app;
	private GalteNiaSync sync;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// The HTTP and long-poll ports are read back from the server below rather than fixed here.
		server = new GalteNiaServer(0, 0, new File("stubs/content"), "lund");
		app = Content.app();
		props = GalteNiaProperties.getSharedInstance(app);
		// The old addresses are saved because SERVER_WS is static and SERVER_HTTP sits on the
		// shared instance, so both outlive this test; stopServer restores them.
		http = props.SERVER_HTTP;
		ws = GalteNiaProperties.SERVER_WS;
		props.SERVER_HTTP = "http://127.0.0.1:" + server.getHttpPort();
		GalteNiaProperties.SERVER_WS = "ws://127.0.0.1:" + server.getLongPollPort();
		IntentFilter filter = new IntentFilter();
		for (String e : EVENTS) {
			filter.addAction("com.galtenia." + e + ".lund");
		}
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// For com.galtenia.SYNC_DONE.lund the split gives com, galtenia, SYNC_DONE and
				// lund, and index 2 keeps SYNC_DONE.
				events.add(intent.getAction().split("\\.")[2]);
			}
		}, filter);
		// Taken after the addresses are changed, so the sync talks to the local server.
		sync = app.getGalteNia();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		props.SERVER_HTTP = http;
		GalteNiaProperties.SERVER_WS = ws;
	}

	@Test
	public void commentPostedInCommentViewIsUploadedPublishedAndMyCommentsCleared() throws Exception {
		// The first sync must reach SYNC_INIT_DONE before location 1 and its comments exist.
		sync.sync();
		await("SYNC_INIT_DONE");
		CommentView view = Robolectric.buildActivity(CommentView.class, new Intent().putExtra("location_id", 1)).setup().get();
		view.findViewById(com.pritedex.locator.R.id.new_comment_button).performClick();
		assertFalse(CommentViewTest.post((OpenAlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "Ann", "Lovely clock"));
		await("UPLOAD_DONE");
		// After the upload the locally kept comments table is empty again.
		assertEquals(0, myComments());

		DBHandler db = app.getDb();
		// A second sync brings the comment back from the server as a published one.
		sync.sync();
		await("SYNC_DONE");
		List<String> comments = new ArrayList<String>();
		for (DBComment c : db.getComments(db.getLocationWithId(1))) {
			comments.add(c.author + ": " + c.comment);
		}
		// The server's stored comment comes first, then the one posted above.
		assertEquals("[Eva: Come at noon for the clock., Ann: Lovely clock]", comments.toString());
	}

	@Test
	public void messageGivenToServerShowsInTheTabHostsDialog() throws Exception {
		// The tab host must be running, since it shows the message dialog.
		Robolectric.buildActivity(LocatorTabHost.class).setup();
		sync.sync();
		await("SYNC_INIT_DONE");
		server.message("Concert tonight");
		await("MSG_NOTIFICATION_RECEIVED");

		assertEquals("Concert tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void contentUpdateKeepsFavouriteAndSavedPoint() throws Exception {
		sync.sync();
		await("SYNC_INIT_DONE");
		DBHandler db = app.getDb();
		db.setFavorite(db.getLocationWithId(2), true);
		DBMyLocation point = new DBMyLocation();
		point.caption = "My bench";
		point.latitude = 55.70;
		point.longitude = 13.19;
		db.saveMyLocation(point);
		// A row that the stub content does not have, used to see whether the content database is
		// replaced.
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('99', 'marker', 'old content')");

		sync.sync();
		await("SYNC_DONE");
		// The marker is gone, so the content was replaced, while the favourite and the saved point
		// came through.
		assertNull(db.getSetting("marker"));
		assertTrue(db.isFavorite(db.getLocationWithId(2)));
		assertEquals(1, db.getMyLocations().size());
		assertEquals("My bench", db.getMyLocations().get(0).caption);
	}

	private long myComments() {
		// A separate read-only connection on the database file counts rows without going through
		// DBHandler.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(props.getAppDbPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, "My_comments");
		} finally {
			db.close();
		}
	}

	/**
	 * Waits at most 400 rounds of 25 ms, about ten seconds, idling the main looper each round so
	 * broadcasts and posted work are delivered.
	 */
	private void await(String event) throws InterruptedException {
		for (int i = 0; i < 400 && !events.contains(event); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(event + " not in " + events, events.contains(event));
	}
}
