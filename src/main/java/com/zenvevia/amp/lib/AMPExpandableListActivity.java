/*
 * Base expandable-list screen that hooks shared behaviour into the activity lifecycle. onStart
 * opens a Flurry session and binds the weather alert service when the pro, weather-service and
 * alerts-enabled checks all pass. onStop ends the session, dismisses any loading dialog and
 * unbinds only a binding made here. onResume and onPause register and unregister an alert
 * broadcast receiver unless the launching intent marks the screen as a tab, and the receiver shows
 * a dialog that can open the severe weather screen. Menu items and the GPS button route to main
 * tabs or navigation-manager intents, and a static helper wraps HTML in a page linking the stored
 * stylesheet.
 */
package com.zenvevia.amp.lib;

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

import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherAlertService;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.flurry.android.FlurryAgent;

import roboguice.activity.RoboExpandableListActivity;

public class AMPExpandableListActivity extends RoboExpandableListActivity{
	private static final String TAG = "AMPListActivity";
	private ProgressDialog pd;
	private ServiceConnection mConnection;
	/**
	 * Set to true only after this activity itself calls bindService, so stopWeatherAlerts unbinds
	 * only a connection it owns.
	 */
	private boolean weatherStarted = false;
	/**
	 * Never assigned in this class, so it stays 0 unless something else sets it before showGps
	 * builds the GPS map intent.
	 */
	public int rootId;
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected, so they
	 * must stay distinct from each other.
	 */
	private int HOME_ID = 102;
	private int NEWS_ID = 103;
	private int EVENTS_ID = 104;
	private int MORE_ID = 105;
	private int GPS_ID = 106;
	private int CACHE_ID = 107;
	
	public AMPExpandableListActivity() {
		// Field initializers run before this body, so filter already exists here; requiring the
		// "alert" data scheme means every matched broadcast carries a data URI, which showAlert
		// reads without a null check.
		filter.addDataScheme("alert");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
		String clazzName = getIntent().getStringExtra("Name");
		// A missing Name extra logs no event, while a blank one is logged under TAG instead.
		if(clazzName != null){
			if(clazzName.trim().length() < 1){
				clazzName = TAG;
			}
			FlurryAgent.onEvent(clazzName);
		}
		// Paired with stopWeatherAlerts in onStop, so the bind and unbind follow each start and
		// stop of the screen.
		startWeatherAlerts();
	}
	
	private void startWeatherAlerts() {
		boolean weatherAlertsEnabled = SevereWeatherActivity.isAlertsEnabled();
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		
		boolean havePro = false;
		// Pro status is only asked for on PBN builds, so other builds never bind the alert
		// service.
		if(isPbn){
			havePro = Factory.getNavigationManager().havePro(this);
		}
		if (havePro && getResources().getBoolean(R.bool.has_weather_service) && weatherAlertsEnabled) {
			MyLog.d(TAG, "Starting AlertService");
			mConnection = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {
					MyLog.d(TAG, "service disconnected");

				}

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					MyLog.d(TAG, "service connected");
				}
			};

			boolean alreadyBound = false;
			// Under an ActivityGroup parent no bind is made here, and weatherStarted is left as it
			// was.
			if (getParent() instanceof ActivityGroup) {
				alreadyBound = true;
				MyLog.d(TAG, "already bound to parent");
			}

