// Part of a plain stand-in for the Google Maps v1 add-on (com.google.android.maps, a renderer that no
// package registry serves). The map draws no tiles: a plain background (another colour in satellite
// mode), then its overlays in list order, later ones on top. Projection is Web Mercator from the
// centre and an integer zoom level (256 px world at level 0). Each touch goes to every overlay's
// onTouchEvent, topmost first; a touch that none of them used and that ends where it began is a tap,
// offered to the overlays topmost first until one takes it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {

	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int MAP_COLOR = 0xFFEEE8D8;
	private static final int SATELLITE_COLOR = 0xFF2F4F2F;
	// Mercator can't show the poles; spans are measured within these latitudes.
	private static final double MAX_LAT = 85.0;

	// Copy on write: a draw goes through the overlays as they were when it began.
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite;

	// zoomToSpan before the view has a size is done when it gets one.
	private boolean spanPending;
	private int pendingLatSpanE6;
	private int pendingLonSpanE6;

	private final int touchSlop;
	private boolean tapping;
	private float downX;
	private float downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public synchronized int getZoomLevel() {
		return zoom;
	}

	/** The stand-in has no zoom buttons to show or hide. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	synchronized void setCenter(GeoPoint point) {
		center = point;
		postInvalidate();
	}

	synchronized int setZoom(int level) {
		spanPending = false;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		postInvalidate();
		return zoom;
	}

	synchronized void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			spanPending = true;
			pendingLatSpanE6 = latSpanE6;
			pendingLonSpanE6 = lonSpanE6;
			return;
		}
		double lat = center.getLatitudeE6() / 1E6;
		double half = Math.abs(latSpanE6) / 2E6;
		double dy = mercatorY(Math.min(MAX_LAT, lat + half)) - mercatorY(Math.max(-MAX_LAT, lat - half));
		double dx = Math.abs(lonSpanE6) / 1E6 / 360;
		int z = MAX_ZOOM;
		while (z > MIN_ZOOM && (Math.abs(dx) * worldSize(z) > getWidth() || Math.abs(dy) * worldSize(z) > getHeight())) {
			z--;
		}
		zoom = z;
		postInvalidate();
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (spanPending && w > 0 && h > 0) {
			spanPending = false;
			zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
		for (Overlay o : overlays) {
			o.draw(canvas, this, true);
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return true;
		}
		Object[] list = overlays.toArray();
		boolean used = false;
		for (int i = list.length - 1; i >= 0; i--) {
			used |= ((Overlay) list[i]).onTouchEvent(event, this);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapping = !used;
			break;
		case MotionEvent.ACTION_MOVE:
			if (used || Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				tapping = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tapping && !used) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = list.length - 1; i >= 0; i--) {
					if (((Overlay) list[i]).onTap(p, this)) {
						break;
					}
				}
			}
			tapping = false;
			break;
		default:
			// A second finger or a cancel: no tap.
			tapping = false;
		}
		return true;
	}

	private static double worldSize(int level) {
		return TILE_SIZE * Math.pow(2, level);
	}

	// 0 at longitude -180, 1 at 180.
	private static double mercatorX(double lon) {
		return (lon + 180) / 360;
	}

	// 0 at the north edge, 1 at the south edge.
	private static double mercatorY(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private class MercatorProjection implements Projection {

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			GeoPoint c;
			double world;
			synchronized (MapView.this) {
				c = center;
				world = worldSize(zoom);
			}
			double x = (mercatorX(in.getLongitudeE6() / 1E6) - mercatorX(c.getLongitudeE6() / 1E6)) * world + getWidth() / 2.0;
			double y = (mercatorY(in.getLatitudeE6() / 1E6) - mercatorY(c.getLatitudeE6() / 1E6)) * world + getHeight() / 2.0;
			out.set((int) Math.round(x), (int) Math.round(y));
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			GeoPoint c;
			double world;
			synchronized (MapView.this) {
				c = center;
				world = worldSize(zoom);
			}
			double mx = mercatorX(c.getLongitudeE6() / 1E6) + (x - getWidth() / 2.0) / world;
			double my = mercatorY(c.getLatitudeE6() / 1E6) + (y - getHeight() / 2.0) / world;
			double lon = mx * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	}
}
