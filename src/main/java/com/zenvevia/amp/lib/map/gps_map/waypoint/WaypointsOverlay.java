/*
 * Shows the waypoints and points of interest of one park as markers on a Google map. The user can
 * drag ordinary waypoints to a new spot, and a tap opens an info popup. GetWaypointsTask loads the
 * list off the UI thread and replaces mOverlays with the result. Every change to that list is
 * followed by populate(), so ItemizedOverlay re-reads size() and createItem(). Touch handling is a
 * small state machine over inDrag, moveCount and isdragging, and the popup's click listeners act
 * on lastSelected, which showInfoScreen sets.
 */
package com.zenvevia.amp.lib.map.gps_map.waypoint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.zenvevia.amp.lib.map.gps_map.GPSPhotoActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class WaypointsOverlay extends ItemizedOverlay<WaypointItem> {
	private final String TAG = "WaypointsOverlay";
	private List<WaypointItem> mOverlays = new ArrayList<WaypointItem>();
	private GPSMapActivity mCtx;
	/**
	 * ACTION_MOVE events to swallow before a press becomes a drag: with 2, the third move starts
	 * the drag, so a tap with slight jitter still opens the popup.
	 */
	private final int MIN_MOVE_COUNT = 2;
	/**
	 * A type with this id is handled like no type at all and gets the add icon.
	 */
	private final int NO_TYPE = 1;
	private WaypointItem inDrag = null;
	private WaypointItem lastSelected = null;
	private LinearLayout infoView = null;
	private boolean isdragging = false;
	private int moveCount = 0;
	private ImageView dragImage = null;
	/**
	 * Half the width and the full height of the drag image, so the floating image sits
	 * bottom-centre on a point, matching boundCenterBottom markers.
	 */
	private int xDragImageOffset = 0;
	private int yDragImageOffset = 0;
	/**
	 * Distance from the marker anchor to the finger at press time. Subtracting it while dragging
	 * and dropping keeps the marker, not the fingertip, at the drop point.
	 */
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	/**
	 * Margin in pixels kept between the popup and the right and bottom screen edges.
	 */
	private final int INFO_BUFFER_X = 50;
	private final int INFO_BUFFER_Y = 50;
	private TextView infoTextView;
	private ImageView infoPhotoView;
	/**
	 * POI icon edge in dp. The constructor turns it into actualPoiSize in pixels: at density 2 it
	 * becomes 30 px.
	 */
	private float POI_SIZE = 15;
	private float actualPoiSize;
	/**
	 * Most recently started load, which stopRefresh cancels.
	 */
	GetWaypointsTask waypointsTask;

	private final int IMAGE_MAX_HEIGHT = 23;
	private final int IMAGE_MAX_WIDTH = 45;

	private int parkId;

	private static final int DRAWABLE_ID = R.drawable.gps_wypt_default_img;

	/**
	 * Builds an overlay with no context or views and an empty list. populate() runs at once so the
	 * base class sees size 0 before the first draw.
	 */
	public WaypointsOverlay(Drawable marker) {
		super(boundCenterBottom(marker));
		populate();
	}

	/**
	 * Looks up the drag and info views in the activity, so its content view must already hold
	 * R.id.drag, info, info_text and info_photo. The constructor ends by starting the asynchronous
	 * load.
	 */
	public WaypointsOverlay(GPSMapActivity ctx, int parkId) {
		super(boundCenterBottom(ctx.getResources().getDrawable(DRAWABLE_ID)));
		this.parkId = parkId;
		mCtx = ctx;

		// setup elements for waypoint info & drag
		dragImage = (ImageView) mCtx.findViewById(R.id.drag);
		infoView = (LinearLayout) mCtx.findViewById(R.id.info);
		infoTextView = (TextView) mCtx.findViewById(R.id.info_text);
		infoPhotoView = (ImageView) mCtx.findViewById(R.id.info_photo);
		xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
		yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();

		DisplayMetrics metrics = mCtx.getResources().getDisplayMetrics();
		actualPoiSize = POI_SIZE * metrics.density;

		refreshOverlay();
	}

	/**
	 * Each call starts a new task without cancelling an earlier one, so whichever task finishes
	 * last sets the list.
	 */
	public void refreshOverlay() {
		waypointsTask = new GetWaypointsTask();
		waypointsTask.execute();
	}
	
	/**
	 * A cancelled AsyncTask does not run onPostExecute, so a list still loading is never applied.
	 */
	public void stopRefresh(){
		if(waypointsTask!=null && !waypointsTask.isCancelled()){
			waypointsTask.cancel(true);
		}
	}

	/**
	 * Changes only the in-memory list.
	 */
	public void addOverlay(WaypointItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	/**
	 * Matches by id rather than by identity and removes only the first match, by index. The break
	 * right after removal keeps the loop from advancing over the changed list. Returns false when
	 * no id matches.
	 */
	public boolean removeWaypoint(WaypointItem toDelete) {
		boolean deleted = false;
		int i = 0;
		
		for (WaypointItem wypt : mOverlays) {
			if (wypt.getId() == toDelete.getId()) {
				mOverlays.remove(i);
				populate();
				deleted = true;
				break;
			}
			i++;
		}

		return deleted;
	}

	/**
	 * Clears both the shown list and the stored waypoints held by WaypointsService.
	 */
	public void deleteAllWaypoints() {
		mOverlays.clear();
		WaypointsService.deleteWaypoints();
		populate();
	}

	/**
	 * Picks the icon: the add icon for no type or NO_TYPE, a bundled drawable when id is nonzero,
	 * otherwise ImageFinder with a placeholder fallback. It then scales the icon to an
	 * actualPoiSize square. For example, a 40x20 bitmap with actualPoiSize 30 gets scales 0.75 and
	 * 1.5, so aspect ratio is not kept.
	 */
	private WaypointItem createPoi(WaypointItem item, int id) {

		BitmapDrawable marker = null;
		if (item.getType() == null || item.getType().getId() == NO_TYPE) {
			marker = (BitmapDrawable) mCtx.getResources().getDrawable(
					R.drawable.gps_wypt_addicon);
		} else {
			if (id != 0) {
				marker = (BitmapDrawable) mCtx.getResources().getDrawable(id);
			} else {
				WaypointType type = item.getType();
				Drawable iconDrawable = ImageFinder.getDrawable(
						type.getIconPath(), type.getAddIconPath());
				if (iconDrawable != null) {
					marker = (BitmapDrawable) iconDrawable;
				}else{
					marker = (BitmapDrawable) mCtx.getResources().getDrawable(R.drawable.placeholder);
				}
			}
		}
		marker.setGravity(Gravity.CENTER);

		// Getting width & height of the given image.
		Matrix matrix = new Matrix();
		int originalWidth = marker.getBitmap().getWidth();
		int originalHeight = marker.getBitmap().getHeight();
		BitmapDrawable resizedDrawable;

		float scaleHeight = actualPoiSize / originalHeight;
		float scaleWidth = actualPoiSize / originalWidth;

		// Only a bitmap that is already an exact actualPoiSize square skips the copy.
		if (scaleWidth != 1 || scaleHeight != 1) {
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(marker.getBitmap(), 0, 0,
					originalWidth, originalHeight, matrix, true);
			resizedDrawable = new BitmapDrawable(resizedBitmap);

		} else {
			resizedDrawable = marker;
		}

		resizedDrawable.setGravity(Gravity.CENTER);
		item.setMarker(resizedDrawable);

		return item;
	}

	@Override
	protected WaypointItem createItem(int i) {
		WaypointItem item = mOverlays.get(i);

		BitmapDrawable marker = null;
		BitmapDrawable base = null;

		int id = 0;
		if (item.getType() != null) {
			// Uses the icon path up to its first dot as a drawable name, so "trail.png" looks up
			// "trail". getIdentifier gives 0 when no such drawable is bundled.
			String type = item.getType().getIconPath().split("\\.")[0];
			id = mCtx.getResources().getIdentifier(type, "drawable",
					mCtx.getPackageName());
		}
		// A POI gets one scaled icon. A waypoint gets two layers: a base pin at layer 0 and its
		// icon or photo at layer 1.
		if (item.isPOI()) {			
			item = createPoi(item, id);
		} else {
			// A photo thumbnail is capped at IMAGE_MAX_HEIGHT by ImageFinder and sits on the grey
			// base.
			if (item.hasPhotos() && item.getPrimaryPhoto() != null) {					
				base = (BitmapDrawable) mCtx.getResources().getDrawable(
						R.drawable.gps_wypt_default_img_grey);
				Bitmap markerBitmap = ImageFinder.getBitmap(mCtx, item
						.getPrimaryPhoto().getPhotoPath(), IMAGE_MAX_HEIGHT);
				marker = new BitmapDrawable(markerBitmap);
				base = (BitmapDrawable) mCtx.getResources().getDrawable(
						R.drawable.gps_wypt_default_img_grey);
			} else {
				// Typed waypoints with a bundled icon get the grey base. An unbundled type icon
				// falls back to the add icon, with no ImageFinder lookup as POIs have.
				if (item.getType() == null || item.getType().getId() == NO_TYPE) {
					marker = (BitmapDrawable) mCtx.getResources().getDrawable(
							R.drawable.gps_wypt_addicon);
					base = (BitmapDrawable) mCtx.getResources().getDrawable(
							R.drawable.gps_wypt_default_img);
				} else {
					if (id != 0) {
						marker = (BitmapDrawable) mCtx.getResources()
								.getDrawable(id);
						base = (BitmapDrawable) mCtx.getResources()
								.getDrawable(
										R.drawable.gps_wypt_default_img_grey);

					} else {
						marker = (BitmapDrawable) mCtx.getResources()
								.getDrawable(R.drawable.gps_wypt_addicon);
						base = (BitmapDrawable) mCtx.getResources()
								.getDrawable(R.drawable.gps_wypt_default_img);
					}
				}
			}

			marker.setGravity(Gravity.CENTER);

			LayerDrawable layers = (LayerDrawable) mCtx.getResources()
					.getDrawable(R.drawable.wypt_layers);

			// Gives layer indexes 0 and 1 the ids 0 and 1, so setDrawableByLayerId can swap in
			// this item's base and icon.
			layers.setId(0, 0);
			layers.setId(1, 1);
			layers.setDrawableByLayerId(1, marker);
			layers.setDrawableByLayerId(0, base);

			// Sets bounds so the geo point lies at the bottom centre of the marker.
			boundCenterBottom(layers);
			item.setMarker(layers);
		}

		return item;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, final MapView mapView) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		boolean result = false;
		if (action == MotionEvent.ACTION_DOWN) {
			inDrag = null;
			for (WaypointItem item : mOverlays) {

				Point p = new Point(0, 0);
				// Hit tests every item against the default drawable rather than its own marker,
				// using coordinates relative to the item's screen point. The first hit in list
				// order wins.
				mapView.getProjection().toPixels(item.getPoint(), p);

				if (hitTest(item, mCtx.getResources().getDrawable(DRAWABLE_ID),
						x - p.x, y - p.y)) {
					Log.d(TAG, "touch down");
					result = true;

					infoView.setVisibility(View.GONE);

					inDrag = item;

					moveCount = 0;

					xDragTouchOffset = 0;
					yDragTouchOffset = 0;
					Log.d(TAG, "moving drag image, action down");

					// Runs while the touch offsets are still zero, so the image sits exactly on
					// the marker anchor. The real offsets are stored afterwards.
					setDragImagePosition(p.x, p.y);

					xDragTouchOffset = x - p.x;
					yDragTouchOffset = y - p.y;
					result = true;
					break;
				}
			}

		} else if (action == MotionEvent.ACTION_MOVE && inDrag != null) {
			// POIs never drag, but their moves are still consumed.
			if (!inDrag.isPOI()) {
				moveCount++;

				if (moveCount > MIN_MOVE_COUNT) {
					if (inDrag == null || inDrag.getType() == null
							|| inDrag.getType().getId() == NO_TYPE) {

						if (inDrag != null) {
							Log.d(TAG,
									"last selected type null?"
											+ (inDrag.getType() == null));
						}
						dragImage
								.setImageResource(R.drawable.gps_wypt_default_img);

					} else {
						dragImage
								.setImageResource(R.drawable.gps_wypt_default_img_grey);
					}
					dragImage.setVisibility(View.VISIBLE);

					// The first move past the threshold takes the item out of the list. Later
					// moves find nothing to remove but still repaint.
					mOverlays.remove(inDrag);
					populate();
					isdragging = true;

					result = true;
					Log.d(TAG, "moving drag image, action move");

					// The image follows the finger minus the touch offset.
					setDragImagePosition(x, y);
				} else {
					result = true;
				}
			} else {
				result = true;
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			Log.d(TAG, "action cancel");
		} else if (action == MotionEvent.ACTION_UP) {
			Log.d(TAG, "action up");

			dragImage.setVisibility(View.GONE);
			result = true;

			// A drag past the threshold re-adds the item at the drop point. A press without a drag
			// opens the popup. An up with nothing pressed returns false so the map can handle it.
			if (inDrag != null && isdragging && moveCount > MIN_MOVE_COUNT) {
				/*
				 * Drop the marker here!
				 */
				moveWaypoint(inDrag, mapView, x, y);
			}else if(inDrag != null){
				showInfoScreen(inDrag, mapView);
			} else {
				result = false;
			}
			/*
			 * Always reset after a touch up!
			 */
			inDrag = null;
			isdragging = false;
			moveCount = 0;
		} else {
			Log.d(TAG, "motion event is " + action);
		}
		return (result);
	}

	private void showInfoScreen(WaypointItem item, MapView mapView) {
		Log.d(TAG, "handle waypoint");
		lastSelected = item;


        GPSMapActivity mapAct = mCtx;

        // When the is_pbn resource is true, the activity's locations overlay clears its info
        // listeners before this overlay sets its own.
        if(mCtx.getResources().getBoolean(R.bool.is_pbn))
        {
            if(mapAct.getLocationsOverlay()!=null)
            {
                mapAct.getLocationsOverlay().resetInfoListeners();
            }
        }

		Point point = new Point();
		mapView.getProjection().toPixels(item.getPoint(), point);

		infoView.setLayoutParams(getInfoLayout(point));

		if (item.getName() != null && item.getName().trim().length() > 0) {
			infoTextView.setText(item.getName());
			infoView.setVisibility(View.VISIBLE);

		}

		infoView.setLayoutParams(getInfoLayout(point));

		if (item.getName() != null && item.getName().trim().length() > 0){
			infoTextView.setText(item.getName());
		}else{
			// Untitled items show a placeholder title.
			infoTextView.setText("(Add Title)");
		}

		infoView.setVisibility(View.VISIBLE);

		if (item.hasPhotos()) {
			showPhotosInfo();
		} else {
			showRegularInfo();
		}
	}

	/**
	 * Both the popup and its text open the edit screen, unless lastSelected is a POI. The photo is
	 * hidden.
	 */
	private void showRegularInfo() {

		infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!lastSelected.isPOI()) {
					Log.d(TAG, "show waypoint info");
					viewWaypoint(lastSelected);
				} else {
					Log.d(TAG, "this is a poi, don't show");
				}
			}
		});

		infoTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!lastSelected.isPOI()) {
					Log.d(TAG, "show waypoint info");
					viewWaypoint(lastSelected);
				} else {
					Log.d(TAG, "this is a poi, don't show");
				}
			}
		});

		MyLog.d(TAG, "last selected does not have photos");

		infoPhotoView.setVisibility(View.GONE);

	}

	/**
	 * Here only the text opens the edit screen. The photo opens GPSPhotoActivity with the map id
	 * and waypoint id.
	 */
	private void showPhotosInfo() {
		infoTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!lastSelected.isPOI()) {
					Log.d(TAG, "show waypoint info");
					viewWaypoint(lastSelected);
				} else {
					Log.d(TAG, "this is a poi, don't show");
				}
			}

		});

		Log.d(TAG, "last selected has photos");
		infoPhotoView.setVisibility(View.VISIBLE);
		infoPhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "clicked waypoint photo info");
				Intent intent = new Intent(mCtx.getApplicationContext(),
						GPSPhotoActivity.class);
				intent.putExtra("mapId", mCtx.getMapID());
				intent.putExtra("Id", lastSelected.getId());
				mCtx.startActivity(intent);
			}
		});
	}

	/**
	 * Converts the drop pixel, less the touch offset, to a geo point. A new item built from that
	 * point and the old item is added to the list.
	 */
	private void moveWaypoint(WaypointItem item, MapView mapView, int x, int y) {
		GeoPoint pt = mapView.getProjection().fromPixels(x - xDragTouchOffset,
				y - yDragTouchOffset);
		WaypointItem toDrop = new WaypointItem(pt, item);
		mOverlays.add(toDrop);

		populate();
	}

	/**
	 * Its result replaces the whole list, so items added with addOverlay before the load finishes
	 * are dropped.
	 */
	public class GetWaypointsTask extends AsyncTask<Void, Void, List<WaypointItem>> {

		@Override
		protected List<WaypointItem> doInBackground(Void... params) {
			Log.d(TAG, "in task parkId is " + parkId);
			// Runs off the UI thread and reads this park's visible waypoints and POIs.
			WaypointsService.WaypointData data = WaypointsService.getVisibleWaypointsAndPois(parkId);
			return data.getAllWaypoints();
		}

		@Override
		protected void onPostExecute(List<WaypointItem> waypoints) {
			super.onPostExecute(waypoints);
			mOverlays = waypoints;
			// onPostExecute runs on the UI thread, where populate() must be called.
			populate();
		}
	}

	/**
	 * Public so another overlay can detach these popup listeners before installing its own.
	 */
	public void resetInfoListeners() {

		infoView.setOnClickListener(null);
		infoView.setOnTouchListener(null);
		infoTextView.setOnClickListener(null);
		infoTextView.setOnTouchListener(null);
		infoPhotoView.setOnClickListener(null);
		infoTextView.setOnClickListener(null);
	}

	/**
	 * Resolves the edit activity by name at runtime. If that class is absent, it logs and returns,
	 * so nothing opens. Latitude and longitude are passed as E6 integers.
	 */
	private void viewWaypoint(WaypointItem item) {
		Class clazz;

		try {
			clazz = Class.forName("com.zenvevia.amp.pbn.map.gps_map.waypoint.WaypointEditActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}

		Intent intent = new Intent(mCtx.getApplicationContext(), clazz);
		Log.d(TAG, "Setting extras lat:" + item.getPoint().getLatitudeE6()
				+ " lon:" + item.getPoint().getLongitudeE6() + " id:"
				+ item.getId());
		intent.putExtra("latitude", item.getPoint().getLatitudeE6());
		intent.putExtra("longitude", item.getPoint().getLongitudeE6());
		intent.putExtra("Id", item.getId());
		intent.putExtra("mapId", mCtx.getMapID());
		mCtx.startActivity(intent);
	}

	/**
	 * Keeps the popup on screen at the right and bottom only. Example: screen width 480, popup
	 * 200, x 300: 500 >= 430, so x becomes 480-200-50 = 230. It mutates and returns the view's own
	 * params.
	 */
	private RelativeLayout.LayoutParams getInfoLayout(Point p) {

		int infoWidth = infoView.getWidth();
		int infoHeight = infoView.getHeight();

		Log.d(TAG, "info size is width:" + infoWidth + " height:" + infoHeight);

		Display display = mCtx.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		Log.d(TAG, "Screen size is width:" + screenWidth + " height:"
				+ screenHeight);

		int xPosition = p.x;
		int yPosition = p.y;
		// TODO account for drag image offset
		if (xPosition + infoWidth >= screenWidth - INFO_BUFFER_X) {
			Log.d(TAG, "adjust x");
			xPosition = (screenWidth - infoWidth) - INFO_BUFFER_X;
		}

		if (yPosition + infoHeight >= screenHeight - INFO_BUFFER_Y) {
			Log.d(TAG, "adjust y");
			yPosition = (screenHeight - infoHeight) - INFO_BUFFER_Y;
		}

		Log.d(TAG, "margins:" + xPosition + "," + yPosition);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) infoView
				.getLayoutParams();
		lp.setMargins(xPosition, yPosition, 0, 0);
		return lp;
	}

	/**
	 * At press time the offsets are zero, so the left margin is p.x minus half the width and the
	 * top is p.y minus the height, which puts the image bottom-centre on the point.
	 */
	private void setDragImagePosition(int x, int y) {
		Log.d(TAG, "setting dragimageposition");
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage
				.getLayoutParams();
		lp.setMargins(x - xDragImageOffset - xDragTouchOffset, y
				- yDragImageOffset - yDragTouchOffset, 0, 0);
		dragImage.setLayoutParams(lp);
	}

	/**
	 * True only between the first drag move and the following touch up.
	 */
	public boolean isDragging() {
		return isdragging;
	}

}
