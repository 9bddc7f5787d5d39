// Stand-in for Google's Maps v1 add-on (com.google.android.maps.OverlayItem), written from the app's calls.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** One marked point of an ItemizedOverlay. */
public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** The marker is drawn with its own bounds, relative to the item's point. */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** @return the marker set on this item, null when none (the overlay's default is used then) */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
