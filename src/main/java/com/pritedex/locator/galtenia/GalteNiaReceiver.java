/*
 * Turns the sync library's broadcasts into calls on a GalteNiaEventHandler. The constructor builds
 * seven action names, each a fixed prefix plus the app name read from a string resource.
 * registerReceivers then listens for all seven on the given context, and onReceive maps whichever
 * action arrives to the matching handler method. unregisterReceivers stops every registration in
 * one call.
 */
package com.pritedex.locator.galtenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pritedex.locator.R;

public class GalteNiaReceiver extends BroadcastReceiver
{
	 private Context context = null;
	 private GalteNiaEventHandler handler;
	 
	 private String UPLOAD_DONE;
	 private String UPLOAD_FAILED;
	 private String SYNC_DONE;
	 private String SYNC_INIT_DONE;
	 private String SYNC_START;
	 private String SYNC_FAIL;
	 private String MSG_NOTIFICATION_RECEIVED;
	 
	 private String[] ACTION_INTENTS;

	 public GalteNiaReceiver(Context ctx, GalteNiaEventHandler handler)
	 {
	  super();
	  context = ctx;
	  this.handler = handler;

	  // With app name N, SYNC_DONE becomes "com.galtenia.SYNC_DONE.N", so the filters match only
	  // broadcasts that carry this app's suffix.
	  String appName = ctx.getString(R.string.galtenia_appname);
	  
	  UPLOAD_DONE = "com.galtenia.UPLOAD_DONE." 					+ appName;
	  UPLOAD_FAILED = "com.galtenia.UPLOAD_FAILED." 				+ appName;
	  SYNC_DONE = "com.galtenia.SYNC_DONE." + appName;
	  SYNC_INIT_DONE = "com.galtenia.SYNC_INIT_DONE." 			+ appName;
	  SYNC_START = "com.galtenia.SYNC_START." 					+ appName;
	  SYNC_FAIL = "com.galtenia.SYNC_FAIL." 						+ appName;
	  MSG_NOTIFICATION_RECEIVED = "com.galtenia.MSG_NOTIFICATION_RECEIVED." + appName;
	  
	  ACTION_INTENTS = new String[] {SYNC_DONE,SYNC_INIT_DONE, SYNC_START, SYNC_FAIL, MSG_NOTIFICATION_RECEIVED, UPLOAD_DONE, UPLOAD_FAILED};
	 }
	 
	 @Override
	 public void onReceive(Context context, Intent intent)
	 {
		 String action = intent.getAction();
		 // Actions are compared ignoring case; an action that matches none of the seven calls
		 // nothing.
		 if (action.equalsIgnoreCase(SYNC_START))
		 {
			 handler.MBSyncStart();
		 }
		 else if (action.equalsIgnoreCase(SYNC_DONE))
		 {
			 this.handler.MBSyncDone();
		 }
		 else if (action.equalsIgnoreCase(SYNC_FAIL))
		 {
			 handler.MBSyncFail();
		 }
		 else if (action.equalsIgnoreCase(SYNC_INIT_DONE))
		 {
			 handler.MBSyncInitDone();
		 }
		 else if (action.equalsIgnoreCase(MSG_NOTIFICATION_RECEIVED))
		 {
			 handler.MBSyncMsgNotificationReceived();
		 }
		 else if (action.equalsIgnoreCase(UPLOAD_DONE)) 
		 {
			 handler.MBSyncUploadDone();
		 }
		 else if (action.equalsIgnoreCase(UPLOAD_FAILED)) 
		 {
			 handler.MBSyncUploadFailed();
		 }
	 }
	 
	 public void registerReceivers() {
		 // Each action gets its own filter on this same receiver, which is why a single
		 // unregisterReceiver call is enough to remove them all.
		 for (String action : ACTION_INTENTS) {
			 context.registerReceiver(this, new IntentFilter(action));
		 }
	 }
	 
	 public void unregisterReceivers() {
		 context.unregisterReceiver(this);
	 }
}
