package com.pritedex.locator.link;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBLink;
import com.pritedex.locator.db.DBLinkCategory;
import com.galtenia.utils.GalteNiaProperties;

import java.util.ArrayList;

/**
 * The links tab: each category's name above its links. A tap on a link with a market address
 * opens it; any other link is shown on the link page (link_detail_view) until back is pressed.
 */
public class LinkListView extends Activity implements AdapterView.OnItemClickListener {

	ArrayList<Object> rows;
	String base;
	View listView;
	DBLink shownLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = View.inflate(this, R.layout.link_list_view, null);
		setContentView(listView);
		// Media paths in the content are relative to the app data dir.
		base = GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir();

		String bg_path = ((AppStatics)getApplication()).getDb().getLinklistBackgroundImagePath();
		if (bg_path != null) {
			Drawable d = Drawable.createFromPath(base + bg_path);
			if (d != null)
				findViewById(R.id.linklist_layout).setBackgroundDrawable(d);
		}

		// Categories (DBLinkCategory) and their links (DBLink) in one list.
		rows = ((AppStatics)getApplication()).getDb().getLinksWithCategories();
		ListView l = (ListView) findViewById(R.id.linklist_listview);
		l.setAdapter(new LinkListAdapter());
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the link page returns to the list.
		if (keyCode == KeyEvent.KEYCODE_BACK && shownLink != null) {
			shownLink = null;
			setContentView(listView);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
			((AppStatics)getApplication()).delaySplash(this);
		return super.onKeyDown(keyCode, event);
	}

	private class LinkListAdapter extends BaseAdapter {

		public int getCount() {
			return rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount() {
			return 2;
		}

		public int getItemViewType(int position) {
			return rows.get(position) instanceof DBLinkCategory ? 0 : 1;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		// A category row is a header: it can't be tapped.
		public boolean isEnabled(int position) {
			return rows.get(position) instanceof DBLink;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			if (row instanceof DBLinkCategory) {
				// The category row is a single TextView.
				if (convertView == null)
					convertView = View.inflate(parent.getContext(), R.layout.link_list_view_category_item, null);
				((TextView)convertView).setText(((DBLinkCategory)row).name);
				return convertView;
			}
			if (convertView == null)
				convertView = View.inflate(parent.getContext(), R.layout.link_list_view_link_item, null);
			DBLink link = (DBLink)row;
			((TextView)convertView.findViewById(R.id.linkitem_caption)).setText(link.caption);
			// A link without a readable image shows none.
			((ImageView)convertView.findViewById(R.id.linkitem_image)).setImageDrawable(link.imagePath == null ? null : Drawable.createFromPath(base + link.imagePath));
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DBLink link = (DBLink)rows.get(position);
		if (link.marketLink != null && link.marketLink.length() > 0) {
			((AppStatics)getApplication()).delaySplash(this);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.marketLink)));
		} else {
			showLink(link);
		}
	}

	/**
	 * Shows the link page: the link's caption under its category's name, and the link in the web
	 * view; an android_link that is no web address is shown as HTML text.
	 */
	private void showLink(DBLink link) {
		shownLink = link;
		setContentView(R.layout.link_detail_view);
		DBLinkCategory category = ((AppStatics)getApplication()).getDb().getLinkCategoryForId(link.categoryId);
		((TextView)findViewById(R.id.linkdetail_title)).setText(category != null ? category.name + ": " + link.caption : link.caption);
		WebView web = (WebView)findViewById(R.id.linkdetail_web);
		if (link.link.startsWith("http://") || link.link.startsWith("https://"))
			web.loadUrl(link.link);
		else
			web.loadDataWithBaseURL(null, link.link, "text/html", "utf-8", null);
	}
}
