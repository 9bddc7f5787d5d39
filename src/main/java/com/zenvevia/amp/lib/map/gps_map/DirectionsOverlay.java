package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;
import com.zenvevia.amp.lib.map.gps_map.track.TracksOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.Collections;
import java.util.List;

/**
 * A directions route. TracksOverlay leaves out its thin line for this class, so the route is drawn here as a
 * wide line through every step polyline (or straight between points without one); markers and dots come from
 * TracksOverlay on top.
 */
public class DirectionsOverlay extends TracksOverlay
{
	private static final float ROUTE_WIDTH = 6f;
	private Paint routePaint;

	public DirectionsOverlay(Track track, AbstractGpsMapActivity act, boolean isActive)
	{
		super(track, act, isActive);
		routePaint = new Paint(linePaint);
		routePaint.setAntiAlias(true);
		routePaint.setStrokeWidth(ROUTE_WIDTH * act.getResources().getDisplayMetrics().density);
		routePaint.setStrokeJoin(Paint.Join.ROUND);
		routePaint.setStrokeCap(Paint.Cap.ROUND);
		routePaint.setAlpha(170);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		if (!shadow && points.size() > 0) {
			Projection projection = mapView.getProjection();
			Path path = new Path();
			Point p = new Point();
			boolean first = true;
			for (TrackPoint tp : points) {
				List<GeoPoint> line = tp.getSubTrack();
				if (line == null) {
					line = Collections.singletonList(tp.getPoint());
				}
				for (GeoPoint gp : line) {
					projection.toPixels(gp, p);
					if (first) {
						path.moveTo(p.x, p.y);
						first = false;
					} else {
						path.lineTo(p.x, p.y);
					}
				}
			}
			canvas.drawPath(path, routePaint);
		}
		return super.draw(canvas, mapView, shadow, when);
	}
}
