/*
 * Builds the process-wide configuration for the sync client as one lazily created singleton that
 * holds the server address, app id, database name, debug flags and every storage path and server
 * URL. The constructor runs a fixed sequence: pick the server address from string resources or a
 * built-in table, create the shared directory and its .nomedia marker, read the SSE settings and
 * app id, resolve the database name, load the debug prefs, and finally wipe old data on a first
 * install. Later steps read state set by earlier ones: the data paths depend on APP_ID and
 * useOldStorageDirectory, so the order matters. The path and URL getters only build strings from
 * that state and external storage. The class also holds the SQL table definitions and column names
 * used elsewhere.
 */
package com.galtenia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

public class GalteNiaProperties {
	private final String DIFF_LOCATION = ".incomming.tmp";
	private final String DIFF_EXTRACTED = "diff/";
	private final String DB_KEYVALUE = ".diffinfo.sqlite";

	private static volatile GalteNiaProperties mInstance;

	/**
	 * Picks the built-in server address used by setServerType when the resources hold no address.
	 */
	enum ServerType {
		PROD, PROD2, PROD3, DEV, BUILD, SDK, ANDROIDEMULATOR, DM, PL, HSP, KBLADET, SB, BAYER, VENSTRE2, NATURTIPSET_PROD, STAGING, RESUME, YSTAD, TRELLEBORG
	}

	/**
	 * Compile-time choice that drives the switch in setServerType and whether the constructor
	 * blocks for a debugger.
	 */
	public static final ServerType SERVER_TYPE = ServerType.BUILD;
	/**
	 * Static, unlike SERVER_HTTP, so the websocket address is shared across instances and
	 * rewritten by each setServerAddress call.
	 */
	public static String SERVER_WS = "";
	private Context mContext;
	// --------- Database schema related properties. ----------
	private boolean useOldStorageDirectory;
	public static final String MSG_NOTIFICAITON_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ "msg_notifications"
			+ "("
			+ "msg TEXT DEFAULT 0, img_path TEXT, user_viewed INTEGER, date_recieved DATE" 
			+ ");";
	
	public static final String TABLE_INTERNAL_USER = "CREATE TABLE IF NOT EXISTS _user"
			+ " ("
			+ "username TEXT"
			+ ");";
	
	private static final String TABLE_INTERNAL_DIFF_VERSIONS = "CREATE TABLE IF NOT EXISTS _diffVersions"
			+ " ("
			+ "appId TEXT PRIMARY KEY, diffVersion TEXT, newDiffVersion TEXT"
			+ ");";
	
	public static final String TABLE_INTERNAL_USER_APP = "CREATE TABLE IF NOT EXISTS _user"
			+ " ("
			+ "username TEXT, app_id TEXT PRIMARY KEY, dl_last_modified TEXT"
			+ ");";
	
	public static final String COL_KEY = "sb_key";
	public static final String COL_TIMESTAMP = "sb_timestamp";
	public static final String COL_FILENAME = "sb_filename";
	public static final String COL_SYNCTYPE = "sb_synctype";
	public static final String APPMETADATA = "sb_app_meta_data";
	/**
	 * Holds only the parenthesized column list with sb_key as primary key, so a CREATE TABLE
	 * clause and table name must be put before it.
	 */
	public static String FILE_SYNC_TABLE_STRUCTURE = " (" + COL_KEY
			+ " TEXT, " + COL_TIMESTAMP + " TEXT, " + COL_FILENAME + " TEXT, "
			+ COL_SYNCTYPE + " TEXT, " + "PRIMARY KEY(" + COL_KEY + ")" + ")";

	// ---------- Shared parameters. ----------
	public static final String NOTIFICATION_TABLENAME = "notifications";
	public static final String NOTIFICATION_APP = "app";
	public static final String NOTIFICATION_DS = "ds";
	public static final String NOTIFICATION_VER = "ver";
	public static final String NOTIFICATION_MSG = "msg";
	
