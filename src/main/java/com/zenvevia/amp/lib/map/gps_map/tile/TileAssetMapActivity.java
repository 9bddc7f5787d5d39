package com.zenvevia.amp.lib.map.gps_map.tile;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TileAssetMapActivity extends GPSMapActivity implements TileMapInterface {

	private final String TAG = "TileAssetMapActivity";
	
	/**
	 * Menu ids start at Menu.FIRST, so these two never collide with each other.
	 */
	private static final int KEY = Menu.FIRST;
	private static final int LOCATE_ME = Menu.FIRST + 1;
	
	//base zoom level, read from the resources
	protected int baseZoom;
	
	//tile bounds, key is zoom level, value is bounds
	protected Map<Integer, TileManager.ZoomLevelTileBounds> tileBounds;
	
	TileManager.LoadTileTask	tileTask;
	
	//default start zoom, maybe there is a better baseline?
	protected int startingZoom;
	
	static Drawable tile = null;
	private int currentZoom;
	
	/**
	 * tile maps, map the file name to a tile, this is the same as filename for our asset example,
	 * but it doesn't have to be.
	 */
	volatile Map<String, SoftReference<TileItem>> tiles;
	
	protected volatile TileOverlay tileOverlay;
	/**
	 * base layer overlay holding the tiles of the base zoom level, covering the entire map
	 * for rapid switching.
	 * (cleared on pause to save memory)
	 */
	public volatile TileOverlay smallestOverlay;
	
	ZoomButtonsController.OnZoomListener zoomListener; 
		
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		Log.d(TAG,"loading tilemapactivity");
		
		// Tiles - from the config file
		minZoom = this.getResources().getInteger(R.integer.minZoom);
		maxZoom = this.getResources().getInteger(R.integer.maxZoom);		
		baseZoom = this.getResources().getInteger(R.integer.baseZoom);		
		
		super.onCreate(savedInstanceState, R.layout.gps_map);

		// sets up the map through the tile manager
		TileManager.setupMap(this, mapView);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// resumes the map after a pause, starting from the starting zoom level bounds
		TileManager.resumeMap(this, mapView, getStartingBounds());
	}

	@Override
	public void onPause() {
		super.onPause();

		// pause removes overlays to free up some heap memory, they should be re-added
		// during subsequent resume tasks		
		if (tileOverlay != null) {
			tileOverlay.clearOverlays();
			tileOverlay = null;
		}
		
		if (smallestOverlay != null) {
			smallestOverlay.clearOverlays();
			smallestOverlay = null;
		}
		
		// get the zoom level so we can restart using the current zoom level		
		currentZoom = mapView.getZoomLevel();		
	}
	
	/**
	 * get starting bounds for the starting zoom level
	 * @return
	 */
	private TileManager.ZoomLevelTileBounds getStartingBounds() {
		TileManager.ZoomLevelTileBounds startingBounds;
		
		if (tileBounds != null) {
			//get currently configured start bounds, based on bounds read early
			startingBounds = tileBounds.get(startingZoom);
		} else {
			//create a new dummy bounds, because bounds couldn't be read
			startingBounds = new TileManager.ZoomLevelTileBounds(1,0,100,0,100,false);
		}
		
		return startingBounds;
	}
	
	/**
	 * setup bounds loads the tile bounds for each zoom level from the integer resources
	 */
	@Override
	public void setupBounds() {
		Log.d(TAG,"tile asset about to set up bounds");
		
		// load tile bounds from the integer resources
		tileBounds = new HashMap<Integer, TileManager.ZoomLevelTileBounds>();
		
		int minXId,maxXId,minYId, maxYId;
		
		int minX,maxX,minY,maxY;
		
		String minXName,maxXName,minYName, maxYName;
		
		TileManager.ZoomLevelTileBounds bounds;
		
		int i;
		
		// read the bounds for each zoom level from the config file
		for (i=baseZoom; i<= maxZoom; i++)
		{			
			// With baseZoom 14 this reads minTileX_14, maxTileX_14, minTileY_14 and maxTileY_14.
			minXName = "minTileX_" + i;
			maxXName = "maxTileX_" + i;		
			minYName = "minTileY_" + i;		
			maxYName = "maxTileY_" + i;
	
			minXId = this.getResources().getIdentifier(minXName, "integer", this.getPackageName());
			maxXId = this.getResources().getIdentifier(maxXName, "integer", this.getPackageName());
			minYId = this.getResources().getIdentifier(minYName, "integer", this.getPackageName());
			maxYId = this.getResources().getIdentifier(maxYName, "integer", this.getPackageName());
			
			// getIdentifier returns 0 for a missing name, and getInteger(0) throws
			// Resources.NotFoundException, so every zoom in range needs all four integers.
			minX = this.getResources().getInteger(minXId);
			maxX = this.getResources().getInteger(maxXId);
			minY = this.getResources().getInteger(minYId);
			maxY = this.getResources().getInteger(maxYId);						
			
			bounds = new TileManager.ZoomLevelTileBounds(i, minX, maxX, minY, maxY, false);
			Log.d(TAG,"adding bounds:" + bounds);			
			tileBounds.put(i, bounds);
			
			
		}
			
		// start at the minimum zoom level	
		startingZoom = minZoom;
	}
		
	/**
	 * get tile takes a tile filename, and instantiates a drawable based on the tile
	 * @param filename
	 * @return
	 */
	public Drawable getTile(String filename) {
		Drawable result;
		
		InputStream is;
		try {
			is = getAssets().open(filename);
			try {
				result = Drawable.createFromStream(is, filename);
			} finally {
				FileService.closeQuietly(is);
			}
		} catch (IOException e) {		
			e.printStackTrace();
			result = null;
		}
				
		return result;
	}
	
	
	
	@Override
	public void setupBaseTiles() {

		if (tileBounds != null) {
			Log.d(TAG,"setting up base tiles");

			// setup smallest tile bounds	
			if (smallestOverlay == null) {
				Drawable placeholder = getResources().getDrawable(R.drawable.no_data_square);			
				smallestOverlay = new TileOverlay(this, mapView, baseZoom, placeholder);
				smallestOverlay.setBaseLayer(true);
				
				// Index 1 requires at least one overlay already in the list, and keeps the base
				// layer below tileOverlay at index 2, since overlays draw in list order.
				mapOverlays.add(1, smallestOverlay);
			}

			Log.d(TAG,"CHECK OVERLAYS");

			for (Overlay overlay: mapOverlays) {
				Log.d(TAG,"looking at overlay:" + overlay.toString() + " " + overlay.getClass().getName());
			}

			TileManager.ZoomLevelTileBounds bounds = tileBounds.get(baseZoom);
			
			// set up the overlay
			if (bounds != null) {
				smallestOverlay.setTileBounds(bounds.getMinXTile(),bounds.getMaxXTile(),bounds.getMinYTile(),bounds.getMaxYTile());
	
				String filename;			
				GeoPoint gp;
				int latStart, lonStart;
	
				// add every base zoom tile, reusing cached ones
				for (int x=bounds.getMinXTile(); x<=bounds.getMaxXTile(); x++) {
					for (int y=bounds.getMinYTile(); y<=bounds.getMaxYTile(); y++) {						
						filename = getFilename(baseZoom, x, y);
					
						// tiles must be set through setTiles first; a tile is reloaded only when
						// its soft reference is missing or already cleared.
						SoftReference<TileItem> softItem = tiles.get(filename);
						if (softItem == null || softItem.get() == null) {
							// make a soft reference
							final int xTile = x;
							final int yTile = y;
							final String filenameTmp = filename;
							
							// GeoPoint takes microdegrees, so 38.889 degrees becomes 38889000.
							latStart = (int) (TileManager.tileLatStart(yTile,baseZoom, smallestOverlay.inverseY) * 1E6);
							lonStart = (int) ((TileManager.tileLonStart(xTile,baseZoom) *1E6));
							
							gp = new GeoPoint(latStart,	lonStart);
							try {
								// The file name is also the cache key in tiles.
								SoftReference<TileItem> newSoftItem = new SoftReference<TileItem>(new TileItem(gp, filenameTmp, baseZoom, xTile, yTile, getTile(filenameTmp)));
												
								tiles.put(filenameTmp, newSoftItem);
								
								if (smallestOverlay != null) {
									smallestOverlay.addOverlay(newSoftItem.get());
								}
							} catch(OutOfMemoryError e) {
								Log.d(TAG,"base tiles out of memory");
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										if (tiles != null) {
											tiles.clear();
										}
										if (tileOverlay != null) {
											tileOverlay.clearOverlays();
										}
									}
								});						
							}
						} else {
							smallestOverlay.addOverlay(softItem.get());
						}
					}
				}			
			}
		}
	}
	
	/**
	 * setup tile overlays creates the tile overlay for the current zoom level if it is missing
	 */
	@Override
	public void setupTileOverlays() {
		
		if (tileOverlay == null) {
			Drawable placeholder = getResources().getDrawable(R.drawable.no_data_square);			
			tileOverlay = new TileOverlay(this, mapView, mapView.getZoomLevel(), placeholder);

			// Index 2 needs two overlays already present, so setupBaseTiles must have added
			// smallestOverlay first.
			mapOverlays.add(2,tileOverlay);
		}
	}
	
	
	
	
	
	/**
	 * get the asset filename of the tile based on zoom, x and y
	 * @return
	 */
	@Override
	public String getFilename(int zoomLevel, int xTile, int yTile)
	{	
		// Example: zoom 14, x 4686, y 6266 gives "tiles/14/4686/6266.png".
		return "tiles/" + zoomLevel + "/" + xTile + "/" + yTile + ".png";
	}
	
	/**
	 * Loads the tile for the given zoom, x and y from the assets.
	 */
	@Override
	public Drawable getTile(int zoomLevel, int xTile, int yTile) throws OutOfMemoryError {
		// Uses the same path scheme as setupBaseTiles, so both load the same asset for a given
		// tile.
		String filename = this.getFilename(zoomLevel, xTile, yTile);
		
		InputStream is = null;
		try {
			is = getAssets().open(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Drawable d;
		try {
			d = BitmapDrawable.createFromStream(is, filename);
		} finally {
			FileService.closeQuietly(is);
		}

		return d;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuItem item1 = menu.add(0, KEY, 0, "Key");
	    item1.setIcon(android.R.drawable.ic_menu_info_details);
	    MenuItem item2 = menu.add(0, LOCATE_ME, 1, "Locate Me");
	    item2.setIcon(android.R.drawable.ic_menu_mylocation);
	
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    switch (item.getItemId()) {
		    case KEY:
		        Intent intent = new Intent(this, MapKeyActivity.class);
		        this.startActivity(intent);
		        result = true;
		        break;
		    case LOCATE_ME:
		    	// Null when there is no location fix yet.
		    	GeoPoint gp = myLocationOverlay.getMyLocation();
		    	if (gp != null) 
		    		if (mapView.checkBounds(gp)){
		    			mapController.animateTo(gp);
		    		}else
		    		{
		    			CharSequence text = "You must be at the National Mall to use this feature.";
		    			int duration = Toast.LENGTH_SHORT;

		    			Toast toast = Toast.makeText(this, text, duration);
		    			toast.show();
		    		}
		    	else
		    	{
		    		CharSequence text = "Unable to get your current location.";
	    			int duration = Toast.LENGTH_SHORT;

	    			Toast toast = Toast.makeText(this, text, duration);
	    			toast.show();
		    	}
		    	result = true;
		    	break;
	        default:
	            // false leaves unhandled items to the system.
	            result =false;
	    }
	    return result;
	}
	
	/**
	 * Called when the zoom level changes, can be overridden as a hook to do stuff when zoom changes
	 */
	@Override
	public void zoomChanged(int newZoomLevel) {
		// Override as needed
	}


	@Override
	public int getMaxZoom() {
		return maxZoom;
	}


	@Override
	public List<Overlay> getOverlays() {
		return mapOverlays;
	}


	@Override
	public void setTiles(Map<String, SoftReference<TileItem>> tiles) {
		this.tiles = tiles;
	}


	@Override
	public Map<String, SoftReference<TileItem>> getTiles() {
		return tiles;
	}


	@Override
	public void setZoom(int zoomLevel) {
		mapController.setZoom(zoomLevel);
	}

	@Override
	public int getCurrentZoom() {
		return currentZoom;
	}

	@Override
	public int getStartingZoom() {
		return startingZoom;
	}

	@Override
	public TileOverlay getTileOverlay() {
		return tileOverlay;
	}

	@Override
	public TileManager.ZoomLevelTileBounds getBounds(int zoomLevel) {
		// Throws NullPointerException if setupBounds has not run, and returns null for zooms
		// outside baseZoom..maxZoom.
		return tileBounds.get(zoomLevel);
	}

	@Override
	public boolean isBoundsValid() {
		// True only once setupBounds has run.
		return tileBounds != null;
	}

	@Override
	public int getMinZoom() {
		return minZoom;
	}
}
