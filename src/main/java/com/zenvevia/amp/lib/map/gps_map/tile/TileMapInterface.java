package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.drawable.Drawable;

import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.google.android.maps.Overlay;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;

/**
 * Implementations must also be a MapActivity, because the loader casts to it when memory runs out.
 * Tiles are looked up by getFilename but stored under the TileItem's tile path, so cache hits rely
 * on both matching.
 */
public interface TileMapInterface extends GPSMapView.OnZoomChangeDelegate,GPSMapView.OnPanDelegate,GPSMapView.OnMapLoadedDelegate
{
	/**
	 * resumeMap reads 0 as no zoom set.
	 */
	int getCurrentZoom();
	/**
	 * Get the filename for the tile
	 * @param zoom
	 * @param tx
	 * @param ty
	 * @return
	 */
	public String getFilename(int zoom,
			int tx, int ty);
	/**
	 * A reference to the softreferences for this map
	 * @return
	 */
	public Map<String, SoftReference<TileItem>> getTiles();
	/**
	 * Set the softReferences to be used with this map
	 * @param tiles
	 */
	public void setTiles(Map<String, SoftReference<TileItem>> tiles);
	/**
	 * Return the bounds for a particular zoom level
	 * @param zoomLevel
	 * @return
	 */
	public TileManager.ZoomLevelTileBounds getBounds(int zoomLevel);
	/**
	 * Setup the tiles that are placed under the highly detailed tiles
	 */
	public void setupBaseTiles();
	/**
	 * Get a tile for a particular zoom, x and y position
	 * @param zoom
	 * @param tilex
	 * @param tiley
	 * @return
	 */
	public Drawable getTile(int zoom, int tilex, int tiley);
	/**
	 * Set the zoom for a particular tilemap
	 * @param zoom
	 */
	public void setZoom(int zoom);


	/**
	 * Setup all the information for the bounds of the map
	 */
	public void setupBounds();
	/**
	 * Is this maps bounds valid?
	 * @return
	 */
	public boolean isBoundsValid();
	/**
	 * Get the tile overlay for this map
	 * @return
	 */
	public TileOverlay getTileOverlay();
	/**
	 * Setup the tile overlays for this map
	 */
	public void setupTileOverlays();
	/**
	 * Get the maximum supported zoom level
	 * @return
	 */
	int getMaxZoom();
	/**
	 * Get the overlays for the list
	 * @return
	 */
	List<Overlay> getOverlays();
	/**
	 * Get the mininum supported zoom level
	 * @return
	 */
	int getMinZoom();
	
	/**
	 * Used by resumeMap only when getCurrentZoom returns 0.
	 */
	int getStartingZoom();
}
