/*
 * Forwards debug messages unchanged to Android's Log.d under the given tag.
 */
package com.zenvevia.amp.lib.debug;

import android.util.Log;

public class MyLog {

	private MyLog() {}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
