package com.pritedex.locator;

import android.app.Activity;

// Shell so the detail view compiles; issue 4 fills it in.
public class EventListView extends Activity {
}
