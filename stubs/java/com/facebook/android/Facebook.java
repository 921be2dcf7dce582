// Plain stand-in for the Facebook Android SDK (a sign-in service that can't be reached here): the
// sign-in always succeeds, and each post is kept in memory, where a test can read it, and answered
// with the new post's id.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** What was posted: path, then the parameters (message, picture). */
	public static final List<Object[]> posts = new ArrayList<Object[]>();

	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = appId + "-token";
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		if (accessToken == null) {
			throw new IOException("not signed in");
		}
		synchronized (posts) {
			posts.add(new Object[] { graphPath, params });
			return "{\"id\":\"" + posts.size() + "\"}";
		}
	}
}
