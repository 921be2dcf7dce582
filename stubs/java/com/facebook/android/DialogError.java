// Part of the plain stand-in for the Facebook Android SDK (see Facebook.java).
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
