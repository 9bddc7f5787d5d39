/*
 * Downloads a map's archive from a URL stored on the item, unpacks it under the app's files
 * directory and scans the tiles into a TileMapInfo with one ZoomInfo per zoom level. The
 * constructor looks up the URL and derives the zip, parent and per-map folder paths from the
 * archive's file name, and every later step reads those paths. DownloadMapTask runs download,
 * unzip and scan in the background while updating a progress dialog, and ProcessMapTask only scans
 * a folder that is already there. Both tasks hand a non-null result to the ProcessMapDelegate on
 * the UI thread, or show an error dialog. The use_tile_folders boolean resource chooses which tile
 * layout is scanned.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.ConnectivityService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads, unpacks and indexes the tiles of a tiled map.
 *
 */
public class TileFactory {

	// Attributes
	private static final String TAG = "TileFactory";
	
	private final String MAPS_FOLDER = "/maps/";
	private final String PARENT_MAPS_PATH;
	private final String MAPS_FOLDER_PATH;
	private final String ZIP_FILE_PATH;
	/**
	 * Every tile is taken as 256 by 256 pixels, so each zoom level's size is a multiple of these.
	 */
	private final int TILE_WIDTH = 256;
	private final int TILE_HEIGHT = 256;
	
	/**
	 * Null when built with the two-argument constructor, which is for callers that start no task;
	 * both tasks call it when they finish with a result.
	 */
	private ProcessMapDelegate delegate;
		
	private Context mCtx;
	private int mapId;
	private String zipFileName;
	private String mapUrl;
	private boolean isGps;
	/**
	 * 
	 * @param mCtx
	 * @param delegate
	 * @param mapId
	 * @param isGps - true if the map should be treated as a GPS enabled map, false otherwise.
	 */
	public TileFactory(Context mCtx, ProcessMapDelegate delegate, int mapId, boolean isGps) {
		super();
		this.mCtx = mCtx;
		this.mapId = mapId;
		this.delegate = delegate;
		this.isGps = isGps;
		
		// The database lookup runs during construction, so Factory's database and navigation
		// manager must be ready before a TileFactory is built.
		this.mapUrl = this.findMapUrl();
		Log.d(TAG, "mapUrl: " + mapUrl);
		// local filename to store map. With no stored map path the map id names the files; nothing is
		// downloaded into them, so the download task ends in the error dialog.
		String[] urlPieces = (mapUrl != null ? mapUrl : mapId + ".zip").split("/");
		// The last path segment becomes the local archive name, so a URL ending in maps/park.zip
		// gives "park.zip".
		this.zipFileName = urlPieces[urlPieces.length-1];
		
		PARENT_MAPS_PATH = mCtx.getFilesDir() + MAPS_FOLDER;
		// The folder name is the archive name up to its first dot, so "park.v2.zip" gives
		// ".../maps/park/". A name with no dot makes substring throw, and construction fails.
		MAPS_FOLDER_PATH = mCtx.getFilesDir() + MAPS_FOLDER + zipFileName.substring(0, zipFileName.indexOf(".")) + "/";
		// The archive sits directly in the files directory, which is the same place that
		// openFileOutput in save writes to.
		ZIP_FILE_PATH = mCtx.getFilesDir() + "/" + zipFileName;
	}
	
	
	
	/**
	 * Constructor for situations where no AsyncTasks will be started
	 */
	public TileFactory(Context mCtx, int mapId) {
		this(mCtx, null, mapId, false);
	}
	
