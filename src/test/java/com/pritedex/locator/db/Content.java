package com.pritedex.locator.db;

import org.robolectric.RuntimeEnvironment;

import com.pritedex.locator.AppStatics;

/** Test helper: the app object, and SQL run on its content database. */
public final class Content {

	private Content() {
	}

	public static AppStatics app() {
		return (AppStatics) RuntimeEnvironment.getApplication();
	}

	public static void sql(String... statements) {
		DBHandler handler = app().getDb();
		handler.tryGetWritableDatabase();
		for (String s : statements) {
			handler.db.execSQL(s);
		}
	}
}
