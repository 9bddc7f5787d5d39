/*
 * Holds the decoded parkingLots list, and returns a new empty list when that field was absent, so
 * callers can iterate without null checks.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import java.util.ArrayList;
import java.util.List;

/** {"parkingLots": [ParkingLotTO, ...]} */
public class ParkingArrayTO {

	private List<ParkingLotTO> parkingLots;

	public List<ParkingLotTO> getParkingLots() {
		return parkingLots == null ? new ArrayList<ParkingLotTO>() : parkingLots;
	}
}
