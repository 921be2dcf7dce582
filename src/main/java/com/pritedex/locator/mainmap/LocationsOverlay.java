package com.pritedex.locator.mainmap;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pritedex.locator.R;
import com.pritedex.locator.db.DBAddress;
import com.pritedex.locator.db.DBLocation;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Shows locations as markers, all with the same icon. Tapping one opens a bubble with its caption
 * and sub heading. A location's bubble (locations_bubble) has a button to its detail page
 * (MainMapView.showDetailsForLocation); a campaign address's bubble (address_bubble) has a button
 * to the directions choice (MainMapView.showNavigationForAddress). The buttons carry this overlay as
 * their tag and read bubble_location_id and bubble from it.
 */
public class LocationsOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<DBLocation> locations;
	private Context context;
	/** true: locations_bubble with the detail button; false: address_bubble. */
	private boolean details;
	private boolean isPinch;

	public int bubble_location_id;
	public AlertDialog bubble;

	/** Location pins. */
	public LocationsOverlay(Drawable defaultMarker, MapView mapView, ArrayList<DBLocation> locations) {
		this(defaultMarker, mapView, locations, true);
	}

	/** details false: campaign addresses, whose bubble leads to directions. */
	public LocationsOverlay(Drawable defaultMarker, MapView mapView, ArrayList<DBLocation> locations, boolean details) {
		super(bound(defaultMarker, mapView.getContext()));
		this.locations = locations;
		this.context = mapView.getContext();
		this.details = details;
		populate();
	}

	/** The one target of in-app directions: a location, an event's place or a campaign address. */
	public LocationsOverlay(Drawable marker, MapView mapView, DBLocation location, Context context) {
		super(bound(marker, context));
		this.locations = new ArrayList<DBLocation>();
		this.locations.add(location);
		this.context = context;
		this.details = !(location instanceof DBAddress);
		populate();
	}

	// The resource flag chooses whether markers are anchored at their centre or bottom centre.
	private static Drawable bound(Drawable marker, Context context) {
		if (Boolean.parseBoolean(context.getString(R.string.centerMarker)))
			return boundCenter(marker);
		return boundCenterBottom(marker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		DBLocation l = locations.get(i);
		return new OverlayItem(new GeoPoint((int) (l.latitude * 1E6), (int) (l.longitude * 1E6)), l.caption, l.sub_heading);
	}

	@Override
	public int size() {
		return locations.size();
	}

	@Override
	protected boolean onTap(int index) {
		// Taps at the end of a two-finger zoom are left to the map.
		if (isPinch)
			return false;

		DBLocation loc = locations.get(index);
		bubble_location_id = loc.id;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout;
		TextView subHeading;
		View button;
		if (details) {
			layout = inflater.inflate(R.layout.locations_bubble, null);
			subHeading = (TextView) layout.findViewById(R.id.locations_bubble_sub_heading);
			button = layout.findViewById(R.id.locations_bubble_detailview_button);
		} else {
			layout = inflater.inflate(R.layout.address_bubble, null);
			subHeading = (TextView) layout.findViewById(R.id.address_bubble_sub_heading);
			button = layout.findViewById(R.id.address_bubble_detailview_button);
		}
		button.setTag(this);
		// An event's place has no location id, so there is no detail page to open.
		if (loc.id == 0)
			button.setVisibility(View.GONE);

		if (loc.sub_heading == null || loc.sub_heading.length() == 0)
			subHeading.setVisibility(View.GONE);
		else
			subHeading.setText(loc.sub_heading);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		bubble = builder.create();
		bubble.setCanceledOnTouchOutside(true);
		bubble.setTitle(loc.caption);
		bubble.show();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			isPinch = false;
		if (e.getAction() == MotionEvent.ACTION_MOVE && e.getPointerCount() == 2)
			isPinch = true;
		return super.onTouchEvent(e, mapView);
	}
}
