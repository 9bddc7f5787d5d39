// Stand-in for Google's Maps v1 add-on (com.google.android.maps.MapController), written from the app's calls.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public final class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, false);
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point, true);
	}

	/** @return the zoom level now in force (clamped to 1..21) */
	public int setZoom(int zoomLevel) {
		return mapView.applyZoom(zoomLevel);
	}

	/** Picks the closest zoom at which the spans (micro-degrees) around the centre fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.fitSpan(latSpanE6, lonSpanE6);
	}
}