	/**
	 * The map counts as installed once its folder exists, whatever the folder holds.
	 */
	public boolean isMapInstalled() {
		File file = new File(this.MAPS_FOLDER_PATH);
		return file.exists();
	}
	/**
	 * Reads tiles named "zoom-x-y.ext" from the map folder.
	 * @return an instance of TileMapInfo that represents the Map.
	 */
	public TileMapInfo processMap() throws Exception {
		Log.d(TAG, "looking in directory:" + this.MAPS_FOLDER_PATH);
		File file = new File(this.MAPS_FOLDER_PATH);
		// listFiles returns null when the folder is missing, and then tiles.length throws; the
		// tasks catch this, return null and show the error dialog.
		File[] tiles = file.listFiles();
		Log.d(TAG, "tiles size:" + tiles.length);
		Log.d(TAG, "sorted tiles. tiles size:" + tiles.length);
		TileMapInfo info = new TileMapInfo(this.MAPS_FOLDER_PATH);
		for(File tile : tiles) {
			try {
				String tileName = tile.getName();
				// strip file extension
				tileName = tileName.substring(0, tileName.indexOf("."));
				Log.d(TAG, "processing tile:" + tileName);
				// Names with fewer than three dash-separated parts, or with non-numeric parts,
				// throw and are skipped one file at a time.
				String[] tileVals = tileName.split("-");
				int zoom = Integer.parseInt(tileVals[0]);
				int x = Integer.parseInt(tileVals[1]);
				int y = Integer.parseInt(tileVals[2]);
							
				// The get below needs a non-null map, even though addZoomLevel would also create
				// one.
				if(info.getZoomLevels() == null) {
	    			info.setZoomLevels(new HashMap<Integer, ZoomInfo>());
	    		}
				Map<Integer, ZoomInfo> zoomLevels = info.getZoomLevels();
				ZoomInfo zoomLevel = zoomLevels.get(zoom);
				if(zoomLevel == null) {
					zoomLevel = new ZoomInfo(zoom, TILE_WIDTH, TILE_HEIGHT);
					info.addZoomLevel(zoomLevel);
				}
				zoomLevel.addTile(x, y, TILE_WIDTH, TILE_HEIGHT);
			} catch(NumberFormatException nfe) {
				// just ignore...
			} catch(IndexOutOfBoundsException ioobe) {
				// just ignore...
			}
		}
		
		return info;
	}
	
	
	/**
	 * Reads tiles laid out as zoom/x/y.ext folders.
	 * @return an instance of TileMapInfo for the given process map
	 * @throws Exception
	 */
	public TileMapInfo processMapFolders() throws Exception {
		Log.d(TAG, "looking in directory:" + this.MAPS_FOLDER_PATH);
		File file = new File(this.MAPS_FOLDER_PATH);
		File[] zoomFolders = file.listFiles();
		Log.d(TAG, "zooms size:" + zoomFolders.length);
		TileMapInfo info = new TileMapInfo(this.MAPS_FOLDER_PATH);
		// Each child of the map folder is a zoom level named by its number; a non-numeric name
		// throws and the catch skips that entry.
		for(File z : zoomFolders) {
			try {
				String zoomName = z.getName();
				Log.d(TAG, "zoomName:" + zoomName);
				int zoom = Integer.parseInt(zoomName);
				Log.d(TAG, "zoom is " + zoom);
				if(info.getZoomLevels() == null) {
	    			info.setZoomLevels(new HashMap<Integer, ZoomInfo>());
	    		}
				Map<Integer, ZoomInfo> zoomLevels = info.getZoomLevels();
				ZoomInfo zoomLevel = zoomLevels.get(zoom);
				if(zoomLevel == null) {
					zoomLevel = new ZoomInfo(zoom, TILE_WIDTH, TILE_HEIGHT);
					info.addZoomLevel(zoomLevel);
				}
				// get x folders
				File[] xFolders = z.listFiles();
				if(xFolders == null || xFolders.length==0) {
					continue;
				}
				for(File x : xFolders) {
					File[] yFiles = x.listFiles();
					if(yFiles == null || yFiles.length==0) {
						continue;
					}
					Log.d(TAG, "looking at x:" + x);
					for(File y : yFiles) {
						Log.d(TAG, "looking at y:" + y);
						// The catch sits outside the x and y loops, so one bad x folder or y file
						// name ends the scan of that whole zoom folder. Tiles already added stay
						// in place.
						int xVal = Integer.parseInt(x.getName());
						// Zoom folder "12", x folder "2048" and file "1360.png" add tile (2048,
						// 1360) at zoom 12.
						int yVal = Integer.parseInt(y.getName().substring(0, y.getName().indexOf(".")));
						Log.d(TAG, "adding tile: " + xVal + "," + yVal);
						zoomLevel.addTile(xVal, yVal, TILE_WIDTH, TILE_HEIGHT);
					}
				}
			} catch(NumberFormatException nfe) {
				// just ignore...
			} catch(IndexOutOfBoundsException ioobe) {
				// just ignore...
			}
		}		
		return info;
	}

	/**
	 * Looks up the map URL stored for this map item.
	 * @return the map URL
	 */
	public String findMapUrl() {
		DatabaseService database = Factory.getMainDatabase();
		Item item = ItemManager.getItemForId(mapId);
		Factory.getNavigationManager().getMapType(item).trim();
		Factory.getNavigationManager().getTiledMapType(item);
		String mapUrl = null;
		
		try {
			// The lock is held only for the read, and finally releases it even if the read throws.
			database.lock();
			// Null when the item has no "MapPath" property, and the constructor then falls back to
			// the map id for file names.
			mapUrl = database.getItemExtraProperty(mapId, "MapPath");

			Log.d(TAG, "loading map:" + mapUrl);
		} finally {
			database.unlock();
		}
		
		
		return mapUrl;
	}
	
