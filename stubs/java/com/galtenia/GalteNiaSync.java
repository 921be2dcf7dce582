// Part of the small working replacement of the GalteNia sync SDK (not served from a package
// registry): the sync engine. It fetches the content zips from the server at the URLs
// GalteNiaProperties builds and unpacks them into the app data dir, uploads the app's My_comments
// rows, keeps one long poll open for push messages, and reports through the com.galtenia.<EVENT>.
// <galtenia_appname> broadcasts. Network work runs on its own threads; the broadcasts are sent from
// the main looper.
package com.galtenia;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtenia.utils.GalteNiaProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class GalteNiaSync {

	private static final String TAG = "GalteNiaSync";

	/** The engine that the process's one long poll reports to: the newest one. */
	private static volatile GalteNiaSync listening;
	private static Thread longPoll;

	private final Context context;
	private final String appName;

	public GalteNiaSync(Context context) {
		this.context = context.getApplicationContext();
		GalteNiaProperties.setInstance(this.context);
		appName = this.context.getString(this.context.getResources().getIdentifier("galtenia_appname", "string", this.context.getPackageName()));
	}

	/** True once a first sync has put the content in place. */
	public boolean hasContent() {
		GalteNiaProperties p = GalteNiaProperties.getInstance();
		return new File(p.getAppDbPath()).exists() && getDiffVersion() != null;
	}

	/**
	 * Where a sync that replaced the content database leaves the previous one, so the app can take
	 * the user's own rows from it.
	 */
	public String getReplacedDbPath() {
		return GalteNiaProperties.getInstance().getDiffDir() + "replaced.sqlite";
	}

	/**
	 * Starts a content sync off the UI thread: with no content yet the two init parts
	 * (SYNC_INIT_DONE), else the merged diff (SYNC_DONE); SYNC_FAIL when either fails. Starts the
	 * long poll for messages.
	 */
	public void sync() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (GalteNiaSync.class) {
					broadcast("SYNC_START");
					GalteNiaProperties p = GalteNiaProperties.getInstance();
					boolean init = !hasContent();
					try {
						File extracted = new File(p.getDiffExtractedDir());
						GalteNiaProperties.deleteDirectoryOrFile(extracted);
						if (init) {
							fetch(p.getUrlInit1(p.APP_ID));
							fetch(p.getUrlInit2(p.APP_ID));
						} else {
							fetch(p.getUrlMerge(p.APP_ID));
						}
						install(extracted, p.getAppDataDir());
						setDiffVersion(String.valueOf(System.currentTimeMillis()));
						broadcast(init ? "SYNC_INIT_DONE" : "SYNC_DONE");
					} catch (Exception e) {
						Log.e(TAG, "Sync failed", e);
						broadcast("SYNC_FAIL");
					}
				}
				listen(GalteNiaSync.this);
			}
		}, "galtenia-sync").start();
	}

	/**
	 * Uploads the app DB's My_comments rows off the UI thread: dumped to getAppUploadDumpDir() as
	 * rows of n.column properties, zipped into getAppUploadZippedFile() and posted to
	 * getUrlUserUpload(). Reports UPLOAD_DONE or UPLOAD_FAILED.
	 */
	public void upload() {
		new Thread(new Runnable() {
			public void run() {
				GalteNiaProperties p = GalteNiaProperties.getInstance();
				try {
					File dump = new File(p.getAppUploadDumpDir(), "My_comments.properties");
					dump.getParentFile().mkdirs();
					Properties rows = new Properties();
					SQLiteDatabase db = SQLiteDatabase.openDatabase(p.getAppDbPath(), null, SQLiteDatabase.OPEN_READONLY);
					try {
						Cursor c = db.rawQuery("SELECT * FROM My_comments", null);
						for (int row = 0; c.moveToNext(); row++) {
							for (int i = 0; i < c.getColumnCount(); i++) {
								if (c.getString(i) != null) {
									rows.setProperty(row + "." + c.getColumnName(i), c.getString(i));
								}
							}
						}
						c.close();
					} finally {
						db.close();
					}
					OutputStream out = new FileOutputStream(dump);
					rows.store(out, "My_comments");
					out.close();

					File zipped = new File(p.getAppUploadZippedFile());
					zipped.getParentFile().mkdirs();
					ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipped));
					zip.putNextEntry(new ZipEntry(dump.getName()));
					InputStream in = new FileInputStream(dump);
					copy(in, zip);
					in.close();
					zip.close();

					HttpURLConnection con = (HttpURLConnection) new URL(p.getUrlUserUpload(p.APP_ID)).openConnection();
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/zip");
					in = new FileInputStream(zipped);
					OutputStream body = con.getOutputStream();
					copy(in, body);
					in.close();
					body.close();
					int status = con.getResponseCode();
					con.disconnect();
					if (status != HttpURLConnection.HTTP_OK) {
						throw new IOException("Upload answered " + status);
					}
					broadcast("UPLOAD_DONE");
				} catch (Exception e) {
					Log.e(TAG, "Upload failed", e);
					broadcast("UPLOAD_FAILED");
				}
			}
		}, "galtenia-upload").start();
	}

	/** Downloads url to getDiffLocation() and unpacks it into getDiffExtractedDir(). */
	private void fetch(String url) throws IOException {
		GalteNiaProperties p = GalteNiaProperties.getInstance();
		File diff = new File(p.getDiffLocation());
		diff.getParentFile().mkdirs();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + con.getResponseCode());
			}
			OutputStream out = new FileOutputStream(diff);
			copy(con.getInputStream(), out);
			out.close();
		} finally {
			con.disconnect();
		}
		ZipInputStream zip = new ZipInputStream(new FileInputStream(diff));
		try {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				File f = new File(p.getDiffExtractedDir(), e.getName());
				if (e.isDirectory()) {
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				copy(zip, out);
				out.close();
			}
		} finally {
			zip.close();
			diff.delete();
		}
	}

	/**
	 * Moves the unpacked files to the same paths under dataDir. The content database it replaces
	 * is kept at getReplacedDbPath().
	 */
	private void install(File from, String dataDir) throws IOException {
		GalteNiaProperties p = GalteNiaProperties.getInstance();
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			File to = new File(dataDir, f.getName());
			if (f.isDirectory()) {
				to.mkdirs();
				install(f, to.getPath());
				continue;
			}
			if (to.exists() && to.getPath().equals(new File(p.getAppDbPath()).getPath())) {
				File replaced = new File(getReplacedDbPath());
				replaced.delete();
				if (!to.renameTo(replaced)) {
					throw new IOException("Can't keep " + to);
				}
			}
			to.delete();
			if (!f.renameTo(to)) {
				throw new IOException("Can't move " + f + " to " + to);
			}
		}
	}

	private String getDiffVersion() {
		SQLiteDatabase db = openInternalDb();
		try {
			Cursor c = db.rawQuery("SELECT diffVersion FROM _diffVersions WHERE appId = ?", new String[] { GalteNiaProperties.getInstance().APP_ID });
			String version = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return version;
		} finally {
			db.close();
		}
	}

	private void setDiffVersion(String version) {
		SQLiteDatabase db = openInternalDb();
		try {
			db.execSQL("INSERT OR REPLACE INTO _diffVersions (appId, diffVersion) VALUES (?, ?)", new Object[] { GalteNiaProperties.getInstance().APP_ID, version });
		} finally {
			db.close();
		}
	}

	/** The SDK's internal database, with the tables this engine uses. */
	static SQLiteDatabase openInternalDb() {
		GalteNiaProperties p = GalteNiaProperties.getInstance();
		new File(p.getGalteniaDbPath()).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(p.getGalteniaInternalDbName(), null);
		db.execSQL(GalteNiaProperties.createMetaTableStatement());
		db.execSQL(GalteNiaProperties.MSG_NOTIFICAITON_TABLE);
		return db;
	}

	/** Sends com.galtenia.<event>.<galtenia_appname> from the main looper. */
	void broadcast(String event) {
		final Intent intent = new Intent("com.galtenia." + event + "." + appName);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}

	/** Makes engine the one that messages go to, and starts the long poll once per process. */
	private static synchronized void listen(GalteNiaSync engine) {
		listening = engine;
		if (longPoll == null) {
			longPoll = new Thread(new Runnable() {
				public void run() {
					while (true) {
						poll();
					}
				}
			}, "galtenia-longpoll");
			longPoll.setDaemon(true);
			longPoll.start();
		}
	}

	/**
	 * One long poll on SERVER_WS's port (plain HTTP): a message in the answer is stored and shown
	 * by GalteNiaMessageNotification, then MSG_NOTIFICATION_RECEIVED goes out. Waits a second
	 * after a failure.
	 */
	private static void poll() {
		try {
			URL url = new URL(GalteNiaProperties.SERVER_WS.replaceFirst("^ws", "http") + "/apps/"
					+ GalteNiaProperties.getInstance().APP_ID + "/_messages");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(60000);
			try {
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					copy(con.getInputStream(), text);
					GalteNiaSync engine = listening;
					GalteNiaMessageNotification.received(engine.context, new String(text.toByteArray(), "UTF-8"));
					engine.broadcast("MSG_NOTIFICATION_RECEIVED");
				}
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				return;
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}
