package com.pritedex.locator.db;

import android.database.Cursor;

/**
 * A row of link_category: the header the links list shows above its links.
 */
public class DBLinkCategory {

	public int id;
	public String name;

	public DBLinkCategory(Cursor c)
	{
		id = c.getInt(c.getColumnIndex("id"));
		name = c.getString(c.getColumnIndex("name"));
	}
}
