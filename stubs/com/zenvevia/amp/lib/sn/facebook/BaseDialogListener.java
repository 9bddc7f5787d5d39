// Stand-in for BaseDialogListener from the early Facebook Android SDK's example app, which no registry serves.
// Subclasses handle onComplete; errors and cancels are logged.
package com.zenvevia.amp.lib.sn.facebook;

import android.util.Log;

public abstract class BaseDialogListener implements Facebook.DialogListener {
	private static final String TAG = "Facebook";

	public void onFacebookError(FacebookError e) {
		Log.e(TAG, "dialog Facebook error: " + e.getMessage());
	}

	public void onError(DialogError e) {
		Log.e(TAG, "dialog error: " + e.getMessage());
	}

	public void onCancel() {
		Log.d(TAG, "dialog canceled");
	}
}
