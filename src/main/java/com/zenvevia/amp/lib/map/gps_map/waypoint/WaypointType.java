package com.zenvevia.amp.lib.map.gps_map.waypoint;

/**
 * Kind of a waypoint: id 1 means "no type"; POIs use -1. The icon path is a file name (its text
 * before the first '.' is also tried as a drawable name); the add-icon path is the icon's URL.
 */
public class WaypointType {

	private int id;
	private String name;
	private String iconPath;
	private String addIconPath;

	public WaypointType() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getAddIconPath() {
		return addIconPath;
	}

	public void setAddIconPath(String addIconPath) {
		this.addIconPath = addIconPath;
	}
}
