package com.pritedex.locator.galtenia;

import android.content.Context;

import com.pritedex.locator.AppStatics;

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
    }
    
    public void MBSyncFail() { 	
    }
    
    public void MBSyncInitDone() {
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
