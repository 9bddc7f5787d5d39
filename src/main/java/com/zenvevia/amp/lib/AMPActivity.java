/*
 * Base activity for the library's screens that ties analytics, weather-alert binding and a shared
 * options menu to the activity lifecycle. onStart opens a Flurry session, logs a page view and may
 * bind to WeatherAlertService; onStop ends the session, dismisses any loading dialog and unbinds
 * only if this activity did the binding. The options menu shows a single Info entry when the
 * database holds information for rootId; otherwise it shows pbn navigation entries or search and
 * schedule entries. onOptionsItemSelected routes each id to MainActivity tabs, PageActivity,
 * search or NavigationManager intents. Subclasses supply rootId and call setupGpsButton,
 * setupBackground and setupStaticHeader from their own layouts.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.weather.AlertReceiverActivity;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherAlertService;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.flurry.android.FlurryAgent;

/**
 * Base activity that handles analytics sessions, binding to the severe weather
 * alert service and the shared options menu.
 */
public abstract class AMPActivity extends AlertReceiverActivity
{
    public final String TAG = AMPActivity.class.getSimpleName();
    /**
     * Created in startWeatherAlerts and handed to unbindService in stopWeatherAlerts; it stays
     * null when this activity never binds itself.
     */
    private ServiceConnection mConnection;
    /**
     * Most recent dialog from showLoadingDialog; onStop dismisses it so it does not outlive the
     * visible screen.
     */
    private ProgressDialog pd;
    /**
     * Item id used by the info-content queries and the GPS map intent; it is 0 until a subclass
     * assigns it.
     */
    public int rootId;
    
    /**
     * Set true only after this activity itself calls bindService, so onStop unbinds only a
     * connection this activity made.
     */
    private boolean weatherStarted = false;
    
    /**
     * Menu ids compared in onOptionsItemSelected; each id, including SEARCH, must stay distinct.
     */
    private final int INFO_ID = 101;
    private final int HOME_ID = 102;
    private final int NEWS_ID = 103;
    private final int EVENTS_ID = 104;
    private final int MORE_ID = 105;
    private final int GPS_ID = 106;
    private final int CACHE_ID = 107;
    private final int SCHEDULE_ID = 108;
    
    private final int SEARCH = 301;
        
    public AMPActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	/**
	 * The current layout must contain gps_bar and gps_button, or findViewById returns null and the
	 * calls on it throw; a click still goes through showGps's pro check.
	 */
	public void setupGpsButton()
	{
		LinearLayout gpsBar = (LinearLayout)findViewById(R.id.gps_bar);
		gpsBar.setVisibility(View.VISIBLE);
		
		Button gpsBuutton = (Button)findViewById(R.id.gps_button);
		
		gpsBuutton.setOnClickListener(new View.OnClickListener(){
	     	public void onClick(View v)
	     	{
	     		showGps();	     		
	     	}
		});			
		
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
	
    @Override
    protected void onStart() {
    	super.onStart();
    	    	    	
    	//Analytics
    	FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    	
    	// get the extra for the item if present
    	String title = this.getIntent().getStringExtra("Name");
    	// Falls back to TAG when the Name extra is missing or blank; for example, "  " trims to
    	// length 0, so the view is logged as "AMPActivity" for every subclass.
    	String pageTitle = title;
    	if(title == null || title.trim().length()<1) {
    		pageTitle = TAG;
    	}
    	FlurryManager.logPageView(pageTitle);
        // Runs on every start and pairs with the unbind in onStop, so each start/stop cycle binds
        // and unbinds at most once.
        startWeatherAlerts();
    }

    private void startWeatherAlerts()
    {
        // Alerts need pro, the weather-service flag and enabled alerts together; havePro is
        // checked only for pbn builds, so non-pbn builds never bind here.
        boolean airMasterEnabled = SevereWeatherActivity.isAlertsEnabled();
        boolean is_pbn = getResources().getBoolean(R.bool.is_pbn);
        
        boolean havePro = false;
        if(is_pbn) {
        	havePro = Factory.getNavigationManager().havePro(this);
        }
        
        if(havePro && getResources().getBoolean(R.bool.has_weather_service) && airMasterEnabled) {
        	boolean isBound = false;
                                    
            //check to see if parent has bound to weather or not
            if(getParent() instanceof ActivityGroup) {
                // A parent ActivityGroup is taken to hold the binding, so weatherStarted stays
                // false and this child never unbinds in onStop.
                isBound = true;
                Log.d(TAG, "weather service already bound to parent");      
            }
            
            if(!isBound) {
            	//bind to the service, creating it if needed
            	Log.d(TAG, "Starting AlertService");
            	
            	// Both callbacks only log; the binder is not kept, so the binding only keeps the
            	// service alive.
            	mConnection = new ServiceConnection()
                {

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.d(TAG, "service disconnected");
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.d(TAG, "service connected");
                    }
                };
                Intent intent = new Intent(this, WeatherAlertService.class);
                // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive
                // until unbindService.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                //set flag so the service is unbound in onStop
                weatherStarted = true;
            }
     	}
     	else
     	{
     		Log.d(TAG, "not starting AlertService");
     		// Clearing the flag stops a later onStop from unbinding again when an earlier cycle
     		// bound but this start's conditions fail.
     		weatherStarted = false;
     	}
    }
    
