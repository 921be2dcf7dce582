/*
 * Seeds one location with two places, plus a place of another location, into the content database,
 * then opens PlacesListView for location 7. It checks the list rows, then the bubble dialog that
 * each row click opens. The Crypt's bubble is used last: the app is given a current GPS fix before
 * its locate button is pressed, and the started intent is checked.
 */
package com.pritedex.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.pritedex.locator.db.Content;
import com.pritedex.locator.detailview.LocationDetailViewTest;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlacesListViewTest {

	@Test
	public void showsALocationsPlacesAndATapOpensThePlaceBubble() throws IOException {
		// Picture for waypoint 11, the Tower, which the bubble of row 0 is expected to show.
		LocationDetailViewTest.image("loc_img/image/waypoint/11_tower.png");
		// Another place's picture, whose id begins with the Crypt's (12).
		LocationDetailViewTest.image("loc_img/image/waypoint/121_gate.png");
		// desc is double-quoted because DESC is an SQL keyword.
		String columns = "INSERT INTO waypoint (id, header, \"desc\", latitude, longitude, location_id, waypoint_type_id) VALUES ";
		// Location 7 owns the Tower and the Crypt; Elsewhere belongs to location 8, so the list
		// must leave it out. The Crypt has an empty sub-heading.
		Content.sql("INSERT INTO location (id, caption, sub_heading, \"desc\") VALUES ('7', 'Domkyrkan', '', '')",
				columns + "('11', 'Tower', 'Top view', '55.7', '13.19', '7', '1')",
				columns + "('12', 'Crypt', '', '55.71', '13.2', '7', '1')",
				columns + "('13', 'Elsewhere', '', '55.8', '13.3', '8', '1')");

		// The location_id extra picks the location; setup() takes the activity through create,
		// start and resume.
		PlacesListView p = Robolectric.buildActivity(PlacesListView.class, new Intent().putExtra("location_id", 7)).setup().get();
		ListView l = p.getListView();
		// Two rows: Tower and Crypt, with Elsewhere filtered out.
		assertEquals(2, l.getAdapter().getCount());
		// Row 0 is built straight from the adapter with no view to reuse.
		View row = l.getAdapter().getView(0, null, l);
		assertEquals("Tower", ((TextView) row.findViewById(R.id.locations_list_text)).getText().toString());
		assertEquals("Top view", ((TextView) row.findViewById(R.id.locations_list_sub_heading)).getText().toString());
		// No type row for the place: the plain place marker.
		assertNotNull(((ImageView) row.findViewById(R.id.place_list_image)).getDrawable());

		// As the map's bubble: title, description, the place's picture.
		shadowOf(l).performItemClick(0);
		// The row click shows the bubble as an AlertDialog, fetched as the latest one shown.
		AlertDialog bubble = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tower", shadowOf(bubble).getTitle().toString());
		assertEquals("Top view", ((TextView) bubble.findViewById(R.id.places_bubble_sub_heading)).getText().toString());
		assertEquals(View.VISIBLE, bubble.findViewById(R.id.places_bubble_image).getVisibility());
		// Dismissed so that the next latest dialog is the Crypt's.
		bubble.dismiss();

		// No picture and no description: both are hidden; the button guides the user there.
		shadowOf(l).performItemClick(1);
		bubble = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, bubble.findViewById(R.id.places_bubble_sub_heading).getVisibility());
		// The Crypt (id 12) gets no picture, although 121_gate.png begins with its id.
		assertEquals(View.GONE, bubble.findViewById(R.id.places_bubble_image).getVisibility());
		// GPS is switched on in the shadow location manager.
		shadowOf((LocationManager) p.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location("gps");
		here.setTime(System.currentTimeMillis());
		// The fix goes to the app's own location manager, stamped with the current time.
		Content.app().getLocationManager().onLocationChanged(here);
		bubble.findViewById(R.id.places_bubble_locate_button).performClick();
		// The locate button starts LocateTargetView with the target's latitude, 55.71 for the
		// Crypt.
		Intent guide = shadowOf(p).getNextStartedActivity();
		assertEquals(LocateTargetView.class.getName(), guide.getComponent().getClassName());
		assertEquals(55.71, guide.getDoubleExtra("latitude", 0), 0);
	}
}
