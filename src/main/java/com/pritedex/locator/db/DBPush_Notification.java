/*
 * Copies one notification row from a cursor into four public fields.
 */
package com.pritedex.locator.db;

import android.database.Cursor;

public class DBPush_Notification {

	public int id;
	public String title;
	public String push_message;
	public String start_time;
	
	public DBPush_Notification(Cursor c) {
		id = c.getInt(c.getColumnIndex("id"));
		title = c.getString(c.getColumnIndex("title"));
		push_message = c.getString(c.getColumnIndex("push_message"));
		// start_time is kept as the raw column string, unlike the timestamps that other rows
		// convert to Date.
		start_time = c.getString(c.getColumnIndex("start_time"));
	}
	
}
