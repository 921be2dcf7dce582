/*
 * Shows a second info page in a JavaScript-enabled WebView, with HTML from a translated database
 * text or from media/info2.html in the app data directory. A spinner stays visible until a page
 * finishes loading, and every link is passed to another app. If no HTML is found, an alert is
 * shown instead. The background image, analytics and splash calls follow the same steps as
 * InfoView.
 */
package com.pritedex.locator.infoview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.galtenia.utils.GalteNiaProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class InfoWebView extends Activity implements DialogInterface.OnClickListener {
	
	private WebView web;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final View cView = View.inflate(this, R.layout.info_web_view, null);
		setContentView(cView);
		
		web = (WebView)findViewById(R.id.info_web_webview);
		web.setBackgroundColor(Color.TRANSPARENT);
		// JavaScript is enabled so scripts in the loaded pages run, which is why the
		// SetJavaScriptEnabled lint warning is suppressed on onCreate.
		web.getSettings().setJavaScriptEnabled(true);
		
		web.requestFocusFromTouch();
		web.setWebViewClient(new WebViewClient() {

			// Every link is handed to another app and never loads in this WebView. tel: links open
			// the dialer with the number filled in rather than placing a call. A link that no app
			// takes does nothing.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				try {
				if (url.startsWith("tel:")) {

					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					view.getContext().startActivity(intent);

				} else {
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					view.getContext().startActivity(intent);
				}
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}

			// Hides the spinner after any page finishes. When no HTML is loaded this never fires,
			// and the spinner stays until the alert's OK is pressed.
			@Override
			public void onPageFinished(WebView view, String url) {
				final View spinner = findViewById(R.id.info_web_spinner);
				spinner.setEnabled(false);
				spinner.setVisibility(View.INVISIBLE);
			}
		});
		
		web.setWebChromeClient(new WebChromeClient());
		// Requesting focus on press and release lets the WebView take focus when touched, so a
		// form field in the page can receive keyboard input. Returning false leaves the touch to
		// the WebView's own handling.
		web.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction() ) {

                case MotionEvent.ACTION_DOWN: 
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();                   
                    }
                    break;
				}
	
				return false;
			}
		});
		
		// A null and an empty result both lead to the alert, so an empty info2.html is treated
		// like a missing one.
		final String data = readFileAsString();
		
		if (data != null && data.length() > 0) {
			
		
			
			// Prepends an XML declaration and loads with the app data directory as base URL, so
			// relative links and images resolve there. Unlike InfoView, no transparent body style
			// is injected.
			final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			final String contentHtml = header + data;
			
			String baseURL = "file://" + GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir();
			
			web.loadDataWithBaseURL (baseURL, contentHtml, "text/html", "UTF-8", "");
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.OK_button), this);
	        alertDialog.setTitle(getResources().getString(R.string.infowebview_fnf_alert_title));
	        alertDialog.setMessage(getResources().getString(R.string.infowebview_fnf_alert_message));
	        alertDialog.show();
	        
		}
		
		// Same choice as in InfoView: the info background image first, and the spinner background
		// only when no info path is stored.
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
		
		((AppStatics)getApplication()).trackGoogleAnalytic("GA_TRACKER_INFO2");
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
     * The alert's only button is OK. It hides the spinner and broadcasts the GotoMap action, whose
     * name embeds the galtenia_appname string, so only a receiver registered for that exact
     * action reacts.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
    	
    	final View spinner = findViewById(R.id.info_web_spinner);
		spinner.setVisibility(View.GONE);
		
		final Intent showIntent = new Intent("com.pritedex." + getString(R.string.galtenia_appname) + ".GotoMap");
		sendBroadcast(showIntent);
    	
    	dialog.dismiss();
    }
	
	/**
	 * Returns the translation named by the info2_text_id setting when it exists. Otherwise it
	 * reads media/info2.html with one read into a buffer sized from the file length and decodes it
	 * with the platform charset. A missing or unreadable file is logged and yields null.
	 */
	private String readFileAsString() {
		
		String infoTextID = ((AppStatics)getApplication()).getDb().getSetting("info2_text_id");
		
		String infoText = null;
		if (infoTextID != null) {
			infoText = ((AppStatics)getApplication()).getDb().getTranslationForItem(infoTextID);
			
			if (infoText != null) {
				return infoText;
			}
		}
		
		BufferedInputStream f = null;
		File file = new File(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir() + "media/info2.html");
		
		// A missing file has length 0 here, so the buffer is empty and the FileInputStream below
		// throws FileNotFoundException.
		byte[] buffer = new byte[(int) file.length()];
		
		try {
			f = new BufferedInputStream(new FileInputStream(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir() + "media/info2.html"));
			f.read(buffer);
			infoText = new String(buffer);
		} catch (FileNotFoundException e) {
			
			Log.w(this.getLocalClassName(), e.getMessage());
			e.printStackTrace();
			
		} catch (IOException e) {
			
			Log.w(this.getLocalClassName(), e.getMessage());
			e.printStackTrace();
			
		} finally {
			
			if (f != null) try { f.close(); } catch (IOException ignored) { }
		}

		return infoText;
	}
	
	
}
