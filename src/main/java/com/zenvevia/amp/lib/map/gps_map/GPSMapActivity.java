/*
 * Runs a map screen that plots locations and shows directions from the device's current position
 * to a destination stored for the map. Setup reads per-map extra properties from the main
 * database, always under lock/unlock. Directions come back asynchronously through directionsLoaded
 * and are cached in one Track per travel mode. Every location update clears those caches, and
 * reloads the current mode when an earlier request had no fix. canMarkMySpot must be read before
 * setupToolbar, which decides from it whether the spot buttons are shown. Overlays are added to
 * mapOverlays only if not already there.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.SliderMenu;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.map.gps_map.tile.TileAssetMapActivity;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.waypoint.WaypointsOverlay;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.uielements.RadioButtonCenter;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * Acts as the callback target both for finished directions requests and for location updates.
 */
public class GPSMapActivity extends AbstractGpsMapActivity implements DirectionsService.GetDirectionsTask.DirectionsLoadedDelegate, AmpLocationManager.AmpLocationListener {
	private final String TAG = "GPSMapActivity";
	public static final String MAP_PREFS = "GpsMapSettings";

	public static final int GUIDE = 200;
	public static final String IEP_CAN_MARK_MY_SPOT = "CanMarkMySpot";

    public static final int ACCURACY_THRESHOLD = 60;
	
	protected WaypointsOverlay waypointOverlay;
	/**
	 * Parsed from the map's CanMarkMySpot property; only the exact text "true", in any letter
	 * case, gives true.
	 */
	protected boolean canMarkMySpot;	//even if toolbar not displayed there may be a mark car button
	protected boolean fullScreen = false;
	private String destinationString;
	