    @Override
    protected void onStop() {
       super.onStop();
       // Closes the session opened in onStart.
       FlurryAgent.onEndSession(this);
       if(pd != null)
       	pd.dismiss();

        //unbind weather service!
        if(weatherStarted)
        	stopWeatherAlerts();
    }

    /**
     * Reached from onStop only when weatherStarted is set, that is after bindService ran with
     * mConnection.
     */
    private void stopWeatherAlerts()
    {
        Log.d(TAG, "unbinding weather alerts");
                
        //unbind from the parent activity if there is one
        Activity activityToBind = this;
        if(getParent() instanceof ActivityGroup)
        {
            activityToBind = getParent();
            Log.d(TAG, "binding to parent");
        }
        activityToBind.unbindService(mConnection);
    }
    
    public void showLoadingDialog(String msgText)
    {
        // The dialog is indeterminate and cancelable; the new reference replaces pd, so onStop
        // dismisses only the latest dialog.
        pd = ProgressDialog.show(AMPActivity.this, "Loading...", msgText, true, true);
    }

    private void handleSearch() {
		// These values reach the search activity as app data, with nearMe false and the current
		// map id.
		Bundle appSearch = new Bundle();
		appSearch.putBoolean("nearMe", false);
		
		int mapId = LocationInfoManager.getMapId();
		Log.d(TAG, "have mapId:" + mapId);
		appSearch.putInt("mapId", mapId);
		
		// Opens search with no initial query, no preselection and local rather than global search.
		startSearch(null, false, appSearch, false);				
	}
	
	@Override
	public boolean onSearchRequested() {
		boolean bSearch = false;
		
		// When searching everywhere is disabled, an alert is shown and the result of the default
		// handling is returned.
		if(getResources().getBoolean(R.bool.can_search_from_all)) {
			handleSearch();
			bSearch = true;
		}
		else {
			AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
			bSearch = super.onSearchRequested();
		}
		
		return bSearch;
	}
    
	public void setupBackground(View view)
    {
		// Looks up a per-item background by the Id extra (default 0) and falls back to the
		// drawable named "background", resolved by name through AppDomain.
		Drawable background = ImageFinder.getBackgroundImage(this, getIntent().getIntExtra("Id", 0));
		if(background == null)
			view.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
		else view.setBackgroundDrawable(background);
    }
    
    //Menu Options
    
