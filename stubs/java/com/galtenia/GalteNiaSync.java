// Part of the small working replacement of the GalteNia sync SDK (not served from a package
// registry): the sync engine. (Skeleton: the GalteNia issue fills it in.)
package com.galtenia;

import android.content.Context;

public class GalteNiaSync {

	public GalteNiaSync(Context context) {
	}

	/** Starts a content sync off the UI thread. */
	public void sync() {
	}

	/** Uploads the app DB's My_comments rows off the UI thread. */
	public void upload() {
	}
}
