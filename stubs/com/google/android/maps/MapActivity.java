// Stand-in for Google's Maps v1 add-on (com.google.android.maps.MapActivity), written from the app's calls.
package com.google.android.maps;

import android.app.Activity;

/** Base activity of screens that hold a MapView. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
