/*
 * A base list screen for the app's other screens. It ties an analytics session and an optional
 * severe-weather alert service binding to start and stop. It also fills in the header, background,
 * info bar and options menu from the main database. Subclasses call onCreate with their layout id;
 * that sets the content view and then runs handleInfoContent, which fills infoContent and
 * canShowBar for the info bar and the menu. Database lookups key on the public rootId. A weather
 * broadcast receiver is registered in onResume and removed in onPause unless the intent's isTab
 * extra is true.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherAlertService;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.flurry.android.FlurryAgent;

import roboguice.activity.RoboListActivity;

/**
 * Every database lookup in this class keys on rootId, which starts at 0 and is only read here,
 * never written.
 */
public class AMPListActivity extends RoboListActivity {

    private static final String TAG = "AMPListActivity";
    /**
     * Set true only when this activity bound the weather service itself; stopWeatherAlerts reads
     * it to decide whether to unbind.
     */
    private boolean weatherStarted = false;
    /**
     * Set true by handleInfoContent when the trimmed content is non-empty and never reset to
     * false; it is separate from the hasInfoContent() method, which queries the database.
     */
    private boolean hasInfoContent;
    private String infoContent;
    /**
     * Stays null until the first setupStaticHeader call; once set, later calls do nothing, so the
     * header is added at most once.
     */
    private LinearLayout headerLayout;
    public int rootId;
    /**
     * Holds only the most recent dialog from showLoadingDialog, so hideLoadingDialog can dismiss
     * only that one.
     */
    private ProgressDialog pd;
    /**
     * Filled from a resource in handleInfoContent; onCreateOptionsMenu adds the Info item only
     * when this is false.
     */
    private boolean canShowBar;
    /**
     * Non-null only after this activity binds the weather service; unbindService needs the same
     * instance.
     */
    private ServiceConnection mConnection;


    /**
     * Menu item ids matched in onOptionsItemSelected; each must be distinct, and SEARCH lies
     * outside the 101 to 109 range of the others.
     */
    private int INFO_ID = 101;
    private int HOME_ID = 102;
    private int NEWS_ID = 103;
    private int EVENTS_ID = 104;
    private int MORE_ID = 105;
    private int GPS_ID = 106;
    private int CACHE_ID = 107;
    private final int SCHEDULE_ID = 108;
    private final int SEARCH = 301;
	private int TOUR_ID = 109;



	@Override
    public void onStart() {
        super.onStart();
        // The session opened here is closed in onStop, so each start/stop pair makes one session.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
        // The Name extra is logged as an event; a blank name is logged as TAG, and a missing one
        // logs nothing.
        String title = this.getIntent().getStringExtra("Name");
        if (title != null) {
            if (title.trim().length() < 1) {
                title = TAG;
            }
            FlurryAgent.onEvent(title);
        }
        // Runs on every start, paired with stopWeatherAlerts in onStop.
        startWeatherAlerts();
    }

