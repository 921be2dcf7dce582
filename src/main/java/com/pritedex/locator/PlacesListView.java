package com.pritedex.locator;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritedex.locator.db.DBLocation;
import com.pritedex.locator.db.DBWaypoint;
import com.pritedex.locator.mainmap.PlacesOverlay;

import java.util.ArrayList;

/**
 * The places (waypoints) of the location given by the int extra "location_id". A tap opens the
 * same bubble as a place on the map: title, description, picture and a button that guides the
 * user there.
 */
public class PlacesListView extends ListActivity {

	private ArrayList<DBWaypoint> places;
	private DBWaypoint waypoint;
	private AlertDialog bubble;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBLocation location = ((AppStatics) getApplication()).getDb().getLocationWithId(getIntent().getIntExtra("location_id", 0));
		places = (location != null) ? ((AppStatics) getApplication()).getDb().getPlaces(location) : new ArrayList<DBWaypoint>();
		setListAdapter(new PlacesListAdapter());
	}

	/**
	 * As PlacesOverlay.onTap on the map: the bubble is titled with the header, shows the
	 * description (hidden when empty) and the place's picture (hidden when there is none).
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		waypoint = places.get(position);
		View layout = View.inflate(this, R.layout.places_bubble, null);

		ImageView placeImage = (ImageView) layout.findViewById(R.id.places_bubble_image);
		Drawable pImage = PlacesOverlay.getImageForPlace(this, waypoint.id);
		if(pImage != null){
			placeImage.setImageDrawable(pImage);
		} else {
			placeImage.setVisibility(View.GONE);
		}

		TextView subHeading = (TextView) layout.findViewById(R.id.places_bubble_sub_heading);
		if(waypoint.desc == null || waypoint.desc.length() == 0) subHeading.setVisibility(View.GONE);
		else subHeading.setText(waypoint.desc);

		bubble = new AlertDialog.Builder(this).setView(layout).create();
		bubble.setCanceledOnTouchOutside(true);
		bubble.setTitle(waypoint.header);
		bubble.show();
	}

	/**
	 * The bubble's locate button (as MainMapView.findPlace): with a position and GPS on, the
	 * compass guide to the tapped place; without a position a toast, with GPS off the settings
	 * prompt.
	 */
	public void findPlace(View v) {
		Location current_location = ((AppStatics) getApplication()).getLocationManager().getAnyLocation();
		if(current_location != null && ((AppStatics) getApplication()).getLocationManager().isGPSOn()){
			bubble.dismiss();
			Intent intent = new Intent(this, LocateTargetView.class);
			intent.putExtra("longitude", waypoint.longitude);
			intent.putExtra("latitude", waypoint.latitude);
			startActivity(intent);
		} else if(current_location == null){
			Toast.makeText(getApplicationContext(), getString(R.string.main_map_view_no_gps_position_toast), Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(this).setMessage(getString(R.string.alert_gps_disabled)).setTitle(getString(R.string.alert_gps_disabled_title))
					.setCancelable(false).setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).setNegativeButton(getString(R.string.cancel_button), null).show();
		}
	}

	public void onRestart() {
		super.onRestart();
		((AppStatics) getApplication()).showSplash(this);
	}

	public void onDestroy() {
		super.onDestroy();
		((AppStatics) getApplication()).delaySplash(this);
	}

	private class PlacesListAdapter extends BaseAdapter {

		public int getCount() {
			return places.size();
		}

		public Object getItem(int position) {
			return places.get(position);
		}

		public long getItemId(int position) {
			return places.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(parent.getContext(), R.layout.places_listview_item, null);
			}
			DBWaypoint w = places.get(position);
			((ImageView) convertView.findViewById(R.id.place_list_image)).setImageDrawable(((AppStatics) getApplication()).getDb().getDrawableForWaypointType(w));
			((TextView) convertView.findViewById(R.id.locations_list_text)).setText(w.header);
			((TextView) convertView.findViewById(R.id.locations_list_sub_heading)).setText(w.desc);
			return convertView;
		}
	}
}