    public boolean hasInfoContent()
    {
        // True if at least one row matches; the database lock is held for the query and released
        // in finally even if rawQuery throws.
        boolean returnVal = false;
        
        DatabaseService db = Factory.getMainDatabase();
        try {
        	db.lock();       		                
            String qryString = "Select * from ItemExtraProperties WHERE ItemId = ? " +
                    "and PropertyName LIKE 'information'";
            
            Cursor cursor = db.rawQuery(qryString, new String[]{Integer.toString(rootId)});
            
            while(cursor.moveToNext())
            {
                returnVal = true;
            }
            cursor.close();  
        } finally {
                db.unlock();
        }
        
        return returnVal;
    }
    
    public String getInfoContent()
    {
        // Stays empty when no row matches; with several matches each pass overwrites it, so the
        // last row's Value wins.
        String returnVal = "";
        
        DatabaseService db = Factory.getMainDatabase();
        try {
        	db.lock();
            String qryString = "Select * from ItemExtraProperties WHERE ItemId = ? " +
                    "and PropertyName LIKE 'information'";
            
            Log.d(TAG, "info content query:" + qryString);
            Cursor cursor = db.rawQuery(qryString, new String[]{Integer.toString(rootId)});
            
            while(cursor.moveToNext())
            {
                returnVal = cursor.getString(cursor.getColumnIndex("Value"));
            }
            cursor.close();
        } finally {
                db.unlock();
        }
        Log.d(TAG, "have info:" + returnVal);
        return returnVal;
    }
    
    
    /**
     * Info content replaces every other option. Returning false tells Android not to show the
     * menu, which happens only when no item was added.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean bRet = true;
    	
    	// Queries the database each time the menu is built.
    	if(this.hasInfoContent())
    	{
    		menu.add(0, INFO_ID, 0, "Info").setIcon(android.R.drawable.ic_dialog_info);
    	}
    	else
    	{
    		// pbn builds get six fixed entries with no icons; GPS and Cache still check pro status
    		// when picked.
    		boolean is_pbn = getResources().getBoolean(R.bool.is_pbn);
            Log.d(TAG, "adding pbn menu options");
    		if(is_pbn)
    		{
    			menu.add(0, HOME_ID, 0, "Home");
    			menu.add(0, NEWS_ID, 0, "News");
    			menu.add(0, EVENTS_ID, 0, "Events");
    			menu.add(0, MORE_ID, 0, "More");
    			menu.add(0, GPS_ID, 0, "GPS Map");
    			menu.add(0, CACHE_ID, 0, "Cache a Map");
    		}		
    		else
    		{
    			boolean searchable = getResources().getBoolean(R.bool.can_search_from_all);
    	        if(searchable)    		
    	        	menu.add(0, SEARCH, 0, "Search").setIcon(android.R.drawable.ic_search_category_default).setAlphabeticShortcut('s');
    		
	    		boolean showSchedule = getResources().getBoolean(R.bool.show_my_schedule_button);
	    		if(showSchedule)
	    		{
	    			menu.add(0, SCHEDULE_ID, 0, "My Schedule").setIcon(R.drawable.icon_schedule_2);
	    		}
	    		else
	    		{
	    			bRet = searchable;
	    		}
    		}
    	}
        
        return(bRet);
    }
    
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        //here we handle item clicked events
        int id = item.getItemId();
        // Returns true for every id, unknown ones included, so no selection is passed on to the
        // superclass.
        if(id == INFO_ID)
        {
            //get the info bubble for the item and pass it to a webactivity
            Intent i = new Intent().setClass(this, PageActivity.class);
            // The info content is queried again at click time rather than reused from menu
            // creation.
            i.putExtra("Content", this.getInfoContent());
            i.putExtra("ItemType", "Page");
            startActivity(i);
        }
        else if(id == HOME_ID)
        {
        	Intent i = new Intent(this, MainActivity.class);
        	// TabSelected is 0, 1, 2 and 4 for Home, News, Events and More; CLEAR_TOP finishes
        	// activities above an existing MainActivity in the task and brings it forward.
        	i.putExtra("TabSelected", 0);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	
        }
        else if(id == NEWS_ID)
        {
        	Intent i = new Intent(this, MainActivity.class);
        	i.putExtra("TabSelected", 1);
        	Log.d(TAG, "just cleared");
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	
        }
        else if(id == EVENTS_ID)
        {
        	Intent i = new Intent(this, MainActivity.class);
        	i.putExtra("TabSelected", 2);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        }
        else if(id == MORE_ID)
        {
        	Intent i = new Intent(this, MainActivity.class);
        	i.putExtra("TabSelected", 4);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        }
        else if(id == SEARCH)
        {
        	// Typed keys will now start a local search, and the search is also opened immediately.
        	this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        	this.onSearchRequested();
        }
        else if(id == GPS_ID)
        {
        	showGps();
        }
        else if(id == CACHE_ID)
        {
        	showCachedMaps();
        }
        else if(id == SCHEDULE_ID) {
        	// Builds the intent for the schedule item through NavigationManager, and the extra
        	// makes the schedule show at once.
        	Intent i = Factory.getNavigationManager().getIntentForItem(this,
    				Factory.getNavigationManager().getIdForSchedule());

    		//add in extra to trigger schedule to show immediately
    		i.putExtra("ShowMySchedule", true);
    		startActivity(i);
        }
        
        return true;
    }
   
    /**
     * Without pro, the user gets the upgrade alert; non-pbn builds always get it because havePro
     * stays false.
     */
    private void showGps()
    {
    	boolean is_pbn = getResources().getBoolean(R.bool.is_pbn);
        boolean havePro = false;
        if(is_pbn) {
            havePro = Factory.getNavigationManager().havePro(this);
        }
        
        if(havePro){
    		Intent i = Factory.getNavigationManager().getIntentForGpsMapButton(this, this.rootId);
    		this.startActivity(i);    		
    	}
    	else {
    		Factory.getNavigationManager().showUpgradeAlert(this);
    	}
    }
    