			if (!alreadyBound) {
				bindService(new Intent(this, WeatherAlertService.class),
						mConnection, Context.BIND_AUTO_CREATE);

				weatherStarted = true;
			}
		} else {
			MyLog.d(TAG, "not starting AlertService");
			weatherStarted = false;
		}
	}
	
	public void setupGpsButton(){
		// Needs a layout with gps_bar and gps_button; if either is absent, findViewById returns
		// null and the next call throws.
		LinearLayout ll = (LinearLayout) findViewById(R.id.gps_bar);
		ll.setVisibility(View.VISIBLE);
		Button gps = (Button) findViewById(R.id.gps_button);
		View.OnClickListener gpsOcl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showGps();
			}
		};
		
		gps.setOnClickListener(gpsOcl);
	}
	
	private void showGps(){
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		boolean havePro = false;
		// Non-PBN builds keep havePro false and always get the upgrade alert.
		if(isPbn){
			havePro = Factory.getNavigationManager().havePro(this);
		}
		if(havePro){
			
			Intent gps = Factory.getNavigationManager().getIntentForGpsMapButton(this, rootId);
			startActivity(gps);
		}else{
			Factory.getNavigationManager().showUpgradeAlert(this);
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		
		// pd is only set by showLoadingDialog, so it can be null if no dialog was ever shown.
		if (pd != null) {
			pd.dismiss();
		}

		stopWeatherAlerts();
	
	}

	private void stopWeatherAlerts() {
		MyLog.d(TAG, "unbinding weather alerts");
		// unbindService throws IllegalArgumentException for a connection that was never bound,
		// hence the flag and parent checks mirror startWeatherAlerts.
		if (weatherStarted) {

			boolean alreadyBound = false;
			if (getParent() instanceof ActivityGroup) {
				alreadyBound = true;
				MyLog.d(TAG, "alreadyBound to parent");
			}

			if (!alreadyBound) {
				unbindService(mConnection);
			}

		}
	}

	@Override
	public boolean onSearchRequested() {
		String title = this.getString(R.string.search_unavailable_title);
		String message = this.getString(R.string.search_unavailable_text);
		AlertService.presentAlert(this, title, message);
		// Returning false reports that no search was started; the user sees the unavailable dialog
		// instead.
		return false;
	}

	public void showLoadingDialog(String message) {
		pd = ProgressDialog
				.show(this, "Loading...", message, true, true);
	}

	// Wraps the given body content in an html page using the default stylesheet
	public static String getHeaderHtml(String html) {

		// Stays empty when no DefaultStyleSheet row exists, which produces an empty href.
		String css = "";

		DatabaseService database = Factory.getMainDatabase();

		try {
			// The unlock sits in finally so the lock is released even if the query throws.
			database.lock();

			Cursor styleCursor = database.query("AppDomainSettings",
					new String[] { "Value" }, "Name=\"DefaultStyleSheet\"",
					null, null, null, null);
			// If several rows match, the last one read wins.
			while (styleCursor.moveToNext()) {
				css = styleCursor.getString(styleCursor
						.getColumnIndex("Value"));
			}

			styleCursor.close();
		} finally {
			database.unlock();
		}

		String header;

		// Strips an exact leading "<body>" (6 chars) and trailing "</body>" (7 chars) so the
		// content isn't nested in a second body; "<body><p>Hi</p></body>" becomes "<p>Hi</p>"
		// inside the generated body, while tags with attributes or other casing are kept.
		if (html.startsWith("<body>")) {
			html = html.substring(6);
		}

		header = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\""
				+ css
				+ "\" /></head><body style=\"margin-top:0px;margin-left:0px;margin-right:0px;margin-bottom:0px;\">";

		if (html.endsWith("</body>")) {
			header += html.substring(0, html.length() - 7);
		} else {
			header += html;
		}
		header += "</body></html>";

		return header;
	}

	
	public void setupStaticHeader(LinearLayout header, Item i) {
		MyLog.d(TAG, "start setupStaticHeader");
		
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout list_item;
		WebView webview;
		
		list_item = (LinearLayout) inflater.inflate(R.layout.cell_header, null);
		webview = (WebView) list_item
				.findViewById(R.id.webview);
		webview.setHorizontalScrollBarEnabled(false);
		// Fully transparent, so the list background shows through the header.
		webview.setBackgroundColor(0x00000000);
		// Consuming every touch keeps the header webview from scrolling or reacting to taps.
		View.OnTouchListener otl = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MyLog.d(TAG, "Touched header. don't move!");
				return true;
			}
		};
		webview.setOnTouchListener(otl);

		String html = i.getContent();
		WebViewManager wvManager = new WebViewManager(this, -1);

		
		String formattedhtml = wvManager.reformatHtml(html);

		// The base URL makes relative image paths in the content resolve against the app's
		// drawable resources.
		webview.loadDataWithBaseURL("file:///android_res/drawable/",
				formattedhtml, "text/html", "UTF8", null);
		
		MyLog.d(TAG, "adding header to view");
		// Index 0 puts the header before any existing children of the given layout.
		header.addView(list_item,0);
	}
	
	////////////////////////// PBN \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true only on PBN builds, so other builds show no options menu.
		boolean superbool = false;
		
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
	
		Log.d(TAG, "adding pbn menu options");
		if(isPbn){
			menu.add(0, HOME_ID, 0, "Home");
			menu.add(0, NEWS_ID, 0, "News");
			menu.add(0, EVENTS_ID, 0, "Events");
			menu.add(0, MORE_ID, 0, "More");
			menu.add(0, GPS_ID, 0, "GPS Map");
			menu.add(0, CACHE_ID, 0, "Cache a Map");
			superbool = true;
		}
		return superbool;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		// The tab items start MainActivity with TabSelected 0, 1, 2 or 4; CLEAR_TOP reuses an
		// existing MainActivity and finishes the activities above it.
		if(id == HOME_ID){
			//intent
			Intent home = new Intent(this, MainActivity.class);
			home.putExtra("TabSelected", 0);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
		}else if(id == NEWS_ID){
			//intent
			Intent news = new Intent(this, MainActivity.class);
			news.putExtra("TabSelected", 1);
			Log.d(TAG, "just cleared");
			news.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(news);
		}else if(id == EVENTS_ID){
			//intent
			Intent events = new Intent(this, MainActivity.class);
			events.putExtra("TabSelected", 2);
			events.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(events);
		}else if(id == MORE_ID){
			//intent
			Intent more = new Intent(this, MainActivity.class);
			more.putExtra("TabSelected", 4);
			more.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(more);
		}else if (id == GPS_ID){
			showGps();
		}else if(id == CACHE_ID){
			showCachedMaps();
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}
	
	private void showCachedMaps() {
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		boolean havePro = false;
		if(isPbn){
			havePro = Factory.getNavigationManager().havePro(this);
		}
		
		if(havePro){
			Intent maps = Factory.getNavigationManager().getCachedMapsIntent(this);
			startActivity(maps);
		}else{
			Factory.getNavigationManager().showUpgradeAlert(this);
		}
		
	}
	
	////////////////////////// End PBN \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	////////////////// Weather Alerts \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	/*
	 * Show an AlertDialog when a weather alert comes in
	 */
    private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
	
	
	private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) { 
			MyLog.d(TAG,"onReceive: " + intent);
			// Rechecks the setting on delivery, so alerts switched off after registration are not
			// shown.
			if (SevereWeatherActivity.isAlertsEnabled()) {
				showAlert(context,intent);
			}
		} 
	};
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// The same isTab check in onPause keeps registration and unregistration paired, since
    	// unregistering a receiver that was never registered throws.
    	if(!this.getIntent().getBooleanExtra("isTab", false)){
    		registerReceiver(mAlertsReceiver, filter);
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	if(!this.getIntent().getBooleanExtra("isTab", false)){
    		unregisterReceiver(mAlertsReceiver);
    	}
    }
    
    private void showAlert(final Context context, Intent intent){
    	Log.d(TAG, "SHOW ALERT");
		String phenom = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
        // The scheme-specific part is the URI text after "alert:", so "alert:xyz" yields "xyz".
        String scheme = intent.getData().getEncodedSchemeSpecificPart();
        MyLog.d(TAG,"phenom:" + phenom);
        MyLog.d(TAG, "scheme:" + scheme);
		        			
		String message = context.getString(R.string.dialog_text_weatheralert, phenom, scheme);
		
		// Dismiss only closes the dialog, while View opens SevereWeatherActivity using this
		// activity rather than the receiver's context.
		new AlertDialog.Builder(context).setTitle(R.string.dialog_title_weatheralert).setMessage(message).setNegativeButton(R.string.dialog_button_dismiss, null).setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(AMPExpandableListActivity.this, SevereWeatherActivity.class));
		    }
		}).show();
    }
    
    ////////////////// End Weather Alerts \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
}
