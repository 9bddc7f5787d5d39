/*
 * Wraps the Android LocationManager so several listeners can share one set of GPS and network
 * updates. requestLocationUpdates adds a delegate to a static list and registers this instance
 * with the system; each system callback is then fanned out to a copy of that list, and
 * removeUpdates drops the delegate and unregisters once the list is empty. The system manager is
 * fetched lazily and cached in a static field, so all instances share it and the delegate list. It
 * also offers last-known-location lookups that fall back from an overlay fix to GPS to network,
 * and adapts GpsStatus listeners to GnssStatus callbacks on newer Android.
 */
package com.zenvevia.amp.lib.locations;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.map.gps_map.FixedMyLocationOverlay;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class AmpLocationManager implements LocationListener
{
	private static final String TAG = "AmpLocationManager";
	
	private static final boolean FAKE_GPS = false;
	/**
	 * Static, so delegates registered through any instance are shared by all of them; it is
	 * created on the first add and never set back to null by this class.
	 */
	private static List<AmpLocationListener> locationDelegates;
	public static class PoiHolder
	{
		int itemId;
		boolean visible;
	}
	private static LocationManager locationManager;
	private Context mCtx;
	
	public  AmpLocationManager()
	{
		mCtx = LibraryApplication.context;
	}

	public Context getContext() { return mCtx; }
	public LocationManager getLocationManager()
	{
		if (locationManager == null)
		{
			locationManager = (LocationManager)mCtx.getSystemService (Context.LOCATION_SERVICE);
		}
		
		return locationManager;
	}
	
	public void requestLocationUpdates(AmpLocationListener delegate, 
			boolean requestGps, boolean requestNetwork) {
		// Defaults to at least 10000 ms between updates and 0 metres of distance, so only time
		// limits how often updates arrive.
		this.requestLocationUpdates(delegate, 10000, 0, requestGps, requestNetwork);
	}
		
	private void addLocationDelegate(AmpLocationListener delegate)
	{
		if (AmpLocationManager.locationDelegates == null)
		{
			AmpLocationManager.locationDelegates = new ArrayList<AmpLocationListener>();
		}
		synchronized (AmpLocationManager.locationDelegates) 
		{
			// Duplicate registrations are ignored, so a single removeUpdates call fully detaches a
			// delegate.
			if ( !AmpLocationManager.locationDelegates.contains(delegate))
			{
				AmpLocationManager.locationDelegates.add(delegate);
			}
		}
	}
	/**
	 * Registers this object with the system rather than the delegate, so every system callback
	 * passes through the fan-out methods below.
	 */
	public void requestLocationUpdates(AmpLocationListener delegate, long time, float distance, boolean requestGps, boolean requestNetwork)
	{
		addLocationDelegate(delegate);
		
		if (locationManager == null)
		{
			locationManager = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
		}
		
		if (requestGps)
		{
			Log.d(TAG, "start gps updates");
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, distance, this);
		}    			
		if (requestNetwork)
		{
			Log.d(TAG, "start network updates");
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, time, distance, this);
		}   
	}
	
	private void removeDelegate(AmpLocationListener delegate)
	{
		if (AmpLocationManager.locationDelegates == null)
		{
			AmpLocationManager.locationManager.removeUpdates(this);
		}
		else
		{
			// Rebuilds the list under its lock, keeping every element that is not equal to the
			// delegate.
			List<AmpLocationListener> delegatesToAddAgain = new ArrayList<AmpLocationListener>();
			
			if (AmpLocationManager.locationDelegates != null)
			{
				synchronized (AmpLocationManager.locationDelegates) 
				{
					for (AmpLocationListener currDelegate : AmpLocationManager.locationDelegates)
					{
						if (!currDelegate.equals(delegate))
						{
							delegatesToAddAgain.add(currDelegate);
						}
					}
					
					AmpLocationManager.locationDelegates.clear();
					
					AmpLocationManager.locationDelegates.addAll(delegatesToAddAgain);
				}
			}
			
			if (AmpLocationManager.locationDelegates.size() == 0)
			{
				Log.d(TAG, "removing updates");
				// removeUpdates(this) cancels both the GPS and the network requests made by this
				// instance at once.
				AmpLocationManager.locationManager.removeUpdates(this);
			}
		}
	}
	
	public void removeUpdates(AmpLocationListener delegate) {

		// Ensures the static manager exists before removeDelegate, which calls removeUpdates on it
		// without a null check.
		if (locationManager == null) {
			locationManager = (LocationManager) mCtx
					.getSystemService(Context.LOCATION_SERVICE);
		}
		
		Log.d(TAG, "removing delegate:" + delegate.getClass().getName());
		// the system updates stop once no delegate remains
		removeDelegate(delegate);
	}
			
	private void sendLocationToDelegates(Location location)
	{
		
		// Iterates over a copy so that a delegate calling removeUpdates from its own callback does
		// not alter the list being looped.
		List<AmpLocationListener> $locationDelegates = new ArrayList<AmpLocationListener>(AmpLocationManager.locationDelegates);
		
		Log.d(TAG, "sending to " + AmpLocationManager.locationDelegates.size() + " delegates");
		for (AmpLocationListener delegate : $locationDelegates  )
		{
			delegate.onLocationChanged(location);
		}
	}
	
	private void sendProviderDisabledToDelegates(String provider)
	{
		synchronized (AmpLocationManager.locationDelegates) 
		{
			// The copy matters even under the lock: the monitor is reentrant, so a delegate
			// removing itself on this thread would otherwise change the list mid-iteration and
			// raise ConcurrentModificationException.
			for (AmpLocationListener delegate : new ArrayList<AmpLocationListener>(AmpLocationManager.locationDelegates))
			{
				delegate.onProviderDisabled(provider);
			}
		}
	}
	
	private void sendProviderEnabledToDelegates(String provider)
	{
		synchronized (AmpLocationManager.locationDelegates) 
		{
			for (AmpLocationListener delegate : new ArrayList<AmpLocationListener>(AmpLocationManager.locationDelegates))
			{
				delegate.onProviderEnabled(provider);
			}
		}
	}
	
	private void sendStatusChangedToDelegates(String provider, int status, Bundle extras)
	{
		synchronized (AmpLocationManager.locationDelegates) 
		{
			for (AmpLocationListener delegate : new ArrayList<AmpLocationListener>(AmpLocationManager.locationDelegates))
			{
				delegate.onStatusChanged(provider, status, extras);
			}
		}
	}
	
	public interface AmpLocationListener 
	{
		void onLocationChanged(Location location);
		void onProviderDisabled(String provider);
		void onProviderEnabled(String provider);
		void onStatusChanged(String provider, int status, Bundle extras);
	}
	
	//LocationListener methods
	@Override
	public void onLocationChanged(Location location) 
	{
		Log.d(TAG, "onLocationChanged");

		if (AmpLocationManager.locationDelegates != null)
		{
			sendLocationToDelegates(location);
		}
		else
		{
			// When no delegate list was ever created, a fix has nowhere to go, so this instance
			// stops receiving updates.
			AmpLocationManager.locationManager.removeUpdates(this);
			Log.d(TAG, "locationDelegates is null");
		}
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
		if (AmpLocationManager.locationDelegates != null)
		{
			sendProviderDisabledToDelegates(provider);
		}
	}
	
	@Override
	public void onProviderEnabled(String provider)
	{
		if (AmpLocationManager.locationDelegates != null)
		{
			sendProviderEnabledToDelegates(provider);
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		if (AmpLocationManager.locationDelegates != null)
		{
			sendStatusChangedToDelegates(provider, status, extras);
		}
	}
	
	// end LocationListener methods

	public Location getLastLocation()
	{
		return getLastLocation(null);
	}
	
	
	/**
	 * Tries sources in order and returns null if all are empty: the fake location when enabled,
	 * then the overlay's last fix if an overlay is given, then the last known GPS fix, then the
	 * last known network fix.
	 */
	public Location getLastLocation(FixedMyLocationOverlay fixedMyLocationOverlay) {
		
	
		Location newLocation = null;
		if (AmpLocationManager.useFake() == true)
		{
			newLocation = AmpLocationManager.getFakeLocation();
		}
		else
		{
			if (locationManager == null)
			{
				locationManager = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
			}
			if (fixedMyLocationOverlay != null)
			{
				newLocation = fixedMyLocationOverlay.getLastFix();
			}
			if (newLocation == null)
			{
				newLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (newLocation == null)
				{
					newLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
		}
		
		return newLocation;
	}

	public Location getLastKnownLocation(String provider)
	{
		
		if (locationManager == null)
		{
			locationManager = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
		}
		
		return AmpLocationManager.useFake() ?
				 AmpLocationManager.getFakeLocation() : 
				 locationManager.getLastKnownLocation(provider);
	}
	
	public GeoPoint getLastKnownGPLocation(FixedMyLocationOverlay fixedMyLocationOverlay)
	{
		// The overlay must not be null, because it is dereferenced before any check.
		GeoPoint gp = fixedMyLocationOverlay.getMyLocation();
		if (gp==null)
		{
			
			Location loc = getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null)
			{
				loc = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			if (loc == null)
			{
				loc = fixedMyLocationOverlay.getLastFix();
			}
			if (loc != null)
			{
				// Converts degrees to integer microdegrees, truncating toward zero: a latitude of
				// 51.53527 becomes 51535270 and a longitude of -0.1551 becomes -155100.
				gp = new GeoPoint(
						(int)(loc.getLatitude()*1000000),
						(int)(loc.getLongitude()*1000000));
			}
		}
		
		return gp;
	}
	
	public String getBestProvider(Criteria criteria, boolean enabledOnly)
	{
		if (locationManager == null)
		{
			locationManager = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
		}
			
		return locationManager.getBestProvider(criteria, enabledOnly);
		
	}
	
	public static Location getFakeLocation() 
	{
		// Uses the provider name "none"; only latitude and longitude are set on the returned
		// object.
		Location location = new Location("none");
		
		location.setLatitude(51.53527);
		location.setLongitude(-0.1551);
	
		return location;
	}
	public static GeoPoint getFakeGeoPoint()
	{
		Location fakeLocation = getFakeLocation();
		GeoPoint gp = new GeoPoint(
								 (int)(fakeLocation.getLatitude()*1000000),
		                         (int)(fakeLocation.getLongitude()*1000000));
		return gp;
	}
	
	/**
	 * FAKE_GPS is a compile-time constant false, so every caller here takes the real-provider
	 * branch unless the constant changes.
	 */
	public static boolean useFake()
	{
		return FAKE_GPS;
	}
	
	/**
	 * Remembers the GnssStatus adapter built for each GpsStatus listener, so
	 * removeGpsStatusListener can unregister that same callback instance.
	 */
	private final java.util.Map<GpsStatus.Listener, android.location.GnssStatus.Callback> gnssCallbacks = new java.util.HashMap<GpsStatus.Listener, android.location.GnssStatus.Callback>();

	public void addGpsStatusListener(final GpsStatus.Listener listener)
	{
		if (locationManager == null)
		{
			locationManager = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
		}
		
		if (android.os.Build.VERSION.SDK_INT > 30) {
			// API 31+ refuses GpsStatus listeners: the same GPS events come from a GnssStatus callback
			android.location.GnssStatus.Callback callback = new android.location.GnssStatus.Callback() {
				public void onStarted() { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED); }
				public void onStopped() { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED); }
				public void onFirstFix(int ttffMillis) { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX); }
			};
			gnssCallbacks.put(listener, callback);
			// Callbacks are delivered on the main thread's looper.
			locationManager.registerGnssStatusCallback(callback, new android.os.Handler(android.os.Looper.getMainLooper()));
			return;
		}
		locationManager.addGpsStatusListener(listener);
	}

	public void removeGpsStatusListener(GpsStatus.Listener listener)
	{
		if (locationManager == null)
		{
			locationManager = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
		}
		
		if (android.os.Build.VERSION.SDK_INT > 30) {
			// A listener that was never added, or was already removed, finds no callback in the
			// map, so nothing is unregistered.
			android.location.GnssStatus.Callback callback = gnssCallbacks.remove(listener);
			if (callback != null)
				locationManager.unregisterGnssStatusCallback(callback);
			return;
		}
		locationManager.removeGpsStatusListener(listener);
	}
	
	public List<String> getAllProviders()
	{
		if (locationManager == null)
		{
			locationManager = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
		}
			
		return  locationManager.getAllProviders();
	}
	
    public boolean locationServicesEnabled()
    {
        // LOCATION_PROVIDERS_ALLOWED holds the allowed provider names as one string; null or empty
        // means none is enabled, and any non-empty value returns true.
        String provider = Settings.Secure.getString(mCtx.getContentResolver(),
            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        
        return provider != null && provider.length() != 0;
    }
    
    public boolean haveALocation()
    {
    	boolean result = false;
    	
    	// Uses the same fallback as getLastLocation without an overlay, so true means the GPS or
    	// the network provider has a cached fix.
    	Location l = getLastLocation();
    	if (l != null)
    	{
    		result = true;
    	}
    	
    	return result;
    }
}
