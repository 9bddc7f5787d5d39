/*
 * Shows the current severe-weather alert text and a checkbox that turns alerts on or off. In
 * onCreate it binds to WeatherAlertService and reads current alerts through its AlertBinder once
 * connected; while resumed, alert broadcasts carrying ALERT_DETAILS also refresh the text. The
 * checkbox starts or stops the service and stores its state in default shared preferences, which
 * the static isAlertsEnabled reads for other classes. The sponsor bar is shown on resume and
 * cancelled on pause.
 */
package com.zenvevia.amp.lib.weather;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.sponsor.SponsorService;

public class SevereWeatherActivity extends AMPActivity implements CompoundButton.OnCheckedChangeListener 
{
	private static final String TAG = "SevereWeatherActivity";
	/**
	 * Used when no value has been stored yet, so alerts count as on until the user unchecks the
	 * box.
	 */
	public static final boolean ALERTS_ENABLED_DEFAULT = true;
	public static final String ALERTS_ENABLED_KEY = "alertsEnabled";
	
	private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d(TAG, "onReceive: " + intent);
			updateView(intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS"));
		}
	};
	
	private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
	{
		filter.addDataScheme("alert");
	}
	
	private TextView mAlertsView;
	private CheckBox mAlertsCheckBox;
	private ServiceConnection mServiceConnection;
	private WeatherAlertService.AlertBinder mAlertBinder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.severe_weather);


		View layout = findViewById(R.id.scrollview); 
		
		// Looks up a background for the Id extra (0 when absent) and otherwise falls back to the
		// drawable resource named background.
		Drawable background = ImageFinder.getBackgroundImage(this, getIntent().getIntExtra("Id", 0));
		
		if (background == null){
			Log.d(TAG, "BackgroundName is null");
			layout.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
		}
		else {
			Log.d(TAG, "BackgroundName is NOT null.  I have a drawable");
			layout.setBackgroundDrawable(background);
		}
		
        mAlertsView = (TextView) findViewById(R.id.alerts_calc_main);
        mAlertsCheckBox = (CheckBox) findViewById(R.id.alerts_checkbox_enable);
        // The initial state is set before the listener is attached, so restoring the saved value
        // does not start or stop the service.
        mAlertsCheckBox.setChecked(isAlertsEnabled());
        mAlertsCheckBox.setOnCheckedChangeListener(this);
        
        mServiceConnection = new ServiceConnection()
        {
			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				// The connection arrives asynchronously after bindService, so onResume may run
				// first while mAlertBinder is still null.
				mAlertBinder = (WeatherAlertService.AlertBinder) service;
				updateView(mAlertBinder.getCurrentAlerts());
			}
			public void onServiceDisconnected(ComponentName name) {
				// Clearing the binder makes later onResume calls fall back to the no-alerts text.
				mAlertBinder = null;
			}
        	
        };
        
        // bind to the service -- this call will start it running
        bindService(new Intent(this, WeatherAlertService.class),
                mServiceConnection,
                Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		Log.d(TAG, "Registering receiver: " + this);
		if (mAlertBinder != null) {
			updateView(mAlertBinder.getCurrentAlerts());
		} else {
			updateView(getString(R.string.no_alerts_text));
		}
		// Registered here and removed in onPause, so broadcasts update the text only while the
		// screen is in the foreground.
		registerReceiver(mAlertsReceiver, filter);
		// Passes 0 here, unlike WeatherActivity, which passes its Id extra.
		SponsorService.handleSponsorBar((Button)findViewById(R.id.sponsor_bar3), this,0);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		unregisterReceiver(mAlertsReceiver);
		SponsorService.cancelSponsorBar();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(mServiceConnection);
	}
	
	void updateView(String alert) {
		// Whitespace-only text counts as no alerts; for example a single space trims to length 0
		// and shows the no-alerts string.
		if (alert.trim().length() == 0) {
			Log.d(TAG, "no alerts");
			mAlertsView.setText(getString(R.string.no_alerts_text));
		} else {
			Log.d(TAG, "have alerts");
			mAlertsView.setText(alert);
		}
	}

	/**
	 * Starting the service explicitly keeps it running after this screen unbinds; stopService
	 * takes effect only once no client remains bound.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			startService(new Intent(this, WeatherAlertService.class));
		} else {
			stopService(new Intent(this, WeatherAlertService.class));
		}
		setAlertsEnabled(isChecked);
	}
	
	public static boolean isAlertsEnabled() {
		// Static so it can be used without an activity, which relies on LibraryApplication.context
		// having been set.
		return PreferenceManager.getDefaultSharedPreferences(
				LibraryApplication.context)
				.getBoolean(ALERTS_ENABLED_KEY, ALERTS_ENABLED_DEFAULT);
	}

	public static void setAlertsEnabled(boolean value) {
		// commit writes the preference synchronously before returning.
		PreferenceManager.getDefaultSharedPreferences(
				LibraryApplication.context).edit()
				.putBoolean(ALERTS_ENABLED_KEY, value).commit();
	}
}
