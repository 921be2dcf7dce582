/*
 * Builds ready-made ShareItem objects, since the item's constructor is package-private. The
 * overloads differ only in which fields they fill: text overloads leave the file null, file
 * overloads set the FILE type. Overloads taking a TextSource copy its four texts as they are, and
 * the item's getters later backfill any null service text with the default text.
 */
package com.pritedex.locator.sharetools;

import java.io.File;

/**
 * Helper for creating ShareItems 
 *
 */
public class ShareItemFactory {
	public static ShareItem shareText(String title, String text)
	{
		ShareItem item = new ShareItem();
		item.setType(ShareItem.Type.TEXT);
		item.setTitle(title);
		item.setText(text);
		return item;
	}
	public static ShareItem shareText(String title, TextSource s)
	{
		ShareItem item = new ShareItem();
		item.setType(ShareItem.Type.TEXT);
		item.setTitle(title);
		// Each TextSource method is called once here; a null source throws NullPointerException.
		item.setText(s.DefaultText());
		item.setFacebookText(s.FacebookText());
		item.setTwitterText(s.TwitterText());
		item.setEmailtext(s.EmailText());
		return item;
	}
	/**
	 * The title stays null, so the email share adds no subject line.
	 */
	public static ShareItem shareText(String text)
	{
		ShareItem item = new ShareItem();
		item.setType(ShareItem.Type.TEXT);
		item.setText(text);
		return item;		
	}
	/**
	 * The email text doubles as the default text, so a null Facebook or Twitter argument makes
	 * that service fall back to the email text.
	 */
	public static ShareItem shareText(String title, String emailtext,
			String Facebook, String Twitter)
	{
		ShareItem item = new ShareItem();
		item.setType(ShareItem.Type.TEXT);
		item.setTitle(title);
		item.setText(emailtext);
		item.setFacebookText(Facebook);
		item.setTwitterText(Twitter);
		item.setEmailtext(emailtext);
		return item;
	}
	/**
	 * Text stays null here, so every service text getter returns null unless text is set later.
	 */
	public static ShareItem shareFile(String caption, File track)
	{
		ShareItem item = new ShareItem();
		item.setType(ShareItem.Type.FILE);
		item.setTitle(caption);
		item.setFile(track);
		return item;
	}
	public static ShareItem shareFile(String caption, File track, String text)
	{
		ShareItem item = new ShareItem();
		item.setType(ShareItem.Type.FILE);
		item.setTitle(caption);
		item.setFile(track);
		item.setText(text);		
		return item;
	}
	/**
	 * Same as the TextSource text overload, but typed FILE and with the picture attached.
	 */
	public static ShareItem shareFile(String caption, File pic, TextSource s)
	{
		ShareItem item = new ShareItem();
		item.setType(ShareItem.Type.FILE);
		item.setTitle(caption);
		item.setText(s.DefaultText());
		item.setFacebookText(s.FacebookText());
		item.setTwitterText(s.TwitterText());
		item.setEmailtext(s.EmailText());
		item.setFile(pic);
		return item;		
	}
}
