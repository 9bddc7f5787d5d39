package com.zenvevia.amp.lib.map.gps_map.parking;

/**
 * Outer JSON of the parkinginfo endpoint (Gson, default field names): {"lotInfo": "<JSON text of
 * a ParkingArrayTO>"}.
 */
public class ParkingObjectTO {

	private String lotInfo;

	public String getLotInfo() {
		return lotInfo;
	}
}
