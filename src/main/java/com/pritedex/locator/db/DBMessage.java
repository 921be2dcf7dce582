/*
 * Holds a message with a raw long date, which getDateAsString shows without formatting.
 */
package com.pritedex.locator.db;

public class DBMessage {

	public long date;
	public String message;

	public String getDateAsString() {
		return Long.toString(date);
	}
}
