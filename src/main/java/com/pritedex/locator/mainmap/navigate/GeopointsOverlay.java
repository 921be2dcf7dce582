/*
 * Draws a route as a line, red by default, over a map view. The list given to the constructor is
 * kept as is. On each non-shadow draw, every pair of neighbouring points is projected to screen
 * pixels and joined by a line. The paint is built once and cached until setColor clears it.
 */
package com.pritedex.locator.mainmap.navigate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.File;
import java.util.List;

public class GeopointsOverlay extends Overlay {
	private List<GeoPoint> points;
	private Paint paint;
	private int color = Color.RED;
	
    //constructor
    public GeopointsOverlay(File mensaFile,MapView mapView) {
    }
	
    public GeopointsOverlay(List<GeoPoint> overview,MapView mapView) {
        //store coordinates
        points = overview;
    }
   
	public void setColor(int c) {
		color = c;
		// The next draw builds the paint again in the new colour.
		paint = null;
	}
   
    private Paint getPaint() {
		if (paint != null)
			return paint;
		
    	paint = new Paint();
    	paint.setAntiAlias(true);
        paint.setStrokeWidth(2.5f);
        paint.setColor(color);

        return paint;
    }
    
    @Override
	public void draw(Canvas canvas, MapView mapv, boolean shadow) {
    	Projection projection = mapv.getProjection();
    	
    	// Lines are drawn only in the pass where shadow is false, so each draw cycle paints the
    	// route once.
    	if (shadow == false) {
	        //---translate the GeoPoints to Points---
	        Paint paint = getPaint();
	        // Two Point objects are reused for every segment. n points give n-1 lines, and a list
	        // with fewer than two points draws nothing.
	        Point point = new Point(); 
	        Point point2 = new Point(); 
	        
	        int number_of_points = points.size();
	        for(int i=0;i<number_of_points-1;i++) {
	        	GeoPoint g = points.get(i);
	        	GeoPoint g2 = points.get(i+1);
	        	projection.toPixels(g, point);
	        	projection.toPixels(g2, point2);
	        	canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
	        }        
    	}
        
        super.draw(canvas,mapv,shadow);
    }
}
