// Stand-in for the early (2010-2011) open-source Facebook Android SDK's Facebook class, which no registry serves.
// Plain sign-in stand-in: Facebook's old sign-in, Graph/REST posting and dialogs used here are retired, so
// authorize and dialogs report the service unavailable, requests fail with IOException, and no session
// becomes valid by itself. The access token and expiry are kept as the SDK kept them (SessionStore saves them).
package com.zenvevia.amp.lib.sn.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
	private static final String TAG = "Facebook";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** A token is held and, when it has an expiry (ms since epoch; 0 means none), it has not passed. */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Log.d(TAG, "sign-in unavailable for app " + mAppId);
		listener.onFacebookError(new FacebookError("Facebook sign-in is not available"));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize never starts a sign-in activity, so no result belongs to it.
		Log.d(TAG, "no sign-in pending for request " + requestCode);
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		throw new IOException("Facebook " + (graphPath == null ? "REST API" : "Graph API (" + graphPath + ")")
				+ " is not available for " + httpMethod);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onError(new DialogError("Facebook " + action + " dialog is not available"));
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