	public void decompressMap() {
		// The archive unpacks into the parent maps folder. The scans read only the subfolder named
		// after the archive, so tiles are found only if the archive holds that folder.
		Decompress d = new Decompress(this.ZIP_FILE_PATH, this.PARENT_MAPS_PATH);
		d.unzip();
		Log.d(TAG, "done unzipping");
	}

	public String getZipFileName() {
		return zipFileName;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public Context getmCtx() {
		return mCtx;
	}

	public int getMapId() {
		return mapId;
	}
	public String getParentMapsPath() {
		return PARENT_MAPS_PATH;
	}

	public String getMapsFolderPath() {
		return MAPS_FOLDER_PATH;
	}

	public String getZipFilePath() {
		return ZIP_FILE_PATH;
	}
	
	/**
	 * Builds a dialog, so it must run on the UI thread; both tasks call it from onPostExecute.
	 */
	private void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle("Error");
		builder.setMessage("There was an error processing your map.");
		builder.setNeutralButton(mCtx.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Only scans an installed map folder, behind a non-cancelable indeterminate dialog.
	 */
	public class ProcessMapTask extends AsyncTask<Void, Void, TileMapInfo> {
		
		ProgressDialog dialog;
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mCtx);
			dialog.setTitle(""); 
			dialog.setIndeterminate(true);
			dialog.setMessage("Preparing Map. . .");
			dialog.setCancelable(false);
			dialog.show();
	    }
		protected TileMapInfo doInBackground(Void... params) {
			TileMapInfo mapInfo = null;
			try {
				Log.d(TAG, "in process map task");
				if(mCtx.getResources().getBoolean(R.bool.use_tile_folders)) {
					mapInfo = processMapFolders();
				} else {
					mapInfo = processMap();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		 
			return mapInfo;
		}

		protected void onPostExecute(TileMapInfo result) {
			super.onPostExecute(result);
			// call finished in delegate
			if(result != null) {
				delegate.finishedProcessingMap(result);
			} else {
				showError();
			}
			// Here the dialog closes after the delegate has run.
			dialog.dismiss();
		}    
	}
	
	public ProcessMapTask createNewProcessMapTask() {
		return new ProcessMapTask();
	}
	
	public DownloadMapTask createNewDownloadMapTask() {
		return new DownloadMapTask();
	}
	
	/**
	 * Downloads, unpacks and scans in one background run, publishing byte counts while downloading
	 * and stage titles for the later steps.
	 */
	public class DownloadMapTask extends AsyncTask<Void, String, TileMapInfo> {
		
		Dialog dialog;
		ProgressBar progressBar;

		private void setupDialog() {
			dialog = new Dialog(mCtx);
			dialog.setContentView(R.layout.tile_download_dialog);
			dialog.setTitle(mCtx.getString(R.string.static_map_downloading_message));
			progressBar = (ProgressBar)dialog.findViewById(R.id.download_progress);
		}
		protected void onPreExecute() {
			super.onPreExecute();
			setupDialog();
			dialog.setCancelable(false);
			dialog.show();
	    }
		
		/**
		 * Set by downloadZip before save reads the stream, and used as the progress bar's maximum.
		 */
		int contentLength;
		public void downloadZip() {
			boolean success = false;
			// With no network or no URL nothing is downloaded. Success is only logged, so
			// doInBackground still goes on to unpack and scan.
			if(ConnectivityService.networkAvailable(mCtx) && mapUrl != null) {
				// Spaces in the stored URL are sent as %20.
				HttpAmpService httpService = new HttpAmpService(mapUrl.trim().replaceAll(" ", "%20"));
				try {
					httpService.sendRequestOnly(null, "application/json");
					contentLength = httpService.getContentLength();
					Log.d(TAG, "result length is " + contentLength);
					InputStream is = httpService.getResponseStream();
					try {
						if(save(is, zipFileName)==false) {
							Log.e(TAG, "Failed to save " + zipFileName);
						} else {
							Log.d(TAG, "found remote image:" + mapUrl.replaceAll(" ", "%20"));
							success = true;
						}
					} finally {
						FileService.closeQuietly(is);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "no internet, can't download");
			}
			Log.d(TAG, "saved successfully?" + success);
		}
		
	    //---save the file---
	    public boolean save(InputStream iStream, String myFileName) {
	    	FileOutputStream fOut = null;
	    	try {
	    		Log.d(TAG, "saving " + myFileName);
	    		fOut = mCtx.openFileOutput(myFileName, Context.MODE_PRIVATE);
	    		byte[] buf = new byte[1024];
				int len;
				int totalLen = 0;
				// read returns -1 at end of stream, which ends the loop.
				while((len = iStream.read(buf)) > 0) {
					fOut.write(buf, 0, len);
					totalLen += len;
					Log.d(TAG, "len:" + totalLen + " content:" + contentLength);
					// Publishes the running byte total as a string, which onProgressUpdate reads
					// as a progress value.
					publishProgress(Integer.toString(totalLen));
				}
	    		fOut.flush();
	    	} catch (Exception e) {
	    		Log.e(TAG, "unable to save:" + myFileName);
	    		return false;
	    	} finally {
	    		try {
	    			fOut.close();
	    		} catch(IOException ioe) {
	    			Log.e(TAG, "unable to save:" + myFileName);
	    			return false;
	    		}
	    	}
	    	return true;
	    }
		
		/**
		 * The steps run whatever the download's outcome, and a missing map folder surfaces as a
		 * null result from the scan.
		 */
		protected TileMapInfo doInBackground(Void... params) {
			downloadZip();

			publishProgress("Decompressing. . .");
			decompressMap();
			Log.d(TAG, "done unzipping");
			
			publishProgress("Preparing Map. . .");
			TileMapInfo mapInfo = null;
			try {
				if(mCtx.getResources().getBoolean(R.bool.use_tile_folders)) {
					mapInfo = processMapFolders();
				} else {
					mapInfo = processMap();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		 
			return mapInfo;
		}
		
		@Override 
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Empty or blank values are ignored.
			if(values == null || values[0] == null || values[0].trim().length() <= 0) {
				// nothing to process
				return;
			}
			int percentComplete = -1;
			try {
				// "5120" sets the bar to 5120 of contentLength. "Decompressing. . ." fails to
				// parse, stays at -1, and becomes the dialog title with an indeterminate bar.
				percentComplete = Integer.parseInt(values[0]);
				Log.d(TAG, "percentComplete:" + percentComplete);
			} catch(NumberFormatException nfe) {
				// not a number
				Log.e(TAG, "Not a number:" + values[0]);
			}

			if(percentComplete > -1) {
				progressBar.setIndeterminate(false);
				progressBar.setMax(contentLength);
				progressBar.setProgress(percentComplete);
				dialog.setTitle(mCtx.getString(R.string.static_map_downloading_message));
			} else {
				progressBar.setIndeterminate(true);
				dialog.setTitle(values[0]);
			}
			
		}
		
		
		protected void onPostExecute(TileMapInfo result) {
			super.onPostExecute(result);
			// Here the dialog closes before the delegate runs, unlike in ProcessMapTask.
			dialog.dismiss();
			// call finished in delegate
			if(result != null) {
				delegate.finishedProcessingMap(result);
			} else {
				showError();
			}
		}    
	}
	
	/**
	 * Called on the UI thread with the finished, non-null map info.
	 */
	public static interface ProcessMapDelegate {
		public void finishedProcessingMap(TileMapInfo mapInfo);
	}
	
	/**
	 * Encompasses all the information that a given zoom level might need.
	 *
	 */
	public static class ZoomInfo {
		
		@Override
		public String toString() {
			return "ZoomInfo [zoomLevel=" + zoomLevel + ", mapWidth="
					+ mapWidth + ", mapHeight=" + mapHeight + ", maxXTile="
					+ maxXTile + ", maxYTile=" + maxYTile + ", minXTile="
					+ minXTile + ", minYTile=" + minYTile + ", invertY="
					+ invertY + "]";
		}



		/**
		 * invertY defaults to false.
		 */
		public ZoomInfo(int zoomLevel, int mapWidth, int mapHeight) {
			this(zoomLevel, mapWidth, mapHeight, false);
		}
		/**
		 * The given size stands until addTile grows it, and TileFactory passes one tile's size.
		 * Max tiles start at 0 and min tiles at Integer.MAX_VALUE until the first tile arrives.
		 */
		public ZoomInfo(int zoomLevel, int mapWidth, int mapHeight, boolean invertY) {
			super();
			Log.d("ZoomInfo", "new level initial width:" + mapWidth + " height:" + mapHeight + " zoom:" + zoomLevel);
			this.zoomLevel = zoomLevel;
			this.mapWidth = mapWidth;
			this.mapHeight = mapHeight;
			this.maxXTile = 0;
			this.maxYTile = 0;
			setInvertY(invertY);
		}
		
		public int getZoomLevel() {
			return zoomLevel;
		}
		public void setZoomLevel(int zoomLevel) {
			this.zoomLevel = zoomLevel;
		}
		
		private int zoomLevel;
		private int mapWidth;
		private int mapHeight;
		private int maxXTile;
		private int maxYTile;
		private int minXTile = Integer.MAX_VALUE;
		private int minYTile = Integer.MAX_VALUE;
		private boolean invertY;
		
		public int getMapWidth() {
			return mapWidth;
		}
		public void setMapWidth(int mapWidth) {
			this.mapWidth = mapWidth;
		}
		public int getMapHeight() {
			return mapHeight;
		}
		
		/**
		 * Width is (largest x + 1) * tileWidth, so columns from 0 are counted even when the
		 * smallest x is higher. For tiles x 3 to 5 at 256 wide, the width is 1536 and minXTile is
		 * 3. Height works the same way with y.
		 */
		public void addTile(int x, int y, int tileWidth, int tileHeight) {
			Log.d("TileFactory", "adding tile: " + x + "," + y);
			Log.d("TileFactory", "min x:"+minXTile+" maxX:"+maxXTile+" minY:"+minYTile+" maxY:"+maxYTile);
			if(x>maxXTile) {
				this.mapWidth = (x+1)*tileWidth;
				this.maxXTile = x;
			} 
			if(y>maxYTile) {
				this.mapHeight = (y+1)*tileHeight;
				this.maxYTile = y;
			} 
			if(x<minXTile) {
				minXTile = x;
			}
			if(y<minYTile) {
				minYTile = y;
			}
			Log.d("TileFactory", "level current width:" + mapWidth + " height:" + mapHeight);
		}
		public void setMapHeight(int mapHeight) {
			this.mapHeight = mapHeight;
		}

		/**
		 * Changes the width without touching the tile bounds, which addTile compares against.
		 */
		public void addWidth(int widthToAdd) {
			this.mapWidth += widthToAdd;
		}
		
		public void addHeight(int heightToAdd) {
			this.mapHeight += heightToAdd;
		}
		public void setInvertY(boolean invertY) {
			this.invertY = invertY;
		}
		public boolean isInvertY() {
			return invertY;
		}
		
		public int getMaxXTile() {
			return maxXTile;
		}
		public int getMaxYTile() {
			return maxYTile;
		}
		
		public int getMinXTile() {
			return minXTile;
		}
		public int getMinYTile() {
			return minYTile;
		}
		
	}
	
	/**
	 * Containing the entire details about the tiled map 
	 */
	public static class TileMapInfo {
		
		@Override
		public String toString() {
			return "TileMapInfo [mapName=" + mapName + ", minZoom=" + minZoom
					+ ", maxZoom=" + maxZoom + "]";
		}

		/**
		 * Null until the first level is added or a map is set.
		 */
		private Map<Integer, ZoomInfo> zoomLevels;

		
		private String mapName;
		
		/**
		 * Starts at Integer.MAX_VALUE and maxZoom at 0, so with no levels added they keep those
		 * values.
		 */
		private int minZoom = Integer.MAX_VALUE;
		private int maxZoom;
		private final String TAG = "TileMapInfo";
		
		public Map<Integer, ZoomInfo> getZoomLevels() {
			return zoomLevels;
		}

		public void setZoomLevels(Map<Integer, ZoomInfo> zoomLevels) {
			this.zoomLevels = zoomLevels;
		}
		/**
		 * A level with the same zoom replaces the earlier entry, and min and max zoom widen to
		 * include it.
		 */
		public void addZoomLevel(ZoomInfo info) {
			if(this.zoomLevels==null) {
				zoomLevels = new HashMap<Integer, ZoomInfo>();
			}
			zoomLevels.put(info.getZoomLevel(), info);
			Log.d(TAG, "adding zoomlevel:" + info.getZoomLevel() + info.toString());
			if(info.getZoomLevel()<minZoom) {
				minZoom = info.getZoomLevel();
				Log.d(TAG, "minZoom:" + minZoom);
			}
			if(info.getZoomLevel()>maxZoom) {
				maxZoom = info.getZoomLevel();
				Log.d(TAG, "maxZoom:" + maxZoom);
			}
		}
		public TileMapInfo(String mapName) {
			this.setMapName(mapName);
		}
		public void setMapName(String mapName) {
			this.mapName = mapName;
		}
		public String getMapName() {
			return mapName;
		}
		public void setMinZoom(int minZoom) {
			this.minZoom = minZoom;
		}
		public int getMinZoom() {
			return minZoom;
		}
		public void setMaxZoom(int maxZoom) {
			this.maxZoom = maxZoom;
		}
		public int getMaxZoom() {
			return maxZoom;
		}
		
	}
}
