/*
 * Lists the push notifications the database returns, each showing its title, start time and
 * message text, over an optional background image from the app data dir. The screen is set up once
 * with an empty adapter. Each onResume replaces the messages field with a fresh read and notifies
 * the adapter, which always reads that field, so coming back to the tab shows new rows. Rows have
 * no tap action; onRestart and onDestroy only report to AppStatics for its splash logic.
 */
package com.pritedex.locator;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritedex.locator.db.DBPush_Notification;
import com.galtenia.utils.GalteNiaProperties;

import java.util.ArrayList;

/**
 * The messages tab: the push notifications, newest first.
 */
public class MessageList extends Activity {

	MessageListAdapter adapter;
	/**
	 * Empty until the first onResume, so the adapter's first count is 0.
	 */
	ArrayList<DBPush_Notification> messages = new ArrayList<DBPush_Notification>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View cView = View.inflate(this, R.layout.messages_list_view, null);
		setContentView(cView);

		String bg_path = ((AppStatics)getApplication()).getDb().getNotificationBackgroundImagePath();
		if (bg_path != null) {
			Drawable d = Drawable.createFromPath(GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir() + bg_path);
			if (d != null)
				cView.setBackgroundDrawable(d);
		}

		ListView l = (ListView) findViewById(R.id.messages_list_view);
		adapter = new MessageListAdapter();
		l.setAdapter(adapter);
	}

	protected void onResume() {
		super.onResume();
		// Read again on every resume: the content's push_notification rows, with those a sync has
		// brought since (a pushed message is listed once a sync after it has run).
		messages = ((AppStatics)getApplication()).getDb().getPushNotification();
		// Needed after the field is replaced: the list counts and draws the new rows only once
		// notified.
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

	private class MessageListAdapter extends BaseAdapter {

		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			return messages.get(position);
		}

		public long getItemId(int position) {
			// The notification's own id, not its position in the list.
			return messages.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row keeps its old texts until the three views below are set again.
				convertView = View.inflate(parent.getContext(), R.layout.messages_list_item, null);
			}
			DBPush_Notification m = messages.get(position);
			((TextView)convertView.findViewById(R.id.message_item_title)).setText(m.title);
			((TextView)convertView.findViewById(R.id.message_item_date)).setText(m.start_time);
			((TextView)convertView.findViewById(R.id.message_item_text)).setText(m.push_message);
			return convertView;
		}
	}
}
