// Stand-in for Google's Maps v1 add-on (com.google.android.maps.Overlay), written from the app's calls.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/** A layer drawn over the map; MapView draws overlays in list order and offers touches top-most first. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** @return true to ask for another frame */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** @return true when the tap was handled */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** @return true when the event was consumed */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** Sets the drawable's bounds so that it is centred on the point it is drawn at. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	/** Sets the drawable's bounds so that its bottom centre sits on the point it is drawn at. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}
}
