package com.pritedex.locator.db;

import android.graphics.drawable.Drawable;

public class DBLocationTheme {

	public int id;
	
	// name of campaign, or name of category. 
	public String caption;
	
	public Drawable icon;
	
	public Drawable picture;
	
	public DBLocationTheme(){
		
	}
	
	// theme built from a campaign; id -1 marks it as not a category
	public DBLocationTheme(DBCampaign currentCampaign) {
		id = -1;
		caption = currentCampaign.name;
		icon = currentCampaign.icon;
	}
}