	/**
	 * The composite key allows one row per distinct app, ds and ver triple.
	 */
	public static final String NOTIFICATION_TABLE_STRUCTURE = "CREATE TABLE IF NOT EXISTS "
			+ NOTIFICATION_TABLENAME
			+ " ("
			+ NOTIFICATION_APP
			+ " TEXT, "
			+ NOTIFICATION_DS
			+ " TEXT, "
			+ NOTIFICATION_VER
			+ " TEXT, PRIMARY KEY(" + NOTIFICATION_APP + "," + NOTIFICATION_DS + "," + NOTIFICATION_VER + ")" + ")";

	public static final String DB_NAME = ".internal.sqlite";

	// ---------- Server specific properties. ----------

	public String SERVER_HTTP;
	public String SSE_SERVER_HTTP;
	public String SSE_USER;
	public String SSE_PWD;

	public String APP_ID;
	
	/**
	 * Stays true while the constructor runs, so createNoMediaFile prints its stack traces before
	 * setDebugMode replaces this with the stored preference.
	 */
	private boolean DEBUG = true; // Only for development.
	private int LOGLEVEL = Log.VERBOSE; // Default value. Is overwritten by the
										// prefs.

	private GalteNiaProperties(Context aContext) {
		// Keeps the application context so the singleton does not hold on to an activity.
		mContext = aContext.getApplicationContext();

		// Detect server type, create SB folders and nomedia file.
		setServerType();
		// Uses only external storage, so it needs no earlier state; the .nomedia file is written
		// into this directory right after.
		createLocalGalteNiaDirectory();
		createNoMediaFile(new File(getGalteniaDir()));

		setSSEServerAddress();

		// Must run before setDatabaseName and deleteContentIfInstallUseCase, whose paths include
		// APP_ID and depend on useOldStorageDirectory from setServerType.
		setAppName();

		setDatabaseName();

		setDebugMode();

		// Runs last because it deletes paths built from APP_ID and the storage choice made above.
		deleteContentIfInstallUseCase();
	}

