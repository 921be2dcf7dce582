package com.pritedex.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.pritedex.locator.db.Content;
import com.pritedex.locator.detailview.LocationDetailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The tab host (job 2) and its start page (job 3). */
@RunWith(RobolectricTestRunner.class)
public class LocatorTabHostTest {

	/** The tab host as a build whose taborder_5 holds "2" (the resource ships empty). */
	public static class ReorderedTabHost extends LocatorTabHost {
		@Override
		public Resources getResources() {
			final Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == r.getIdentifier("taborder_5", "string", getPackageName()) ? "2" : r.getString(id);
				}
			};
		}
	}

	private static LocatorTabHost host() {
		return Robolectric.buildActivity(LocatorTabHost.class).setup().visible().get();
	}

	private static void gotoMap(String key, Object value) {
		Intent i = new Intent("com.pritedex.lund.GotoMap");
		if (value instanceof Integer) {
			i.putExtra(key, (Integer) value);
		} else if (key != null) {
			i.putExtra(key, (Boolean) value);
		}
		Content.app().sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void includeSettingHidesATabAndTabOrderMovesOne() {
		Content.sql("INSERT INTO setting (id, setting, value) VALUES ('1', 'include_youtube', '0')");
		LocatorTabHost h = host();
		TabWidget tabs = h.getTabHost().getTabWidget();
		assertEquals(View.GONE, tabs.getChildTabViewAt(h.getOrderForTab(8)).getVisibility());
		assertEquals(View.VISIBLE, tabs.getChildTabViewAt(h.getOrderForTab(9)).getVisibility());
		assertEquals(5, h.getOrderForTab(5));

		LocatorTabHost reordered = Robolectric.buildActivity(ReorderedTabHost.class).setup().get();
		assertEquals(2, reordered.getOrderForTab(5));
		assertEquals(3, reordered.getOrderForTab(2));
		assertEquals(6, reordered.getOrderForTab(6));
	}

	@Test
	public void menuBarHidesAfterFiveSecondsAndTabOpenBringsItBack() throws Exception {
		LocatorTabHost h = host();
		RelativeLayout bar = (RelativeLayout) h.findViewById(R.id.tab_bar_viewgroup);
		int height = h.findViewById(R.id.TabScroll).getHeight();
		assertTrue(height > 0);
		Thread.sleep(LocatorTabHost.MENUBAR_SHOW_INTERVAL_MS + 500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocatorTabHost.MENUBAR_ANIMATION_DURATION_MS * 2));
		assertEquals(-height, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).bottomMargin);

		h.findViewById(R.id.tabopen).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocatorTabHost.MENUBAR_ANIMATION_DURATION_MS * 2));
		assertEquals(0, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).bottomMargin);
	}

	@Test
	public void gotoMapExtrasSetWhatTheMapReadsAndSelectTheMap() {
		LocatorTabHost h = host();
		AppStatics app = Content.app();
		int map = h.getOrderForTab(1);

		gotoMap("location_id", 7);
		assertEquals(7, app.directionsLocationId);
		assertEquals(map, h.getTabHost().getCurrentTab());

		h.getTabHost().setCurrentTab(0);
		gotoMap("event_id", 8);
		assertEquals(8, app.directionsEventId);
		assertEquals(map, h.getTabHost().getCurrentTab());

		h.getTabHost().setCurrentTab(0);
		gotoMap("campaign_id", 9);
		assertEquals(9, app.directionsCampaignId);
		assertEquals(map, h.getTabHost().getCurrentTab());

		h.getTabHost().setCurrentTab(0);
		app.themeId = 5;
		gotoMap("restart_map", true);
		assertEquals(0, app.themeId);
		assertFalse(app.mapWantsToReset);
		assertEquals(map, h.getTabHost().getCurrentTab());

		h.getTabHost().setCurrentTab(0);
		Intent i = new Intent("com.pritedex.lund.GotoMap").putExtra("latitude", 55.7).putExtra("longitude", 13.19);
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(map, h.getTabHost().getCurrentTab());
		Intent reposition = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.pritedex.locator.RepositionMapView", reposition.getAction());
		assertEquals(55.7, reposition.getDoubleExtra("latitude", 0), 0);
	}

	@Test
	public void notificationActionSelectsMessages() {
		ActivityController<LocatorTabHost> c = Robolectric.buildActivity(LocatorTabHost.class).setup();
		c.newIntent(new Intent("android.intent.action.NOTIFICATION"));
		assertEquals(c.get().getOrderForTab(6), c.get().getTabHost().getCurrentTab());

		LocatorTabHost cold = Robolectric.buildActivity(LocatorTabHost.class, new Intent("android.intent.action.NOTIFICATION")).setup().get();
		assertEquals(cold.getOrderForTab(6), cold.getTabHost().getCurrentTab());
	}

	@Test
	public void startPageShowsComingEventsAndItsButtonsOpenMapListThemeAndEvent() {
		long now = System.currentTimeMillis() / 1000;
		Content.sql("INSERT INTO event (id, caption, sub_heading, desc, event_from, event_to, active_from, active_to) VALUES ('3', 'Concert', '', '', '"
				+ (now + 86400) + "', '" + (now + 90000) + "', '" + (now - 3600) + "', '" + (now + 90000) + "')");
		LocatorTabHost h = host();
		StartPage start = (StartPage) h.getCurrentActivity();
		ViewPager pager = (ViewPager) start.findViewById(R.id.startEventPager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(1, pager.getAdapter().getCount());

		start.buttonPressed(withTag(start, "1"));
		assertEquals(h.getOrderForTab(1), h.getTabHost().getCurrentTab());
		h.getTabHost().setCurrentTab(0);
		start.buttonPressed(withTag(start, "2"));
		assertEquals(h.getOrderForTab(2), h.getTabHost().getCurrentTab());
		h.getTabHost().setCurrentTab(0);
		start.buttonPressed(withTag(start, "3"));
		assertEquals(ThemeSelectView.class.getName(), shadowOf(Content.app()).getNextStartedActivity().getComponent().getClassName());

		h.getTabHost().setCurrentTab(0);
		pager.getChildAt(0).performClick();
		assertEquals(h.getOrderForTab(7), h.getTabHost().getCurrentTab());
		Intent detail = shadowOf(Content.app()).getNextStartedActivity();
		assertEquals(LocationDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getIntExtra("event_id", 0));
	}

	private static View withTag(StartPage start, String tag) {
		return start.findViewById(R.id.start_layout).findViewWithTag(tag);
	}
}
