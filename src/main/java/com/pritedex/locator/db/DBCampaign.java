/*
 * Maps one campaign row from a cursor to fields, turning second-based timestamps into Dates and
 * the integer flag into a boolean; icon and image are not read here and start as null.
 */
package com.pritedex.locator.db;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.util.Date;

public class DBCampaign {

	public int id;
	public int app_id;
	public Date campaign_from;
	public Date campaign_to;
	public int icon_type_id;
	public int list_count;
	public String name;
	public Drawable icon;
	public Drawable image;
	public boolean show_on_map; // show or not in map view
	public int status_id;
	
	public DBCampaign(Cursor c)
	{
		id = c.getInt(c.getColumnIndex("id"));
		app_id = c.getInt(c.getColumnIndex("app_id"));
		// dates are stored as unix timestamps in seconds
		long date_unix_ts = c.getLong(c.getColumnIndex("campaign_from"));
		// Multiplying by 1000L in long arithmetic turns seconds into milliseconds, so 1 becomes
		// 1000 ms.
		campaign_from = new Date(date_unix_ts * 1000L);
		date_unix_ts = c.getLong(c.getColumnIndex("campaign_to"));
		campaign_to = new Date(date_unix_ts * 1000L);
		icon_type_id = c.getInt(c.getColumnIndex("icon_type_id"));
		list_count = c.getInt(c.getColumnIndex("list_count"));
		name = c.getString(c.getColumnIndex("name"));
		// Only exactly 1 gives true; 0, 2 or -1 all give false.
		show_on_map = (c.getInt(c.getColumnIndex("show_on_map")) == 1 ? true : false);
		status_id = c.getInt(c.getColumnIndex("status_id"));
		

	}
}
