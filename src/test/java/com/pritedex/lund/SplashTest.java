/*
 * Robolectric tests of the app's start and of the dynamic splash. The first-sync tests point the
 * shared GalteNiaProperties' SERVER_HTTP at a local GalteNiaServer, or at a loopback port with no
 * server on it, and put the old value back in finally, because the change would otherwise carry
 * into later tests. They sleep and idle in turns so that background threads can advance and their
 * posted results run on the main looper. The splash tests add a splash picture and row, send an
 * activity to the background and move the shadow clock forward before it comes back.
 */
package com.pritedex.lund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.galtenia.server.GalteNiaServer;
import com.galtenia.utils.GalteNiaProperties;
import com.pritedex.locator.LocatorTabHost;
import com.pritedex.locator.MessageList;
import com.pritedex.locator.db.Content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The start and the dynamic splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/** Idles the main looper until the activity starts another one (ten seconds at most), and returns what it started. */
	public static Intent awaitNext(Activity activity) throws InterruptedException {
		// Stays null if nothing starts. Then the caller's getComponent() throws instead of failing
		// an assertion.
		Intent next = null;
		// 400 rounds of 25 ms make the ten-second limit, counting sleep time only.
		for (int i = 0; i < 400 && next == null; i++) {
			// The sleep gives threads outside the looper time to work, and the idle then runs
			// whatever they posted.
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void firstStartSyncsFromTheServerAndOpensTheTabHostWithTheEvents() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The test reads the port the server really listens on from getHttpPort(), not from the
		// constructor arguments.
		GalteNiaServer server = new GalteNiaServer(0, 0, new File("stubs/content"), "lund");
		GalteNiaProperties p = GalteNiaProperties.getSharedInstance(Content.app());
		String http = p.SERVER_HTTP;
		p.SERVER_HTTP = "http://127.0.0.1:" + server.getHttpPort();
		try {
			Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
			Intent next = awaitNext(splash);
			assertEquals(LocatorTabHost.class.getName(), next.getComponent().getClassName());
			// Splash ends itself once it has handed over to the tab host.
			assertTrue(splash.isFinishing());

			// Building the tab host from the started intent carries over whatever Splash put in
			// it.
			LocatorTabHost host = Robolectric.buildActivity(LocatorTabHost.class, next).setup().get();
			ViewPager pager = (ViewPager) host.getCurrentActivity().findViewById(com.pritedex.locator.R.id.startEventPager);
			// After the sync, the start page's event pager must hold 3 pages.
			assertEquals(3, pager.getAdapter().getCount());
		} finally {
			server.stop();
			p.SERVER_HTTP = http;
		}
	}

	@Test
	public void contentDatabaseReopensAfterTheTabHostClosedIt() {
		// The full lifecycle runs through destroy, and the shared content database must still be
		// open afterwards.
		Robolectric.buildActivity(LocatorTabHost.class).setup().pause().stop().destroy();
		assertTrue(Content.app().getDb().isOpen());
	}

	@Test
	public void withoutExternalStorageTheNoSdCardErrorShows() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(Splash.class).setup();
		// The alert is read right after setup with no idling, so the missing-storage check happens
		// during the activity's creation.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Content.app().getString(R.string.locator_error_no_sdcard_title), dialog.getTitle());
	}

	@Test
	public void failedFirstSyncShowsTheInitDataError() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GalteNiaProperties p = GalteNiaProperties.getSharedInstance(Content.app());
		String http = p.SERVER_HTTP;
		// No server is started on this loopback port, so the first sync cannot fetch its content.
		p.SERVER_HTTP = "http://127.0.0.1:9";
		try {
			Robolectric.buildActivity(Splash.class).setup();
			// The same ten-second sleep-and-idle loop as awaitNext, but it waits for an alert
			// dialog because a failed sync starts no activity.
			for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(Content.app().getString(R.string.locator_error_getting_init_data_title),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		} finally {
			p.SERVER_HTTP = http;
		}
	}

	/** A dynamic splash picture in the content. */
	private static void splashContent() throws Exception {
		// The picture sits under the app data dir, and the row's file_name is the same path
		// relative to that dir.
		File image = new File(GalteNiaProperties.getSharedInstance(Content.app()).getAppDataDir(), "media/splash.png");
		image.getParentFile().mkdirs();
		Files.copy(new File("src/main/res/drawable/splash.png").toPath(), image.toPath());
		Content.sql("INSERT INTO splash (sb_key, id, file_name, from_time, to_time) VALUES ('s1', '1', 'media/splash.png', 0, 0)");
	}

	@Test
	public void dynamicSplashShowsAfterTheDelayAwayAndNotAfterAMoveInsideTheApp() throws Exception {
		splashContent();
		ActivityController<MessageList> c = Robolectric.buildActivity(MessageList.class).setup();
		c.pause().stop();
		// delaySplash on the stopped activity makes this return count as a move inside the app, so
		// even six minutes away shows no splash.
		Content.app().delaySplash(c.get());
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		c.restart().resume();
		assertNull(ShadowDialog.getLatestDialog());

		c.pause().stop();
		// Four minutes away is below the splash delay.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
		c.restart().resume();
		assertNull(ShadowDialog.getLatestDialog());

		c.pause().stop();
		// Six minutes away, with no delaySplash call this time, is enough to show the splash.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		c.restart().resume();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Three seconds of looper time let the splash close by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(!splash.isShowing());
	}

	@Test
	public void aTabSwitchAfterAReturnToTheStartPageShowsNoSplash() throws Exception {
		splashContent();
		ActivityController<LocatorTabHost> c = Robolectric.buildActivity(LocatorTabHost.class).setup().visible();
		TabHost tabs = c.get().getTabHost();
		tabs.setCurrentTab(c.get().getOrderForTab(6));
		// The detour to tab 6 and back ends on the start page, the case the test name describes.
		tabs.setCurrentTab(c.get().getOrderForTab(0));

		// Away from the start page for longer than the delay: it shows no splash on the return.
		c.pause().stop();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		c.restart().resume();
		tabs.setCurrentTab(c.get().getOrderForTab(6));
		// The switch really reached MessageList, so the null dialog below is not caused by a tab
		// switch that did nothing.
		assertTrue(c.get().getCurrentActivity() instanceof MessageList);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
