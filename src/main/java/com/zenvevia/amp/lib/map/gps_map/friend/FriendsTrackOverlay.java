/*
 * A map Overlay that keeps no state of its own. draw returns what the base Overlay returns, and
 * onTap logs the tap before deferring to the base.
 */
package com.zenvevia.amp.lib.map.gps_map.friend;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.HashMap;

public class FriendsTrackOverlay extends Overlay {
	private final String TAG = "TracksOverlay";

	public FriendsTrackOverlay(HashMap<String, Object> friend, GPSMapActivity act){
		super();
	}
	
	/**
	 * Builds a rectangle whose lower-left corner is at p. For example, p (100,200) and a 20x30
	 * drawable give left 100, top 170, right 120, bottom 200.
	 */
	private Rect boundLeftBottom(Drawable drawable, Point p){
		int left = p.x;
		int top = p.y - drawable.getIntrinsicHeight();
		int right = p.x + drawable.getIntrinsicWidth();
		int bottom = p.y;
		
		return new android.graphics.Rect(left, top, right, bottom);
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// The base result is passed back to the map unchanged.
		boolean retVal = super.draw(canvas, mapView, shadow, when);

		return retVal;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {

		Log.d(TAG, "TAP TAP TAP");
		return super.onTap(p, mapView);
	}
}
