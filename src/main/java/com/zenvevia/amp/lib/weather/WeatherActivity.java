/*
 * Shows a weather forecast web page for the device's GPS position in a WebView. onCreate shows a
 * loading dialog, sets the background, configures the WebView, registers for location updates and
 * loads the forecast for the last known GPS fix, or the general weather site when there is none.
 * Later location callbacks rebuild the forecast URL, while GPS being disabled or stopping falls
 * back to the general site with a dialog. pageDisplayed records whether any URL has been
 * requested, so a disabled provider does not replace a forecast already shown. The options menu
 * opens SevereWeatherActivity.
 */
package com.zenvevia.amp.lib.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.sponsor.SponsorService;

public class WeatherActivity extends AMPActivity implements AmpLocationManager.AmpLocationListener, GpsStatus.Listener
{
	private static final String TAG = "WeatherActivity";
	private static final String NOAA_WEBSITE = "http://www.weather.gov/";
	private static final String NOAA_FORECAST = "http://forecast.weather.gov/MapClick.php?";
	private static final String LATITUDE_PARAM = "lat=";
	private static final String LONGITUDE_PARAM = "lon=";
	/**
	 * Both ids go to showDialog and select the title in onCreateDialog.
	 */
	private static final int DIALOG_NOLOCATION_ID = 0;
	private static final int DIALOG_NONETWORK_ID = 1;
	
