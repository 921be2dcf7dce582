/*
 * Plain holder for one comment, which CommentView lists with its author, date and text.
 */
package com.pritedex.locator.db;

import java.util.Date;

public class DBComment {

	public String author;
	public String comment;
	public Date created_date;
	public int id;
}
