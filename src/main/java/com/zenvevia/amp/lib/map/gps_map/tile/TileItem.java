/*
 * Represents one map tile as an overlay item: a GeoPoint anchor, the tile's asset path, its zoom
 * level and x/y grid position, and two flags that callers set and read. Title and snippet are
 * always empty. TileAssetMapActivity anchors each item at the tile's start latitude and longitude
 * in microdegrees, passes the decoded tile as marker, and caches items by path.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class TileItem extends OverlayItem {
	
	//position of the tile in the tile grid
	private int zoomLevel;
	private int tileX;
	private int tileY;
	
	private String tilePath;
	
	//tracks whether a tile has loaded yet
	private boolean tileLoaded;
	
	/**
	 * Starts false; only setRemoveFlag changes it.
	 */
	private boolean removeFlag;

	/**
	 * Zoom level and tile x/y stay 0 here until their setters are called.
	 */
	public TileItem(GeoPoint gp, String tilePath) {
		super(gp, "", "");
		this.tilePath = tilePath;
		tileLoaded = false;		
	}
	
	public TileItem(GeoPoint gp, String tilePath, int zoomLevel, int tileX, int tileY) {
		super(gp, "", "");
		this.tilePath = tilePath;
		this.zoomLevel = zoomLevel;
		this.tileX = tileX;
		this.tileY = tileY;
		tileLoaded = false;		
	}
	
	public TileItem(GeoPoint gp, String tilePath, int zoomLevel, int tileX, int tileY, Drawable marker) {
		super(gp, "", "");
		this.tilePath = tilePath;
		this.zoomLevel = zoomLevel;
		this.tileX = tileX;
		this.tileY = tileY;
		tileLoaded = false;
		setMarker(marker);
	}
	
	public String getTilePath() {
		return tilePath;
	}

	public void setTilePath(String tilePath) {
		this.tilePath = tilePath;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public int getTileY() {
		return tileY;
	}

	public void setTileY(int tileY) {
		this.tileY = tileY;
	}

	public int getTileX() {
		return tileX;
	}

	public void setTileX(int tileX) {
		this.tileX = tileX;
	}

	public void setTileLoaded(boolean tileLoaded) {
		this.tileLoaded = tileLoaded;
	}

	public boolean isTileLoaded() {
		return tileLoaded;
	}

	public void setRemoveFlag(boolean removeFlag) {
		this.removeFlag = removeFlag;
	}

	public boolean flaggedToRemove() {
		return removeFlag;
	}
}
