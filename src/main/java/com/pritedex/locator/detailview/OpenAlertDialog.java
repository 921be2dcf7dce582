/*
 * AlertDialog whose dismissal a flag can block, so that button handlers can keep it on screen
 * after bad input.
 */
package com.pritedex.locator.detailview;

import android.app.AlertDialog;
import android.content.Context;

public class OpenAlertDialog extends AlertDialog {
	/**
	 * Starts false, so until it is set the dialog closes like a plain AlertDialog.
	 */
	private boolean stayOpen;

	public OpenAlertDialog(Context context) {
		super(context);
	}
	
	// ignores dismissal while stayOpen is set
	public void dismiss() {
		if(!stayOpen)
			super.dismiss();
	}
	
	public void setStayOpen(boolean v){
		this.stayOpen = v;
	}
	
	public boolean isStayOpen(){
		return this.stayOpen;
	}
}