    /**
     * Uses the same pro gate as showGps before opening the cached-maps screen.
     */
    private void showCachedMaps()
    {
    	boolean is_pbn = getResources().getBoolean(R.bool.is_pbn);
        boolean havePro = false;
        if(is_pbn) {
            havePro = Factory.getNavigationManager().havePro(this);
        }
        
        if(havePro){
    		Intent i = Factory.getNavigationManager().getCachedMapsIntent(this);
    		this.startActivity(i);    		
    	}
    	else {
    		Factory.getNavigationManager().showUpgradeAlert(this);
    	}
    }
    
	/**
	 * Inflates cell_header and inserts it at index 0 so it sits above the parent's existing
	 * children.
	 */
	public void setupStaticHeader(ViewGroup parent, Item curItem)
    {
    	LayoutInflater inflator = LayoutInflater.from(this);
    	// With a null root, layout params from the XML root are dropped, and addView applies the
    	// parent's defaults.
    	LinearLayout headerLayout = (LinearLayout)inflator.inflate(R.layout.cell_header, null);
    	
    	WebView webview = (WebView)headerLayout.findViewById(R.id.webview);
    	webview.setHorizontalScrollBarEnabled(false);
    	webview.setBackgroundColor(Color.TRANSPARENT);
    	webview.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//block movement
				Log.d(TAG, "Touched header. don't move!");
				// Consuming every touch keeps the header from scrolling or following links.
				return true;
			}       		
        });
    	
    	String data = curItem.getContent();
			
		WebViewManager wvMan = new WebViewManager(this, -1);		
		// The content goes through the same HTML rewriting as other pages; -1 is passed as the
		// manager's second argument.
		data = wvMan.reformatHtml(data);
		
		//load the data just like any other menu
		webview.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "UTF8", null);

		Log.d(TAG, "header data is " + data);

    	Log.d(TAG, "Getting menu layout");
		    	
    	parent.addView(headerLayout, 0);    	    	
    }  
}
