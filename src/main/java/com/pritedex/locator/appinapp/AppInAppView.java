/*
 * Lists the apps stored in the database, marks the one matching the application's currentApp with
 * an image, and lets the user pick another. A pick sets currentApp, saves its id in shared
 * preferences, redraws the list so the marker moves, and broadcasts a GotoMap intent. The
 * adapter's constructor fills the activity's apps field, so the list and the click handler read
 * the same data.
 */
package com.pritedex.locator.appinapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBApp;

import java.util.ArrayList;

public class AppInAppView extends Activity implements AdapterView.OnItemClickListener{

    /**
     * Created in onCreate; onResume and the click handler both use it, so they rely on onCreate
     * having run first.
     */
    AppListAdapter adapter = null;
    ArrayList<DBApp> apps = new ArrayList<DBApp>();
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        //setup the header and main view
        View cView = View.inflate(this, R.layout.app_in_app_view, null);
    	setContentView(cView);

        ListView l = (ListView)findViewById(R.id.app_in_app_list_view);
        this.adapter = new AppListAdapter(this);
    	l.setAdapter(this.adapter);  
    	l.setOnItemClickListener(this);        
	}
	protected void onResume() {        	
		// Redraws the rows so the marker follows currentApp if it changed while this screen was
		// hidden.
		adapter.notifyDataSetChanged();
        super.onResume();                	        	
		((AppStatics)getApplication()).trackGoogleAnalytic("GA_TRACKER_SETUP");
	}
	public void onRestart()
	{				
		super.onRestart();
		((AppStatics)getApplication()).showSplash(this);
	}
	public void onDestroy() {
		super.onDestroy();
		((AppStatics)getApplication()).delaySplash(this);
	}
	
	private class AppListAdapter extends BaseAdapter{ 		
				
		public AppListAdapter(Context context ) { 
			// Replaces the activity's list rather than keeping its own, so getItem and onItemClick
			// index into the same data.
			apps = ((AppStatics)getApplication()).getDb().getApps();		
		} 
		
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return ((DBApp)getItem(position)).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {				
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.app_in_app_list_item, null);				
			}
			
			View v = convertView;
			
			DBApp app = apps.get(position);
				
			TextView t = (TextView)v.findViewById(R.id.app_in_app_list_text);   			
			t.setText(app.name);		
				
			ImageView iv = (ImageView) v.findViewById(R.id.app_in_app_list_image);
			
			// Matches by id, not by object; with no currentApp, every row hides its marker.
			if (((AppStatics)getApplication()).currentApp!=null && app.id==((AppStatics)(getApplication())).currentApp.id) {				
				iv.setVisibility(View.VISIBLE);				
			} else {
				// INVISIBLE keeps the image's layout space, unlike GONE.
				iv.setVisibility(View.INVISIBLE);	
			}			
				
			return v;
		} 
	} 
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		
			((AppStatics)getApplication()).currentApp = apps.get(position);

			SharedPreferences prefs;     
		    SharedPreferences.Editor pedit; 
		
		    // The same string names both the preferences file and the key.
		    // The commit call writes synchronously.
		    prefs = getApplicationContext().getSharedPreferences("CURRENTAPP", Context.MODE_PRIVATE);
		    pedit = prefs.edit();
		    pedit.putInt("CURRENTAPP", apps.get(position).id);
		    pedit.commit();
	    
			// currentApp is set above, so this redraw moves the marker to the tapped row.
			adapter.notifyDataSetChanged();
			
			// The action is built from the app-name string; CampaignListView listens for the same
			// action and finishes on it. restart_map is sent as true.
			Intent intent = new Intent("com.pritedex."+getString(R.string.galtenia_appname)+".GotoMap");
			intent.putExtra("restart_map", true);
			sendBroadcast(intent);
			
	}
	
}
