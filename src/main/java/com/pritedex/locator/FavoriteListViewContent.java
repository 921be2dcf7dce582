/*
 * Turns a favourite location, a saved track or a saved point into one shared row shape, so a
 * single adapter can list all three. The constructor picked by the argument type sets kind, and
 * FavoritesListView reads kind on a tap to choose the extra it passes.
 */
package com.pritedex.locator;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.pritedex.locator.db.DBLocation;
import com.pritedex.locator.db.DBMyLocation;
import com.pritedex.locator.db.DBMyTrack;

/**
 * One row of the favourites list: what it shows (caption, image) and what it opens (kind, id).
 */
public class FavoriteListViewContent {

	/**
	 * FavoritesListView.onItemClick compares against these; any kind other than the two below
	 * opens as a location.
	 */
	public static final int KIND_LOCATION = 0;
	public static final int KIND_MY_TRACK = 1;
	public static final int KIND_MY_LOCATION = 2;

	public String caption;
	public Drawable image;
	public int kind;
	public int id;

	public FavoriteListViewContent(DBLocation location, Context context) {
		caption = location.caption;
		// Only locations read a picture from the content database; tracks and points get a fixed
		// placeholder.
		image = ((AppStatics) context.getApplicationContext()).getDb().MainImageForLocation(location);
		kind = KIND_LOCATION;
		id = location.id;
	}

	public FavoriteListViewContent(DBMyTrack track, Context context) {
		caption = track.caption;
		image = context.getResources().getDrawable(R.drawable.track_placeholder);
		kind = KIND_MY_TRACK;
		id = track.id;
	}

	public FavoriteListViewContent(DBMyLocation myLocation, Context context) {
		caption = myLocation.caption;
		image = context.getResources().getDrawable(R.drawable.point_placeholder);
		kind = KIND_MY_LOCATION;
		id = (int) myLocation.id;
	}
}
