package com.pritedex.locator;

import android.app.Activity;

// Shell so the tab host compiles; issue 5 fills it in.
public class MessageList extends Activity {
}
