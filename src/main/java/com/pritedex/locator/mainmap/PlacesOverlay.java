/*
 * Draws waypoints as markers with an icon for each waypoint type, and shows a dialog with the
 * place's description and an optional stored image when one is tapped. Depending on the
 * constructor, the waypoint list comes from the caller, from every place in the app database, or
 * from the places tied to one location. populate() then builds one PlaceOverlayItem per entry
 * through createItem(). Taps that end a gesture in which two fingers moved are ignored, and the
 * tapped waypoint is kept in waypoint for the dialog's locate button to use through its tag.
 */
package com.pritedex.locator.mainmap;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBLocation;
import com.pritedex.locator.db.DBWaypoint;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.galtenia.utils.GalteNiaProperties;

import java.io.File;
import java.util.ArrayList;

public class PlacesOverlay extends ItemizedOverlay<OverlayItem>
{
	private final static String TAG = PlacesOverlay.class.getName();
	private ArrayList<DBWaypoint> places; 

	public DBWaypoint waypoint;
	private MapView owner;
	public int bubble_location_id;
	private Context context;
	private boolean isPinch = false;

	public PlacesOverlay(BitmapDrawable defaultMarker, MapView map_view, ArrayList<DBWaypoint> places)
	{
		super(defaultMarker);
		this.context = map_view.getContext();
		this.places=places;
		this.owner=map_view;
		populate();
	}
	
	public PlacesOverlay(Drawable defaultMarker, MapView mv) 
	{
		super(defaultMarker);
		this.context = mv.getContext();
		places = ((AppStatics)mv.getContext().getApplicationContext()).getDb().getPlaces();
		owner = mv;
		populate();
	}
	public PlacesOverlay(Drawable drawable, MapView mv, DBLocation location)
	{
		super(drawable);
		this.context = mv.getContext();
		places = ((AppStatics)mv.getContext().getApplicationContext()).getDb().getPlaces(location);
		owner = mv;
		populate();
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		PlaceOverlayItem item=null;
		DBWaypoint l = places.get(i);
		if(l!=null) {
			// A null list entry yields a null item. The density is passed on because
			// PlaceOverlayItem.getMarker resets the marker bounds to a square reaching 10×density
			// from the point; a density of 1.5 gives bounds from -15 to 15.
			item = new PlaceOverlayItem(new GeoPoint((int)(l.latitude*1E6),(int)(l.longitude*1E6)), l.header, l.desc );
			item.setDensity(((AppStatics)context.getApplicationContext()).getDensity() );
			Drawable typeIcon = ((AppStatics)context.getApplicationContext()).getDb().getDrawableForWaypointType(l);
			if(typeIcon != null) {
				if(Boolean.parseBoolean(context.getString(R.string.centerMarker))) {
					item.setMarker(boundCenter(typeIcon));
				} else {
					item.setMarker(boundCenterBottom(typeIcon));
				}
			} else {
				// With no type icon, the item has no marker of its own and is drawn with the
				// overlay's default marker.
				Log.e(TAG,"ERROR: could not get waypoint type icon for "+l.header);
			}
		}
		return (item);
	}

	@Override
	public int size()
	{
		return(places.size());
	}

	public AlertDialog bubble;

	@Override
	public boolean onTap(int index)
	{
		boolean handled;
		if(isPinch) {
			handled = false;
		}
		else {  
			DBWaypoint loc = places.get(index);
			waypoint=loc;
			Log.d("TAPPED", ""+index);
			final Context context = owner.getContext();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.places_bubble, (ViewGroup) owner.findViewById(R.id.CandidateBubble));

			View locate_btn = layout.findViewById(R.id.places_bubble_locate_button);
			locate_btn.setTag(this);

			ImageView placeImage = (ImageView)layout.findViewById(R.id.places_bubble_image);
			// The image is looked up on disk by waypoint id; if none is found, its view is hidden
			// rather than left empty.
			Drawable pImage = getImageForPlace(context,loc.id);
			if(pImage!=null) {
				placeImage.setImageDrawable(pImage);
			} else {
				placeImage.setVisibility(View.GONE);
			}

			TextView subHeading = (TextView)layout.findViewById(R.id.places_bubble_sub_heading);

			// A null or empty description hides the sub-heading altogether.
			if(loc.desc == null || loc.desc.length()==0) subHeading.setVisibility(View.GONE);
			else subHeading.setText(loc.desc);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setView(layout);
			bubble = builder.create();
			bubble.setCanceledOnTouchOutside(true);
			bubble.setTitle(loc.header);
			bubble.show();
			handled=true;
		}
		return handled;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) { 

		super.draw(canvas, mapView, false);

	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {

		int cp = e.getPointerCount();

		if(e.getAction() == MotionEvent.ACTION_DOWN) {
			isPinch=false;

		}
		if(e.getAction() == MotionEvent.ACTION_MOVE && cp==2) 
		{
			isPinch=true;
		}

		return super.onTouchEvent(e, mapView);
	}

	/**
	 * Searches the waypoint image folder under the app data directory for a file named after the
	 * id. It returns that file as a Drawable, or null when the folder is missing or empty or no
	 * file fits. appPath is joined without a separator, so it must already end in one.
	 */
	public static Drawable getImageForPlace(Context c, int id) {

		Drawable placeImage = null;

		String appPath = GalteNiaProperties.getSharedInstance(c.getApplicationContext()).getAppDataDir();
		String folderPath = "loc_img/"+"image/waypoint/";

		File directory = new File(appPath+folderPath);
		String fileName = null;
		if(directory.exists() && directory.isDirectory() && directory.list().length>0) {
			String[] images = directory.list();
			for(String file : images) {
				// The first file in listing order whose name starts with the id, followed by no
				// further digit, and ends in png or jpg is used.
				if(file.matches(id+"\\D.*") && (file.endsWith("png") || file.endsWith("jpg"))) {
					// For id 12, names such as 12_a.png or 12.jpg are taken, while 123.png is
					// skipped because a digit follows the id.
					fileName = file;
					break;
				}
			}
		}
		if(fileName != null) {
			// createFromPath returns null if the file cannot be decoded, and the caller treats
			// that the same as having no image.
			placeImage = Drawable.createFromPath(appPath+folderPath+fileName);
		}

		return placeImage;
	}

}
