/*
 * Wraps the app's single SQLite database file. It opens the file read-only or read-write as
 * needed, brings the schema up to date, and turns query rows into DB* model objects, translated
 * text and Drawables loaded from files under the app data directory. Callers must call open()
 * first. Each write method switches to a read-write connection through tryGetWritableDatabase and
 * then reopens read-only, so the shared db field is replaced often. Schema work goes through
 * validateStructure. Personal data (favorites, own tracks and own locations) can be read from
 * another database file and written back.
 */
package com.pritedex.locator.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.FavoriteListViewContent;
import com.pritedex.locator.R;
import com.galtenia.utils.GalteNiaProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

/*
 * This class connects to the sqlite database that contains all the 
 * information that is necessary for the app. It contains methods for 
 * acquiring the information. 
 */
public class DBHandler {

	/**
	 * Supplies string resources (the app name, push_max), shared preferences, the package manager
	 * and the AppStatics application object. Several queries consult AppStatics for the app-in-app
	 * filter and the last known location.
	 */
	private Context context;
	
	/**
	 * Data directory prefix. Stored relative file names (event icons, splash files, campaign
	 * images and logos) are appended to it with no separator added, so the separator has to be
	 * part of either APP_DIR or the stored name.
	 */
	public String APP_DIR;
	private String DB_DIR;
	/**
	 * Full path of the database file. openDatabase opens this path every time, and DB_DIR is the
	 * directory that createDatabase makes before creating an empty file here.
	 */
	private String DB_PATH;
	/**
	 * Static, yet reassigned by every constructor call. The getMyOld* readers and getOldFavorites
	 * open the file at this path under external storage, separately from db.
	 */
	private static String OLD_PATH;
	/**
	 * Holds the same value as APP_DIR and serves as the prefix for location, theme, waypoint-icon
	 * and GPX file paths.
	 */
	private String base;
	public static final String TAG = DBHandler.class.getName();
	/**
	 * The one shared connection, null while closed. Most methods use it without a null check, so
	 * open() or openReadOnly() must have succeeded first. Write methods swap it for a read-write
	 * connection and back, so a reference taken earlier may already be closed.
	 */
	SQLiteDatabase db;
	/**
	 * Holds the OLD_PATH connection only while one of the old-data readers runs; each of them
	 * closes it in its finally block.
	 */
	SQLiteDatabase oldDatabase;

	// constructor
	public DBHandler(Context context) {
		// Only stores paths; no database is opened until open() or openReadOnly() is called.
		this.context = context;
		APP_DIR = GalteNiaProperties.getSharedInstance(context).getAppDataDir();
		DB_DIR = GalteNiaProperties.getSharedInstance(context).getAppDbDir();
		DB_PATH = GalteNiaProperties.getSharedInstance(context).getAppDbPath();
		// Built from the external storage root, a fixed folder chain and the galtenia_appname
		// string, ending in skybox.sqlite.
		OLD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/galtenia/data/"+context.getString(R.string.galtenia_appname)+"/databases/skybox.sqlite";
		
		base = APP_DIR;
	}

	// Open the database connection.
	public void open() throws Exception {
		// Opens DB_PATH read-write, first creating an empty file there when none exists.
		openDatabase(false);
	}

	// Close the database connection.
	public void close() {
		// Afterwards db is null, so isOpen() reports false and the query methods must not be
		// called until the database is reopened.
		closeDatabase();
	}
	
	/**
	 * Reports false both when no connection was ever opened and after closeDatabase has set db to
	 * null.
	 */
	public boolean isOpen(){
		if(db == null)
			return false;
		else{
			return db.isOpen();
		}
	}

