package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Canvas;
import android.graphics.Color;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Opaque layer kept at the bottom of the overlay list of tile maps, so the custom tiles drawn above it are not
 * mixed with the base map. While disabled it draws nothing.
 */
public class MapCoverOverlay extends Overlay
{
	private final boolean enabled;

	public MapCoverOverlay(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (enabled && !shadow)
			canvas.drawColor(Color.WHITE);
	}
}
