// Stand-in for the Flurry Analytics SDK's FlurryAgent (com.flurry.android), which no registry serves.
// Plain analytics stand-in: it counts sessions, events and page views and writes them to the log; nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static int activeSessions;
	private static int eventCount;
	private static int pageViewCount;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		activeSessions++;
		Log.d(TAG, "session start (" + context.getClass().getSimpleName() + "), active: " + activeSessions);
	}

	public static synchronized void onEndSession(Context context) {
		if (activeSessions > 0)
			activeSessions--;
		Log.d(TAG, "session end (" + context.getClass().getSimpleName() + "), active: " + activeSessions);
	}

	public static void onEvent(String eventId) {
		onEvent(eventId, null);
	}

	public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
		eventCount++;
		Log.d(TAG, "event #" + eventCount + ": " + eventId + (parameters == null ? "" : " " + parameters));
	}

	public static synchronized void onPageView() {
		pageViewCount++;
		Log.d(TAG, "page views: " + pageViewCount);
	}
}
