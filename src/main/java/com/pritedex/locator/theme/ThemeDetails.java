/*
 * Activity that shows one theme's HTML details in a WebView over a background image chosen from
 * settings. onCreate reads the theme id from the launching intent, fetches the details and image
 * paths from the database held by AppStatics, and resolves file paths against the app data
 * directory. The other lifecycle callbacks only forward to AppStatics for tracking and splash
 * handling.
 */
package com.pritedex.locator.theme;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBHandler;
import com.galtenia.utils.GalteNiaProperties;

public class ThemeDetails extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View themeDetailsView = View.inflate(this, R.layout.themedetails_view, null);
        setContentView(themeDetailsView);
        WebView themeDetailsText = (WebView) findViewById(R.id.themedetails_webview);
        // A missing extra yields 0, which is passed to the lookup unchanged.
        int id = getIntent().getIntExtra("theme_id", 0);
        String details = ((AppStatics)(getApplication())).getDb().getThemeDetailsForThemeWithId(id);
		// With no details the WebView stays empty, but it is still made transparent below.
		if (details != null) {
			String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			details = header + details;
			themeDetailsText.loadDataWithBaseURL("file://" + GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir(), details, "text/html", "UTF-8", "");
		}
		themeDetailsText.setBackgroundColor(Color.TRANSPARENT);
		String themeDetailsBackgroundImageFilePath = ((AppStatics)(getApplication())).getDb().getBackgroundImagePath(DBHandler.BackgroundImage.theme_details_background);
		String backgroundImageFile = GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir();
		Drawable d;
		if (themeDetailsBackgroundImageFilePath != null) {
			// The two strings are joined with no separator, so the stored path must supply its own
			// leading slash if the directory lacks a trailing one.
			backgroundImageFile = backgroundImageFile + themeDetailsBackgroundImageFilePath;
			d = Drawable.createFromPath(backgroundImageFile);
			// createFromPath returns null for a missing or undecodable file, which leaves the
			// layout's own background in place.
			if (d != null)
				themeDetailsView.setBackgroundDrawable(d);
		}
		else {
			// fall back to the spinner background
			themeDetailsBackgroundImageFilePath = ((AppStatics)(getApplication())).getDb().getSpinnerBackgroundImagePath();
			if (themeDetailsBackgroundImageFilePath != null) {
				backgroundImageFile = backgroundImageFile + themeDetailsBackgroundImageFilePath;
				d = Drawable.createFromPath(backgroundImageFile);
				if (d != null)
					themeDetailsView.setBackgroundDrawable(d);
			}
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	((AppStatics)getApplication()).trackGoogleAnalytic("GA_TRACKER_THEME");
    }
    
    @Override
	public void onRestart() {
		super.onRestart();
		((AppStatics)(getApplication())).showSplash(this);
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
		((AppStatics)(getApplication())).delaySplash(this);
    }
    	
}
