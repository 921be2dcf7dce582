package com.pritedex.locator.db;

/**
 * 
 * id of a location that the user selected as favorite
 *
 */
public class DBFavorite {

	/**
	 * The only field, so it stores no other data about the location.
	 */
	public int location_id;
	
}