	/**
	 * Start the Weather Alerts Service.
	 */
	private void startWeatherAlerts() {
		// Binding needs all three: a pro build with pro access, the weather-service resource flag,
		// and alerts enabled.
		boolean weatherServiceEnabled = SevereWeatherActivity.isAlertsEnabled();
        // havePro is only consulted when the is_pbn flag is set; otherwise isPro is false.
        boolean isPro = (getResources().getBoolean(R.bool.is_pbn)) ? Factory.getNavigationManager().havePro(this) : false;
        if (isPro && getResources().getBoolean(R.bool.has_weather_service) && weatherServiceEnabled) {
        	boolean alreadyBound = false;
        	// Inside an ActivityGroup the code treats the service as bound by the parent and skips
        	// binding, leaving weatherStarted unchanged.
        	if (getParent() instanceof ActivityGroup) {
        		alreadyBound = true;
        		Log.d(TAG, "weather service already bound to parent");
        	}
        	if(!alreadyBound) {
        		Log.d(TAG, "Starting AlertService");
        		// The connection callbacks only log; the binder is never used, and the binding
        		// exists only to keep the service running.
        		mConnection = mConnection = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						Log.d(TAG, "service disconnected");
					}

					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						Log.d(TAG, "service connected");
					}
				};
        		// BIND_AUTO_CREATE creates the service if needed and keeps it alive while this
        		// binding lasts.
        		bindService(new Intent(this, WeatherAlertService.class), mConnection, Context.BIND_AUTO_CREATE);
        		// Lets onStop know it must call unbindService with mConnection.
        		weatherStarted = true;
        	}
        } else {
        	Log.d(TAG, "not starting AlertService");
        	weatherStarted = false;
        }
	}

    public void setupGpsButton() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.gps_bar);
        // 0 is View.VISIBLE; the current layout must contain gps_bar and gps_button.
        layout.setVisibility(0);
        Button gpsButton = (Button) findViewById(R.id.gps_button);
        gpsButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGps();
            }
        });
    }

    public void showGps() {
        Log.d(TAG, "LIST SHOWGPS");
        // Same pro gate as the weather service: non-pro builds, or pro builds without pro access,
        // get the upgrade alert.
        boolean isPro = (getResources().getBoolean(R.bool.is_pbn)) ? Factory.getNavigationManager().havePro(this) : false;
        if (isPro) {
            // The map intent is built for this screen's rootId.
            Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(this, rootId);
            startActivity(intent);
        } else {
            Factory.getNavigationManager().showUpgradeAlert(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // Dismisses any loading dialog still showing before the activity leaves the screen.
        hideLoadingDialog();
        stopWeatherAlerts();
    }

	/**
	 * Unbinds the severe weather alert service if this activity bound it.
	 */
	private void stopWeatherAlerts() {
		Log.d(TAG, "unbinding weather alerts");
		// Unbinds only when startWeatherAlerts bound the service here.
		if(weatherStarted) {
			boolean alreadyBound = false;
        	if (getParent() instanceof ActivityGroup) {
        		alreadyBound = true;
        		Log.d(TAG, "alreadyBound to parent");
        	}
        	if(!alreadyBound) {
        		unbindService(mConnection);
        	}
        }
	}

	/**
	 * Inflates the header once, shows the item's reformatted content in a transparent WebView that
	 * ignores touches, and inserts it as the first child of parent.
	 */
	public void setupStaticHeader(LinearLayout parent, Item item) {
        Log.d(TAG, "start setupStaticHeader");
        if (headerLayout == null) {
            LayoutInflater inflator = LayoutInflater.from(this);
            headerLayout = (LinearLayout) inflator.inflate(R.layout.cell_header, null);
            WebView webview = (WebView) headerLayout.findViewById(R.id.webview);
            webview.setHorizontalScrollBarEnabled(false);
            // ARGB zero is fully transparent, so the parent's background shows behind the HTML.
            webview.setBackgroundColor(0x00000000);
            // consume touches so the header does not scroll
            webview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d(TAG, "Touched header. don't move!");
                    // Returning true consumes every touch, so the WebView never scrolls or takes
                    // clicks.
                    return true;
                }
            });

            // set html data.
            String data = null;
            String content = item.getContent();
            WebViewManager wvMan = new WebViewManager(this, -1);
            data = wvMan.reformatHtml(content);
            // With this base URL, relative image paths in the HTML resolve against the app's
            // drawable resources.
            webview.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "UTF8", null);

            Log.d(TAG, "adding header to view");
            // Index 0 puts the header above the parent's existing children.
            parent.addView(headerLayout, 0);
        }
    }

    /**
     * Picks the background in order: the page image for the Id extra, the item's backgroundcolor
     * for rootId, the global image, the app-domain backgroundcolor, a drawable named background,
     * and finally white. The image lookup uses the Id extra, while the color lookups use rootId.
     */
    public void setupBackground(View layout) {

        // This could be on subcategory categories not just appdomain, so check for that
        int id = this.getIntent().getIntExtra("Id", 0);

        Log.d(TAG, "AMPListActivity setupBackground");
        // First look for the page specific image
        Drawable backgroundImage = ImageFinder.getBackgroundImage(this, id);
        Log.d(TAG, "setupBackground: id = " + id);
        if (backgroundImage != null) {
            Log.d(TAG, "BackgroundName is NOT null setting drawable");
            Log.d(TAG, "Height is " + backgroundImage.getIntrinsicHeight() + " width is " + backgroundImage.getIntrinsicWidth());
            layout.setBackgroundDrawable(backgroundImage);
        } else {

            // Next look for the category background color
            DatabaseService database = Factory.getMainDatabase();
            String color;
            try {
                // Lock and unlock sit in try/finally so a failing query still releases the
                // database lock.
                database.lock();
                color = database.getItemExtraProperty(rootId, "backgroundcolor");
            } finally {
                database.unlock();
            }
            if (color != null && !color.equals("")) {
                // Expects decimal "r,g,b"; for example "255,128,0" gives opaque
                // argb(255,255,128,0). Entries after the third are ignored, and "10,20" throws
                // ArrayIndexOutOfBounds. A malformed value here only logs and leaves the
                // background unchanged, without trying the later fallbacks.
                String[] colors = color.split(",");
                try {
                    int iColor = Color.argb(255, Integer.parseInt(colors[0]),
                            Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
                    layout.setBackgroundColor(iColor);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "could not split as number:" + color, e);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, "could not split into three colors:" + color, e);
                }
            } else {
                // Look for the SubCategory Global Background
                backgroundImage = ImageFinder.getGlobalBackgroundImage(this);
                if (backgroundImage != null) {
                    Log.d(TAG, "Height is " + backgroundImage.getIntrinsicHeight() + " width is " + backgroundImage.getIntrinsicWidth());
                    layout.setBackgroundDrawable(backgroundImage);
                } else {
                    // look for the AppDomain background color
                    try {
                        database.lock();
                        color = database.getAppDomainSetting("backgroundcolor");
                    } finally {
                        database.unlock();
                    }
                    if (color != null && !color.equals("")) {
                        String[] colors = color.split(",");
                        try {
                            int iColor = Color.argb(255, Integer.parseInt(colors[0]),
                                    Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
                            layout.setBackgroundColor(iColor);
                            // On success this returns; a malformed app-domain color falls through
                            // to the drawable/white fallback below.
                            return;
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "could not split as number:" + color, e);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            Log.e(TAG, "could not split into three colors:" + color, e);
                        }
                    }

                    // Next check for global AppDomain background
                    if (backgroundImage == null) {
                        Log.d("MenuActivity", "BackgroundName is null");
                        // A result of 0 means no drawable named background exists, so white is
                        // used.
                        int resourceId = AppDomain.getResID(this.getApplicationContext(), "background", "drawable");
                        if (resourceId != 0) {
                            Log.d(TAG, "setting background to resource");
                            layout.setBackgroundResource(resourceId);
                        } else {
                            Log.d(TAG, "setting background to white");
                            layout.setBackgroundColor(Color.WHITE);
                        }
                    }
                }
            }
        }
    }

    /**
     * True if any row exists for rootId with the information property, even one whose value is
     * blank; SQLite's LIKE without wildcards matches it ASCII case-insensitively.
     */
    public boolean hasInfoContent() {
        String query;
        boolean returnVal = false;
        DatabaseService database = Factory.getMainDatabase();
        Cursor cursor;
        try {
            database.lock();

            query = "Select * from ItemExtraProperties WHERE ItemId = ? and PropertyName LIKE 'information'";

            // rootId is bound as a string parameter rather than concatenated into the SQL.
            cursor = database.rawQuery(query, Integer.toString(rootId));
            if (cursor.moveToNext()) {
                returnVal = true;
            }
            cursor.close();
        } finally {
            database.unlock();
        }
        return returnVal;
    }

    /**
     * Loops over all matching rows and keeps the last row's Value; returns "" when there is no
     * row.
     */
    public String getInfoContent() {
        String query;
        String infoContent = "";
        DatabaseService database = Factory.getMainDatabase();
        Cursor cursor;
        try {
            database.lock();
            query = "Select Value from ItemExtraProperties WHERE ItemId = ? and PropertyName LIKE 'information'";

            cursor = database.rawQuery(query, Integer.toString(rootId));
            while (cursor.moveToNext()) {
                infoContent = cursor.getString(cursor.getColumnIndex("Value"));
            }
            cursor.close();
        } finally {
            database.unlock();
        }
        return infoContent;
    }

    /**
     * Must run after setContentView, since both paths look up info_bar in the current layout.
     */
    public void handleInfoContent() {
        infoContent = getInfoContent();
        if (infoContent != null) {
            if (infoContent.trim().length() > 0) {
                hasInfoContent = true;
            }
        }
        // Also stored for onCreateOptionsMenu, which adds a menu Info item only when the bar is
        // disabled.
        canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
        if (canShowBar) {
            setupInfoBar();
        } else {
            LinearLayout infoBar = (LinearLayout) findViewById(R.id.info_bar);
            if (infoBar != null) {
                // 8 is View.GONE, so the hidden bar takes no space.
                infoBar.setVisibility(8);
            }
        }
    }

    public void setupInfoBar() {
        Log.d(TAG, "setup info bar");
        LinearLayout infoBar = (LinearLayout) findViewById(R.id.info_bar);
        // This local shadows the field and rereads the same resource value.
        boolean canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
        if (infoBar != null) {
            boolean showBar = false;
            Log.d(TAG, "bar not null");
            Button alertButton = ((Button) findViewById(R.id.alert_button));
            Button infoButton = ((Button)findViewById(R.id.info_button));
            // INVISIBLE hides a button but keeps its space, so the other button stays in place
            // within the bar.
            if (canShowBar && infoContent != null && infoContent.trim().length() > 0 ) {
                showBar = true;
                infoButton.setVisibility(View.VISIBLE);
            } else {
                infoButton.setVisibility(View.INVISIBLE);
            }
            // The SOS button shows only when the launching intent sets showSOS to true.
            boolean showSOS = getIntent().getBooleanExtra("showSOS", false);
            Log.d(TAG, "show Sos?" + showSOS);
            if (showSOS) {
                showBar = true;
                alertButton.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "alert button is invisible.");
                alertButton.setVisibility(View.INVISIBLE);
            }
            // The bar is GONE when neither button is visible.
            if (showBar) {
                Log.d(TAG, "show info bar");
                infoBar.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "DO NOT show info bar");
                infoBar.setVisibility(View.GONE);
            }
            // Click listeners are attached whether or not the buttons are visible.
            setupInfoButton(infoButton);
            setupAlertButton(alertButton);
        } else {
            Log.d(TAG, "bar IS null");
        }
    }

    private void setupAlertButton(Button alertButton) {
        alertButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In non-PBN builds the alert button's click does nothing.
                boolean isPBN = getResources().getBoolean(R.bool.is_pbn);
                if (isPBN) {
                    Factory.showSosAlert(AMPListActivity.this);
                }
            }
        });

    }

    /**
     * Sends the infoContent cached by handleInfoContent rather than querying again.
     */
    private void showInfoContent() {
        Intent infoIntent = new Intent().setClass(AMPListActivity.this, PageActivity.class);
        infoIntent.putExtra("Content", infoContent);
        infoIntent.putExtra("ItemType", "Page");
        startActivity(infoIntent);
    }

    public void setupInfoButton(Button infoButton) {
        infoButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoContent();
            }
        });
    }

	private String getTourInfo() {
		DatabaseService db = Factory.getMainDatabase();
		String tour_info = null;
		try {
			db.lock();
			// The onCreateOptionsMenu check compares this result with "" to decide whether to add
			// the Information item.
			tour_info = db.getItemExtraProperty(this.rootId, "information", "");
		}
		finally {
			db.unlock();
		}
		return tour_info;
	}


	/**
	 * Returns false only in non-PBN builds that added no item, which keeps the menu from showing;
	 * the PBN branch always returns true.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean returnValue = true;
        boolean appDomainHasMenu = false;
        String tourInfo = getTourInfo();
        boolean infoSet = false;
        // Calls the database query method, not the field; the Info item appears only when the info
        // bar is disabled by resource.
        if (hasInfoContent() && ! canShowBar) {
            menu.add(Menu.NONE, INFO_ID, Menu.NONE, "Info").setIcon(android.R.drawable.ic_dialog_info);
            appDomainHasMenu = true;
            infoSet = true;
        }
        boolean isPBN = getResources().getBoolean(R.bool.is_pbn);
        Log.d(TAG, "adding pbn menu options");
        if (isPBN) {
            menu.add(Menu.NONE, HOME_ID, Menu.NONE, "Home");
            menu.add(Menu.NONE, NEWS_ID, Menu.NONE, "News");
            menu.add(Menu.NONE, EVENTS_ID, Menu.NONE, "Events");
            menu.add(Menu.NONE, MORE_ID, Menu.NONE, "More");
            menu.add(Menu.NONE, GPS_ID, Menu.NONE, "GPS Map");
            menu.add(Menu.NONE, CACHE_ID, Menu.NONE, "Cache a Map");
        } else {
            // default AMP options
            boolean canSearchFromAll = getResources().getBoolean(R.bool.can_search_from_all);
            if (canSearchFromAll) {
                menu.add(Menu.NONE, SEARCH, Menu.NONE, "Search")
                .setIcon(android.R.drawable.ic_search_category_default)
                .setAlphabeticShortcut('s');
                appDomainHasMenu = true;
            }
            boolean showMyScheduleButton = getResources().getBoolean(R.bool.show_my_schedule_button);
            if (showMyScheduleButton) {
                menu.add(Menu.NONE, SCHEDULE_ID, Menu.NONE, "My Schedule").setIcon(R.drawable.icon_schedule_2);
                appDomainHasMenu = true;
            }
			// The Information item is skipped if the Info item was already added, so the same
			// content is not listed twice.
			if (!tourInfo.equals("") && !infoSet) {
				menu.add(Menu.NONE, TOUR_ID, Menu.NONE, "Information").setIcon(R.drawable.info);
				appDomainHasMenu = true;
			}
			if (!appDomainHasMenu) {
				returnValue = false;
			}
        }

        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Ids that match no branch still return true, marking the selection handled.
        if (itemId == INFO_ID) {
            showInfoContent();
        } else if (itemId == HOME_ID) {
            // Each tab item reopens MainActivity with a TabSelected extra; FLAG_ACTIVITY_CLEAR_TOP
            // finishes activities above an existing MainActivity in the task.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("TabSelected", 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (itemId == NEWS_ID) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("TabSelected", 1);
            Log.d(TAG, "just cleared");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (itemId == EVENTS_ID) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("TabSelected", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (itemId == MORE_ID) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("TabSelected", 4);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (itemId == SEARCH) {
            // DEFAULT_KEYS_SEARCH_LOCAL makes later typing start a local search; the call below
            // goes through this class's onSearchRequested override.
            this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
            this.onSearchRequested();
        } else if (itemId == GPS_ID) {
            showGps();
        } else if (itemId == CACHE_ID) {
            showCachedMaps();
        } else if (itemId == SCHEDULE_ID) {
            // Opens the schedule item with ShowMySchedule set so the target shows the user's
            // schedule.
            Intent intent = Factory.getNavigationManager().getIntentForItem(this,
                    Factory.getNavigationManager().getIdForSchedule());
            intent.putExtra("ShowMySchedule", true);
            startActivity(intent);
        }else if(itemId == TOUR_ID){
        	Intent infoIntent = new Intent().setClass(this, PageActivity.class);
			// Queries the tour info again instead of caching it, and passes rootId and the
			// InfoPage flag along with the content.
			infoIntent.putExtra("Content", getTourInfo());
			infoIntent.putExtra("ItemType", "Page");
			infoIntent.putExtra("Id", this.rootId);
			infoIntent.putExtra("Name", "Information");
			infoIntent.putExtra("InfoPage", true);
			startActivity(infoIntent);
        }
        return true;
    }

    private void showCachedMaps() {
        // Same pro gate as showGps.
        boolean isPro = (getResources().getBoolean(R.bool.is_pbn)) ? Factory.getNavigationManager().havePro(this) : false;
        if (isPro) {
            Intent intent = Factory.getNavigationManager().getCachedMapsIntent(this);
            startActivity(intent);
        } else {
            Factory.getNavigationManager().showUpgradeAlert(this);
        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean returnValue = false;
        boolean canSearchFromAll = getResources().getBoolean(R.bool.can_search_from_all);
        if (canSearchFromAll) {
            handleSearch();
            returnValue = true;
        } else {
            AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
            returnValue = super.onSearchRequested();
        }
        return returnValue;
    }

    private void handleSearch() {
        boolean nearme = false;
        Bundle appState = new Bundle();
        // nearMe is always false here; the current map id goes with it as app data so the search
        // screen can read both from the bundle.
        appState.putBoolean("nearMe", nearme);
        int mapId = LocationInfoManager.getMapId();
        Log.d(TAG, "have mapId:" + mapId);
        appState.putInt("mapId", mapId);
        // No initial query, no preselected text, and false for global search, so the app's own
        // search handles it.
        this.startSearch(null, false, appState, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tab-hosted screens skip the receiver; onPause checks the same extra, so register and
        // unregister stay paired.
        if(!this.getIntent().getBooleanExtra("isTab", false)) {
        	registerReceiver(mAlertsReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    	if(!this.getIntent().getBooleanExtra("isTab", false)) {
    		unregisterReceiver(mAlertsReceiver);
    	}
    }

    /**
     * Rechecks the setting on each broadcast, so alerts disabled after registration are not shown.
     */
    private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, "onReceive: " + intent);
        	if (SevereWeatherActivity.isAlertsEnabled()) {
        		showWeatherAlert(context, intent);
        	}
        }

    };

    /**
     * Field initializers run before the constructor body, so the filter exists when the
     * constructor adds its scheme.
     */
    private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");

    public AMPListActivity() {
        // weather alerts are delivered with an "alert" data scheme
        filter.addDataScheme("alert");
    }


    /**
     * setContentView must come first because handleInfoContent looks up views in the layout.
     */
    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        handleInfoContent();
    }

    public void showLoadingDialog(String title) {
        // The title argument is used as the dialog's message under a fixed "Loading..." title;
        // indeterminate and cancelable are both true, so back dismisses it.
        pd = ProgressDialog.show(this, "Loading...", title, true, true);
    }

    public void hideLoadingDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    public static String getHeaderHtml(int id, String html, Activity act) {
        WebViewManager wvManager = new WebViewManager(act, id);
        // Uses the two-argument reformatHtml with null, unlike setupStaticHeader, which uses the
        // one-argument form.
        String newHtml = wvManager.reformatHtml(null, html);
        Log.d("AMPListActivity", "header:" + newHtml);
        return newHtml;
    }

    /**
     * This will be called when the Intent delivers a Severe Weather Alert.  It will create and show a dialog with the user.  The dialog should give them
	 * the ability to dismiss the alert and also view the full severe weather feed.
	 * @param context
	 * @param intent
	 */
	private void showWeatherAlert(Context context, Intent intent) {

		Log.d(TAG, "SHOWING ALERT");
		// The scheme-specific part is everything after the scheme, so data "alert:XYZ" yields
		// "XYZ"; the filter's alert scheme guarantees data is present.
		String phenom = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
		String scheme = intent.getData().getEncodedSchemeSpecificPart();
		Log.d(TAG, "phenom:" + phenom);
		Log.d(TAG, "scheme:" + scheme);
		// Show the alert and also give user the option to view the full severe weather feed
		String alertMessage = context.getString(R.string.dialog_text_weatheralert, phenom, scheme);
		AlertDialog.Builder alert = new AlertDialog.Builder(context)
		.setTitle(R.string.dialog_title_weatheralert)
			.setMessage(alertMessage)
			// Dismiss
			.setNegativeButton(R.string.dialog_button_dismiss, null)
			.setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
				// The positive button opens the full severe-weather screen; the negative button
				// has a null listener, so it only dismisses.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Show the full severe weather feed
					startActivity(new Intent(AMPListActivity.this, SevereWeatherActivity.class));
				}
			});

		// Show the message
		alert.show();

    }

}