	/**
	 * Makes db a read-write connection. A read-only one is closed and reopened, a missing one is
	 * opened, and an already writable one is kept. Open failures are only printed, which leaves db
	 * null. Write methods call this first and openReadOnly afterwards.
	 */
	public void tryGetWritableDatabase() {

		if (db != null && db.isReadOnly()) {
			closeDatabase();
			try {
				openDatabase(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Also reached after a failed reopen above (which leaves db null), so a second read-write
		// open is attempted.
		if (db == null) {
			try {
				openDatabase(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every open goes through here, so the file exists before SQLiteDatabase.openDatabase is
	 * called. The previous connection is closed first so that db holds only one handle.
	 */
	private void openDatabase(boolean readOnly) throws Exception {
		File dbfile = new File(DB_PATH);

		// The open flags below carry no create flag, so on a first run an empty file is made here.
		// Its tables come later from validateStructure.
		if (!dbfile.exists()) {
			createDatabase(dbfile);
		} // end if

		if (db != null) {
			closeDatabase();
		}

		if (readOnly) {
			// NO_LOCALIZED_COLLATORS opens without the locale collator, so the file does not need
			// the android_metadata table.
			db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} else {
			db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
	}

	// Close the db object
	private void closeDatabase() {
		// Does nothing when db is already null, so repeated calls are harmless. Setting db to null
		// is what isOpen and tryGetWritableDatabase test.
		if (db != null) {
			db.close();
			db = null;
		}
	}

	// Create the database file
	private boolean createDatabase(File dbFile) {
		// Returns true only when the empty file was created. A missing DB_DIR chain is created
		// first. A failure in either step is logged and returns false. openDatabase does not look
		// at the result.
		boolean result = false;
		
		try {
			File dir = new File(DB_DIR);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Log.d(TAG, "Database cannot be created");
					return result;
				}
				boolean created = dbFile.createNewFile();
				if (!created) {
					Log.d(TAG, "Database cannot be created");
					return result;
				}
			} else {
				boolean created = dbFile.createNewFile();
				if (!created) {
					Log.d(TAG, "Database cannot be created");
					return result;
				}
			}
			result = true;
		} catch (IOException e) {
			Log.d(TAG, "Database cannot be created");
		} catch (SQLiteException e) {
			Log.d(TAG, "Database cannot be opened: " + e);
		}
		return result;
	}
	
	/**
	 * Needs an open read-write db, since both paths run DDL through execSQL. After a version
	 * change (including the first run, when no version was stored), carefulValidation adds missing
	 * tables and columns. Otherwise each table is only created when absent.
	 */
	public void validateStructure() throws Exception{
		// hasInstalledOldVersion also stores the current version, so this branch is taken once per
		// version change.
		if(hasInstalledOldVersion()){
			carefulValidation();
		}else{
			// CREATE TABLE IF NOT EXISTS leaves existing tables and their data untouched; this
			// path does not compare the columns of existing tables.
			db.execSQL("CREATE TABLE IF NOT EXISTS location(id TEXT, caption TEXT, featured_location TEXT, longitude TEXT, latitude TEXT, sub_heading TEXT, pub_date TEXT, desc TEXT, bus_stop TEXT, web_view TEXT, favorite TEXT, app_id TEXT, status_id TEXT, sb_key TEXT, sb_timestamp TEXT, PRIMARY KEY(id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS location_image (id TEXT, location TEXT, source TEXT, sb_key TEXT, sb_timestamp TEXT, PRIMARY KEY(id))");
	
			db.execSQL("CREATE TABLE IF NOT EXISTS comment (author TEXT, comment TEXT, created_date TEXT, id TEXT, location TEXT, published TEXT, sb_key TEXT, sb_timestamp TEXT, PRIMARY KEY(id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS location_theme (caption TEXT, icon TEXT, id TEXT, picture TEXT, sb_key TEXT, sb_timestamp TEXT, theme_description TEXT , PRIMARY KEY (id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS setting (id TEXT, sb_key TEXT, sb_timestamp TEXT, setting TEXT, value TEXT, PRIMARY KEY (id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS theme_location (id TEXT, location_id TEXT, sb_key TEXT, sb_timestamp TEXT, theme_id TEXT, PRIMARY KEY (id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS waypoint (color TEXT, desc TEXT, gpx TEXT, header TEXT,  id TEXT, latitude TEXT, location_id TEXT, longitude TEXT, sb_key TEXT, sb_timestamp TEXT, waypoint_type_id TEXT, PRIMARY KEY (id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS Waypoint_type (caption TEXT, icon TEXT, id TEXT, sb_key TEXT, sb_timestamp TEXT, PRIMARY KEY (id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS translations (translation_item TEXT, language_id TEXT, sb_key TEXT, sb_timestamp TEXT, contents TEXT, PRIMARY KEY (translation_item, language_id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS youtube (clip_url TEXT, date TEXT, description_text TEXT, feed_name TEXT, sb_key TEXT PRIMARY KEY, sb_timestamp TEXT, thumbnail_path TEXT, title TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS link_category (id INTEGER, name TEXT, sb_key TEXT PRIMARY KEY, sb_timestamp TEXT, type TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS link (id INTEGER, caption TEXT, android_link TEXT, android_market TEXT, iphone_link TEXT, iphone_store TEXT, link_category_id INTEGER, image_path TEXT, sb_key TEXT PRIMARY KEY, sb_timestamp TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS splash (id TEXT, file_name TEXT, from_time INTEGER, to_time INTEGER,sb_key TEXT PRIMARY KEY, sb_timestamp TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS push_notification (id TEXT, sb_key TEXT, sb_timestamp TEXT, push_message TEXT, start_time TEXT, status TEXT, title TEXT, PRIMARY KEY (id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS event (id TEXT, sb_key TEXT, sb_timestamp TEXT, caption TEXT, longitude TEXT, latitude TEXT, sub_heading TEXT, pub_date TEXT, desc TEXT, event_from TEXT, event_to TEXT, active_from TEXT, active_to TEXT, icon TEXT, location_id TEXT, PRIMARY KEY(id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS event_image (id TEXT, sb_key TEXT, sb_timestamp TEXT, location_id TEXT, source TEXT, PRIMARY KEY(id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS address (id TEXT, sb_key TEXT, sb_timestamp TEXT, campaign_id TEXT, city TEXT, code TEXT, latitude TEXT, longitude TEXT, street TEXT, PRIMARY KEY(id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS app (id TEXT, sb_key TEXT, sb_timestamp TEXT, center_lat TEXT, center_long TEXT, lat1 TEXT, lat2 TEXT, long1 TEXT, long2 TEXT, name TEXT, splash_id TEXT, timeout TEXT, visible_time TEXT, zoom TEXT, PRIMARY KEY(id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS campaign (id TEXT, sb_key TEXT, sb_timestamp TEXT, app_id TEXT, campaign_from TEXT, campaign_to TEXT, icon TEXT, icon_type_id TEXT, list_count TEXT, name TEXT, show_on_map TEXT, status_id TEXT, PRIMARY KEY(id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS campaign_image (id TEXT, sb_key TEXT, sb_timestamp TEXT, campaign_id TEXT, device TEXT, source TEXT, PRIMARY KEY(id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS campaign_logo (id TEXT, sb_key TEXT, sb_timestamp TEXT, campaign_id TEXT, format TEXT, source TEXT, PRIMARY KEY(id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS status (id TEXT, sb_key TEXT, sb_timestamp TEXT, name TEXT, PRIMARY KEY(id))");
			
			// Unlike the tables above, these four have no sb_key or sb_timestamp columns.
			// My_tracks and my_locations number their rows with AUTOINCREMENT ids.
			db.execSQL("CREATE TABLE IF NOT EXISTS My_comments (author TEXT, comment TEXT, created_date  TEXT, location TEXT, published TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS favorites (location_id TEXT, PRIMARY KEY (location_id))");
			db.execSQL("CREATE TABLE IF NOT EXISTS My_tracks (id INTEGER PRIMARY KEY AUTOINCREMENT, caption TEXT, endLat TEXT, endLong TEXT, gpx TEXT, startLat TEXT, startLong TEXT, timeTaken TEXT, length TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS my_locations (id INTEGER PRIMARY KEY AUTOINCREMENT, caption TEXT, latitude TEXT, longitude TEXT)");
			// Runs last because it alters the location table created above.
			addUpplandColumns();
		}
	}
	
	/**
	 * Adds event_from, event_to and is_event to location, only when the app name is uppland2.
	 * fixEvents reads is_event to find locations that are events.
	 */
	private void addUpplandColumns() {
		if(context.getString(R.string.galtenia_appname).equalsIgnoreCase("uppland2")){
			Cursor c = null;
			
			try{
				// Selecting a missing column makes rawQuery throw, so on a table without these
				// columns the catch block runs the ALTERs. When the query succeeds, the columns
				// already exist and the count check does not trigger.
				c = db.rawQuery("Select event_from from location", null);
				if(c.getColumnCount() == 0){
					db.execSQL("ALTER TABLE location ADD COLUMN event_from TEXT");
					db.execSQL("ALTER TABLE location ADD COLUMN event_to TEXT");
					db.execSQL("ALTER TABLE location ADD COLUMN is_event TEXT");
				}
			} catch(Exception e){
				db.execSQL("ALTER TABLE location ADD COLUMN event_from TEXT");
				db.execSQL("ALTER TABLE location ADD COLUMN event_to TEXT");
				db.execSQL("ALTER TABLE location ADD COLUMN is_event TEXT");
			} finally{
				if(c != null)
					c.close();
			}
		}
	}
	
	/**
	 * Hold personal rows that savePersonalData read from another database file until
	 * addSavedPersonalData writes them into db. They stay null until savePersonalData runs.
	 */
	private ArrayList<DBMyLocation> my_locationsArray = null;
	private ArrayList<DBMyTrack> my_tracksArray = null;
	private ArrayList<DBFavorite> my_favoritesArray = null;
	
	Cursor my_locationsCursor = null;

	/**
	 * Call after savePersonalData, once the database at DB_PATH has its tables. Each saved row
	 * goes through the normal save methods, which open read-write and reopen read-only once per
	 * row.
	 */
	public void addSavedPersonalData() {
		if (my_locationsArray != null) {
			for (DBMyLocation my_loc : my_locationsArray) {
				// saveMyLocation and saveTrack do not insert the old id, so restored rows get new
				// AUTOINCREMENT ids.
				saveMyLocation(my_loc);
			}
		}
		if (my_tracksArray != null) {
			for (DBMyTrack my_track : my_tracksArray) {
				saveTrack(my_track);
			}
		}
		if (my_favoritesArray != null) {
			for (DBFavorite fav : my_favoritesArray) {
				// getLocationWithId returns null for an id missing from the current location table
				// or filtered out by app-in-app. setFavorite then throws inside its own try and
				// prints, and that favorite is not restored.
				setFavorite(getLocationWithId(fav.location_id), true);
			}
		}
	}
	
	/**
	 * Reads personal data from the database file at path into the fields above. The order is:
	 * close the current connection, open path read-only, read my_locations, My_tracks and
	 * favorites, then return to DB_PATH. A failed open at path is only printed.
	 */
	public void savePersonalData(String path) {
		closeDatabase();
		try {
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e) {
			e.printStackTrace();
		}
 
		my_locationsArray = getMyLocations();
		my_tracksArray = getMyTracks();
		my_favoritesArray = getFavorites();
		
		closeDatabase();
		try {
			// Returns to the main file read-only; later writes switch to read-write through
			// tryGetWritableDatabase.
			openDatabase(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Compares the version stored in the ver preferences with the app's versionName parsed as a
	 * float, stores the new value, and returns true when they differ. Example: with nothing stored
	 * the old value is -1; versionName 2.1 parses to 2.1, differs, is stored, and true is
	 * returned. The next launch reads 2.1 and returns false. If the package lookup fails, false is
	 * returned and nothing is stored.
	 */
	private boolean hasInstalledOldVersion() {
		boolean result = false;
		SharedPreferences prefs = context.getSharedPreferences("ver", Context.MODE_PRIVATE);
		float oldVer = prefs.getFloat("ver", -1);
		
		float newVer;
		try {
			String app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			newVer = Float.parseFloat(app_ver);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return result;
		}
		
		if(oldVer != newVer){
			SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putFloat("ver", newVer);
			// commit writes synchronously, so the new version is stored before validation starts.
			prefEdit.commit();
		}
		
		if(oldVer != newVer){
			result = true;
		}
		
		return result;
	}

	/**
	 * Describes every table as parallel arrays of column names and types, where index i of one
	 * belongs to index i of the other. Each pair goes to validateTableWithColumns, which creates
	 * an absent table or adds missing columns while keeping existing columns and rows. Columns
	 * present in the file but not listed here are left in place.
	 */
	private void carefulValidation() {
		String table;
		String[] columns;
		String[] types;
		String[] locationImageColumns;
		String[] locationImageTypes;
		String[] locationThemeColumns;
		String[] locationThemeTypes;
		String[] commentColumns;
		String[] commentTypes;
		String[] settingColumns;
		String[] settingTypes;
		String[] themeLocationColumns;
		String[] themeLocationTypes;
		String[] waypointColumns;
		String[] waypointTypes;
		String[] waypointTypeColumns;
		String[] waypointTypeTypes;
		String[] translationsColumns;
		String[] translationsTypes;
		String[] composite = null;
		String[] youtubeColumns;
		String[] youtubeTypes;
		String[] linkCategoryColumns;
		String[] linkCategoryTypes;
		String[] linkColumns;
		String[] linkTypes;
		String[] splashColumns;
		String[] splashTypes;
		String[] myCommentsColumns;
		String[] myCommentsTypes;
		String[] pushNotificationColumns;
		String[] pushNotificationTypes;
		String[] eventColumns;
		String[] eventTypes;
		String[] eventImageColumns;
		String[] eventImageTypes;
		String[] appColumns;
		String[] appTypes;
		String[] campaignColumns;
		String[] campaignTypes;
		String[] addressColumns;
		String[] addressTypes;
		String[] campaignImageColumns;
		String[] campaignImageTypes;
		String[] campaignLogoColumns;
		String[] campaignLogoTypes;
		String[] statusColumns;
		String[] statusTypes;
		String[] favoritesColumns;
		String[] favoritesTypes;
		String[] myTracksColumns;
		String[] myTracksTypes;
		String[] myLocationsColumns;
		String[] myLocationsTypes;

		table = "location";
		columns = new String[] { "id", "caption", "featured_location",
				"latitude", "longitude", "sub_heading", "pub_date",
				"desc", "bus_stop", "web_view", "favorite", "app_id",
				"status_id", "sb_key", "sb_timestamp" };
		types = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT", "TEXT",
				"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT", "TEXT", "TEXT", "TEXT" };
		// For uppland2 the location list gets the three event columns that addUpplandColumns adds
		// on the other path, so both paths produce the same table.
		if(context.getString(R.string.galtenia_appname).equalsIgnoreCase("uppland2")){
			columns = new String[] { "id", "caption", "featured_location",
					"latitude", "longitude", "sub_heading", "pub_date",
					"desc", "bus_stop", "web_view", "favorite", "app_id",
					"status_id", "sb_key", "sb_timestamp", "event_to", "event_from", "is_event" };
			types = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT", "TEXT",
					"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
					"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };
		}

		validateTableWithColumns(table, columns, types, composite);

		table = "location_image";
		locationImageColumns = new String[] { "id", "location", "source",
				"sb_key", "sb_timestamp" };
		locationImageTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT",
				"TEXT", "TEXT" };
		validateTableWithColumns(table, locationImageColumns,
				locationImageTypes, composite);

		table = "location_theme";
		locationThemeColumns = new String[] { "caption", "icon", "id",
				"picture", "sb_key", "sb_timestamp", "theme_description" };
		locationThemeTypes = new String[] { "TEXT", "TEXT", "TEXT PRIMARY KEY",
				"TEXT", "TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, locationThemeColumns,
				locationThemeTypes, composite);

		table = "comment";
		commentColumns = new String[] { "author", "comment", "created_date",
				"id", "location", "published", "sb_key", "sb_timestamp" };
		commentTypes = new String[] { "TEXT", "TEXT", "TEXT",
				"TEXT PRIMARY KEY", "TEXT", "TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, commentColumns, commentTypes, composite);

		table = "setting";
		settingColumns = new String[] { "id", "sb_key", "sb_timestamp",
				"setting", "value" };
		settingTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT",
				"TEXT", "TEXT" };
		validateTableWithColumns(table, settingColumns, settingTypes, composite);

		table = "theme_location";
		themeLocationColumns = new String[] { "id", "location_id", "sb_key",
				"sb_timestamp", "theme_id" };
		themeLocationTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT",
				"TEXT", "TEXT" };
		validateTableWithColumns(table, themeLocationColumns,
				themeLocationTypes, composite);

		table = "waypoint";
		waypointColumns = new String[] { "color", "desc", "gpx", "header",
				"id", "latitude", "location_id", "longitude", "sb_key",
				"sb_timestamp", "waypoint_type_id" };
		waypointTypes = new String[] { "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT PRIMARY KEY", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT" };
		validateTableWithColumns(table, waypointColumns, waypointTypes,
				composite);

		table = "Waypoint_type";
		waypointTypeColumns = new String[] { "caption", "icon", "id", "sb_key",
				"sb_timestamp" };
		waypointTypeTypes = new String[] { "TEXT", "TEXT", "TEXT PRIMARY KEY",
				"TEXT", "TEXT" };
		validateTableWithColumns(table, waypointTypeColumns,
				waypointTypeTypes, composite);

		table = "translations";
		translationsColumns = new String[] { "translation_item", "language_id",
				"sb_key", "sb_timestamp", "contents" };
		translationsTypes = new String[] { "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT" };
		// Passing the composite key makes createTableWithColumns append PRIMARY
		// KEY(translation_item,language_id). This gives getTranslationForItem at most one row per
		// item and language.
		composite = new String[] { "translation_item", "language_id" };
		validateTableWithColumns(table, translationsColumns, translationsTypes,
				composite);
		// only the translations table has a composite primary key
		composite = null;

		table = "youtube";
		youtubeColumns = new String[] { "clip_url", "date", "description_text",
				"feed_name", "sb_key", "sb_timestamp", "thumbnail_path",
				"title" };
		// youtube and the two link tables are keyed on sb_key rather than id, matching their
		// CREATE statements in validateStructure.
		youtubeTypes = new String[] { "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT PRIMARY KEY", "TEXT", "TEXT" };
		validateTableWithColumns(table, youtubeColumns, youtubeTypes, composite);

		table = "My_comments";
		myCommentsColumns = new String[] { "author", "comment",
				"created_date", "location", "published" };
		myCommentsTypes = new String[] { "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT", "TEXT" };
		validateTableWithColumns(table, myCommentsColumns, myCommentsTypes,
				composite);

		table = "favorites";
		favoritesColumns = new String[] { "location_id" };
		favoritesTypes = new String[] { "TEXT PRIMARY KEY" };
		validateTableWithColumns(table, favoritesColumns, favoritesTypes,
				composite);

		table = "My_tracks";
		myTracksColumns = new String[] { "id", "caption", "endLat", "endLong",
				"gpx", "startLat", "startLong", "timeTaken", "length" };
		// These type strings are written verbatim into CREATE TABLE or ALTER TABLE statements.
		myTracksTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT",
				"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, myTracksColumns, myTracksTypes,
				composite);

		table = "my_locations";
		myLocationsColumns = new String[] { "id", "caption", "latitude",
				"longitude" };
		myLocationsTypes = new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT",
				"TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, myLocationsColumns, myLocationsTypes,
				composite);

		table = "link_category";
		linkCategoryColumns = new String[] { "id", "name", "sb_key",
				"sb_timestamp", "type" };
		linkCategoryTypes = new String[] { "INTEGER", "TEXT", "TEXT PRIMARY KEY",
				"TEXT", "TEXT" };
		validateTableWithColumns(table, linkCategoryColumns, linkCategoryTypes,
				composite);

		table = "link";
		linkColumns = new String[] { "id", "caption", "android_link",
				"android_market", "iphone_link", "iphone_store",
				"link_category_id", "image_path", "sb_key", "sb_timestamp" };
		linkTypes = new String[] { "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT", "INTEGER", "TEXT", "TEXT PRIMARY KEY", "TEXT" };
		validateTableWithColumns(table, linkColumns, linkTypes, composite);

		table = "splash";
		// The column order differs from validateStructure, but pairing is by index, so to_time and
		// from_time both get INTEGER.
		splashColumns = new String[] { "id", "file_name", "to_time",
				"from_time", "sb_key", "sb_timestamp" };
		splashTypes = new String[] { "TEXT", "TEXT", "INTEGER", "INTEGER",
				"TEXT PRIMARY KEY", "TEXT" };
		validateTableWithColumns(table, splashColumns, splashTypes, composite);

		table = "push_notification";
		pushNotificationColumns = new String[] { "id", "sb_key",
				"sb_timestamp", "push_message", "start_time", "status", "title" };
		pushNotificationTypes = new String[] { "TEXT PRIMARY KEY", "TEXT",
				"TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, pushNotificationColumns,
				pushNotificationTypes, composite);

		table = "event";
		eventColumns = new String[] { "id", "sb_key", "sb_timestamp", "caption",
				"longitude", "latitude", "sub_heading", "pub_date", "desc",
				"event_from", "event_to", "active_from", "active_to", "icon",
				"location_id" };
		eventTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT", "TEXT",
				"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, eventColumns, eventTypes, composite);

		table = "event_image";
		eventImageColumns = new String[] { "id", "sb_key", "sb_timestamp",
				"location_id", "source" };
		eventImageTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT",
				"TEXT", "TEXT" };
		validateTableWithColumns(table, eventImageColumns, eventImageTypes,
				composite);

		table = "app";
		appColumns = new String[] { "id", "sb_key", "sb_timestamp",
				"center_lat", "center_long", "lat1", "lat2", "long1", "long2",
				"name", "splash_id", "timeout", "visible_time", "zoom" };
		appTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT", "TEXT",
				"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT", "TEXT" };
		validateTableWithColumns(table, appColumns, appTypes, composite);

		table = "campaign";
		campaignColumns = new String[] { "id", "sb_key", "sb_timestamp",
				"app_id", "campaign_from", "campaign_to", "icon",
				"icon_type_id", "list_count", "name", "show_on_map",
				"status_id" };
		campaignTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT",
				"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
				"TEXT", "TEXT" };
		validateTableWithColumns(table, campaignColumns, campaignTypes,
				composite);

		table = "address";
		addressColumns = new String[] { "id", "sb_key", "sb_timestamp",
				"campaign_id", "city", "code", "latitude", "longitude",
				"street" };
		addressTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT",
				"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, addressColumns, addressTypes, composite);

		table = "campaign_image";
		campaignImageColumns = new String[] { "id", "sb_key", "sb_timestamp",
				"campaign_id", "device", "source" };
		campaignImageTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT",
				"TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, campaignImageColumns,
				campaignImageTypes, composite);

		table = "campaign_logo";
		campaignLogoColumns = new String[] { "id", "sb_key", "sb_timestamp",
				"campaign_id", "format", "source" };
		campaignLogoTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT",
				"TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, campaignLogoColumns, campaignLogoTypes,
				composite);

		table = "status";
		statusColumns = new String[] { "id", "sb_key", "sb_timestamp", "name" };
		statusTypes = new String[] { "TEXT PRIMARY KEY", "TEXT", "TEXT", "TEXT" };
		validateTableWithColumns(table, statusColumns, statusTypes, composite);
	}

