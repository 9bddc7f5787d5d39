// Stand-in for Google's retired C2DM helper class C2DMBroadcastReceiver, which no registry serves.
// Receives the C2DM REGISTRATION/RECEIVE broadcasts and hands them to the C2DMReceiver service.
package com.zenvevia.amp.lib.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, C2DMReceiver.class);
		context.startService(intent);
	}
}