	/**
	 * Double-checked locking on the volatile field creates the instance once; later calls ignore
	 * the given context.
	 */
	public static void setInstance(Context aContext) {
		if (mInstance == null) {
			try {
				synchronized (GalteNiaProperties.class) {
					if (mInstance == null) {
						mInstance = new GalteNiaProperties(aContext);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the constructor surfaces as an unchecked exception and leaves
				// mInstance null.
				throw new RuntimeException(e);
			}
		}
	}


	/**
	 * Returns null until setInstance or getSharedInstance has run.
	 */
	public static GalteNiaProperties getInstance() {
		return mInstance;
	}
	
	public static GalteNiaProperties getSharedInstance(Context c) {
		if(mInstance == null)
		{
			setInstance(c);
		}
		return getInstance();
	}

	/**
	 * Looks up the address from string resources by name; getIdentifier gives 0 for a missing name
	 * and getString then throws Resources.NotFoundException, which stops the remaining lookups.
	 */
	private boolean setGalteniaPreferencesFromStrings() {
		String ip = null;
		String http_port = null;
		int ws_port = 0;
		String lp_port = null;
		boolean foundAddressInString = false;

		final String MB_SERVER = "galtenia_server";
		final String MB_PORT = "galtenia_server_port";
		final String MB_WS = "galtenia_server_longpoll_port";
		
		try {
			ip = mContext.getString(mContext.getResources().getIdentifier(MB_SERVER, "string", mContext.getPackageName() ) );
			http_port = mContext.getString(mContext.getResources().getIdentifier(MB_PORT, "string", mContext.getPackageName() ) );
			lp_port = mContext.getString(mContext.getResources().getIdentifier(MB_WS, "string", mContext.getPackageName() ) );

			foundAddressInString = true;
		} catch (Resources.NotFoundException e) {
		} finally {
			
			// If the server string was found but a port lookup threw, the missing ports fall back
			// to 80 and 8787.
			if (ip != null) {
				foundAddressInString = true;
				if(http_port == null)
				{
					http_port = "80";
				}

				// Use 8787 as fallback.
				if (lp_port == null)
				{
					lp_port = "8787";
				}
				
				// Parse the address if a full URL is set.
				try {
					URL u = new URL(ip);
					
					boolean isPort_http = u.getPort() != -1;					
					
					if (isPort_http)
					{
						http_port = String.valueOf(u.getPort());
					}
					ip = u.getHost();
				} catch (MalformedURLException mfe) {
					mfe.printStackTrace();
				}
			}
			// Runs even when nothing was found; the false result then makes setServerType
			// overwrite both addresses from its table.
			setServerAddress(ip, http_port, lp_port);
			
		}
		
		return foundAddressInString;
	}
	
	private void deleteContentIfInstallUseCase(){
		SharedPreferences prefs = mContext.getSharedPreferences(
				  "galtenia_server_" + mContext.getPackageName(), Context.MODE_PRIVATE);
		
		
		// The flag defaults to true, so an app with no stored prefs is treated as a first install.
		if (prefs.getBoolean("galtenia_first_time_install", true))
		{
			checkForOldMbDataAndRemoveIfPresent();
			SharedPreferences.Editor edit = prefs.edit();  
			edit.putBoolean("galtenia_first_time_install", false);  
			// commit writes synchronously, so the flag is stored before the constructor returns.
			edit.commit();
			
		}
		
		
	}
	
	private void checkForOldMbDataAndRemoveIfPresent()
	{
		deleteDirectoryOrFile(new File(getAppDataDir()));
		deleteDirectoryOrFile(new File(getGalteniaDbName()));
		deleteDirectoryOrFile(new File(getGalteniaKeyValue()));
	}
	
	/**
	 * Deletes recursively; for a plain file listFiles returns null and only the final delete runs.
	 * The result reports only that final delete, which fails for a directory that still has
	 * children.
	 */
	public static boolean deleteDirectoryOrFile(File path) {

	    if(path.exists()) {
	      File[] files = path.listFiles();
	      if (files != null) {
	        for(int i=0; i<files.length; i++) {
	           if(files[i].isDirectory()) {
	               deleteDirectoryOrFile(files[i]);
	           }
	           else {
	               files[i].delete();
	           }
	        }
	      }
	    }
	    return( path.delete() );
	}

	private void createNoMediaFile(File dir) {
		// Put a .nomedia file in the directory so media scanners skip it
		if (GalteNiaProperties.isSDCardPresent() == true) {
			// An existing .nomedia is left alone; a new one gets a length of one byte, and nothing
			// is written when external storage is not mounted.
			File nomediafile = new File(dir, ".nomedia");
			if (!nomediafile.exists()) {
				RandomAccessFile nomedia = null;
				try {
					nomedia = new RandomAccessFile(nomediafile, "rw");
					nomedia.setLength(1);
				} catch (FileNotFoundException e) {
					if (isDebug()) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					if (isDebug()) {
						e.printStackTrace();
					}
				} finally {
					try {
						if (nomedia != null) {
							nomedia.close();
						}
					} catch (IOException e) {
						if (isDebug()) {
							e.printStackTrace();
						}
					}
				}

			}
		}
	}

	public Context getContext() {
		return mContext;
	}

	private void setServerType() {
		if (SERVER_TYPE == ServerType.ANDROIDEMULATOR
				|| SERVER_TYPE == ServerType.DM) {
			// Blocks construction until a debugger attaches, only for these two server types.
			Debug.waitForDebugger();
		}

		if(setGalteniaPreferencesFromStrings() == false)
		{
			// Only the built-in table leads to the older data directory under
			// Android/galtenia/data, as chosen in getAppDataDir.
			useOldStorageDirectory = true; // Only set to true for the old servers.
	
			switch (SERVER_TYPE) {
			case PROD:
				setServerAddress("prod1.server.example", 8182, 8787);
				break;
			case PROD2:
				setServerAddress("prod2.server.example", 80, 8787);
				break;
			case PROD3:
				setServerAddress("prod3.server.example", 80, 8787);
				break;
			case DEV:
				setServerAddress("dev.server.example",
						80, 5081);
				break;
			case BUILD:
				setServerAddress("10.168.1.205", 8080, 8787);
				break;
			case SDK:
				setServerAddress("sdk.server.example",
						80, 8799);
				break;
			case ANDROIDEMULATOR:
				setServerAddress("10.0.2.2", 8080, 8787);
	
				break;
			case DM:
				setServerAddress("203.0.113.10", 8184, 8789);
				break;
			case PL:
				setServerAddress("10.168.1.168", 8080, 8787);
				break;
			case HSP:
				setServerAddress("client-a.server.example", 80, 8787);
				break;
			case KBLADET:
				setServerAddress("client-b.server.example", 80, 8787);
				break;
			case SB:
				setServerAddress("client-c.server.example", 80, 8787);
				break;
			case BAYER:
				setServerAddress("client-d.server.example",
						8182, 8787);
				break;
			case VENSTRE2:
				setServerAddress("client-e.server.example",
						8182, 8787);
				break;
			case NATURTIPSET_PROD:
				setServerAddress("client-f.server.example", 80, 8787);
				break;
			case STAGING:
				setServerAddress("stage.server.example", 80, 8787);
				break;
			case RESUME:
				setServerAddress("client-g.server.example", 80, 8787);
				break;
			case YSTAD:
				setServerAddress("client-h.server.example", 80, 8787);
				break;
			case TRELLEBORG:
				setServerAddress("client-i.server.example", 80, 8787);
				break;
			}
		}
		
	}

	private void setServerAddress(String aIP, int aHttpPort,
			int aWsPort) {

		SERVER_HTTP =  "http://" + aIP + ":" + aHttpPort;
		SERVER_WS =  "ws://" + aIP + ":" + aWsPort;
	}
	
	/**
	 * String form of the same builder, used for values read from resources.
	 */
	private void setServerAddress(String aIP, String aHttpPort,
			String aWsPort) {

		SERVER_HTTP =  "http://" + aIP + ":" + aHttpPort;
		SERVER_WS =  "ws://" + aIP + ":" + aWsPort;
	}

	private void setSSEServerAddress() {
		String sseServer = null;
		String userName = null;
		String pwd = null;
		final String MB_SSE_SERVER = "galtenia_sse_server";
		final String MB_SSE_USER = "galtenia_sse_user";
		final String MB_SSE_PWD = "galtenia_sse_password";
		
		try {
			// A lookup that throws leaves the values already found and nulls for the rest, so a
			// found server with no user gives null SSE_USER and SSE_PWD.
			sseServer = mContext.getString(mContext.getResources().getIdentifier(MB_SSE_SERVER, "string", mContext.getPackageName()));
			userName = mContext.getString(mContext.getResources().getIdentifier(MB_SSE_USER, "string", mContext.getPackageName()));
			pwd = mContext.getString(mContext.getResources().getIdentifier(MB_SSE_PWD, "string", mContext.getPackageName()));
		} catch (Resources.NotFoundException e) {
			Log.i("galteNia", "No SSE server");
		}

		SSE_SERVER_HTTP = sseServer;
		SSE_USER = userName;
		SSE_PWD = pwd;
	}

	private void setAppName() {
		String appName = null;
		final String MB_APP = "galtenia_app";
		final String MB_APP_PROF = "galtenia_appname";
		try {
			// galtenia_app is tried first, galtenia_appname only when it is missing.
			appName = mContext.getString(mContext.getResources().getIdentifier(MB_APP, "string", mContext.getPackageName()));
		} catch (Resources.NotFoundException e) {
		}

		if (appName == null) {
			try {
				appName = mContext.getString(mContext.getResources().getIdentifier(MB_APP_PROF, "string", mContext.getPackageName()));
			} catch (Resources.NotFoundException e) {
			}
		}

		APP_ID = appName;

		// A null APP_ID is only logged; construction carries on.
		if (APP_ID == null) {
			Log.e(GalteNiaProperties.class.getSimpleName(),
					"galtenia_app not found in stringsfile");
		}

	}
	/**
	 * Null until setDatabaseName runs, after which it always holds a name because of the final
	 * default.
	 */
	private String databaseName=null;

	private void setDatabaseName() {
		
		// try to lookup the db name from a database file in the app's database directory
		File databaseDir = new File(getAppDbDir());
		if(databaseDir.exists())
		{
			// Takes the first name ending in sqlite in the order list() returns and cuts at the
			// last dot, so "notes.sqlite" gives "notes".
			String databaseFiles[] = databaseDir.list();
			if(databaseFiles!=null){
			for (String fileName : databaseFiles) {
				if(!(fileName.endsWith("sqlite"))){
					continue;
				}
				int dotLocation = fileName.lastIndexOf("."); // remove .sqlite from name
				databaseName = fileName.substring(0, dotLocation);
				break;
			}}
		}
		
		// try to lookup the db name from a resources
		if(databaseName==null){
			try
			{
				databaseName = mContext.getResources().getString(mContext.getResources().getIdentifier("galtenia_database_name", "string", mContext.getPackageName()));
			} catch (Resources.NotFoundException e)
			{

			}
		}
		
		// No found... set to default
		if(databaseName==null){
			// Used when neither an existing database file nor the galtenia_database_name resource
			// gives a name.
			databaseName = "galtenia";
		}

	}

	private void setDebugMode() {
		SharedPreferences prefs = mContext.getSharedPreferences(
				  "galtenia_server_" + mContext.getPackageName(), Context.MODE_PRIVATE);

		// Debug-flag.
		DEBUG = prefs.getBoolean("galtenia_debug", false);

		// Loglevel according to Log.x. Can be 2 - 7.
		LOGLEVEL = prefs.getInt("galtenia_log", Log.VERBOSE);

	}

	// --------------- END of initiation code --------------- //

	public static String createMetaTableStatement() {
		
		// Hands out the private diff-versions table definition.
		return TABLE_INTERNAL_DIFF_VERSIONS;
	}

	public void createLocalGalteNiaDirectory() {
		File sbDir = new File(getGalteniaDir());
		if (!sbDir.exists()) {
			sbDir.mkdirs();
		}

	}

	public boolean isDebug() {
		return DEBUG;
	}

	public int getLogLevel() {
		return LOGLEVEL;
	}

	// --------- Server info--------------------

	final public String getGalteniaDir() {
		// For example an external root of "/storage/emulated/0" gives
		// "/storage/emulated/0/Android/galtenia/".
		return new StringBuilder()
				.append(Environment.getExternalStorageDirectory()
						.getAbsolutePath()).append("/Android/galtenia/")
				.toString();
	}

	// --------- Database specifica ----------

	final public String getGalteniaDbPath() {
		return new StringBuilder().append(getGalteniaDir())
				.append(".internal/").toString();
	}

	final public String getGalteniaDbName() {
		// With APP_ID "news" this gives "<galtenia dir>.internal/.news.internal.sqlite", one file
		// per app beside the shared ".internal.sqlite".
		return new StringBuilder().append(getGalteniaDbPath()).append(".")
				.append(APP_ID).append(DB_NAME).toString();
	}
	
	final public String getGalteniaInternalDbName() {
		return new StringBuilder().append(getGalteniaDbPath())
				.append(DB_NAME).toString();
	}

	/**
	 * Meta-data database will hold key-value information about the database for
	 * each app.
	 * 
	 * @return
	 */
	final public String getGalteniaKeyValue() {
		// With APP_ID "news" this gives "<galtenia dir>.internal/.news.diffinfo.sqlite".
		return new StringBuilder().append(getGalteniaDbPath()).append(".")
				.append(APP_ID).append(DB_KEYVALUE).toString();
	}

	// -------- Source code for finding the locations of database ----------

	final public String getAppDataDir() {

		// The old layout gives "<external>/Android/galtenia/data/<APP_ID>/"; otherwise the
		// package's own "<external>/Android/data/<package>/files/" is used.
		return useOldStorageDirectory ? new StringBuilder()
				.append(Environment.getExternalStorageDirectory()
						.getAbsolutePath())
				.append("/Android/galtenia/data/").append(APP_ID).append("/")
				.toString() : new StringBuilder()
				.append(Environment.getExternalStorageDirectory()
						.getAbsolutePath()).append("/Android/data/")
				.append(mContext.getPackageName()).append("/files/")
				.toString(); 

	}

	final public String getAppDbDir() {
		return new StringBuilder().append(getAppDataDir()).append("databases/")
				.toString();
	}

	final public String getAppDbName() {
		
		// Resolves lazily for a call before construction finished; afterwards databaseName is
		// already set.
		if(databaseName==null){
			setDatabaseName();
		}
		
		return databaseName;
	}

	final public String getAppDbPath() {
		// With the default name this gives "<app data dir>databases/galtenia.sqlite".
		return new StringBuilder().append(getAppDbDir()).append(getAppDbName()).append(".sqlite")
				.toString();
	}

	// ---------- Folder for uploads ----------
	final public String getAppUploadDumpDir() {
		return new StringBuilder().append(getAppDataDir())
				.append("_dbupload/").toString();
	}

	final public String getAppUploadZippedDir() {
		return new StringBuilder().append(getAppDataDir()).append("_upload/")
				.toString();
	}

	final public String getAppUploadZippedFile() {
		// The zip sits in "_upload/", apart from the "_dbupload/" dump folder.
		return new StringBuilder().append(getAppUploadZippedDir())
				.append("upload.zip").toString();
	}
	
	// ---------- Folder for server diffs ----------
	final public String getDiffDir() {
		// Shared by all apps, under the same ".internal/" folder as the databases.
		return new StringBuilder().append(getGalteniaDir())
				.append(".internal/tmp/").toString();		
	}

	final public String getDiffLocation() {
		// Gives "<galtenia dir>.internal/tmp/.incomming.tmp", the downloaded file kept apart from
		// the extracted "diff/" folder.
		return new StringBuilder().append(getDiffDir()).append(DIFF_LOCATION)
				.toString();		
	}

	final public String getDiffExtractedDir() {
		return new StringBuilder().append(getDiffDir()).append(DIFF_EXTRACTED)
				.toString();		
	}

	// ---------- Server URLs ----------

	public String getUrlInit1(String aAppId) {
		return new StringBuilder().append(SERVER_HTTP).append("/users/")
				.append(GalteNiaUser.getInstance().getUsername()).append("/apps/")
				.append(aAppId).append("/_init/1/")
				.append("diff.zip")
				.toString();
	}

	/**
	 * Same shape as getUrlInit1 but with step "2" in the path.
	 */
	public String getUrlInit2(String aAppId) {
		return new StringBuilder().append(SERVER_HTTP).append("/users/")
				.append(GalteNiaUser.getInstance().getUsername()).append("/apps/")
				.append(aAppId).append("/_init/2/")
				.append("diff.zip")
				.toString();
	}

	public String getUrlMerge(String aAppId) {
		return new StringBuilder().append(SERVER_HTTP).append("/users/")
				.append(GalteNiaUser.getInstance().getUsername()).append("/apps/")
				.append(aAppId).append("/_merged_diff/")
				.append("diff.zip")
				.toString();
	}

	public String getUrlLogin() {
		return new StringBuilder().append(SERVER_HTTP).append("/users/login")
				.toString();
	}

	public String getUrlRegisterAppDiffID() {
		return new StringBuilder().append(SERVER_HTTP).append("/users/diffid")
				.toString();
	}

	public String getUrlRegisterPersonalDiffID() {
		return new StringBuilder().append(SERVER_HTTP)
				.append("/users/personaldiffid").toString();
	}

	public String getUrlUserUpload(String aAppId) {		
		
		// The trailing slash ends the app path with no file name, unlike the diff.zip URLs.
		return new StringBuilder().append(SERVER_HTTP).append("/users/")
				.append(GalteNiaUser.getInstance().getUsername()).append("/apps/")
				.append(aAppId).append("/")
				.toString();
	}

	public String getUrlUserDownload(String aAppId) {
		return new StringBuilder().append(SERVER_HTTP).append("/users/")

				.append(GalteNiaUser.getInstance().getUsername()).append("/apps/")
				.append(aAppId).append("/_download/")
				.append("diff.zip")
				.toString();
	}

	public static boolean isSDCardPresent() {
		// Only the fully mounted state counts; read-only mounts return false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

}
