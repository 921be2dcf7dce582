package com.pritedex.locator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritedex.locator.db.DBHandler;
import com.pritedex.locator.db.DBLocation;
import com.pritedex.locator.db.DBLocationTheme;
import com.pritedex.locator.detailview.LocationDetailView;
import com.galtenia.utils.GalteNiaProperties;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The list tab: featured locations first, then the others, limited to the theme that
 * AppStatics.themeId names while it names one, each with its distance from the current fix. A tap
 * opens the detail view.
 */
public class LocationsListView extends Activity implements AdapterView.OnItemClickListener {

	LocationsListAdapter adapter;
	ArrayList<DBLocation> locations = new ArrayList<DBLocation>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View cView = View.inflate(this, R.layout.locations_list_view, null);
		setContentView(cView);

		String bg_path = ((AppStatics)getApplication()).getDb().getListViewBackgroundImagePath();
		if (bg_path != null) {
			// The stored path is relative to the app data dir; an unreadable file keeps the
			// layout's own background.
			Drawable d = Drawable.createFromPath(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir() + bg_path);
			if (d != null)
				cView.setBackgroundDrawable(d);
		}

		ListView l = (ListView) findViewById(R.id.locations_list_view);
		adapter = new LocationsListAdapter();
		l.setAdapter(adapter);
		l.setOnItemClickListener(this);
	}

	protected void onResume() {
		super.onResume();
		// Read again on every resume: the map hands its theme over in themeId when it pauses.
		DBHandler db = ((AppStatics)getApplication()).getDb();
		locations.clear();
		DBLocationTheme theme = null;
		if (((AppStatics)getApplication()).themeId != 0)
			theme = db.getLocationTheme(((AppStatics)getApplication()).themeId);
		if (theme != null) {
			locations.addAll(db.getFeaturedLocations(theme));
			locations.addAll(db.getNonFeaturedLocations(theme));
		} else {
			locations.addAll(db.getFeaturedLocations());
			locations.addAll(db.getNonFeaturedLocations());
		}
		adapter.notifyDataSetChanged();
		((AppStatics)getApplication()).getLocationManager().start();
	}

	protected void onPause() {
		super.onPause();
		((AppStatics)getApplication()).getLocationManager().stop();
	}

	public void onRestart() {
		super.onRestart();
		((AppStatics)getApplication()).showSplash(this);
	}

	public void onDestroy() {
		((AppStatics)getApplication()).getLocationManager().removeObserver(adapter);
		super.onDestroy();
		((AppStatics)getApplication()).delaySplash(this);
	}

	private class LocationsListAdapter extends BaseAdapter implements MalvaLocationManager.MalvaLocationManagerObserver {

		public int getCount() {
			return locations.size();
		}

		public Object getItem(int position) {
			return locations.get(position);
		}

		public long getItemId(int position) {
			return locations.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.locations_listview_item, null);
			}
			DBLocation location = locations.get(position);

			((TextView)convertView.findViewById(R.id.locations_list_text)).setText(location.caption);
			((TextView)convertView.findViewById(R.id.locations_list_sub_heading)).setText(location.sub_heading);

			// The main image is read once per location and kept on it.
			if (location.main_image == null)
				location.main_image = ((AppStatics)getApplication()).getDb().MainImageForLocation(location);
			((ImageView)convertView.findViewById(R.id.locations_list_image)).setImageDrawable(location.main_image);

			// A row without a position (latitude or longitude exactly 0) gets no distance. Without
			// a current fix the list waits for the next one.
			TextView t = (TextView)convertView.findViewById(R.id.locations_list_distance);
			t.setText("");
			Location here = ((AppStatics)getApplication()).getLocationManager().getLocation();
			if (location.latitude != 0.0 && location.longitude != 0.0) {
				if (here != null) {
					Location l = new Location("DUMMY");
					l.setLatitude(location.latitude);
					l.setLongitude(location.longitude);
					// Meters to kilometers, or to nautical miles when the settings ask for them.
					float dist = here.distanceTo(l) / 1000;
					if (((AppStatics)getApplication()).getConfigWrapper().useNauticalMiles())
						dist *= 0.5399568d;
					t.setText(new DecimalFormat("0.0").format(dist) + " " + getResources().getString(R.string.distance_unit));
				} else
					((AppStatics)getApplication()).getLocationManager().addObserver(this);
			}
			return convertView;
		}

		public void onLocationUpdate(Location l) {
			((AppStatics)getApplication()).getLocationManager().removeObserver(this);
			notifyDataSetChanged();
		}

		public void onHeadingUpdate(double heading) {
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DBLocation location = locations.get(position);
		Intent intent = new Intent(this, LocationDetailView.class);
		intent.putExtra("location_id", location.id);
		((AppStatics)getApplication()).delaySplash(this);
		startActivity(intent);
	}
}
