/*
 * The launcher activity. Without an SD card it shows an error and stops. Otherwise it registers a
 * receiver that reports sync events back to this activity, starts a sync, and opens the tab host
 * at once if content already exists. A finished sync, or a failed one when content exists, also
 * opens the tab host. Errors are shown in a dialog that only OK closes, and OK finishes the
 * activity.
 */
package com.pritedex.lund;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.galtenia.utils.GalteNiaProperties;
import com.pritedex.locator.AppStatics;
import com.pritedex.locator.LocatorTabHost;
import com.pritedex.locator.galtenia.GalteNiaEventHandler;
import com.pritedex.locator.galtenia.GalteNiaReceiver;

/**
 * The launcher: shows the splash while the first content sync runs, then opens the tab host.
 */
public class Splash extends Activity implements GalteNiaEventHandler {

	private GalteNiaReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		if (!GalteNiaProperties.isSDCardPresent()) {
			showError(R.string.locator_error_no_sdcard_title, R.string.locator_error_no_sdcard_text);
			return;
		}
		receiver = new GalteNiaReceiver(this, this);
		receiver.registerReceivers();
		((AppStatics) getApplication()).getGalteNia().sync();
		if (hasContent()) {
			openTabHost();
		}
	}

	@Override
	protected void onDestroy() {
		// receiver stays null when onCreate stopped at the SD card check.
		if (receiver != null) {
			receiver.unregisterReceivers();
		}
		super.onDestroy();
	}

	private boolean hasContent() {
		return ((AppStatics) getApplication()).getGalteNia().hasContent();
	}

	private void openTabHost() {
		// Both onCreate and a later sync callback can get here. Once finish has run, the second
		// call does nothing.
		if (isFinishing()) {
			return;
		}
		// Content can exist while its database failed to open, and in that case the error is shown
		// instead of the tabs.
		if (!((AppStatics) getApplication()).getDb().isOpen()) {
			showError(R.string.locator_error_opening_data_title, R.string.locator_error_opening_data_text);
			return;
		}
		startActivity(new Intent(this, LocatorTabHost.class));
		finish();
	}

	private void showError(int title, int text) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(text).setCancelable(false)
				.setPositiveButton(R.string.OK_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	public void MBSyncStart() {
	}

	public void MBSyncDone() {
		openTabHost();
	}

	public void MBSyncFail() {
		// A failed sync still opens the tabs on earlier content; the error appears only when there
		// is no content at all.
		if (hasContent()) {
			openTabHost();
		} else {
			showError(R.string.locator_error_getting_init_data_title, R.string.locator_error_getting_init_data_text);
		}
	}

	public void MBSyncInitDone() {
		openTabHost();
	}

	public void MBSyncMsgNotificationReceived() {
	}

	public void MBSyncUploadDone() {
	}

	public void MBSyncUploadFailed() {
	}
}
