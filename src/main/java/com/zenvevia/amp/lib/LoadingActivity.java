package com.zenvevia.amp.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.c2dm.C2DMessaging;
import com.zenvevia.amp.lib.c2dm.NotificationActivity;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.Date;
import java.util.List;

import roboguice.activity.RoboActivity;

/**
 * Splash screen shown while content loads. It decides whether a cold start is needed, loads data
 * in the background or offline, and ends by opening MainActivity or StartMenuActivity. Location
 * updates run only until the first fix.
 */
public class LoadingActivity extends RoboActivity implements LoadingDelegate, AmpLocationManager.AmpLocationListener, AbstractWebviewManager.WebviewManagerDelegate  {

	private final static String TAG = "LoadingActivity";
	
	private AmpLocationManager mLocationManager;
	
	private int numServicesUpdating;
	
	private String LAUNCH_PREFS = "LaunchPrefs";
	
	@Inject LoadingService loadingService;
	
	public static final int HORIZONTAL_BAR_PADDING = 20;
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(TAG, "application started:" + System.currentTimeMillis());

		// The activity is about to become visible.
		// Using your unique API KEY for your app. Use the Android debugging key for debugging
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
		
		// if this is pro, update the pro status. NavigationManager will never be available to subapps
		if(getResources().getBoolean(R.bool.is_pbn))
			Factory.getNavigationManager().havePro(this);
		
