/*
 * Guides the user to a coordinate given by the intent's "latitude" and "longitude" extras, both 0
 * when absent. Location updates from the application's location manager drive the distance,
 * average speed, time left and bearing to the target. Accelerometer and magnetic readings build a
 * rotation matrix, and a timer task every 500 ms turns it into a heading and rotates an arrow by
 * bearing minus heading. The matrix is shared between the sensor callback and the timer thread,
 * and both lock on it. Listeners and the arrow timer run from onResume to onPause, and within 25 m
 * an arrival dialog closes the activity.
 */
package com.pritedex.locator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class LocateTargetView extends Activity implements
SensorEventListener, DialogInterface.OnClickListener, MalvaLocationManager.MalvaLocationManagerObserver 
{
    

	// How often the phone spins around, update the directions arrow
	private static final long ORIENTATION_UPDATE_INTERVAL_MS = 500L;

	// How close to your target before arrived (meters)
	public static final int ARRIVAL_DISTANCE = 25;

	// Location of the target
	private double target_longitude = 0D;
	private double target_latitude = 0D;

	// Updated frequently while you are moving
	private Location my_location;

	/**
	 * Built from the extras. The provider name only labels the object.
	 */
	private Location target_location;

	/**
	 * Starts true and is only ever set true, so redrawViews turns the arrow even before any fix,
	 * when bearing_to_target is still 0.
	 */
	public boolean got_location = true;
	/**
	 * Latest accelerometer x, y and z. mMData holds the magnetic field in the same layout.
	 */
	private float [] mGData = new float[3];
	private float [] mMData = new float[3];
	/**
	 * 4×4 rotation matrix written by onSensorChanged and read by UpdateOrientation. It is also the
	 * lock both of them hold. mI receives the inclination matrix.
	 */
	private float [] mR  = new float[16];
	private float [] mI = new float[16];
	// In radians, 0..2*PI
	private float current_heading;
	// In degrees east of north
	private float bearing_to_target;

	private SensorManager sensorMan;
	/**
	 * Azimuth, pitch and roll in radians from getOrientation. Only the azimuth, in -π..π, is used.
	 */
	private float[] sensor_orientation = new float[3];
	
	private float average_speed;
	private Timer timer;
	
	/**
	 * Degrees the last arrow animation ended at, starting from 0. After a wrap correction it can
	 * lie outside -180..180.
	 */
	private int last_angle;

	private ProgressDialog positionLocate = null;
	private boolean first_update;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    setContentView(R.layout.locate_target_view);
	    super.onCreate(savedInstanceState);
	    
	    target_latitude = getIntent().getDoubleExtra("latitude", 0);
	    target_longitude = getIntent().getDoubleExtra("longitude", 0);
		target_location = new Location("DUMMYPROVIDER");
		target_location.setLatitude(target_latitude);
		target_location.setLongitude(target_longitude);
		
		
		sensorMan = (SensorManager)getApplicationContext().getSystemService(SENSOR_SERVICE);
		timer = new Timer();
		
		DecimalFormat coordinateFormat = new DecimalFormat("#.######");
		TextView t = (TextView)findViewById(R.id.locate_target_position);
		t.setText(getResources().getString(R.string.detailview_latitude) + ": "+coordinateFormat.format(target_latitude)+" " + getResources().getString(R.string.detailview_longitude) + ": "+coordinateFormat.format(target_longitude));
	    
	    
	    average_speed = 0f;
		
	    if (((AppStatics)getApplication()).getLocationManager().getAnyLocation() != null){
	    	my_location = ((AppStatics)getApplication()).getLocationManager().getAnyLocation();
	    	
			TextView v = (TextView)findViewById(R.id.locate_target_my_position);
			v.setText(getResources().getString(R.string.detailview_latitude) + ": "+coordinateFormat.format(my_location.getLatitude())+" " + getResources().getString(R.string.detailview_longitude) + ": "+coordinateFormat.format(my_location.getLongitude()));
			
	    	// Kilometres here; onLocationUpdate keeps metres and shows kilometres too.
	    	float distance_to_target = my_location.distanceTo(target_location) / 1000F;
	    	
	    	// Turns the kilometres back into metres for the 25 m test.
	    	if(distance_to_target * 1000F < ARRIVAL_DISTANCE) displayArrivalDialog();
	    	
	    	TextView distance_left = (TextView)findViewById(R.id.locate_target_distance_left);
	    	DecimalFormat decFormat = new DecimalFormat();
	    	if(((AppStatics) getApplication()).getConfigWrapper().useNauticalMiles()){
	    		// kilometres to nautical miles
	    		distance_to_target *= 0.5399568F;
	    		decFormat.setMaximumFractionDigits(2);
	    	}else {
	    		// Kilometres show no decimals, so 12.6 km shows 13, while nautical miles keep two.
	    		decFormat.setMaximumFractionDigits(0);
	    	}
	    	distance_left.setText(decFormat.format(distance_to_target) + " " + getString(R.string.distance_unit) +" " + getString(R.string.distance_to_destination));
	    	first_update = false;
	    }else {
	    	first_update = true;
	    	
	    	positionLocate = ProgressDialog.show(this, null, getString(R.string.trying_to_get_location), true);
	    	dialogTimer = new Timer();
	    	dialogTimer.schedule(new DialogTimeout(), 30 * 1000);
	    }
	}
	
	/**
	 * Created only when onCreate had no location, hence the null check in onDestroy.
	 */
	private Timer dialogTimer = null;
	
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
	public void onResume() 
	{
	    super.onResume();
	    Sensor gsensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    Sensor msensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	    sensorMan.registerListener(this, gsensor, 
	            SensorManager.SENSOR_DELAY_NORMAL);
	    sensorMan.registerListener(this, msensor, 
	            SensorManager.SENSOR_DELAY_NORMAL);
	    
	    ((AppStatics) getApplication()).getLocationManager().addObserver(this);
	    ((AppStatics) getApplication()).getLocationManager().start();
	    
	    timer.schedule(new UpdateOrientation(), 0, ORIENTATION_UPDATE_INTERVAL_MS);
	    
	    ((AppStatics)getApplication()).trackGoogleAnalytic("GA_TRACKER_NAVIGATE");
	    
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		((AppStatics)getApplication()).showSplash(this);    
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The arrow's timer, and the locating timeout when no fix came.
		timer.cancel();
		if (dialogTimer != null) {
			dialogTimer.cancel();
		}
		((AppStatics)getApplication()).delaySplash(this);    
	}

	@Override
	public void onPause() 
	{
	    super.onPause();
	    // Location and sensor listeners and the arrow's updates stop while paused, and onResume
	    // starts them again. A cancelled Timer cannot schedule again, so a new one waits for it.
	    stopUpdating();
	    ((AppStatics) getApplication()).getLocationManager().stop();
	    timer.cancel();
	    timer = new Timer();
	}
	
	// Periodically we update the direction arrow
	private class UpdateOrientation extends TimerTask
	{	
		@Override
		public void run()
		{
			synchronized (mR) {
				SensorManager.getOrientation(mR, sensor_orientation);
			}
			if(sensor_orientation[0] < 0) current_heading = (float) (sensor_orientation[0] + 2*Math.PI);
			else current_heading = sensor_orientation[0];
			runOnUiThread(new Runnable() { public void run() {redrawViews();} });
		}
	}

	private void redrawViews()
	{
    	if(got_location == true)
    	{
    		ImageView iv = (ImageView)findViewById(R.id.locate_target_arrow);
    		
	        int angle = (int)(bearing_to_target - ((current_heading * 180) / Math.PI));
	        if(angle != 0 && last_angle != angle)
	        {
	        	// ex: last angle=179;degrees=-90 //(0) rotation seems <0 (counter clockwise) 
	        	// but actually is 270 deg. rotation,
	        	//cuz current target angle is 180 degrees
	            if(last_angle-angle >= 180)
	            { 
	            	angle=360+angle; 
	            }
	            // ex: last angle=-179;degrees=90 //(0) rotation seems > 0 (clockwise) 
	            // but actually is 270 deg. rotation counter clockwise, 
	            //cuz current target angle is -180 degrees
	            else if (last_angle-angle <= -180)
	            {
	            	angle=angle-360;
	            }
	            
	            // Turns about the image centre. Fill-after keeps the arrow at the end angle until
	            // the next animation starts from last_angle.
	            final RotateAnimation rotateAnimation = new RotateAnimation (last_angle, angle, 
	            		RotateAnimation.RELATIVE_TO_SELF, 0.5F, 
	            		RotateAnimation.RELATIVE_TO_SELF, 0.5F);
	            
	            rotateAnimation.setInterpolator(new LinearInterpolator());
	            rotateAnimation.setDuration(ORIENTATION_UPDATE_INTERVAL_MS);
	            
	            rotateAnimation.setFillAfter(true);
	            iv.startAnimation(rotateAnimation);
	            last_angle = angle;
	        }
    	}
	}
	 
	public void displayArrivalDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.app_name));
        alertDialog.setMessage(getString(R.string.destination_reached));
        alertDialog.setButton(getString(R.string.OK_button), this);
		
	    alertDialog.show();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	    
	        switch (event.sensor.getType()) {

	            case Sensor.TYPE_ACCELEROMETER:

	            mGData[0] = event.values[0];
	            mGData[1] = event.values[1];
	            mGData[2] = event.values[2];
	            break;

	            case Sensor.TYPE_MAGNETIC_FIELD:

	            mMData[0] = event.values[0];
	            mMData[1] = event.values[1];
	            mMData[2] = event.values[2];
	            break;

	            default: return;
	        }

	        synchronized (mR) {
	        	SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
	        }
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		finish();	
	}
	/**
	 * Removes the observer and every sensor listener. Stopping the location manager itself is left
	 * to onPause.
	 */
	public void stopUpdating()
	{
	    ((AppStatics) getApplication()).getLocationManager().removeObserver(this);
	    sensorMan.unregisterListener(this);
	}

	@Override
	public void onLocationUpdate(Location l) {
		if (first_update){
			dialogTimer.cancel();
			dialogTimer.purge();
			first_update = false;
			positionLocate.dismiss();
		}
		
		if(l.getSpeed() > 0 && my_location != null) {
			average_speed = (l.getSpeed() + average_speed) / 2F;
		}
		
		my_location = l;

		got_location = true;

		// Calculate the distance
		float distance_to_target = my_location.distanceTo(target_location);
		
		// Within 25 m, listening stops and the labels keep their last values.
		if(distance_to_target < ARRIVAL_DISTANCE) {
			stopUpdating();
			displayArrivalDialog();
		} else {
		
	    	TextView v = (TextView)findViewById(R.id.locate_target_distance_left);
	    	DecimalFormat decFormat = new DecimalFormat();
	    	// Shown in kilometres, as in onCreate; the time left below is worked out in metres.
	    	float distance_shown = distance_to_target / 1000F;
	    	if(((AppStatics) getApplication()).getConfigWrapper().useNauticalMiles()){
	    		// kilometres to nautical miles
	    		distance_shown *= 0.5399568F;
	    		decFormat.setMaximumFractionDigits(2);
	    	}else {
	    		decFormat.setMaximumFractionDigits(0);
	    	}
	    	v.setText(decFormat.format(distance_shown) + " " + getString(R.string.distance_unit) +" " + getString(R.string.distance_to_destination));
	    				
			v = (TextView)findViewById(R.id.locate_target_speed);
			
			decFormat.setMaximumFractionDigits(1);
			
			// m/s times 3.6 is km/h, and the optional factor turns that into knots.
			float speed_shown = average_speed * 3.6F;
			if(((AppStatics) getApplication()).getConfigWrapper().useNauticalMiles()) speed_shown *= 0.5399568F;
			
    		v.setText(decFormat.format(speed_shown)+" "+getString(R.string.speed_unit));

			float time_to_target = 0;
			// Metres divided by m/s gives seconds, so 5400 m at 1.5 m/s is 3600 s, shown as "1 h
			// 0m". The value -1 marks that there is no speed yet.
			if(average_speed != 0) time_to_target = distance_to_target / average_speed;
			else time_to_target = -1;

			int h = (int)time_to_target/3600;
			int m = (int)(time_to_target % 3600)/60;
			
			v = (TextView)findViewById(R.id.locate_target_arrival);
			
			if(time_to_target != -1.0F)
			{
				v.setText(h + " h " + m + "m");
			} else v.setText("\ufffd");
			
    		v = (TextView)findViewById(R.id.locate_target_my_position);
			DecimalFormat coordinateFormat = new DecimalFormat("#.######");
			v.setText(getResources().getString(R.string.detailview_latitude) + ": "+coordinateFormat.format(my_location.getLatitude())+" " + getResources().getString(R.string.detailview_longitude) + ": "+coordinateFormat.format(my_location.getLongitude()));


			// Calculate the direction arrow angle
			bearing_to_target = my_location.bearingTo(target_location);
			
		}
	}

	@Override
	public void onHeadingUpdate(double heading) {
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
