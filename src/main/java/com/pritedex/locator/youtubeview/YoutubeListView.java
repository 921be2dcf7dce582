/*
 * An activity that lists the clips from the app database, each with its thumbnail, title and date.
 * A tap starts an ACTION_VIEW intent for the clip's URL. onCreate fills base and clips before it
 * sets the inner adapter, and the adapter and the tap handler then read both by list position.
 * onRestart, onDestroy and a tap call the application's showSplash or delaySplash.
 */
package com.pritedex.locator.youtubeview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBYouTubeClip;
import com.galtenia.utils.GalteNiaProperties;

import java.util.ArrayList;

/**
 * The videos tab: the YouTube clips with thumbnail, title and date. A tap opens the clip's URL.
 */
public class YoutubeListView extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Loaded once in onCreate and never reloaded, so the list shows the clips as they were when
	 * the activity was created.
	 */
	ArrayList<DBYouTubeClip> clips;
	/**
	 * Set in onCreate before the adapter exists, then put directly in front of the background and
	 * thumbnail paths.
	 */
	String base;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View cView = View.inflate(this, R.layout.youtube, null);
		setContentView(cView);
		// Media paths in the content are relative to the app data dir.
		base = GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir();

		String bg_path = ((AppStatics)getApplication()).getDb().getYoutubeBackgroundImagePath();
		if (bg_path != null) {
			Drawable d = Drawable.createFromPath(base + bg_path);
			// createFromPath gives null for a file it cannot read or decode, and then the layout
			// keeps its own background.
			if (d != null)
				cView.setBackgroundDrawable(d);
		}

		clips = ((AppStatics)getApplication()).getDb().getYoutubeClips();
		ListView l = (ListView) findViewById(R.id.YouTubeList);
		l.setAdapter(new YoutubeListAdapter());
		l.setOnItemClickListener(this);
	}

	public void onRestart() {
		super.onRestart();
		((AppStatics)getApplication()).showSplash(this);
	}

	public void onDestroy() {
		super.onDestroy();
		((AppStatics)getApplication()).delaySplash(this);
	}

	private class YoutubeListAdapter extends BaseAdapter {

		public int getCount() {
			return clips.size();
		}

		public Object getItem(int position) {
			return clips.get(position);
		}

		public long getItemId(int position) {
			// The row position serves as the id, which is all onItemClick needs.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// There is only one row layout, so a recycled view is reused as it is and refilled
				// below.
				convertView = View.inflate(parent.getContext(), R.layout.youtube_item, null);
			}
			DBYouTubeClip clip = clips.get(position);
			// A missing or undecodable thumbnail leaves the image empty.
			((ImageView)convertView.findViewById(R.id.YouTubeThumbnail)).setImageDrawable(Drawable.createFromPath(base + clip.thumbnailPath));
			((TextView)convertView.findViewById(R.id.YouTubeTitle)).setText(clip.title);
			((TextView)convertView.findViewById(R.id.YouTubeDate)).setText(clip.date);
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((AppStatics)getApplication()).delaySplash(this);
		// delaySplash is called before leaving for the viewer, just as onDestroy and a back press
		// do.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clips.get(position).clipUrl)));
	}
}
