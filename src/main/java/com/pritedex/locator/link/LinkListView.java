package com.pritedex.locator.link;

import android.app.Activity;

// Shell so the tab host compiles; issue 5 fills it in.
public class LinkListView extends Activity {
}
