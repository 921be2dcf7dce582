// Part of the small working replacement of the GalteNia sync SDK. (Shell: the GalteNia issue fills it in.)
package com.galtenia;

public class GalteNiaMessageNotification {

	public static String getLatestMessage(String appName) {
		return null;
	}
}
