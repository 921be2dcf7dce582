package com.pritedex.locator.youtubeview;

import android.app.Activity;

// Shell so the tab host compiles; issue 5 fills it in.
public class YoutubeListView extends Activity {
}