	private WebView mWebView;
	private AmpLocationManager mLocationManager;
	private ProgressDialog mProgressDialog;
	private int rootId;
	/**
	 * Becomes true as soon as loadUrl is called, whether or not the page later loads.
	 */
	private boolean pageDisplayed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress dialog is shown before any content loads. onPageFinished dismisses it, or
		// onDestroy when the page never finished.
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.progressdialog_text_loading));
		
		setContentView(R.layout.page);

		View layout = findViewById(R.id.scrollview); 
		rootId = this.getIntent().getIntExtra("Id", 0);
		Drawable background = ImageFinder.getBackgroundImage(this, rootId);
		
		if (background == null){
			Log.d(TAG, "BackgroundName is null");
			layout.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
		}
		else {
			Log.d(TAG, "BackgroundName is NOT null.  I have a drawable");
			layout.setBackgroundDrawable(background);
		}
		
        mWebView = (WebView) findViewById(R.id.webview);
    	configureWebView();
    	
    	mLocationManager = Factory.getLocationManager();
    
    	// minimum time in milliseconds and minimum distance in meters between updates
    	int minLocTime = getResources().getInteger(R.integer.minutes_between_location_updates) * 60 * 1000;
    	int minLocDist = getResources().getInteger(R.integer.kilometers_between_location_updates) * 1000; 

    	// This activity is the listener, and onDestroy removes it through removeUpdates.
    	mLocationManager.requestLocationUpdates(this, minLocTime, minLocDist, true, false);
    	// May be null when no GPS fix is cached, in which case the general page loads without a
    	// dialog.
    	Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	
    	if (loc != null)
    	{
    		this.updateLocation(loc);
    	}
    	else
    	{
    		this.showNoGpsPage();
    		
    	}
	}
	
	/**
	 * Configure the behavior of the {@link WebView} contained by this activity.
	 */
	private void configureWebView()
	{

		final Activity activity = this;
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int progress)
			{
				// WebView progress runs 0 to 100 while the window progress bar runs 0 to 10000, so
				// 50 becomes 5000.
				activity.setProgress(progress*100);
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient()
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url); // send any url within this webview
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// onPageFinished fires for every later page too, so the dialog is dismissed only
				// while it is still showing.
				if (mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Any load error shows the connectivity dialog; the dialog is built once in
				// onCreateDialog and reused.
				activity.showDialog(DIALOG_NONETWORK_ID);
			}
			
		});

		mWebView.getSettings().setBuiltInZoomControls(true);//enables zooming
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The loading dialog is still showing here only when no page finished loading.
		if (mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
		
		mLocationManager.removeUpdates(this);
		//stop the weather alert service when we exit this activity.
		this.stopService(new Intent(this, WeatherAlertService.class));
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
    	// The GPS status listener is attached only while resumed and removed in onPause.
    	mLocationManager.addGpsStatusListener(this);
    	
    	SponsorService.handleSponsorBar((Button)findViewById(R.id.sponsor_bar3), this,rootId);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		mLocationManager.removeGpsStatusListener(this);
		SponsorService.cancelSponsorBar();
	}
	
	public void onLocationChanged(Location location) 
	{
		Log.d(TAG, "Location changed");
		this.updateLocation(location);
	}
	
	private void updateLocation(Location location)
	{
		Log.d(TAG, "Updating location: " + location);
    	// The forecast base already ends in ?, so latitude 38.9 and longitude -77.0 produce the
    	// base followed by lat=38.9&lon=-77.0.
    	StringBuilder builder = new StringBuilder(NOAA_FORECAST);
    	builder.append(LATITUDE_PARAM).append(location.getLatitude());
    	builder.append("&").append(LONGITUDE_PARAM).append(location.getLongitude());
    	this.loadUrl(builder.toString());
	}
	
	private void loadUrl(String url)
	{
		Log.d(TAG, "Viewing URL " + url);
		mWebView.loadUrl(url);
		Log.d(TAG, "done");
		// WebView.loadUrl returns before the page loads, so this flag marks a requested page, not
		// a finished one.
		pageDisplayed = true;
	}
	
	public void onProviderDisabled(String provider) 
	{
		Log.d(TAG, "GPS disabled");
		if (!pageDisplayed)
		{
			// If no page has been displayed yet, tell the user that GPS is
			//  unavailable and show the general page.
			// Otherwise, the last page displayed stays visible.
			this.showDialog(DIALOG_NOLOCATION_ID);
	    	
			showNoGpsPage();
		}
	}


	private void showNoGpsPage()
	{
		final String windUrl = NOAA_WEBSITE;
		this.loadUrl(windUrl);
	}

	public void onProviderEnabled(String provider) 
	{
		Log.d(TAG, "GPS enabled");
		// Loads a forecast only when a cached fix exists; otherwise the page waits for
		// onLocationChanged.
		final Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc != null)
		{
			this.updateLocation(loc);
		}
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	 
	public void onGpsStatusChanged(int event) {
		Log.v(TAG, "GPS status changed: " + event);
		// Only the stopped event is handled, and unlike onProviderDisabled it replaces the page
		// even when one is already shown.
		if (event == GpsStatus.GPS_EVENT_STOPPED) {
			showNoGpsPage();
			showDialog(DIALOG_NOLOCATION_ID);
		}
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.options, menu);
        
        return true;
    }
	
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	// Any other item goes to the superclass, whose result is returned.
    	if (item.getItemId() == R.id.menu_alerts)
    	{
    		this.startActivity(new Intent(this, SevereWeatherActivity.class));
    		handled = true;
    	}
    	else
    	{
    		handled = super.onOptionsItemSelected(item);
    	}
    	
    	return handled;
	}

	@Override
    protected Dialog onCreateDialog(int id) 
    {
        // Both dialogs share the same message and OK button; the id only picks the title, and an
        // unknown id gets a dialog with no title.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(R.string.dialog_notavailable_text)
        .setCancelable(true)
        .setPositiveButton(R.string.button_ok, null);
        
        switch(id)
        {
        	case DIALOG_NOLOCATION_ID:
        	{
        		builder.setTitle(R.string.dialog_notavailable_title_gps);
        		break;
        	}
        	
        	case DIALOG_NONETWORK_ID:
        	{
        		builder.setTitle(R.string.dialog_notavailable_title_connectivity);
        		break;
        	}
        }
        
        return builder.create();
    }
}
