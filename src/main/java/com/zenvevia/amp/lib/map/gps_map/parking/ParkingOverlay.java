/*
 * Draws one parking lot on the map as a filled outline built from an "overlay" JSON, with a marker
 * centred on the lot's location, and opens the activity's info view when the marker is tapped. The
 * constructor picks the marker, parses colours, stroke width and points, and builds both paints.
 * setLot then supplies the lot shown on tap and decides between gray and the fill colour. Each
 * draw projects the points to pixels again and resets the marker bounds, which onTouchEvent uses
 * for its hit test.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.MyPoint;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingOverlay extends Overlay {

	private final String TAG = "ParkingOverlay";
	private List<MyPoint> points;
	private ParkingLot lot;
	private Paint paint;
	private int fillColor;
	private int strokeWidth;
	/**
	 * Bounding box of the points, seeded inverted so the first point sets both ends; x feeds
	 * latitude and y feeds longitude.
	 */
	private double minLat = 90;
	private double maxLat = -90;
	private double minLon = 180;
	private double maxLon = -180;
	private int fillAlpha;
	private LinearLayout infoView = null;
	private TextView infoTextView;
	private AbstractGpsMapActivity mCtx;
	private AmpLocation parkingLocation;
	private Drawable pMarker;
	private boolean disabled;
	private Paint disabledPaint;
	public ParkingOverlay(JSONObject parkingJson, AmpLocation parkingLocation, AbstractGpsMapActivity ctx) {
		Log.d(TAG, "setting up overlay for location:"+parkingLocation.getName());
		this.mCtx = ctx;
		this.parkingLocation = parkingLocation;
		String imagePath = parkingLocation.getIconPath();
		// A blank icon path, or one naming spacer.gif, means no custom icon; otherwise the file
		// name after the last slash is looked up, e.g. "img/lots/a.png" gives "a.png".
		if(imagePath != null && imagePath.trim().length()>0){
			if(!imagePath.trim().contains("spacer.gif")){
				String imageName = imagePath.substring(imagePath.lastIndexOf("/")+1);
				Log.d(TAG, "use location image:"+imageName);
				 this.pMarker = ImageFinder.getDrawable(imageName, imagePath);
			}
		}

		// This also covers ImageFinder returning null; when imagePath is null, pMarker is null
		// too, so the first test short-circuits before trim is reached.
		if(pMarker==null||imagePath.trim().contains("spacer.gif")){
			Log.d(TAG, "use the default marker");
			this.pMarker = ctx.getResources().getDrawable(R.drawable.parking_marker);
		}
		// Both views must exist in the activity's layout, and every lot overlay shares the same
		// pair.
		this.infoView= (LinearLayout) ctx.findViewById(R.id.info);
		this.infoTextView= (TextView) ctx.findViewById(R.id.info_text);

		
		parseJson(parkingJson);
		setCenter();
		setupPaint();
		setupDisabledPaint();
	}

	private void parseJson(JSONObject parkingJson){
		try {
			JSONObject fillJson=parkingJson.getJSONObject("fill");
			JSONObject colorJson = fillJson.getJSONObject("color");
			// Colour channels are read as numbers and truncated to int, so values from 0 to 255
			// are expected; alpha is a 0 to 1 fraction scaled up, e.g. 0.5 becomes 127.
			int fillRed = (int) colorJson.getDouble("red");
			int fillGreen = (int) colorJson.getDouble("green");
			int fillBlue = (int) colorJson.getDouble("blue");
			int fillAlpha = (int) (colorJson.getDouble("alpha")*255);
			fillColor = Color.argb(fillAlpha, fillRed, fillGreen, fillBlue);
			// Kept so the gray disabled paint uses the same transparency.
			this.fillAlpha = fillAlpha;
			
			//now get the stroke
			JSONObject strokeJson = parkingJson.getJSONObject("stroke");
			JSONObject strokeColorJson = strokeJson.getJSONObject("color");
			int strokeRed = (int) strokeColorJson.getDouble("red");
			int strokeGreen = (int) strokeColorJson.getDouble("green");
			int strokeBlue = (int) strokeColorJson.getDouble("blue");
			int strokeAlpha = (int) (strokeColorJson.getDouble("alpha")*255);
			@SuppressWarnings("unused")
			int strokeColor = Color.argb(strokeAlpha, strokeRed, strokeGreen, strokeBlue);
			this.strokeWidth = strokeJson.getInt("width");
			
			JSONArray pointsJson = parkingJson.getJSONArray("points");
			points = new ArrayList<MyPoint>();
			// Each point is an x/y pair that draw treats as latitude/longitude in degrees.
			for(int i=0;i<pointsJson.length();i++){
				JSONObject obj = pointsJson.getJSONObject(i);
				double xVal = obj.getDouble("x");
				double yVal = obj.getDouble("y");
				checkMinMax(xVal,yVal);
				points.add(new MyPoint(xVal, yVal));
			}
		} catch (JSONException e) {
			// A missing or malformed key stops parsing here; fields already set keep their values,
			// and points stays null, so nothing is drawn, if the failure came before the list was
			// created.
			e.printStackTrace();
		}
	}

	private void setCenter(){};

	private void checkMinMax(double xVal, double yVal){
		if(xVal<minLat){
			minLat = xVal;
		}
		if(xVal>maxLat){
			maxLat = xVal;
		}
		if(yVal<minLon){
			minLon = yVal;
		}
		if(yVal>maxLon){
			maxLon = yVal;
		}
	}

	private void setupPaint() {
		paint = new Paint();
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(fillColor);
	}

	private void setupDisabledPaint() {
		disabledPaint = new Paint();
		disabledPaint.setStrokeWidth(strokeWidth);
		disabledPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		disabledPaint.setColor(Color.GRAY);
		// Must follow setColor, because GRAY is opaque and setting the colour would replace this
		// alpha.
		disabledPaint.setAlpha(fillAlpha);
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// The outline and marker are drawn only when there are two or more points; a single point
		// yields nothing.
		if(points!=null && points.size()>0){
			Path path = new Path();
			Projection proj = mapView.getProjection();
			
			MyPoint firstMyPoint = points.get(0);
			double firstLat = firstMyPoint.x;
			double firstLon = firstMyPoint.y;
			// Degrees become microdegrees: 40.5 becomes 40500000, truncated by the int cast.
			Point pt = proj.toPixels(new GeoPoint((int)(1E6*firstLat), (int)(1E6*firstLon)), null);
			path.moveTo(pt.x, pt.y);
			
			if(points.size()>1){
				for(int i=1;i<points.size();i++){
					MyPoint myPoint = points.get(i);
					double lat = myPoint.x;
					double lon = myPoint.y;
					Point nextPt = proj.toPixels(new GeoPoint((int)(1E6*lat), (int)(1E6*lon)), null);
					path.lineTo(nextPt.x, nextPt.y);
				}
				// disabled is set by setLot; a lot at -1 percent full is drawn gray.
				if(disabled){
					canvas.drawPath(path, disabledPaint);
				}else{
					canvas.drawPath(path, paint);
				}
				//also draw the marker
				pMarker.setBounds(getRectForMarker(pMarker, proj));
				// The bounds were just reset from the current projection, so they follow pans and
				// zooms and are the area that onTouchEvent tests.
				pMarker.draw(canvas);
			}
		}
		return super.draw(canvas, mapView, shadow, when);
	}

	private Rect getRectForMarker(Drawable pMarker, Projection proj) {
		int width = pMarker.getIntrinsicWidth();
		int height = pMarker.getIntrinsicHeight();

		Point centerPt = proj.toPixels(new GeoPoint((int) (parkingLocation.getLatitude() * 1E6), (int) (parkingLocation.getLongitude() * 1E6)), null);
		// Integer halving: a marker 31 px wide spans from the centre minus 15 to the centre plus
		// 15.
		int left = centerPt.x - width / 2;
		int right = centerPt.x + width / 2;
		int top = centerPt.y - height / 2;
		int bottom = centerPt.y + height / 2;

		return new Rect(left, top, right, bottom);
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView){
		Log.d(TAG, "touch");
		boolean touched = false;
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();

		switch(action){
		// Only a finger lifting is handled; every other action falls through to return false.
		case MotionEvent.ACTION_UP:
			Rect pBounds = pMarker.getBounds();
			// The hit box is the marker grown by 10 px on each side: bounds (100,200)-(130,240)
			// accept x from 90 to 140 and y from 190 to 250.
			int touchBoundsLeft = pBounds.left-10;
			int touchBoundsRight = pBounds.right+10;
			int touchBoundsTop = pBounds.top-10;
			int touchBoundsBottom = pBounds.bottom+10;
			if(x>=touchBoundsLeft && x<=touchBoundsRight && y>=touchBoundsTop && y<=touchBoundsBottom){
				Log.d(TAG, "touched parking lot");
				touched=true;
			}
			if(touched){
		        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);//-2 is wrap_content
		        // Places the info view's top-left corner at the marker's bottom-left corner.
		        lp.setMargins(pMarker.getBounds().left, pMarker.getBounds().bottom, 0, 0);
		        infoView.setLayoutParams(lp);
		        ParkingService.showParkingInfo(infoView, infoTextView, lot, parkingLocation, mCtx);
			}
		}
		// Always false, so the map and the other overlays still receive the touch.
		return false;
	}

	public void setLot(ParkingLot parkingLot) {
		this.lot = parkingLot;
		// -1 percent full marks the lot disabled; any other value, 0 included, draws it in its
		// fill colour.
		if(lot.getPercentFull()==-1){
			this.disabled = true;
		}else{
			this.disabled=false;
		}
	}
}
