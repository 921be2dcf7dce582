/*
 * Holds one clip's url, date text, description, thumbnail path and title, all as strings set by
 * the constructor.
 */
package com.pritedex.locator.db;

public class DBYouTubeClip {
	public String clipUrl;
	public String date;
	public String descriptionText;
	public String thumbnailPath;
	public String title;
	
	public DBYouTubeClip(String clipUrl, String date, String description, String thumbnailPath, String title)
	{
		this.clipUrl = clipUrl;
		this.date = date;
		this.descriptionText = description;
		this.thumbnailPath = thumbnailPath;
		this.title = title;
	}
}
