/*
 * Holds one thing to share, either text or a file, with optional separate text for Twitter,
 * Facebook and email. Each per-service getter falls back to the general text when its own field is
 * null, so callers may set only the general text.
 */
package com.pritedex.locator.sharetools;

import java.io.File;

/**
 * Describes things we might share and how to share it to
 * different services.
 *
 */
public class ShareItem {
	/**
	 * The email share attaches the file only for FILE items.
	 */
	public enum Type {
		TEXT,
		FILE
	}
	
	private Type type;
	private String title;
	private String text;
	private File file;
	private String twitter_text;
	private String email_text;
	private String facebook_text;
	
	/**
	 * Package-private, so code outside this package builds items through ShareItemFactory.
	 */
	ShareItem() {}
	public void setType(Type t)
	{
		type = t;
	}
	public Type getType()
	{
		return type;
	}
	public void setTitle(String t)
	{
		title = t;
	}
	public String getTitle()
	{
		return title;
	}
	public void setText(String t)
	{
		text = t;
	}
	public String getText()
	{
		return text;
	}
	public String getTwitterText()
	{
		// With twitter_text null and text "Hi", this returns "Hi".
		return (twitter_text != null) ? twitter_text : text;
	}
	public void setFacebookText(String s)
	{
		facebook_text = s;
	}
	public void setTwitterText(String s)
	{
		twitter_text = s;
	}
	public void setEmailtext(String s)
	{
		email_text = s;
	}
	public void setFile(File f)
	{
		file = f;
	}
	public File getfile()
	{
		return file;
	}
	public String getFacebookText()
	{
		return (facebook_text != null) ? facebook_text : text;
	}
	public String getEmailText()
	{
		return (email_text != null) ? email_text : text;		
	}
}
