package com.pritedex.locator.galtenia;

public interface GalteNiaEventHandler {
    /** Override the following methods for Syncing events */
    public void MBSyncStart();
    public void MBSyncDone();
    public void MBSyncFail();
    public void MBSyncInitDone();

    /** Override the following for Message Notification events */
    public void MBSyncMsgNotificationReceived();
    
    /** Override following for Upload Data events */
    public void MBSyncUploadDone();
    public void MBSyncUploadFailed();
}
