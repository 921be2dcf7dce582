// Part of the small working replacement of the GalteNia sync SDK (not served from a package
// registry): the push messages. A message the long poll receives is stored in the internal DB's
// msg_notifications table and shown in the status bar (layout mb_notification_layout, drawable
// status_bar_icon); tapping it opens the app's LocatorTabHost with the action
// android.intent.action.NOTIFICATION.
package com.galtenia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

public class GalteNiaMessageNotification {

	private static final int NOTIFICATION_ID = 1;

	/** The newest message stored for this device (the internal DB is the app's own), or null. */
	public static String getLatestMessage(String appName) {
		SQLiteDatabase db = GalteNiaSync.openInternalDb();
		try {
			Cursor c = db.rawQuery("SELECT msg FROM msg_notifications ORDER BY date_recieved DESC, rowid DESC LIMIT 1", null);
			String msg = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return msg;
		} finally {
			db.close();
		}
	}

	/** Stores a received message and posts its status-bar notification from the main looper. */
	static void received(final Context context, final String msg) {
		SQLiteDatabase db = GalteNiaSync.openInternalDb();
		try {
			db.execSQL("INSERT INTO msg_notifications (msg, user_viewed, date_recieved) VALUES (?, 0, ?)", new Object[] { msg, System.currentTimeMillis() });
		} finally {
			db.close();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				show(context, msg);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private static void show(Context context, String msg) {
		int icon = resource(context, "drawable", "status_bar_icon");
		RemoteViews view = new RemoteViews(context.getPackageName(), resource(context, "layout", "mb_notification_layout"));
		view.setImageViewResource(resource(context, "id", "image_icon"), icon);
		view.setTextViewText(resource(context, "id", "text"), msg);

		Intent open = new Intent("android.intent.action.NOTIFICATION");
		open.setClassName(context, "com.pritedex.locator.LocatorTabHost");
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification n = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setTicker(context.getString(resource(context, "string", "ticket_msg")))
				.setContentTitle(context.getString(resource(context, "string", "notificaiton_msg")))
				.setContentText(msg)
				.setContent(view)
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, n);
	}

	private static int resource(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
