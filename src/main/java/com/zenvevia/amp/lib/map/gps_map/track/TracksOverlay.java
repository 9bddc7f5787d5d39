/*
 * Draws a track on a Google MapView: a start marker at the first point, a path through the points,
 * and an end marker once the track is no longer active. The draw pass stores the markers' screen
 * bounds, and touch handling tests them later, so a marker tap only registers after the overlay
 * has been drawn at least once. Tapping a marker places and shows an info popup from the
 * activity's layout. Clicking that popup opens an edit activity found by class name, passing the
 * track and map ids.
 */
package com.zenvevia.amp.lib.map.gps_map.track;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapActivity;
import com.zenvevia.amp.lib.map.gps_map.DirectionsOverlay;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.zenvevia.amp.lib.map.gps_map.TourService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class TracksOverlay extends Overlay
{
	private final String TAG = "TracksOverlay";

	protected AbstractGpsMapActivity mAct;
	private Track mTrack;
	/**
	 * Taken from the track when one is given, otherwise an empty list, so draw can test its size
	 * without a null check.
	 */
	protected List<TrackPoint> points;
	private Drawable startMarker;
	private Drawable endMarker;
	
	private LinearLayout infoView = null;
	private TextView infoTextView;
	
	protected Paint linePaint;		// Paint used for drawing the actual track
	protected Paint dotPaint;		// Paint used for drawing the dots in the track
	/**
	 * With DOT_WIDTH this forms the dash pattern of 1 pixel drawn and 30 skipped; round caps on
	 * the 8-pixel stroke turn each short dash into a dot.
	 */
	private final int DASH_LENGTH = 5;
	private final int DASH_SPACE = 30;
	private final int STROKE_WIDTH = 3;
	private final int DOT_WIDTH = 1;
	
	private boolean handlingTouch = false;
	
	private boolean isActive;
	
	public TracksOverlay(Track t, AbstractGpsMapActivity act, boolean isActive)
	{	
		mTrack = t;
		if (mTrack != null)
			this.points = t.getPoints();
		else
			this.points = new ArrayList<TrackPoint>();
		this.mAct = act;
		this.isActive = isActive;
		
		infoView = (LinearLayout)mAct.findViewById(R.id.info);
		infoTextView = (TextView) mAct.findViewById(R.id.info_text);
		
		setupPaint();
	}
	
	/**
	 * Dots come from dashing the same path as the line, so dotPaint and linePaint can be applied
	 * to one Path object.
	 */
	public void setupPaint()
	{
		// dotPaint creates the individual dots for a TrackPoint
		dotPaint = new Paint();
		dotPaint.setStyle(Paint.Style.STROKE);
		dotPaint.setStrokeWidth((float) 8.0);
		dotPaint.setColor(mAct.getResources().getColor(R.drawable.gps_path_dot_color));
		DashPathEffect dpe = new DashPathEffect(new float[] {DOT_WIDTH, DASH_SPACE}, 0);
	    dotPaint.setStrokeJoin(Paint.Join.ROUND);
	    dotPaint.setStrokeCap(Paint.Cap.ROUND);
		dotPaint.setPathEffect(dpe);

	    // linePaint used for drawing the actual track
	    linePaint = new Paint();
	    linePaint.setStyle(Paint.Style.STROKE);
	    linePaint.setStrokeWidth((float) STROKE_WIDTH);
	    linePaint.setColor(mAct.getResources().getColor(R.drawable.gps_path_color));
	}
	
	/**
	 * Anchors the drawable with its bottom-left corner on p; for a 20x30 drawable at (100,200) the
	 * bounds are left 100, top 170, right 120, bottom 200.
	 */
	private Rect boundLeftBottom(Drawable d, Point p) {
		Rect r = new Rect(
			p.x,
			p.y - d.getIntrinsicHeight(),
			p.x + d.getIntrinsicWidth(),
			p.y
		);
		
		return r;
	}
	
	/**
	 * The drawable is fetched again on every draw; its bounds are kept so onTouchEvent can
	 * hit-test the marker.
	 */
	public void drawStartMarker (Canvas canvas, MapView mapView, Point startP) {
		startMarker = mAct
		.getResources().getDrawable(R.drawable.gps_trackbuttons_start);
		startMarker.setBounds(boundLeftBottom(startMarker, startP));
		startMarker.draw(canvas);
	}
	
	
	public void drawEndMarker (Canvas canvas, MapView mapView, Point endP) {
		endMarker = mAct
		.getResources().getDrawable(R.drawable.gps_trackbuttons_end);
		endMarker.setBounds(boundLeftBottom(endMarker, endP));
		endMarker.draw(canvas);
	}
	
	public Point drawPath(Canvas canvas, MapView mapView, Point startP) {
		Projection projection = mapView.getProjection();
		// Starts as the first point, so the first loop pass compares that point with itself, gets
		// a distance of 0 and draws nothing for it.
		TrackPoint prev = points.get(0);
		
		Path p = new Path();
		
		p.moveTo(startP.x, startP.y);
		
		Point p2 = new Point();
		Point p1;
		for (TrackPoint tp : points)
		{
			if (tp.getSubTrack() != null)
			{
				for (GeoPoint gp : tp.getSubTrack())
				{
					Point subPoint = new Point();
					
					projection.toPixels(gp, subPoint);
					
					p.lineTo(subPoint.x, subPoint.y);
				}
				// Skipping the rest leaves prev unchanged, so the next plain point is measured
				// from the last plain point, not from the sub-track's end.
				continue;
			}
			
			GeoPoint gp = tp.getPoint();
			p1 = new Point();
			projection.toPixels(prev.getPoint(), p1);
			p2 = new Point();
			projection.toPixels(gp, p2);
			
			// Pixel distance at the current zoom; points under 1 pixel from prev are skipped
			// without becoming prev, so e.g. three points 0.4 pixels apart collapse into no
			// segment until the drift reaches 1 pixel.
			double distance = Math.sqrt(Math.pow(p2.x - p1.x, 2)
					+ Math.pow(p2.y - p1.y, 2));
			
			if (distance >= 1)
			{
				TrackPoint last = prev;
				prev = tp;
				// Only a rise in group number breaks the line; an equal or lower group stays
				// connected.
				if(!(prev.getTrackGroup() > last.getTrackGroup()))
				{
					// still connected to previous point
					p.lineTo(p2.x, p2.y);
				} else {
					// there's a gap in the tracking
					p.moveTo(p2.x, p2.y);
				}
			}
		}
		
		// don't draw the line if we're on a DirectionsOverlay
		if (!(this instanceof DirectionsOverlay)) {
			canvas.drawPath(p, linePaint);
		}
		
		// draw the dots only when a direction type is set
		if (TourService.getDirectionType() != -1) {
			canvas.drawPath(p, dotPaint);
		}
		
		// The projection of the last plain point visited, even one skipped as too close; if every
		// point has a sub-track it stays at (0,0).
		return p2;
	}
	
	/**
	 * Order matters: the start marker goes first, then the path, whose returned end point
	 * positions the end marker.
	 */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when)
	{
		// the track may have no points yet
		if (points.size() == 0)
		{
			Log.d(TAG, "points size is 0");
			return super.draw(canvas, mapView, shadow, when);
		}
		
		TrackPoint prev = points.get(0);

		Projection projection = mapView.getProjection();

		// draw the start point
		Point startP = new Point();
		projection.toPixels(prev.getPoint(), startP);
		
		drawStartMarker(canvas, mapView, startP);

		Point endP = drawPath(canvas, mapView, startP);
		
		// An active track is still recording, so it has no end to mark.
		if (!isActive) {
			// draw the end marker
			drawEndMarker(canvas, mapView, endP);
		}
		
		return super.draw(canvas, mapView, shadow, when);
	}
	
	public void setActive(boolean isActive)
	{
		this.isActive =  isActive;
	}
	
	public boolean isActive()
	{
		return isActive;
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		Log.d(TAG, "TAP TAP TAP");
		return super.onTap(p, mapView);
	}
	
	/**
	 * Only ACTION_UP is examined; the start marker wins when both markers contain the touch.
	 * Returning false lets the map go on handling the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mv) {
		handlingTouch = true;
		
		Drawable toAnchor = null;
		
		Log.d(TAG,"touch");
		Log.d(TAG, "isActive?" + isActive);
		
		//---when user taps the screen---
		int action = e.getAction();
		int x = (int) e.getX();
		int y = (int) e.getY();

		Log.d(TAG, "x,y are " + x + ", " + y);
		
		if (action == MotionEvent.ACTION_UP) {
			Log.d(TAG, "action up");
			
			// the start marker is only set once the track has been drawn
			Rect sb = startMarker != null ? startMarker.getBounds() : null;
			if (sb != null && x >= sb.left && x <= sb.right 
					&& y >= sb.top && y <= sb.bottom) {
				Log.d(TAG, "Between start bounds");
				toAnchor = startMarker;
			} else if (endMarker != null) {
				Rect eb = endMarker.getBounds();
				if (x >= eb.left && x <= eb.right 
						&& y >= eb.top && y <= eb.bottom) {
					Log.d(TAG, "Between endBounds bounds");
					toAnchor = endMarker;
				}
			}
			
			if (toAnchor != null) {
				Log.d(TAG,"touched a marker");
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Left and top margins drop the popup just below the marker, aligned with its left
				// edge.
				lp.setMargins(
					toAnchor.getBounds().left, 
					toAnchor.getBounds().bottom,
					0,
					0
				);

				infoView.setLayoutParams(lp);
					
				String name = mTrack.getName();
				// An active track always shows the fixed label, and a blank saved name shows a
				// placeholder prompting for a title.
				if (isActive) {
					name = "Current Track";
				} else if (name.trim().length() == 0) {
					name = "(Add Title)";
				}
				
				// The activity must be a GPSMapActivity here or the cast fails.
				GPSMapActivity mapAct = (GPSMapActivity) mAct;
				
				// PBN-specific handling: reset the info listeners of the other overlays
				if (mAct.getResources().getBoolean(R.bool.is_pbn)) {
					if (mapAct.getLocationsOverlay() != null) {
						mapAct.getLocationsOverlay().resetInfoListeners();
					}
					if (mapAct.getWaypointOverlay() != null) {
						mapAct.getWaypointOverlay().resetInfoListeners();
					}
				}

				infoTextView.setText(name);
				infoView.setVisibility(View.VISIBLE);
				
				// Both the container and its text open the editor, so a click anywhere on the
				// popup works.
				infoView.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						viewTrack();			
					}
				});
				
				infoTextView.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						viewTrack();			
					}
				});
				
			}
		}

		return false;
	}

	/**
	 * The editor class is resolved at run time; if it is absent the stack trace is printed and
	 * nothing opens.
	 */
	private void viewTrack() {
		Log.d(TAG, "view track");
		
		Class trackEditActivityClz;
		
		try {
			trackEditActivityClz = Class.forName("com.zenvevia.amp.pbn.map.gps_map.track.TrackEditActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		Intent editIntent = new Intent(mAct.getApplicationContext(), trackEditActivityClz);

		// Add some extras
		editIntent.putExtra("TrackId", mTrack.getId());
		editIntent.putExtra("mapId", mAct.getMapID());
		// The flag is added only for the active track; otherwise the extra is absent rather than
		// false.
		if(isActive) editIntent.putExtra("isCurrent", true);

		// Start the activity
		mAct.startActivity(editIntent);
	}
}
