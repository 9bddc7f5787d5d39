// Stand-in for BaseRequestListener from the early Facebook Android SDK's example app, which no registry serves.
// Subclasses handle onComplete; failures are logged.
package com.zenvevia.amp.lib.sn.facebook;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	private static final String TAG = "Facebook";

	public void onIOException(IOException e) {
		Log.e(TAG, "request failed: " + e.getMessage());
	}

	public void onFileNotFoundException(FileNotFoundException e) {
		Log.e(TAG, "resource not found: " + e.getMessage());
	}

	public void onMalformedURLException(MalformedURLException e) {
		Log.e(TAG, "bad URL: " + e.getMessage());
	}

	public void onFacebookError(FacebookError e) {
		Log.e(TAG, "Facebook error: " + e.getMessage());
	}
}
