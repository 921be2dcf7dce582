/*
 * Robolectric tests that insert event rows through Content.sql, then check EventListView's rows,
 * filtering and tap, and the caption order of events and locations. title builds the adapter's
 * view for a row and reads its event_title text.
 */
package com.pritedex.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import com.pritedex.locator.db.Content;
import com.pritedex.locator.db.DBEvent;
import com.pritedex.locator.db.DBLocation;
import com.pritedex.locator.detailview.LocationDetailView;

@RunWith(RobolectricTestRunner.class)
public class EventListViewTest {

	static String title(ListView l, int row) {
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(R.id.event_title)).getText().toString();
	}

	@Test
	public void listsComingEventsAllOrOneLocationsAndATapOpensTheEvent() {
		// Two coming events (in start order they are 2, then 1) and one that has ended.
		String columns = "INSERT INTO event (id, caption, sub_heading, \"desc\", icon, event_from, event_to, active_from, active_to, location_id) VALUES ";
		// All three are active up to 4100000000. Event 3's from and to values are far below those
		// of 1 and 2, which makes it the ended one.
		Content.sql(columns + "('1', 'Concert', '', '', '', '4000007200', '4000010800', '0', '4100000000', '7')",
				columns + "('2', 'Market', '', '', '', '4000000000', '4000003600', '0', '4100000000', '8')",
				columns + "('3', 'Old fair', '', '', '', '1000000000', '1000003600', '0', '4100000000', '7')");

		ListView all = Robolectric.buildActivity(EventListView.class).setup().get().getListView();
		// Only the two coming events are listed, and Market comes first because its event_from,
		// 4000000000, is lower than Concert's 4000007200.
		assertEquals(2, all.getAdapter().getCount());
		assertEquals("Market", title(all, 0));
		assertEquals("Concert", title(all, 1));

		// location_id 7 limits the list to that place. Event 3 is also at 7 but has ended, so only
		// Concert is left.
		EventListView one = Robolectric.buildActivity(EventListView.class, new Intent().putExtra("location_id", 7)).setup().get();
		assertEquals(1, one.getListView().getAdapter().getCount());
		assertEquals("Concert", title(one.getListView(), 0));
		// Tapping the row starts LocationDetailView with the event's id, 1, as event_id.
		shadowOf(one.getListView()).performItemClick(0);
		Intent detail = shadowOf(one).getNextStartedActivity();
		assertEquals(LocationDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("event_id", 0));
	}

	@Test
	public void eventsAndPlacesSortByCaptionInSwedishOrder() {
		// In Swedish, Å, Ä and Ö come after Z.
		String columns = "INSERT INTO event (id, caption, sub_heading, \"desc\", icon, event_from, event_to, active_from, active_to, location_id) VALUES ";
		Content.sql(columns + "('1', 'Ölfestival', '', '', '', '4000000000', '4000003600', '0', '4100000000', '7')",
				columns + "('2', 'Zoo', '', '', '', '4000007200', '4000010800', '0', '4100000000', '8')");
		ArrayList<DBEvent> events = Content.app().getDb().getEvents();
		// Collections.sort uses DBEvent's compareTo. Zoo starts later than Ölfestival but comes
		// first, so the order follows the captions and not the start times.
		Collections.sort(events);
		assertEquals("Zoo", events.get(0).caption);
		assertEquals("Ölfestival", events.get(1).caption);

		DBLocation meadow = new DBLocation(), zenith = new DBLocation();
		meadow.caption = "Ängen";
		zenith.caption = "Zenit";
		// A positive result means Ängen sorts after Zenit.
		assertTrue(meadow.compareTo(zenith) > 0);
	}
}
