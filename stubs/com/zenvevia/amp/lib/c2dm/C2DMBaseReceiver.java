// Stand-in for Google's retired C2DM helper class C2DMBaseReceiver, which no registry serves.
// Plain push stand-in: an IntentService that hands C2DM REGISTRATION and RECEIVE intents to the subclass callbacks.
package com.zenvevia.amp.lib.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {
	private static final String TAG = "C2DMBaseReceiver";
	private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super("C2DM-" + senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
			String error = intent.getStringExtra("error");
			String registrationId = intent.getStringExtra("registration_id");
			// An error goes straight to onError here, with no retry; the C2DM helper also cleared
			// the stored registration id and retried with backoff on SERVICE_NOT_AVAILABLE.
			if (error != null) {
				onError(context, error);
			} else if (registrationId != null) {
				try {
					onRegistered(context, registrationId);
				} catch (IOException e) {
					Log.e(TAG, "registration not handed on", e);
				}
			} else if (intent.getStringExtra("unregistered") != null) {
				Log.d(TAG, "unregistered");
			}
		} else if (C2DM_INTENT.equals(action)) {
			onMessage(context, intent);
		}
	}
}
