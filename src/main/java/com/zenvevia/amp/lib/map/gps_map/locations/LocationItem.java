/*
 * Map overlay item that keeps a location's name, numeric id and optional icon next to the point
 * and title held by the base item. Its constructors pass the name to the base as the title with an
 * empty snippet. setName changes only this copy, and the icon takes effect only when the overlay
 * copies it into the item's marker.
 */
package com.zenvevia.amp.lib.map.gps_map.locations;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class LocationItem extends OverlayItem {
	
	private String name;
	private int itemId;
	private Drawable icon;
	
	private String TAG = "LocationItem";
	
	public LocationItem(GeoPoint point, String name, int itemId, Drawable marker) {
		super(point, name, "");
		this.name = name;
		Log.d(TAG, "setting location itemId to " + itemId);
		this.itemId = itemId;
		setIcon(marker);
	}
	
	public LocationItem(GeoPoint point, String name, int itemId){
		this(point,name,itemId,null);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getId() {
		return itemId;
	}
	public void setId(int itemId) {
		this.itemId = itemId;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public Drawable getIcon() {
		return icon;
	}

}
