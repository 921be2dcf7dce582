/*
 * Shows the favourite rows the database assembles and sends a tapped row to LocationDetailView
 * with the extra its kind needs. The screen is built in onCreate around an empty list, and
 * onResume fills it by replacing the favorites field. The adapter therefore reads that field on
 * every call rather than keeping a list of its own. onRestart and onDestroy report to AppStatics,
 * so a return after time away may show the splash.
 */
package com.pritedex.locator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritedex.locator.detailview.LocationDetailView;
import com.galtenia.utils.GalteNiaProperties;

import java.util.ArrayList;

/**
 * The favourites tab: favourite locations, then my tracks, then my points. A tap opens the
 * detail view for the row's kind.
 */
public class FavoritesListView extends Activity implements AdapterView.OnItemClickListener {

	FavoritesListAdapter adapter;
	/**
	 * Empty until the first onResume, so the adapter counts 0 rows before then.
	 */
	ArrayList<FavoriteListViewContent> favorites = new ArrayList<FavoriteListViewContent>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View cView = View.inflate(this, R.layout.locations_list_view, null);
		setContentView(cView);

		// A null path, or a file that can't be read into a drawable, leaves the layout's own
		// background.
		String bg_path = ((AppStatics)getApplication()).getDb().getFavoritesBackgroundImagePath();
		if (bg_path != null) {
			Drawable d = Drawable.createFromPath(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir() + bg_path);
			if (d != null)
				cView.setBackgroundDrawable(d);
		}

		ListView l = (ListView) findViewById(R.id.locations_list_view);
		adapter = new FavoritesListAdapter();
		l.setAdapter(adapter);
		l.setOnItemClickListener(this);
	}

	protected void onResume() {
		super.onResume();
		// Read again on every resume, so a favourite toggled or a track saved elsewhere shows.
		favorites = ((AppStatics)getApplication()).getDb().getFavoriteListViewContent();
		// The field now holds a new list, so the adapter must be told before it counts and draws
		// again.
		adapter.notifyDataSetChanged();
	}

	public void onRestart() {
		super.onRestart();
		((AppStatics)getApplication()).showSplash(this);
	}

	public void onDestroy() {
		super.onDestroy();
		((AppStatics)getApplication()).delaySplash(this);
	}

	private class FavoritesListAdapter extends BaseAdapter {

		public int getCount() {
			return favorites.size();
		}

		public Object getItem(int position) {
			return favorites.get(position);
		}

		public long getItemId(int position) {
			// The id alone doesn't tell the kinds apart: location 5 and track 5 both give 5.
			return favorites.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The row layout is the one the locations list uses; favourites have no subheading
				// or distance, so both are blanked on every bind.
				convertView = View.inflate(parent.getContext(), R.layout.locations_listview_item, null);
			}
			FavoriteListViewContent f = favorites.get(position);
			((TextView)convertView.findViewById(R.id.locations_list_text)).setText(f.caption);
			((TextView)convertView.findViewById(R.id.locations_list_sub_heading)).setText("");
			((TextView)convertView.findViewById(R.id.locations_list_distance)).setText("");
			((ImageView)convertView.findViewById(R.id.locations_list_image)).setImageDrawable(f.image);
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FavoriteListViewContent f = favorites.get(position);
		Intent intent = new Intent(this, LocationDetailView.class);
		// Each kind passes its id under its own key. For example, a track with id 7 goes out as
		// My_track_id=7, and a favourite location goes out as location_id.
		if (f.kind == FavoriteListViewContent.KIND_MY_TRACK)
			intent.putExtra("My_track_id", f.id);
		else if (f.kind == FavoriteListViewContent.KIND_MY_LOCATION)
			intent.putExtra("my_location_id", f.id);
		else
			intent.putExtra("location_id", f.id);
		((AppStatics)getApplication()).delaySplash(this);
		// The splash time was cleared just before, so leaving for the detail view isn't later
		// taken as time spent outside the app.
		startActivity(intent);
	}
}
