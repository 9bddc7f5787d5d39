// Stand-in for Google's Maps v1 add-on (com.google.android.maps.MyLocationOverlay), written from the app's calls.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/** Listens to the GPS and network providers and draws the user's position as a blue dot with its accuracy circle. */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private static final String TAG = "MyLocationOverlay";
	private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;

	private final Context context;
	private final MapView mapView;
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile Location lastFix;
	private volatile boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		dotPaint.setColor(Color.rgb(30, 110, 230));
		ringPaint.setColor(Color.argb(50, 30, 110, 230));
	}

	/** @return true when at least one provider is delivering updates */
	public synchronized boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return false;
		if (enabled)
			lm.removeUpdates(this);
		boolean any = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (lm.getAllProviders().contains(provider)) {
					lm.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
					any = true;
				}
			} catch (SecurityException e) {
				Log.d(TAG, "no permission for " + provider);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "no provider " + provider);
			}
		}
		enabled = any;
		return any;
	}

	public synchronized void disableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null)
			lm.removeUpdates(this);
		enabled = false;
	}

	/** @return the current position, or null while disabled or before the first fix */
	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		if (!enabled || fix == null)
			return null;
		return new GeoPoint((int) Math.round(fix.getLatitude() * 1E6), (int) Math.round(fix.getLongitude() * 1E6));
	}

	/** @return the last fix received, kept after disabling; null before any */
	public Location getLastFix() {
		return lastFix;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * This stub draws the accuracy ring and a plain dot inline, while the add-on's overlay hands
	 * drawing to its overridable drawMyLocation and drawCompass methods.
	 */
	@Override
	public void draw(Canvas canvas, MapView mv, boolean shadow) {
		GeoPoint gp = getMyLocation();
		if (shadow || gp == null)
			return;
		Point p = mv.getProjection().toPixels(gp, null);
		Location fix = lastFix;
		if (fix != null && fix.hasAccuracy()) {
			double mPerPx = Math.cos(Math.toRadians(fix.getLatitude())) * EARTH_CIRCUMFERENCE_M / (256.0 * (1 << mv.getZoomLevel()));
			canvas.drawCircle(p.x, p.y, (float) (fix.getAccuracy() / mPerPx), ringPaint);
		}
		float r = 6 * mv.getResources().getDisplayMetrics().density;
		canvas.drawCircle(p.x, p.y, r, dotPaint);
	}
}
