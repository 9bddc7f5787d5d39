/*
 * Builds the app's tabbed home screen from the item database and routes push notifications,
 * sponsor bars and severe-weather alerts through it. onCreate binds services and calls getTabBar,
 * which reads the root item and its menu items and adds one tab per item. Each tab's tag has the
 * form "id_type", and the tab-change listener and onResume parse it back to a numeric id for the
 * sponsor bar. onResume also consumes intent extras set by a push click or a tab request, while
 * onPause undoes the service and receiver work that onResume started. DownloadImageTask saves
 * changed images off the UI thread and then records them in the database.
 */
package com.zenvevia.amp.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;

import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageManager;
import com.zenvevia.amp.lib.image.ImageService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.StaticMapActivity;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.activity.RoboTabActivity;

/**
 * Acts as a webview delegate only nominally, since reloadWebview does nothing.
 */
public class MainActivity extends RoboTabActivity implements AbstractWebviewManager.WebviewManagerDelegate{
	
	private final String TAG = "MainActivity";
	/**
	 * Filled by getTabBar during onCreate, and list index equals tab position, which loadPushPage
	 * relies on to switch tabs by item id.
	 */
	private List<Item> tabItems;

	/**
	 * Injected; bound in onCreate, resumed and paused with the activity, and unbound in onDestroy.
	 */
	@Inject ServiceManager serviceManager;
	DatabaseService database;
	
	private static final String PREFS_NAME = "LiteProPrefs";
	/**
	 * Set only by loadMessageSettings from shared preferences; false until that runs.
	 */
	boolean dontShowPro;
	boolean dontShowDelete;
	
	// for determining status bar heights
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

	/**
	 * Tab icon size in density-independent units, scaled to pixels in getTabBar.
	 */
	private static final int TAB_IMAGE_HEIGHT = 32;

	private TabHost tabHost;
	/**
	 * Mirrors the "HandlePush" extra as read on the last onResume.
	 */
	private boolean handledPush = false;
	/**
	 * Set by getTabBar when there is a single menu item, and applied in onCreate after getTabBar
	 * returns.
	 */
	private boolean mHideTabs = false;

