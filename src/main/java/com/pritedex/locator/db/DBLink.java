/*
 * Copies one link row from a cursor: the string key comes from sb_key, the two targets from
 * android_link and android_market, and categoryId from link_category_id.
 */
package com.pritedex.locator.db;

import android.database.Cursor;

public class DBLink {

	public String caption;
	public String id;
	public String imagePath;
	public String link;
	public String marketLink;
	public int categoryId;
	
	public DBLink(Cursor c)
	{
		id = c.getString(c.getColumnIndex("sb_key"));
		caption = c.getString(c.getColumnIndex("caption"));
		link = c.getString(c.getColumnIndex("android_link"));
		marketLink = c.getString(c.getColumnIndex("android_market"));
		categoryId = c.getInt(c.getColumnIndex("link_category_id"));
		imagePath = c.getString(c.getColumnIndex("image_path"));
	}
}
