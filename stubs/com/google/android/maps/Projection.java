// Stand-in for Google's Maps v1 add-on (com.google.android.maps.Projection), written from the app's calls.
package com.google.android.maps;

import android.graphics.Point;

/** Converts between map coordinates and view pixels. */
public interface Projection {

	/** @param out filled and returned; a new Point when null */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
