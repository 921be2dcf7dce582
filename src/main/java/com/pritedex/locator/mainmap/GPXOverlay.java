package com.pritedex.locator.mainmap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.db.DBMyTrack;
import com.pritedex.locator.db.DBWaypoint;
import com.pritedex.locator.gpx.GPX;
import com.pritedex.locator.gpx.GPXTrack;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;

/**
 * Draws the tracks of a GPX document as lines of the configured path width: a place's track in the
 * place's colour, or one of the user's own tracks (STYLE.PERSONAL_TRACK) in blue. The GPX is parsed
 * once, when the overlay is made.
 */
public class GPXOverlay extends Overlay {

	public enum STYLE {
		PLACE_TRACK, PERSONAL_TRACK
	}

	private static final int PERSONAL_TRACK_COLOR = Color.BLUE;

	private ArrayList<GPXTrack> tracks;
	private int color;
	private STYLE style = STYLE.PLACE_TRACK;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GPXOverlay(DBMyTrack track, MapView mapView) {
		this(new GPX(track.gpx), PERSONAL_TRACK_COLOR, mapView);
	}

	public GPXOverlay(DBWaypoint waypoint, MapView mapView) {
		this(new GPX(waypoint.gpx), waypoint.color, mapView);
	}

	private GPXOverlay(GPX gpx, int color, MapView mapView) {
		this.tracks = gpx.getTracks();
		this.color = color;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(((AppStatics) mapView.getContext().getApplicationContext()).getConfigWrapper().getPathWidth());
	}

	public void setStyle(STYLE style) {
		this.style = style;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		paint.setColor(style == STYLE.PERSONAL_TRACK ? PERSONAL_TRACK_COLOR : color);
		Point p = new Point();
		for (GPXTrack t : tracks) {
			Path path = new Path();
			boolean first = true;
			for (GeoPoint g : t.getGeoPoints()) {
				mapView.getProjection().toPixels(g, p);
				if (first) {
					path.moveTo(p.x, p.y);
					first = false;
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			canvas.drawPath(path, paint);
		}
	}
}
