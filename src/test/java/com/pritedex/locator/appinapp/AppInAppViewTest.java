/*
 * Seeds two apps with app 2 current, opens AppInAppView and checks that its list marks the current
 * app with an image. Tapping the other app makes it current, stores its id under CURRENTAPP in
 * preferences, and broadcasts a GotoMap intent asking the map to restart.
 */
package com.pritedex.locator.appinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.Content;

@RunWith(RobolectricTestRunner.class)
public class AppInAppViewTest {

	@Test
	public void marksTheCurrentAppAndATapMakesAnotherOneCurrent() {
		Content.sql("INSERT INTO app (id, name) VALUES ('1', 'Lund'), ('2', 'Malmo')");
		AppStatics app = Content.app();
		// Malmo (id 2) is current.
		app.currentApp = app.getDb().getAppWithId(2);
		AppInAppView view = Robolectric.setupActivity(AppInAppView.class);
		ListView list = (ListView) view.findViewById(R.id.app_in_app_list_view);
		// Lays out the rows so that getChildAt returns them.
		shadowOf(list).populateItems();

		// Names descending: Malmo (current), then Lund.
		View malmo = list.getChildAt(0);
		View lund = list.getChildAt(1);
		assertEquals("Lund", ((TextView) lund.findViewById(R.id.app_in_app_list_text)).getText().toString());
		assertEquals(View.VISIBLE, malmo.findViewById(R.id.app_in_app_list_image).getVisibility());
		assertEquals(View.INVISIBLE, lund.findViewById(R.id.app_in_app_list_image).getVisibility());

		// Position 1 is Lund, id 1.
		shadowOf(list).performItemClick(1);
		assertEquals(1, app.currentApp.id);
		// Saved in the CURRENTAPP preferences file under the same key; 0 would mean nothing was
		// saved.
		assertEquals(1, app.getSharedPreferences("CURRENTAPP", Context.MODE_PRIVATE).getInt("CURRENTAPP", 0));
		// The first broadcast sent through the application.
		Intent restart = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.pritedex.lund.GotoMap", restart.getAction());
		assertTrue(restart.getBooleanExtra("restart_map", false));
	}
}
