/*
 * Shows the detail screen for one item: a catalogue location, a recorded track, a saved point or
 * an event. From that screen the user can get directions, share, mark a favorite, delete, or play
 * a sound. onCreate picks the kind from four id keys, and a setup method loads the item from the
 * app database, fills the text views and hides buttons that don't apply. At most one of the four
 * item fields is then non-null, and the click handlers, share texts and coordinate helpers branch
 * on whichever it is. Sound playback runs through one MediaPlayer, torn down with its controller,
 * dialog and panel in mediaCleanup.
 */
package com.pritedex.locator.detailview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.EventListView;
import com.pritedex.locator.LocateTargetView;
import com.pritedex.locator.PlacesListView;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBEvent;
import com.pritedex.locator.db.DBLocation;
import com.pritedex.locator.db.DBMyLocation;
import com.pritedex.locator.db.DBMyTrack;
import com.pritedex.locator.db.DBWaypoint;
import com.pritedex.locator.gpx.GPX;
import com.pritedex.locator.sharetools.ShareItemFactory;
import com.pritedex.locator.sharetools.ShareTools;
import com.pritedex.locator.sharetools.TextSource;
import com.flurry.android.FlurryAgent;
import com.galtenia.utils.GalteNiaProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LocationDetailView extends Activity implements CompoundButton.OnCheckedChangeListener,TextSource,MediaController.MediaPlayerControl,MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener,View.OnTouchListener{
	
	/**
	 * Item fields: onCreate leaves at most one of these four non-null, and most methods test them
	 * in a fixed order to learn which kind is shown.
	 */
	private DBLocation location;
	private DBMyTrack my_track;
	private DBMyLocation my_location;
	private DBEvent event;
	/**
	 * Set by share_clicked and kept so onActivityResult can forward results to it; null until a
	 * share is started.
	 */
	private ShareTools st = null;

	/**
	 * Playback state for the sound button: created in on_play_sound_clicked, then released and
	 * nulled in mediaCleanup together with the controller and the loading dialog.
	 */
	private MediaPlayer mediaPlayer;
	private MediaController mediaController;
	private Gallery gallery;
	private ProgressDialog prepareDialog;
	/**
	 * Finishes this screen when the map-jump broadcast arrives; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver rec;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_detail_view);
        
        // Saved state wins over the intent, so a recreated screen reloads the item it saved in
        // onSaveInstanceState; the intent is not read then. A missing key reads as 0, which means
        // not this kind.
        int location_id = 0;
        if(savedInstanceState != null){
        	location_id = savedInstanceState.getInt("location_id", 0);
        } else {
	        location_id = getIntent().getIntExtra("location_id", 0);
        }
        
        int mytrack_id = 0;
        if(savedInstanceState != null){
        	mytrack_id = savedInstanceState.getInt("My_track_id", 0);
        } else {
	        mytrack_id = getIntent().getIntExtra("My_track_id", 0);
        }
        
        int mylocation_id = 0;
        if(savedInstanceState != null){
        	mylocation_id = savedInstanceState.getInt("my_location_id", 0);
        } else {
	        mylocation_id = getIntent().getIntExtra("my_location_id", 0);
        }
                
        int event_id = 0;
        if(savedInstanceState != null){
        	event_id = savedInstanceState.getInt("event_id", 0);
        } else {
	        event_id = getIntent().getIntExtra("event_id", 0);
        }
        
        // The first non-zero id in this order decides the kind: with both location_id 5 and
        // event_id 9 present, only the location is loaded. With all four ids 0, no setup runs and
        // every item field stays null.
        if(location_id != 0){
        	setupForLocation(location_id);
        	
        	//Make sure no other values are set
        	my_track = null;
        	my_location = null;
        	event = null;
        } else if(mytrack_id != 0){
        	setupForMyTrack(mytrack_id);
        	
        	// Make sure no other values are set
        	location = null;
        	my_location = null;
        	event = null;
        } else if(mylocation_id != 0){
        	setupForMyLocation(mylocation_id);
        	
        	//Make sure no other values are set
        	location = null;
        	my_track = null;
        	event = null;
        } else if(event_id != 0){
         	setupForEvent(event_id);
         	
         	//Make sure no other values are set
        	location = null;
        	my_location = null;
        	my_track = null;
        }
               
        // The adapter reads the item fields in its constructor, so it has to be built after the
        // setup call above.
        gallery = (Gallery) findViewById(R.id.detailview_gallery);
        gallery.setAdapter(new ImageAdapter(this));
    	
        View layout = findViewById(R.id.location_detail_view_layout);
        if(layout != null){
            // The stored background path is relative and is joined to the app data directory. If
            // no path is stored or the file can't be decoded, the layout keeps its own background.
            String bg_path = ((AppStatics) getApplication()).getDb().getDetailBackgroundImagePath();
            String base = GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir();
            if(bg_path != null){
            	Drawable d = Drawable.createFromPath(base+bg_path);
            	if(d != null){
            		layout.setBackgroundDrawable(d);
            	}
            }
        }    
        
        // The action string is built from the app name resource the same way as in
        // startInAppDirections and on_map_clicked, so sending from either of them also finishes
        // this screen.
        rec = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		
		registerReceiver(rec, new IntentFilter("com.pritedex."+getString(R.string.galtenia_appname)+".GotoMap"));
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	// Stopping the screen ends any playback and dismisses the loading dialog, so the sound
    	// does not keep playing behind another screen.
    	mediaCleanup();
    }

    @Override
    protected void onDestroy(){
    	location = null;
        my_location = null;
        my_track = null;
        gallery = null;
        st = null;
        // Pairs with the registerReceiver call in onCreate; it runs before super.onDestroy.
        unregisterReceiver(rec);
        super.onDestroy();
        ((AppStatics) getApplication()).delaySplash(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back still reaches onBackPressed through super; this only adds the splash delay call
    	// before that.
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		((AppStatics) getApplication()).delaySplash(this);
    		break;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	// Only one key is written, in the same order of kinds that onCreate reads, so the
    	// recreated screen picks the same item.
    	if(location != null){
    		outState.putInt("location_id", location.id);
	    } else if (my_track != null){
	    	outState.putInt("My_track_id", my_track.id);
	    } else if (my_location != null){
	    	// Cast down to fit the int key that onCreate reads back.
	    	outState.putInt("my_location_id", (int)my_location.id);
	    } else if (event != null){
	    	outState.putInt("event_id", event.id);
	    }
    }
    
	/**
	 * Point view: only the delete button is forced visible, and the text shows latitude and
	 * longitude as the raw double values from the database.
	 */
	private void setupForMyLocation(int mylocation_id) {
    	my_location = ((AppStatics) getApplication()).getDb().getMyLocationWithId(mylocation_id);
    	
    	findViewById(R.id.detailview_comment_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_places_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_favorite_view).setVisibility(View.GONE);
    	findViewById(R.id.detailview_favorite_label).setVisibility(View.GONE);
    	findViewById(R.id.detailview_show_on_map_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_themeicon_layout_bottom).setVisibility(View.GONE);
    	findViewById(R.id.detailview_themeicon_layout_top).setVisibility(View.GONE);
    	findViewById(R.id.detailview_show_url_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_delete_btn).setVisibility(View.VISIBLE);
    	findViewById(R.id.detailview_play_sound_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_events_btn).setVisibility(View.GONE);

    	TextView textview = (TextView) findViewById(R.id.detailview_textview);
    	String text = getResources().getString(R.string.latitude)+": "+my_location.latitude+"\n"+
        	getResources().getString(R.string.longitude)+": "+my_location.longitude;
	    textview.setText(text);
	    
	    TextView captionView = (TextView) findViewById(R.id.detailview_caption);
	    captionView.setText(my_location.caption);
	}

	/**
	 * Track view: hides everything a catalogue location uses and keeps delete. The text lists
	 * name, distance, duration, pace, speed and the track count of the stored GPX.
	 */
	private void setupForMyTrack(int mytrack_id) {
    	my_track = ((AppStatics) getApplication()).getDb().getMyTrack(mytrack_id);
    	
    	findViewById(R.id.detailview_comment_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_places_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_favorite_view).setVisibility(View.GONE);
    	findViewById(R.id.detailview_favorite_label).setVisibility(View.GONE);
    	findViewById(R.id.detailview_show_on_map_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_themeicon_layout_bottom).setVisibility(View.GONE);
    	findViewById(R.id.detailview_themeicon_layout_top).setVisibility(View.GONE);
    	findViewById(R.id.detailview_show_url_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_delete_btn).setVisibility(View.VISIBLE);
    	findViewById(R.id.detailview_play_sound_btn).setVisibility(View.GONE);
    	findViewById(R.id.detailview_events_btn).setVisibility(View.GONE);

    	TextView textview = (TextView) findViewById(R.id.detailview_textview);

    	// Length is treated as meters and timeTaken as seconds, matching the /1000 and the hour
    	// split below. 5000 m over 1500 s is 3.333 m/s times 3.6, so 12 km/h, and pace is 60/12 =
    	// 5.0 minutes per unit. Pace is taken before the nautical conversion, so with nautical
    	// miles on, speed shows 6.48 while pace stays 5.0.
    	double speed = ((my_track.length / my_track.timeTaken)*3.6);
    	double pace = 60 / speed;
    	if(((AppStatics) getApplication()).getConfigWrapper().useNauticalMiles()){
    		speed *= 0.5399568;
    	}
    	
    	// Only the maximum fraction digits is set, so 12.0 prints as 12 and 5.4321 as 5.4, with
    	// the default locale's symbols.
    	DecimalFormat onedec = new DecimalFormat();
		onedec.setMaximumFractionDigits(1);
		
		DecimalFormat twodec = new DecimalFormat();
		twodec.setMaximumFractionDigits(2);
    	
		// Seconds split into a clock: 3725 s gives 1 hour; 3725 % 3600 = 125, so 2 minutes; 125 %
		// 60 = 5 seconds. The text below shows this as 01:02:05, padding each part under 10 with a
		// zero.
		int time_taken_hours = (int) (my_track.timeTaken / (60*60));
		int time_taken_minutes = (int) (my_track.timeTaken % (60*60) / 60);
		int time_taken_seconds = (int) (my_track.timeTaken % (60*60) % 60);
		double length = my_track.length / 1000;
		
		if(((AppStatics) getApplication()).getConfigWrapper().useNauticalMiles()){
			length *= 0.5399568;
		}
		
		// Parses the stored GPX text only to count its tracks for the last line of the text.
		GPX gpx = new GPX(my_track.gpx);
    	
    	String text = getString(R.string.detailview_name)+": "+my_track.caption+"\n"+
    					getString(R.string.detailview_distance)+": "+twodec.format(length)+" "+getString(R.string.distance_unit)+"\n" +
    					getString(R.string.detailview_time)+": " + ((time_taken_hours < 10)?"0"+time_taken_hours:time_taken_hours) + ":" + ((time_taken_minutes < 10)?"0"+time_taken_minutes:time_taken_minutes) + ":" + ((time_taken_seconds < 10)?"0"+time_taken_seconds:time_taken_seconds) +"\n" +
    					getString(R.string.detailview_speed)+"\n" +
    					"\t"+getString(R.string.speed_unit2)+": "+onedec.format(pace)+"\n" +
    					"\t"+getString(R.string.speed_unit) +": "+ onedec.format(speed) + "\n" +
    					getString(R.string.detailview_dots)+": "+gpx.getTracks().size();
				    
	    textview.setText(text);
	    
	    TextView captionView = (TextView) findViewById(R.id.detailview_caption);
	    captionView.setText(my_track.caption);
		
	}
		
    /**
     * Catalogue location view: each optional button shows only when both configuration and the
     * location's data allow it.
     */
    private void setupForLocation(int location_id){
    	location = ((AppStatics) getApplication()).getDb().getLocationWithId(location_id);

    	View dir = findViewById(R.id.detailview_takeme_btn);
    	View onMap = findViewById(R.id.detailview_show_on_map_btn);
    	// The directions button appears if any of the four direction options is on; the
    	// show-on-map button is hidden in both branches.
    	if(((AppStatics) getApplication()).getConfigWrapper().includeDirections() || ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsMaps() || ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsPlanner() || ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsNavigater()){
    		dir.setVisibility(View.VISIBLE);
    		onMap.setVisibility(View.GONE);
    	} else {
    		dir.setVisibility(View.GONE);
    		onMap.setVisibility(View.GONE);
    	}
    	
    	View urlButton = findViewById(R.id.detailview_show_url_btn);
    	// Needs the web-view option and a non-empty URL; on_url_clicked checks the URL again by
    	// itself.
    	if(((AppStatics) getApplication()).getConfigWrapper().includeLocationWebView() && location.url != null && location.url.length() > 0){
    		urlButton.setVisibility(View.VISIBLE);
    	} else {
    		urlButton.setVisibility(View.GONE);
    	}
    	
    	View soundButton = findViewById(R.id.detailview_play_sound_btn);
    	if(((AppStatics) getApplication()).getConfigWrapper().includeDetailSound()){
    		soundButton.setVisibility(View.VISIBLE);
    	} else {
    		soundButton.setVisibility(View.GONE);
    	}
    	
    	View eventsButton = findViewById(R.id.detailview_events_btn);
    	// Loads the location's events only to test whether there are any.
    	if(((AppStatics) getApplication()).getDb().getEventsWithLocationId(location_id).size() > 0){
    		eventsButton.setVisibility(View.VISIBLE);
    	} else {
    		eventsButton.setVisibility(View.GONE);
    	}
    	
    	ArrayList<DBWaypoint> places = ((AppStatics) getApplication()).getDb().getPlaces(location);
    	// The places button is only ever hidden here, never made visible. When places exist and
    	// the option is on, it keeps the layout's own visibility.
    	if(places.isEmpty() || !((AppStatics) getApplication()).getConfigWrapper().includeSublevelPlaces()){
    		findViewById(R.id.detailview_places_btn).setVisibility(View.GONE);
    	}
    	
    	TextView textview = (TextView) findViewById(R.id.detailview_textview);
	    textview.setText(location.desc + "\n");
	    
	    TextView captionView = (TextView) findViewById(R.id.detailview_caption);
	    captionView.setText(location.caption);
	    
	    // Logs an analytics event through FlurryAgent, with the location caption as its parameter,
	    // each time a location detail is built.
	    Map<String, String> logParams = new HashMap<String, String>();
	    logParams.put("Location_name", location.caption);
	    FlurryAgent.logEvent("Location_opened", logParams);
	    
	    ArrayList<Drawable> theme_icons = ((AppStatics) getApplication()).getDb().getThemeIconsForLocation(location);
	    
	    // Icon i goes to iconView(i+1). There are eight slots, so icons from index 8 on are not
	    // shown.
	    for(int i = 0; i < theme_icons.size();i++){
	    	if(i == 0)
	    		((ImageView) findViewById(R.id.iconView1)).setImageDrawable(theme_icons.get(i));
	    	if(i == 1)
	    		((ImageView) findViewById(R.id.iconView2)).setImageDrawable(theme_icons.get(i));
	    	if(i == 2)
	    		((ImageView) findViewById(R.id.iconView3)).setImageDrawable(theme_icons.get(i));
	    	if(i == 3)
	    		((ImageView) findViewById(R.id.iconView4)).setImageDrawable(theme_icons.get(i));
	    	if(i == 4)
	    		((ImageView) findViewById(R.id.iconView5)).setImageDrawable(theme_icons.get(i));
	    	if(i == 5)
	    		((ImageView) findViewById(R.id.iconView6)).setImageDrawable(theme_icons.get(i));
	    	if(i == 6)
	    		((ImageView) findViewById(R.id.iconView7)).setImageDrawable(theme_icons.get(i));
	    	if(i == 7)
	    		((ImageView) findViewById(R.id.iconView8)).setImageDrawable(theme_icons.get(i));
	    }
	    
	    // With 3 icons the bottom row is hidden and the top row shown; with 6 both rows show; with
	    // none both are hidden.
	    if(theme_icons.size() < 5){
	    	findViewById(R.id.detailview_themeicon_layout_bottom).setVisibility(View.GONE);
	    }
	    
	    if(theme_icons.size() == 0){
	    	findViewById(R.id.detailview_themeicon_layout_top).setVisibility(View.GONE);
	    }
	}
    
    /**
     * Event view: same directions rule as a location. URL, sound, places, events, favorite, theme
     * icons and comments are always hidden, and the start and end date lines are shown.
     */
    private void setupForEvent(int event_id){
    	event = ((AppStatics) getApplication()).getDb().getEventWithId(event_id);

    	View dir = findViewById(R.id.detailview_takeme_btn);
    	View onMap = findViewById(R.id.detailview_show_on_map_btn);
    	if(((AppStatics) getApplication()).getConfigWrapper().includeDirections() || ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsMaps() || ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsPlanner() || ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsNavigater()){
    		dir.setVisibility(View.VISIBLE);
    		onMap.setVisibility(View.GONE);
    	} else {
    		dir.setVisibility(View.GONE);
    		onMap.setVisibility(View.GONE);
    	}
    	
    	View urlButton = findViewById(R.id.detailview_show_url_btn);
    	urlButton.setVisibility(View.GONE);
    	
    	View soundButton = findViewById(R.id.detailview_play_sound_btn);
    	soundButton.setVisibility(View.GONE);
    	
    	findViewById(R.id.detailview_places_btn).setVisibility(View.GONE);
    	
    	View eventsButton = findViewById(R.id.detailview_events_btn);
    	eventsButton.setVisibility(View.GONE);
    	
    	TextView textview = (TextView) findViewById(R.id.detailview_textview);
	    textview.setText(event.desc);
	    
	    TextView captionView = (TextView) findViewById(R.id.detailview_caption);
	    captionView.setText(event.caption);
	    
	    // Day and month without leading zeros, a two-digit year and 24-hour time, formatted in
	    // GMT, so the shown times do not shift with the device's time zone.
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("d/M-yy HH:mm", new Locale("sv", "SE"));
	    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	    
	    TextView startDateView = (TextView) findViewById(R.id.detailview_start_date);
	    startDateView.setVisibility(View.VISIBLE);
	    startDateView.setText(getResources().getString(R.string.detailview_event_start)+" "+dateFormatter.format(event.event_from));
	    
	    TextView endDateView = (TextView) findViewById(R.id.detailview_end_date);
	    endDateView.setVisibility(View.VISIBLE);
	    endDateView.setText(getResources().getString(R.string.detailview_event_end)+" "+dateFormatter.format(event.event_to));
	    
	    findViewById(R.id.detailview_favorite_view).setVisibility(View.GONE);
	    findViewById(R.id.detailview_themeicon_layout_top).setVisibility(View.GONE);
	    findViewById(R.id.detailview_themeicon_layout_bottom).setVisibility(View.GONE);
	    findViewById(R.id.detailview_comment_btn).setVisibility(View.GONE);
    }
    
    /**
     * Results from activities started by the share tools are handed back to them; before any share
     * is started there is nothing to forward.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(st != null)
    		st.authorizeCallback(requestCode, resultCode, data);
    }
    
    public void onResume(){
    	super.onResume();
    	// The stored favorite state is set before the listener is attached, so loading it on the
    	// first resume doesn't write it back through onCheckedChanged.
    	if(location != null){
	    	ToggleButton tb = (ToggleButton)findViewById(R.id.detailview_favorite_btn);
	    	tb.setChecked(((AppStatics) getApplication()).getDb().isFavorite(location));
	    	tb.setOnCheckedChangeListener(this);
    	}

    	// Tracks the screen view by kind. For tracks and points, a kind-specific tracker is tried
    	// first, and the generic one is used when that call returns false.
    	if(location != null){
    		((AppStatics) getApplication()).trackGoogleAnalytic("GA_TRACKER_DETAIL", "/"+location.caption);
    	} else if(my_track != null){
    		if(!((AppStatics) getApplication()).trackGoogleAnalytic("GA_TRACKER_DETAIL_TRACK")){
    			((AppStatics) getApplication()).trackGoogleAnalytic("GA_TRACKER_DETAIL");
    		}
    	} else if (my_location != null){
    		if(!((AppStatics) getApplication()).trackGoogleAnalytic("GA_TRACKER_DETAIL_POINT")){
    			((AppStatics) getApplication()).trackGoogleAnalytic("GA_TRACKER_DETAIL");
    		}
    	} else if (event != null){
    		((AppStatics) getApplication()).trackGoogleAnalytic("GA_TRACKER_DETAIL_EVENT", "/"+event.caption);
    	}
    }
    
    /**
     * Shows the splash again when the user returns after the screen was stopped.
     */
    public void onRestart(){
    	super.onRestart();
    	((AppStatics) getApplication()).showSplash(this);
    }

    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(location != null){
    		((AppStatics) getApplication()).getDb().setFavorite(location, isChecked);
    	}
	}

    /**
     * Points and tracks always use the in-app target screen, and a track aims at its start point.
     * Locations and events go through the configured direction options.
     */
    public void takeMeThere_clicked(View v){
    	if(my_location != null){	
    		// Start activity that takes the user to their destination.
        	Location current_location = ((AppStatics) getApplication()).getLocationManager().getLocation();
			// Needs both a last position and GPS on. With GPS off, the settings prompt appears;
			// with GPS on but no position, a toast does.
			if(current_location != null && ((AppStatics) getApplication()).getLocationManager().isGPSOn()){
	    		Intent intent = new Intent(this, LocateTargetView.class);
	    		intent.putExtra("longitude", my_location.longitude);
	    		intent.putExtra("latitude", my_location.latitude);
	    		startActivity(intent);
			} else if (!((AppStatics) getApplication()).getLocationManager().isGPSOn()){
				showGPSDisabledAlertToUser();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
			}
    	} else if(my_track != null){
    		// Start activity that takes the user to the start of the track.
        	Location current_location = ((AppStatics) getApplication()).getLocationManager().getLocation();
			if(current_location != null && ((AppStatics) getApplication()).getLocationManager().isGPSOn()){
	    		Intent intent = new Intent(this, LocateTargetView.class);
	    		intent.putExtra("longitude", my_track.startLong);
	    		intent.putExtra("latitude", my_track.startLat);
	    		startActivity(intent);
			} else if (!((AppStatics) getApplication()).getLocationManager().isGPSOn()){
				showGPSDisabledAlertToUser();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
			}
    	} else {
    		boolean inApp = ((AppStatics) getApplication()).getConfigWrapper().includeDirections();
    		boolean inMaps = ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsMaps();
    		boolean inPlanner = ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsPlanner();
    		boolean inNavigater = ((AppStatics) getApplication()).getConfigWrapper().includeDirectionsNavigater();
    		
    		// Counts the enabled options: two or more show a chooser, exactly one starts directly,
    		// none does nothing. With maps and planner on, for example, the dialog has two items
    		// in the fixed order map, maps, planner, navigator.
    		if(
    			(inApp?1:0)+
    			(inMaps?1:0)+
    			(inPlanner?1:0)+
    			(inNavigater?1:0)
    			> 1){
    			
    			
    		    ArrayList<String> ilist = new ArrayList<String>();
    		    if(inApp)
    		    	ilist.add(getResources().getString(R.string.show_the_way_map));
    		    if(inMaps)
    		    	ilist.add(getResources().getString(R.string.show_the_way_google_maps));
    		    if(inPlanner)
    		    	ilist.add(getResources().getString(R.string.show_the_way_planer));
    		    if(inNavigater)
    		    	ilist.add(getResources().getString(R.string.show_the_way_navigater));
    		    // Final so the click listener below can read the labels back.
    		    final CharSequence[] items = ilist.toArray(new CharSequence[ilist.size()]);
    			
    		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		    builder.setTitle(getResources().getString(R.string.show_the_way_title));
    		    builder.setItems(items, new DialogInterface.OnClickListener() {
    		    	public void onClick(DialogInterface dialog, int item) {
    		    		dialog.dismiss();
    		    	    // The chosen item is matched to its action by comparing its label with
    		    	    // each resource string, because an option's list index shifts with which
    		    	    // options are on.
    		    	    if(items[item].equals(getResources().getString(R.string.show_the_way_map))) {
    		            	startInAppDirections();
    		    	    } else if (items[item].equals(getResources().getString(R.string.show_the_way_google_maps))){
    		    	    	startInMapsDirections();
    		    	    } else if (items[item].equals(getResources().getString(R.string.show_the_way_planer))){
    		    	    	startInPlannerDirections();
    		    	    } else if (items[item].equals(getResources().getString(R.string.show_the_way_navigater))){
    		    	    	startInNavigatorDirections();
    		    	    }
    		    	}
    		    });
    		    AlertDialog alert = builder.create();
    		    alert.show();
    		} else{            		
        		if(inApp){ // Start app navigation directions
           			startInAppDirections();
        		} else if (inMaps){ // Start maps navigation directions
           			startInMapsDirections();
        		} else if (inPlanner){ // Start planner navigation directions
           			startInPlannerDirections();
        		} else if (inNavigater){ // Start simple navigation directions
           			startInNavigatorDirections();
        		}
    		}
    	}
    }
    
	/**
	 * Sends the map-jump broadcast carrying the item id, and this screen's own receiver catches it
	 * and finishes. Points and tracks never reach here, and nothing is sent when neither field is
	 * set.
	 */
	private void startInAppDirections() {
		if(location != null){
			Intent intent = new Intent("com.pritedex."+getString(R.string.galtenia_appname)+".GotoMap");
			intent.putExtra("location_id", location.id);
			sendBroadcast(intent);
		} else if (event != null){
			Intent intent = new Intent("com.pritedex."+getString(R.string.galtenia_appname)+".GotoMap");
			intent.putExtra("event_id", event.id);
			sendBroadcast(intent);
		}
	}

	private void startInMapsDirections() {
		// Start activity for navigation to destination using google maps app.
    	Location here = ((AppStatics) getApplication()).getLocationManager().getAnyLocation();
    	// No fix at all yet: the same toast as the navigator's.
    	if (here == null) {
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	// getLat/getLong give the event's own place on an event's detail, where location is null.
    	String mapsUrl = "http://maps.google.com/maps?saddr="+here.getLatitude()+","+here.getLongitude()+"&daddr="+getLat()+","+getLong()+"&dirflg=r";
		// Takes any known position as the start, so unlike the navigator it doesn't need GPS
		// switched on. The view intent goes to whatever app resolves the maps URL.
		Intent i = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(mapsUrl));
		startActivity(i);
	}

	/**
	 * Fills the planner URL template from the application with start, destination and name, then
	 * opens it, or opens a store listing when nothing can handle it.
	 */
	private void startInPlannerDirections(){
		// Start activity for navigation to destination using rejseplanen app.
		Location here = ((AppStatics) getApplication()).getLocationManager().getAnyLocation();
		// No fix at all yet: the same toast as the navigator's.
		if (here == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
			return;
		}
    	// Each placeholder is replaced wherever it occurs; a template without a given placeholder
    	// just keeps its text for that value.
    	String plannerUrl = ((AppStatics) getApplication()).planner_url;
    	
    	Log.d("HERE", String.valueOf(here.getLatitude()));
    	
    	// The planner template wants whole micro-degrees. 55.676098 becomes 55676098, and the int
    	// cast truncates toward zero. An event's detail has no location: the event's own place.
    	plannerUrl = plannerUrl.replace("{Dest_Lat}", String.valueOf((int) (((location != null)?location.latitude:event.latitude)*1000000)));
    	plannerUrl = plannerUrl.replace("{Dest_Long}", String.valueOf((int) (((location != null)?location.longitude:event.longitude)*1000000)));
    	plannerUrl = plannerUrl.replace("{Start_Lat}", String.valueOf((int) (here.getLatitude()*1000000)));
    	plannerUrl = plannerUrl.replace("{Start_Long}", String.valueOf((int)( here.getLongitude()*1000000)));
    	plannerUrl = plannerUrl.replace("{Dest_Name}",getCaption());

		Log.d("Rejseplanen open", "Rejseplanen open " + plannerUrl);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(plannerUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed activity matches the planner intent, and
        // then the store page is opened instead.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(intent);
        }
        else {
                Intent i = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://market.android.com/details?id=de.hafas.android.rejseplanen"));
                startActivity(i);
        }
	}

	/**
	 * Same checks as the point and track branches of takeMeThere_clicked: GPS on and a current
	 * position, otherwise the settings prompt or the toast.
	 */
	private void startInNavigatorDirections() {
		// Start activity that takes the user to their destination.
    	Location current_location = ((AppStatics) getApplication()).getLocationManager().getLocation();
		if(current_location != null && ((AppStatics) getApplication()).getLocationManager().isGPSOn()){
    		Intent intent = new Intent(this, LocateTargetView.class);
    		// An event's detail has no location: the event's own place.
    		intent.putExtra("longitude", (location != null)?location.longitude:event.longitude);
    		intent.putExtra("latitude", (location != null)?location.latitude:event.latitude);
    		startActivity(intent);
		} else if (!((AppStatics) getApplication()).getLocationManager().isGPSOn()){
			showGPSDisabledAlertToUser();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Can't be dismissed by back or an outside tap. Yes opens the system location settings, and
     * Cancel only closes the dialog.
     */
    private void showGPSDisabledAlertToUser(){
		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 alertDialogBuilder.setMessage(getString(R.string.alert_gps_disabled))
		 .setTitle(getString(R.string.alert_gps_disabled_title))
		 .setCancelable(false)
		 .setPositiveButton(getString(R.string.yes_button),
		         new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int id){
		                 Intent callGPSSettingIntent = new Intent(
		                   android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		                 startActivity(callGPSSettingIntent);
		            }
		 });
		 alertDialogBuilder.setNegativeButton(getString(R.string.cancel_button),
		   new DialogInterface.OnClickListener(){
		   public void onClick(DialogInterface dialog, int id){
		    dialog.cancel();
		   }
		 });
		 AlertDialog alert = alertDialogBuilder.create();
		 alert.show();
		}

	/**
	 * Broadcasts the coordinates on the map-jump action, which also finishes this screen through
	 * its own receiver. Other kinds do nothing here.
	 */
	public void on_map_clicked(View v){
    	if(location != null){
    		Intent intent = new Intent("com.pritedex."+getString(R.string.galtenia_appname)+".GotoMap");
    		intent.putExtra("longitude", location.longitude);
    		intent.putExtra("latitude", location.latitude);
    		sendBroadcast(intent);
    	} 
    }
    
    public void places_clicked(View v){
    	if(location != null){
    		Intent intent = new Intent(this, PlacesListView.class);
    		intent.putExtra("location_id", location.id);
    		startActivity(intent);
    	}
    }
    
    public void comments_clicked(View v){
    	if(location != null){
            Intent intent = new Intent(this, CommentView.class);
            intent.putExtra("location_id", location.id);
            startActivity(intent);
    	}
    }
    
    /**
     * Only tracks and points can be deleted. Both checks run, but onCreate leaves at most one of
     * them set, so one delete happens before the screen closes.
     */
    public void delete_clicked(View v){
    	if(my_track != null){
    		((AppStatics) getApplication()).getDb().deleteMyTrack(my_track);
    		finish();
    	}
    	if(my_location != null){ 
    		((AppStatics) getApplication()).getDb().deleteMyLocation(my_location);
    		finish();
    	}
    	
    }
    
    /**
     * Gallery adapter: locations and events get their stored images, points and tracks get one
     * placeholder image for their kind, and with no item loaded the list is empty.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context cont;
        
        ArrayList<Drawable> pics;

        public ImageAdapter(Context c) {
            cont = c;
            // Built in onCreate after the setup call, so the item fields already tell which kind
            // is shown.
            if(location != null){
        	pics = ((AppStatics) getApplication()).getDb().getImagesForLocation(location);
            } else if(event != null){
            	pics = ((AppStatics) getApplication()).getDb().getImagesForEvent(event);
            } else {
            	pics = new ArrayList<Drawable>();
            	   if(location != null){
                		pics.add(getResources().getDrawable(R.drawable.placeholder));
                	} else if(my_location != null){
                		pics.add(getResources().getDrawable(R.drawable.point_placeholder));
                	} else if (my_track != null){
                		pics.add(getResources().getDrawable(R.drawable.track_placeholder));
                	} 	
            }
        }

        public int getCount() {
            return pics.size();
        }

        /**
         * Returns the position itself rather than the image; getItemId does the same.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new view on each call without reusing convertView. Each image is as wide as the
         * screen and cropped to fill, so one image fills the gallery at a time.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imgView = new ImageView(cont);
            imgView.setImageDrawable(pics.get(position));
            Gallery.LayoutParams lp = new Gallery.LayoutParams(
                    cont.getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.FILL_PARENT);
            imgView.setLayoutParams(lp);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imgView;
        }
    }
    
    /**
     * Only the location view can show this button, since the other setups hide it.
     */
    public void on_url_clicked(View v){
    	if(location.url == null || location.url.length() < 1){
    		Toast.makeText(this, getString(R.string.detailview_no_url), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location.url));
    	startActivity(browserIntent);
    }
    
    @Override
	public void onBackPressed() {
		// While the player panel is visible, back stops playback and hides the panel instead of
		// leaving the screen.
		if(findViewById(R.id.detailview_mediaplayer).getVisibility() == View.VISIBLE){
			mediaCleanup();
		} else {
			super.onBackPressed();
		}
	}

    /**
     * Disabling the button keeps a second player from starting; mediaCleanup enables it again when
     * playback ends or fails.
     */
    public void on_play_sound_clicked(View v){
    	v.setEnabled(false);
    	
    	mediaPlayer = new MediaPlayer();
    	
    	String soundPath;
    	// The location's own sound path is relative to the app data directory. With none set, a
    	// fixed file on external storage is used.
    	if(location.sound != null && location.sound.length() > 0){
    		soundPath = GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir()+location.sound;
    	} else {
    		soundPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/aglhcnVzYXN1a2VyGQsSEXJpbmd0b25lX3Jpbmd0b25lGKeYAgw.mp3";
    	}
    	
    	// Check that the file exists
    	File f = new File(soundPath);
    	// If the file is missing, a log line and the error toast are all; the button works again.
    	if(f.exists() == false){
    		Log.d("FILE","Filen finns inte: "+soundPath); 
    		Toast.makeText(this, getResources().getString(R.string.play_sound_error), Toast.LENGTH_LONG).show();
    		mediaCleanup();
    	} else {
			try {	    	
		    	mediaPlayer.setDataSource(soundPath);
		    	mediaPlayer.setOnPreparedListener(this);
		    	mediaPlayer.setOnErrorListener(this);
		    	mediaPlayer.setOnCompletionListener(this);
		    	
		    	// The controller drives playback through this activity's MediaPlayerControl
		    	// methods and is anchored to the player panel.
		    	mediaController = new MediaController(this);
		    	mediaController.setAnchorView(findViewById(R.id.detailview_mediaplayer));
		    	mediaController.setMediaPlayer(this);
		    	
		    	// Preparation runs in the background, and playback starts in onPrepared once the
		    	// player is ready.
		    	mediaPlayer.prepareAsync();
		    	// The dialog cannot be cancelled and is dismissed in onPrepared, in onError if
		    	// preparing fails, or in mediaCleanup if the screen stops first.
		    	prepareDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true, false);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				Toast.makeText(this, getResources().getString(R.string.play_sound_error), Toast.LENGTH_LONG).show();
				mediaCleanup();
			} catch(IllegalStateException ise){
				ise.printStackTrace();
				mediaCleanup();
			}
		}
    }
    
    // Show the events for this location
	public void events_clicked(View v){
		if(location != null){
			Intent intent = new Intent(this, EventListView.class);
			intent.putExtra("location_id", location.id);
			startActivity(intent);
		}
	}
	
	/**
	 * Each kind shares its caption, and locations and events attach their main image file when one
	 * exists. The share tools take the per-network texts from the TextSource methods below.
	 */
	public void share_clicked(View v){
		if(location != null){
			st = new ShareTools(this,this);
			File pic = ((AppStatics) getApplication()).getDb().getMainImageFileForLocation(location.id);
			if(pic != null){
				st.share(ShareItemFactory.shareFile(getCaption(),pic,this));
			} else {
				st.share(ShareItemFactory.shareText(getCaption(),this));
			}
		} else if(my_location != null){
			st = new ShareTools(this,this);
			st.share(ShareItemFactory.shareText(getCaption(),this));
		} else if(my_track != null){
			OutputStreamWriter osw = null;
			try {
				// Writes the track's GPX to a fixed file name in the app data dir, overwriting any
				// earlier export, then shares that file. The shared text is the statistics text
				// shown on screen. A file that can't be written is not shared.
				FileOutputStream fOut = new FileOutputStream(new File(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir(), "track.gpx"));
				osw = new OutputStreamWriter(fOut); 
				osw.write(my_track.gpx);
				osw.flush();
				osw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				if (osw != null) try { osw.close(); } catch (IOException ignored) { }
			}
			// The same path as written above, turned into a File for the share tools.
			File track = new File(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir(), "track.gpx");
			st = new ShareTools(this,this);
			// Shares the statistics text exactly as setupForMyTrack put it on screen.
			String text = ((TextView) findViewById(R.id.detailview_textview)).getText().toString();
			st.shareFile(ShareItemFactory.shareFile(my_track.caption, track, text));
		} else if(event != null){
			st = new ShareTools(this,this);
			File pic = ((AppStatics) getApplication()).getDb().getMainImageFileForEvent(event);
			if(pic != null){
				st.share(ShareItemFactory.shareFile(getCaption(),pic,this));
			} else {
				st.share(ShareItemFactory.shareText(getCaption(),this));
			}
		}
	}
	
	/**
	 * Checks location, point, track and event in that order and returns an empty string when no
	 * item is loaded; getLong, getLat and getDesc follow the same order.
	 */
	private String getCaption(){
		return (location != null)?location.caption:
				(my_location != null)?my_location.caption:
					(my_track != null)?my_track.caption:
						(event != null)?event.caption:"";
	}

	@Override
	public String FacebookText() {
		// Get the setting from the database
    	String text = textForSetting("facebook_text");
		// textForSetting never returns null, so this fallback runs when the stored setting is
		// present but comes out empty. A setting of {DESC} on a point does, since a point's
		// description is empty. Then this network's resource text is used, or the default share
		// text when that resource is empty.
		if(text == null || text.equalsIgnoreCase("")){
			String share_default_text = getResources().getString(R.string.facebook_share_text);
			if(share_default_text.equalsIgnoreCase("")){
				share_default_text = getResources().getString(R.string.default_share_text);
			}
			
	    	share_default_text = share_default_text.replace("{TITLE}", getCaption());
	    	share_default_text = share_default_text.replace("{DESC}", getDesc());
	    	share_default_text = share_default_text.replace("{LONG}", getLong());
	    	share_default_text = share_default_text.replace("{LAT}", getLat());
	    	return share_default_text;
		} else {
			return text;
		}
	}

	@Override
	public String TwitterText() {
		// Get the setting from the database
    	String text = textForSetting("twitter_text");
		// Same fallback as FacebookText, using the twitter setting and the twitter resource text.
		if(text == null || text.equalsIgnoreCase("")){
			String share_default_text = getResources().getString(R.string.twitter_share_text);
			if(share_default_text.equalsIgnoreCase("")){
				share_default_text = getResources().getString(R.string.default_share_text);
			}
			
	    	share_default_text = share_default_text.replace("{TITLE}", getCaption());
	    	share_default_text = share_default_text.replace("{DESC}", getDesc());
	    	share_default_text = share_default_text.replace("{LONG}", getLong());
	    	share_default_text = share_default_text.replace("{LAT}", getLat());
	    	return share_default_text;
		} else {
			return text;
		}
	}

	/**
	 * Returns the email setting with its placeholders filled, or the default text plus the
	 * description when the setting is missing.
	 */
	@Override
	public String EmailText() {
		// Get the setting from the database
    	return textForSetting("email_text");
	}

	/**
	 * A missing setting gives the default share text, a blank line, then the description, without
	 * placeholder replacement. A stored setting gets its four placeholders replaced.
	 */
	private String textForSetting(String setting) {
		// Get the setting from the database
    	String setting_text = ((AppStatics) getApplication()).getDb().getSetting(setting);
		if(setting_text == null) {
	    	return getString(R.string.default_share_text) + "\n\n" + getDesc();
		} else {
	    	setting_text = setting_text.replace("{TITLE}", getCaption());
	    	setting_text = setting_text.replace("{DESC}", getDesc());
	    	setting_text = setting_text.replace("{LONG}", getLong());
	    	setting_text = setting_text.replace("{LAT}", getLat());
	    	return setting_text;
		}
	}

	/**
	 * Coordinates as Double.toString text, so 12.5 gives 12.5; a track uses its start point, and
	 * no item gives an empty string.
	 */
	private CharSequence getLong() {
		return 	(location != null)?Double.toString(location.longitude):
				(my_location != null)?Double.toString(my_location.longitude):
				(my_track != null)?Double.toString(my_track.startLong):
				(event != null)?Double.toString(event.longitude):"";
	}

	private CharSequence getLat() {
		return 	(location != null)?Double.toString(location.latitude):
				(my_location != null)?Double.toString(my_location.latitude):
				(my_track != null)?Double.toString(my_track.startLat):
				(event != null)?Double.toString(event.latitude):"";
	}

	/**
	 * Points and tracks have no description text, so they give an empty string.
	 */
	private CharSequence getDesc() {
		return	(location != null)?location.desc:
			(my_location != null)?"":
			(my_track != null)?"":
			(event != null)?event.desc:"";
	}

	/**
	 * The default share text with all four placeholders filled, with no database setting involved.
	 */
	@Override
	public String DefaultText() {
		String share_default_text = getResources().getString(R.string.default_share_text);
    	
    	share_default_text = share_default_text.replace("{TITLE}", getCaption());
    	share_default_text = share_default_text.replace("{DESC}", getDesc());
    	share_default_text = share_default_text.replace("{LONG}", getLong());
    	return share_default_text.replace("{LAT}", getLat());
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Always reports no buffered progress.
	 */
	@Override
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * These MediaPlayerControl methods pass straight to the current player; mediaCleanup hides and
	 * drops the controller before it releases the player.
	 */
	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	@Override
	public void start() {
		mediaPlayer.start();
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

	/**
	 * Playback starts first, then the dialog goes and the panel shows. The panel's touch listener
	 * brings the controller back after it hides itself.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
		prepareDialog.dismiss();
		prepareDialog = null;
		findViewById(R.id.detailview_mediaplayer).setVisibility(View.VISIBLE);
		findViewById(R.id.detailview_mediaplayer).setOnTouchListener(this);
		mediaController.show();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(prepareDialog != null)
			prepareDialog.dismiss();
		Log.d("DetailMediaPlayer",""+mp.isPlaying()+what+extra);
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mediaCleanup();
	}
	
	/**
	 * Can run more than once: each piece is nulled after it is released, so later calls skip it.
	 * The button and panel are reset only when a player existed.
	 */
	private void mediaCleanup(){
		if(prepareDialog != null) {
			prepareDialog.dismiss();
			prepareDialog = null;
		}
		if(mediaController != null) {
			mediaController.hide();
			mediaController = null;
		}
		if(mediaPlayer != null){
			// Stops the player only while it is playing; release frees it in any state.
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			
			mediaPlayer.release();
			mediaPlayer = null;
			findViewById(R.id.detailview_play_sound_btn).setEnabled(true);
			findViewById(R.id.detailview_mediaplayer).setOnTouchListener(null);
			findViewById(R.id.detailview_mediaplayer).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if(mediaController != null) {
			mediaController.show();
		}
		return false;
	}

}