	/**
	 * Brings one table up to the listed columns. types may be null or shorter than columns; such
	 * columns get no type entry of their own. primaryKeys is only used when the table has to be
	 * created.
	 */
	private void validateTableWithColumns(String table, String[] columns,
			String[] types, String[] primaryKeys) {
		// A length mismatch is only logged; processing continues.
		if (types != null && types.length != columns.length) {
			Log.w("MIGRATE TABLES", "Number of columns are not matching number of types");
		}

		Cursor c = null;
		try {
			c = db.rawQuery("PRAGMA table_info(" + table + ");", null);
			if (c.getCount() == 0) {
				createTableWithColumns(table, columns, types, primaryKeys);
				return;
			}

			String[] existingColumns = new String[c.getCount()];
			while (c.moveToNext()) {
				// getPosition runs from 0 to count-1 as the cursor advances, so each slot is
				// filled once. Example: a table with id and caption gives {"id", "caption"}.
				existingColumns[c.getPosition()] = c.getString(c.getColumnIndex("name"));
			}

			// Each expected column is compared with the existing names by exact, case-sensitive
			// equals, and one not found is added with the type at the same index. Example:
			// expected {id, caption, icon} against existing {id, caption} adds only icon.
			for (int i = 0; i < columns.length; i++) {
				String newColumn = columns[i];
				for (int k = 0; k < existingColumns.length; k++) {
					if (columns[i].equals(existingColumns[k])) {
						newColumn = null;
						break;
					}
				}
				if (newColumn != null) {
					addColumnToTable(table, newColumn, (types == null || i >= types.length) ? null : types[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			createTableWithColumns(table, columns, types, primaryKeys);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Builds and runs one CREATE statement from the parallel arrays; types needs an entry for
	 * every column. Example: columns {a, b} with types {TEXT PRIMARY KEY, TEXT} and no keys gives
	 * "Create table if not exists t(a TEXT PRIMARY KEY,b TEXT)". With keys {a, b} and types {TEXT,
	 * TEXT} it gives "(a TEXT,b TEXT, PRIMARY KEY(a,b))".
	 */
	private void createTableWithColumns(String table, String[] columns, String[] types, String[] primaryKeys) {
		String sql = "Create table if not exists " + table + "(";
		for (int i = 0; i < columns.length; i++) {
			sql = sql + columns[i] + " " + types[i] + ",";
		}
		if (primaryKeys != null && primaryKeys.length > 0) {
			sql = sql + " PRIMARY KEY(";
			for (int i = 0; i < primaryKeys.length; i++) {
				sql = sql + primaryKeys[i] + ",";
			}
			// Drops the comma after the last key name before closing the key list.
			sql = sql.substring(0, sql.length() - 1);
			sql = sql + ")";
		}
		else{
			// Without a key list, drops the comma after the last column instead.
			sql = sql.substring(0, sql.length() - 1);
		}
		sql = sql + ")";
		try{
			db.execSQL(sql);
		}catch(SQLException sqlE){
			// A failing statement is only printed, so callers cannot tell whether the table was
			// created.
			sqlE.printStackTrace();
		}
	}

	/**
	 * type is appended as given. An SQLException from execSQL is not caught here and reaches the
	 * catch in validateTableWithColumns.
	 */
	private void addColumnToTable(String table, String column, String type) {
		String sql = "Alter table " + table + " add " + column + " " + type;
		db.execSQL(sql);
	}

	/**
	 * Returns notifications ordered by start_time descending, at most push_max rows. push_max is a
	 * string resource placed directly into the LIMIT clause. A failed query gives an empty list.
	 */
	public ArrayList<DBPush_Notification> getPushNotification() {
		ArrayList<DBPush_Notification> allMessages = new ArrayList<DBPush_Notification>();
		Cursor c ;
		try {
			c = db.rawQuery("Select * from push_notification order by start_time desc limit "+context.getString(R.string.push_max), null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return allMessages;
		}
		
		while (c.moveToNext()) {
			allMessages.add(new DBPush_Notification(c));
		}
		
		c.close();
		
		return allMessages;
	}
	
	// / Get all Locations
	public ArrayList<DBLocation> getLocations() {
		// With app-in-app on and a current app chosen, only active rows (status_id 1) of that app
		// are returned. Otherwise every location row is returned, whatever its status.
		if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null ){
			String sql = "SELECT * from location where app_id = '"+((AppStatics)context.getApplicationContext()).currentApp.id+"' and status_id = '1'";
			return getLocations(sql);	
			}
			else{
				String sql = "SELECT * from location";
			return getLocations(sql);
			}

		
	}
	
	/**
	 * Runs only for uppland2. Each location row with is_event 1 is copied into the event table,
	 * with its first location_image source as icon, and then deleted from location. The location
	 * readers call this first so that such rows appear as events, not as locations. It switches to
	 * read-write for the move and ends read-only even when a step failed.
	 */
	private void fixEvents(){
		if(context.getString(R.string.galtenia_appname).equals("uppland2")) { 
			tryGetWritableDatabase();
			Cursor c = null;
			Cursor imgC = null;
			try {
				c = db.rawQuery("Select * from location where is_event = ?", new String[] {String.valueOf(1)});
				while(c.moveToNext()) {
					// Only the first image row is read; its source becomes the event icon when the
					// location has any image.
					imgC = db.rawQuery("Select source from location_image where location=?", new String[] {c.getString(c.getColumnIndex("id"))});
					imgC.moveToFirst();
					ContentValues cv = new ContentValues();
					cv.put("id", c.getString(c.getColumnIndex("id")));
					cv.put("caption", c.getString(c.getColumnIndex("caption")));
					cv.put("longitude", c.getString(c.getColumnIndex("longitude")));
					cv.put("latitude", c.getString(c.getColumnIndex("latitude")));
					cv.put("sub_heading", c.getString(c.getColumnIndex("sub_heading")));
					cv.put("pub_date", c.getString(c.getColumnIndex("pub_date")));
					cv.put("desc", c.getString(c.getColumnIndex("desc")));
					cv.put("event_from", c.getString(c.getColumnIndex("event_from")));
					cv.put("event_to", c.getString(c.getColumnIndex("event_to")));
					cv.put("location_id", c.getString(c.getColumnIndex("id")));
					if(imgC.getCount() > 0)
						cv.put("icon", imgC.getString(imgC.getColumnIndex("source")));

					// The image cursor is closed and nulled on each row, so the finally block only
					// closes one that an exception left open.
					imgC.close();
					imgC = null;
					// The insert comes before the delete, so a row leaves location only after its
					// event copy was attempted. event_from and event_to are copied unchanged.
					db.insert("event", null, cv);
					db.delete("location", "id=?", new String[]{c.getString(c.getColumnIndex("id"))});
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(c != null)
					c.close();
				if(imgC != null)
					imgC.close();
				
				try {
					// Whatever happened above, db is left read-only.
					openReadOnly();
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	// / Get all valid Events
	public ArrayList<DBEvent> getEvents() {
		// event_to, active_from and active_to are compared in seconds: currentTimeMillis 1234567
		// becomes 1234, and an event is kept while its event_to is later than that. uppland2 skips
		// the active-window check.
		long timestamp = System.currentTimeMillis();
		String sql = "";
		if(context.getString(R.string.galtenia_appname).equals("uppland2")){
			sql = "SELECT * from event where event_to > "+timestamp / 1000L+" order by event_from asc";
		}else
			sql = "SELECT * from event where event_to > "+timestamp / 1000L+" and active_to > "+timestamp / 1000L+" and active_from < "+timestamp / 1000L+" order by event_from asc";
		return getEvents(sql);
	}
	
	// / Get upcoming Events (at most seven outside uppland2)
	public ArrayList<DBEvent> getSevenEvents() {
		long timestamp = System.currentTimeMillis();
		String sql = "";
		if(context.getString(R.string.galtenia_appname).equals("uppland2")){
			sql = "SELECT * from event where event_to > "+timestamp / 1000L+" order by event_from asc";
		}else
			sql = "SELECT * from event where event_to > "+timestamp / 1000L+" order by event_from asc limit '7'";
		
		return getEvents(sql);
	}
	
	/**
	 * Same time rules as getEvents, limited to events whose location_id equals the given location
	 * id.
	 */
	public ArrayList<DBEvent> getEventsWithLocationId(int location_id){
		long timestamp = System.currentTimeMillis();
		String sql = "";
		if(context.getString(R.string.galtenia_appname).equals("uppland2")){
			sql = "SELECT * from event where location_id = '"+location_id+"' and event_to > "+timestamp / 1000L+" order by event_from asc";
		}else
			sql ="SELECT * from event where location_id = '"+location_id+"' and event_to > "+timestamp / 1000L+" and active_to > "+timestamp / 1000L+" and active_from < "+timestamp / 1000L+" order by event_from asc";
		return getEvents(sql);
	}
	
	/**
	 * Shared row mapper for the location list queries. fixEvents runs first so that, for uppland2,
	 * location rows that are events have moved to the event table before reading. caption, desc
	 * and sub_heading each pass through getTranslationForItem, which costs one or two extra
	 * queries per field.
	 */
	private ArrayList<DBLocation> getLocations(String sql){
		fixEvents();
		ArrayList<DBLocation> result = new ArrayList<DBLocation>();
		Cursor res;
		try {
			res = db.rawQuery(sql, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBLocation l = new DBLocation(res);

			l.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			l.desc = getTranslationForItem(res.getString(res.getColumnIndex("desc")));
			l.sub_heading = getTranslationForItem(res.getString(res.getColumnIndex("sub_heading")));
			// id is read again as an int after construction, so the returned id is the row's id
			// column.
			l.id = res.getInt(res.getColumnIndex("id"));
			result.add(l);
		}

		res.close();
		return result;
	}
	
	/**
	 * Shared row mapper for the event queries. Like getLocations(sql) it runs fixEvents first,
	 * then translates the text fields, fills in missing coordinates and loads the icon.
	 */
	private ArrayList<DBEvent> getEvents(String sql){
		fixEvents();
		ArrayList<DBEvent> result = new ArrayList<DBEvent>();
		Cursor res;
		try {
			res = db.rawQuery(sql, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBEvent l = new DBEvent(res);

			l.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			// An event stored without coordinates (both exactly 0.0) takes its location's
			// coordinates. If the location is missing or filtered out by app-in-app, the event
			// keeps 0.0, 0.0.
			if(l.latitude == 0.0 && l.longitude == 0.0){
				DBLocation loc = getLocationWithId(l.location_id);
				if(loc != null){
					l.latitude = loc.latitude;
					l.longitude = loc.longitude;
				}
			}
			l.sub_heading = getTranslationForItem(res.getString(res.getColumnIndex("sub_heading")));
			l.desc = getTranslationForItem(res.getString(res.getColumnIndex("desc")));
			// Drawable.createFromPath returns null when the file cannot be decoded. A null icon
			// column becomes APP_DIR followed by the text null, which also yields no drawable.
			l.icon = Drawable.createFromPath(APP_DIR + res.getString(res.getColumnIndex("icon")));
			result.add(l);
		}

		res.close();
		return result;
	}
	
	/**
	 * Looks up the item's text for the device language, then for language xx, and otherwise
	 * returns the item unchanged. Example: for item Welcome with device language sv, no sv row but
	 * an xx row returns the xx contents; with neither row it returns Welcome.
	 */
	public String getTranslationForItem(String string) {
		Locale loc = Locale.getDefault();
		String lang_id = loc.getLanguage();
		
		String result = getTranslationForItem(string, lang_id);
		if (result != null) {
			return result;
		}
		// Fetch default translation
		result = getTranslationForItem(string, "xx");
		if (result != null) {
			return result;
		}
		return string;
	}

	/**
	 * translation_item and language_id form the table's key, so at most one row matches, and the
	 * loop keeps the last row's contents. Returns null when no row matches or the query fails.
	 */
	private String getTranslationForItem(String string, String language) {
		String result = null;
		Cursor res;
		try {
			res = db.rawQuery("SELECT contents from translations where translation_item = ? AND language_id = ?", new String[] {string, language});
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			result = res.getString(res.getColumnIndex("contents"));
		}
		res.close();
		return result;
	}

	// / Get all FavoriteLocations
	public ArrayList<DBLocation> getFavoriteLocations() {
		// Joins location with favorites, so only favorite locations come back. When app-in-app is
		// on, they are also filtered by app and active status.
		ArrayList<DBLocation> result = new ArrayList<DBLocation>();
		Cursor res;
		try {
			if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null){
				res = db.rawQuery("SELECT location.id as loc_id, * from location inner join favorites on location.id = favorites.location_id where location.app_id = ? and location.status_id = '1'", new String[] {String.valueOf(((AppStatics)context.getApplicationContext()).currentApp.id)});
			}
			else
				res = db.rawQuery("SELECT location.id as loc_id, * from location inner join favorites on location.id = favorites.location_id", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBLocation l = new DBLocation(res);
			l.caption = getTranslationForItem(res.getString(res.getColumnIndex("caption")));
			l.desc = getTranslationForItem(res.getString(res.getColumnIndex("desc")));
			// loc_id is location.id aliased in the select, read here so that the id comes from the
			// location table.
			l.id = res.getInt(res.getColumnIndex("loc_id"));
			l.sub_heading = getTranslationForItem(res.getString(res.getColumnIndex("sub_heading")));
			result.add(l);
		}

		res.close();
		return result;
	}
	
	/**
	 * Builds a fresh DBLocation for an event. Text fields and url come from the event's location
	 * when it exists. Coordinates come from the event unless one of them is 0.0. Example: an event
	 * at 59.8, 17.6 keeps its own; an event at 59.8, 0.0 takes the location's, or leaves them
	 * unset when there is no location.
	 */
	public DBLocation getDBLocationFromEvent(DBEvent event) {
		DBLocation eventLocation;
		DBLocation loc = getLocationWithId(event.location_id);
		eventLocation = new DBLocation();
		if(loc != null) {
			eventLocation.bus_stop = loc.bus_stop;
			eventLocation.caption = loc.caption;
			eventLocation.desc = loc.desc;
			eventLocation.favorite = loc.favorite;
			eventLocation.featured_location = loc.featured_location;
			eventLocation.sub_heading = loc.sub_heading;
			eventLocation.pub_date = loc.pub_date;
			eventLocation.url = loc.url;
		}

		if(event.latitude != 0.0 && event.longitude != 0.0){
			eventLocation.latitude = event.latitude;
			eventLocation.longitude = event.longitude;
		}else if(loc != null){
			eventLocation.latitude = loc.latitude;
			eventLocation.longitude = loc.longitude;
		}
		
		return eventLocation;		
	}
	
	// / Get all Featured Locations
	public ArrayList<DBLocation> getFeaturedLocations() {
		// featured_location like '1' has no wildcards, so it matches the text 1 exactly. Unlike
		// getLocations, both branches require status_id 1.
		ArrayList<DBLocation> result = new ArrayList<DBLocation>();
		Cursor res;
		try {
			if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null)
				res = db.rawQuery("SELECT * from location where featured_location like '1' and app_id = ? and status_id = '1'", new String[] {String.valueOf(((AppStatics)context.getApplicationContext()).currentApp.id)});
			else
				res = db.rawQuery("SELECT * from location where featured_location like '1' and status_id = '1'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBLocation l = new DBLocation(res);
			l.id = res.getInt(res.getColumnIndex("id"));
			l.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			l.desc = getTranslationForItem(res.getString(res
					.getColumnIndex("desc")));
			l.sub_heading = getTranslationForItem(res.getString(res
					.getColumnIndex("sub_heading")));
			result.add(l);
		}

		res.close();
		return result;
	}

	// / Get all non-Featured Locations
	public ArrayList<DBLocation> getNonFeaturedLocations() {
		// not like '1' also drops rows whose featured_location is NULL, since a comparison with
		// NULL is not true. As in getFeaturedLocations, both branches require status_id 1.
		ArrayList<DBLocation> result = new ArrayList<DBLocation>();
		Cursor res;
		try {
			if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null)
				res = db.rawQuery("SELECT * from location where featured_location not like '1' and app_id = ? and status_id = '1'", new String[] {String.valueOf(((AppStatics)context.getApplicationContext()).currentApp.id)});
			else
				res = db.rawQuery("SELECT * from location where featured_location not like '1' and status_id = '1'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBLocation l = new DBLocation(res);
			l.id = res.getInt(res.getColumnIndex("id"));
			l.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			l.desc = getTranslationForItem(res.getString(res
					.getColumnIndex("desc")));
			l.sub_heading = getTranslationForItem(res.getString(res
					.getColumnIndex("sub_heading")));
			result.add(l);
		}

		res.close();
		return result;
	}

	// / Get all Locations By Type
	public ArrayList<DBLocation> getLocationsWithType(int type) {
		// type is bound as text for like, so 2 matches featured_location 2. fixEvents runs before
		// the query. Without app-in-app there is no status filter here.
		ArrayList<DBLocation> result = new ArrayList<DBLocation>();
		fixEvents();
		Cursor res;
		try {
			if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null )
				res = db.rawQuery("SELECT * from location where featured_location like ? and app_id = ? and status_id = '1'", new String[] {String.valueOf(type),String.valueOf(((AppStatics)context.getApplicationContext()).currentApp.id)});
			else
				res = db.rawQuery("SELECT * from location where featured_location like ?", new String[] {String.valueOf(type)});
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBLocation l = new DBLocation(res);
			l.caption = getTranslationForItem(res.getString(res.getColumnIndex("caption")));
			l.desc = getTranslationForItem(res.getString(res.getColumnIndex("desc")));
			l.sub_heading = getTranslationForItem(res.getString(res.getColumnIndex("sub_heading")));
			l.id = res.getInt(res.getColumnIndex("id"));
			result.add(l);
		}

		res.close();
		return result;
	}

	public ArrayList<DBLocation> getLocationsWithType(int type,
			DBLocationTheme theme) {
		fixEvents();
		ArrayList<DBLocation> result = new ArrayList<DBLocation>();
		
		String sql;
		
		if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null)
			sql = "SELECT location.id as loc_id, * from location inner join theme_location on location.id = theme_location.location_id where featured_location like '"+String.valueOf(type)+"' and theme_location.theme_id like '"+theme.id+"' and location.app_id = '"+String.valueOf(((AppStatics)context.getApplicationContext()).currentApp.id)+"' and location.status_id = '1'";
		else
			sql = "SELECT location.id as loc_id, * from location inner join theme_location on location.id = theme_location.location_id where featured_location like '"+String.valueOf(type)+"' and theme_location.theme_id like '"+theme.id+"'"; 
		
		Cursor res;
		try {
			res = db.rawQuery(sql, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBLocation l = new DBLocation(res);
			l.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			l.desc = getTranslationForItem(res.getString(res
					.getColumnIndex("desc")));
			// Reads the aliased loc_id because the join also brings in theme_location's own id
			// column, which could otherwise be read as id.
			l.id = res.getInt(res.getColumnIndex("loc_id"));
			l.sub_heading = getTranslationForItem(res.getString(res
					.getColumnIndex("sub_heading")));
			result.add(l);
		}

		res.close();
		return result;
	}

	/**
	 * Reopens DB_PATH read-only. The write methods call it when they finish, so reads between
	 * writes run on a read-only connection.
	 */
	public void openReadOnly() throws Exception {
		openDatabase(true);
	}

	// / Get specific Main Images for Location
	public Drawable MainImageForLocation(DBLocation l) {
		// Takes the first location_image row for the location and loads its file; a location
		// without images gets the placeholder drawable. An unreadable file makes createFromPath
		// return null rather than throw, so after a row is found the placeholder is used only when
		// an exception is thrown.
		Drawable result = null;
		int location_id = l.id;
		Cursor res;
		try {
			res = db.rawQuery(
					"SELECT * from location_image where location like '"
							+ location_id + "' order by (0 + id) asc", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		Drawable picture = null;
		if (res.moveToNext()) {
			String picture_path = res.getString(res.getColumnIndex("source"));
			try {
				picture = Drawable.createFromPath(base + picture_path);
			} catch (Exception e) {
				Log.e(TAG, "Error reading picture file: " + picture_path);
				e.printStackTrace();
				try {
					picture = context.getResources().getDrawable(
							R.drawable.placeholder);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			try {
				picture = context.getResources().getDrawable(
						R.drawable.placeholder);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		res.close();
		result = picture;
		return result;
	}

	// / Get a specific Location With Id
	public DBLocation getLocationWithId(int id) {
		// Returns the first matching location, or null. With app-in-app on, a location of another
		// app or with a status other than 1 also gives null. The text fields are translated.
		DBLocation result = null;
		fixEvents();
		Cursor res;
		try {
			if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null )
				res = db.rawQuery("SELECT * from location where id like '"
					+ id + "' and app_id = '"+((AppStatics)context.getApplicationContext()).currentApp.id+"' and status_id = '1'", null);
			else
				res = db.rawQuery("SELECT * from location where id like '"
						+ id + "'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		if (res.moveToNext()) {

			DBLocation l = new DBLocation(res);

			l.id = res.getInt(res.getColumnIndex("id"));
			l.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			l.desc = getTranslationForItem(res.getString(res
					.getColumnIndex("desc")));
			l.sub_heading = getTranslationForItem(res.getString(res
					.getColumnIndex("sub_heading")));
			result = l;
		}

		res.close();
		return result;
	}
	
	/**
	 * Unlike getLocationWithId, this neither calls fixEvents nor applies app filters. The event is
	 * mapped the same way as in getEvents.
	 */
	public DBEvent getEventWithId(int id) {
		DBEvent result = null;
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from event where id like '"
					+ id + "'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		if (res.moveToNext()) {

			DBEvent l = new DBEvent(res);

			l.id = res.getInt(res.getColumnIndex("id"));
			l.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			if(l.latitude == 0.0 && l.longitude == 0.0){
				DBLocation loc = getLocationWithId(l.location_id);
				if(loc != null){
					l.latitude = loc.latitude;
					l.longitude = loc.longitude;
				}
			}
			l.desc = getTranslationForItem(res.getString(res
					.getColumnIndex("desc")));
			l.sub_heading = getTranslationForItem(res.getString(res
					.getColumnIndex("sub_heading")));
			l.icon = Drawable.createFromPath(APP_DIR + res.getString(res.getColumnIndex("icon")));
			result = l;
		}

		res.close();
		return result;
	}

	// / Get pictures for a Location by Id
	public ArrayList<Drawable> getImagesForLocation(DBLocation location) {
		// A null location fails the assertion with JUnit's AssertionFailedError. Every image row
		// adds its drawable, which may be null for an unreadable file. Only when nothing was added
		// does the list hold just the placeholder.
		Assert.assertNotNull(location);
		ArrayList<Drawable> result = new ArrayList<Drawable>();
		Cursor res;
		try {
			res = db.rawQuery(
					"SELECT * from location_image where location like '"
							+ location.id + "' order by (0 + id) asc", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			String picture_path = res.getString(res.getColumnIndex("source"));
			try {
				// A failure on one file is logged and skipped, so later images still load.
				result.add(Drawable.createFromPath(base + picture_path));
			} catch (Exception e) {
				Log.e(TAG, "Error reading picture file: " + picture_path);
				e.printStackTrace();
			}
		}

		res.close();
		if (result.isEmpty()) {
			Drawable picture = null;
			try {
				picture = context.getResources().getDrawable(R.drawable.placeholder);
				result.add(picture);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	// / Get pictures for an Event by Id
		public ArrayList<Drawable> getImagesForEvent(DBEvent event) {
			// Images come from event_image, whose location_id column holds the event's id. With no
			// image rows the event icon is used; if that is null too, the placeholder is used.
			Assert.assertNotNull(event);
			ArrayList<Drawable> result = new ArrayList<Drawable>();
			Cursor res;
			try {
				res = db.rawQuery(
						"SELECT * from event_image where location_id like '"
								+ event.id + "' order by (0 + id) asc", null);
			} catch (SQLiteException e) {
				e.printStackTrace();
				return result;
			}
			while (res.moveToNext()) {
				String picture_path = res.getString(res.getColumnIndex("source"));
				try {
					result.add(Drawable.createFromPath(base + picture_path));
				} catch (Exception e) {
					Log.e(TAG, "Error reading picture file: " + picture_path);
					e.printStackTrace();
				}
			}
			// getCount gives the total number of rows, no matter how far the loop moved the
			// cursor.
			if(res.getCount() == 0){
				if(event.icon != null){
					result.add(event.icon);
				}
			}
			res.close();
			if (result.isEmpty()) {
				Drawable picture = null;
				try {
					picture = context.getResources().getDrawable(R.drawable.placeholder);
					result.add(picture);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return result;
		}

	// / Get theme icons for a Location
	public ArrayList<Drawable> getThemeIconsForLocation(DBLocation location) {
		// Gives one icon per theme linked to the location in theme_location, skipping themes whose
		// icon did not load. Each theme costs one more query in getThemeIconForThemeId.
		Assert.assertNotNull(location);
		ArrayList<Drawable> result = new ArrayList<Drawable>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from theme_location where location_id like '"+location.id+"'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			int theme_id = res.getInt(res.getColumnIndex("theme_id"));
			Drawable theme_icon = getThemeIconForThemeId(theme_id);
			if (theme_icon != null) {
				result.add(theme_icon);
			}
		}

		res.close();
		return result;
	}
	
	/**
	 * Returns null when the theme row is missing, its icon cannot be decoded, or the query fails;
	 * no placeholder is substituted.
	 */
	public Drawable getThemeIconForThemeId(int id) {
		Drawable result = null;
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from location_theme where id like '"+id+"'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		Drawable picture = null;
		if (res.moveToNext()) {
			String picture_path = res.getString(res.getColumnIndex("icon"));
			try {
				picture = Drawable.createFromPath(base + picture_path);
			} catch (Exception e) {
				Log.e(TAG, "Error reading picture file: "+picture_path);
				e.printStackTrace();
			}
		}
		res.close();
		result = picture;
		return result;
	}
	
	// / Get pictures for all themes
	public ArrayList<Drawable> getImagesForThemes() {
		// Returns the pictures of all themes in table order. Entries can be null for unreadable
		// files, and no placeholder is added.
		ArrayList<Drawable> result = new ArrayList<Drawable>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT picture from location_theme", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			String picture_path = res.getString(res.getColumnIndex("picture"));
			try {
				result.add(Drawable.createFromPath(base + picture_path));
			} catch (Exception e) {
				Log.e(TAG, "Error reading picture file: "+picture_path);
				e.printStackTrace();
			}
		}
		res.close();
		return result;
	}

	// / Get all LocationThemes
	public ArrayList<DBLocationTheme> getLocationThemes() {
		// Each theme gets its picture (the placeholder only after an exception), its translated
		// caption and its id.
		ArrayList<DBLocationTheme> result = new ArrayList<DBLocationTheme>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from location_theme", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {

			Drawable picture = null;
			DBLocationTheme lt = new DBLocationTheme();
			String picture_path = res.getString(res.getColumnIndex("picture"));

			try {
				picture = Drawable.createFromPath(base + picture_path);
			} catch (Exception e) {
				Log.e(TAG, "Error reading picture file: "+picture_path);
				e.printStackTrace();
				try {
					picture = context.getResources().getDrawable(
							R.drawable.placeholder);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			lt.picture = picture;
			lt.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			lt.id = res.getInt(res.getColumnIndex("id"));
			result.add(lt);
		}

		res.close();
		return result;
	}
	
	/**
	 * Same mapping as getLocationThemes, but a theme is kept only when getHasThemeInApp finds an
	 * active location of appId linked to it. That costs one extra query per theme.
	 */
	public ArrayList<DBLocationTheme> getLocationThemesInApp(int appId) {
		ArrayList<DBLocationTheme> result = new ArrayList<DBLocationTheme>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from location_theme", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			if(getHasThemeInApp(res.getInt(res.getColumnIndex("id")), appId)) {
				Drawable picture = null;
				DBLocationTheme lt = new DBLocationTheme();
				String picture_path = res.getString(res.getColumnIndex("picture"));

				try {
					picture = Drawable.createFromPath(base + picture_path);
				} catch (Exception e) {
					Log.e(TAG, "Error reading picture file: "+picture_path);
					e.printStackTrace();
					try {
						picture = context.getResources().getDrawable(
								R.drawable.placeholder);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
				lt.picture = picture;
				lt.caption = getTranslationForItem(res.getString(res
						.getColumnIndex("caption")));
				lt.id = res.getInt(res.getColumnIndex("id"));
				result.add(lt);
			}
		}

		res.close();
		return result;
	}

	// / Get all places
	public ArrayList<DBWaypoint> getPlaces() {
		// Every waypoint row, with desc and header translated; gpx and color are not read here.
		ArrayList<DBWaypoint> result = new ArrayList<DBWaypoint>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from waypoint", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBWaypoint w = new DBWaypoint();
			w.desc = getTranslationForItem(res.getString(res.getColumnIndex("desc")));
			w.header = getTranslationForItem(res.getString(res.getColumnIndex("header")));
			w.latitude = res.getDouble(res.getColumnIndex("latitude"));
			w.longitude = res.getDouble(res.getColumnIndex("longitude"));
			w.id = res.getInt(res.getColumnIndex("id"));
			w.waypoint_type_id = res.getInt(res.getColumnIndex("waypoint_type_id"));
			result.add(w);
		}
		res.close();
		return result;
	}

	/**
	 * Adds or removes the location's row in favorites, then reopens read-only even if the write
	 * failed. Adding the same favorite twice hits the location_id primary key;
	 * SQLiteDatabase.insert then returns -1 and logs instead of throwing, so the table keeps one
	 * row.
	 */
	public void setFavorite(DBLocation location, boolean isFavorite) {
		tryGetWritableDatabase();
		try {
			// New value for one column
			ContentValues cv = new ContentValues();
			cv.put("location_id", location.id);

			if (isFavorite) {
				db.insert("favorites", null, cv);
			} else {
				db.delete("favorites", "location_id=?",
						new String[] { Integer.toString(location.id) });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try{
				openReadOnly();
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Insert-only variant for a bare id, with the same duplicate behaviour as setFavorite.
	 */
	public void setFavorite(int locationId) {
		tryGetWritableDatabase();
		try {
			// New value for one column
			ContentValues cv = new ContentValues();
			cv.put("location_id", locationId);

			db.insert("favorites", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try{
				openReadOnly();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns true when a favorites row matches location.id; a failed query gives false.
	 */
	public boolean isFavorite(DBLocation location) {
		boolean result;
		Cursor c;
		try {
			c = db.rawQuery("SELECT * from favorites where location_id like '"
					+ location.id + "'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		}
		if (c.moveToNext()) {
			result = true;
		} else {
			result = false;
		}
		c.close();

		return result;
	}

	/**
	 * Inserts without an id, so My_tracks assigns the next AUTOINCREMENT id. openReadOnly sits
	 * inside the try, so it is skipped when an earlier step throws.
	 */
	public void saveTrack(DBMyTrack my_track) {
		tryGetWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("caption", my_track.caption);
			cv.put("startLat", my_track.startLat);
			cv.put("startLong", my_track.startLong);
			cv.put("gpx", my_track.gpx);
			cv.put("endLat", my_track.endLat);
			cv.put("endLong", my_track.endLong);
			cv.put("timeTaken", my_track.timeTaken);
			cv.put("length", my_track.length);
			db.insert("My_tracks", null, cv);
			openReadOnly();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * As in saveTrack, the id is left to AUTOINCREMENT; here the read-only reopen is in finally.
	 */
	public void saveMyLocation(DBMyLocation my_location) {
		tryGetWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("caption", my_location.caption);
			cv.put("latitude", my_location.latitude);
			cv.put("longitude", my_location.longitude);
			db.insert("my_locations", null, cv);
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try{
				openReadOnly();
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Coordinates, length and timeTaken are stored in TEXT columns and read back with getDouble,
	 * which converts numeric text.
	 */
	public ArrayList<DBMyTrack> getMyTracks() {
		ArrayList<DBMyTrack> result = new ArrayList<DBMyTrack>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from My_tracks", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBMyTrack w = new DBMyTrack();
			w.caption = res.getString(res.getColumnIndex("caption"));
			w.endLat = res.getDouble(res.getColumnIndex("endLat"));
			w.endLong = res.getDouble(res.getColumnIndex("endLong"));
			w.startLat = res.getDouble(res.getColumnIndex("startLat"));
			w.startLong = res.getDouble(res.getColumnIndex("startLong"));
			w.gpx = res.getString(res.getColumnIndex("gpx"));
			w.id = res.getInt(res.getColumnIndex("id"));
			w.length = res.getDouble(res.getColumnIndex("length"));
			w.timeTaken = res.getDouble(res.getColumnIndex("timeTaken"));
			result.add(w);
		}
		res.close();
		return result;
	}
	
	/**
	 * Reads my_locations from the database at OLD_PATH, not from db. A file that cannot be opened
	 * raises an SQLiteException and gives an empty list. The cursor and connection are closed in
	 * finally.
	 */
	public ArrayList<DBMyLocation> getMyOldLocations() {
		ArrayList<DBMyLocation> result = new ArrayList<DBMyLocation>();
		Cursor res = null;
		
		oldDatabase = null;
		
		try {
			oldDatabase = SQLiteDatabase.openDatabase(OLD_PATH, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			res = oldDatabase.rawQuery("SELECT * from my_locations", null);
			while (res.moveToNext()) {
				DBMyLocation w = new DBMyLocation();
				w.caption = res.getString(res.getColumnIndex("caption"));
				w.latitude = res.getDouble(res.getColumnIndex("latitude"));
				w.longitude = res.getDouble(res.getColumnIndex("longitude"));
				w.id = res.getInt(res.getColumnIndex("id"));
				result.add(w);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}finally{
			if(res != null)
				res.close();
			if(oldDatabase != null)
				oldDatabase.close();
		}
		
		return result;
	}
	
	/**
	 * Same pattern as getMyOldLocations, for the My_tracks table at OLD_PATH.
	 */
	public ArrayList<DBMyTrack> getMyOldTracks() {
		ArrayList<DBMyTrack> result = new ArrayList<DBMyTrack>();
		Cursor res = null;
		
		oldDatabase = null;
		
		try {
			oldDatabase = SQLiteDatabase.openDatabase(OLD_PATH, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			res = oldDatabase.rawQuery("SELECT * from My_tracks", null);
			while (res.moveToNext()) {
				DBMyTrack w = new DBMyTrack();
				w.caption = res.getString(res.getColumnIndex("caption"));
				w.endLat = res.getDouble(res.getColumnIndex("endLat"));
				w.endLong = res.getDouble(res.getColumnIndex("endLong"));
				w.startLat = res.getDouble(res.getColumnIndex("startLat"));
				w.startLong = res.getDouble(res.getColumnIndex("startLong"));
				w.gpx = res.getString(res.getColumnIndex("gpx"));
				w.id = res.getInt(res.getColumnIndex("id"));
				w.length = res.getDouble(res.getColumnIndex("length"));
				w.timeTaken = res.getDouble(res.getColumnIndex("timeTaken"));
				result.add(w);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}finally{
			if(res != null)
				res.close();
			if(oldDatabase != null)
				oldDatabase.close();
		}
		
		
		return result;
	}

	/**
	 * location_id is stored as TEXT and read as an int.
	 */
	public ArrayList<DBFavorite> getFavorites() {
		ArrayList<DBFavorite> result = new ArrayList<DBFavorite>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from favorites", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBFavorite w = new DBFavorite();
			w.location_id = res.getInt(res.getColumnIndex("location_id"));
			result.add(w);
		}
		res.close();
		return result;
	}
	
	/**
	 * Reads favorites from OLD_PATH; gives an empty list when the file cannot be opened.
	 */
	public ArrayList<DBFavorite> getOldFavorites() {
		ArrayList<DBFavorite> result = new ArrayList<DBFavorite>();
		Cursor res = null;
		oldDatabase = null;
		try {
			oldDatabase = SQLiteDatabase.openDatabase(OLD_PATH, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			res = oldDatabase.rawQuery("SELECT * from favorites", null);
			while (res.moveToNext()) {
				DBFavorite w = new DBFavorite();
				w.location_id = res.getInt(res.getColumnIndex("location_id"));
				result.add(w);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}finally{
			if(oldDatabase != null && oldDatabase.isOpen())
				oldDatabase.close();
			if(res != null)
				res.close();
		}
		return result;
	}

	// / Get the GPX files of all Waypoints with GPX paths
	public ArrayList<File> getGPXTrackFiles() {
		// Returns one File per waypoint with a non-empty gpx value, built by prefixing base; the
		// files are not checked for existence. gpx not like '' drops empty strings and not null
		// drops NULLs.
		ArrayList<File> result = new ArrayList<File>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT gpx from waypoint where gpx not like '' and gpx not null", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			File f = new File(base + res.getString(res.getColumnIndex("gpx")));
			result.add(f);
		}

		res.close();
		return result;
	}

	/**
	 * Filled by getWaypointsWithGPX and getLocationsWithMainImage. Nothing in this class resets
	 * them, so later changes to those tables are not seen by this handler.
	 */
	private ArrayList<DBWaypoint> cached_wps = null;
	private ArrayList<DBLocation> cached_loc = null;
	/**
	 * Scaled waypoint-type icons keyed by waypoint_type_id; only icons that loaded and scaled are
	 * stored.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Drawable> cached_drawables = new HashMap<Integer, Drawable>();

	// / Get all Waypoints with GPX paths
	public ArrayList<DBWaypoint> getWaypointsWithGPX() {
		// Reuses the cache only when it holds at least one waypoint, so a database without GPX
		// waypoints is queried again on each call.
		ArrayList<DBWaypoint> result;
		if (cached_wps != null && !cached_wps.isEmpty()) {
			result = cached_wps;
		} else {
			result = new ArrayList<DBWaypoint>();
			Cursor res;
			try {
				res = db.rawQuery(
						"SELECT * from waypoint where gpx not like '' and gpx not null",
						null);
			} catch (SQLiteException e) {
				e.printStackTrace();
				return result;
			}
			while (res.moveToNext()) {
				DBWaypoint w = new DBWaypoint();
				w.desc = getTranslationForItem(res.getString(res.getColumnIndex("desc")));
				w.header = getTranslationForItem(res.getString(res.getColumnIndex("header")));
				w.latitude = res.getDouble(res.getColumnIndex("latitude"));
				w.longitude = res.getDouble(res.getColumnIndex("longitude"));
				w.id = res.getInt(res.getColumnIndex("id"));
				w.gpx = new File(base + res.getString(res.getColumnIndex("gpx")));
				String colorinhexstring = res.getString(res.getColumnIndex("color"));
				try{
					// Stored colors are six hex digits without #, and FF is prefixed for full
					// opacity. Example: 00FF00 becomes #FF00FF00, opaque green. An empty value
					// gives black; a null or unparsable value throws inside the try and also gives
					// black.
					if(colorinhexstring.compareTo("") != 0){
					    w.color = 
					    Color.parseColor("#FF"+colorinhexstring);
					}
					
					else // Default Setting
						
						w.color = Color.BLACK;
				}
				catch(Exception e){w.color = Color.BLACK;}
				
				w.waypoint_type_id = res.getInt(res
						.getColumnIndex("waypoint_type_id"));
				result.add(w);
			}

			res.close();

			cached_wps = result;
		}
		return result;
	}

	/**
	 * Builds the favorites list in a fixed order: favorite locations first, then own tracks, then
	 * own locations.
	 */
	public ArrayList<FavoriteListViewContent> getFavoriteListViewContent() {
		ArrayList<FavoriteListViewContent> result = new ArrayList<FavoriteListViewContent>();

		ArrayList<DBLocation> locations = getFavoriteLocations();
		for (DBLocation l : locations) {
			FavoriteListViewContent f = new FavoriteListViewContent(l, context);
			result.add(f);
		}

		ArrayList<DBMyTrack> mytracks = getMyTracks();
		for (DBMyTrack m : mytracks) {
			FavoriteListViewContent f = new FavoriteListViewContent(m, context);
			result.add(f);
		}

		ArrayList<DBMyLocation> mylocations = getMyLocations();
		for (DBMyLocation ml : mylocations) {
			FavoriteListViewContent f = new FavoriteListViewContent(ml, context);
			result.add(f);
		}

		return result;
	}

	/**
	 * Own saved locations in table order. latitude and longitude are TEXT columns read with
	 * getDouble.
	 */
	public ArrayList<DBMyLocation> getMyLocations() {
		ArrayList<DBMyLocation> result = new ArrayList<DBMyLocation>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from my_locations", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBMyLocation w = new DBMyLocation();
			
			w.caption = res.getString(res.getColumnIndex("caption"));
			w.latitude = res.getDouble(res.getColumnIndex("latitude"));
			w.longitude = res.getDouble(res.getColumnIndex("longitude"));
			w.id = res.getInt(res.getColumnIndex("id"));
			result.add(w);
		}
		res.close();
		return result;
	}

	// / Get all Locations (with Main Image)
	public ArrayList<DBLocation> getLocationsWithMainImage() {
		// Unlike the waypoint cache, an empty result is cached too, since only null triggers a
		// query. The app-in-app filter of the first call therefore applies to all later calls.
		// Each row costs a main-image query plus the translation queries.
		ArrayList<DBLocation> result;
		if (cached_loc != null) {
			result = cached_loc;
		} else {
			fixEvents();
			
			result = new ArrayList<DBLocation>();
			
			Cursor res;
			try {
				if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null)
					res = db.rawQuery("SELECT * from location where app_id = '"+((AppStatics)context.getApplicationContext()).currentApp.id+"' and status_id = '1'", null);
				else
					res = db.rawQuery("SELECT * from location", null);
			} catch (SQLiteException e) {
				e.printStackTrace();
				return result;
			}
			while (res.moveToNext()) {
				DBLocation l = new DBLocation(res);

				int location_id = res.getInt(res.getColumnIndex("id"));
				l.id = location_id;
				l.main_image = getMainImageForLocation(location_id);

				l.caption = getTranslationForItem(res.getString(res
						.getColumnIndex("caption")));
				l.desc = getTranslationForItem(res.getString(res
						.getColumnIndex("desc")));
				l.sub_heading = getTranslationForItem(res.getString(res
						.getColumnIndex("sub_heading")));

				result.add(l);
			}
			res.close();
			cached_loc = result;
		}
		return result;
	}
	
	/**
	 * Loads the icon of an active campaign. An empty or null icon path gives the location_point_3
	 * drawable, while a missing campaign row or a failed query gives null.
	 */
	public Drawable getMainImageForCampaign(int campaign_id) {
		Cursor res = null;
		Drawable result;
        try
		{
		    result = null;
			try {
				res = db.rawQuery("SELECT * from campaign where id like '" + campaign_id + "' and status_id = '1' order by (0 + id) asc", null);
				if (res.moveToNext()) {
					String picture_path = res
							.getString(res.getColumnIndex("icon"));
					if(picture_path != null && !picture_path.equalsIgnoreCase(""))
					result = Drawable.createFromPath(base + picture_path);
					else
						result = context.getResources().getDrawable(
								R.drawable.location_point_3);
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
				return null;
			}
		}finally
		{
			if(res != null)
				res.close();
		}
		
		if(res != null)
			res.close();
			
			return result;
	}

	// / Get a specific Main Image for Location
	public Drawable getMainImageForLocation(int location_id) {
		// Same as MainImageForLocation but takes the id; getLocationsWithMainImage calls it for
		// each row.
		Drawable result = null;
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from location_image where location like '"
							+ location_id + "' order by (0 + id) asc", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		Drawable picture = null;
		if (res.moveToNext()) {
			String picture_path = res.getString(res.getColumnIndex("source"));
			try {
				picture = Drawable.createFromPath(base + picture_path);
			} catch (Exception e) {
				Log.e(TAG, "Error reading picture file: "+picture_path);
				e.printStackTrace();
				try {
					picture = context.getResources().getDrawable(
							R.drawable.placeholder);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			try {
				picture = context.getResources().getDrawable(
						R.drawable.placeholder);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		res.close();
		result = picture;
		
		return result;
	}
	
	/**
	 * Returns the File of the first image by numeric id order, or null when the location has no
	 * images; the file is not checked.
	 */
	public File getMainImageFileForLocation(int location_id) {
		File result = null;
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from location_image where location like '"
							+ location_id + "' order by (0 + id) asc", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		if (res.moveToNext()) {
			String picture_path = res.getString(res.getColumnIndex("source"));
				result = new File(base + picture_path);
		}
		res.close();
		
		return result;
	}

  /**
   * Prefers the event's icon_path. When that is null, it uses the first event_image row for the
   * event id. Returns null when neither exists or the query fails.
   */
  public File getMainImageFileForEvent(DBEvent event) {
    File result = null;
    if(event.icon_path != null)
      try {
        result = new File(base + event.icon_path);
      }catch (Exception e){}  
    
    if(result == null){
  		Cursor res = null;
  		try {
  			res = db.rawQuery("SELECT * from event_image where location_id like '"
  							+ event.id + "' order by (0 + id) asc", null);
  			if (res.moveToFirst())
  			{
  			  String picture_path = res.getString(res.getColumnIndex("source"));
          try {
            result = new File(base + picture_path);
          } catch (Exception e) {
            Log.e(TAG, "Error reading picture file: "+picture_path);
            e.printStackTrace();
          }
  			}
  		} catch (SQLiteException e) {
  			e.printStackTrace();
  		} finally {
  		  if(res != null)
  		    res.close();
  		}
		}
		
		return result;
	}

	/**
	 * Waypoints whose location_id matches the location, with desc and header translated.
	 */
	public ArrayList<DBWaypoint> getPlaces(DBLocation location) {
		ArrayList<DBWaypoint> result = new ArrayList<DBWaypoint>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from waypoint where location_id like '"
					+ location.id + "'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBWaypoint w = new DBWaypoint();
			w.desc = getTranslationForItem(res.getString(res.getColumnIndex("desc")));
			w.header = getTranslationForItem(res.getString(res.getColumnIndex("header")));
			w.latitude = res.getDouble(res.getColumnIndex("latitude"));
			w.longitude = res.getDouble(res.getColumnIndex("longitude"));
			w.id = res.getInt(res.getColumnIndex("id"));
			w.waypoint_type_id = res.getInt(res.getColumnIndex("waypoint_type_id"));
			result.add(w);
		}
		res.close();
		return result;
	}

	/**
	 * Returns the theme with its picture and translated caption, or null when absent; the loop
	 * keeps the last matching row.
	 */
	public DBLocationTheme getLocationTheme(int theme_id) {
		DBLocationTheme result = null;
		Cursor res;
		try {
			res = db.rawQuery(
					"SELECT * from location_theme where id like '" + theme_id
							+ "'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {

			Drawable picture = null;
			DBLocationTheme lt = new DBLocationTheme();
			String picture_path = res.getString(res.getColumnIndex("picture"));

			try {
				picture = Drawable.createFromPath(base + picture_path);
			} catch (Exception e) {
				Log.e(TAG, "Error reading picture file: "+picture_path);
				e.printStackTrace();
				try {
					picture = context.getResources().getDrawable(
							R.drawable.placeholder);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			lt.picture = picture;
			lt.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			lt.id = res.getInt(res.getColumnIndex("id"));
			result = lt;
		}

		res.close();
		return result;
	}

	/**
	 * Non-featured locations linked to the theme; loc_id keeps the location's id apart from
	 * theme_location.id. App-in-app adds the app and status filters.
	 */
	public ArrayList<DBLocation> getNonFeaturedLocations(DBLocationTheme theme) {
		ArrayList<DBLocation> result = new ArrayList<DBLocation>();
		String sql ="";
		if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null)
			sql = "SELECT location.id as loc_id, * from location inner join theme_location on location.id = theme_location.location_id where featured_location not like '1' and theme_location.theme_id like '"
											+ theme.id + "' and location.app_id = '"+String.valueOf(((AppStatics)context.getApplicationContext()).currentApp.id)+"' and location.status_id = '1'";
		else
			sql = "SELECT location.id as loc_id, * from location inner join theme_location on location.id = theme_location.location_id where featured_location not like '1' and theme_location.theme_id like '"
										+ theme.id + "'";
		Cursor res;
		try {
			res = db.rawQuery(sql, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBLocation l = new DBLocation(res);
			l.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			l.desc = getTranslationForItem(res.getString(res
					.getColumnIndex("desc")));
			l.id = res.getInt(res.getColumnIndex("loc_id"));
			l.sub_heading = getTranslationForItem(res.getString(res
					.getColumnIndex("sub_heading")));
			result.add(l);
		}

		res.close();
		return result;
	}

	/**
	 * Featured counterpart of getNonFeaturedLocations(theme), built the same way.
	 */
	public ArrayList<DBLocation> getFeaturedLocations(DBLocationTheme theme) {
		ArrayList<DBLocation> result = new ArrayList<DBLocation>();
		String sql ="";
		if(((AppStatics)context.getApplicationContext()).getConfigWrapper().includeAppInApp() && ((AppStatics)context.getApplicationContext()).currentApp != null)
			sql = "SELECT location.id as loc_id, * from location inner join theme_location on location.id = theme_location.location_id where featured_location like '1' and theme_location.theme_id like '"
											+ theme.id + "' and location.app_id = '"+String.valueOf(((AppStatics)context.getApplicationContext()).currentApp.id)+"' and location.status_id = '1'";
		else
			sql = "SELECT location.id as loc_id, * from location inner join theme_location on location.id = theme_location.location_id where featured_location like '1' and theme_location.theme_id like '"
										+ theme.id + "'";
		Cursor res;
		try {
			res = db.rawQuery(sql, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBLocation l = new DBLocation(res);
			l.caption = getTranslationForItem(res.getString(res
					.getColumnIndex("caption")));
			l.desc = getTranslationForItem(res.getString(res
					.getColumnIndex("desc")));
			l.id = res.getInt(res.getColumnIndex("loc_id"));
			l.sub_heading = getTranslationForItem(res.getString(res
					.getColumnIndex("sub_heading")));
			result.add(l);
		}

		res.close();
		return result;
	}

	/**
	 * Waypoints whose location is linked to the theme. Columns are aliased (wpid, wpdesc and so
	 * on) because the join also carries theme_location's id, and the reads below use the aliases.
	 */
	public ArrayList<DBWaypoint> getPlaces(DBLocationTheme theme) {
		ArrayList<DBWaypoint> result = new ArrayList<DBWaypoint>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT waypoint.id as wpid,waypoint.desc as wpdesc, waypoint.header as wpheader, waypoint.latitude as wplat, waypoint.longitude as wplon, waypoint.waypoint_type_id as waypoint_type_id from waypoint inner join theme_location on waypoint.location_id = theme_location.location_id where theme_location.theme_id  like '"
					+ theme.id + "'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBWaypoint w = new DBWaypoint();
			w.desc = getTranslationForItem(res.getString(res.getColumnIndex("wpdesc")));
			w.header = getTranslationForItem(res.getString(res.getColumnIndex("wpheader")));
			w.latitude = res.getDouble(res.getColumnIndex("wplat"));
			w.longitude = res.getDouble(res.getColumnIndex("wplon"));
			w.id = res.getInt(res.getColumnIndex("wpid"));
			w.waypoint_type_id = res.getInt(res.getColumnIndex("waypoint_type_id"));
			result.add(w);
		}
		res.close();
		return result;
	}

	/**
	 * Writes caption and coordinates over the my_locations row with ml.id; no row changes when
	 * that id is absent. Reopens read-only in finally.
	 */
	public void updateMyLocation(DBMyLocation ml) {
		tryGetWritableDatabase();
		try {
			// New values for the columns
			ContentValues cv = new ContentValues();
			cv.put("caption", ml.caption);
			cv.put("latitude", ml.latitude);
			cv.put("longitude", ml.longitude);
			// Which row to update, based on the ID
			db.update("my_locations", cv, "id = ?", new String[] { Long.toString(ml.id) });
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try{
				openReadOnly();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Deletes by id; a missing id changes nothing. Reopens read-only in finally.
	 */
	public void deleteMyLocation(DBMyLocation my_loc) {
		tryGetWritableDatabase();
		try {
			db.delete("my_locations", "id = ?",new String[] { Long.toString(my_loc.id) });
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try{
				openReadOnly();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns only published comments (published like '1') for the location. created_date holds
	 * seconds, so 1500 becomes new Date(1500000) in milliseconds.
	 */
	public ArrayList<DBComment> getComments(DBLocation location) {
		ArrayList<DBComment> result = new ArrayList<DBComment>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from comment where location like '"
					+ location.id + "' and published like '1'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBComment c = new DBComment();
			c.author = res.getString(res.getColumnIndex("author"));
			c.comment = res.getString(res.getColumnIndex("comment"));
			long pubdate_unix_ts = res.getLong(res
					.getColumnIndex("created_date"));
			Date cdate = new Date(pubdate_unix_ts * 1000);
			c.created_date = cdate;
			c.id = res.getInt(res.getColumnIndex("id"));
			result.add(c);
		}

		res.close();
		return result;
	}

	/**
	 * Stores the comment in My_comments, not in comment, with published 0 and the current time in
	 * seconds, so getComments does not return it. openReadOnly is skipped if an earlier step
	 * throws.
	 */
	public void insertComment(String author, String comment, int location) {
		tryGetWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("author", author);
			cv.put("comment", comment);
			cv.put("location", location);
			cv.put("created_date", System.currentTimeMillis() / 1000L);
			cv.put("published", "0");
			db.insert("My_comments", null, cv);
			openReadOnly();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null where clause makes delete remove every My_comments row.
	 */
	public void deleteComments() {
		tryGetWritableDatabase();
		try {
			db.delete("My_comments", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try{
				openReadOnly();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns the value of the first matching setting row, or null. Matching uses LIKE, which
	 * ignores ASCII case and treats an underscore in the name as any single character.
	 */
	public String getSetting(String setting) {
		Cursor res;
		try {
			res = db.rawQuery(
					"SELECT value from setting where setting like ?",
					new String[] { setting });
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}

		String result = null;

		if (res.moveToNext()) {
			result = res.getString(res.getColumnIndex("value"));
		}

		res.close();
		return result;
	}

	/**
	 * like compares as text, so id 3 matches the bound string 3. Returns null when the row is
	 * absent or the query fails.
	 */
	public DBMyLocation getMyLocationWithId(int mylocation_id) {
		DBMyLocation result = null;
		Cursor res;
		
		try {
			res = db.rawQuery("SELECT * from my_locations where id like ?", new String[] {String.valueOf(mylocation_id)});
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		if (res.moveToNext()) {
			DBMyLocation w = new DBMyLocation();
			w.caption = res.getString(res.getColumnIndex("caption"));
			w.latitude = res.getDouble(res.getColumnIndex("latitude"));
			w.longitude = res.getDouble(res.getColumnIndex("longitude"));
			w.id = res.getInt(res.getColumnIndex("id"));
			result = w;
		}

		res.close();
		return result;
	}

	/**
	 * Same lookup for My_tracks, returning null when the row is absent.
	 */
	public DBMyTrack getMyTrack(int mytrack_id) {
		DBMyTrack result = null;
		Cursor res;
		
		try {
			res = db.rawQuery("SELECT * from My_tracks where id like ?", new String[] {String.valueOf(mytrack_id)});
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		if (res.moveToNext()) {
			DBMyTrack w = new DBMyTrack();
			w.caption = res.getString(res.getColumnIndex("caption"));
			w.endLat = res.getDouble(res.getColumnIndex("endLat"));
			w.endLong = res.getDouble(res.getColumnIndex("endLong"));
			w.startLat = res.getDouble(res.getColumnIndex("startLat"));
			w.startLong = res.getDouble(res.getColumnIndex("startLong"));
			w.gpx = res.getString(res.getColumnIndex("gpx"));
			w.id = res.getInt(res.getColumnIndex("id"));
			w.length = res.getDouble(res.getColumnIndex("length"));
			w.timeTaken = res.getDouble(res.getColumnIndex("timeTaken"));
			result = w;
		}

		res.close();
		return result;
	}

	/**
	 * Deletes the track by id, then reopens read-only.
	 */
	public void deleteMyTrack(DBMyTrack my_track) {
		tryGetWritableDatabase();
		try {
			db.delete("My_tracks", "id = ?", new String[] { Long.toString(my_track.id) });
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try{
				openReadOnly();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Complement of getWaypointsWithGPX: waypoints whose gpx is empty or NULL. This result is not
	 * cached.
	 */
	public ArrayList<DBWaypoint> getWaypointsWithoutGPX() {
		ArrayList<DBWaypoint> result = new ArrayList<DBWaypoint>();
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from waypoint where gpx like '' or gpx is null", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}
		while (res.moveToNext()) {
			DBWaypoint w = new DBWaypoint();
			w.desc = getTranslationForItem(res.getString(res.getColumnIndex("desc")));
			w.header = getTranslationForItem(res.getString(res.getColumnIndex("header")));
			w.latitude = res.getDouble(res.getColumnIndex("latitude"));
			w.longitude = res.getDouble(res.getColumnIndex("longitude"));
			w.id = res.getInt(res.getColumnIndex("id"));
			w.waypoint_type_id = res.getInt(res
					.getColumnIndex("waypoint_type_id"));
			result.add(w);
		}
		res.close();
		return result;
	}

	/**
	 * 
	 * SETTINGS BEGIN HERE
	 * 
	 */


	public String getFavoritesBackgroundImagePath() {
		// The background getters below share one pattern. Each returns the value of the setting
		// with its fixed name, or null when none matches or the query fails; if several rows match
		// the like pattern, the last one wins.
		Cursor res;
		
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'favourites_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}

		res.close();

		return result;
	}
	
	public String getNotificationBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'notify_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}

		res.close();

		return result;
	}

	public String getLinklistBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'link_list_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}

		res.close();

		return result;
	}

	public String getDetailBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'detail_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}

		res.close();

		return result;
	}

	public String getListViewBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'list_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}

		res.close();

		return result;
	}
	
	public String getYoutubeBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'youtube_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}

		res.close();

		return result;
	}
	
	public String getEventViewBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'event_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}

		res.close();

		return result;
	}
	
    public String getSpinnerBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'spinner_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}

		res.close();

		return result;
	}

	

	/**
	 * Returns the icon for the waypoint's type, scaled to 30 px wide and cached per type id. A
	 * missing type row or a load failure gives the punkt drawable, which is not cached, so such
	 * types are queried again on each call.
	 */
	public Drawable getDrawableForWaypointType(DBWaypoint l) {
		Drawable result = null;
		int waypoint_type_id = l.waypoint_type_id;
		if (cached_drawables.containsKey(waypoint_type_id)) {
			result = cached_drawables.get(waypoint_type_id);
		} else {
			Cursor res;
			try {
				res = db.rawQuery(
						"SELECT * from Waypoint_type where id like '"
								+ waypoint_type_id + "'", null);
			} catch (SQLiteException e) {
				e.printStackTrace();
				return null;
			}
			Drawable picture = null;
			if (res.moveToNext()) {
				String picture_path = res.getString(res
						.getColumnIndex("icon"));
				try {
					picture = Drawable.createFromPath(base + picture_path);
					// createFromPath gives null for an unreadable file; the cast and getBitmap
					// then throw, which sends that case to the punkt fallback as well.
					picture = scaled(((BitmapDrawable) picture)
							.getBitmap());
					cached_drawables.put(waypoint_type_id, picture);
				} catch (Exception e) {
					Log.e(TAG, "Error reading picture file: "+picture_path);
					e.printStackTrace();
					try {
						picture = context.getResources()
								.getDrawable(R.drawable.punkt);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				try {
					picture = context.getResources().getDrawable(
							R.drawable.punkt);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			res.close();
			result = picture;
		}
		return result;
	}
	
	private BitmapDrawable scaled(Bitmap bitmap) {
		// Example: a 60 x 90 icon gets the factor 0.5 on both axes and becomes 30 x 45, while a 15
		// x 15 icon is enlarged to 30 x 30.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bitmap to a width of 30, keeping the aspect ratio
		matrix.postScale(30f / width, 30f / width);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
		width, height, matrix, true);
		BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
		return bmd;
	}
	

	/**
	 * Overwrites every column of the My_tracks row with my_track.id, then reopens read-only.
	 */
	public void updateMyTrack(DBMyTrack my_track) {
		tryGetWritableDatabase();
		try {
			// New values for the columns
			ContentValues cv = new ContentValues();
			cv.put("caption", my_track.caption);
			cv.put("startLat", my_track.startLat);
			cv.put("startLong", my_track.startLong);
			cv.put("gpx", my_track.gpx);
			cv.put("endLat", my_track.endLat);
			cv.put("endLong", my_track.endLong);
			cv.put("timeTaken", my_track.timeTaken);
			cv.put("length", my_track.length);
			
			// Which row to update, based on the ID
			db.update("My_tracks", cv, "id = ?",new String[] { Long.toString(my_track.id) });
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try{
				openReadOnly();
			} catch (Exception e) {

			}
		}
	}
	
	public String getRandomBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'random_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		
		}

		res.close();
		return result;
		
	}
	
    public String getCommentsBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'comments_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}
		
		res.close();

		return result;
	}
    
    public String getInfoBackgroundImagePath() {
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like 'info_background'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		
		String result = null;

		while(res.moveToNext()){
		result = res.getString(res.getColumnIndex("value")); 
		}

		res.close();

		return result;
	}

	/**
	 * Each int setting getter passes a fixed setting name to getIntForSetting and receives -1 when
	 * the setting is absent, so -1 stands for not configured.
	 */
	public int getUseDirections() {
		return getIntForSetting("include_directions");

	}
	
	public int getUseDirectionsMaps() {
		return getIntForSetting("include_directions_maps");
	}
	
	
	public int getUseDirectionsPlanner() {
		return getIntForSetting("include_directions_planner");

	}
	
	public int getUseDirectionsNavigater() {
		return getIntForSetting("include_directions_navigate");
	}

	public int getUseAR() {
		return getIntForSetting("include_ar");
	}

	public int getUseAutoAR() {
		return getIntForSetting("include_ar_auto");
	}

	public int getUseSuggestions() {
		return getIntForSetting("include_suggestions");
	}
	
	public int getUseSublevelPlaces() {
		return getIntForSetting("include_sublevel_places");
		
	}
	public int getUseYouTube() {
		return getIntForSetting("include_youtube");
	}
	
	public int getPathWidth() {
		return getIntForSetting("path_width");
	}
	
	public int getUseThreeButtonStart() {
		return getIntForSetting("include_three_button_start");
	}

	public int getUseMenubarOnStart() {
		return getIntForSetting("include_menubar_on_start");
	}

	public int getUseStartInMenu() {
		return getIntForSetting("include_start_in_menu");
	}
	
	public int getUsePush() {
		return getIntForSetting("include_push");
	}
	public int getUseEventList() {
		return getIntForSetting("include_event_list"); 
	}
	
	public int getUseLandscape(){
		return getIntForSetting("include_landscape");
	}
	
	public int getUseLocationWebView(){
		return getIntForSetting("include_location_webview");
	}

	public int getMaxARLocation() {
		return getIntForSetting("ar_max_qty_location");
	}

	public int getMaxARWaypoint() {
		return getIntForSetting("ar_max_qty_waypoint");
	}

	public int getMaxRadiusARLocation() {
		return getIntForSetting("ar_max_km_location");
	}

	public int getMaxRadiusARWaypoint() {
		return getIntForSetting("ar_max_km_waypoint");
	}
	
	public int getIncludeAppInApp() {
		return getIntForSetting("include_app_in_app");
	}
	
	public int getIncludeCampaign() {
		return getIntForSetting("include_campaign");
	}

	/**
	 * Reads the value of the named setting as an int; the last matching row wins. Returns -1 when
	 * the setting is absent or the query fails. Text that is not a number reads as 0 under
	 * SQLite's conversion: yes gives 0, while 1 gives 1.
	 */
	private int getIntForSetting(String setting) {
		int result = -1;
		Cursor res;
		try {
			res = db.rawQuery("SELECT * from setting where setting like '"+ setting + "'", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return -1;
		}

		while (res.moveToNext()) {
			result = res.getInt(res.getColumnIndex("value"));
		}

		res.close();

		return result;
	}

	public int getIncludeThemeDetails() {
		return getIntForSetting("use_themedetails");
		
	}
	
	public int getIncludeInfo2() {
		return getIntForSetting("include_info2");
	}
	
	/**
	 * A string setting read through getSetting, not converted to an int.
	 */
	public String getInfoView2Url() {
		return getSetting("info2");
	}

	public int getUseNauticalMiles() {
		return getIntForSetting("use_nautical_miles");
	}
	
	public int getUseLinkList() {
		return getIntForSetting("include_link_list");
	}
	
	public int getUseTheme() {
		return getIntForSetting("include_theme");
	}
	
	public int getUseDynamicSplash() {
		return getIntForSetting("include_dynamic_splash");
	}
	
	public int getDynmicSplashDelay() {
		return getIntForSetting("dynamic_splash_delay");
	}
	
	public int getIncludeDetailSound() {
		return getIntForSetting("include_detail_sound");
	}
	
	public int getIncludeDirectionsDistance() {
		return getIntForSetting("include_directions_distance");
	}
	
	/**
	 * Returns the translated theme_description of the theme, or an empty string when there is none
	 * or the query fails.
	 */
	public String getThemeDetailsForThemeWithId(int theme_id) {
		String result = "";
		Cursor res;
		try {
			res = db.rawQuery("SELECT theme_description from location_theme where id = ?", new String[] {String.valueOf(theme_id)});
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}

		while(res.moveToNext()){
			result = getTranslationForItem(res.getString(res.getColumnIndex("theme_description")));
		}
		
		res.close();
		
		return result;
	}
	
	/**
	 * Each constant's name is used as the setting key by getBackgroundImagePath.
	 */
	public enum BackgroundImage {
		theme_details_background,
		
	}
	
		
	/**
	 * Matches the setting name with = rather than like, so case and underscores must match
	 * exactly.
	 */
	public String getBackgroundImagePath(BackgroundImage backgroundImage) {
			Cursor res;
			try {
				res = db.rawQuery("SELECT * from setting where setting = ?", new String[] {backgroundImage.toString()});
			} catch (SQLiteException e) {
				e.printStackTrace();
				return null;
			}
			
			String result = null;

			while(res.moveToNext()){
			result = res.getString(res.getColumnIndex("value")); 
			}

			res.close();

			return result;
	}
	
	/**
	 * One clip per youtube row. getColumnIndexOrThrow throws IllegalArgumentException for a
	 * missing column instead of returning -1.
	 */
	public ArrayList<DBYouTubeClip> getYoutubeClips(){
		ArrayList<DBYouTubeClip> clips = new ArrayList<DBYouTubeClip>();
		Cursor c;
		try {
			c = db.rawQuery("Select * from youtube", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return clips;
		}
		while(c.moveToNext()){
			DBYouTubeClip clip = new DBYouTubeClip(c.getString(c.getColumnIndexOrThrow("clip_url")), c.getString(c.getColumnIndexOrThrow("date")), c.getString(c.getColumnIndexOrThrow("description_text")), c.getString(c.getColumnIndexOrThrow("thumbnail_path")), c.getString(c.getColumnIndexOrThrow("title")));
			clips.add(clip);
		}
		c.close();
		return clips;
	}
	
	
	/**
	 * Returns one flat list mixing categories and links. Each category with links that have a
	 * non-empty android_link is followed by those links sorted by caption, e.g. [category 1, link,
	 * link, category 2, link]; categories without such links are left out. When link_category is
	 * empty, sample rows are inserted first, which also leaves db read-only.
	 */
	public ArrayList<Object> getLinksWithCategories(){
		ArrayList<Object> os = new ArrayList<Object>();
		Cursor c, sc;
		try {
			c = db.rawQuery("Select * from link_category order by id", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return os;
		}
		// This first query only counts rows; the list is read by the second query below.
		if(c.getCount() == 0){
			c.close();
			createLinkTestData();
		}
		else
			c.close();
		
		try {
			c = db.rawQuery("Select * from link_category", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return os;
		}
		
		while(c.moveToNext()){
			DBLinkCategory cat = new DBLinkCategory(c);
			
			try {
				// android_link <> '' excludes empty links, and NULL links drop out too, since the
				// comparison is not true for NULL.
				sc = db.rawQuery("Select * from link where link_category_id = ? and android_link <> '' order by caption", new String[]{String.valueOf(cat.id)});
			} catch (SQLiteException e) {
				e.printStackTrace();
				// A failed link query stops processing of the remaining categories, and the list
				// built so far is returned.
				break;
			}
			if(sc.getCount()>0){
				os.add(cat);
			}
			while(sc.moveToNext()){
				os.add(new DBLink(sc));
			}
			sc.close();
		}
		c.close();
		
		return os;
	}

	/**
	 * Looks up a link by its sb_key; returns null when absent.
	 */
	public DBLink getLinkWithId(String id) {
		DBLink link = null;
		Cursor c;
		try {
			c = db.rawQuery("Select * from link where sb_key = ?", new String[]{id});
		} catch (SQLiteException e) {
			e.printStackTrace();
			return link;
		}
		
		while(c.moveToNext()){
			link = new DBLink(c);
		}
		
		c.close();
		return link;
	}
	
	/**
	 * Looks up a category by its numeric id; the last matching row wins.
	 */
	public DBLinkCategory getLinkCategoryForId(int id) {
		DBLinkCategory linkCat = null;
		Cursor c;
		try {
			c = db.rawQuery("Select * from link_category where id = ?", new String[]{String.valueOf(id)});
		} catch (SQLiteException e) {
			e.printStackTrace();
			return linkCat;
		}
		while(c.moveToNext()){
			linkCat = new DBLinkCategory(c);
		}
		
		c.close();
		return linkCat;
	}

	/**
	 * Inserts three link categories (ids 1 to 3) and five links spread over them, keyed by sb_key
	 * values a to e. getLinksWithCategories calls it only when link_category is empty. The
	 * cv.clear calls keep one row's values from leaking into the next.
	 */
	private void createLinkTestData() {
		tryGetWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", 1);
		cv.put("name", "Mobill\ufffdnkar");
		db.insert("link_category", null, cv);
		cv.clear();
		
		cv.put("id", 2);
		cv.put("name", "Appl\ufffdnkar");
		db.insert("link_category", null, cv);
		cv.clear();

		cv.put("id", 3);
		cv.put("name", "Annat");
		db.insert("link_category", null, cv);
		cv.clear();
		
		cv.put("android_market", "https://market.android.com/details?id=com.droidhen.fish");

		cv.put("android_link", "com.droidhen.fish");
		cv.put("link_category_id", 2);
		cv.put("sb_key", "a");
		cv.put("caption", "Fishing diary");
		db.insert("link", null, cv);
		cv.clear();

		cv.put("android_market", "https://market.android.com/details?id=com.metago.astro");
		cv.put("android_link", "com.metago.astro");
		cv.put("link_category_id", 2);
		cv.put("sb_key", "b");
		cv.put("caption", "Astro file manager");
		db.insert("link", null, cv);
		cv.clear();

		cv.put("android_link", "http://mobil.dn.se");
		cv.put("link_category_id", 1);
		cv.put("sb_key", "c");
		cv.put("caption", "DN mobilwebb");
		db.insert("link", null, cv);
		cv.clear();

		cv.put("android_link", "http://mobil.svt.se");
		cv.put("link_category_id", 1);
		cv.put("sb_key", "d");
		cv.put("caption", "SVT mobilwebb");
		db.insert("link", null, cv);
		cv.clear();

		cv.put("android_link", "<b>Lite html</b> f\ufffdr att visa bara.");
		cv.put("link_category_id", 3);
		cv.put("sb_key", "e");
		cv.put("caption", "Test");
		db.insert("link", null, cv);

		// Back to read-only after the inserts.
		try {
			openReadOnly();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the splash image whose time window holds the current second (from_time < now <
	 * to_time). When none does, a splash with to_time 0 serves as the fallback. Returns null when
	 * db is not open, nothing matches, or the file cannot be decoded.
	 */
	public Drawable getDynamicSplashDrawable() {
		Drawable d = null;

		if(db != null && db.isOpen()){
			long currentTime = System.currentTimeMillis() / 1000L;
			Cursor c;
			try {
				c = db.rawQuery("Select * from splash where to_time > ? and from_time < ?", new String[]{Long.toString(currentTime), Long.toString(currentTime)});
			} catch (SQLiteException e) {
				e.printStackTrace();
				return d;
			}
			if(c.getCount() == 0){
				c.close();
				// Rows with to_time 0 are used only when no time window matches.
				c = db.rawQuery("Select * from splash where to_time = 0", null);
			}
			if(c.moveToNext()){
				String filePath = APP_DIR;
				filePath += c.getString(c.getColumnIndex("file_name"));
				d = Drawable.createFromPath(filePath);
			}
			c.close();
		} 
		return d;
	}
	
	/**
	 * Path version of getDynamicSplashDrawable: same time window and fallback, but returns APP_DIR
	 * plus file_name without loading the file.
	 */
	public String getDynamicSplash(){
		String d = null;
		
		if(db != null && db.isOpen()){
			long currentTime = System.currentTimeMillis() / 1000L;
			Cursor c = null;
			try {
				c = db.rawQuery("Select * from splash where to_time > ? and from_time < ?", new String[]{Long.toString(currentTime), Long.toString(currentTime)});
				if(c.getCount() == 0){
					c.close();
					c = db.rawQuery("Select * from splash where to_time = 0", null);
				}
				if(c.moveToNext()){
					 d = APP_DIR + c.getString(c.getColumnIndex("file_name"));
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
				return d;
			}finally{
				if(c != null)
					c.close();
			}
		}
		
		return d;
	}
	
	/**
	 * Returns the path of the splash with the given id; when that id does not exist, the first
	 * splash row of any id.
	 */
	public String getDynamicSplashWithId(int id){
		String d = null;
		
		if(db != null && db.isOpen()){
			Cursor c = null;
			try {
				c = db.rawQuery("Select * from splash where id = ?", new String[]{String.valueOf(id)});
				if(c.getCount() == 0){
					c.close();
					c = db.rawQuery("Select * from splash", null);
				}
				if(c.moveToNext()){
					 d = APP_DIR + c.getString(c.getColumnIndex("file_name"));
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
				return d;
			}finally {
				if(c != null)
					c.close();
			}
		}
		
		return d;
	}
	
	/**
	 * All apps ordered by name descending; an empty list when the query fails.
	 */
	public ArrayList<DBApp> getApps(){
		ArrayList<DBApp> result = new ArrayList<DBApp>();
		Cursor res = null;
		try {
			res = db.rawQuery("Select * from app order by name DESC", null);
			while(res.moveToNext()){
				result.add(new DBApp(res));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return result;
		}finally {
			if(res != null)
				res.close();
		}
		
		return result;
	}
	
	/**
	 * Returns the app with the given id, otherwise the first app by name descending, otherwise
	 * null. The cursor of the first lookup is closed before the fallback query.
	 */
	public DBApp getAppWithId(int id){
		Cursor res = null;
		
		try {
			res = db.rawQuery("Select * from app where id = ?", new String[]{String.valueOf(id)});
			if(res.moveToNext()){
				return new DBApp(res);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally {
			if(res != null)
			res.close();
			res = null;
		}
		
		try {
			res = db.rawQuery("Select * from app order by name DESC", null);
			if(res.moveToNext()){
				return new DBApp(res);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally {
			if(res != null)
				res.close();
		}
		return null;
	}
	
	/**
	 * Campaign times are seconds (date.getTime()/1000). Campaigns without an app (empty app_id)
	 * that run at date and have an empty or 1 status take precedence. Only when none exists are
	 * the active campaigns of appId searched. The first row found gets its icon and its android
	 * campaign_image loaded.
	 */
	public DBCampaign getCurrentCampaign(Date date, int appId){
		Cursor res = null;
		DBCampaign campaign = null;
		
		try {
			res = db.rawQuery("Select * from campaign where campaign_from < ? and campaign_to > ? and app_id = '' and (status_id = '' or status_id = '1')", new String[]{String.valueOf(date.getTime()/1000L), String.valueOf(date.getTime()/1000L)});
			if(res.getCount() == 0){
				res.close();
				res = db.rawQuery("Select * from campaign where campaign_from < ? and campaign_to > ? and app_id = ? and status_id = '1'", new String[]{String.valueOf(date.getTime()/1000L), String.valueOf(date.getTime()/1000L), String.valueOf(appId)});
			}
			if(res.moveToNext()){
				campaign = new DBCampaign(res);
				// isNull is checked first, so equalsIgnoreCase is not reached for a NULL icon.
				if(!res.isNull(res.getColumnIndex("icon")) && !res.getString(res.getColumnIndex("icon")).equalsIgnoreCase("")){
					campaign.icon = Drawable.createFromPath(APP_DIR + res.getString(res.getColumnIndex("icon")));
				}
				// Only the image with device android is used.
				Cursor c = db.rawQuery("Select * from campaign_image where campaign_id = ? and device = 'android'", new String[]{String.valueOf(campaign.id)});
				if(c.moveToNext()){
					campaign.image = Drawable.createFromPath(APP_DIR + c.getString(c.getColumnIndex("source")));
				}
				if(c != null)
					c.close();
			}
			if (res != null)
				res.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}finally {
			if(res != null)
				res.close();
		}
		return campaign;
	}
	
	/**
	 * Returns only an active campaign (status_id 1); the icon is loaded when its path is set.
	 */
	public DBCampaign getCampaignWithId(int campaignId){
		Cursor res = null;
		DBCampaign campaign = null;
		
		try {
			res = db.rawQuery("Select * from campaign where id = ? and status_id = '1'", new String[]{String.valueOf(campaignId)});
			
			if(res.moveToNext()){
				campaign = new DBCampaign(res);
				if(!res.isNull(res.getColumnIndex("icon")) && !res.getString(res.getColumnIndex("icon")).equalsIgnoreCase("")){
					campaign.icon = Drawable.createFromPath(APP_DIR + res.getString(res.getColumnIndex("icon")));
				}
				if (res != null)
					res.close();
				res = null;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}finally {
			if(res != null)
				res.close();
		}
		return campaign;
	}
	
	/**
	 * Loads the logo row with format android for the campaign from APP_DIR; returns null when
	 * absent.
	 */
	public Drawable getCampaignLogo(int campaignId){
		Cursor res = null;
		
		try {
			res = db.rawQuery("Select * from campaign_logo where campaign_id = ? and format = 'android'", new String[]{String.valueOf(campaignId)});
			if(res.moveToNext()){
				Drawable d = Drawable.createFromPath(APP_DIR + res.getString(res.getColumnIndex("source")));
				if (res != null)
					res.close();
				return d;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally {
			if(res != null)
				res.close();
		}
		return null;
	}
	
	/**
	 * distance is in kilometres, because distanceTo gives metres: 2500 m becomes 2.5. It stays at
	 * its default when no last location is known. Addresses are ordered by city descending, and
	 * all take the campaign's name as their caption (none when getCampaignWithId finds no
	 * campaign).
	 */
	public ArrayList<DBAddress> getAddressForCampaign(int campaignId){
		Cursor res = null;
		// Looked up once before the loop, so every address reuses the same campaign name.
		DBCampaign campaign = getCampaignWithId(campaignId);
		ArrayList<DBAddress> result = new ArrayList<DBAddress>();
		
		try {
			res = db.rawQuery("Select * from address where campaign_id = ? order by city desc", new String[]{String.valueOf(campaignId)});
			while(res.moveToNext()){
			DBAddress address = new DBAddress(res);
			if ( ((AppStatics)context.getApplicationContext()).getLocationManager().lastLocation != null) {
				// The provider string only labels this temporary Location; distanceTo uses only
				// its coordinates.
				Location l = new Location("DUMMY");
				l.setLatitude(address.latitude);
				l.setLongitude(address.longitude);
				address.distance = ((AppStatics)context.getApplicationContext()).getLocationManager().lastLocation
						.distanceTo(l) / 1000f;
			}
			// The main image comes from the campaign row, costing one query per address.
			address.main_image = getMainImageForCampaign(address.campaign_id);
			if (campaign != null)
				address.caption = campaign.name; 
			result.add(address);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally {
			if(res != null)
				res.close();
		}
		return result;
	}
	
	/**
	 * Returns the address with its campaign's main image, or null when absent or the query fails.
	 */
	public DBAddress getAddressWithId(int addressId){
		Cursor res = null;
		DBAddress address = null;
		
		try {
			res = db.rawQuery("Select * from address where id = ?", new String[]{String.valueOf(addressId)});
			if(res.moveToNext()){
				address = new DBAddress(res);
				if (res != null)
					res.close();
				address.main_image = getMainImageForCampaign(address.campaign_id);
			}
			
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}finally {
			if(res != null)
				res.close();
		}
		return address;
	}
	
	/**
	 * Returns true when at least one active location of appId is linked to the theme. The CROSS
	 * JOIN combined with the where clause works as an inner join on location_id.
	 */
	public boolean getHasThemeInApp(int themeId,int appId){
		
		Cursor res = null;
		
		try {
			res = db.rawQuery("Select * from location CROSS JOIN theme_location where location.id = theme_location.location_id and theme_location.theme_id = ? and location.app_id = ? and location.status_id = '1'", new String[]{String.valueOf(themeId), String.valueOf(appId)});
			if(res.moveToNext()){
				if (res != null)
					res.close();
				return true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally {
			if(res != null)
				res.close();
		}
		return false;
	}
}