	//store loaded directions per mode so redrawing is fast (1 = walking, 2 = biking, 3 = driving)
	private Track walkingDirections;
	private Track bikingDirections;
	private Track drivingDirections;
	/**
	 * Records which mode the pending or last shown directions belong to; directionsLoaded uses it
	 * to pick the cache slot.
	 */
	private int currentDirectionsMode;
	/**
	 * Set by noFix; while true, the next location update reloads the directions for
	 * currentDirectionsMode.
	 */
	private boolean waitingForFix;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses can call the two-argument form with a different layout.
		onCreate(savedInstanceState, R.layout.gps_map);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState, int layout) {
    	super.onCreate(savedInstanceState, layout);		
		// Must come before setupToolbar, because both the toolbar and no-toolbar branches read
		// canMarkMySpot.
		canMarkMySpot = getCanMarkMySpot();
		setupToolbar();
		// A missing TourId extra reads as 0, so the slider is built only for maps opened outside a
		// tour.
		if (this.getIntent().getIntExtra("TourId",0)==0) {
			setupSliderBar();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void mapLoaded() {		
		super.mapLoaded();
		if(getResources().getBoolean(R.bool.plot_all_locations)){
			plotLocations();
		}
				
		//load locations based on keyword filter
		String[] keywords = getKeywords();
		// A tour map ignores the keyword filter, so only the plot_all_locations setting can add
		// pins here.
		tourId = this.getIntent().getIntExtra("TourId",0);
		if(tourId != 0){
			keywords = null;
		}
		if(keywords != null && keywords.length > 0){
            // A first keyword of "*" (spaces allowed) plots every location of this map instead of
            // filtering.
            if(keywords[0].trim().equalsIgnoreCase("*")){
                plotLocations();
            }
            else{
                plotLocations(LocationInfoManager.getAllLocations(keywords));
            }
		}
	}
	/**
	 * Returns null when the FilterKeywords property is missing or blank. Otherwise it returns the
	 * comma-split parts, untrimmed, so "museum, food" gives "museum" and " food".
	 */
	private String [] getKeywords(){
		String[] keywords = null;
		
		DatabaseService svc = Factory.getMainDatabase();
		
		try{
			// unlock runs in finally, so the lock is released even if the property read throws.
			svc.lock();
			String keywordString = svc.getItemExtraProperty(mapID, "FilterKeywords");
			Log.d(TAG,"mapID:"+mapID);
			Log.d(TAG,"have keywords:"+keywordString);

			if(keywordString != null && keywordString.trim().length()>0){
				keywords = keywordString.split(",");
			}
		}
		finally{
			svc.unlock();
		}
		
		return keywords;
	}
	private boolean getCanMarkMySpot(){
		boolean canMarkMySpot;
		
		try{
			database.lock();
			String result = database.getItemExtraProperty(mapID, IEP_CAN_MARK_MY_SPOT);
			// Boolean.parseBoolean returns false for null or any text other than "true", so a
			// missing property disables the feature.
			canMarkMySpot = Boolean.parseBoolean(result);
		}
		finally{
			database.unlock();
		}
		return canMarkMySpot;
	}
	
	protected void setupToolbar() {
		boolean showToolbar = getResources().getBoolean(R.bool.show_toolbar);
				
		// With the toolbar hidden, only the separate parking button can still appear, and only
		// when canMarkMySpot is set.
		if(showToolbar){
			LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
			if (toolbar != null) {
				toolbar.setVisibility(View.VISIBLE);
				
				setupFriendFinderButton();
				setupMarkMySpotButton();
				setupMapModeToggle();
				Log.d(TAG,"setup directions");
				setupDirectionsButtons();
			}
		}
		else if(canMarkMySpot){
			//still want to allow mark my car functionality even if toolbar is not displayed
			setupCarMarker();
		}
	}
	
	protected void setupSliderBar() {
		View sliderImport = findViewById(R.id.slider_import);
		
		if (sliderImport != null) {
			SliderMenu menu = new SliderMenu(mapID, this);
			menu.launchTask();
		}
	}
	
	/**
	 * Hides the directions row when the map has no travelDestinationValue. Otherwise it shows the
	 * row, wires the mode buttons and, unless opened for walking directions, starts loading the
	 * stored mode.
	 */
	private void setupDirectionsButtons(){
		destinationString = null;
		String travelMode;
		
		DatabaseService database = Factory.getMainDatabase();		
		try{
			database.lock();
			destinationString = database.getItemExtraProperty(mapID, "travelDestinationValue");
			// "driving" is given as the fallback; setupDirections also treats any unrecognised
			// mode as driving.
			travelMode = database.getItemExtraProperty(mapID, "travelMode", "driving");
			Log.d(TAG,"destinationString:"+destinationString);
		}
		finally{
			database.unlock();
		}		
		LinearLayout directionsLayout = (LinearLayout) findViewById(R.id.directions_buttons);
		if(destinationString == null || destinationString.trim().length()==0){
			directionsLayout.setVisibility(View.GONE);
		}
		else{
			directionsLayout.setVisibility(View.VISIBLE);

			// A map opened for walking directions to a landmark shows those (mapLoaded), not its own.
			if(!getIntent().getBooleanExtra("WalkingDirections", false)){
				setupDirections(destinationString, travelMode);
			}
			
			setupWalkingButton();
			setupDrivingButton();
			setupBikingButton();
			setupDirectionsTypeToggle();
		}
	}
	/**
	 * Matches the mode without regard to case, so "Walking" selects walking. Any other value
	 * selects driving and its button. It then requests directions from the last known fix, or
	 * stops after noFix if there is none.
	 */
	private void setupDirections(String destination, String travelMode){		
		//check if travel mode is specified, if not default to driving
		if(travelMode.equalsIgnoreCase("walking")){
			currentDirectionsMode = DirectionsService.WALKING;
			RadioButtonCenter walkingButton = (RadioButtonCenter) findViewById(R.id.walk_dir_tool_button);
			walkingButton.setSelected(true);
		}
		else if(travelMode.equalsIgnoreCase("biking")){
			currentDirectionsMode = DirectionsService.BIKING;
			RadioButtonCenter bikingButton = (RadioButtonCenter) findViewById(R.id.bike_dir_tool_button);
			bikingButton.setSelected(true);
		}
		else {
			currentDirectionsMode = DirectionsService.DRIVING;
			RadioButtonCenter drivingButton = (RadioButtonCenter) findViewById(R.id.drive_dir_tool_button);
			drivingButton.setSelected(true);
		}
		//retrieve current location
		Location loc = Factory.getLocationManager().getLastLocation(myLocationOverlay);
		if(noFix(loc)){
			return;
		}
		// The fix is narrowed to float latitude and longitude for AmpLocation.
		AmpLocation ampLoc = new AmpLocation("Current Location", (float) loc.getLatitude(),(float) loc.getLongitude(), 0);
		
		//get directions for destination
		DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(this, ampLoc, destination);
		// Runs asynchronously; the result arrives in directionsLoaded.
		task.execute(currentDirectionsMode);
	}

	/**
	 * Directions start at the current fix. Without one this shows the no-fix message, and
	 * onLocationChanged loads the current mode's directions once the first fix comes.
	 */
	private boolean noFix(Location loc){
		waitingForFix = loc == null;
		if(waitingForFix){
			Toast.makeText(this, getString(R.string.gps_no_fix), Toast.LENGTH_SHORT).show();
		}
		return waitingForFix;
	}
	
	private void setupDirectionsTypeToggle(){
		RadioGroup dirGroup = (RadioGroup) findViewById(R.id.directions_buttons);
		// Any checked id other than walking or biking, including the -1 a cleared group reports,
		// shows driving directions.
		dirGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.walk_dir_tool_button){
					showWalkingDirections();
				}
				else if(checkedId == R.id.bike_dir_tool_button){
					showBikingDirections();
				}
				else{
					showDrivingDirections();
				}
			}
		});
	}
	
	/**
	 * Shows the track, then files it under whichever mode is current when the callback runs, so
	 * later switches back to that mode redraw from the cache without a new request.
	 */
	public void directionsLoaded(Track directions) {			
		handleDirectionsUI(directions, destinationString, currentDirectionsMode);
		if(currentDirectionsMode == DirectionsService.WALKING){
			walkingDirections = directions;
		}
		else if(currentDirectionsMode == DirectionsService.BIKING){
			bikingDirections = directions;
		}
		else{
			drivingDirections = directions;
		}
	}

	private void setupWalkingButton() {
		Button walkButton = (Button) findViewById(R.id.walk_dir_tool_button);
		
		walkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWalkingDirections();
			}
		});
	}

	/**
	 * Makes walking current before any early return, so a later first fix reloads walking. The
	 * cached track is drawn directly; otherwise a fresh request is started from the last known
	 * location.
	 */
	private void showWalkingDirections() {
		currentDirectionsMode = DirectionsService.WALKING;
		if(walkingDirections == null){
			//retrieve current location
			Location loc = Factory.getLocationManager().getLastLocation(myLocationOverlay);
			if(noFix(loc)){
				return;
			}
			AmpLocation ampLoc = new AmpLocation("Current Location", (float) loc.getLatitude(),(float) loc.getLongitude(), 0);

			DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(this, ampLoc, destinationString);
			task.execute(DirectionsService.WALKING);	
		}
		else{
			handleDirectionsUI(walkingDirections, destinationString, DirectionsService.WALKING);
		}
	}

	private void setupDrivingButton() {
		Button driveButton = (Button) findViewById(R.id.drive_dir_tool_button);
		
		driveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDrivingDirections();
			}
		});
	}

	/**
	 * Same flow as walking: sets the mode first, reuses the cached track if present, else requests
	 * driving directions from the current fix.
	 */
	private void showDrivingDirections() {
		currentDirectionsMode = DirectionsService.DRIVING;
		if(drivingDirections == null){
			//retrieve current location
			Location loc = Factory.getLocationManager().getLastLocation(myLocationOverlay);
			if(noFix(loc)){
				return;
			}
			AmpLocation ampLoc = new AmpLocation("Current Location", (float) loc.getLatitude(),(float) loc.getLongitude(), 0);

			DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(this, ampLoc, destinationString);
			task.execute(DirectionsService.DRIVING);	
		}
		else{
			handleDirectionsUI(drivingDirections, destinationString, DirectionsService.DRIVING);
		}
	}

	private void setupBikingButton() {
		Button bikeButton = (Button) findViewById(R.id.bike_dir_tool_button);
		
		bikeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Same flow as walking for the biking mode; this is reached through the radio group listener.
	 */
	private void showBikingDirections() {
		currentDirectionsMode = DirectionsService.BIKING;
		if(bikingDirections == null){
			//retrieve current location
			Location loc = Factory.getLocationManager().getLastLocation(myLocationOverlay);
			if(noFix(loc)){
				return;
			}
			AmpLocation ampLoc = new AmpLocation("Current Location", (float) loc.getLatitude(),(float) loc.getLongitude(), 0);

			DirectionsService.GetDirectionsTask task = new DirectionsService.GetDirectionsTask(this, ampLoc, destinationString);
			task.execute(DirectionsService.BIKING);	
		}
		else{
			handleDirectionsUI(bikingDirections, destinationString, DirectionsService.BIKING);
		}
	}

	private void showDirectionsLoader(){
		ProgressDialog.show(this, "", "Loading Directions...", true);
	}
		
	private void setupFriendFinderButton(){ 
		final Item item = FriendFinderManager.getItemForFriendFinder();
		ImageButton ffButton = (ImageButton)findViewById(R.id.friend_finder_button);
		
		boolean showButton = getResources().getBoolean(R.bool.show_ff_button);
		// A layout without the button, or the show_ff_button setting off, leaves the button as the
		// layout defines it.
		if(ffButton == null || !showButton){
			// not in Toolbar layout
			return;
		}
		else if(item.getId() == 0) {
			// no FF Item defined for this client
			ffButton.setVisibility(View.GONE);
		}
		else {			
			ffButton.setVisibility(View.VISIBLE);
			ffButton.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					handleFriendFinderButton(item);
				}
			});
		}
	}
	
	private void setupMarkMySpotButton(){ 
		final ImageButton mySpotButton = (ImageButton)findViewById(R.id.my_spot_tool_button);
		
		// Toolbar path: the parking button is configured right away when the spot can be marked.
		if(!canMarkMySpot) {
			mySpotButton.setVisibility(View.GONE);
		}
		else {
			mySpotButton.setVisibility(View.VISIBLE);
			
			Log.d(TAG,"setupMarkMySpotButton");
			setupParkingButton(mySpotButton);

		}
	}
	
	/**
	 * No-toolbar path: setupParkingButton runs only when the separate parking button is clicked,
	 * not during setup.
	 */
	private void setupCarMarker(){
		Log.d(TAG,"setup carmarker");
		final ImageButton mmsButton = (ImageButton) findViewById(R.id.mms_parking);
		if(mmsButton != null){
			mmsButton.setVisibility(View.VISIBLE);
			
			mmsButton.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					setupParkingButton(mmsButton);
				}
			});

		}
		else{
			Log.e(TAG,"MMS Button not found in map layout");
		}
	}
	
	private void setupMapModeToggle(){ 
		RadioGroup toggleGroup = (RadioGroup) findViewById(R.id.gps_mapmode_group);
		
		// Tile-asset maps have no satellite imagery to switch to. INVISIBLE hides the toggle but
		// keeps its space in the layout.
		if (this instanceof TileAssetMapActivity) {
			toggleGroup.setVisibility(View.INVISIBLE);
		} else {
			// The initial check is set before the listener is attached, so it does not call
			// mapView.setSatellite during setup.
			if (getSatelliteModeIsDefault()) {
				toggleGroup.check(R.id.sat_view_tool_button);													
			} 
			else {
				toggleGroup.check(R.id.street_view_tool_button);
			}
			
			toggleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId == R.id.sat_view_tool_button){
						mapView.setSatellite(true);
						Log.d(TAG,"checked satellite");
					}
					else{
						mapView.setSatellite(false);
						Log.d(TAG,"checked street");
					}
				}
			});
		}
	}
	
	private void setupSatelliteButton(){ 
		Button satButton = (Button) findViewById(R.id.sat_view_tool_button);

		// The null check lets layouts without this button skip the wiring.
		if (satButton != null) {	
			satButton.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					mapView.setSatellite(true);
				}
			});		
		}
	}
	
	private void setupStreetButton(){
		Button streetButton = (Button) findViewById(R.id.street_view_tool_button);
		
		if (streetButton != null) {
			streetButton.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					mapView.setSatellite(false);
					}
			});
		}
	}
	
	public void hideStatusBar(){
		// hiding of statusbar
	    WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    // ORs the fullscreen bit into the window flags and leaves the other flags as they were.
	    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getWindow().setAttributes(attrs);
	    if (mainFrame != null) {
	    	mainFrame.setPadding(0, 0, 0, 0);
	    }
	}
	
	public void showStatusBar() {
		// showing of statusbar
	    WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    // Clears only the fullscreen bit. Both this and hideStatusBar reset mainFrame's padding to
	    // zero.
	    attrs.flags &=~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getWindow().setAttributes(attrs);
	    if (mainFrame != null) {
	    	mainFrame.setPadding(0, 0, 0, 0);
	    }
	}
	
	public void handleFriendFinderButton(Item item) {
		// An id of 0 means no friend finder item exists, so nothing is launched.
		if(item.getId() != 0) {
			Intent intent = Factory.getNavigationManager().getIntentForItem(this, item); 
			intent.putExtra("mapId", mapID);	//pass the map id on to the friend finder
			startActivity(intent);
		}		
	}
		
	public WaypointsOverlay getWaypointOverlay() {
		return waypointOverlay;
	}

    /**
     * Every fix makes all cached tracks stale, since they start from the old position. If a
     * request was blocked for lack of a fix, the current mode is reloaded now, and noFix clears
     * waitingForFix once the new fix is seen.
     */
    public void onLocationChanged(Location l){
        super.onLocationChanged(l);
        bikingDirections = null;
        walkingDirections = null;
        drivingDirections = null;
        if(waitingForFix){
            if(currentDirectionsMode == DirectionsService.WALKING){
                showWalkingDirections();
            }
            else if(currentDirectionsMode == DirectionsService.BIKING){
                showBikingDirections();
            }
            else{
                showDrivingDirections();
            }
        }
    }
	
	//re-gets and plots all locations with this map ID
	private void plotLocations(){
		List<AmpLocation> locations = LocationInfoManager.getLocationsForMap(mapID);
		plotLocations(locations);
	}
	
	private void plotLocations(List<AmpLocation> locations){
		Log.d(TAG,"have "+locations.size()+ " locations");
		
        // A null overlay makes plotLocations build a fresh one; the locationsOverlay field (tour and
        // landmark pins) is left as it is. The previous overlay is not removed from mapOverlays.
		plotLocations(locations, null);
	}
	
	/**
	 * With a null overlay a new one is built with LOCATION_DRAWABLE. A given overlay gets the
	 * locations added to it and is registered only once, even when passed again.
	 */
	public void plotLocations(List<AmpLocation> locations, LocationsOverlay overlay){
		if(overlay == null){
			overlay = new LocationsOverlay(getResources().getDrawable(LOCATION_DRAWABLE), this);	
		}
			
		overlay.addLocations(locations);
				
		if(!mapOverlays.contains(overlay)){
			mapOverlays.add(overlay);
		}
	}

	/**
	 * Adds without invalidating the map view, unlike removeOverlay.
	 */
	public void addOverlay(Overlay overlay) {
		if(!mapOverlays.contains(overlay)){
			mapOverlays.add(overlay);
		}
	}

	public void removeOverlay(Overlay overlay) {
		mapOverlays.remove(overlay);
		// Invalidate forces a redraw so the removed overlay disappears at once.
		mapView.invalidate();
	}
}
