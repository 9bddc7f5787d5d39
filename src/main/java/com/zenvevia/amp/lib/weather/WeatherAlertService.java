/*
 * Polls a remote weather forecast feed for hazard alerts near the device's latest location, and
 * broadcasts an Intent when a new alert appears. In connected mode, onCreate creates a Handler on
 * the main thread and registers for location updates. Each usable location is stored as coordinate
 * strings and triggers an immediate poll message. The Handler starts a GetAlertsThread with the
 * current coordinates; the thread fetches and parses the XML, fetches each hazard's detail page,
 * compares the result with the current and last alerts, and re-posts the message at the configured
 * delay until onDestroy sets mDestroyed. Bound clients read the latest alert's details through
 * AlertBinder.
 */
package com.zenvevia.amp.lib.weather;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.photoshare.HttpClientHelper;
import com.zenvevia.amp.lib.locations.AmpLocationManager;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WeatherAlertService extends Service implements AmpLocationManager.AmpLocationListener  {

    
	/**
	 * Action of the broadcast Intent. Its data is a Uri of the form alert:<significance>, built
	 * from WEATHER_ALERT_SCHEME in buildAlert.
	 */
	public static final String ACTION_WEATHER_ALERT = "com.zenvevia.amp.lib.weather.ALERT";
	public static final String WEATHER_ALERT_SCHEME = "alert";
	/**
	 * This extra holds the joined text of every distinct hazard detail page. EXTRA_PHENOMENA holds
	 * the hazard's phenomena attribute when it is present.
	 */
	public static final String EXTRA_DETAILS = "com.zenvevia.amp.lib.weather.ALERT_DETAILS";
	public static final String EXTRA_PHENOMENA = "com.zenvevia.amp.lib.weather.ALERT_PHENOMENA";

	/**
	 * Query parts for the National Digital Forecast Database.
	 */
	private static final String NDFD_BASE_URL = "http://www.weather.gov/forecasts/xml/sample_products/browser_interface/ndfdXMLclient.php?product=time-series&wwa=wwa&";
	/**
	 * buildNdfdUrl appends each prefix after the base URL, joined with '&'.
	 */
	private static final String NDFD_PARAM_LATITUTDE = "lat=";
	private static final String NDFD_PARAM_LONGITUDE = "lon=";
	private static final String NDFD_PARAM_BEGIN = "begin=";
	private static final String NDFD_PARAM_END = "end=";
	/**
	 * Poll threads share this formatter and SimpleDateFormat is not thread-safe, so every use
	 * synchronizes on it. Z prints a numeric offset such as +0000, and the result is Uri-encoded
	 * so the plus sign survives in the query.
	 */
	private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	/**
	 * The time delay between alerts.
	 */
	private long mMillisecondsAlertDelay;
    /**
     * The current intent holding the most recent alert
     */
	private Intent mCurrentAlert;
    /**
     * Handles interactions with the GPS system
     */
    private AmpLocationManager mLocationManager;
    /**
     * The most recent location of the device
     */
    private String mLat;
    /**
     * Together with mLat, this stays null until updateLocation receives a non-null Location. Both
     * are read on the main thread when a poll thread is created.
     */
    private String mLon;
    /**
     * Handler for the alerts thread
     */
    private Handler mAlertHandler;
    /**
     * Set in onDestroy so a running poll does not schedule another one.
     */
    private boolean mDestroyed;
    
    private static final String TAG = "AlertService";
    /**
     * These are static, so the last broadcast alert's data and details outlive a service instance.
     * They are read and written under the WeatherAlertService.class lock in GetAlertsThread.run.
     */
    private static Uri lastAlertData = null;
    private static String lastAlertDetails = null;
    
	@Override
	public void onCreate() {

		super.onCreate();
		Log.d(TAG, "Starting weather service");
		// Outside connected mode nothing is set up and mAlertHandler and mLocationManager stay
		// null; clearAlarms and onDestroy test for that.
		if (Factory.getConnectionMode().isConnectedMode()) {
    		// Configured minutes become milliseconds, e.g. 15 gives 15 * 60 * 1000 = 900000.
    		mMillisecondsAlertDelay = getResources().getInteger(R.integer.minutes_between_query_for_alerts) * 60 * 1000;
            
            // Every message starts a poll on a new background thread, keeping network work off the
            // main thread. The thread gets the coordinates current when the message is handled.
            mAlertHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    new GetAlertsThread(mLat, mLon).start();
                }
                
            };

            mLocationManager = Factory.getLocationManager();
            // Minutes become milliseconds and kilometers become meters, e.g. 30 gives 1800000 and
            // 5 gives 5000.
            int updateSecs = getResources().getInteger(R.integer.minutes_between_location_updates) * 60 * 1000;
            int updateKm = getResources().getInteger(R.integer.kilometers_between_location_updates) * 1000;
            mLocationManager.requestLocationUpdates(this, updateSecs, updateKm, true, false);
            
            // Seeds the coordinates from the last GPS fix so the first poll does not wait for a
            // location change.
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) {
                updateLocation(loc);
            }
        }
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Log.d(TAG, "Stopping weather service");
	    // The poll thread's finally block takes this same lock, so a poll that finishes after this
	    // point sees mDestroyed and posts nothing more.
	    synchronized (this) {
	        mDestroyed = true;
	        clearAlarms();
	    }
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
	}

	@Override
    public IBinder onBind(Intent intent) {
        return new AlertBinder();
    }

    /**
     * Queues message 0 after millisDelay and returns the Handler's result, which is false if the
     * message could not be queued.
     */
    public boolean setAlertAlarm(long millisDelay) {
        Log.d(TAG, "Will get alerts in " + millisDelay + " milliseconds");
	    return mAlertHandler.sendEmptyMessageDelayed(0, millisDelay);

	}
	
	/**
	 * Cancels a pending poll but not a poll thread that is already running.
	 */
	public void clearAlarms() {
	    if (mAlertHandler != null)
	        mAlertHandler.removeMessages(0);
	}

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed");
        updateLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {
        // updateLocation ignores a null last-known location.
        Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        updateLocation(loc);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }

    private void updateLocation(Location location) {
        Log.d(TAG, "Updating location: " + location);

        Log.d(TAG, "Updating test location: " + location);
        
        // Each non-null location replaces any pending delayed poll with an immediate one, so
        // frequent updates restart the polling interval.
        if (location != null) {
            mLat = Double.toString(location.getLatitude());
            mLon = Double.toString(location.getLongitude());

            clearAlarms();
            setAlertAlarm(0);
        }
    }
    
    /**
     * The thread copies the coordinates when it is constructed, so later location changes don't
     * alter a request in progress. Its fields shadow the service's fields of the same names.
     */
    private class GetAlertsThread extends Thread {

        private String mLat;
        private String mLon;
        
        GetAlertsThread(String lat, String lon) {
            this.mLat = lat;
            this.mLon = lon;
        }

        @Override
        public void run() {

            try {
                String url = buildNdfdUrl();
                Log.d(TAG, "GET " + url);
                String ndfdData = HttpClientHelper.callHttpGET(url);

                // findAlert returns null when the response has no hazard URL or no hazard element
                // with a significance attribute.
                Intent alert = findAlert(ndfdData);
                // The class lock guards the static last-alert fields. It also orders updates to
                // mCurrentAlert made by overlapping poll threads.
                synchronized (WeatherAlertService.class) {

                if (alert != null){ 
                	
                	if (lastAlertData != null){
                		Log.d(TAG, "does alert data match:" + lastAlertData.equals(alert.getData()));
                	} else {
                		Log.d(TAG, "last alert data is null");
                	}
                	
                	// Example: if the current alert has data alert:X, a new alert:X is skipped
                	// whatever its details. If the current alert is null and the last broadcast
                	// was alert:X with details D, a new alert:X is skipped only when its details
                	// equal D.
                	boolean currentAlertAndNewDataMatch = (mCurrentAlert != null && mCurrentAlert.getData().equals(alert.getData()));
					boolean newDataMatchesLastAlertData = (lastAlertData != null && lastAlertData.equals(alert.getData()));
					// Despite its name, this holds the new alert's details, which are compared
					// with the stored ones.
					String lastAlertExtras = alert.getStringExtra(EXTRA_DETAILS);
					boolean extrasMatch = (lastAlertDetails != null && lastAlertDetails.equals(lastAlertExtras));
					
					// Skip an alert that repeats the current one, or the last one with the same details
                	if (currentAlertAndNewDataMatch || (newDataMatchesLastAlertData && extrasMatch)){
                		//don't send this alert it's a duplicate
                		Log.d(TAG, "Not sending duplicate alert: " + alert);
                	} else {
	                	//send the alert
                		Log.d(TAG, "Sending alert: " + alert);
						Log.d(TAG, "is last alert null?" + (lastAlertData == null));
	                    sendBroadcast(alert);
                	}
                	// The last data and details are recorded even when the alert was skipped as a
                	// duplicate.
                	if (alert != null){
						lastAlertData = alert.getData();
						lastAlertDetails = lastAlertExtras;
                	}
                }
                // This is set even to null, so a round with no hazard clears the current alert and
                // AlertBinder then reports the no-alerts string.
                mCurrentAlert = alert;
                }
            } catch (IOException e) {
                // A network failure leaves mCurrentAlert and the last-alert fields unchanged.
                Log.e(TAG, "Error communicating with network", e);
            } finally {
                // Runs on every outcome, including network errors and runtime exceptions, so
                // polling keeps going at the normal delay after a failed round, until the
                // service is destroyed.
                synchronized (WeatherAlertService.this) {
                    if (!mDestroyed)
                        setAlertAlarm(mMillisecondsAlertDelay);
                }
            }
        }
        
        /**
         * Walks the XML events. The first hazard element with a significance becomes the Intent.
         * Every distinct hazardTextURL in document order has its detail page fetched and appended
         * to the details.
         */
        private Intent findAlert(String responseContent) throws IOException {
            Intent alertIntent = null;
            // A plain text check skips parsing when the response has no hazard links.
            if (responseContent.contains("<hazardTextURL>")) {
                XmlPullParser xpp = createParser(responseContent);
                if (xpp == null)
                    return alertIntent;
                // If reading the first event fails, eventType stays 0, which is START_DOCUMENT,
                // and the loop moves on with next().
                int eventType = 0;
                try {
                    eventType = xpp.getEventType();
                } catch (XmlPullParserException e) {
                    Log.w(TAG, "Problem parsing weather data: " + e.getMessage());
                }
                StringBuilder details = new StringBuilder();
                List<String> foundUrls = new ArrayList<String>();
                while (eventType != XmlPullParser.END_DOCUMENT) {                 

                    if(eventType == XmlPullParser.START_TAG) {
                        if (alertIntent == null && (xpp.getName().equals("hazard"))) {
                            alertIntent = buildAlert(xpp);
                        } else if (xpp.getName().equals("hazardTextURL")) {
                            try {
                                String url = xpp.nextText();
                                // A repeated URL is fetched once, so repeated hazards don't repeat
                                // their text. An IOException from the fetch leaves this method and
                                // ends the round.
                                if (!foundUrls.contains(url)) {
                                    details.append(buildDetails(url));
                                    foundUrls.add(url);
                                }
                            } catch (XmlPullParserException e) {
                                Log.w(TAG, "Error getting URL: " + e.getMessage());
                            }
                        }
                    }   
                    boolean hasNext = false;
                    // A parse error on next() is logged and ends the parse, keeping what was
                    // found so far.
                    while(!hasNext) {
                        try {
                            eventType = xpp.next();
                            hasNext = true;
                        } catch (XmlPullParserException e) {
                            Log.w(TAG, "Error parsing weather data: " + e.getMessage());
                            eventType = XmlPullParser.END_DOCUMENT;
                            hasNext = true;
                        }
                    }
                }
                // Details are attached only when a hazard was found. Pages fetched without one are
                // discarded.
                String detailStr = details.toString();
                if (alertIntent != null) {
                    alertIntent.putExtra(EXTRA_DETAILS, detailStr);
                }
            }
            return alertIntent;
        }

        /**
         * Returns null if the parser cannot be created or given its input; findAlert then returns
         * null.
         */
        private XmlPullParser createParser(String responseContent) {
            XmlPullParser xpp = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(responseContent));
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Could not create parser for XML", e);
            }
            return xpp;
        }

        /**
         * Example: significance X and phenomena Y give data alert:X with extra phenomena Y.
         * Without a significance attribute nothing is built, and findAlert keeps trying later
         * hazard elements.
         */
        private Intent buildAlert(XmlPullParser xpp) {
            Intent result = null;
            String significance = xpp.getAttributeValue(null, "significance");
            if (significance != null) {
                Uri alertUri = Uri.parse(WEATHER_ALERT_SCHEME + ":" + significance);
                result = new Intent(ACTION_WEATHER_ALERT, alertUri);
                String phenomena = xpp.getAttributeValue(null, "phenomena");
                if (phenomena != null)
                    result.putExtra(EXTRA_PHENOMENA, phenomena);
            }
            return result;
        }

        // Collects the text inside the <pre> blocks of the hazard detail page.
        private String buildDetails(String url) throws ClientProtocolException,
                IOException {
            String detailData = HttpClientHelper.callHttpGET(url);
            StringBuilder sb = new StringBuilder();

            // Example: "a<pre>x</pre>b<pre>y</pre>" gives "xy", with no separator; 5 is the length
            // of "<pre>". An opening tag with no closing tag after it ends the scan.
            int idx = detailData.indexOf("<pre>");
            while (idx >= 0) {
                int endIdx = detailData.indexOf("</pre>", idx);
                if (endIdx < 0)
                    break;
                sb.append(detailData.substring(idx + 5, endIdx));
                idx = detailData.indexOf("<pre>", endIdx);
            }

            return sb.toString();
        }

        /**
         * The coordinates go in as Double.toString produced them, unencoded; only the two dates
         * are encoded.
         */
        private String buildNdfdUrl() {
            StringBuilder ndfdUrl = new StringBuilder();
            ndfdUrl.append(NDFD_BASE_URL).append(NDFD_PARAM_LATITUTDE)
                    .append(this.mLat).append("&").append(NDFD_PARAM_LONGITUDE)
                    .append(this.mLon).append("&").append(NDFD_PARAM_BEGIN)
                    .append(Uri.encode(getStartDate())).append("&").append(NDFD_PARAM_END)
                    .append(Uri.encode(getEndDate()));

            return ndfdUrl.toString();
        }

        private String getStartDate() {
        	synchronized (DATE_FORMATTER) {
        	    return DATE_FORMATTER.format(new Date());
        	}
        }
        
        /**
         * The end of the query window is now plus the configured hours, e.g. 24 hours after the
         * start time.
         */
        private String getEndDate() {
            Calendar c = Calendar.getInstance();
            int hours = getResources().getInteger(R.integer.hours_of_alerts_to_display);
            c.add(Calendar.HOUR, hours);
            synchronized (DATE_FORMATTER) {
                return DATE_FORMATTER.format(c.getTime());
            }
        }
	}

	 /**
	  * Lets a client bound in the same process read the current alert's details. It gets the
	  * no-alerts string when no poll has found a hazard yet or the last successful poll found
	  * none.
	  */
	 public class AlertBinder extends Binder {

	        public String getCurrentAlerts() {
	            Log.v(TAG, "getCurrentAlerts");
	            String alerts;
	            if (mCurrentAlert != null){
	                alerts = mCurrentAlert.getStringExtra(EXTRA_DETAILS);
	            }
	            else{
	                alerts = getString(R.string.alerts_calc_main_noalerts);
	            }
	            
	            return alerts;
	        }
	 }
}
