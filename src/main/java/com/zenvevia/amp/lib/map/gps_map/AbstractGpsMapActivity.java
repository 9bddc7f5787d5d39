/*
 * Runs an Android map screen that shows the user's position, friends' positions, a saved parking
 * spot, and one of three modes: near-me results, a single landmark with optional walking
 * directions, or a step-by-step tour. onCreate picks the layout and calls setupMap, which builds
 * the my-location overlay and centers and zooms the map from intent extras or the last known fix.
 * onResume restarts location updates, rebuilds the friends overlay and starts its timer. When
 * GPSMapView reports it has loaded, mapLoaded chooses the mode. All overlays go into the map's own
 * overlay list; locationsOverlay is reused by landmark, tour and directions pins, and tour
 * position lives in TourService.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.ConnectionModeService;
import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.AmpMapView;
import com.zenvevia.amp.lib.map.MyPoint;
import com.zenvevia.amp.lib.map.gps_map.friend.FriendsOverlay;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.uielements.SegmentedControlButton;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own location listener (onLocationChanged), directions delegate (finishedLoading) and
 * map-loaded delegate (mapLoaded), so callbacks from those services land on this activity.
 */
public class AbstractGpsMapActivity extends AMPGpsMapActivity implements
		AmpLocationManager.AmpLocationListener, DirectionsService.DirectionsDelegate,
		GPSMapView.OnMapLoadedDelegate {

	protected final String TAG = "AbstractGpsMapActivity";

	/**
	 * Stays 0 until onCreate stores it; the one-argument onCreate passes -1, and only a positive
	 * value replaces the default layout for non-tour maps.
	 */
	private int layoutId = 0;

	/*
	 * MENU
	 */

	private final int SEARCH = Menu.FIRST;
	/**
	 * Menu item ids shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected.
	 */
	private final int NEAR_ME = Menu.FIRST + 1;
	private final int GPS = Menu.FIRST + 2;
	DatabaseService database;
	boolean searchable;
	private boolean isLocationAware;
	public AmpMapView mapViews;
	/**
	 * Holds the last location read for the menu or search: x is latitude and y is longitude, sent
	 * on as nearMeLat and nearMeLon.
	 */
	MyPoint currLocUgs;

	/*
	 * Map Constants
	 */
	private int MAX_LATITUDE = 90;
	/**
	 * The extremes are assigned the wrong way round in setupTour on purpose, with min set to 90
	 * and max to -90, so the first tour item always replaces both bounds.
	 */
	private int MIN_LATITUDE = -90;
	private int MAX_LONGITUDE = 180;
	private int MIN_LONGITUDE = -180;

	/* location finding stuff */
	private boolean mySpotMarked;
	private boolean showMySpot;
	private boolean haveValidLocation;
	private ConnectionModeService connectionService;

	/**
	 * TOUR VARIABLES
	 */
	protected int tourId;
	private boolean hasTour;
	/**
	 * isTour is set when the intent carries either a TourId or the CustomTour flag; the walking
	 * toggle reads it to keep the duration text hidden on tours.
	 */
	protected boolean isCustomTour;
	private boolean isTour;
	private boolean tourStarted;
	/**
	 * haveAllDirections and waitingToStart connect handleStartButton and finishedLoading:
	 * whichever of the two runs second is the one that calls startTour.
	 */
	private boolean haveAllDirections;
	protected ProgressDialog loadingDirDialog;
	private boolean waitingToStart;
	private String[] tourColors;
	/**
	 * Holds a DirectionsService mode constant, or -1 when the tour setting is not recognised; -1
	 * hides the directions toggle and the duration line.
	 */
	private int directionType;

	/**
	 * NEAR ME VARIABLES
	 */
	private boolean haveNearMe;
	protected boolean showNearMe;
	/**
	 * Read from the intent in setupMap, with 0 as the default, and exposed only through
	 * getNearMeRadius.
	 */
	private int nearMeRadius;

	/*
	 * protected AMP stuff
	 * 
	 * ALSO NOTE: locations overlay may have multiple, so this will be used for
	 * temporary things (like showing pin for item & marking tour locs)
	 */
	protected GPSMapView mapView;
	/**
	 * Replaced on every resume by drawAllFriends and read on the UI thread by the timer task's
	 * Runnable.
	 */
	private volatile FriendsOverlay friendsOverlay;
	/**
	 * A fresh Timer is created on each resume; onPause cancels it, and so does the task once no
	 * friends remain.
	 */
	private Timer friendUpdateTimer;
	protected MapController mapController;
	protected volatile LocationsOverlay locationsOverlay;
	protected volatile List<Overlay> mapOverlays;
	protected volatile DirectionsOverlay directionsOverlay;
	protected LocationsOverlay mySpotOverlay;

	/**
	 * Created in setupMyLocation during onCreate; onResume and onPause call it without a null
	 * check, so setupMap must have run first.
	 */
	protected volatile FixedMyLocationOverlay myLocationOverlay;
	protected AmpLocationManager lm;

	protected SharedPreferences settings;

	/**
	 * Bounding box in microdegrees, filled by getMapCenter from intent extras; setCenter zooms to
	 * its span and setupPanBounds limits panning to it.
	 */
	protected GeoPoint corner1;
	protected GeoPoint corner2;
	protected int mapID;
	protected int landmarkId;
	protected boolean showWalkingDirections;
	/**
	 * Set when getMapCenter finds no usable position; the next onLocationChanged recenters on the
	 * fix and clears it.
	 */
	protected boolean waitForLocationUpdate;
	/**
	 * Loaded from resources only if both are still 0 when setupMap runs, so nonzero values that
	 * are already set are kept.
	 */
	protected int minZoom;
	protected int maxZoom;
	protected ViewGroup mainFrame;
	/**
	 * True while the text directions list is showing; it stops pin marking and keeps the duration
	 * text hidden.
	 */
	boolean viewingTextDirections;

	String futTAG = "friendLocationUpdater";

	public static final String SATELLITE_MODE_SETTING = "InitialMapSelection";
	/**
	 * Both the hybrid and the satellite setting values turn satellite imagery on; standard, and
	 * any other value, leave it off.
	 */
	public static final String MAP_MODE_HYBRID = "hybrid";
	public static final String MAP_MODE_STANDARD = "standard";
	public static final String MAP_MODE_SATELLITE = "satellite";
	private boolean mSatelliteModeIsDefault = false;
	
	/**
	 * Name of the private preferences file that holds the parking spot coordinates.
	 */
	private final String MAP_SETTINGS = "MapSettings";
	public static final int NEAR_ME_DRAWABLE = R.drawable.gps_near_statepark_icon;
	public static final int LOCATION_DRAWABLE = R.drawable.gps_location_pin;

	/**
	 * Runs on the Timer's background thread, which makes the server calls. The overlay is changed
	 * and redrawn on the UI thread, where the map draws it, and the timer is cancelled there once
	 * no friends remain, until the next onResume starts a new one.
	 */
	private class FriendLocationUpdaterTask extends TimerTask {
		@Override
		public void run() {
			Log.d(futTAG, ")) FriendLocationUpdaterTask!");

			Log.d(futTAG, ") deleting old friends");
			// This call runs on the timer thread, before the UI thread rebuilds the overlay from
			// the current friend list.
			FriendFinderManager.deleteDeadFriends(AbstractGpsMapActivity.this);

			Log.d(futTAG, ") telling mapView to redraw");
			runOnUiThread(new Runnable() {
				public void run() {
					Log.d(futTAG, ") getting current friends");
					Log.d(TAG, "Current Friend Count: " + friendsOverlay.size());
					// The overlay is emptied and then refilled, so friends that have since been
					// removed do not stay on the map.
					friendsOverlay.deleteAllFriends();
					friendsOverlay.repopulateFriends();

					Log.d(futTAG, ") comtemplating suicide");
					if (friendsOverlay.size() == 0){
					    Log.d(TAG, "cancelling friendUpdateTimer!");
					    friendUpdateTimer.cancel();
					}

					Log.d(TAG, "friendFinder invalidate");
					mapView.invalidate();
				}
			});

			Log.d(futTAG, ")) finished FriendLocationUpdaterTask");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes -1 as the layout, which makes setupMap use the default layout unless this is a
		// tour.
		onCreate(savedInstanceState, -1);
		database = Factory.getMainDatabase();
	}

	/*
	 * onCreate
	 */
	public void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);
		// The preferences are opened here so that setupParkingButton and setSpot can read and
		// write the saved spot.
		settings = getSharedPreferences(MAP_SETTINGS, Context.MODE_PRIVATE);
		this.layoutId = layoutId;

		connectionService = Factory.getConnectionMode();
		tourColors = getTourColors();
		setupMap();
		database = Factory.getMainDatabase();
	}

	private void setupMap() {
		// only get it if you don't have it
		if (lm == null) {
			lm = Factory.getLocationManager();
		}
		// Registers for location updates; onResume registers again and onPause(true) removes the
		// registration.
		lm.requestLocationUpdates(this, true, false);

		viewingTextDirections = false;
		tourId = getIntent().getIntExtra("TourId", 0);
		Log.d(TAG, "intent extra tourid: " + tourId);

		isCustomTour = getIntent().getBooleanExtra("CustomTour", false);

		// Either a nonzero TourId or the CustomTour flag marks this screen as a tour.
		if (isCustomTour || tourId != 0) {
			isTour = true;
		}

		// Tours always use the tour layout and ignore a custom layoutId; other screens use
		// layoutId when it is positive, or the default layout otherwise.
		if (tourId == 0 && !isCustomTour) {
			if (layoutId > 0) {
				Log.d(TAG, "reached else if; layoutId: " + layoutId);
				setContentView(layoutId);
			} else {
				setContentView(R.layout.abstract_gps_map);
			}
		} else {
			Log.d(TAG, "Custom Tour if statement reached: layout = gps_tour_map");
			setContentView(R.layout.gps_tour_map);
		}

		SponsorService.cancelSponsorBar();
		// SponsorService.cancelSponsorBar is called before main_frame is looked up.
		mainFrame = (ViewGroup) findViewById(R.id.main_frame);
		mapID = getIntent().getIntExtra("Id", 0);
		Log.d(TAG, "Map id is " + mapID);

		// The layout must contain a GPSMapView with id mapview; registering the delegate is what
		// makes mapLoaded fire later.
		mapView = (GPSMapView) findViewById(R.id.mapview);
		mapView.setLoadedDelegate(this);

		mapView.setBuiltInZoomControls(true);

		mapView.setHideableView((LinearLayout) findViewById(R.id.info));

		mSatelliteModeIsDefault = getSatelliteModeSetting(mapID);
		mapView.setSatellite(mSatelliteModeIsDefault);
		// The coordinate and elevation labels are hidden unless this is the GPSMapActivity
		// subclass.
		if (!(this instanceof GPSMapActivity)) {
			((LinearLayout) findViewById(R.id.labels_layout))
					.setVisibility(View.GONE);
		}

		// mapOverlays is the map's own list, so every later add or remove changes what is drawn.
		// Clearing it drops overlays left from an earlier setup.
		mapOverlays = mapView.getOverlays();
		mapOverlays.clear();

		mapController = mapView.getController();

		// Must come before getMapCenter, whose fallback branch reads myLocationOverlay.
		setupMyLocation();

		// setup map
		GeoPoint center = getMapCenter();
		setCenter(center);
		Log.d(TAG,
				"centering map:" + center.getLatitudeE6() + ","
						+ center.getLongitudeE6());

		if ((minZoom == 0) && (maxZoom == 0)) {
			minZoom = getResources().getInteger(R.integer.minZoom);
			maxZoom = getResources().getInteger(R.integer.maxZoom);
			Log.d(TAG, "resetting minZoom:" + minZoom + " maxZoom:" + maxZoom);
		}

		tourStarted = false;

		// Near-me mode and its radius come only from intent extras; mapLoaded decides whether
		// near-me is actually shown.
		showNearMe = getIntent().getBooleanExtra("showNearMe", false);
		nearMeRadius = getIntent().getIntExtra("nearMeRadius", 0);
	}

	@Override
	public void onResume() {
		super.onResume();

		// only get it if you don't have it
		if (lm == null) {
			lm = Factory.getLocationManager();
		}
		lm.requestLocationUpdates(this, true, false);

		// LandmarkId is read on every resume, so mapLoaded sees the value from the current intent.
		landmarkId = getIntent().getIntExtra("LandmarkId", 0);
		Log.d(TAG, "landmarkId:" + landmarkId);

		// Turned back on here because onPause always turns it off.
		myLocationOverlay.enableMyLocation();

		// setup Friends
		drawAllFriends();
		startPeriodicFriendLocationUpdates();

		// Reads corner1 and corner2, so when panning past the bounds is not allowed they must
		// already have been set by getMapCenter.
		setupPanBounds();
		showWalkingDirections = getIntent().getBooleanExtra(
				"WalkingDirections", false);

		mapView.invalidate();
	}

	/**
	 * Called by GPSMapView once the map has loaded; the locations overlay is cleared first so pins
	 * from an earlier load are not duplicated.
	 */
	public void mapLoaded() {

		// clear locations overlay if it exists (things like near me, landmarks)
		if (locationsOverlay != null) {
			Log.d(TAG, "clearing locations overlay");
			locationsOverlay.clearOverlays();
		}

		// You can either show something when at near me, or a specific
		// landmark.. not both
		if (landmarkId == 0 && showNearMe) {
			Log.d(TAG, "SHOW NEAR ME");
			setupNearMe();
		} else if (landmarkId != 0) {
			setupLandmark();
			if (showWalkingDirections) {
				setupWalkingDirections(landmarkId);
			}
		}
		
		if (tourId == 0 && !isCustomTour) {
			Log.d(TAG, "don't show near me/directions/tour");
		} else {
			Log.d(TAG, "Setting up tour. is it started?" + tourStarted);
			// tourStarted tells a fresh tour, which needs full setup, apart from a reload during a
			// running tour, which only redraws the current leg.
			if (!tourStarted) {
				setupTour();
			} else {
				drawCurrentTourPins();
			}
		}

		// The markCenter extra drops a pin at the map center after the other overlays have been
		// set up.
		if (getIntent().getBooleanExtra("markCenter", false)) {
			markCenter();
		}
		mapView.invalidate();
	}

	/**
	 * When the allowPanPastBounds resource is false, panning is held inside the corner box;
	 * restrictToBounds takes the two longitudes first, then the two latitudes, all in
	 * microdegrees.
	 */
	public void setupPanBounds() {
		boolean allowPan = getResources().getBoolean(R.bool.allowPanPastBounds);
		if (allowPan == false) {
			Log.d(TAG, "setup bounds restriction");

			Log.d(TAG,
					"corner1:" + corner1.getLatitudeE6() + ","
							+ corner1.getLongitudeE6());
			Log.d(TAG,
					"corner2:" + corner2.getLatitudeE6() + ","
							+ corner2.getLongitudeE6());

			mapView.restrictToBounds(corner1.getLongitudeE6(),
					corner2.getLongitudeE6(), corner1.getLatitudeE6(),
					corner2.getLatitudeE6());
		}
	}

	public boolean getSatelliteModeIsDefault() {
		return mSatelliteModeIsDefault;
	}

	protected void setupMyLocation() {
		// Added first to the newly cleared list, so it sits below the overlays added after it.
		myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
		myLocationOverlay.setLocationListener(this);
		mapOverlays.add(myLocationOverlay);

		myLocationOverlay.enableMyLocation();
	}

	/**
	 * Tries sources in order: the overlay's current point, converted from microdegrees (38897700
	 * becomes 38.8977); the overlay's last fix; the GPS last known location, then the network one.
	 * With nothing available it returns an empty Location at 0,0.
	 */
	protected Location getMyLocation() {
		Location location;
		if ((myLocationOverlay != null)
				&& (myLocationOverlay.getMyLocation() != null)) {
			final GeoPoint gp = myLocationOverlay.getMyLocation();
			location = new Location("none");
			location.setLatitude((double) gp.getLatitudeE6() / 1E6);
			location.setLongitude((double) gp.getLongitudeE6() / 1E6);

		} else if (myLocationOverlay.getLastFix() != null) {
			location = myLocationOverlay.getLastFix();
		} else if ((lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null)
				&& (lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null)) {
			location = new Location("none");
		} else { // grab the last known location (probably yucky)

			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}
		return location;
	}

	/**
	 * Picks the center from one of three sources. The first is centerLat/centerLon extras plus
	 * ranges. The second is minLat/maxLat corner extras. The third is a location fix. Only the
	 * first two set corner1 and corner2. A value of exactly 0 counts as missing, so a center on
	 * the equator or prime meridian is not used.
	 */
	protected GeoPoint getMapCenter() {
		GeoPoint point = null;

		// corner intent extras
		double corner1Lat = getIntent().getDoubleExtra("minLat", 0);
		double corner1Lon = getIntent().getDoubleExtra("minLon", 0);
		double corner2Lat = getIntent().getDoubleExtra("maxLat", 0);
		double corner2Lon = getIntent().getDoubleExtra("maxLon", 0);

		// center intent extras
		double centerLatDouble = getIntent().getDoubleExtra("centerLat", 0.0);
		double centerLonDouble = getIntent().getDoubleExtra("centerLon", 0.0);

		if ((centerLatDouble != 0) && (centerLonDouble != 0)) {

			int centerLat = (int) (centerLatDouble * 1000000);
			int centerLon = (int) (centerLonDouble * 1000000);

			// take center and range and divide into corner1 and two
			double latRange = getIntent().getDoubleExtra("latitudeRange", 0.0);
			double lonRange = getIntent().getDoubleExtra("longitudeRange", 0.0);

			// Splits each range evenly around the center: centerLat 38.89 with latitudeRange 0.02
			// gives corners 38.88 and 38.90, stored as 38880000 and 38900000.
			corner1Lat = centerLatDouble - (latRange / 2);
			corner1Lon = centerLonDouble - (lonRange / 2);
			corner2Lat = centerLatDouble + (latRange / 2);
			corner2Lon = centerLonDouble + (lonRange / 2);

			corner1 = new GeoPoint((int) (corner1Lat * 1000000),
					(int) (corner1Lon * 1000000));
			corner2 = new GeoPoint((int) (corner2Lat * 1000000),
					(int) (corner2Lon * 1000000));

			point = new GeoPoint(centerLat, centerLon);
		} else if ((corner1Lat != 0) && (corner2Lat != 0)) {
			corner1 = new GeoPoint((int) (corner1Lat * 1000000),
					(int) (corner1Lon * 1000000));
			corner2 = new GeoPoint((int) (corner2Lat * 1000000),
					(int) (corner2Lon * 1000000));

			// Midpoint in integer microdegrees: corners 38880000 and 38900000 give 38890000.
			int centerLat = (corner1.getLatitudeE6() + corner2.getLatitudeE6()) / 2;
			int centerLon = (corner1.getLongitudeE6() + corner2.getLongitudeE6()) / 2;
			Log.d(TAG, "Setting center:" + centerLat + "," + centerLon);
			point = new GeoPoint(centerLat, centerLon);
		} else if ((lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null)
				&& (lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null)) {
			// fall back to the location overlay
			if ((myLocationOverlay != null)
					&& (myLocationOverlay.getMyLocation() != null)) {
				point = myLocationOverlay.getMyLocation();
			} else if (myLocationOverlay.getLastFix() != null) {
				int latitude = (int) (myLocationOverlay.getLastFix()
						.getLatitude() * 1000000);
				int longitude = (int) (myLocationOverlay.getLastFix()
						.getLongitude() * 1000000);
				Log.d(TAG, "Setting center:" + latitude + "," + longitude);
				point = new GeoPoint(latitude, longitude);
			} else {
				// Wait until we get a location update...
				waitForLocationUpdate = true;
				Log.e("AbstractGpsMapActivity",
						"No value set for center. Centering on 0,0");
				point = new GeoPoint(0, 0);
			}
		} else { // grab the last known location (probably yucky)
			Location loc;
			Log.d(TAG, "using location manager loc");
			loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null) {
				loc = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			int centerLat;
			int centerLon;

			if (loc != null) {
				centerLat = (int) (loc.getLatitude() * 1E6);
				centerLon = (int) (loc.getLongitude() * 1E6);
			} else {
				Log.d(TAG, "loc is null??!!");
				centerLat = 0;
				centerLon = 0;
			}

			point = new GeoPoint(centerLat, centerLon);
		}

		return point;
	}

	/**
	 * Called after a user has panned the map. Meant to be overridden by
	 * subclasses.
	 */
	public void mapPanned() {

	}

	/**
	 * Centers first, then panToBounds, then zooms. With a corner box the zoom fits its span; with
	 * the spanFillsScreen resource the level is then forced to minZoom + 1. Without a box the span
	 * is 1000000 microdegrees, which is one degree each way.
	 */
	public void setCenter(GeoPoint center) {
		mapController.setCenter(center);

		mapView.panToBounds();

		if ((corner1 != null) && (corner2 != null)) {

			int latspan = Math.abs(corner1.getLatitudeE6()
					- corner2.getLatitudeE6());
			int lonspan = Math.abs(corner1.getLongitudeE6()
					- corner2.getLongitudeE6());
			mapController.zoomToSpan(latspan, lonspan);

			boolean zoomIn = getResources()
					.getBoolean(R.bool.spanFillsScreen);
			if (zoomIn) {
				mapView.setNewZoomLevel(minZoom + 1);
			}
		} else {// no bounding box, use a default span
			mapController.zoomToSpan(1000000, 1000000);
		}
	}

	/**
	 * Signs become hemisphere letters and are dropped from the numbers, so longitude -77.0365
	 * shows as "77.0365° W". Altitude is converted to feet with two decimals. Either label view
	 * may be missing from the layout and is then skipped.
	 */
	public void updateLocationLabels(Location location) {
		String latDirection;
		if (location.getLatitude() >= 0) {
			latDirection = "N";
		} else {
			latDirection = "S"; // negative latitude is in the southern hemisphere
		}

		String s;
		if (location.getLongitude() >= 0) {
			s = "E";
		} else {
			s = "W"; // negative longitude is in the western hemisphere
		}

		DecimalFormat df = new DecimalFormat("#.######");
		String latitudeString = df.format(Math.abs(location.getLatitude())) + "\u00b0 "
				+ latDirection;
		String longitudeString = df.format(Math.abs(location.getLongitude())) + "\u00b0 " + s;

		DecimalFormat df1 = new DecimalFormat("#.##");
		String elevationLabel = df1.format(DistanceConverter.toFeet(location
				.getAltitude())) + " ft";

		TextView latLongView = (TextView) findViewById(R.id.location_label);
		TextView elevView = (TextView) findViewById(R.id.elevation_label);

		if (latLongView != null) {
			latLongView.setText(latitudeString + "   " + longitudeString);
		}

		if (elevView != null) {
			elevView.setText(elevationLabel);
		}
	}

	@Override
	public void onPause() {
		onPause(true);
	}

	/**
	 * Subclasses can pass false to keep receiving location updates while paused. The my-location
	 * overlay and the friend timer are stopped in both cases, and onResume restarts them.
	 */
	public void onPause(boolean stopUpdates) {
		super.onPause();
		myLocationOverlay.disableMyLocation();

		// cancel friend location updates
		if (friendUpdateTimer != null)
			friendUpdateTimer.cancel();
		
		if (stopUpdates) {
			lm.removeUpdates(this);
		}
	}

	/*
	 * --------------------------------------- AmpLocationListener
	 * Implementations ---------------------------------------
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (waitForLocationUpdate) {
			setCenter(new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6)));
			mapController.zoomToSpan(1000000, 1000000);
			waitForLocationUpdate = false;
		}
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

	public boolean isWalkingDirections() {
		return showWalkingDirections;
	}

	/*
	 * Accessors
	 */

	public int getMapID() {
		return mapID;
	}

	public GPSMapView getMapView() {
		return mapView;
	}

	public void setMapID(int mapID) {
		this.mapID = mapID;
	}

	/**
	 * Called when tour directions finish loading. If the user already pressed start, the progress
	 * dialog is dismissed and the tour starts; otherwise the flag makes the next press start it at
	 * once.
	 */
	public void finishedLoading() {
		haveAllDirections = true;
		if (waitingToStart) {
			if (loadingDirDialog != null)
				loadingDirDialog.dismiss();
			startTour();
		}
	}

	/* MY SPOT THINGS */

	private void showMySpotAlert(final GeoPoint point) {
		final CharSequence[] items = { getString(R.string.cancel_my_spot_alert),
				getString(R.string.delete_current_spot),
				getString(R.string.mark_new_spot),
				getString(R.string.find_current_spot) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.my_spot_alert_title));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					dialog.dismiss();
				} else if (item == 1) {
					deleteSpot();
				} else if (item == 2) {
					moveParkingItem(point);
				} else if (item == 3) {
					if (mySpotOverlay != null) {
						mapController.animateTo(mySpotOverlay.getItem(0)
								.getPoint());
					}
				}
			}
		});
		builder.show();
	}

	private void createParkingItem(GeoPoint point) {
		// The spot overlay is created once, with the car marker, and then reused; setSpot adds it
		// to the map.
		if (mySpotOverlay == null)
			mySpotOverlay = new LocationsOverlay(getResources().getDrawable(
					R.drawable.carspot), this, 2);

		setSpot(point);
	}

	/**
	 * Checks the given map for satellite mode
	 * 
	 * @param mapId
	 *            the map to get the satellite mode for
	 * @return true if satellite view should be default
	 */
	private static boolean getSatelliteModeSetting(int mapId) {
		if (mapId != 0) {
			String mapModeSetting = SettingsManager.getStringSetting(mapId,
					SATELLITE_MODE_SETTING, "");

			if (mapModeSetting.equalsIgnoreCase(MAP_MODE_HYBRID)
					|| mapModeSetting.equalsIgnoreCase(MAP_MODE_SATELLITE))
				return true;
		}

		return false;
	}

	/**
	 * True while a spot pin is placed; the parking button uses it to choose between the options
	 * dialog and dropping a new pin.
	 */
	boolean haveSetting = false;

	/**
	 * Saves the point in microdegrees under ParkingLatitude1e6 and ParkingLongitude1e6 so
	 * setupParkingButton can restore it later. The overlay is added to the map only if it is not
	 * already there.
	 */
	private void setSpot(GeoPoint point) {
		mySpotOverlay.addOverlay(new LocationItem(point, "My Spot", 0));
		if (!mapOverlays.contains(mySpotOverlay))
			mapOverlays.add(mySpotOverlay);

		mapView.invalidate();
		haveSetting = true;

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("ParkingLatitude1e6", point.getLatitudeE6());
		editor.putInt("ParkingLongitude1e6", point.getLongitudeE6());
		editor.commit();

		Toast toast = Toast.makeText(this, getString(R.string.spot_placed_toast), Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Writing 0,0 marks "no spot": setupParkingButton restores a pin only when both stored values
	 * are nonzero.
	 */
	private void deleteSpot() {
		mySpotOverlay.clearOverlays();
		haveSetting = false;

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("ParkingLatitude1e6", 0);
		editor.putInt("ParkingLongitude1e6", 0);
		editor.commit();
	}

	/**
	 * Deletes before setting, so the spot overlay holds a single pin.
	 */
	private void moveParkingItem(GeoPoint point) {
		if (mySpotOverlay == null) {
			createParkingItem(point);
		} else {
			deleteSpot();
			setSpot(point);
		}
	}

	/**
	 * Restores a saved spot when the screen opens. A click reads the last known point through lm
	 * with the my-location overlay; with no fix it shows a toast, and with an existing spot it
	 * shows the options dialog instead of dropping a pin.
	 */
	public void setupParkingButton(ImageButton parkingButton) {
		int pLat = settings.getInt("ParkingLatitude1e6", 0);
		int pLon = settings.getInt("ParkingLongitude1e6", 0);

		if ((pLat != 0) && (pLon != 0)) {
			// you have a spot
			GeoPoint point = new GeoPoint(pLat, pLon);
			createParkingItem(point);
		}

		parkingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "clicked my spot button");

				GeoPoint point = lm
						.getLastKnownGPLocation(myLocationOverlay);

				if (point == null) {
					Log.d(TAG,
							"no fix");
					String noLocString = getString(R.string.gps_no_fix);
					Log.d(TAG, "make no fix toast");
					Toast toast = Toast.makeText(AbstractGpsMapActivity.this, noLocString, Toast.LENGTH_SHORT);
					toast.show();

				} else {
					if (haveSetting) {
						Log.d(TAG, "have setting, show alert");
						showMySpotAlert(point);
					} else {
						Log.d(TAG, "drop parking spot");
						createParkingItem(point);
					}
				}
			}
		});
	}

	/*
	 * NEAR ME FUNCTIONS
	 */

	private void setupNearMe() {
		Log.d(TAG, "Show near me");
		if (locationsOverlay == null) {
			locationsOverlay = new LocationsOverlay(getResources().getDrawable(NEAR_ME_DRAWABLE), this);
		}

		if (!isHaveNearMe()) {
			NearMeTask task = new NearMeTask(this);

			Location myLocation = getMyLocation();
			task.execute(myLocation);
			mapController.setCenter(new GeoPoint(
					(int) (myLocation.getLatitude() * 1E6), (int) (myLocation
							.getLongitude() * 1E6)));
			mapController.setZoom(10);
		}
	}

	public int getNearMeRadius() {
		return nearMeRadius;
	}

	public boolean isHaveNearMe() {
		return haveNearMe;
	}

	public void setHaveNearMe(boolean haveNearMe) {
		this.haveNearMe = haveNearMe;
	}

	/**
	 * WALKING DIRECTIONS
	 */
	protected void setupWalkingDirections(int destinationId) {

		boolean allow = connectionService.isOperationAllowedAndShowAlert(this,
				"Loading Walking Directions");

		if (allow) {
			AmpLocation landmarkPoint = LocationInfoManager
					.getLocationForItem(landmarkId);

			Location currentLocation = Factory.getLocationManager()
					.getLastLocation();

			if (currentLocation == null) {
				Log.d(TAG, "unable to get a fix on your location");
			} else {
				GeoPoint currentPoint = new GeoPoint(
						(int) (currentLocation.getLatitude() * 1E6),
						(int) (currentLocation.getLongitude() * 1E6));

				if (!mapView.checkBounds(currentPoint)) {
					Log.d(TAG, "outside bounds");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Out of Map Bounds");
					builder.setMessage("You must be in the National Mall to use this feature.");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					builder.show();
				} else {
					// Floats are enough here because AmpLocation stores its coordinates as floats.
					AmpLocation currAmpLoc = new AmpLocation("My Location",
							(float) currentLocation.getLatitude(),
							(float) currentLocation.getLongitude(),
							0);
					Track walkingTrack = DirectionsService.getWalkingDirections(
							this, currAmpLoc, landmarkPoint);

					// 1 = walking
					setupWalkingDurationTextView(
							walkingTrack.getDurationString(),
							DirectionsService.WALKING);

					setupWalkingListToggle();
					populateDirectionsList(walkingTrack, "Current Location",
							landmarkPoint.getName(), DirectionsService.WALKING);

					Log.d(TAG, "adding directions overlay");
					directionsOverlay = new DirectionsOverlay(walkingTrack,
							this, false);
					mapOverlays.add(directionsOverlay);
					Log.d(TAG, "setupWalkingDirections invalidate");

				}
			}
		}
	}

	/**
	 * Shows the map/list toggle bar, darkened to the tour colour when one is set, and hides the
	 * RadioGroup when directionType is -1.
	 */
	protected void setupWalkingListToggle() {
		final ListView directionsList = (ListView) findViewById(R.id.directions_list);

		final TextView textView = (TextView) findViewById(R.id.walking_dir_text);

		final LinearLayout infoView = (LinearLayout) findViewById(R.id.info);

		LinearLayout toggleLayout = (LinearLayout) findViewById(R.id.directions_toggle_layout);
		if (toggleLayout != null) {
			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = darken(bgColor);
				toggleLayout.setBackgroundColor(darkerBg);
			}

			toggleLayout.setVisibility(View.VISIBLE);

		}

		final RadioGroup directionsToggle = (RadioGroup) findViewById(R.id.directions_group);
		if (directionType != -1) {
			directionsToggle.setVisibility(View.VISIBLE);
		} else {
			directionsToggle.setVisibility(View.GONE);
		}

		directionsToggle
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Choosing the map re-runs setupLandmark to re-add and mark the pin, and
						// shows the duration text only outside tours. Choosing the list hides the
						// duration text and the info panel.
						if (checkedId == R.id.mapToggle) {
							AbstractGpsMapActivity.this.viewingTextDirections = false;
							setupLandmark();
							mapView.invalidate();
							directionsList.setVisibility(View.GONE);
							if (!isTour) {
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							AbstractGpsMapActivity.this.viewingTextDirections = true;
							directionsList.setVisibility(View.VISIBLE);
							textView.setVisibility(View.GONE);
							Log.d(TAG, "hide infoview");
							infoView.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * A new adapter replaces the old one on each call, so the list always shows the latest track.
	 */
	protected void populateDirectionsList(Track walkingTrack,
			String originText, String destinationText, int mode) {
		ListView directionsList = (ListView) findViewById(R.id.directions_list);
		directionsList.setAdapter(new DirectionsMenuAdapter(this,
				walkingTrack, originText, destinationText, mode));
	}

	/**
	 * Removes the previous route overlay, then draws the new route and a destination pin at the
	 * track's end point. The map is centered on the midpoint of start and end and zoomed to their
	 * span: start latitude 38880000 and end 38900000 give center 38890000 and span 20000.
	 */
	public void handleDirectionsUI(Track  directionsTrack,
			String destinationName, int mode) {
		Log.d(TAG, "handle directions ui for mode:" + mode);
		mapOverlays.remove(directionsOverlay);

		if (locationsOverlay == null) {
			locationsOverlay = new LocationsOverlay(getResources().getDrawable(LOCATION_DRAWABLE), 
					this);
		}

		setupWalkingDurationTextView(directionsTrack.getDurationString(), mode);
		setupWalkingListToggle();
		populateDirectionsList(directionsTrack, "Current Location", destinationName,
				mode);

		Log.d(TAG, "adding directions overlay");
		directionsOverlay = new DirectionsOverlay(directionsTrack, this, false);
		mapOverlays.add(directionsOverlay);
		locationsOverlay.addOverlay(new LocationItem(directionsTrack.getEndPoint()
				.getPoint(), destinationName, 0));
		if (!mapOverlays.contains(locationsOverlay)) {
			mapOverlays.add(locationsOverlay);
		}

		GeoPoint startPoint = directionsTrack.getStartPoint().getPoint();
		GeoPoint endPoint = directionsTrack.getEndPoint().getPoint();

		int centerLat = (startPoint.getLatitudeE6() + endPoint
				.getLatitudeE6()) / 2;
		int centerLon = (startPoint.getLongitudeE6() + endPoint
				.getLongitudeE6()) / 2;
		int latSpan = Math.abs(endPoint.getLatitudeE6()
				- startPoint.getLatitudeE6());
		int lonSpan = Math.abs(endPoint.getLongitudeE6()
				- startPoint.getLongitudeE6());

		mapController.animateTo(new GeoPoint(centerLat, centerLon));
		mapController.zoomToSpan(latSpan, lonSpan);

		Log.d(TAG, "setupWalkingDirections invalidate");
		mapView.invalidate();

	}

	/**
	 * An empty duration gives an empty label. Otherwise the mode becomes a word (bike ride, walk
	 * or drive, and "none" for other modes), which is put with the duration into the
	 * directions_duration_string resource.
	 */
	private String getDurationString(String duration, int mode) {
		Log.d(TAG, "duration from getDurationString: " + duration);
		String s;
		if (duration.equals("")) {
			s = "";
		} else {
			String modeString;
			// modes: 1 = walking, 2 = biking, 3 = driving
			if (mode == DirectionsService.BIKING)
				modeString = "bike ride";
			else if (mode == DirectionsService.WALKING)
				modeString = "walk";
			else if (mode == DirectionsService.DRIVING)
				modeString = "drive";
			else
				modeString = "none";
			s = String.format(
					getString(R.string.directions_duration_string), duration,
					modeString);
		}

		return s;
	}

	/**
	 * Only shows the text, and only when the list is not on screen; hiding is left to the toggle.
	 */
	private void setupWalkingDurationTextView(String duration, int mode) {
		TextView textView = (TextView) findViewById(R.id.walking_dir_text);
		if (textView != null) {
			textView.setText(getDurationString(duration, mode));
			if (!viewingTextDirections) {
				textView.setVisibility(View.VISIBLE);
			}
		}

	}

	/*
	 * TOUR-specific functions
	 */
	private void setupDirections(AmpLocation loc1, AmpLocation loc2) {
		mapOverlays.remove(directionsOverlay);
		locationsOverlay.clearOverlays();

		Track currentDirection = TourService.getCurrentDirections();

		// The text list is filled only when a route exists, a destination exists and the mode is
		// known.
		if (currentDirection != null && loc2 != null && directionType != -1) {
			populateDirectionsList(currentDirection, loc1.getName(),
					loc2.getName(), directionType);
		}

		Log.d(TAG, "setting up currentDirection. is it null?"
				+ (currentDirection == null));
		directionsOverlay = new DirectionsOverlay(currentDirection, this, false);
		mapOverlays.add(directionsOverlay);

		LocationItem item1;
		LocationItem item2 = null;

		
		Drawable icon = locationsOverlay.getCustomMapMarker();

		if ((loc1 != null) && (loc2 != null)) {
			item1 = new LocationItem(loc1.getGeoPoint(), loc1.getName(),
					loc1.getItemId(), icon);
			item2 = new LocationItem(loc2.getGeoPoint(), loc2.getName(),
					loc2.getItemId(), icon);

			locationsOverlay.addOverlay(item1);
			locationsOverlay.addOverlay(item2);
		}
		float latSpan;
		float lonSpan;

		// Center and span use float degrees; 0.01 degrees of padding is added, so latitudes 38.88
		// and 38.90 give a span of 0.03, zoomed as 30000 microdegrees.
		float centerLat = (loc1.getLatitude() + loc2.getLatitude()) / 2;
		float centerLon = (loc1.getLongitude() + loc2.getLongitude()) / 2;
		latSpan = Math.abs(loc1.getLatitude() - loc2.getLatitude());
		lonSpan = Math.abs(loc1.getLongitude() - loc2.getLongitude());

		Log.d(TAG, "point1:" + loc1.getLatitude() + "," + loc1.getLongitude());
		Log.d(TAG, "point2:" + loc2.getLatitude() + "," + loc2.getLongitude());
		Log.d(TAG, "setting center:" + centerLat + "," + centerLon);

		mapController.animateTo(new GeoPoint((int) (centerLat * 1E6),
				(int) (centerLon * 1E6)));
		mapController.zoomToSpan((int) ((latSpan + .01) * 1E6),
				(int) ((lonSpan + .01) * 1E6));

		 Log.d(TAG, "setting up directions, about to pan map");
		// Lets subclasses react to the new view area through their mapPanned override.
		mapPanned();// this will let the map know to get new coordinates
		
		// you aren't looking at text, so mark it
		if (item2 != null && !viewingTextDirections) {
			locationsOverlay.markSelected(item2, mapView);
		}

		// TOUR INFO
		TextView tourText = (TextView) findViewById(R.id.tour_info_text);

		// With a known mode the info text is a bold duration line over "A to B"; with mode -1 only
		// the place names are shown.
		if (currentDirection != null) {
			if (directionType != -1) {
				String durText = getDurationString(
						currentDirection.getDurationString(), directionType);
				String text = "<b>" + durText + "</b><br/>" + loc1.getName()
						+ " to " + loc2.getName();

				tourText.setText(Html.fromHtml(text));
			} else {
				String text = "<br/>" + loc1.getName() + " to "
						+ loc2.getName();
				tourText.setText(Html.fromHtml(text));
				Log.d(TAG, "tour text: " + text);
			}

		}
	}

	/**
	 * Without connection permission the activity finishes. Otherwise it colours the tour bars,
	 * loads the direction mode, and hands every tour stop to TourService. It also tracks the
	 * bounding box of all stops so the map fits them. With the StartTour extra the start button is
	 * pressed automatically.
	 */
	private void setupTour() {
		Log.d(TAG, "at least reach this message in setupTour?");
		boolean allow = connectionService.isOperationAllowedAndShowAlert(this,
				"Loading tours");
		Log.d(TAG, "setup tour. connection? : " + allow);

		if (!allow) {
			Log.d(TAG, "no connection... finish");
			finish();
			return;
		} else {
			boolean startTour = getIntent().getBooleanExtra("StartTour", false);

			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = darken(bgColor);
				LinearLayout tourBar = (LinearLayout) findViewById(R.id.tour_bar);
				tourBar.setBackgroundColor(darkerBg);

				LinearLayout dualTourBar = (LinearLayout) findViewById(R.id.dual_tour_bars);
				dualTourBar.setBackgroundColor(darkerBg);
			}

			// Must run before TourService.setDirectionType so the service receives this tour's
			// mode.
			loadDirectionType();
			TourService.setDirectionType(directionType);
			Log.d(TAG, "Directions Type: " + directionType);

			setupStartButton();

			float minLatitude = MAX_LATITUDE;
			float maxLatitude = MIN_LATITUDE;

			float minLongitude = MAX_LONGITUDE;
			float maxLongitude = MIN_LONGITUDE;

			// grabs all the pins ready to plot
			if (locationsOverlay == null) {
				locationsOverlay = new LocationsOverlay(getResources()
						.getDrawable(LOCATION_DRAWABLE), this);
			}

			List<Item> tourItems;
			if (isCustomTour) {
				tourItems = TourManager.getCustomTourItems();
			} else {
				tourItems = ItemManager.getMenuItems(this, tourId);
			}

			// Reset before TourService.setupTour so that the finishedLoading call that follows
			// sets haveAllDirections again.
			haveAllDirections = false;
			waitingToStart = false;

			// The tour index is restarted before the stops are added again, so a repeated setup
			// begins at the start.
			TourService.restartTour();
			for (Item item : tourItems) {
				Log.d(TAG, "AGMA item id: " + item.getId() + "");
				AmpLocation loc = getAmpLocationForLocId(item.getId());
				float lat = loc.getLatitude();
				float lon = loc.getLongitude();

				if (lat < minLatitude) {
					minLatitude = lat;
				}

				if (lat > maxLatitude) {
					maxLatitude = lat;
				}

				if (lon < minLongitude) {
					minLongitude = lon;
				}

				if (lon > maxLongitude) {
					maxLongitude = lon;
				}

				TourService.addTourLocation(loc);
				setupLocation(loc);
			}

			TourService.setupTour(this);

			// Stops at latitudes 38.88 and 38.90 give center 38.89 and span 0.02, zoomed as 20000
			// microdegrees. With no stops the starting extremes remain, giving center 0,0 and
			// negative spans.
			float centerLat = (maxLatitude + minLatitude) / 2;
			float centerLon = (maxLongitude + minLongitude) / 2;

			Log.d(TAG, "maxes:" + maxLatitude + "," + maxLongitude);
			Log.d(TAG, "mins:" + minLatitude + "," + minLongitude);

			float latSpan = maxLatitude - minLatitude;
			float lonSpan = maxLongitude - minLongitude;
			Log.d(TAG, "setting tour center:" + centerLat + "," + centerLon);

			// The fixed zoom is set before zoomToSpan, and panToBounds then keeps the final view
			// inside the map bounds.
			mapController.setZoom(15);
			mapController.setCenter(new GeoPoint((int) (centerLat * 1E6),
					(int) (centerLon * 1E6)));
			
			Log.d(TAG, "zooming to span:" + latSpan + "," + lonSpan);
			mapController.zoomToSpan((int) (latSpan * 1E6),
					(int) (lonSpan * 1E6));
			mapView.panToBounds();
			if (startTour) {
				handleStartButton();
			}
		}
	}

	// start button
	private void setupStartButton() {
		Button startButton = (Button) findViewById(R.id.start_button);

		if (startButton != null) {

			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0]);
				int darkerBg = darken(bgColor);
				GradientDrawable gd = getGradientDrawable(darkerBg, bgColor);
				startButton.setBackgroundDrawable(gd);
			} else {
				int darkerBg = darken(getResources().getColor(
						R.color.tour_bar_color));
				GradientDrawable gd = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
								ColorService.getColorInt("105,105,105,1"),
								darkerBg });
				gd.setCornerRadius(3f);
				gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
				startButton.setBackgroundDrawable(gd);
			}

			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleStartButton();
				}

			});
		}
	}

	// handle start button clicked
	private void handleStartButton() {
		if (haveAllDirections) {
			startTour();
		} else {
			waitingToStart = true;
			loadingDirDialog = new ProgressDialog(this);
			loadingDirDialog.setMessage("Loading Directions");
			loadingDirDialog.show();
		}
	}

	/**
	 * Index 0 holds the tour background colour and index 1 the text colour; the database is locked
	 * only for the two reads and unlocked in finally, even if a read throws.
	 */
	private String[] getTourColors() {
		tourColors = new String[2];
		DatabaseService db = Factory.getMainDatabase();
		try {
			db.lock();

			tourColors[0] = db
					.getAppDomainSetting("tourcontentbackgroundcolor");
			tourColors[1] = db.getAppDomainSetting("tourcontenttextcolor");

		} finally {
			db.unlock();
		}
		return tourColors;
	}

	/**
	 * Top-to-bottom gradient from color1 to color2, outlined by a 1-pixel stroke in color2.
	 */
	private GradientDrawable getGradientDrawable(int color1, int color2) {
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color1,
						color2 });
		gd.setCornerRadius(3f);
		gd.setStroke(1, color2);
		return gd;
	}

	/**
	 * Scales the HSV value by 0.8, so full brightness 1.0 becomes 0.8 while hue and saturation
	 * stay the same; HSVToColor without an alpha returns an opaque colour.
	 */
	private int darken(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f; // value component
		return Color.HSVToColor(hsv);
	}

	/**
	 * The per-tour setting defaults to "walking"; an unrecognised value gives -1, which hides the
	 * directions controls.
	 */
	private void loadDirectionType() {
		String setting = SettingsManager.getStringSetting(tourId,
				"tourdirectionstype", "walking");
		Log.d(TAG, "direction type: " + setting);
		if (setting.equals("walking")) {
			directionType = DirectionsService.WALKING;
		} else if (setting.equals("biking")) {
			directionType = DirectionsService.BIKING;
		} else if (setting.equals("driving")) {
			directionType = DirectionsService.DRIVING;
		} else {
			directionType = -1;
		}
	}

	/**
	 * Shows the starting point first, then colours and wires the previous/next buttons and the
	 * toggle; the buttons must exist in the tour layout.
	 */
	private void startTour() {
		showTourStart();
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev_tour_button);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next_tour_button);

		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = darken(bgColor);
			GradientDrawable gd = getGradientDrawable(bgColor, darkerBg);
			prevButton.setBackgroundDrawable(gd);
			nextButton.setBackgroundDrawable(gd);
		}
		setupPrevTourButton(prevButton, nextButton);
		setupNextTourButton(prevButton, nextButton);
		setupWalkingListToggle();
	}

	/**
	 * Returns the screen to the tour's starting point. It hides the list, checks the map toggle,
	 * makes the toggle group invisible, and shows a single selected pin. tourStarted is set only
	 * when the info text and layout views exist, and only then is the previous button disabled.
	 */
	private void showTourStart() {
		Button startButton = (Button) findViewById(R.id.start_button);
		LinearLayout tourLayout = (LinearLayout) findViewById(R.id.tour_info_layout);
		TextView tourText = (TextView) findViewById(R.id.tour_info_text);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev_tour_button);

		ListView directionsList = (ListView) findViewById(R.id.directions_list);
		directionsList.setVisibility(View.GONE);

		RadioGroup directionsGroup = (RadioGroup) findViewById(R.id.directions_group);

		SegmentedControlButton mapToggle = ((SegmentedControlButton) findViewById(R.id.mapToggle));
		mapToggle.setChecked(true);
		// INVISIBLE rather than GONE, so the group keeps its space in the layout.
		directionsGroup.setVisibility(View.INVISIBLE);

		if (locationsOverlay != null) {
			locationsOverlay.clearOverlays();
		}
		mapOverlays.remove(directionsOverlay);

		AmpLocation start = TourService.getTourStart();
		if (start != null) {
			Log.d(TAG, "Is locationsOverlay Null?: "
					+ (locationsOverlay == null));
			Drawable icon = locationsOverlay.getCustomMapMarker();
			
			LocationItem item = new LocationItem(start.getGeoPoint(),
					start.getName(), start.getItemId(),
					icon);
			locationsOverlay.addOverlay(item);
			
			mapController.animateTo(start.getGeoPoint());
			locationsOverlay.markSelected(item, mapView);
			startButton.setVisibility(View.GONE);

			// TOUR INFO
			if (tourText != null && tourLayout != null) {
				tourStarted = true;
				String text = "<b>Starting Point</b>" + "<br/><br/>" + start.getName();
				tourText.setText(Html.fromHtml(text));
				tourLayout.setVisibility(View.VISIBLE);

				prevButton.setEnabled(false);
			}
		}
	}

	/**
	 * Used when the map reloads during a tour: with no current stop it shows the start, and
	 * otherwise it redraws the leg from the current stop to the next.
	 */
	private void drawCurrentTourPins() {

		AmpLocation nextLocation = TourService.getNextTourLocation();
		AmpLocation currLocation = TourService.getCurrentTourLocation();

		if (currLocation == null) {
			showTourStart();
		} else {
			setupDirections(currLocation, nextLocation);
		}

	}

	/**
	 * Next advances the TourService index first, then draws the leg from the new current stop to
	 * the next one. It re-enables the previous button and disables next once TourService reports
	 * the last direction.
	 */
	private void setupNextTourButton(final ImageButton prevButton,
			final ImageButton nextButton) {
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = darken(bgColor);
			GradientDrawable gd = getGradientDrawable(bgColor, darkerBg);
			nextButton.setBackgroundDrawable(gd);
			prevButton.setBackgroundDrawable(gd);
		} else {
			int darkerBg = darken(getResources().getColor(
					R.color.tour_bar_color));
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							ColorService.getColorInt("105,105,105,1"),
							darkerBg });
			gd.setCornerRadius(3f);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
			nextButton.setBackgroundDrawable(gd);

			prevButton.setBackgroundDrawable(gd);
		}
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TourService.incrementIndexInTour();
				RadioGroup directionsGroup = (RadioGroup) findViewById(R.id.directions_group);
				if (directionType != -1) {
					directionsGroup.setVisibility(View.VISIBLE);
				} else {
					directionsGroup.setVisibility(View.GONE);
				}
				prevButton.setEnabled(true);
				setupDirections(TourService.getCurrentTourLocation(),
						TourService.getNextTourLocation());

				if (TourService.isLastDirection()) {
					nextButton.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Previous reads both stops before changing the index, so the leg drawn runs from the earlier
	 * stop to the old current one. With no previous stop the index is set to -1 and the start
	 * screen is shown.
	 */
	private void setupPrevTourButton(final ImageButton prevButton,
			final ImageButton nextButton) {
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0]);
			int darkerBg = darken(bgColor);

			GradientDrawable gd = getGradientDrawable(bgColor, darkerBg);
			nextButton.setBackgroundDrawable(gd);
		} else {
			int darkerBg = darken(getResources().getColor(
					R.color.tour_bar_color));
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							ColorService.getColorInt("105,105,105,1"),
							darkerBg });
			gd.setCornerRadius(3f);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
			nextButton.setBackgroundDrawable(gd);
		}

		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RadioGroup directionsGroup = (RadioGroup) findViewById(R.id.directions_group);
				if (directionType != -1) {
					directionsGroup.setVisibility(View.VISIBLE);
				} else {
					directionsGroup.setVisibility(View.GONE);
				}

				nextButton.setEnabled(true);

				AmpLocation prevLocation = TourService
						.getPreviousTourLocation();
				AmpLocation currLocation = TourService.getCurrentTourLocation();
				if (prevLocation == null) {
					TourService.setIndexInTour(-1);
					showTourStart();
				} else {
					TourService.decrementIndexInTour();
					setupDirections(prevLocation, currLocation);
				}
			}
		});
	}

	/**
	 * FRIEND THINGS
	 */
	// redraws all friends
	private void drawAllFriends() {
		for (int i = 0; i < mapView.getOverlays().size(); i++) {
			Overlay o = mapView.getOverlays().get(i);

			if (FriendsOverlay.class.getName().equals(o.getClass().getName())) {
				// this is a FriendsOverlay object
				mapView.getOverlays().remove(i);
			}
		}

		friendsOverlay = new FriendsOverlay(this);

		Log.d("AbstractGpsMapActivity", "Setting up FriendsOverlay");
		mapOverlays.add(friendsOverlay);
	}

	/**
	 * The interval resource is parsed as an integer and multiplied by 400 to give milliseconds: 25
	 * gives 10000 ms, logged as 10.0 seconds. The first run has no delay.
	 */
	private void startPeriodicFriendLocationUpdates() {
		Log.d(TAG, "starting periodic friend location updates");
		int updatePeriod = Integer.parseInt(getResources().getString(
				R.string.friend_location_update_interval));
		int updateTime = updatePeriod * 400;
		friendUpdateTimer = new Timer();
		friendUpdateTimer.schedule(new FriendLocationUpdaterTask(), 0,
				updateTime);

		Log.d(TAG, "-- updating friends every " + (updateTime / 1000.0)
				+ " seconds");
	}

	/**
	 * OTHER
	 */

	public LocationsOverlay getLocationsOverlay() {
		return locationsOverlay;
	}

	/**
	 * Creates the locations overlay if needed, centers on the landmark, keeps the view in bounds
	 * and adds its pin; the pin is selected after a delay unless the text list is showing.
	 */
	protected void setupLandmark() {
		Log.d(TAG, "Show landmark");
		if (locationsOverlay == null) {
			locationsOverlay = new LocationsOverlay(getResources()
					.getDrawable(LOCATION_DRAWABLE), this);
		}
		AmpLocation landmarkPoint = getAmpLocationForLocId(landmarkId);
		if (landmarkPoint != null) {

			Log.d(TAG, "landmarkPoint is not null");
			mapController.setCenter(landmarkPoint.getGeoPoint());
			mapView.panToBounds();
			Log.d(TAG,
					"setting center:"
							+ landmarkPoint.getGeoPoint().getLatitudeE6() + ","
							+ landmarkPoint.getGeoPoint().getLongitudeE6());

			LocationItem item = setupLocation(landmarkPoint);

			if (!viewingTextDirections) {
				Log.d(TAG, "not viewing text directions");
				markLocationAfterDelay(item);

			}
		} else {
			Log.d(TAG, "landmark point is null");
		}
	}

	private AmpLocation getAmpLocationForLocId(int id) {
		return LocationInfoManager.getLocationForItem(id);
	}

	/**
	 * The one-second delay lets the map finish laying out before the pin is marked. The Handler is
	 * created on the calling thread, so the Runnable runs there. A new locationsOverlay is created
	 * only if the field is still null before marking.
	 */
	private void markLocationAfterDelay(final LocationItem item) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "is item null: " + (item == null));
				Log.d(TAG, "is mapView null: " + (mapView == null));
				Log.d(TAG,
						"is locationsOverlay null: "
								+ (locationsOverlay == null));
				if (locationsOverlay == null)
					locationsOverlay = new LocationsOverlay(getResources()
							.getDrawable(LOCATION_DRAWABLE), AbstractGpsMapActivity.this);
				locationsOverlay.markSelected(item, mapView);

			}
		}, 1000);
	}

	/**
	 * Picks the icon in order: the overlay's custom marker; an image found from the icon path and
	 * its last segment ("icons/a.png" gives "a.png"); or the default marker when both fail. The
	 * overlay is added to the map only once.
	 */
	private LocationItem setupLocation(AmpLocation location) {
		Drawable drawable = locationsOverlay.getCustomMapMarker();
		
		if (drawable == null) {
			String path = location.getIconPath();
			if (path != null) {
				String[] pathPieces = path.split("/");
				
				drawable = ImageFinder.getDrawable(pathPieces[pathPieces.length - 1], path);
			}
		}

		LocationItem item;
		if (drawable != null) {
			item = new LocationItem(location.getGeoPoint(),
					location.getName(), location.getItemId(), drawable);
		} else {
			item = new LocationItem(location.getGeoPoint(),
					location.getName(), location.getItemId());
		}

		locationsOverlay.addOverlay(item);
		if (!mapOverlays.contains(locationsOverlay)) {
			mapOverlays.add(locationsOverlay);
		}
		return item;
	}

	/**
	 * Reads the mappinpath setting under the database lock; an empty setting gives null, otherwise
	 * ImageFinder loads the image from that path.
	 */
	public Drawable getMapPinPathDrawable() {

		DatabaseService db = Factory.getMainDatabase();
		String mapPinPath;
		try {
			db.lock();
			mapPinPath = db.getAppDomainSetting("mappinpath");

		} finally {
			db.unlock();
		}
		Log.d(TAG, "location overlay mapPinPath: " + mapPinPath);
		Drawable drawable;
		if (!mapPinPath.equals("")) {
			drawable = ImageFinder.getDrawable(mapPinPath);
		} else {
			drawable = null;
		}

		return drawable;
	}

	/**
	 * OTHER FUNCTIONS
	 */

	private void markCenter() {
		Log.d(TAG, "mark center");
		locationsOverlay = new LocationsOverlay(
				getResources().getDrawable(R.drawable.com_green_dot),
				this);

		GeoPoint point = mapView.getMapCenter();

		Location location = new Location("null");
		location.setLatitude((double) point.getLatitudeE6() / 1E6);
		location.setLongitude((double) point.getLongitudeE6() / 1E6);

		String centerName = getIntent().getStringExtra("centerName");

		locationsOverlay.addOverlay(new LocationItem(point, centerName, 0));
		mapOverlays.add(locationsOverlay);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		searchable = false;
		try {
			database.lock();
			searchable = Boolean.parseBoolean(database.getItemExtraProperty(
					mapID, "SearchableMap", "true"));
		} finally {
			database.unlock();
		}

		AmpLocationManager lm = Factory.getLocationManager();
		Location currLocation = lm.getLastLocation();

		if (searchable && currLocation!=null) {
			menu.add(0, SEARCH, 0, "Search")
					.setIcon(android.R.drawable.ic_search_category_default)
					.setAlphabeticShortcut('s');
			menu.add(0, NEAR_ME, 1, "Near Me").setIcon(
					android.R.drawable.ic_menu_compass);

		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (searchable && isLocationAware) {
			menu.removeItem(NEAR_ME);
			if (currLocUgs != null) {
				menu.add(0, NEAR_ME, 1, "Near Me").setIcon(
						android.R.drawable.ic_menu_compass);
			}
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		AmpLocationManager lm = Factory.getLocationManager();
		Location currLocation = lm.getLastLocation();

		currLocUgs = new MyPoint(currLocation.getLatitude(),
				currLocation.getLongitude());
		Log.d(TAG, "Current Location" + currLocUgs.x + currLocUgs.y);

		switch (item.getItemId()) {
		case SEARCH:
			setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
			onSearchRequested();
			break;
		// Starts LocationsActivity in near-me mode; the map name, map id and current coordinates
		// go along as extras.
		case NEAR_ME:
			FlurryManager.nearMePressed();

			final Intent intent = new Intent().setClass(
					AbstractGpsMapActivity.this, LocationsActivity.class);

			intent.putExtra("nearMe", true);
			if (currLocUgs != null) {
				intent.putExtra("Name", getIntent().getStringExtra("Name"));
				intent.putExtra("mapId", mapID);
				intent.putExtra("nearMeLat", currLocUgs.x);
				intent.putExtra("nearMeLon", currLocUgs.y);
			}

			startActivity(intent);
			break;
		default:
			retVal = false;
		}

		return retVal;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		boolean searchable = false;
		try {
			database.lock();
			searchable = Boolean.parseBoolean(database.getItemExtraProperty(
					mapID, "SearchableMap", "true"));
		} finally {
			database.unlock();
		}

		AmpLocationManager lm = Factory.getLocationManager();
		Location currLocation = lm.getLastLocation();
		Log.d(TAG, "searchable?" + searchable);
		if (searchable && currLocation!=null) {
			currLocUgs = new MyPoint(currLocation.getLatitude(),
					currLocation.getLongitude());
			Log.d(TAG, "Current Location" + currLocUgs.x + currLocUgs.y);

			Bundle b = new Bundle();
			b.putBoolean("nearMe", false);
			b.putInt("mapId", mapID);
			Log.d(TAG, "Setting up search.  mapID is:" + mapID);

			if (currLocUgs != null) {
				b.putDouble("nearMeLat", currLocUgs.x);
				b.putDouble("nearMeLon", currLocUgs.y);
			}

			startSearch(null, false, b, false);

			return true;
		} else {
			AlertService.presentAlert(this,
					getString(R.string.search_unavailable_title),
					getString(R.string.search_unavailable_text));
		}
		return false;
	}


}
