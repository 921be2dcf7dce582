package com.pritedex.locator;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritedex.locator.db.DBEvent;
import com.pritedex.locator.detailview.LocationDetailView;
import com.galtenia.utils.GalteNiaProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The coming events: all of them (the Events tab), or one location's when started with the int
 * extra "location_id" (from the detail view). A tap opens the event's detail view.
 */
public class EventListView extends ListActivity {

	private ArrayList<DBEvent> events;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int location_id = getIntent().getIntExtra("location_id", 0);
		if(location_id != 0){
			events = ((AppStatics) getApplication()).getDb().getEventsWithLocationId(location_id);
		} else {
			events = ((AppStatics) getApplication()).getDb().getEvents();
		}

		// The stored path is relative to the app data dir; without it the list keeps its own
		// background.
		String bg_path = ((AppStatics) getApplication()).getDb().getEventViewBackgroundImagePath();
		if(bg_path != null){
			Drawable d = Drawable.createFromPath(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir() + bg_path);
			if(d != null){
				getListView().setBackgroundDrawable(d);
			}
		}

		setListAdapter(new EventListAdapter());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, LocationDetailView.class);
		i.putExtra("event_id", events.get(position).id);
		startActivity(i);
	}

	public void onRestart() {
		super.onRestart();
		((AppStatics) getApplication()).showSplash(this);
	}

	public void onDestroy() {
		super.onDestroy();
		((AppStatics) getApplication()).delaySplash(this);
	}

	/**
	 * Rows as the start page's pager shows an event (same layout), without its arrows: the icon,
	 * the caption and the day it starts.
	 */
	private class EventListAdapter extends BaseAdapter {

		public int getCount() {
			return events.size();
		}

		public Object getItem(int position) {
			return events.get(position);
		}

		public long getItemId(int position) {
			return events.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(parent.getContext(), R.layout.event_list_item, null);
				convertView.findViewById(R.id.event_left).setVisibility(View.GONE);
				convertView.findViewById(R.id.event_right).setVisibility(View.GONE);
			}
			DBEvent e = events.get(position);

			ImageView im = (ImageView) convertView.findViewById(R.id.event_image);
			if(e.icon == null){
				im.setImageResource(R.drawable.icon_placeholder);
			} else {
				im.setImageDrawable(e.icon);
			}

			// Same format as the start page: Swedish day, month and year in GMT.
			SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale("sv", "SE"));
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			((TextView) convertView.findViewById(R.id.event_title)).setText(e.caption);
			((TextView) convertView.findViewById(R.id.event_subtitle)).setText(dateFormat.format(e.event_from));
			return convertView;
		}
	}
}
