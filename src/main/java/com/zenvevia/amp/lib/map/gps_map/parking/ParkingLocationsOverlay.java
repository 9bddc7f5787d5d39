/*
 * Pin layer for parking lots: tapping a ParkingItem pin places the shared info view at the tap
 * point and fills it from that pin's lot through ParkingService.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapActivity;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.google.android.maps.GeoPoint;

public class ParkingLocationsOverlay extends LocationsOverlay {

	private final String TAG = "ParkingLocationsOverlay";

	public ParkingLocationsOverlay(Drawable defaultMarker, AbstractGpsMapActivity ctx) {
		super(defaultMarker, ctx);
	}

	/**
	 * Left empty, so the listener setup LocationsOverlay would do here is skipped.
	 */
	public void setupInfoViewListener(LocationItem item){}

	public void showInfoView(LocationItem item, Point point) {
				// Every item in this layer must be a ParkingItem, or this cast throws.
				ParkingItem pItem = (ParkingItem)item;
				infoView.setLayoutParams(getInfoLayout(point));

				GeoPoint gp = item.getPoint();
				// Microdegrees become degrees: 40123456 / 1E6 = 40.123456, narrowed to float.
				AmpLocation parkingLocation = new AmpLocation(item.getName(), (float)(gp.getLatitudeE6()/1E6), (float)(gp.getLongitudeE6()/1E6), item.getId());
				ParkingService.showParkingInfo(infoView, infoTextView, pItem.getLot(), parkingLocation, mCtx);
				Log.d(TAG, "show info view");
		}
}
