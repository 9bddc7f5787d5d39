/*
 * Shows one static map image for an item named in the launch intent, inside a custom map view.
 * onCreate reads the item's name and id, restores a saved zoom and map pixel position if present,
 * and looks up the item's MapUrl property under the database lock. It then loads the bitmap, using
 * the URL's last path segment as the file name. The options menu offers local search, and
 * onDestroy frees the map bitmap and clears the view tree.
 */
package com.zenvevia.amp.lib.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.persistance.DatabaseService;

public class StaticMapActivity extends AMPActivity{
	/*
	 * ********************************************************************************
	 * ** CONSTANTS
	 * ********************************************************************************
	 */
	private static final String TAG = "StaticMapActivity";
	
	/*
	 * ********************************************************************************
	 * ** FIELD VARIABLES
	 * ********************************************************************************
	 */
	private StaticMapView mapView;
	/**
	 * Comes from the "Id" extra and is 0 when the extra is missing.
	 */
	private int itemId;
	/**
	 * Stays null and 0.0 when there is no saved state, and is passed to the view as it is.
	 */
	private MyPoint savedMapPxl = null;
	private double savedZoomLevel = 0.0;
	
  	/*
	 * ********************************************************************************
	 * ** MENU OPTIONS
	 * ********************************************************************************
	 */
	private final int SEARCH= Menu.FIRST;
	
	/**
	 * Adds the search entry before delegating so the superclass can append its own items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SEARCH, 0, "Search")
				.setIcon(android.R.drawable.ic_search_category_default)
				.setAlphabeticShortcut('s');
		
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case SEARCH:
				// Switches key handling to local search, then opens the search UI.
				setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
				onSearchRequested();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/*
	 * ********************************************************************************
	 * ** LIFECYCLE
	 * ********************************************************************************
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//handle launch intent
		String title = getIntent().getStringExtra("Name");
		setTitle(title);
		itemId = getIntent().getIntExtra("Id", 0);

		setContentView(R.layout.static_map);
		//init map view
		mapView = new StaticMapView(this);
		
		// Only the zoom key is checked, and the pixel coordinates are read along with it.
		if(null != savedInstanceState && savedInstanceState.containsKey("zoom")) {
			savedZoomLevel = savedInstanceState.getDouble("zoom");
			savedMapPxl = new MyPoint(savedInstanceState.getDouble("mapPxlX"), savedInstanceState.getDouble("mapPxlY"));
		}
		else Log.d(TAG, "savedInstanceState == null");

		FrameLayout mapParent = (FrameLayout) findViewById(R.id.map_frame);
		
		// The background drawable is resolved by its resource name at runtime.
		mapParent.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
		mapParent.addView(mapView);
		// Keeps the status text above the map view that was just added.
		mapParent.bringChildToFront((TextView) this.findViewById(R.id.status_text));

		DatabaseService database = Factory.getMainDatabase();
		
		String mapUrl = null;
		
		 try{
			 database.lock();
		     mapUrl = database.getItemExtraProperty(itemId, "MapUrl");
		 } finally {
             database.unlock();
         }
		 
		 if(null != mapUrl){
			// The last path segment names the local file, so a URL ending in /maps/city.jpg gives
			// city.jpg.
			String[] urlPieces = mapUrl.split("/");
			String mapFilename = urlPieces[urlPieces.length-1];
			
			Bitmap theMap = ImageFinder.getBitmap(this.getApplicationContext(), mapFilename, mapUrl);
			if(null != theMap){
				Log.d(TAG, "just got bitmap with dimensions:" + theMap.getWidth() + "," + theMap.getHeight());
				mapView.setBitmap(theMap, savedMapPxl, savedZoomLevel, true);
			}
			else Log.w(TAG, "Map bitmap could not be fetched (is null)");
		 }
		 else Log.w(TAG, "Map URL was not found (is null)");
	}
	
	/**
	 * Uses the same file name rule as onCreate, but fetches from the URL with .zip replaced by
	 * .jpg while keeping the original segment as the name. For example, .../city.zip is fetched as
	 * .../city.jpg and stored under city.zip. Returns null for a null URL.
	 */
	public static Bitmap getMap(Context ctx, String theUrl) {
		if (null != theUrl) {
			String[] urlParts = theUrl.split("/");
			String filename = urlParts[urlParts.length - 1];			
			Log.d(TAG, "About to get map");
			String replacedUrl = theUrl.replace(".zip", ".jpg");
			Bitmap result = ImageFinder.getBitmapNoScale(
					ctx.getApplicationContext(), filename,replacedUrl);
			return result;
		}
		return null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the map bitmap before the view tree is cleared.
		mapView.releaseMap();
		unbindDrawables(findViewById(R.id.map_frame));
		System.gc();
	}

	/**
	 * Recursively removes all child views from the given view hierarchy.
	 */
	private void unbindDrawables(View view) {
		// Visits the children depth first, then empties the group. Views that are not groups are
		// left as they are.
		if (view instanceof ViewGroup){
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
}
