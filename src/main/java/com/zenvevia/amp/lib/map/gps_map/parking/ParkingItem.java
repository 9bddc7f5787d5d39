package com.zenvevia.amp.lib.map.gps_map.parking;

import com.google.android.maps.GeoPoint;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;

/** Map pin of a parking location, carrying its lot's state. */
public class ParkingItem extends LocationItem {

	private final ParkingLot lot;

	public ParkingItem(GeoPoint point, String name, int itemId, ParkingLot lot) {
		super(point, name, itemId);
		this.lot = lot;
	}

	public ParkingLot getLot() {
		return lot;
	}
}
