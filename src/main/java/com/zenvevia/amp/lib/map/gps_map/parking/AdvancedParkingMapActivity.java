/*
 * Shows parking on the map: an optional HTML header strip that grows into view once loaded, lot
 * outlines drawn from each location's stored "overlay" JSON, and pins for locations typed as
 * parking, each paired with lot data from ParkingService. onCreate loads the map's locations and
 * its header. onResume, mapLoaded and the Refresh menu each run refreshParkingInfo, which fetches
 * lots, strips the old parking layers, rebuilds them and adds them to the map's overlay list. A
 * lot that is not enabled, or that is absent from a non-null update, gets nothing drawn.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedParkingMapActivity extends GPSMapActivity implements
		AbstractWebviewManager.WebviewManagerDelegate {
	private static final String TAG = "AdvancedParkingMapActivity";
	/**
	 * Lot data keyed by location item id and replaced on every refresh; when it is null, each
	 * location is given a freshly built ParkingLot instead of a lookup.
	 */
	public HashMap<Integer, ParkingLot> allLots;
	List<ParkingOverlay> parkingOverlays;
	List<AmpLocation> locations;
	private RadioGroup mapGroup;
	LocationsOverlay parkingLocations;
	Item header;
	WebView adView;
	/**
	 * Final height in pixels that MyScaler grows the header WebView to.
	 */
	private static final int AD_HEIGHT=50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.gps_parking_map);
		((LinearLayout)findViewById(R.id.labels_layout)).setVisibility(View.GONE);
		//initialize locations
		locations = LocationInfoManager.getLocationsForMap(getMapID());

		// Check if map has header.
		Log.d(TAG, "about to check for header");
		// Null when none of this map's menu items is typed "header"; the WebView is then left as
		// laid out.
		header= getMapHeader();
		if(header!=null){
			//setup the webview
			setupHeader();
			
		}
	}
	
	/**
	 * WebViewManager builds the page from the header content, and it is loaded against the
	 * drawable folder so relative image names resolve to app drawables.
	 */
	private void setupHeader(){
		adView = (WebView) findViewById(R.id.ad_view);

		WebViewManager man = new WebViewManager(this, this.mapID);
		String data = man.getHtmlContent(this, header.getContent(), false);
		adView.loadDataWithBaseURL("file:///android_res/drawable/",
				data, "text/html", "UTF8", null);
		// The grow animation starts only after the page has rendered, so MyScaler reads the view's
		// height at that moment as its start.
		adView.setWebViewClient(new WebViewClient(){
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				MyScaler ls = new MyScaler(0, 1, 500, adView );
				adView.startAnimation(ls);
			}
		});

	}
	
	public void onPause(){
		super.onPause(true);
		Log.d(TAG, "on pause");
	}
	
	public void onResume(){
		super.onResume();
		refreshParkingInfo();
	}

	/** The map's plain pins are plotted on first layout, after onResume: the lots are laid again on top. */
	@Override
	public void mapLoaded() {
		super.mapLoaded();
		refreshParkingInfo();
	}

	private void refreshParkingInfo(){
		// Fetched before rebuilding so getParkingOverlays can look up each location's lot by item
		// id.
		allLots = ParkingService.getParkingUpdate(this);
		getParkingOverlays();
		this.mapOverlays.addAll(parkingOverlays);
		// The pin layer is added even when it holds no pins.
		this.mapOverlays.add(parkingLocations);
		Log.d(TAG, "mapOverlays size:"+mapOverlays.size());
		mapView.invalidate();
	}
	
	private void deleteParkingOverlays() {
		if (locationsOverlay != null) {
			locationsOverlay.clearOverlays();
		}
		for (int i = 0; i < mapView.getOverlays().size(); i++) {
			Overlay o = mapView.getOverlays().get(i);
			Log.d(TAG,"overlay type: " + o.getClass().getName());
			// An exact class-name match catches ParkingOverlay but not a subclass of it, while
			// instanceof catches every LocationsOverlay, ParkingLocationsOverlay included.
			String className = o.getClass().getName();
			// Lot outlines and every pin layer (plotted pins, lot pins) go; mySpotOverlay is always kept.
			if (!o.equals(mySpotOverlay) && (ParkingOverlay.class.getName().equals(className) || o instanceof LocationsOverlay)) {
				mapView.getOverlays().remove(i);
				Log.d(TAG, "removing overlay at index " + i);
				// Step back because remove shifted the next overlay into slot i; without this that
				// overlay would be skipped.
				i--;
			}
		}
		mapView.invalidate();

	}

	private void getParkingOverlays() {
		// Old layers are stripped first so repeated refreshes do not stack copies of the same
		// lots.
		deleteParkingOverlays();
		this.parkingOverlays = new ArrayList<ParkingOverlay>();
		parkingLocations = new ParkingLocationsOverlay(getResources().getDrawable(
				R.drawable.mappin_green), this);
		Log.d(TAG, "have "+locations.size()+" locations");
		DatabaseService database = Factory.getMainDatabase();
		for (AmpLocation loc : locations) {
			String parkingStr;
			String locationType;
			try {
				// Both properties are read under the database lock, and finally releases it even
				// if a read throws; an absent property reads as an empty string.
				database.lock();
				parkingStr = database.getItemExtraProperty(loc.getItemId(),
								"overlay", "");
				locationType = database.getItemExtraProperty(loc.getItemId(), "LocationType", "");	
			} finally {
				database.unlock();
			}
			// A non-blank overlay string wins: such a location gets an outline and no pin, even
			// when its LocationType is parking.
			if(parkingStr.trim().length()>0){
				JSONObject parkingJson;
				try {
					parkingJson = new JSONObject(parkingStr);
					//find the parking lot to display
					ParkingLot lot = null;
					// Without an update a default lot is used, so the location shows if that lot
					// reports enabled; with an update, a location missing from it is skipped.
					if(allLots == null){
						lot = new ParkingLot();
					}else{
						if(allLots.get(loc.getItemId())==null){
							lot=null;
						}else{
							lot = allLots.get(loc.getItemId());
						}
					}

					if(lot!=null){
						if(lot.isEnabled()){
							ParkingOverlay overlay = new ParkingOverlay(parkingJson, loc, this);
							overlay.setLot(lot);
							parkingOverlays.add(overlay);
						}
					}
				} catch (JSONException e) {
					// Malformed JSON skips only this location, and the loop goes on.
					e.printStackTrace();
				}
				
			}else if(locationType.equalsIgnoreCase("parking")){
				
				//get the parking information
				ParkingLot lot = null;
				if(allLots == null){
					lot = new ParkingLot();
				}else{
					if(allLots.get(loc.getItemId())==null){
						lot=null;
					}else{
						lot = allLots.get(loc.getItemId());
					}
				}

				if(lot!=null){
					if(lot.isEnabled()){
						// The pin carries its lot so ParkingLocationsOverlay can show that lot's
						// info when tapped.
						ParkingItem newSpot = new ParkingItem(loc.getGeoPoint(), loc.getName(), loc.getItemId(), lot);
						this.parkingLocations.addOverlay(newSpot);
					}
				}
			}
		}
		mapView.invalidate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 1, "Refresh").setIcon(android.R.drawable.ic_menu_rotate);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is not checked, so any menu selection refreshes; the only item added is
		// Refresh.
		refreshParkingInfo();
		return true;
	}

	public Item getMapHeader() {
		List<Item> items = ItemManager.getMenuItems(this, mapID);

		Item header = null;
		Log.d(TAG, "items has "+items.size()+" items");
		// The first item typed "header", ignoring case, is used and any later ones are ignored.
		for (Item item : items) {
			if (item.getItemType().equalsIgnoreCase("header")) {
				header = item;
				break;
			}
		}
		Log.d(TAG, "is header null?"+(header==null));
		return header;
	}
	
	/**
	 * Grows a view's height to AD_HEIGHT over the given duration by rewriting its layout height
	 * each frame, alongside a y-only scale from fromYScale to toYScale.
	 */
	public class MyScaler extends ScaleAnimation{

		private View mView;

		private RelativeLayout.LayoutParams mLayoutParams;

		private int mStartHeight;
		private int mFinishHeight;

		public MyScaler(float fromYScale, float toYScale, int duration, View view) { 
			super(1,1, fromYScale, toYScale); 
			setDuration(duration); 
			mView = view; 
			// The view's layout params must be RelativeLayout.LayoutParams or this cast throws;
			// the same params object is edited on every frame.
			mLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams(); 
			mStartHeight = mView.getHeight();
			mFinishHeight = AD_HEIGHT;
		} 


		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			if (interpolatedTime <= 1.0f) { 
				// With a start of 0 and a finish of 50, halfway (0.5) gives 0 + 50 * 0.5 = 25 px;
				// the int cast truncates any fraction.
				int newMargin = mStartHeight + (int) ((mFinishHeight-mStartHeight) * interpolatedTime);
				mLayoutParams.height = newMargin; 
				// The parent must lay out again for the new height to show.
				mView.getParent().requestLayout(); 
			}
		}
	}

	@Override
	public void reloadWebview(String content) {
		// The view is found again by id, so a reload works even if setupHeader never ran;
		// clearCache(false) clears only the in-memory cache, and the content is loaded as given,
		// without WebViewManager wrapping it.
		adView= (WebView) findViewById(R.id.ad_view);
		adView.clearCache(false);
		adView.loadDataWithBaseURL("file:///android_res/drawable/",
				content, "text/html", "UTF8", null);
	}
}
