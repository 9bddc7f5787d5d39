/*
 * Google Maps itemized overlay that shows location pins and a floating info panel for the one the
 * user taps. addLocations turns each location into a LocationItem and picks its icon: a cached
 * custom pin from the app settings first, then the location's own icon. addOverlay stores the item
 * and calls populate(), and populate() reads the items back through size() and createItem(). A
 * touch-down hit-tests the pins and keeps the hit item in lastSelected, and touch-up passes it to
 * markSelected. markSelected places the panel on screen and wires its text and the walking icon to
 * start the next activity.
 */
package com.zenvevia.amp.lib.map.gps_map.locations;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapActivity;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.zenvevia.amp.lib.map.gps_map.tile.TileOverlay;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class LocationsOverlay extends ItemizedOverlay<LocationItem> {

	/**
	 * Backing list read by size() and createItem(); every change to it is followed by populate()
	 * so the base class sees the new contents.
	 */
	protected List<LocationItem> mOverlays = new ArrayList<LocationItem>();
	protected AbstractGpsMapActivity mCtx;

	/**
	 * Set by a touch-down that hits a pin or by markSelected. A miss or a waypoint drag clears it,
	 * and touch-up and the walking-icon click read it.
	 */
	private LocationItem lastSelected=null;
	
	protected LinearLayout infoView=null;
	protected TextView infoTextView=null;
	private ImageView dragImage=null;
	private ImageView infoWalkingView=null;
	
	/**
	 * Cached custom pin. It stays null until a pin decodes, so each getCustomMapMarker call while
	 * it is null reads the settings again.
	 */
	private Drawable customMapMarker;

	private final String TAG = "LocationsOverlay";
	
	public static final String ADS_MAP_PIN_PATH = "mappinpath";
	public static final String ADS_MAP_PIN_MAX_DIMENSION = "mappinmaxdimension";
	
	/**
	 * Pixel margins kept between the info panel and the right and bottom screen edges in
	 * getInfoLayout.
	 */
	private final int INFO_BUFFER_X = 50;
	private final int INFO_BUFFER_Y = 50;
	
	/**
	 * Anchor choices for boundDrawable. Any other value, including the 0 passed by the shorter
	 * constructors, anchors at center bottom.
	 */
	public static final int BOUND_CENTER_BOTTOM = 1;
	public static final int BOUND_CENTER = 2;
	
	/**
	 * Fallback shape used to hit-test items that have no icon of their own.
	 */
	private Drawable marker;
	
	private TileOverlay tileOverlay;
	
	boolean showWalking = false;
	
	/**
	 * The shorter constructors pass boundtype 0 (center bottom), no tile overlay and populate true
	 * unless told otherwise.
	 */
	public LocationsOverlay(Drawable defaultMarker, AbstractGpsMapActivity ctx){
		this(defaultMarker,ctx,0,null, true);
	}
	public LocationsOverlay(Drawable defaultMarker, AbstractGpsMapActivity ctx, boolean doPopulate){
		this(defaultMarker,ctx,0,null, doPopulate);
	}
	public LocationsOverlay(Drawable defaultMarker, AbstractGpsMapActivity ctx, TileOverlay tileOverlay){
		this(defaultMarker,ctx,0,tileOverlay, true);
	}

	public LocationsOverlay(Drawable defaultMarker, AbstractGpsMapActivity ctx, int boundtype){
		this(defaultMarker,ctx,boundtype,null, true);
	}
	
	/**
	 * Creates a locations overlay with the given marker.
	 * 
	 * @param defaultMarker - the default pin that will be used, if no custom is specified.
	 * @param ctx - the activity being drawn on.
	 * @param boundtype - how the pin marker should be positioned.
	 */
	@SuppressWarnings("deprecation")
	public LocationsOverlay(Drawable defaultMarker, AbstractGpsMapActivity ctx, int boundtype, TileOverlay tileOverlay, boolean doPopulate) {
		super(boundDrawable(defaultMarker,boundtype));

		mCtx = ctx;
		// These views come from the activity's layout, so every overlay in that activity works on
		// the same panel.
		infoView = (LinearLayout)mCtx.findViewById(R.id.info);
		infoTextView = (TextView)mCtx.findViewById(R.id.info_text);
		
		infoWalkingView = (ImageView) mCtx.findViewById(R.id.info_photo);
		Log.d(TAG,"is walking view null?" + (infoWalkingView == null));
		
		showWalking = ctx.getResources().getBoolean(R.bool.show_walking_icon);

		if(ctx instanceof AbstractGpsMapActivity){
			AbstractGpsMapActivity pbnMap = ctx;
			
			// The walking icon is shown only when the resource flag is on and the activity is not
			// already in walking-directions mode.
			if((!pbnMap.isWalkingDirections()) && 
					(showWalking)){
				infoWalkingView.setImageResource(R.drawable.walkingman);
				infoWalkingView.setVisibility(View.VISIBLE);
			}
		}	
		
		//use the custom marker if we've got one
		marker = getCustomMapMarker();
		// A custom pin from the app settings wins over defaultMarker. This marker is also the
		// shape used for hit tests in onTouchEvent of items without their own icon.
		if(marker == null){
			marker = defaultMarker;
		}
		
		this.tileOverlay = tileOverlay;
		
		// Passing false skips the initial populate(); the next addOverlay or clearOverlays call
		// runs it.
		if(doPopulate){
			populate();
		}
	}

	/**
	 * BOUND_CENTER anchors the drawable at its middle, and any other value anchors it at the
	 * bottom center, where a pin's tip sits.
	 */
	public static Drawable boundDrawable(Drawable defaultMarker, int boundType){
		return (boundType == BOUND_CENTER ? 
				boundCenter(defaultMarker) : boundCenterBottom(defaultMarker));
	}
	
	/**
	 * Removes click and touch handlers from the info panel and its text view so that handlers set
	 * earlier stop firing.
	 */
	public void resetInfoListeners(){
		infoView.setOnClickListener(null);
		infoView.setOnTouchListener(null);
		infoTextView.setOnClickListener(null);
		infoTextView.setOnTouchListener(null);
	}
	
	@Override
	protected LocationItem createItem(int i) {
		LocationItem item = mOverlays.get(i);
		
		if (item.getIcon() != null) {
			Drawable marker = item.getIcon();
			boundCenter(marker);
			item.setMarker(marker);
		}
		
		
		return item;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	/**
	 * Items already in the list are skipped, so populate() runs only when the list really changed.
	 */
	public void addOverlay(LocationItem overlay) {
		// populate() must be called whenever an overlay is added or removed
		Log.d(TAG,"Adding Overlay:" + overlay.getName()
				+ " at location " + overlay.getPoint().getLatitudeE6() + ","
				+ overlay.getPoint().getLongitudeE6());
		
		if (!mOverlays.contains(overlay)) {
			mOverlays.add(overlay);
			populate();
		}

	}

	public void clearOverlays() {
		Log.d(TAG,"clearing locations Overlay");
		mOverlays.clear();
		populate();
	}
	
	public void addLocations(List<AmpLocation> locations){
		Log.d(TAG,"adding locations to overlay");
		// The custom pin is looked up once per batch and shared by every item that uses it.
		Drawable pinPathDrawable = getCustomMapMarker();
		for (AmpLocation loc : locations) {
			// Degrees become truncated microdegrees; for example, 45.1234567 becomes 45123456.
			GeoPoint point = new GeoPoint((int)(loc.getLatitude() * 1E6),
				                              (int)(loc.getLongitude() * 1E6));
			String path = loc.getIconPath();
			LocationItem locItem = new LocationItem(point, loc.getName(), loc.getItemId());
			
			//check if the loc has an icon path, if not, or if it's spacer.gif, check for a map pin path
			if (path == null || path.contains("spacer.gif")){
				Log.d(TAG, "loc does not have an icon path, use map pin path if available.");
				
				//if there is a map pin path, use that
				if (pinPathDrawable != null) {
					locItem.setIcon(pinPathDrawable);
				} 
				//if no map pin path exists, that's okay, there may be a default pin available.
				
			//if an icon exists, but is not spacer.gif, prefer the map pin, otherwise load the icon
			} else if (pinPathDrawable != null) {
				locItem.setIcon(pinPathDrawable);
			} else {
					
				//paths are coming in as relative directories;
				//the last piece is the file name
				Log.d(TAG, "location overlay icon path: " + path);
				// The file name is the last path segment; for example, "img/pins/red.png" gives
				// "red.png".
				String[] pathPieces = path.split("/");				
				Drawable drawable = ImageFinder.getDrawable(pathPieces[pathPieces.length - 1], path);
	
				//if the drawable was successfully created (i.e. not null), set it on the location
				if (drawable != null){
					locItem.setIcon(drawable);
				}
			}
			// Each new item triggers its own populate() through addOverlay.
			addOverlay(locItem);
		}
		
	}

	
	public Drawable getCustomMapMarker() {
		if (customMapMarker == null) {
			DatabaseService db = Factory.getMainDatabase();
			String mapPinPath = "";
			String mapPinMaxDimenADS = "";
			int mapPinMaxDimen = -1;
			
			try {
				// unlock sits in finally so the database is released even if a settings read
				// throws.
				db.lock();
				mapPinPath = db.getAppDomainSetting(ADS_MAP_PIN_PATH);
				mapPinMaxDimenADS = db.getAppDomainSetting(ADS_MAP_PIN_MAX_DIMENSION);
			} finally {
				db.unlock();
			}

			Log.d(TAG, "location overlay mapPinPath: " + mapPinPath);
			
			// A value that does not parse leaves mapPinMaxDimen at -1, which resizeMapMarker
			// treats as no resize.
			if(mapPinMaxDimenADS != ""){
				//Value might not be an integer, don't crash if it isn't
				try {
					mapPinMaxDimen = Integer.parseInt(mapPinMaxDimenADS);
				} catch(NumberFormatException e){
					//Do nothing
				}
			}
			
			if (!mapPinPath.equals("")) {
				Drawable pin = ImageFinder.getDrawable(mapPinPath);
				// a pin file that did not decode (e.g. still being written) comes back without a bitmap
				if (pin != null && ((BitmapDrawable) pin).getBitmap() != null) {
					customMapMarker = resizeMapMarker((BitmapDrawable)pin, mapPinMaxDimen);
				}
			}
		}
		return customMapMarker;
	}
	
	//Scale the image down to fit within maxDimen, only if maxDimen > 0 and the image is larger
	private BitmapDrawable resizeMapMarker(BitmapDrawable image, int maxDimen){
		if(maxDimen > 0){ 
			Bitmap d = image.getBitmap();
	
			double scale = 1.0;
			
			Log.d(TAG, "pin bitmap original l/w:" + d.getHeight() + ", " + d.getWidth());
			
			if(d.getWidth() > maxDimen || d.getHeight() > maxDimen){
				if(d.getWidth() > d.getHeight()){
					scale = (double)maxDimen / d.getWidth();
				} else {
					scale = (double)maxDimen / d.getHeight();
				}
			}
			
			// scale drops below 1 only when a side exceeded the maximum; otherwise the original
			// drawable is returned.
			if(scale > 0.0 && scale < 1.0){
				int newWidth = (int)(d.getWidth() * scale);
				int newHeight = (int)(d.getHeight() * scale);
				
				Bitmap newBitmap = Bitmap.createScaledBitmap(d, newWidth, newHeight, false);
				
				image = new BitmapDrawable(newBitmap);
			}
		}
		
		return image;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		final int action = e.getAction();
		final int x = (int) e.getX();
		final int y = (int) e.getY();
		boolean result = false;
		if (action == MotionEvent.ACTION_DOWN) {
			boolean touched = false;
			
			// Each pin is tested at the touch offset from its projected pixel position, and the
			// first hit in list order wins.
			for (LocationItem item : mOverlays) {
				Point p = new Point(0,0);
				mapView.getProjection().toPixels(item.getPoint(), p);
				
				if (hitTest(item, item.getIcon() != null ? item.getIcon() : marker, x - p.x, y - p.y)) {
					Log.d(TAG, "Touched item " + item.getName());	
					lastSelected = item;
					touched = true;
					// A new touch on a pin hides any panel or drag image that is still showing.
					if(infoView!=null){
						infoView.setVisibility(View.GONE);
					}
					if(dragImage!=null){
						dragImage.setVisibility(View.GONE);
					}
					break;
				}
			}
			// A miss clears the selection, so the following touch-up returns false and the map
			// handles the gesture.
			if(!touched){
				lastSelected=null;
			}
		} else if((action == MotionEvent.ACTION_MOVE)){
			// When the is_pbn flag is on, the activity is cast to GPSMapActivity, and a waypoint
			// drag cancels the selection so releasing the drag opens no panel.
			if(mCtx.getResources().getBoolean(R.bool.is_pbn)){
				GPSMapActivity mapAct = (GPSMapActivity) mCtx;
				if(mapAct.getWaypointOverlay() != null){
					if(mapAct.getWaypointOverlay().isDragging()){
						lastSelected = null;
					}
				}
			}
		} else if(action == MotionEvent.ACTION_UP){
			// The event is consumed only on a touch-up that follows a touch-down on a pin.
			if(lastSelected!=null){
				Log.d(TAG, "about to mark selected");
				markSelected(lastSelected, mapView);
				result = true;
			}
		}
		Log.d(TAG, "did location overlay handle touch:" + result);
		return result;
	}

	public void showInfoView(LocationItem item, Point point){
		Log.d(TAG, "show info view");
		infoTextView.setText(item.getName());
		infoView.setLayoutParams(getInfoLayout(point));
		infoView.setVisibility(View.VISIBLE);
		if(showWalking){
			doWalkingActionUp();
		}
	}
	/**
	 * Also stores the item in lastSelected so the walking-icon click acts on it. Items with a null
	 * or blank name get no panel.
	 */
	public void markSelected(LocationItem item, final MapView mapView) {
		Log.d(TAG, "mark selected");
		lastSelected=item;
		Point point = new Point();
		mapView.getProjection().toPixels(item.getPoint(), point);
		if(infoTextView != null 
				&& infoView != null
				&& item.getName() != null
				&& !item.getName().trim().equals("")){
			showInfoView(item,point);
			
			//for pbn we need to reset the listeners
			if(mCtx.getResources().getBoolean(R.bool.is_pbn)){
				GPSMapActivity mapAct = (GPSMapActivity) mCtx;
				if(mapAct.getWaypointOverlay() != null){
					mapAct.getWaypointOverlay().resetInfoListeners();
				}
			}
			setupInfoViewListener(item);
		} else {
			Log.d(TAG,"in markSelected. item.getName is " + item.getName());
		}
	}
	
	public void setupInfoViewListener(final LocationItem item){
		infoTextView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d(TAG, "clicked textview");
				handleInfoViewClick(item);
			}
		});
	}
	
	/**
	 * With the is_pbn flag on, the location id is mapped to an item id first. A resulting id of 0
	 * means nothing is opened.
	 */
	public void handleInfoViewClick(LocationItem item){
		int itemId;
		if(mCtx.getResources().getBoolean(R.bool.is_pbn)){
			Log.d(TAG,"getting item for location:" + item.getId());
			itemId = LocationInfoManager.getItemIdForLocation(item.getId());
		} else {
			itemId = item.getId();
		}
		Log.d(TAG,"Item id is " + itemId);
		if(itemId != 0){
			Intent intent = Factory.getNavigationManager().getIntentForItem(mCtx, itemId);
			// Hide the overlays if we can
			if (tileOverlay != null)
				tileOverlay.clearOverlays();
			mCtx.startActivity(intent);
		}
	}
	

	/**
	 * The handler reads lastSelected when clicked, not when it is set, so it follows the latest
	 * selection.
	 */
	private void doWalkingActionUp(){
		infoWalkingView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d(TAG, "touched walking man");
				if (lastSelected != null){
					mCtx.showLoadingDialog("Walking Directions");
					LocationItem last = lastSelected;
					int itemId = last.getId();
					Log.d(TAG,"itemId:" + itemId);
					// The target comes from getMapId for the landmark, and the extras name the
					// landmark and ask for walking directions.
					Intent intent = Factory.getNavigationManager().getIntentForItem(mCtx, LocationInfoManager.getMapId(itemId));
					intent.putExtra("LandmarkId", itemId);
					intent.putExtra("LandmarkName", last.getName());
					intent.putExtra("WalkingDirections", true);
					mCtx.startActivity(intent);
				} else {
					Log.d(TAG,"last selected is null");
				}
			}
		});

	}
	
	/**
	 * Uses the panel's current measured size, which is 0 before its first layout. For example, on
	 * a 480-wide screen a 200-wide panel at x=300 gives 500, which is at least 430, so x becomes
	 * 480-200-50=230.
	 */
	protected RelativeLayout.LayoutParams getInfoLayout(Point p){


        int infoWidth = infoView.getWidth();
        int infoHeight = infoView.getHeight();
        Log.d(TAG,"info size is width:" + infoWidth + " height:" + infoHeight);
        
        Display display = mCtx.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();  	  
        Log.d(TAG, "Screen size is width:" + screenWidth + " height:" + screenHeight);
         
        int xPosition = p.x;
        int yPosition = p.y;
        
        if(xPosition + infoWidth >= screenWidth - INFO_BUFFER_X){
        	Log.d(TAG, "adjust x");
        	xPosition = screenWidth - infoWidth - INFO_BUFFER_X;
        }
        
        if(yPosition + infoHeight >= screenHeight - INFO_BUFFER_Y){
        	Log.d(TAG, "adjust y");
        	yPosition = screenHeight - infoHeight - INFO_BUFFER_Y;
        }
        Log.d(TAG, "xPosition is " +xPosition +" yPosition is "+yPosition);
        // The measured size is passed but then replaced by wrap-content, so only the margins carry
        // the position.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(infoWidth, infoHeight);
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.setMargins(xPosition, yPosition, 0, 0);
        return lp;
	}
	
}
