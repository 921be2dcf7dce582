/*
 * Builds a start screen inside a tab host, with an optional background image from the database, a
 * swipeable pager of events and buttons that switch tabs or open the theme picker. The events
 * field is shared between the activity and its inner adapter. onCreate and onResume reload it, and
 * the adapter reads it for its count and its pages. Tab switching casts the parent activity to
 * TabActivity and LocatorTabHost, so any other parent makes those calls throw. Analytics sessions
 * start in onStart and end in onStop.
 */
package com.pritedex.locator;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritedex.locator.db.DBEvent;
import com.pritedex.locator.detailview.LocationDetailView;
import com.flurry.android.FlurryAgent;
import com.galtenia.utils.GalteNiaProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class StartPage extends Activity implements View.OnClickListener {
	private ViewPager pager;
	/**
	 * onCreate sets this to null when the query returns nothing, while onResume keeps the empty
	 * list it gets back; onClick checks for null before indexing.
	 */
	private ArrayList<DBEvent> events; 
	
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.start_page); 
		
		// load linklist graphics
		View v = null;
		// A NoSuchFieldError while resolving the layout id is ignored, which leaves v null so the
		// background step is skipped.
		try {
			v = findViewById(R.id.start_layout);
		} catch (NoSuchFieldError e) {
		}
		if (v != null) {
			String bg_path = ((AppStatics)getApplication()).getDb().getLinklistBackgroundImagePath();
			String base = GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir();
			if(bg_path != null) {
				// The stored path is appended to the app data directory; createFromPath gives null
				// for a file it cannot decode, and then the layout's own background stays.
				Drawable d = Drawable.createFromPath(base+bg_path);
				if(d != null) {
					v.setBackgroundDrawable(d);
				}
				
			}
		}		
		
		events = ((AppStatics)getApplication()).getDb().getSevenEvents();
		// No events -> not available
		if (events.size() == 0) {
			events = null;
		}
		
		TextView noEvents = (TextView) findViewById(R.id.startNoEvents);
		pager = (ViewPager) findViewById(R.id.startEventPager);
		
		// With the event list turned off in config, both views stay hidden and no adapter is set,
		// so the notify step in onResume is skipped too.
		if(((AppStatics)getApplication()).getConfigWrapper().includeEventList()) {
			if(events == null) {
				pager.setVisibility(View.INVISIBLE);
				noEvents.setVisibility(View.VISIBLE);
			} else {
				pager.setVisibility(View.VISIBLE);
				EventPagerAdapter adapter = new EventPagerAdapter();
				pager.setAdapter(adapter);
				pager.setCurrentItem(0);
				noEvents.setVisibility(View.INVISIBLE);
			}
		} else {
			noEvents.setVisibility(View.INVISIBLE);
			pager.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume. As in onCreate, the pager shows the events, or the no-events
		// text shows when there are none.
		events = ((AppStatics)getApplication()).getDb().getSevenEvents();
		if(((AppStatics)getApplication()).getConfigWrapper().includeEventList()) {
			pager.setVisibility(events.size() == 0 ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.startNoEvents).setVisibility(events.size() == 0 ? View.VISIBLE : View.INVISIBLE);
			// An adapter is attached here only if onCreate set none, for example when the list was
			// empty at creation and events appeared later.
			if(events.size() > 0 && pager.getAdapter() == null) {
				pager.setAdapter(new EventPagerAdapter());
			}
		}
		if(pager.getAdapter() != null) {
			pager.getAdapter().notifyDataSetChanged();
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		((AppStatics)getApplication()).dispatchTracker();
		FlurryAgent.onEndSession(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		((AppStatics)getApplication()).stopTrackerSession();
		super.onDestroy();
	}
	
	public void buttonPressed(View v) {
		// The tag is a numeric string: 1 and 2 switch to the tab the host maps them to, and 3
		// opens ThemeSelectView under request code 0; other numbers do nothing, and a non-numeric
		// tag throws NumberFormatException.
		int index = Integer.valueOf((String)(v.getTag()));
		TabActivity ta = (TabActivity)getParent();	
		switch (index) {
			case 1:
				ta.getTabHost().setCurrentTab(this.getOrderForTab(1));
				break;
			case 2:
				ta.getTabHost().setCurrentTab(this.getOrderForTab(2));
				break;
			case 3:
				Intent i = new Intent(this, ThemeSelectView.class);
				startActivityForResult(i, 0);
				break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chosen theme id arrives under THEME_SELECTED and defaults to 0.
		if ((requestCode == 0) && (resultCode == RESULT_OK)) {
			AppStatics ctx = (AppStatics)getApplication();
			
			ctx.themeId = data.getIntExtra("THEME_SELECTED", 0);
			
			//update map 
			TabActivity ta = (TabActivity)getParent();	
			ta.getTabHost().setCurrentTab(this.getOrderForTab(1));	// Open map
		}
	}

	public void leftPressed(View v) {
		// ViewPager clamps the index, so pressing left on page 0 stays on page 0.
		pager.setCurrentItem(pager.getCurrentItem()-1, true);
		
	}

	public void rightPressed(View v) {
		pager.setCurrentItem(pager.getCurrentItem()+1, true);
		
	}
	
	/**
	 * Inflates one page per event on demand and adds it to or removes it from the pager directly;
	 * each page's key object is the view itself, compared by identity.
	 */
	public class EventPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);			
		}

		@Override
		public void finishUpdate(View arg0) { }

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			
			View root = View.inflate(container.getContext(), R.layout.event_list_item, null);
			// Clicks go to this activity's onClick, which relies on the pager's context being this
			// StartPage.
			root.setOnClickListener((StartPage) container.getContext());
			
			DBEvent e = events.get(position);
			
			ImageView im = (ImageView) root.findViewById(R.id.event_image);
			if(e.icon == null) {
				im.setImageResource(R.drawable.icon_placeholder);
			} else {
				im.setImageDrawable(e.icon);
			}

			// Day, full Swedish month name and year, in GMT, so the shown day does not shift with
			// the device time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale("sv", "SE"));		
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			TextView eventTitle = (TextView)root.findViewById(R.id.event_title);
			eventTitle.setText(dateFormat.format(e.event_from));
			
			TextView eventSubTitle = (TextView)root.findViewById(R.id.event_subtitle);
			eventSubTitle.setText(e.caption);
			
			Button left = (Button)root.findViewById(R.id.event_left);
			Button right = (Button)root.findViewById(R.id.event_right);
			
			// The arrows are disabled at the ends: with three events, page 0 has left off and page
			// 2 has right off.
			int start = 0;
			int end = events.size()-1;
			left.setEnabled(position > start);
			right.setEnabled(position < end);
			
			((ViewPager) container).addView(root);
			
			return root;
		}

		// Every page is built again after notifyDataSetChanged, so it shows the reloaded events.
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader loader) { }

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
		
	}

	/**
	 * Switches to the events tab first, then opens details for the page on screen; the bounds
	 * check covers a pager index past the end of a shorter reloaded list.
	 */
	public void onClick(View v) {
		((TabActivity)getParent()).getTabHost().setCurrentTab(this.getOrderForTab(7));	// Open events

		if(events != null) {
			if(pager.getCurrentItem() < events.size()) {
				DBEvent e = events.get(pager.getCurrentItem());
				Intent i = new Intent(this, LocationDetailView.class);
				i.putExtra("event_id", e.id);
				startActivity(i);
			}
		}
	}
	
	/**
	 * Maps a logical tab number to its index in the host's tab order.
	 */
	private int getOrderForTab(int tab) {
		return ((LocatorTabHost)this.getParent()).getOrderForTab(tab);
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}
	
}
