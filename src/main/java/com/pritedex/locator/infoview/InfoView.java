/*
 * Shows the info screen: onCreate fills a WebView with HTML from a translated database text or
 * from media/info.html in the app data directory, and falls back to a bundled asset page. The HTML
 * gets a transparent body so the activity background, an image chosen from the database, shows
 * through. Lifecycle callbacks report the screen to analytics and pass the activity to the
 * application's splash calls. Two handlers open an email chooser for support or feedback.
 */
package com.pritedex.locator.infoview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.galtenia.utils.GalteNiaProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class InfoView extends Activity  {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		View cView = View.inflate(this, R.layout.info_view, null);
		setContentView(cView);
		
		WebView v = (WebView)findViewById(R.id.info_webview);
		
		
		String data = null;
		
		// Any IOException, including a missing info.html, leaves data null and sends the view to
		// the bundled asset page below.
		try {
			data = readFileAsString();
		} catch (IOException e) {
			
		}
		
		v.clearView();
		if (data != null) {
			// Only an opening tag written as "<body " with a trailing space matches, and the style
			// goes in after that space; anything else is wrapped in a closed <body> tag.
			int bodyIndex = data.indexOf("<body ");
			
			if (bodyIndex > -1) {
				// 6 is the length of "<body ". For "<body class=a>" the split falls right after
				// the space, giving the opening tag with the style attribute placed before
				// class=a.
				final String firstPart = data.substring(0, bodyIndex + 6);
				final String secondPart = data.substring(bodyIndex + 6);
				
				data = firstPart + "style=\"background-color:transparent;\" " + secondPart;
				
			} else {
				data = "<body style=\"background-color:transparent;\">" + data + "</body>";
			}
			
			final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			data = header + data;
			
			// Relative links and images in the HTML resolve against the app data directory through
			// this base URL.
			String baseURL = "file://" + GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir();
			
			v.loadDataWithBaseURL (baseURL, data, "text/html", "UTF-8", "");
			v.setBackgroundColor(Color.TRANSPARENT);
		} else {		
			
			v.loadUrl("file:///android_asset/info.html");
		}
		
		v.setBackgroundColor(Color.TRANSPARENT);
		
		// The info background image is preferred, and the spinner background is used only when no
		// info image path is stored. A path whose file cannot be decoded leaves the layout's own
		// background.
		String bg_path = ((AppStatics)getApplication()).getDb().getInfoBackgroundImagePath();
		final String base = GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir();
		
		if (bg_path != null) {
        	Drawable d = Drawable.createFromPath(base + bg_path);
        	if (d != null) {
        		cView.setBackgroundDrawable(d);
        	}
        } else {
        	bg_path = ((AppStatics)getApplication()).getDb().getSpinnerBackgroundImagePath();
        	if (bg_path != null) {
        		Drawable d = Drawable.createFromPath(base + bg_path);
            	if (d != null) {
            		cView.setBackgroundDrawable(d);
            	}
        	}
        }
		
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		((AppStatics)getApplication()).trackGoogleAnalytic("GA_TRACKER_INFO");
	}
	
	@Override
    public void onRestart () {
        super.onRestart();
        
        ((AppStatics)getApplication()).showSplash(this);
    }
    
    public void onDestroy() {
       super.onDestroy(); 
       ((AppStatics)getApplication()).delaySplash(this);
    }

	/**
	 * Opens a chooser of apps that accept ACTION_SEND, with the support address and subject
	 * prefilled. feedback_clicked does the same with the feedback strings.
	 */
	public void support_clicked(View v) {
	    
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
       
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
                new String[]{getString(R.string.support_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.info_view_support_subject));

        
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
	}
	
	public void feedback_clicked(View v) {
		    
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
       
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
                new String[]{getString(R.string.feedback_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.info_view_feedback_subject));

        
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
	}
	
	/**
	 * Returns the translation named by the info_text_id setting when both the setting and the
	 * translation exist. Otherwise it returns the bytes of media/info.html decoded with the
	 * platform default charset. The buffer is sized from the file length and filled by one read
	 * call.
	 */
	private String readFileAsString() throws IOException {
			
		String infoTextID = ((AppStatics)getApplication()).getDb().getSetting("info_text_id");
		
		String infoText = null;
		if (infoTextID != null) {
			infoText = ((AppStatics)getApplication()).getDb().getTranslationForItem(infoTextID);
			
			if (infoText != null) {
				return infoText;
			}
		}
	
		File file = new File(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir() + "media/info.html");

		BufferedInputStream f = null;
		byte[] buffer = new byte[(int) file.length()];
			
		try {
			f = new BufferedInputStream(new FileInputStream(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir() + "media/info.html"));
			f.read(buffer);
		} finally {
			if (f != null)
				try { f.close(); } catch (IOException ignored) { } 
		}

		return new String(buffer);
	}
}
