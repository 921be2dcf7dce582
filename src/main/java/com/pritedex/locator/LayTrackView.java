/*
 * Records a walked track: the activity observes the application's location manager and waits for a
 * first fix behind a progress dialog, closing itself if none comes within 30 seconds. After Start,
 * each location update is appended to a list, adding to the summed distance and the average speed.
 * Meanwhile a one-second timer task counts elapsed seconds and shows them as hh:mm:ss. Stop halts
 * the clock and offers Save and Reset. Save asks for a caption, then stores the points as GPX with
 * start and end points, length and time in the application's database, and resets. The button
 * enabling follows these states.
 */
package com.pritedex.locator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pritedex.locator.db.DBMyTrack;
import com.pritedex.locator.gpx.GPXUtils;
import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LayTrackView extends Activity implements MalvaLocationManager.MalvaLocationManagerObserver{

	/**
	 * True between Start and Stop. Location updates are recorded only while it is set, and
	 * together with unsavedTrack it decides whether leaving asks for confirmation.
	 */
	private boolean isLayingTrack;
	/**
	 * Recorded points in arrival order. The first one becomes the saved track's start point and
	 * the GPX is built from the whole list.
	 */
	private ArrayList<Location> data = new ArrayList<Location>();
	/**
	 * Holds either the 30 second locating timeout or the one-second clock. Each time it is
	 * cancelled it is replaced, because a cancelled Timer cannot schedule again.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Millisecond mark the clock counts from. start sets it and each tick moves it forward by the
	 * whole seconds it counted.
	 */
	private long now = 0;
	/**
	 * Only reset() zeroes this, so pressing Start again after Stop keeps adding to the same total.
	 * Time spent stopped is not counted, because start moves the mark to the current time.
	 */
	private int time_taken = 0; // in seconds
	private int time_taken_seconds = 0;
	private int time_taken_hours = 0;
	private int time_taken_minutes = 0;
	private double distance = 0.0;
	/**
	 * Null until the first point after a reset, so that point adds no distance. start does not
	 * clear it, so after Stop and Start the gap from the last earlier point is added.
	 */
	private Location last_location;
	private double speed = 0;
	private boolean first_update = true;
	/**
	 * Set by stop when points were recorded, and cleared by reset().
	 */
	private boolean unsavedTrack = false;
	
	private ProgressDialog positionLocate = null;
	
    /**
     * Runs on the timer's thread, so it moves to the UI thread before touching the dialog and
     * finishing.
     */
    private class DialogTimeout extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable(){
				public void run(){
					cancelView();
				}
			});
		}
	}
	
	private void cancelView (){
		positionLocate.dismiss();
		Toast.makeText(getApplicationContext(), R.string.laytrackview_too_unexact_position, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	@Override
	public void onBackPressed (){
		if (positionLocate != null){
			positionLocate.dismiss();
		}
		if (isLayingTrack || unsavedTrack){
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.stop_lay_track_title))
			.setMessage(getResources().getString(R.string.stop_lay_track_message))
			.setPositiveButton(getResources().getString(R.string.yes_button), new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setNegativeButton(getResources().getString(R.string.no_button), new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.show();
		}else {
			super.onBackPressed();
		}
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (positionLocate != null){
			positionLocate.dismiss();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && (isLayingTrack || unsavedTrack)) {
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.stop_lay_track_title))
			.setMessage(getResources().getString(R.string.stop_lay_track_message))
			.setPositiveButton(getResources().getString(R.string.yes_button), new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setNegativeButton(getResources().getString(R.string.no_button), new Dialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();						
				}
			})
			.show();
		}else {
			((AppStatics)getApplication()).delaySplash(this);
			super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        setContentView(R.layout.laytrack_view);
        
        ((AppStatics) getApplication()).getLocationManager().addObserver(this);
        ((AppStatics) getApplication()).getLocationManager().start();
        
        Button stop = (Button)findViewById(R.id.laytrack_stop_btn);
        stop.setEnabled(false);
        
        Button reset = (Button)findViewById(R.id.laytrack_reset_btn);
        reset.setEnabled(false);
        
        Button save = (Button)findViewById(R.id.laytrack_save_track_btn);
        save.setEnabled(false);
        
        Button start = (Button)findViewById(R.id.laytrack_start_btn);
        if (((AppStatics) getApplication()).getLocationManager().getLocation() == null){
            first_update = true;
            start.setEnabled(false);
            positionLocate = ProgressDialog.show(this, null, getString(R.string.trying_to_get_location), true);
            // Replaces the Timer made by the field initializer before scheduling the 30 000 ms
            // timeout on it.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new DialogTimeout(), 30 * 1000);
        }else {
            first_update = false;
            start.setEnabled(true);
        }
	}
	
	@Override 
	protected void onResume(){
		super.onResume();
		 ((AppStatics)getApplication()).trackGoogleAnalytic("GA_TRACKER_LAYTRACK");
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		((AppStatics)getApplication()).showSplash(this);    
	}
	
	/**
	 * Stops listening for locations, and the clock or the locating timeout, before the activity
	 * goes away.
	 */
	@Override
	public void onDestroy(){
		((AppStatics) getApplication()).getLocationManager().removeObserver(this);
		((AppStatics) getApplication()).getLocationManager().stop();
		timer.cancel();
		
		super.onDestroy();
		((AppStatics)getApplication()).delaySplash(this);    
	}
	
	/**
	 * The Start button. The first tick comes one second after the mark is set and then every
	 * second. Points, distance and time are not cleared here, so Start after Stop continues the
	 * same track.
	 */
	public void start(View v){
		v.setEnabled(false);
		
		// Makes the next update count as a track point rather than as the first fix.
		first_update = false;
		
		timer.cancel();
		timer = new Timer();
		
		now = System.currentTimeMillis();
		
		timer.schedule(new TimerTick(), 1000, 1000);
		
		
		isLayingTrack = true;
		
		Button stop = (Button)findViewById(R.id.laytrack_stop_btn);
		stop.setEnabled(true);
		
		Button reset = (Button)findViewById(R.id.laytrack_reset_btn);
		reset.setEnabled(false);
		
		Button save = (Button)findViewById(R.id.laytrack_save_track_btn);
		save.setEnabled(false);
	}
	
	public void stop(View v){
		isLayingTrack = false;
		timer.cancel();
		timer = new Timer();
		
		v.setEnabled(false);
		
		Button start = (Button)findViewById(R.id.laytrack_start_btn);
		start.setEnabled(true);
		
		
		// Save is offered only when at least one point exists, since saving reads the first point
		// and the last location.
		if (data.size() > 0){
			Button save = (Button)findViewById(R.id.laytrack_save_track_btn);
			save.setEnabled(true);
			unsavedTrack = true;
		}
		Button reset = (Button)findViewById(R.id.laytrack_reset_btn);
		reset.setEnabled(true);
	}
	
	public void reset(View v){
		Button stop = (Button)findViewById(R.id.laytrack_stop_btn);
		stop.setEnabled(false);
		
		Button reset = (Button)findViewById(R.id.laytrack_reset_btn);
		reset.setEnabled(false);
		
		Button save = (Button)findViewById(R.id.laytrack_save_track_btn);
		save.setEnabled(false);
		
		Button start = (Button)findViewById(R.id.laytrack_start_btn);
		start.setEnabled(true);
		
		reset();
	}
	
	/**
	 * Clears the track and the shown totals. The timer and the time mark are left alone, and start
	 * sets them again.
	 */
	private void reset(){
		isLayingTrack = false;
		unsavedTrack = false;
		data.clear();
		last_location = null;
		time_taken = 0;
		TextView time = (TextView)findViewById(R.id.laytrack_time);
		time.setText(getString(R.string.laytrack_zero));
		
		speed = 0;
		distance = 0;
		updateDistanceLabel();
		updateSpeedLabel();
	}
	
	public void save(View v){
		isLayingTrack = false;
		// The current date and time is the default caption. It is selected, so typing replaces it.
		final EditText input = new EditText(this);
		
		input.setText(SimpleDateFormat.getDateTimeInstance().format(new Date()));
		input.selectAll();
		
		new AlertDialog.Builder(this)
	    .setTitle(getString(R.string.laytrack_save))
	    .setView(input)
	    .setPositiveButton(getString(R.string.save_button), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            Editable value = input.getText();              	            
	            DBMyTrack my_track = new DBMyTrack();
	            my_track.caption = value.toString();
	            my_track.gpx = GPXUtils.locationsToGPXTrack(data, value.toString());
	            my_track.endLat = last_location.getLatitude();
	            my_track.endLong = last_location.getLongitude();
	            my_track.startLat = data.get(0).getLatitude();
	            my_track.startLong = data.get(0).getLongitude();
	            // The cast drops the fraction of a metre, so 1234.7 m is stored as 1234.
	            my_track.length = (int) distance;
	            my_track.timeTaken = time_taken;
	            
	            ((AppStatics)getApplication()).getDb().saveTrack(my_track);
	            
				Button stop = (Button)findViewById(R.id.laytrack_stop_btn);
				stop.setEnabled(false);
				
				Button reset = (Button)findViewById(R.id.laytrack_reset_btn);
				reset.setEnabled(false);
				
				Button save = (Button)findViewById(R.id.laytrack_save_track_btn);
				save.setEnabled(false);
				
				Button start = (Button)findViewById(R.id.laytrack_start_btn);
				start.setEnabled(true);
				               
	            reset();
	        }
	    }).setNegativeButton(getResources().getString(R.string.cancel_button), new Dialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) { }
		})
	    .show();
	}

	@Override
	public void onLocationUpdate(Location l) {
		if (first_update){
			positionLocate.dismiss();
			timer.cancel();
			timer = new Timer();
			first_update = false;
			Button start = (Button)findViewById(R.id.laytrack_start_btn);
			start.setEnabled(true);
		}else {
			if (isLayingTrack){
				data.add(l);
		           
				if (last_location != null){
					distance += l.distanceTo(last_location);
					updateDistanceLabel();
					
					// Distance is in metres and time in seconds, so this is the average in m/s
					// over the whole track. For example, 500 m in 100 s gives 5. Before the first
					// whole second there is no average yet.
					if (time_taken > 0){
						speed = distance / time_taken;
						updateSpeedLabel();
					}
				}
				last_location = l;
			}
		}
	}
	
	/**
	 * Shows metres as kilometres with at most one decimal, so 1234 m shows 1.2. In nautical miles,
	 * 1.234 × 0.5399568 ≈ 0.666 shows 0.7.
	 */
	private void updateDistanceLabel(){
		DecimalFormat onedec = new DecimalFormat();
		onedec.setMaximumFractionDigits(1);
		double dist = distance / 1000.0;
		if (((AppStatics)getApplication()).getConfigWrapper().useNauticalMiles()){
			// kilometres to nautical miles
			dist *= 0.5399568;
		}
		TextView tv = (TextView)findViewById(R.id.laytrack_distance);
		tv.setText(onedec.format(dist) + " " + getString(R.string.laytrack_distance_ending));
	}
	
	private void updateSpeedLabel(){
		DecimalFormat onedec = new DecimalFormat();
		onedec.setMaximumFractionDigits(1);
		// m/s times 3.6 is km/h, so 5 m/s shows 18, or 9.7 in knots.
		double speed_shown = speed * 3.6;
		if (((AppStatics)getApplication()).getConfigWrapper().useNauticalMiles()){
			// km/h to knots
			speed_shown *= 0.5399568;
		}
 	
		TextView speedlbl = (TextView)findViewById(R.id.laytrack_speed);
		speedlbl.setText(onedec.format(speed_shown) + getString(R.string.laytrack_avarage_ending));

	}

	@Override
	public void onHeadingUpdate(double heading) {
	}
	
	/**
	 * Runs on the timer's thread every second. With the mark at 0, a tick at 1003 ms counts 1 s
	 * and moves the mark to 1000. A late tick at 2010 ms then counts 1 s and moves it to 2000.
	 */
	private class TimerTick extends TimerTask {

		@Override
		public void run() {
			long right_now = System.currentTimeMillis();
			
			// Calculate time taken in whole seconds
			long whole_seconds = (right_now - now) / 1000;
			time_taken += (int)whole_seconds;
			
			// Moving the mark forward by the seconds counted makes the next tick count only its
			// own interval, and keeps the fraction left over for it.
			now += whole_seconds * 1000;
			
			// 3725 s splits into 1 h, 2 min and 5 s.
			time_taken_hours = time_taken / 3600;
			time_taken_minutes = (time_taken % 3600) / 60;
			time_taken_seconds = (time_taken % 3600) % 60;
			runOnUiThread(new Runnable(){
				public void run(){
					TextView time = (TextView)findViewById(R.id.laytrack_time);
					// Each part below 10 gets a leading zero, so 3725 s shows 01:02:05. Hours of
					// 100 or more show all their digits.
					time.setText(
						((time_taken_hours < 10) ? "0" + time_taken_hours : time_taken_hours) + 
						":" +
						((time_taken_minutes < 10) ? "0" + time_taken_minutes : time_taken_minutes) +
						":" +
						((time_taken_seconds < 10) ? "0" + time_taken_seconds : time_taken_seconds)
					);
				}
			});
			
		}
		
	}
	
	@Override
	protected void onStart() {
	   super.onStart();
	   // Starts the Flurry session that onStop ends.
	   FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
