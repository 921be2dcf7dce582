// Part of the small working replacement of the GalteNia sync SDK (not served from a package
// registry): the user that the server URLs name. It is kept in the internal DB's _user table and
// got once from the server's login URL.
package com.galtenia.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GalteNiaUser {

	private static GalteNiaUser instance;
	private String username;

	public static synchronized GalteNiaUser getInstance() {
		if (instance == null) {
			instance = new GalteNiaUser();
		}
		return instance;
	}

	/** The stored user, else the one the server's login hands out, stored; null while offline. */
	public synchronized String getUsername() {
		if (username != null) {
			return username;
		}
		GalteNiaProperties p = GalteNiaProperties.getInstance();
		new File(p.getGalteniaDbPath()).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(p.getGalteniaInternalDbName(), null);
		try {
			db.execSQL(GalteNiaProperties.TABLE_INTERNAL_USER);
			Cursor c = db.rawQuery("SELECT username FROM _user", null);
			if (c.moveToFirst()) {
				username = c.getString(0);
			}
			c.close();
			if (username == null) {
				username = login(p.getUrlLogin());
				db.execSQL("INSERT INTO _user (username) VALUES (?)", new Object[] { username });
			}
		} catch (Exception e) {
			username = null;
		} finally {
			db.close();
		}
		return username;
	}

	private static String login(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
		try {
			return in.readLine().trim();
		} finally {
			in.close();
			con.disconnect();
		}
	}
}
