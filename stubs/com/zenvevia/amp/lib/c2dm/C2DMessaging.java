// Stand-in for Google's retired C2DM helper class C2DMessaging (Android Cloud to Device Messaging), which no registry serves.
// Plain push stand-in: sends the C2DM registration request intent; no service answers it on current devices.
package com.zenvevia.amp.lib.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class C2DMessaging {
	private static final String TAG = "C2DMessaging";
	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	// The sender C2DMReceiver hands to its base class.
	private static final String SENDER_ID = "dummy@google.com";

	/** Asks the C2DM service to register this app; the answer would come to C2DMReceiver as a REGISTRATION intent. */
	public static void register(Context context) {
		Intent intent = new Intent(REQUEST_REGISTRATION_INTENT);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", SENDER_ID);
		if (context.startService(intent) == null)
			Log.w(TAG, "no C2DM registration service on this device");
	}
}
