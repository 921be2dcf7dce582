// Part of the plain stand-in for the Facebook Android SDK (see Facebook.java).
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
