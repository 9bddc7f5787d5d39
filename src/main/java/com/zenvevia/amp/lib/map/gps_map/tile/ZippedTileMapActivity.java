/*
 * Shows a tiled map whose tile PNGs sit in a folder managed by TileFactory, built from the
 * intent's "Id". onCreate runs a task that processes the map if it is installed, or, if the
 * connection mode allows it, a task that downloads it. finishedProcessingMap is the delegate
 * callback that receives the map info: it sets the zoom range, builds per-zoom tile bounds and
 * relays tiles. Zoom changes are clamped to that range and the view is kept inside the lat/lon box
 * from the intent. Search and Near Me menu entries appear only when the map's SearchableMap
 * property is true.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.tiled.TileFactory;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.HashMap;
import java.util.Map;

public class ZippedTileMapActivity extends TileAssetMapActivity implements TileFactory.ProcessMapDelegate
{
	private final String TAG = "TileMapActivity";
	
	/**
	 * Intent bounds in microdegrees, set in setMapBoundsRestrictions and reapplied by every
	 * zoomToBounds call.
	 */
	private int maxLon;
	private int maxLat;
	private int minLon;
	private int minLat;
	TileFactory tileFactory;
	TileFactory.TileMapInfo tileInfo;
	/**
	 * Menu item ids for the search and Near Me entries.
	 */
	private final int SEARCH = 1;
	private final int NEAR_ME = 2;
	/**
	 * Cached by onCreateOptionsMenu and read by onPrepareOptionsMenu.
	 */
	boolean searchable;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTitle(this.getIntent().getStringExtra("Name"));
		int id = this.getIntent().getIntExtra("Id", 0);
		tileFactory = new TileFactory(this, this, id, true);
		// Placeholder until finishedProcessingMap sets baseZoom to the map's minimum zoom.
		baseZoom = 0;

		setupTiles();

		// Restrict map to min/max
		Log.d(TAG, "setting map bounds restrictions");

		setMapBoundsRestrictions();

	}
	
	@Override
    protected void onDestroy()
    {
	    super.onDestroy();
	    Debug.stopMethodTracing();
    }
	
	private void setMapBoundsRestrictions()
	{
		// Missing extras default to 0; a value such as 37.7749 becomes 37774900 after truncation.
		minLat = (int) (this.getIntent().getDoubleExtra("minLat", 0) * 1E6);
		maxLat = (int) (this.getIntent().getDoubleExtra("maxLat", 0) * 1E6);
		minLon = (int) (this.getIntent().getDoubleExtra("minLon", 0) * 1E6);
		maxLon = (int) (this.getIntent().getDoubleExtra("maxLon", 0) * 1E6);

		Log.d(TAG, "bounds:" + minLat + "," + maxLat + "," + minLon + ","
				+ maxLon);

		mapView.restrictToBounds(minLon, maxLon, minLat, maxLat);
	}
	
	public int zoomToBounds()
	{

		int zoomToSet = this.mapView.getZoomLevel();

		// Clamps the current zoom: with a range of 12 to 17, 18 becomes 17, 10 becomes 12, and 14
		// stays.
		if (minZoom > zoomToSet)
		{
			zoomToSet = minZoom;
		}
		else if (maxZoom < zoomToSet)
		{
			zoomToSet = maxZoom;
		}
		else
		{
			zoomToSet = this.mapView.getZoomLevel();
		}

		// The view is then re-restricted, and if checkAllBounds reports it is outside, it pans
		// back.
		mapController.setZoom(zoomToSet);

		// Make sure we stay restricted
		mapView.restrictToBounds(minLon, maxLon, minLat, maxLat);
		if (!mapView.checkAllBounds())
		{
			mapView.panToBounds(true);
		}

		return zoomToSet;
	}
		
	private void setupTiles()
	{
		if (tileFactory.isMapInstalled())
		{
			TileFactory.ProcessMapTask pt = tileFactory.createNewProcessMapTask();
			pt.execute();
		}
		else
		{
			// The connection mode may show an alert; if it refuses, no task starts and no tiles
			// load.
			boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(this, "Map downloading");
			if (allow)
			{
				TileFactory.DownloadMapTask dt = tileFactory.createNewDownloadMapTask();
				dt.execute();
			}
		}
	}
	
	@Override
	public void finishedProcessingMap(TileFactory.TileMapInfo result)
	{
		this.minZoom = result.getMinZoom();
		// baseZoom must be set before setupBounds, whose loop starts from it.
		this.baseZoom = this.minZoom;
		this.maxZoom = result.getMaxZoom();

		this.tileInfo = result;

		Log.d(TAG, "have tileInfo:" + this.tileInfo.toString());

		// setupBounds needs tileInfo and the zoom range set above; relaying runs last, once bounds
		// and base tiles exist.
		this.setupBounds();

		this.setupBaseTiles();

		TileManager.relayTiles(tiles, this, mapView);
		
	}
	
	@Override
	public void setupBounds()
	{
		// Before the map is processed there is no info, and tileBounds is left unchanged.
		if (this.tileInfo == null)
		{
			Log.d(TAG, "tileInfo is null, returning nothing");
			return;
		}

		this.tileBounds = new HashMap<Integer, TileManager.ZoomLevelTileBounds>();

		// Set up the bounds manually from the map's zoom level info
		Map<Integer, TileFactory.ZoomInfo> tileZooms = this.tileInfo.getZoomLevels();

		// Every level from baseZoom to maxZoom inclusive must have an entry in getZoomLevels,
		// because a missing one is null and is dereferenced.
		for (int i = this.baseZoom; i <= this.maxZoom; i++)
		{
			Log.d(TAG, "setting up zoom " + i);
			TileFactory.ZoomInfo zoomInfo = tileZooms.get(i);
			TileManager.ZoomLevelTileBounds bounds = new TileManager.ZoomLevelTileBounds(i,
					zoomInfo.getMinXTile(), zoomInfo.getMaxXTile(),
					zoomInfo.getMinYTile(), zoomInfo.getMaxYTile(), false);
			Log.d(TAG, "adding bounds:" + bounds);
			this.tileBounds.put(i, bounds);
		}

		this.startingZoom = this.minZoom;
	}
	
	
	/**
	 * Super overrides
	 */

	@Override
	public void zoomChanged(int newZoom)
	{

		Log.d(TAG, "zoom changed:" + newZoom + " minZoom:" + this.minZoom
				+ " maxZoom:" + this.maxZoom);

		// zoomToBounds returns the clamped zoom; tiles are relayed only when it differs from the
		// overlay's zoom and is within maxZoom.
		int realNewZoom = this.zoomToBounds();

		if (realNewZoom != this.tileOverlay.getZoomLevel()
				&& realNewZoom <= this.maxZoom)
		{
			// Pull new tiles
			TileManager.relayTiles(tiles, this, mapView);
		}
		

	}
	
	@Override
	public Drawable getTile(String path)
	{
		Drawable tile = null;

		Bitmap bm =ImageFinder.getBitmap(this, path);
		// When no bitmap is found, null is returned, leaving any fallback to the caller.
		if(bm == null)
		{
			return tile;
		}

		tile = new BitmapDrawable(bm);
		return tile;
	}

	@Override
	public Drawable getTile(int zoomLevel, int xTile, int yTile)
			throws OutOfMemoryError
	{
		String filename = getFilename(zoomLevel, xTile, yTile);

		return this.getTile(filename);

	}

	@Override
	public String getFilename(int zoomLevel, int xTile, int yTile)
	{
		// Stays empty when tileFactory is null.
		String filename = "";
		
		if(tileFactory != null)
		{


			// The zoom is appended straight to getMapsFolderPath with no separator added; in
			// folder layout, zoom 14, x 2607, y 3280 gives 14/2607/3280.png.
			if (this.getResources().getBoolean(R.bool.use_tile_folders))
			{
				// Files are in folders
				filename = tileFactory.getMapsFolderPath() + zoomLevel + "/"
						+ xTile + "/" + yTile + ".png";
			}
			else
			{
				// Files are one dir, e.g. 14-2607-3280.png
	
				filename = tileFactory.getMapsFolderPath() + zoomLevel + "-"
						+ xTile + "-" + yTile + ".png";
	
			}
		}

		return filename;
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Read with "true" as the default argument; the lock is released in finally even if the
    	// read throws.
    	searchable = false;
    	
    	DatabaseService db = Factory.getMainDatabase();
		try
		{
			db.lock();
			searchable = Boolean.parseBoolean(db.getItemExtraProperty(mapID,
					"SearchableMap", "true"));
		}
		finally
		{
			db.unlock();
		}

		if (searchable)
		{
	        menu.add(Menu.NONE, SEARCH, Menu.NONE, "Search")
	        .setIcon(android.R.drawable.ic_search_category_default)
	        .setAlphabeticShortcut('s');
		}

        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	if(searchable)
    	{
    		// Removed and re-added on each showing, so Near Me appears only while a location fix
    		// exists.
    		menu.removeItem(NEAR_ME);
    	
	    	if(this.myLocationOverlay.getMyLocation() != null)
	    	{
		    	menu.add(Menu.NONE, NEAR_ME, 1, "Near Me")
		    	.setIcon(android.R.drawable.ic_menu_compass);
	    	}
    	}
    	
    	return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
       {

	        case SEARCH:
	        {
	        	this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	        	
	        	onSearchRequested();
	        	
	        	break;
	        }
	        case NEAR_ME:
	        {
	        	FlurryManager.nearMePressed();
	        	
	        	Intent intent = new Intent().setClass(this, LocationsActivity.class);

				intent.putExtra("nearMe", true);
						
				// Without a fix, LocationsActivity starts with only the nearMe flag set.
				if(this.myLocationOverlay.getMyLocation() != null)
				{
					AmpLocationManager locationManager = Factory.getLocationManager();
					Location startingLoc = locationManager.getLastLocation(this.myLocationOverlay);

					intent.putExtra("Name", this.getIntent().getStringExtra("Name"));
					intent.putExtra("mapId", this.mapID);
					
					intent.putExtra("nearMeLat", startingLoc.getLatitude());
					intent.putExtra("nearMeLon", startingLoc.getLongitude());
				}
				
				this.startActivity(intent);
	        	
	        	break;
	        }
	        default:
	        {
	            // Unknown ids return false so other handlers can take them.
	            result = false;
	            break;
	        }
        }
        return result;
    }
	
	@Override
    public boolean onSearchRequested()
    {
		boolean initiated = false;
		
		DatabaseService db = Factory.getMainDatabase();
		// The property is re-read here rather than taken from the cached field, so this works even
		// if the options menu was never created.
		boolean searchable = false;
		try
		{
			db.lock();
			searchable = Boolean.parseBoolean(db.getItemExtraProperty(mapID,
					"SearchableMap", "true"));
		}
		finally
		{
			db.unlock();
		}
		Log.d(TAG, "searchable?"+searchable);
		if(searchable)
		{
			Bundle searchBundle = new Bundle();
	        searchBundle.putBoolean("nearMe", false);
	        searchBundle.putInt("mapId", this.mapID);
	        
	        Log.d(this.TAG, "Setting up search.  mapid is:"+this.mapID);
	        
	        if(this.myLocationOverlay.getMyLocation() != null)
	        {	        	
	        	AmpLocationManager locationManager = Factory.getLocationManager();
	        	Location startingLoc = locationManager.getLastLocation(this.myLocationOverlay);
	        	
	        	searchBundle.putDouble("nearMeLat", startingLoc.getLatitude());
	        	searchBundle.putDouble("nearMeLon", startingLoc.getLongitude());
	        }
	        // The bundle travels as app search data, carrying mapId, nearMe false and, when a fix
	        // exists, its coordinates.
	        this.startSearch(null, false, searchBundle, false);
	        
	        initiated = true;
		}
		else
		{
			// When search is off, an alert is shown and false is returned.
			AlertService.presentAlert(this, 
		    		this.getString(R.string.search_unavailable_title), 
		    		this.getString(R.string.search_unavailable_text));
		}
        return initiated;
    }
}
