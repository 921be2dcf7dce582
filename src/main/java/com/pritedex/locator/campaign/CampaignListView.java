/*
 * Shows the addresses of one campaign, chosen by the campaign_id intent extra, as a sorted list
 * capped at the campaign's list_count. Each row shows street, code and city and, when a fix
 * exists, the distance to the address. Rows drawn before any fix register the adapter as a
 * location observer; the first update fills every address's distance, re-sorts the list, redraws
 * it and unregisters. Tapping a row picks a directions method from the config flags, asking in a
 * dialog when more than one is enabled. Location updates run only while the screen is resumed, and
 * a GotoMap broadcast closes the screen.
 */
package com.pritedex.locator.campaign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.LocateTargetView;
import com.pritedex.locator.MalvaLocationManager;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBAddress;
import com.pritedex.locator.db.DBCampaign;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class CampaignListView extends Activity implements AdapterView.OnItemClickListener {
	
	CampaignListAdapter adapter;
	ArrayList<DBAddress> addresses;
	int campaignId;
	DBCampaign campaign;
	private BroadcastReceiver rec;
	/**
	 * The last tapped address; every start*Directions method reads it, so onItemClick sets it
	 * before calling them.
	 */
	DBAddress address;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View cView = View.inflate(this, R.layout.campaign_list_view, null);
    	setContentView(cView);		
    	// The extras must exist and carry campaign_id. The same id then fetches the campaign,
    	// which may come back null and is checked wherever it is used.
    	campaignId = getIntent().getExtras().getInt("campaign_id");
    	campaign = ((AppStatics)getApplication()).getDb().getCampaignWithId(getIntent().getExtras().getInt("campaign_id"));    	
    	ImageView im = (ImageView)findViewById(R.id.campaign_icon_image_view);
    	im.setImageDrawable(((AppStatics)getApplication()).getDb().getCampaignLogo(campaignId));
        ListView l = (ListView) findViewById(R.id.campaign_list_view);
        // The adapter's constructor loads addresses for campaignId, so campaignId must be read
        // first.
        this.adapter = new CampaignListAdapter(this);
    	l.setAdapter(this.adapter);
    	l.setOnItemClickListener(this);        
    	// Finishes this screen on the GotoMap action, including the broadcast this screen sends
    	// itself for in-app directions.
    	rec = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}            		
    	};
    	registerReceiver(rec,new IntentFilter("com.pritedex."+getString(R.string.galtenia_appname)+".GotoMap"));
	}
	
	public void onDestroy() {
		((AppStatics)getApplication()).getLocationManager().removeObserver(adapter);
		unregisterReceiver(rec);
		super.onDestroy();
		((AppStatics)getApplication()).delaySplash(this);
	}
	
	protected void onPause() {
        super.onPause();
        ((AppStatics)getApplication()).getLocationManager().stop();
	}
	
	/**
	 * Starts location updates only while the screen is visible; onPause stops them.
	 */
	protected void onResume() {
        super.onResume();        
        ((AppStatics)getApplication()).getLocationManager().start();
        if (campaign!=null)
        	((AppStatics)getApplication()).trackGoogleAnalytic("GA_TRACKER_CAMPAIGN_LIST", "/"+campaign.name);               
	}
	
	public void onRestart() {				
		super.onRestart();
		((AppStatics)getApplication()).showSplash(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press calls delaySplash, then the default handling still runs, so the screen
		// closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((AppStatics)getApplication()).delaySplash(this);
		}
	    return super.onKeyDown(keyCode, event);
	}
	
    private class CampaignListAdapter extends BaseAdapter implements MalvaLocationManager.MalvaLocationManagerObserver{ 

		public CampaignListAdapter(Context context ) { 
			// Fills the activity's addresses list and sorts it with DBAddress's own ordering
			// before any distance is known.
			addresses = ((AppStatics)getApplication()).getDb().getAddressForCampaign(campaignId);					
			Collections.sort(addresses);        	
		} 
		
		@Override
		public int getCount() {
			// Shows at most campaign.list_count rows; for example, 12 addresses with list_count 5
			// give 5 rows. Without a campaign (not found with status 1) every address shows.
			return campaign == null || addresses.size() < campaign.list_count ? addresses.size() : campaign.list_count;
		}

		@Override
		public Object getItem(int position) {
			return addresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the address's database id.
			return ((DBAddress)getItem(position)).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {							
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.locations_listview_item, null);				
			}
			
			View v = convertView;
			
			DBAddress dbAddress = addresses.get(position);
				
			// An address with latitude or longitude exactly 0 counts as having no position and
			// gets no distance text. A reused row's text is cleared first.
			((TextView)v.findViewById(R.id.locations_list_distance)).setText("");
			if (dbAddress.latitude!=0.0 && dbAddress.longitude!=0.0)
			{				
				// With no fix yet, the adapter registers for one update instead of drawing a
				// distance; getView may call addObserver again for each such row drawn before that
				// update.
				if (((AppStatics)getApplication()).getLocationManager().lastLocation!=null)
				{					
					TextView t = (TextView)v.findViewById(R.id.locations_list_distance);					
	
					// The provider name only labels the target Location; distanceTo uses only its
					// coordinates.
					Location l = new Location("DUMMY");
					l.setLatitude(dbAddress.latitude);
					l.setLongitude(dbAddress.longitude);
					// Example: a fix 2345 m away gives 2.345 km, shown as 2.3; with nautical miles
					// it becomes 1.266, shown as 1.3. The unit text comes from the same resource
					// either way.
					DecimalFormat df = new DecimalFormat("0.0");    	   			    	   			
		   			// distanceTo returns metres; dividing by 1000 gives kilometres.
		   			float dist = ((AppStatics)getApplication()).getLocationManager().lastLocation.distanceTo(l)/1000;
		   			if (((AppStatics) getApplication()).getConfigWrapper().useNauticalMiles())
		   				dist *= 0.5399568d;
		   			String distance = df.format(dist);
		   			
		   			t.setText(distance + " " + getApplicationContext().getResources().getString(R.string.distance_unit));				
				} else
					((AppStatics)getApplication()).getLocationManager().addObserver(this);
			}
				
			TextView t = (TextView)v.findViewById(R.id.locations_list_text);   			
			t.setText(dbAddress.street);			
			
			t = (TextView)v.findViewById(R.id.locations_list_sub_heading);	    	   				    				
		    t.setText(dbAddress.code + " " + dbAddress.city);		    		
			
		    ImageView iv = (ImageView)v.findViewById(R.id.locations_list_image);
		    // The row image is always hidden in this list.
		    iv.setVisibility(View.GONE);
		    
			return v;
		}

		@Override
		public void onLocationUpdate(Location l) {
			// Walks every address, not only the rows shown, and measures from lastLocation rather
			// than the passed fix. Addresses at 0 latitude or longitude keep their old distance.
			for (DBAddress dbAddress : addresses) {
				if (dbAddress.latitude!=0 && dbAddress.longitude!=0 && ((AppStatics)getApplication()).getLocationManager().lastLocation!=null) {
					Location loc = new Location("DUMMY");
					loc.setLatitude(dbAddress.latitude);
					loc.setLongitude(dbAddress.longitude);
						
					float dist = ((AppStatics)getApplication()).getLocationManager().lastLocation.distanceTo(loc)/1000;
					
					if (((AppStatics) getApplication()).getConfigWrapper().useNauticalMiles())
						dist *= 0.5399568d;
					dbAddress.distance = dist;
				}	
			}								
			
			// Re-sorts now that distances are stored, redraws, and unregisters, so the adapter
			// reacts to one update only.
			Collections.sort(addresses);
			notifyDataSetChanged();
			((AppStatics)getApplication()).getLocationManager().removeObserver(this);
		}

		@Override
		public void onHeadingUpdate(double heading) {			
		}		
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
	
		address = addresses.get(position);
		
		boolean inApp = ((AppStatics)getApplication()).getConfigWrapper().includeDirections();
		boolean inMaps = ((AppStatics)getApplication()).getConfigWrapper().includeDirectionsMaps();    	
		boolean inPlanner = ((AppStatics)getApplication()).getConfigWrapper().includeDirectionsPlanner();		
		boolean inNavigater = ((AppStatics)getApplication()).getConfigWrapper().includeDirectionsNavigater();		
		// Counts the enabled methods. For example, in-app and planner enabled gives 2 and a
		// chooser dialog; only maps gives 1 and starts at once; none gives 0 and the tap does
		// nothing.
		int numberDirections = (inApp ? 1:0) + (inMaps ? 1:0) + (inPlanner ? 1:0) + (inNavigater ? 1:0);
		
		if (numberDirections>1) {
							
			ArrayList<String> list = new ArrayList<String>();
			
			if (inApp)
				list.add(getResources().getString(R.string.show_the_way_map));
			if (inMaps)
				list.add(getResources().getString(R.string.show_the_way_google_maps));
			if (inPlanner)
				list.add(getResources().getString(R.string.show_the_way_planer));
			if (inNavigater)
				list.add(getResources().getString(R.string.show_the_way_navigater));
			
		    // Items keep the order of the checks above, so an index does not map to a fixed
		    // method.
		    final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    
		    builder.setTitle(getResources().getString(R.string.show_the_way_title));
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		            dialog.dismiss();		            		            
		        	// Compares the chosen label with each method's string, because indices shift
		        	// when methods are left out.
		        	if (items[item].equals(getResources().getString(R.string.show_the_way_map))) {
		        		startInAppDirections();
		        	} else if (items[item].equals(getResources().getString(R.string.show_the_way_google_maps))) {
		        		startInMapsDirections();
		        	} else if (items[item].equals(getResources().getString(R.string.show_the_way_planer))) {
		        		startInPlannerDirections();
		        	} else if (items[item].equals(getResources().getString(R.string.show_the_way_navigater))) {
		        		startInNavigatorDirections();
		        	}
		        }
		    });
		    
		    AlertDialog alert = builder.create();
		    alert.show();
	
		} else if (inApp) {
        	startInAppDirections();
        } else if (inMaps) {
        	startInMapsDirections();
        } else if (inPlanner) {
        	startInPlannerDirections();
        } else if (inNavigater) {
        	startInNavigatorDirections();
        }
	}
	
	private void startInAppDirections() {
		
		// RESULT_OK makes CampaignView finish when this screen closes. The GotoMap broadcast
		// carries the tapped address's id under the campaign_id key, and this screen's own
		// receiver then finishes it.
		if (address!=null) {
			((AppStatics)getApplication()).delaySplash(this);
			setResult(RESULT_OK);
			Intent intent = new Intent("com.pritedex."+getString(R.string.galtenia_appname)+".GotoMap");
			intent.putExtra("campaign_id", address.id);
			sendBroadcast(intent);		

		}

	}
	
	private void startInMapsDirections() {
		
		// Needs some location as the start point; with none, a toast is shown and nothing opens.
		Location here = ((AppStatics)getApplication()).getLocationManager().getAnyLocation();
		// No fix at all yet: the same toast as the navigator's.
		if (here == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Start and destination are sent as decimal degrees.
		String mapsUrl = "http://maps.google.com/maps?saddr="+here.getLatitude()+","+here.getLongitude()+"&daddr="+address.latitude+","+address.longitude+"&dirflg=r";    	    		    		    	    		

		// ACTION_VIEW lets whatever handles the web URL open the route.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl));
		
		startActivity(i);
	}
	
	private void startInPlannerDirections() {

		Location here = ((AppStatics)getApplication()).getLocationManager().getAnyLocation();
		// No fix at all yet: the same toast as the navigator's.
		if (here == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
			return;
		}

		// planner_url is a template; each placeholder below is replaced with text.
		String plannerUrl = ((AppStatics)getApplication()).planner_url;

    	Log.d("HERE", String.valueOf(here.getLatitude()));
    	
    	// Coordinates become integer microdegrees, truncated by the cast: 55.6761234 becomes
    	// 55676123.
    	plannerUrl = plannerUrl.replace("{Dest_Lat}", String.valueOf((int) (address.latitude * 1E6)));
    	plannerUrl = plannerUrl.replace("{Dest_Long}", String.valueOf((int) (address.longitude * 1E6)));
    	plannerUrl = plannerUrl.replace("{Start_Lat}", String.valueOf((int) (here.getLatitude() * 1E6)));
    	plannerUrl = plannerUrl.replace("{Start_Long}", String.valueOf((int) (here.getLongitude() * 1E6)));
    	// The city name goes into the URL as it is.
    	plannerUrl = plannerUrl.replace("{Dest_Name}", address.city);
    	
		Log.d("Rejseplanen open", "Rejseplanen open "+plannerUrl);

    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(plannerUrl));
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
		// Checks that some activity can open the planner URL; if none can, a store page is opened
		// instead.
		if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
			startActivity(intent);
		else
		{            
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=de.hafas.android.rejseplanen"));            
			startActivity(i);
		}
		        	        	
	}
	
	private void startInNavigatorDirections() {

        // There are three outcomes: a fix with GPS on opens LocateTargetView with the address's
        // coordinates, GPS off shows the settings alert, and GPS on without a fix shows a toast.
        Location current_location = ((AppStatics)getApplication()).getLocationManager().getLocation();    

        if (current_location!=null && ((AppStatics)getApplication()).getLocationManager().isGPSOn()) {
        	Intent intent = new Intent(this, LocateTargetView.class);
        	intent.putExtra("longitude", address.longitude);
        	intent.putExtra("latitude", address.latitude);
        	startActivity(intent);
        } else if (!((AppStatics)getApplication()).getLocationManager().isGPSOn()) {
        	showGPSDisabledAlertToUser();
        } else {
        	Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT);	
        	toast.show();
        } 
	}
	
	private void showGPSDisabledAlertToUser() {
		
	    // The dialog cannot be dismissed with back; Yes opens the system location settings and
	    // Cancel just closes it.
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    alertDialogBuilder.setMessage(getString(R.string.alert_gps_disabled))
	    .setTitle(getString(R.string.alert_gps_disabled_title))
	    .setCancelable(false)
	    .setPositiveButton(getString(R.string.yes_button),
	            new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int id) {
	            Intent callGPSSettingIntent = new Intent(
	                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	            startActivity(callGPSSettingIntent);
	        }
	    });
	    alertDialogBuilder.setNegativeButton(getString(R.string.cancel_button),
	            new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	        }
	    });
	    AlertDialog alert = alertDialogBuilder.create();
	    alert.show();
		
	}	
}
