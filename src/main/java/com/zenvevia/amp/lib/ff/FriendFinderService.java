/*
 * Android service that keeps reporting the device's location for one friend-finder session. Each
 * start command takes sessionId from the intent, or from shared preferences when the system
 * restarts it with a null intent. It then builds the session's base URL and registers for location
 * updates. Location fixes, plus a 60-second fallback timer that starts after the first fix, launch
 * UpdateLocationTask, which sends the coordinates in a background GET. onCreate posts an ongoing
 * notification, and onDestroy cancels it, cancels the latest task, stops updates and clears the
 * timer.
 */
package com.zenvevia.amp.lib.ff;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.locations.AmpLocationManager;

public class FriendFinderService extends Service implements AmpLocationManager.AmpLocationListener {
	
    private NotificationManager mNM;
    private AmpLocationManager locationManager;
    /**
     * Notification id used by both showNotification and onDestroy, so the cancel removes the same
     * notification.
     */
    private final int SERVICE_ID = 32;
    /**
     * Holds only the most recently started upload, so onDestroy can cancel only that one.
     */
    private AsyncTask<Location, Location, Void> task;
	/**
	 * 60 000 ms: if no fix arrives within this interval, the timer sends the last known location
	 * again.
	 */
	private final int MAX_MILLIS_BETWEEN_UPDATES = 60*1000;
    private String bestProvider;
    /**
     * Static and read by UpdateLocationTask as each URL is built, so a later start command changes
     * the session that later uploads report to.
     */
    public static int sessionId;
    private String friendFinderService;
    public String lastLocationProvider;
    public Handler mHandler;
    private static String TAG = "FriendFinderService";
	 
    @Override
    public void onStart(Intent intent, int startId) {
    	handleCommand(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// We want this service to continue running until it is explicitly
        // stopped, so return sticky.
    	handleCommand(intent);
        return START_STICKY;
    }
    
    /**
     * An intent's "sessionId" extra (0 if absent) is saved to preferences. A null intent, as in a
     * sticky restart, restores the saved id instead, so uploads continue for the same session.
     */
    public void handleCommand(Intent intent) {
        Log.d(TAG, "onStart");
        String prefs_file_name = getApplicationContext().getResources()
        		.getString(R.string.prefs_file_name);
        mHandler = new Handler();
		int appDomainID = Integer.parseInt(getResources().getString(AppDomain.getResID(this,"app_domain_id")));
        friendFinderService = getResources().getString(R.string.host_name)+String.format("friendfinder.svc/app/%1$s/session/", appDomainID);
        if( intent != null ) {
	        sessionId = intent.getIntExtra("sessionId", 0);
        	
	        SharedPreferences settings = getApplicationContext().getSharedPreferences(prefs_file_name, 0);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt("sessionId", sessionId);
	        editor.commit();
        } else {
        	SharedPreferences settings = getApplicationContext().getSharedPreferences(prefs_file_name, 0);
        	sessionId = settings.getInt("sessionId", 0);
        }
        
        Log.d(TAG, "FriendFinderService onStartCommand  service: " + friendFinderService + "   sessionId: " + sessionId);
		startLocationUpdates();
    }

	/**
	 * Fallback sender: posts the location manager's last location and schedules itself again, so
	 * it repeats every interval until removeCallbacks clears it.
	 */
	private Runnable mSendUpdateTask = new Runnable() {
        public void run() {
        	Location location = locationManager.getLastLocation();
        	task = new UpdateLocationTask().execute(location);
        	mHandler.postDelayed(this, MAX_MILLIS_BETWEEN_UPDATES);
        }
    };
    
    /**
     * Called after every fix, sent or not, to push the fallback send back a full interval;
     * removing first keeps only one pending copy.
     */
    private void resetUpdateTimer(){
    	mHandler.removeCallbacks(mSendUpdateTask);
        mHandler.postDelayed(mSendUpdateTask, MAX_MILLIS_BETWEEN_UPDATES);
    }

	private void startLocationUpdates(){
		if(locationManager == null)
			locationManager = Factory.getLocationManager();

    	Criteria criteria = new Criteria();
		bestProvider = locationManager.getBestProvider(criteria, false);
		// The last known fix from the chosen provider is sent at once, so the server gets a
		// position before any update arrives.
		Location location = locationManager.getLastKnownLocation(bestProvider);
		// force the location updates on first start
		if(location != null){
			task = new UpdateLocationTask().execute(location);
		}
        // Registers this service as listener; the fallback timer is first scheduled only when
        // onLocationChanged runs.
        locationManager.requestLocationUpdates(this, 3000, 0, true, true);
	}

	/**
	 * GPS fixes are always sent. A network fix is sent only if there was no previous fix or the
	 * previous one was also from the network. Example: GPS, then network (skipped), then network
	 * (sent).
	 */
	public void onLocationChanged(Location location) {
        if ( 	location.getProvider().equals(LocationManager.GPS_PROVIDER) ||
        		lastLocationProvider == null || 
        		lastLocationProvider.equals(LocationManager.NETWORK_PROVIDER)){
        	task = new UpdateLocationTask().execute(location);
        }
		lastLocationProvider = location.getProvider();
		resetUpdateTimer();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
		
    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        /**
         * Lets clients bound in the same process call this service instance directly.
         */
        FriendFinderService getService() {
            return FriendFinderService.this;
        }
    }
    
    @Override
    public void onCreate() {
    	Log.d(TAG, "onCreate");
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Display a notification about us starting.  We put an icon in the status bar.
        showNotification();
    }

    @Override
    public void onDestroy() {
    	 Log.d(TAG, "onDestroy");
    	 Log.d(TAG, "canceling notification");
    	 if(mNM == null){
    		 mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
    	 }
    	 mNM.cancel(SERVICE_ID);
    	 
    	 if(task != null){
    		 task.cancel(true);
    		 Log.d(TAG, "task has been cancelled!");
    	 } else {
    		 Log.d(TAG, "task was null, so we didn't have anything to cancel");
    	 }
    	 locationManager.removeUpdates(this);
    	 mHandler.removeCallbacks(mSendUpdateTask);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        // Use the same text for the ticker and the expanded notification
        CharSequence text = getString(R.string.ff_notification_start_message);

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.icon, text,
                System.currentTimeMillis());
        // Marks the notification as ongoing, so it stays up until onDestroy cancels it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, FriendFinderActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getString(R.string.ff_notification_name),
                       text, contentIntent);

        // Send the notification.
        mNM.notify(SERVICE_ID, notification);
    }
    
    /**
     * Each run sends one location off the main thread; the server's response is not read.
     */
    private class UpdateLocationTask extends AsyncTask<Location, Location, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Location... locations) {
			Log.d(TAG,"Updating Location");
			// Only the first location passed to execute is used.
			Location location = locations[0];
			String theUrl;
			// The advanced_ff flag chooses the "/history/" endpoint over the plain session one.
			// Example: session 5 at 1.5, 2.5 gives ".../session/5/?latitude=1.5&longitude=2.5".
			if( getResources().getBoolean(R.bool.advanced_ff)){
				theUrl = friendFinderService + sessionId + "/history/?latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude();
			} else {
				theUrl = friendFinderService + sessionId + "/?latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude();	
			}
			Log.d(TAG, "updating friend finder url " + theUrl);
			new HttpAmpService(theUrl).get();
			
			return null;
		}
	}
}
