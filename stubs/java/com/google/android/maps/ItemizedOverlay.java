// Part of a plain stand-in for the Google Maps v1 add-on (com.google.android.maps, a renderer that no
// package registry serves): an overlay of items, each drawn as a marker at its point; a tap on a
// marker reaches onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Builds the items through createItem(0 .. size() - 1) and keeps them until the next call. */
	protected final void populate() {
		ArrayList<Item> built = new ArrayList<Item>();
		int n = size();
		for (int i = 0; i < n; i++) {
			built.add(createItem(i));
		}
		items = built;
	}

	/** Bounds centred on the point. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	/** Bounds whose bottom centre is the point, as for a pin. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	private Drawable markerOf(Item item) {
		return item.mMarker != null ? item.getMarker(0) : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point p = new Point();
		for (Item item : items) {
			if (item == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/** The topmost item (the last drawn) whose hitTest takes the tap gets it. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Point at = new Point();
		ArrayList<Item> current = items;
		for (int i = current.size() - 1; i >= 0; i--) {
			Item item = current.get(i);
			if (item == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), at);
			if (hitTest(item, markerOf(item), tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** hitX and hitY are relative to the item's point; the marker's bounds decide. */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}
}