	// Weather notifications
	private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
	    @Override
		public void onReceive(Context context, Intent intent) {
	        Log.d(TAG, "onReceive: " + intent);
	        // The alert dialog is shown only while alerts are enabled; otherwise the broadcast is
	        // just logged.
	        if (SevereWeatherActivity.isAlertsEnabled())
	            showWeatherAlert(context, intent);
	    }
	};
	private final IntentFilter filter;
	{
	    // Because the filter declares the "alert" data scheme, only broadcasts whose data URI uses
	    // that scheme match, e.g. "alert:warning".
	    filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
	    filter.addDataScheme("alert");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics session opened here and closed in onStop, so each start/stop pair is one
		// session.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}	
	
	
	// this handles the push click. 
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the onResume that follows reads the push extras from this
		// new intent rather than the launching one.
		setIntent(intent);
	}


	@Override
	public void onResume() {
		super.onResume();
		tabHost = getTabHost();
		
		serviceManager.resumeServices(this);
		
		int tabSelected = -1;
		tabSelected = getIntent().getIntExtra("TabSelected", -1);  //returns a -1 when no extra is found
		Log.d(TAG, "tabSelected is "+tabSelected);		
		// -1 means no tab was requested, so the current tab is kept.
		if (tabSelected!=-1) {
			tabHost.setCurrentTab(tabSelected); 
			tabHost.requestLayout();
			// Clears the request so a later resume does not jump back to that tab.
			getIntent().putExtra("TabSelected", -1);
		}
		
		String tabTag = tabHost.getCurrentTabTag();
		int currentItemId = 0;
		if (tabTag != null) {
			String[] tabSplit = tabTag.split("_");
			try {
				// Tags are built as "id_type" in getTabBar, so "12_Page" yields 12; a bad prefix
				// leaves the id at 0.
				currentItemId = Integer.parseInt(tabSplit[0]);
			} catch (NumberFormatException e) {
				Log.e(TAG, tabSplit[0]+" is not a number");
			}
		}
		
		//Handle the sponsor bar
		Button sponsorBar = (Button) findViewById(R.id.sponsor_bar);
        SponsorService.handleSponsorBar(sponsorBar, this, currentItemId);
        
		// Registered on every resume and unregistered in onPause, so the two calls stay paired.
		registerReceiver(mAlertsReceiver, filter);
		
		//Handle pushes
		Log.d(TAG,"about to look at push stuff");
		handledPush = getIntent().getBooleanExtra("HandlePush", false);
		
		final int itemIdToLoad = getIntent().getIntExtra("ItemIdToLoad", 0);
		Log.d(TAG, "onresume handled push:"+handledPush);
		Log.d(TAG, "onresume push id:"+itemIdToLoad);
		// Opens the pushed item only when the extra flag is set and the id is positive.
		if (itemIdToLoad > 0 && handledPush) {
			// Resets the flag so a later resume does not reopen the pushed page.
			getIntent().putExtra("HandlePush", false);
			loadPushPage(itemIdToLoad);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		SponsorService.cancelSponsorBar();
		serviceManager.pauseServices(this);
		// Must match the registerReceiver in onResume.
		unregisterReceiver(mAlertsReceiver);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "start onCreate");
		
		Log.d(TAG, "about to bind startup services");
    	// Services are bound before the layout and tabs are built.
    	serviceManager.bindServices(this);
    	Log.d(TAG, "startup services were bound");
    	
		//Check whether to show eula
		boolean showEula = Boolean.parseBoolean(getResources().getString(R.string.show_eula));
		// parseBoolean is true only for "true" in any case, so any other resource value skips the
		// EULA.
		if (showEula)
			Eula.show(this);
		
		setContentView(R.layout.main);
		
		// From API 10 on, the thread policy permits all operations, so database and network work
		// on the main thread is not flagged.
		if(Build.VERSION.SDK_INT > 9){
	          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	          StrictMode.setThreadPolicy(policy);
	      }
		
		SponsorService.serviceInit(this, false);
		
       	// Also fills tabItems and may set mHideTabs, which the check below depends on.
       	tabHost = getTabBar();
       	
       	tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
       		public void onTabChanged(String tag) {
       			
       			//Determine which button to show sponsor bar for, using the new current tab
       			String tabSplit[] = tag.split("_");
       			// Same "id_type" tag format as in onResume, e.g. "7_Map" gives 7.
       			int currentItemId = Integer.parseInt(tabSplit[0]);

       			//Handle the sponsor bar
       			Button sponsorBar = (Button) findViewById(R.id.sponsor_bar);
       			SponsorService.handleSponsorBar(sponsorBar, MainActivity.this, currentItemId);
       		}
       	});


       	// The image download runs only when the connection mode equals 1.
       	if (Factory.getConnectionMode().getCurrentMode() == 1) {
       		//Saves any images in array into SQLite DB. 
       		ImageManager im = new ImageManager(MainActivity.this);
       		ArrayList<ImageManager.ImageUrl> images = im.getUpdatedImageList();
       		new DownloadImageTask().execute(images);
       	}
    	
    	// With one tab the tab strip is hidden and only that item's content shows.
    	if (mHideTabs)
    		getTabWidget().setVisibility(View.GONE);

    	Log.d(TAG,"startup completed:"+System.currentTimeMillis());
	}
	
	
	@Override
	protected void onDestroy(){
		
		super.onDestroy();

    	// Undoes the bindServices from onCreate.
    	serviceManager.unbindServices(this);
		
	}
	
	
	
	private void loadPushPage(int pushItemId) {
		Log.d(TAG, "start activity at id "+pushItemId);
		int primaryPosition = -1;
		//see if item requested matches a current tab 
		for (int i = 0; i < tabItems.size(); i++) {
			Item tab = tabItems.get(i);
			// If several tabs share the id, the last matching index wins.
			if (tab.getId() == pushItemId) {
				primaryPosition = i;
			}
		}

		//if we're just switching to a different tab
		if (primaryPosition != -1) {
			tabHost.setCurrentTab(primaryPosition);
		}
		//otherwise, if we're not on any of the current tab pages, start the activity for this item
		else {


			// An item without a tab opens in its own activity, and this activity finishes so the
			// item screen replaces it.
			Intent intent = Factory.getNavigationManager().getIntentForItem(this, pushItemId);
			startActivity(intent);
			finish();
		}

	}
	
	
	public void loadMessageSettings() {
		// Mode 0 opens the preferences file privately; both flags default to false when absent.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		dontShowPro = settings.getBoolean("dontShowPro", false);
		dontShowDelete = settings.getBoolean("dontShowDelete", false);
	}

	
	
	private TabHost getTabBar(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "android phone resolution: "+metrics.density*160+"dpi");
        Log.d(TAG, "start getTabBar");
        TabHost tabHost = getTabHost();
        
        int itemId = 0;

        DatabaseService db = Factory.getMainDatabase();
        try
        {
        	// Each database read in this class is wrapped in lock/unlock with unlock in finally,
        	// so an exception still releases it.
        	db.lock();
        	
	        String _table = "ItemSubItem";
			String[] _columns = {"ChildId"};
			String _whereClause = "ParentId=?";
			String whereValues = Integer.toString(0);
			Cursor c = db.query(_table, _columns, _whereClause, whereValues);
			// Every row overwrites itemId, so the last child of parent 0 becomes the root; with no
			// rows the root stays 0.
			while (c.moveToNext()) {
				itemId = c.getInt(0);
				Log.d(TAG, "resetting root to "+itemId);
			}
			c.close();
        }
        finally
        {
        	db.unlock();
        }
        
		
		Log.d(TAG, "root is "+itemId);
		
		tabItems = ItemManager.getMenuItems(this, itemId);
		
		// A single item triggers hidden tabs; an empty list adds no tabs.
		if (tabItems.size() == 1) {
			mHideTabs = true;
		}
		
		for (int i = 0; i < tabItems.size(); i++) {
			final Item tabItem = tabItems.get(i);		
			
			String image = tabItem.getImageFileName();
			Log.d(TAG,"image name is "+image);

			String itemType = tabItem.getItemType();
			
			
			if (itemType.equalsIgnoreCase("Map")) {
				NavigationManager nm = Factory.getNavigationManager();
				// For map items the map type from the navigation manager replaces the raw type in
				// the tag.
				itemType = nm.getMapType(tabItem);
			}

			// For id 12 and type "Page" the tag is "12_Page".
			String tag = tabItem.getId() + "_" + itemType;

			TabHost.TabSpec spec = tabHost.newTabSpec(tag);

			// At density 1.5 the icon is 32 × 1.5 = 48 pixels square.
			int tabHeight = (int) (TAB_IMAGE_HEIGHT * getResources().getDisplayMetrics().density); //scaling for screen density
			// get tab icon
			Log.d(TAG, "requesting tab icon with image of size:" + tabHeight);
			Drawable tabIcon = ImageFinder.getDrawable(image, tabItem.getImageUrl(), tabHeight);
			if (tabIcon != null ) {
				Log.d(TAG,"tab bar icon size: " + tabIcon.getIntrinsicHeight()); 
				tabIcon.setBounds(0, 0, tabHeight, tabHeight);
			}

			String localize = "tab" + (i+1);

			// A string resource named "tab1", "tab2" and so on overrides the item name for that
			// tab position; an id of 0 means no such resource.
			int resource = getResources().getIdentifier(localize, "string", getPackageName());

			if (resource != 0)
				spec.setIndicator(getString(resource), tabIcon);
			else
				spec.setIndicator(tabItem.getName(), tabIcon);
			
			Intent tabIntent = Factory.getNavigationManager().getIntentForItem(this,tabItem);
			tabIntent.putExtra("isTab", true);

			// Only the first tab's intent gets the showSOS extra, and only when is_pbn is true.
			if (getResources().getBoolean(R.bool.is_pbn)) {
				if (i == 0) {
					tabIntent.putExtra("showSOS", true);
				}
			}

			spec.setContent(tabIntent);


			tabHost.addTab(spec);
			
		}

		return tabHost;
	}
	

	public void hideStatusBar() {
		
		// hide status bar 
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    // Setting the fullscreen flag hides the status bar; the tab host padding is cleared to
	    // match.
	    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getWindow().setAttributes(attrs);
	    
	    if (tabHost != null) {
	    	tabHost.setPadding(0, 0, 0, 0);
	    }
		
	}
	
	
	public void showStatusBar() {
		
		// show status bar
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().setAttributes(attrs);
	    
	    if (tabHost != null) {
	    	// Clears the fullscreen flag and pads the tab host down by the fixed 25-pixel
	    	// medium-density height.
	    	tabHost.setPadding(0, MEDIUM_DPI_STATUS_BAR_HEIGHT, 0, 0);
	    }
		
       	
    
	}
	
	
	public int getStatusBarHeight() {
		
		final DisplayMetrics displayMetrics = new DisplayMetrics();

	    final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);   
	    wm.getDefaultDisplay().getMetrics(displayMetrics);

	    // These constants are defined by Google
	    switch (displayMetrics.densityDpi) { 
	        // Low, medium and high densities map to 19, 25 and 38; any other density, such as
	        // extra-high, falls back to 25.
	        case DisplayMetrics.DENSITY_LOW: 
	        	return LOW_DPI_STATUS_BAR_HEIGHT;
	        case DisplayMetrics.DENSITY_MEDIUM: 
	        	return MEDIUM_DPI_STATUS_BAR_HEIGHT;
	        case DisplayMetrics.DENSITY_HIGH: 
	        	return HIGH_DPI_STATUS_BAR_HEIGHT;
	        default:
	        	return MEDIUM_DPI_STATUS_BAR_HEIGHT;
	    } 	
		
		
	}
	
	
	public String getSponsorBarPath() {
		
		// Returns the empty string when AppDomainSettings has no SponsorBarPath row; with several
		// rows only the first is read.
		String path = "";
		DatabaseService db = Factory.getMainDatabase();
		try
		{
			db.lock();
			
			String sqliteQuery = "SELECT Value FROM AppDomainSettings WHERE Name = 'SponsorBarPath'";
			Cursor sqlCursor = db.rawQuery(sqliteQuery);
			if(sqlCursor.moveToNext()){
				path = sqlCursor.getString(sqlCursor.getColumnIndex("Value"));
			}
			sqlCursor.close();
		}
		finally
		{
			db.unlock();
		}
        return path;
	}
	
	
	 private void showWeatherAlert(Context context, Intent intent) {
	        Log.d(TAG, "SHOW ALERT");
	        String phenomena = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
	        // For data "alert:warning" the scheme-specific part, and thus the significance, is
	        // "warning".
	        String significance = intent.getData().getEncodedSchemeSpecificPart();
	        Log.d(TAG, "phenom:"+phenomena);
	        Log.d(TAG, "scheme:"+significance);
	        String message = context.getString(R.string.dialog_text_weatheralert,
	                phenomena, significance);

	        // Dismiss only closes the dialog; View opens the severe-weather screen.
	        new AlertDialog.Builder(context)
	               .setTitle(R.string.dialog_title_weatheralert)
	               .setMessage(message)
	               .setNegativeButton(R.string.dialog_button_dismiss, null)
	               .setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int whichButton) {
	                           startActivity(new Intent(MainActivity.this, SevereWeatherActivity.class));
	                       }
	               }).show();
	   }




	@Override
	public void reloadWebview(String filePath) {
		// Do Nothing.
		
	}
	
	private void doPagePreCache(){
		Log.d(TAG, "starting savePageInfo");
		List<Integer> itemIds = new ArrayList<Integer>();
		DatabaseService db = Factory.getMainDatabase();
		try
		{
			db.lock();
			// Collects ids of every item whose type matches one of these types, then caches each
			// one after the lock is released.
			String query = "Select _id from Item WHERE ItemType Like 'Page' " +
			"OR ItemType LIKE 'Header' " +
			"OR ItemType LIKE 'Event' " +
			"OR ItemType LIKE 'Location' " +
			"OR ItemType LIKE 'PointOfInterest' " +
			"OR ItemType LIKE 'media'";

			Cursor cursor = db.rawQuery(query);

			int itemId;
			while(cursor.moveToNext())
			{
				itemId = cursor.getInt(cursor.getColumnIndex("_id"));
				itemIds.add(itemId);
			}
			cursor.close();
		}
		finally
		{
			db.unlock();
		}

		
		for(Integer id : itemIds)
			cacheData(id);		
	}
	
	/**
	 * Reads the item's content and type, then warms the cache: media content is treated as an
	 * image path, non-tiled maps fetch their static map, and every other type, media included, is
	 * run through a WebViewManager.
	 */
	private void cacheData(int itemId){
		try{
		
		String content = null;
		String itemType = null;
		
		DatabaseService db = Factory.getMainDatabase();
		try
		{
			db.lock();
			
			String query = "select Content,ItemType from Item where _id=?";
			String queryVals = Integer.toString(itemId);
			Cursor cursor = db.rawQuery(query, queryVals);
			if(cursor.moveToNext()){
				content = cursor.getString(cursor.getColumnIndex("Content"));
				itemType = cursor.getString(cursor.getColumnIndex("ItemType"));
			}
			
			cursor.close();
		}
		finally
		{
			db.unlock();
		}
		
		if(itemType.equalsIgnoreCase("media")){
			String imgPath = content;
			ImageFinder.getDrawable(imgPath, imgPath);
		}
		
		if(itemType.equalsIgnoreCase("Map")){
			String mapUrl = "";
			
			try
			{
				db.lock();
				// The map URL is an extra property of the item, read under its own lock.
				mapUrl = db.getItemExtraProperty(itemId, "MapUrl");
			}
			finally
			{
				db.unlock();
			}
			
			Item item = new Item();
			item.setId(itemId);
			NavigationManager im = Factory.getNavigationManager();
			String mapType = im.getMapType(item);
			
			// Tiled maps are skipped; every other map type is fetched as a static map image.
			if(!mapType.equalsIgnoreCase("tiled"))
				StaticMapActivity.getMap(this, mapUrl);
		}
		else {
			//Cache page using webview. 
			WebViewManager wvm = new WebViewManager(this, itemId);
			wvm.reformatHtml(content);
		}
		}
		catch(Throwable tr){
			// Any failure for one item is logged and swallowed, so precaching continues with the
			// next id.
			Log.e(TAG,"exception during page precache",tr);
		}
		
	}
	
	
	private class DownloadImageTask extends AsyncTask<ArrayList<ImageManager.ImageUrl>, HashMap<String, Object>, Integer> {

		ImageService im = new ImageManager(MainActivity.this);
		List<ImageManager.ImageUrl> imagesToSave;
		public DownloadImageTask(){}

		@SuppressWarnings("unchecked")
		protected Integer doInBackground(ArrayList<ImageManager.ImageUrl>... imageList){
			ArrayList<ImageManager.ImageUrl> images = imageList[0];
			imagesToSave = new ArrayList<ImageManager.ImageUrl>();
			
			for(int i = 0; i < images.size(); i++){
				ImageManager.ImageUrl img = images.get(i);
				
				if(!im.saveImage(img))
					Log.e("MainActivity", "Failed to save " + img.getImageName()); 
				else
					imagesToSave.add(img);
			}
			
			// Returns the total attempted so onPostExecute can report failures; for 10 images with
			// 8 saved it logs 2 failed.
			return images.size();
		}

		protected void onPostExecute(Integer totalImages){
			// Runs on the UI thread after the background loop and records only the images that
			// were actually saved.
			im.updateDbForSavedImages(imagesToSave);
			Log.d("MainActivity", "Downloaded "+imagesToSave.size()+" images. Failed to download:"+(totalImages-imagesToSave.size()));
		}
	}
	
	
	
	
	
	
	
}
