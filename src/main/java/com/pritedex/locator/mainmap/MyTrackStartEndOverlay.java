/*
 * Marks the start and end of one stored track with two markers and opens an action dialog when
 * either is tapped. The constructor's populate() reads size(), which is fixed at two, and builds
 * each item through createItem(), which reads the track's coordinates afresh on every call.
 * onTouchEvent only records whether two fingers moved in the current gesture, and onTap uses that
 * flag to ignore taps that end a pinch.
 */
package com.pritedex.locator.mainmap;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pritedex.locator.R;
import com.pritedex.locator.db.DBMyTrack;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public class MyTrackStartEndOverlay extends ItemizedOverlay<OverlayItem>
{

	private Drawable marker;
	
	public DBMyTrack track;
	public int bubble_location_id;
	private MapView owner;

	public MyTrackStartEndOverlay(Drawable defaultMarker, DBMyTrack t, MapView map_view)
	{
		super(defaultMarker);
		this.marker = defaultMarker;
		track = t;
		owner = map_view;
		populate();
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		OverlayItem item = null;
		
		if(track!=null) {
			// Index 0 is the start point and index 1 the end point, and both take the track
			// caption as their title.
			if(i == 0)
				item = new OverlayItem(new GeoPoint((int)(track.startLat*1E6),(int)(track.startLong*1E6)), track.caption, null);
			else if(i == 1) 
				item = new OverlayItem(new GeoPoint((int)(track.endLat*1E6),(int)(track.endLong*1E6)), track.caption, null);
				
			// The resource flag decides whether each item's marker bounds are centred on the point
			// or stand the marker's bottom edge on it.
			if(Boolean.parseBoolean(owner.getContext().getString(R.string.centerMarker))) {
				item.setMarker(boundCenter(marker));
			} else {
				item.setMarker(boundCenterBottom(marker));
			}
		}
		return (item);
	}

	@Override
	public int size()
	{
		return 2;
	}

	public AlertDialog bubble;
	private boolean isPinch;


	public boolean onTap(int index)
	{
		boolean handled;
		if(isPinch) {
			handled = false;
		}
		else {  
			final Context context = owner.getContext();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.my_trackss_bubble, (ViewGroup) owner.findViewById(R.id.my_tracks_popup));

			View renameBtn = layout.findViewById(R.id.my_tracks_bubble_rename);
			View removeBtn = layout.findViewById(R.id.my_tracks_bubble_remove);
			View findBtn = layout.findViewById(R.id.my_tracks_bubble_find);

			renameBtn.setTag(this);
			removeBtn.setTag(this);
			findBtn.setTag(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setView(layout);
			bubble = builder.create();
			bubble.setCanceledOnTouchOutside(true);
			// The title suffix depends on the index: 0 gives the start suffix and any other index
			// the end suffix.
			bubble.setTitle(track.caption+(index==0?" - start ":" - slut"));
			bubble.show();

			handled=true;
		}
		return handled;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) { 
			// The shadow argument is ignored and false is always passed, so no shadow pass is
			// drawn.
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
}
