/*
 * Lets another component observe the same location stream as the map's my-location overlay. Each
 * of the four LocationListener callbacks first runs the overlay's own handling and then passes the
 * same arguments to the listener given to setLocationListener. Only one listener is held: setting
 * another replaces it, and null stops forwarding. Without a listener the overlay behaves like its
 * base class.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * My-location overlay that also hands every fix and provider change on to one AmpLocationListener.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay
{
	private AmpLocationManager.AmpLocationListener listener;

	public FixedMyLocationOverlay(Context context, MapView mapView)
	{
		super(context, mapView);
	}

	public void setLocationListener(AmpLocationManager.AmpLocationListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// The base class handles the fix first, so the overlay's state is up to date before the
		// listener is called.
		super.onLocationChanged(location);
		if (listener != null)
			listener.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		super.onProviderDisabled(provider);
		if (listener != null)
			listener.onProviderDisabled(provider);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		super.onProviderEnabled(provider);
		if (listener != null)
			listener.onProviderEnabled(provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		super.onStatusChanged(provider, status, extras);
		if (listener != null)
			listener.onStatusChanged(provider, status, extras);
	}
}
