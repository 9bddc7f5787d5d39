package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.map.gps_map.MapCoverOverlay;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TileManager {

	private static final String TAG = "TileManager";
	
	private static MapCoverOverlay baseCover;

	private static LoadTileTask tileTask;

	private static int MAP_COVER_POSITION = 0;

	/**
	 * Setup the call backs and base maps for this map tile overlay
	 * 
	 * @param map
	 */
	public static void setupMap(TileMapInterface map, GPSMapView mapView) {
		setupDelegates(mapView, map);
		setupBaseCover(map);
		map.setupBounds();
	}

	public static void resumeMap(TileMapInterface map, GPSMapView mapView,
			ZoomLevelTileBounds startingBounds) {
		//Resume the tiles from soft references
		if (map.getTiles() == null) {
			// Synchronized because the load task reads and writes this map off the UI thread,
			// while the UI thread can clear it.
			map
					.setTiles(Collections
							.synchronizedMap(new HashMap<String, SoftReference<TileItem>>()));
		}
		map.setupBaseTiles();
		// Make the necessary tile overlays on the mapview
		map.setupTileOverlays();

		// A current zoom of 0 is treated as unset, so zoom 0 is never restored and the starting
		// zoom is used instead.
		if (map.getCurrentZoom() != 0) {
			map.setZoom(map.getCurrentZoom());
		}else{
			map.setZoom(map.getStartingZoom());
		}
		// Degrees are scaled to microdegrees, and the cast truncates.
		mapView.restrictToBounds((int) (1000000 * startingBounds
				.getMinLongitude()), (int) (1000000 * startingBounds
				.getMaxLongitude()), (int) (1000000 * startingBounds
				.getMinLatitude()), (int) (1000000 * startingBounds
				.getMaxLatitude()));
		setupDelegates(mapView, map);
		mapView.setSatellite(false);

	}

	/**
	 * Set the tiles on the mapview;
	 * 
	 * @param tiles
	 * @param map
	 */
	public static void relayTiles(Map<String, SoftReference<TileItem>> tiles,
			TileMapInterface map, GPSMapView mapView) {
		// If the tiles are currently being laid, stop them
		if (tileTask != null) {
			// tileTask is static, so only one load task runs across all maps. The cancelled task
			// stops work at its next isCancelled check, and AsyncTask skips its onPostExecute.
			Log.d(TAG, "cancel already running tile task");
			tileTask.cancel(true);
		}
		// With invalid bounds the previous task is still cancelled and nothing replaces it.
		if (map.isBoundsValid()) {
			mapView.invalidate();
			tileTask = new LoadTileTask(tiles, map, mapView);
			tileTask.execute();
		}
	}

	
	private static void setupDelegates(GPSMapView mapView, TileMapInterface map) {
		Log.d(TAG, "Setting delegates");
		mapView.setZoomDelegate(map);
		mapView.setPanDelegate(map);
		mapView.setLoadedDelegate(map);
	}

	private static void setupBaseCover(TileMapInterface map) {
		// Create a base cover for this map.
		baseCover = new MapCoverOverlay(true);
		// Index 0 puts the cover first in the overlay list, so it draws beneath the other
		// overlays.
		map.getOverlays().add(MAP_COVER_POSITION, baseCover);
	}

	/**
	 * Returns the tile y for the given latitude
	 * 
	 * @param latitude
	 * @param zoom
	 * @param inverseY
	 * @return
	 */
	public static int tileYForLatitude(double latitude, int zoom,
			boolean inverseY) {
		// Mercator y in degrees, so latitude 0 gives log(tan(pi/4)) = 0. The next line scales it
		// to the same units as oShift.
		double mvy = Math.log(Math.tan((90 + latitude) * Math.PI / 360.0))
				/ (Math.PI / 180.0);
		mvy = mvy * oShift / 180.0;
		// Calculate the resolution for this zoom level
		double res = initialRes / (Math.pow(2, zoom));
		// Get the tile y
		int ty = (int) (Math.ceil((mvy + oShift) / res / (double) (tileSize)) - 1);
		if (inverseY) {
			// Flips to rows counted from the north. For a row inside 0 to 2^zoom - 1 this is
			// 2^zoom - 1 - ty, so at zoom 1 row 1 becomes 0.
			ty = (int)Math.abs(ty+1-Math.pow(2,zoom));
		}
		return ty;
	}

	/**
	 * Convert a longitude (x coordinate) to a tile x coordinate
	 * 
	 * @param longitude
	 * @param zoom
	 * @return
	 */
	public static int tileXForLongitude(double longitude, int zoom) {
		double mvx = oShift * longitude / 180.0;
		// Calculate the resolution for this zoom level
		double res = initialRes / (Math.pow(2, zoom));
		// Get the tile x
		return (int) (Math.ceil((mvx + oShift) / res / (double) (tileSize)) - 1);
	}

	
	public static double tileLatEnd(int ty, int zoom, boolean inverseY) {
		if (inverseY) {
			ty = (int)Math.abs(ty+1-Math.pow(2,zoom));
		}
		double res = initialRes / (Math.pow(2, zoom));
		// Calculate the max y for this
		double maxy = (ty * tileSize * res) - oShift;
		double mvy = (maxy / oShift) * 180.0;
		// Inverse of the Mercator formula in tileYForLatitude, so a y of 0 gives latitude 0.
		double maxLatitude = 180 / Math.PI
				* (2 * Math.atan(Math.exp(mvy * Math.PI / 180.0)) - Math.PI / 2.0);

		return maxLatitude;
	}

	public static double tileLonEnd(int tx, int zoom) {
		double res = initialRes / (Math.pow(2, zoom));
		// tx + 1 gives the eastern edge. At zoom 0, tile 0 spans -180 to 180.
		double maxx = ((tx + 1) * tileSize * res) - oShift;
		return (maxx / oShift) * 180.0;
	}

	
	public static double tileLatStart(int ty, int zoom, boolean inverseY) {
		if (inverseY) {
			ty = (int)Math.abs(ty+1-Math.pow(2,zoom));
		}
		double res = initialRes / (Math.pow(2, zoom));
		// Calculate the min y for this
		double miny = ((ty + 1) * tileSize * res) - oShift;
		double mvy = (miny / oShift) * 180.0;
		double minLatitude = 180 / Math.PI
				* (2 * Math.atan(Math.exp(mvy * Math.PI / 180.0)) - Math.PI / 2.0);
		return minLatitude;
	}

	public static double tileLonStart(int tx, int zoom) {
		double res = initialRes / (Math.pow(2, zoom));
		double minx = (tx * tileSize * res) - oShift;
		return (minx / oShift) * 180.0;
	}


	/**
	 * Returns GeoPoint for the center of the tile (tx, ty)
	 * 
	 * @param tx
	 * @param ty
	 * @param zoom
	 * @return 
	 */
	public static GeoPoint tileCenter(int tx, int ty, int zoom) {
		  
		// Move to the center of the tile
		double txCenter = tx + 0.5;
		// Rows count from the north here, regardless of inverseY. At zoom 0, tile (0, 0) gives
		// latitude and longitude 0.
		double tyCenter = ty + 0.5;
		double numTiles = Math.pow(2, zoom);
		
		// Calculate lon
		double lon = ((txCenter / numTiles) * 360) - 180;
		  
		// Calculate lat
		double lat = Math.atan(Math.sinh(Math.PI * (1-(2*tyCenter)/numTiles))); 
		    
		// Return radians to degrees
		lat = Math.toDegrees(lat);
		    
		// Microdegrees, and the int cast truncates toward zero.
		return new GeoPoint((int)(lat*1000000), (int)(lon*1000000));    
	}

	/**
	 * The OShift constant for this map projection
	 */
	private static final double oShift = 20037508.342789244;
	/**
	 * The constant initial resolution for this map projection
	 */
	private static final double initialRes = 156543.03392804097;
	/**
	 * The size of the tile for this map
	 */
	private static final int tileSize = 256;

	/**
	 * Inclusive tile index ranges for one zoom level. invertY says whether Y indices count from
	 * the north, as with inverseY in the conversions.
	 */
	public static class ZoomLevelTileBounds {

		private int zoomLevel;
		private boolean invertY;

		public ZoomLevelTileBounds(int zoomLevel, int minXTile,
				int maxXTile, int minYTile, int maxYTile, boolean invertY) {
			super();
			this.zoomLevel = zoomLevel;
			this.minXTile = minXTile;
			this.maxXTile = maxXTile;
			this.minYTile = minYTile;
			this.maxYTile = maxYTile;
			this.invertY = invertY;
		}

		public int getZoomLevel() {
			return zoomLevel;
		}

		public void setZoomLevel(int zoomLevel) {
			this.zoomLevel = zoomLevel;
		}

		public int getMinXTile() {
			return minXTile;
		}

		public void setMinXTile(int minXTile) {
			this.minXTile = minXTile;
		}

		public int getMaxXTile() {
			return maxXTile;
		}

		public void setMaxXTile(int maxXTile) {
			this.maxXTile = maxXTile;
		}

		public int getMinYTile() {
			return minYTile;
		}

		public void setMinYTile(int minYTile) {
			this.minYTile = minYTile;
		}

		public int getMaxYTile() {
			return maxYTile;
		}

		public void setMaxYTile(int maxYTile) {
			this.maxYTile = maxYTile;
		}

		public double getMinLongitude() {
			return tileLonStart(this.minXTile, this.zoomLevel);
		}

		public double getMaxLongitude() {
			return tileLonEnd(this.maxXTile, this.zoomLevel);
		}

		public double getMinLatitude() {
			return tileLatEnd(this.invertY ? this.maxYTile : this.minYTile, this.zoomLevel,this.invertY);
		}

		public double getMaxLatitude() {
			return tileLatStart(this.invertY ? this.minYTile : this.maxYTile, this.zoomLevel,this.invertY);
		}

		public GeoPoint getZoomCenter() {
			double minLongitude = this.getMinLongitude();
			double maxLongitude = this.getMaxLongitude();
			double minLatitude = this.getMinLatitude();
			double maxLatitude = this.getMaxLatitude();

			// Plain average of degrees, not the Mercator midpoint.
			double centerLat = (minLatitude + maxLatitude) / 2.0;
			double centerLon = (minLongitude + maxLongitude) / 2.0;

			return new GeoPoint((int)(1000000.0*centerLat),(int)(1000000.0*centerLon));
		}

		private int minXTile, maxXTile, minYTile, maxYTile;

	}

	/**
	 * This class processes the tiles that need to be loaded into the view
	 * 
	 */
	public static class LoadTileTask extends AsyncTask<Integer, TileItem, Boolean> {

		Map<String, SoftReference<TileItem>> mTiles;
		TileMapInterface mMap;
		GPSMapView mMapView;
		int zoomLevel;
		int minVisibleLonTile, maxVisibleLonTile, minVisibleLatTile,
				maxVisibleLatTile;
		GeoPoint gp;
		boolean redraw;

		/**
		 * 
		 * @param tiles
		 *            list of tiles currently on the map
		 * @param map
		 *            the map the tiles will be laid on
		 */
		LoadTileTask(Map<String, SoftReference<TileItem>> tiles,
				TileMapInterface map, GPSMapView mapView) {
			this.mTiles = tiles;
			this.mMap = map;
			this.mMapView = mapView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// This runs on the UI thread, so view state is read here before the background loop.
			mMap.setupTileOverlays();

			if (mTiles == null) {
				mTiles = Collections
						.synchronizedMap(new HashMap<String, SoftReference<TileItem>>());
			}

			redraw = false;
			GeoPoint center = mMapView.getMapCenter();
			int latSpan = mMapView.getLatitudeSpan();
			int lonSpan = mMapView.getLongitudeSpan();
			zoomLevel = mMapView.getZoomLevel();

			// Outside the supported range, the tiles of the nearest supported level are loaded.
			if (zoomLevel < mMap.getMinZoom()) {
				zoomLevel = mMap.getMinZoom();
			} else if (zoomLevel > mMap.getMaxZoom()) {
				zoomLevel = mMap.getMaxZoom();
			}

			Log.d(TAG, "setting zoomLevel:" + zoomLevel);

			// Find the bounds of the map that is currently visible

			int currMinLat = (int) (center.getLatitudeE6() - (0.5 * latSpan));
			int currMaxLat = (int) (center.getLatitudeE6() + (0.5 * latSpan));

			int currMinLon = (int) (center.getLongitudeE6() - (0.5 * lonSpan));
			int currMaxLon = (int) (center.getLongitudeE6() + (0.5 * lonSpan));

			// Determine the tile bounds that the current map view
			// Lay on top of.
			this.minVisibleLonTile = tileXForLongitude(currMinLon / 1e6,
					zoomLevel);
			this.maxVisibleLonTile = tileXForLongitude(currMaxLon / 1e6,
					zoomLevel);
			this.minVisibleLatTile = tileYForLatitude(currMinLat / 1e6,
					zoomLevel,mMap.getTileOverlay().inverseY);
			this.maxVisibleLatTile = tileYForLatitude(currMaxLat / 1e6,
					zoomLevel,mMap.getTileOverlay().inverseY);

			// Longitude order can flip, so the pair is swapped to keep min <= max.
			if (minVisibleLonTile > maxVisibleLonTile) {
				int temp = minVisibleLonTile;
				minVisibleLonTile = maxVisibleLonTile;
				maxVisibleLonTile = temp;
			}

			// With inverseY the southern latitude maps to the larger row, so the pair is swapped
			// to keep min <= max.
			if (minVisibleLatTile > maxVisibleLatTile) {
				int temp = minVisibleLatTile;
				minVisibleLatTile = maxVisibleLatTile;
				maxVisibleLatTile = temp;
			}

			// Fix the tile values to be within the bounds of this zoom level

			Log.d(TAG, "getting bounds for zoom level:" + zoomLevel);
			ZoomLevelTileBounds currentBounds = mMap.getBounds(zoomLevel);
			Log.d(TAG, "is currentBounds null:" + (currentBounds == null));
			// getBounds must return non-null for every level from min to max zoom. If the whole
			// view lies past one edge, both ends collapse to that edge tile, so one row or column
			// is still loaded.
			if (minVisibleLonTile < currentBounds.getMinXTile()) {
				minVisibleLonTile = currentBounds.getMinXTile();
			} else if (minVisibleLonTile > currentBounds.getMaxXTile()) {
				minVisibleLonTile = currentBounds.getMaxXTile();
			}

			if (maxVisibleLonTile > currentBounds.getMaxXTile()) {
				maxVisibleLonTile = currentBounds.getMaxXTile();
			} else if (maxVisibleLonTile < currentBounds.getMinXTile()) {
				maxVisibleLonTile = currentBounds.getMinXTile();
			}

			if (minVisibleLatTile < currentBounds.getMinYTile()) {
				minVisibleLatTile = currentBounds.getMinYTile();
			} else if (minVisibleLatTile > currentBounds.getMaxYTile()) {
				minVisibleLatTile = currentBounds.getMaxYTile();
			}

			if (maxVisibleLatTile > currentBounds.getMaxYTile()) {
				maxVisibleLatTile = currentBounds.getMaxYTile();
			} else if (maxVisibleLatTile < currentBounds.getMinYTile()) {
				maxVisibleLatTile = currentBounds.getMinYTile();
			}

			mMap.getTileOverlay().setZoomLevel(zoomLevel);
			
			mMap.getTileOverlay().setTileBounds(minVisibleLonTile,
					maxVisibleLonTile, minVisibleLatTile, maxVisibleLatTile);

		}

		@Override
		protected void onProgressUpdate(TileItem... values) {

			// publishProgress is always called with a single item.
			TileItem item = values[0];

			TileOverlay tileOverlay = mMap.getTileOverlay();
			
			if (tileOverlay != null) {
				if (item != null && tileOverlay != null
						&& tileOverlay.getZoomLevel() == zoomLevel) {
					tileOverlay.addOverlay(item);
				}
			}

			super.onProgressUpdate(values);

		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Read all the tiles into memory (as SoftReferences) if they arent
			// already

			for (int y = minVisibleLatTile; y <= maxVisibleLatTile; y++) {
				for (int x = minVisibleLonTile; x <= maxVisibleLonTile; x++) {
					// Cancellation is checked per tile, so a cancelled task keeps looping but does
					// no more work.
					if (!this.isCancelled()) {

						String filename = mMap.getFilename(zoomLevel, x, y);

						// Check if this tile is already in memory
						SoftReference<TileItem> softItem = mMap.getTiles().get(
								filename);
						// Check if the soft reference of this item is null
						if (softItem != null && softItem.get() != null) {
							TileItem item = softItem.get();
							// A cached tile is republished only while it is not yet loaded.
							if (item != null && !item.isTileLoaded()) {
								redraw = true;
								publishProgress(softItem.get());
							}
						} else {
							Log.d(TAG, "loading tile:" + filename);
							// Construct the GeoPoint coordinates for this tile

							int latStart = (int) (tileLatStart(y, zoomLevel,
									mMap.getTileOverlay().inverseY) * 1e6d);
							// The north edge and the west edge together make gp the tile's
							// north-west corner.
							int lonStart = (int) (tileLonStart(x, zoomLevel) * 1e6d);

							gp = new GeoPoint(latStart, lonStart);

							if (minVisibleLonTile <= x
									&& maxVisibleLonTile >= x
									&& minVisibleLatTile <= y
									&& maxVisibleLatTile >= y) {

								Drawable tile = null;

								try {

									// Set a softReference to this item and put
									// it onto the publisher
									SoftReference<TileItem> softItem2 = new SoftReference<TileItem>(
											new TileItem(gp, filename,
													zoomLevel, x, y, tile));
									mMap.getTiles().put(
											softItem2.get().getTilePath(),
											softItem2);
									redraw = true;
									publishProgress(softItem2.get());
								} catch (OutOfMemoryError e) {
									Log
											.d(TAG, "OutOfMemory");
									((MapActivity)mMap).runOnUiThread(new Runnable(){

										@Override
										public void run() {
											Log.d(TAG,
													"out of memory, clearing tiles");
											mMap.getTiles().clear();
											mMap.getTileOverlay()
													.clearOverlays();
										}
										
									});
								}
							}
						}
					}
				}
			}
			// True only if some tile was published, and onPostExecute invalidates the view only
			// then.
			return redraw;
		}
		
		@Override
		protected void onPostExecute(Boolean redraw) {
			super.onPostExecute(redraw);
			if (redraw) {
				mMapView.invalidate();
			}
		}

	}
	
}
