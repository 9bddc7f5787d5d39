package com.zenvevia.amp.lib.map.gps_map.waypoint;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A user waypoint or a GIS point of interest on the GPS map. The id is the waypoint's row id (or
 * the POI's item id), which is also the ItemID of its rows in GPSPhotos.
 */
public class WaypointItem extends OverlayItem {

	private int id;
	private String name;
	private boolean poi;
	private boolean visible = true;
	private boolean hasPhotos;
	private WaypointType type;
	private WaypointsService.GPSPhoto primaryPhoto;

	public WaypointItem(GeoPoint point, boolean hasPhotos) {
		super(point, "", "");
		this.hasPhotos = hasPhotos;
	}

	/** Copies everything but the point, e.g. for a waypoint dropped at a new place. */
	public WaypointItem(GeoPoint newPoint, WaypointItem copyFrom) {
		super(newPoint, copyFrom.getName() == null ? "" : copyFrom.getName(), "");
		this.id = copyFrom.id;
		this.name = copyFrom.name;
		this.poi = copyFrom.poi;
		this.visible = copyFrom.visible;
		this.hasPhotos = copyFrom.hasPhotos;
		this.type = copyFrom.type;
		this.primaryPhoto = copyFrom.primaryPhoto;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPOI() {
		return poi;
	}

	public void setPOI(boolean poi) {
		this.poi = poi;
	}

	public WaypointType getType() {
		return type;
	}

	public void setType(WaypointType type) {
		this.type = type;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean hasPhotos() {
		return hasPhotos;
	}

	public WaypointsService.GPSPhoto getPrimaryPhoto() {
		return primaryPhoto;
	}

	void setPrimaryPhoto(WaypointsService.GPSPhoto primaryPhoto) {
		this.primaryPhoto = primaryPhoto;
		this.hasPhotos = primaryPhoto != null;
	}
}
