package com.zenvevia.amp.lib.map.gps_map.parking;

/**
 * State of one parking lot. The no-argument lot stands for a lot with no live data (offline):
 * enabled, 0% full, no type.
 */
public class ParkingLot {

	private int itemId;
	private int percentFull;
	private String type;
	private boolean enabled;

	public ParkingLot() {
		this.enabled = true;
		this.percentFull = 0;
	}

	/** A missing percentFull reads as 0 and a missing enabled flag as enabled. */
	public ParkingLot(ParkingLotTO to) {
		this.itemId = to.getItemId();
		this.percentFull = to.getPercentFull() == null ? 0 : to.getPercentFull();
		this.type = to.getType();
		this.enabled = to.getEnabled() == null || to.getEnabled();
	}

	public int getItemId() {
		return itemId;
	}

	public int getPercentFull() {
		return percentFull;
	}

	public String getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
