/*
 * Shows the user's saved locations as map markers, opens an action dialog when one is tapped, and
 * lets a marker be moved by long-press and drag. The constructor reads the locations from the app
 * database and builds one OverlayItem per location. It keeps a map from each item back to its
 * record, and populate() then has the map API read size() and createItem(). Every touch-down arms
 * a one-second timer, and if no move or lift comes first, the Runnable takes the hit item out of
 * the list and shows a separate ImageView in its place. Moves shift that image, and the lift adds
 * a new item at the drop point, writes the new coordinates to the database and swaps the map
 * entry.
 */
package com.pritedex.locator.mainmap;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBMyLocation;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyLocationsOverlay extends ItemizedOverlay<OverlayItem>
{

	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	private Drawable marker;
	/**
	 * Lookups use the exact item objects held in items, so whenever items are rebuilt this map has
	 * to be rebuilt with them, as removeLocation and the drop step do.
	 */
	private HashMap <OverlayItem,DBMyLocation> item_to_loc = new HashMap <OverlayItem,DBMyLocation>();
	private MapView owner;
	private ArrayList<DBMyLocation> locations;
	public DBMyLocation bubble_location;

	public MyLocationsOverlay(Drawable defaultMarker, MapView mv, ImageView dragimage)
	{
		super(defaultMarker);
		this.marker = defaultMarker;
		this.owner = mv;
		locations = ((AppStatics)mv.getContext().getApplicationContext()).getDb().getMyLocations();
		for(DBMyLocation loc : locations) {
			// Degrees are scaled to integer microdegrees and the fraction is truncated, so a
			// latitude of 59.3293 becomes 59329300.
			OverlayItem item = new OverlayItem(new GeoPoint((int)(loc.latitude*1E6),(int)(loc.longitude*1E6)), loc.caption, "");
			item_to_loc.put(item,  loc);
			items.add(item);
		}
		dragImage = dragimage;
		// The drag image is offset by half its width and its full height so that its bottom centre
		// sits on the target point; a 40×60 drawable gives offsets of 20 and 60.
		xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth()/2;
		yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return (items.get(i));
	}

	@Override
	public int size()
	{
		return (items.size());
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) { 
		if (!shadow) {
			super.draw(canvas, mapView, false);
		}

		// The resource flag chooses whether the marker's bounds centre it on the point or stand
		// its bottom edge on it; because this runs after super.draw, the bounds take effect from
		// the next draw.
		if(Boolean.parseBoolean(mapView.getContext().getString(R.string.centerMarker))) 
			boundCenter(this.marker);
		else
			boundCenterBottom(this.marker);
	}

	public AlertDialog bubble;
	private boolean isPinch;

	// Last touch position, used by the long-press handler
	private int x;
	private int y;


	public boolean onTap(int index)
	{
		boolean handled;
		// If a second finger moved during the gesture, the tap is left unhandled so that a pinch
		// zoom does not open the dialog.
		if(isPinch) {
			handled = false;
		}
		else {  

			OverlayItem overlayItem = items.get(index);
			final DBMyLocation loc = item_to_loc.get(overlayItem);

			bubble_location = loc;
			final Context context = owner.getContext();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.my_locations_bubble, (ViewGroup) owner.findViewById(R.id.my_location_popup));

			View renameBtn = layout.findViewById(R.id.my_locations_bubble_rename);
			View removeBtn = layout.findViewById(R.id.my_locations_bubble_remove);
			View findBtn = layout.findViewById(R.id.my_locations_bubble_find);

			// Each button carries this overlay as its tag, so a click handler can reach
			// bubble_location and bubble through the view.
			renameBtn.setTag(this);
			removeBtn.setTag(this);
			findBtn.setTag(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setView(layout);
			bubble = builder.create();
			bubble.setCanceledOnTouchOutside(true);
			bubble.setTitle(loc.caption);
			bubble.show();

			handled=true;
		}
		return handled;
	}

	// Fields supporting drag and drop
	private OverlayItem inDrag = null;
	private ImageView dragImage = null;
	private int xDragImageOffset = 0;
	private int yDragImageOffset = 0;
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
		public boolean downMode = true;
	
	Handler handler=new Handler(); 
	
	Runnable mLongPressed = new Runnable() {
	    public void run() {
	        
	    	// At this point x and y still hold the down position, because any move or lift would
	    	// have cleared downMode.
	    	if(downMode) { //still down, and no move, = LONGPRESS
			    for(OverlayItem item : items)
			    {
			    	Point p=new Point(0,0);
			    	owner.getProjection().toPixels(item.getPoint(), p);
			    	// hitTest is given the touch position relative to the item's pixel point, and
			    	// the first item hit in list order is taken.
			    	if(hitTest(item, marker, x-p.x, y-p.y))
			    	{
			    		inDrag=item;
			    		// Taking the item out of the list and repopulating removes its marker from
			    		// the map while the drag image stands in for it.
			    		items.remove(inDrag);
			    		populate();
	
			    		// The touch offsets are zeroed so the image lands exactly over the
			    		// marker's point. They are then set to the finger's distance from that
			    		// point, so later moves keep the same grip. For example, touching
			    		// (120,300) on a point at (110,310) gives offsets of 10 and -10.
			    		xDragTouchOffset=0;
			    		yDragTouchOffset=0;
	
			    		setDragImagePosition(p.x,p.y);
			    		dragImage.setVisibility(View.VISIBLE);
	
			    		xDragTouchOffset=  x-p.x;
			    		yDragTouchOffset=  y-p.y;
	
			    		break;
			    	}	    		   
			    }
	    	}
	    }
	};

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
	
		int cp = event.getPointerCount();

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			isPinch=false;
		}
		if(event.getAction() == MotionEvent.ACTION_MOVE && cp==2) 
		{
		  isPinch=true;
		}
		
		
		final int action=event.getAction();
		x=(int)event.getX();
		y=(int)event.getY();
		boolean result=false;

		if (action==MotionEvent.ACTION_DOWN) {
			downMode=true;
			// The long-press check runs one second after every down and acts only if downMode is
			// still set. A check left from an earlier press is dropped first.
			handler.removeCallbacks(mLongPressed);
			handler.postDelayed(mLongPressed, 1000);
			
		} 
		else if (action==MotionEvent.ACTION_MOVE) { 
			downMode=false;
			if(inDrag!=null) {
				setDragImagePosition(x,y);
				result=true;
			}
		}
		else if (action==MotionEvent.ACTION_UP) 
		{
			downMode=false;
			if(inDrag!=null) {
				dragImage.setVisibility(View.GONE);

				// Subtracting the touch offsets turns the finger position back into the marker's
				// point; with offsets 10 and -10, a lift at (200,200) drops the marker at pixel
				// (190,210).
				GeoPoint pt=owner.getProjection().fromPixels(x-xDragTouchOffset,y-yDragTouchOffset);
				
				OverlayItem toDrop=new OverlayItem(pt, 
						inDrag.getTitle(), 
						inDrag.getSnippet());
				items.add(toDrop);
				
				// The record is found through the removed item, which still keys the map until the
				// swap below.
				DBMyLocation ml = item_to_loc.get(inDrag);
				double newlat = pt.getLatitudeE6()/1E6;
				double newlon = pt.getLongitudeE6()/1E6;
				ml.latitude = newlat;
				ml.longitude = newlon;
				((AppStatics)mapView.getContext().getApplicationContext()).getDb().updateMyLocation(ml);
				result=true;
				populate();
				item_to_loc.remove(inDrag);
				item_to_loc.put(toDrop, ml);
				inDrag=null;
			}
		}
		else downMode=false;
		// The method returns true itself only for moves and lifts during a drag; in every other
		// case the superclass decides, so map panning and taps keep working.
		return(result || super.onTouchEvent(event, mapView));
	}

	private void setDragImagePosition(int x, int y) {
		RelativeLayout.LayoutParams lp=
			(RelativeLayout.LayoutParams)dragImage.getLayoutParams();
		// The margins place the image's top-left corner. With image offsets 20/60 and touch
		// offsets 10/-10, a finger at (200,200) gives margins of 170 and 150. The layout params
		// must be RelativeLayout params.
		lp.setMargins(x-xDragImageOffset-xDragTouchOffset,
				y-yDragImageOffset-yDragTouchOffset, 0, 0);
		dragImage.setLayoutParams(lp);
	}

	/**
	 * Rebuilds every item and map entry from the remaining locations, since the items are new
	 * objects. Only the first equal record is removed from the list, and the database is not
	 * changed here.
	 */
	public void removeLocation(DBMyLocation my_loc) {
		
		locations.remove(my_loc);
		items.clear();
		item_to_loc.clear();
		for(DBMyLocation loc : locations) {
			OverlayItem item = new OverlayItem(new GeoPoint((int)(loc.latitude*1E6),(int)(loc.longitude*1E6)), loc.caption, "");
			item_to_loc.put(item,  loc);
			items.add(item);
		}
		populate();
	}

}
