/*
 * Holds one named place with its latitude and longitude in degrees as floats and an item id, plus
 * an icon path, a distance and a keyword list that callers set later. getGeoPoint and getLocation
 * turn the stored coordinates into the two position types used by the mapping and location
 * libraries.
 */
package com.zenvevia.amp.lib.map;

import java.util.ArrayList;
import java.util.List;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class AmpLocation {

	private String name;
	private float latitude;
	private float longitude;
	private int itemId;
	private String iconPath;
	private float distance;
	/**
	 * getKeywords hands out this same list, so changes made through it are seen here too.
	 */
	private final List<String> keywords = new ArrayList<String>();

	public AmpLocation(String name, float latitude, float longitude, int itemId) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public int getItemId() {
		return itemId;
	}

	public GeoPoint getGeoPoint() {
		// Microdegrees are rounded, not truncated: a latitude of 51.5 becomes 51500000.
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	public Location getLocation() {
		// The place name becomes the Location's provider string, and only latitude and longitude
		// are set on it.
		Location location = new Location(name);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public float getDistance() {
		return distance;
	}

	/**
	 * Holds 0 until a caller stores a value here; nothing in this class computes it.
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}
}