		// register for C2DM. No longer done in registration service
		if(getResources().getBoolean(R.bool.accept_c2dm) && ConnectivityService.networkAvailable(this)){
			// Registration is attempted only when the network is up at start time.
			Log.d(TAG, "Register for c2dm");
			C2DMessaging.register(LoadingActivity.this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// stop listening for location updates
		mLocationManager.removeUpdates(this);
		FlurryAgent.onEndSession(this);
	}

	public void setupSplash(){
		setContentView(R.layout.splash);
		
		Log.d(TAG, "set splash layout");
		
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		boolean isSub = this.getIntent().getBooleanExtra("is_sub_loading", false);

		boolean showProSplash = false;
		if(isPbn){
			showProSplash = Factory.getNavigationManager().havePro(this);
		}
		
		ImageView splash = (ImageView) findViewById(R.id.splash_image_view);
		// The remaining conditionals are checking splash specifics so if the
		// resource was not found, no need to do that logic. I.e. not setting
		// the splash images, etc.
		if (splash != null) {
			if (showProSplash) {
				splash.setImageResource(R.drawable.splash_pro);
			} else {
				splash.setImageResource(R.drawable.splash);
			}
		}
		// Sub-app loading replaces the pro/default image with the drawable named "splash" resolved
		// through AppDomain.
		if(isSub && splash != null){
			splash.setImageResource(AppDomain.getResID(this.getApplicationContext(), "splash", "drawable"));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean isSub = this.getIntent().getBooleanExtra("is_sub_loading", false);
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		Log.d(TAG, "The height is " + height);
		Log.d(TAG, "The width is " + width);
		
		// Don't let the app restart from within the app in a bad state
		// Only start the loading activity if the app is in a terminated state
		if(!needStartApp() && !isSub){
			// The app is already running with more on its task stack, so this instance closes
			// without showing a splash or loading.
			Log.d(TAG, "finishing loading activity");
			if(mLocationManager != null)
				mLocationManager.removeUpdates(this);
			finish();
			return;
		} else{
			// set the splash screen as the view
			setupSplash();
			
			// get progress bar ready
			setupProgressBar();
			
			// see if we have multiple domains. If so then select start path
			boolean hasMultipleDomains = getResources().getBoolean(R.bool.has_multiple_domains);

			// Multi-domain apps skip loading here and go straight to the start menu. Sub-app
			// loading always loads.
			if(hasMultipleDomains && !isSub){
				// go straight to the start with no loading
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), StartMenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.putExtra("ItemIdToLoad", getIntent().getIntExtra("ItemIdToLoad", 0));
				
				// numServicesUpdating is never assigned in this class, so this sets both max and
				// progress to 0.
				updateWebservice(0, numServicesUpdating);
				// finish this activity
				finish();
				// start the start menu activity
				startActivity(intent);
			} else{
				// don't call database checks if we haven't shown this message yet
				boolean alreadyLaunched = false;
				// When the launch dialog is shown, it owns the next step, so no reset or load
				// happens here.
				if(getResources().getBoolean(R.bool.show_time_since_last_launch_message)){
					alreadyLaunched = handleLaunchMessage();
				}
				
				if(!alreadyLaunched){
					loadingService.reset();
					launchThread();	
				}
					
			}

			// Both requests are dropped on the first fix in onLocationChanged, and again in onStop
			// and onDestroy.
			Log.d(TAG, "start requesting location updates");
			mLocationManager = Factory.getLocationManager();
			mLocationManager.requestLocationUpdates(this, 10, 0, true, false);
			mLocationManager.requestLocationUpdates(this, 3000, 0, false, true);
		}
	}
	
	/**
	 * Mode 3 is handled as "no connection". The database is loaded on the calling thread, and the
	 * startup alert then leads to the main activity. Any other mode downloads in a LoadingTask.
	 */
	private void launchThread(){
		// if we have no connection then don't launch a thread to get data
		// instead load database, then go straight to main activity
		ConnectionModeService connectionSvc = Factory.createNewConnectionMode();
		if (connectionSvc.getCurrentMode() == 3) {
			loadingService.loadDatabase();
			// the user has no connectivity so don't try to download. Show the no internet
			// connectivity message and set the activity up to stop
			Log.e(TAG, "no internet connection");
			showStartupAlert(connectionSvc);
		} else {
			// launch background thread to update data from services
			LoadingTask task = new LoadingTask();
			task.execute();
		}
	}
	
	/**
	 * Returns true only when the stale-data dialog is shown. In that case the launch time is not
	 * saved here; the Download button saves it.
	 */
	private boolean handleLaunchMessage(){
		boolean handled = false;
		// get last time we launched the app
		SharedPreferences sp = this.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
		
		// when was the app last launched?
		long lastLaunch = sp.getLong("LastLaunch", 0);
		Log.d(TAG, "last launch:" + lastLaunch);
		
		// create current timestamp
		Date now = new Date();
		long nowTime = now.getTime();
		Log.d(TAG, "now:" + nowTime);
		
		// A stored value of 0 means no launch has been recorded, so the first launch never shows
		// the dialog.
		if(lastLaunch != 0){
			long diff = nowTime - lastLaunch;
			
			// Integer division truncates to whole days. For example, 47 hours is 169,200,000 ms,
			// which gives 1 day. If the clock moved backwards, diff is negative and the threshold
			// is never reached.
			long differenceInDays = diff / (1000 * 60 * 60 * 24);	
			Log.d(TAG, "days since last launch:" + differenceInDays);
			
			if(differenceInDays >= getResources().getInteger(R.integer.max_num_days_since_last_launch)){
				// it has been too long, so let the user decide when to redownload
				showLocalModeAlert();
				handled = true;
			}
		}
		
		// if we have not handled the new message then save the launch time
		// otherwise, save it when the user selects it from the dialog
		if(!handled){
			setLastLaunch(nowTime);
		}
		
		return handled;
	}
	
	/**
	 * commit() writes synchronously, so the value is stored before the next step runs.
	 */
	private void setLastLaunch(long launchTime){
		// store the launch time
		SharedPreferences sp = this.getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("LastLaunch", launchTime);
		editor.commit();
	}
	
	/**
	 * "Local Mode" leaves the last launch time unchanged, so the dialog returns on the next
	 * launch. It also opens the main activity without loading.
	 */
	private void showLocalModeAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.time_since_last_launch_title);
		builder.setMessage(R.string.time_since_last_launch_message);
		builder.setNegativeButton("Local Mode", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// start the main activity and get the app going
				showMainActivity();
			}
		}); 
		builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// set the current time as the last launch time
				setLastLaunch(new Date().getTime());
				// the user wants to download new data
				launchThread();
			}
		}); 
		
		builder.show();
	}
	
	/**
	 * Horizontal padding is 20 dp converted to pixels and rounded to nearest. For example, density
	 * 1.5 gives 20 * 1.5 + 0.5 = 30.5, which becomes 30 px.
	 */
	public void setupProgressBar(){
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
		boolean showBar = getResources().getBoolean(R.bool.show_loading_bar);
		
		if(!showBar)
			bar.setVisibility(View.GONE);
		
		// Here is how you set the padding from javacode
		// get the scale of the device
        float scale = getResources().getDisplayMetrics().density;
        // create padding of 20. The padding is affected by scale.
        // the + 0.5f is for rounding the scale to the nearest integer
        int dpInt = (int) (HORIZONTAL_BAR_PADDING * scale + 0.5f);
        // top/bottom pad values
        int topPad = 0;
        int bottomPad = 0;
        // get the default padding from the strings.xml
        float padding = Float.parseFloat(getResources().getString(R.string.splash_padding_top));
	    // Only a determinate bar is repositioned. splash_padding_top is applied at the bottom or
	    // the top depending on pad_splash_from_bottom. An indeterminate bar keeps its layout
	    // params and gets zero vertical padding. A non-numeric splash_padding_top makes parseFloat
	    // throw.
	    if(getResources().getBoolean(R.bool.pad_splash_from_bottom) && !bar.isIndeterminate()){
	        bottomPad = (int) (padding * scale + 0.5f);
	        // add the padding to the bottom of the screen
	    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
	    	bar.setLayoutParams(params);
	    } else if(!bar.isIndeterminate()) {
	    	topPad = (int) (padding * scale + 0.5f);
	    	// add padding to the top of the screen
	    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER);
	    	bar.setLayoutParams(params);
	    }
	    
	    // pad the progress bar
	    bar.setPadding(dpInt, topPad, dpInt, bottomPad);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d(TAG, "destroy");
		if(mLocationManager != null)
			mLocationManager.removeUpdates(this);
	}
	
	/**
	 * ItemIdToLoad is always forwarded; it is 0 when it was not passed to this activity. A pushed
	 * item (id above 0) is marked HandlePush, so MainActivity opens it.
	 */
	private void showMainActivity(){
		finish();
		// Initialize the main activity that is the main shell
        Intent intent = new Intent().setClass(getApplicationContext(), MainActivity.class);
    	// if the id to load was passed to loading then pass it to main so it can be 
        // used in the activity with when initializing mainactivity
        int startId = getIntent().getIntExtra("ItemIdToLoad", 0);
        intent.putExtra("ItemIdToLoad", startId);
        intent.putExtra("HandlePush", startId > 0);
        startActivity(intent);
	}

	/**
	 * One fix is enough; this removes both update requests made in onCreate.
	 */
	@Override
	public void onLocationChanged(Location location) {
		mLocationManager.removeUpdates(this);
		Log.d(TAG, "stop requesting location updates");
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	/**
	 * Returns true when no task is rooted in this package, or when the first such task has exactly
	 * one activity. Returns false when that task has more.
	 */
	private boolean needStartApp() {
		
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(1024);
    	if (!recentTasks.isEmpty()) {
			final String ourAppPackageName = getPackageName();
			int n = 0;
			final int NUM_TASKS = recentTasks.size();
			while (n < NUM_TASKS) {
				final ActivityManager.RunningTaskInfo task = recentTasks.get(n);
				if (ourAppPackageName.equals(task.baseActivity.getPackageName())) {
					// Tasks rooted at NotificationActivity are skipped, so a notification-opened
					// task does not count as the app running.
					if ( !task.baseActivity.getClassName().equals(NotificationActivity.class.getCanonicalName()) ) {
						if (task.numActivities == 1) {
							return true;
						}
						return false;
					}
				}
				n++;
			}
		}
		return true;
	}

	// ===========================================================
	// WebviewManagerDelegate methods
	// ===========================================================
	
	@Override
	public void reloadWebview(String url) {
	}
	
	// ===========================================================
	// LoadingDelegate methods
	// ===========================================================
	
	@Override
	public void updateWebservice(int progress, int max) {
		// Max is set before progress because ProgressBar clamps progress to the current max.
		ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar);
		bar.setMax(max);
		bar.setProgress(progress);
		Log.d(TAG, "set progress bar: " + progress + " max is " + max);
	}

	@Override
	public void handleError() {
		Factory.getConnectionMode().handleTimeout();
	}
	
	private class LoadingTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String apiUrl = getString(R.string.host_name);
			String app_domain = getString(AppDomain.getResID(LoadingActivity.this, "app_domain_id"));
			return loadingService.launchWebServices(apiUrl, app_domain, LoadingActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success, nothing happens here; finishedLoading is expected through the delegate
			// passed to launchWebServices. On failure it is called directly.
			if (!result) {
				Log.d(TAG, "Error launching app");
				finishedLoading();
			} else {
				Log.d(TAG, "No error launching app");
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void finishedLoading() {
		
		Log.d(TAG, "finished launching");	
		// check with connection service to see if we got an error
		ConnectionModeService svc = Factory.getConnectionMode();
		// Only mode 1 counts as success. Every other mode shows the startup alert first.
		if(svc.getCurrentMode() != 1){
			Log.d(TAG, "had an error show message");
			showStartupAlert(svc);
		} else{
			Log.d(TAG, "no error. show main activity");
			showMainActivity();
		}
	}
	
	/**
	 * Both the error and offline paths end in showMainActivity once OK is pressed.
	 */
	public void showStartupAlert(ConnectionModeService svc){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(svc.getStartupMessageTitle());
		builder.setMessage(svc.getStartupMessage());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showMainActivity();
			}
		}); 
		
		builder.show();
	}
}
