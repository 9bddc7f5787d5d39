/*
 * Draws map tiles on a MapView as an ItemizedOverlay, stretching each TileItem's marker drawable
 * over the pixel rectangle between the projected corners of its tile. addOverlay appends tiles,
 * skipping duplicates, and every twelfth call prunes tiles from other zoom levels. Each populate
 * call makes the superclass read size() and createItem, and createItem loads a missing marker from
 * TileMapInterface.getTile, using the default marker when none is found. draw recomputes the
 * visible tile range, drops wrong-zoom tiles unless this is a base layer, and paints the rest, so
 * the list must be re-populated after any change.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class TileOverlay extends ItemizedOverlay<TileItem>
{

	/**
	 * Backing list for the superclass items: index i here is the index passed to createItem and
	 * counted by size().
	 */
	private volatile List<TileItem> mOverlays = new ArrayList<TileItem>();
	private TileMapInterface mAct;
	private MapView mMapView;
	private static final String TAG = "TileOverlay";
	long lastDraw;
	private int zoomLevel;
	boolean baseLayer;
	private Drawable defaultMarker;
	/**
	 * Inclusive visible tile range read by tileVisible, written by calculateBounds or
	 * setTileBounds, which both keep min no greater than max.
	 */
	int minXTile;
	int maxXTile;
	int minYTile;
	int maxYTile;
	boolean inverseY;
	/**
	 * Counts addOverlay calls since the last prune.
	 */
	int checkCount;


	public boolean isBaseLayer()
	{
		return baseLayer;
	}

	public void setBaseLayer(boolean baseLayer)
	{
		this.baseLayer = baseLayer;
	}

	public int getZoomLevel()
	{
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel)
	{
		this.zoomLevel = zoomLevel;
	}

	public TileOverlay(TileMapInterface cycleTileMapActivity,
			MapView mapView, int zoom, boolean inverseY, Drawable defaultMarker)
	{
		super(defaultMarker);
		this.defaultMarker = defaultMarker;
		this.mAct = cycleTileMapActivity;
		this.mMapView = mapView;
		this.zoomLevel = zoom;
		this.baseLayer = false;
		this.inverseY = inverseY;
		checkCount = 0;
		// populate makes the superclass call size() and createItem for each index, so it must
		// follow every change to mOverlays.
		this.populate();
	}
	
	

	public TileOverlay(TileMapInterface mAct, MapView mapView, int zoom, 
			Drawable defaultMarker)
	{
		this(mAct, mapView, zoom, false, defaultMarker);
	}

	public void addOverlay(TileItem overlay)
	{
		Log.d(TAG, "adding tile:" + overlay.getTilePath() + " total is "
				+ mOverlays.size() + " checkCount:" + checkCount);
		
		 // From zero, calls at counts 0 through 10 only increment, and the call that sees 11
		 // prunes and resets, so pruning runs on every twelfth call.
		 if(checkCount > 10)
		 {
			 this.removeOldTiles();
			 checkCount = 0;
		 }
		 else
		 {
			 checkCount++;
		 }
		
		// Duplicates, as judged by TileItem equality, are logged and not added again.
		if (!mOverlays.contains(overlay))
		{
			mOverlays.add(overlay);

		}
		else
		{
			Log.d(TAG, "overlay already has tile:" + overlay.getTilePath());
		}

		this.populate();

	}
	
	public void removeOldTiles()
	{
		Log.d(TAG, "begin removing old tiles");
		int i =0;
		while(i < mOverlays.size())
		{
			TileItem overlay = mOverlays.get(i);
			
			// Base layers keep tiles of every zoom; after a removal i is not advanced because the
			// next tile has shifted into slot i.
			if(!this.isBaseLayer())
			{
				if (overlay.getZoomLevel() != zoomLevel)
				{
					Log.d(TAG, "removing tile:" + overlay.getTilePath());
					this.removeTile(i, false);
				
					this.populate();
				}
				else
				{
					i++;
				}
			}
			else
			{
				i++;
			}
		}

	}
	
	/*remove all overlays from the list*/
	public void clearOverlays()
	{
		synchronized (mOverlays)
		{
			// Walks backward so each removal leaves the indices still to visit unchanged; passing
			// true also evicts the cached tile and recycles its bitmap.
			for (int i = mOverlays.size() - 1; i >= 0; i--)
			{
				TileItem overlay = mOverlays.get(i);
				Log.d(TAG, "removing tile:" + overlay.getTilePath());
				this.removeTile(i,true);
				this.populate();
			}
			mOverlays.clear();
			Log.d(TAG, "CLEARED OVERLAYS");
		}
		this.populate();
	}

	@Override
	protected TileItem createItem(int i)
	{
		TileItem tile = mOverlays.get(i);

		// The image is fetched only once per tile, at the overlay's current zoom, not the tile's
		// own zoom.
		if (tile.getMarker(0) == null)
		{
			
			
			try{
				Drawable draw = mAct.getTile(zoomLevel, tile
						.getTileX(), tile.getTileY());
				
	
				if (draw == null)
				{
					draw = defaultMarker;
					Log.d(TAG, "no tile, showing default marker");
				}
				
	
				tile.setMarker(draw);
				
			}
			catch (OutOfMemoryError e)
			{
				
				Log.d(TAG, "OUT OF MEMORY");
				
				e.printStackTrace();
				// Out of memory frees every tile and bitmap; the tile is still returned, with its
				// marker unset.
				this.clearOverlays();
				

			}
		}

		return tile;
	}

	

	protected void removeTile(int index, boolean clearMap)
	{
		
		TileItem overlay = mOverlays.get(index);
		
		if(overlay != null)
		{
			overlay.setRemoveFlag(false);
			overlay.setTileLoaded(false);
			
			if(clearMap)
			{
				// Only clearOverlays passes true; the tile's cached entry, keyed by its path, is
				// dropped too.
				mAct.getTiles().remove(overlay.getTilePath());

				BitmapDrawable bm = (BitmapDrawable)overlay.getMarker(0);
				if(bm != null)
				{
					Bitmap b = bm.getBitmap();
					if(b != null)
					{
						
						// Default marker
						if(bm.equals(this.defaultMarker))
						{
							Log.d(TAG, "DEFAULT MARKER");
						}
						else
						{
							Log.d(TAG, "NOT DEFAULT MARKER");
							b.recycle();
						}
						
					}

				}
			}
			
		}
		
		mOverlays.remove(index);
	}

	

	public int size()
	{
		return mOverlays.size();
	}

	// where the corners of the tile are.
	public GeoPoint startGeoPointForTileIndex(int x, int y, 
			int zoomto, MapView mapView)
	{

		double latstart = TileManager.tileLatStart(y, zoomto, this.inverseY);
		double lonstart = TileManager.tileLonStart(x, zoomto);

		// Degrees become integer microdegrees by truncation, e.g. 51.5 becomes 51500000.
		GeoPoint start = new GeoPoint((int) (latstart * 1e6),
				(int) (lonstart * 1e6));
		return start;
	}
	
	private Point startPointForTile(TileItem tile, MapView mapView)
	{
		Point startLoc = new Point();

		GeoPoint start = startGeoPointForTileIndex(tile.getTileX(), tile.getTileY(),
				tile.getZoomLevel(), mapView);
		
		Projection p = mapView.getProjection();
		p.toPixels(start, startLoc);
		

		return startLoc;

	}
	
	private Point endPointForTile(TileItem tile, MapView mapView)
	{
		Point endLoc = new Point();

		double latend = TileManager.tileLatEnd(tile.getTileY(), tile.getZoomLevel(),
				this.inverseY);
		double lonend = TileManager.tileLonEnd(tile.getTileX(), tile.getZoomLevel());

		GeoPoint end = new GeoPoint((int) (latend * 1e6), (int) (lonend * 1e6));
		Projection p = mapView.getProjection();
		p.toPixels(end, endLoc);

		
		return endLoc;

	}

	private Rect boundCorners(Drawable mid, Point startLoc, Point endLoc)
	{
		// The drawable argument is not used; the rectangle runs from the start corner's pixel to
		// the end corner's pixel.
		return new Rect(startLoc.x,
				startLoc.y, endLoc.x, endLoc.y);
	}
	
	public boolean tileVisible(TileItem overlay)
	{
		boolean visible = true;
		
		int x = overlay.getTileX();
		int y = overlay.getTileY();
		
		// With a bleed of zero there is no margin: for a range of 10 to 12, x = 13 is not visible.
		int tileBleed = 0;
		if(minXTile - tileBleed > x)
		{
			visible = false;
		}
		if(maxXTile + tileBleed < x)
		{
			visible = false;
		}
		if(minYTile - tileBleed > y)
		{
			visible = false;
		}
		if(maxYTile + tileBleed < y)
		{
			visible = false;
		}

		return visible;
		
	}

	@Override
	public void draw(Canvas pCanvas, MapView pMapView, boolean pShadow)
	{

		// Refreshes the visible range from the current view before any tile is handled.
		calculateBounds(pMapView);
		
		// Size == total loaded tiles
		int i = 0;
		while(i < mOverlays.size())
		{
			TileItem tile = mOverlays.get(i);
			
			
			
			if(!this.isBaseLayer())
			{
				if (tile.getZoomLevel() != zoomLevel)
				{
					Log.d(TAG, "tile not visible. removing:"+
							tile.getZoomLevel() +
							","+tile.getTileX()+","+tile.getTileY());

					// Not recycled here; continue skips i++ because the list has shifted down.
					this.removeTile(i, false);
					
					continue;
				}
			}

			if(tile.getZoomLevel() != zoomLevel && !this.isBaseLayer())
			{
				tile.setRemoveFlag(true);
			}
			


			Drawable tileImage = tile.getMarker(0);

			// Tiles whose image has not been set are skipped, not drawn.
			if(tileImage != null)
			{

				Point startLoc = startPointForTile(tile, mMapView);
				Point endLoc = endPointForTile(tile, mMapView);

				Rect cords = boundCorners(tileImage, startLoc, endLoc);
				tileImage.setBounds(cords);

				// Marked loaded only once bounds are set for this frame.
				tile.setTileLoaded(true);
				try{
					tileImage.draw(pCanvas);
				}
				catch(RuntimeException ex)
				{
					// Drawing a recycled bitmap throws; the tile is dropped and the loop goes on
					// without advancing i.
					ex.printStackTrace();
					Log.e(TAG,"This object has most likely been recycled");
					this.removeTile(i, false);

					continue;
				}

			}
			
			i++;
		}

	}
	
	

	@Override
    public boolean onTap(GeoPoint p, MapView mapView)
    {

        boolean val = false;
        
        try{
	        // An index error from the superclass is logged and treated as not handled, so false is
	        // returned.
	        val = super.onTap(p, mapView);
        }
        catch(ArrayIndexOutOfBoundsException ex)
        {
        	ex.printStackTrace();
        }

        return val;
    }
    
    @Override
    protected boolean onTap(int index)
    {
        boolean val = false;


        try{
	        val = super.onTap(index);
        }
        catch(ArrayIndexOutOfBoundsException ex )
        {
        	ex.printStackTrace();
        }

        return val;
    }
	
	
	private void calculateBounds(MapView pMapView)
	{
		GeoPoint centerPoint = pMapView.getMapCenter();


        // Spans come from the MapView in microdegrees, so they are divided by 1E6 to get degrees.
        float mapLatSpan =  (float)(pMapView.getLatitudeSpan() / 1E6);
        float mapLngSpan =  (float)(pMapView.getLongitudeSpan() / 1E6);
        
        float centerLat = (float)(centerPoint.getLatitudeE6() / 1E6);
        float centerLng = (float)(centerPoint.getLongitudeE6() / 1E6);
        
        // The top-left corner is center plus or minus half a span: with center latitude 40 and
        // span 2, startLat is 41 and endLat is 39.
        float startLat = centerLat + (mapLatSpan/2);
        
        float startLng = centerLng - (mapLngSpan/2);
        
        float endLat = centerLat - (mapLatSpan/2);
        
        float endLng = centerLng + (mapLngSpan/2);


        minXTile = TileManager.tileXForLongitude(startLng, zoomLevel);
        maxXTile = TileManager.tileXForLongitude(endLng, zoomLevel);
        minYTile = TileManager.tileYForLatitude(startLat, zoomLevel, 
        		this.inverseY);
        maxYTile = TileManager.tileYForLatitude(endLat, zoomLevel, 
        		this.inverseY);
        
        
        // Routine to make sure min is really less than max, just incase
        if(maxXTile < minXTile)
        {
        	int temp = minXTile;
        	minXTile = maxXTile;
        	maxXTile = temp;
        }
        if(maxYTile < minYTile)
        {
        	int temp = minYTile;
        	minYTile = maxYTile;
        	maxYTile = temp;
        }
		
	}
	
	/**
	 * Longitude bounds map to X tiles and latitude bounds to Y tiles, normalized like
	 * calculateBounds.
	 */
	public void setTileBounds(int minLonTile, int maxLonTile,
			int minLatTile, int maxLatTile)
	{
		this.minXTile = minLonTile;
		this.maxXTile = maxLonTile;
		this.minYTile = minLatTile;
		this.maxYTile = maxLatTile;
		
		if(maxXTile < minXTile)
        {
        	int temp = minXTile;
        	minXTile = maxXTile;
        	maxXTile = temp;
        }
        if(maxYTile < minYTile)
        {
        	int temp = minYTile;
        	minYTile = maxYTile;
        	maxYTile = temp;
        }
		
	}
	
	


}
