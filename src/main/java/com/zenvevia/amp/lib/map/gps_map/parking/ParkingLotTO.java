package com.zenvevia.amp.lib.map.gps_map.parking;

/**
 * One lot: {"itemId": 27311, "percentFull": 40, "type": "percentage"|"boolean"|"none",
 * "enabled": true}. percentFull -1 means closed.
 */
public class ParkingLotTO {

	private int itemId;
	private Integer percentFull;
	private String type;
	private Boolean enabled;

	public int getItemId() {
		return itemId;
	}

	public Integer getPercentFull() {
		return percentFull;
	}

	public String getType() {
		return type;
	}

	public Boolean getEnabled() {
		return enabled;
	}
}
