package com.pritedex.locator.galtenia;

import android.content.Context;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.db.DBHandler;

import java.io.File;

public class EventHandler implements GalteNiaEventHandler {
	Context c;
	public EventHandler(Context ctx) {
		GalteNiaReceiver rec;
		rec = new GalteNiaReceiver(ctx, this );
		rec.registerReceivers();
		c = ctx.getApplicationContext();
	}
	
    /** Override the following methods for Syncing events */
    public void MBSyncStart() {
    }
    
    public void MBSyncDone() {
    	keepPersonalData();
    }
    
    public void MBSyncFail() { 	
    }
    
    public void MBSyncInitDone() {
    	keepPersonalData();
    }

    /** When the sync replaced the content database, the user's favourites, points and tracks move from the old one into the new one. */
    private void keepPersonalData() {
    	File replaced = new File(((AppStatics) c).getGalteNia().getReplacedDbPath());
    	if (replaced.exists()) {
    		DBHandler db = ((AppStatics) c).getDb();
    		db.savePersonalData(replaced.getPath());
    		db.addSavedPersonalData();
    		replaced.delete();
    	}
    }

    /** Override the following for Message Notification events */
    public void MBSyncMsgNotificationReceived() {
    }
    
    /** Override following for Upload Data events */
    public void MBSyncUploadDone() {
    	//delete comments after successful data upload
		if (((AppStatics) c.getApplicationContext()).getDb() != null)  ((AppStatics) c.getApplicationContext()).getDb().deleteComments();

    }

    public void MBSyncUploadFailed() {
    	
    }
}
