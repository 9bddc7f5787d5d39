/*
 * Shows an image map for one item and marks the user's fix and a saved spot on it. loadMap reads
 * the map URL and corner values from the main database under its lock and fetches the bitmap. It
 * then builds a Georef from latitude and longitude to original-image pixels, and toBitmap scales
 * that by bitmapScale into bitmap pixels. Location updates are requested in onResume and removed
 * in onPause, and only when GPS is wanted and the map is placed. Each fix becomes the dot or, when
 * off the image, a status message.
 */
package com.zenvevia.amp.lib.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * Image ("Gps"/"Cartesian") map of the item in the intent (IEP MapUrl) with the user's position.
 * The image is placed on the earth either by its corners (IEPs nelat, selat, nwlon, nelon) or, with
 * useLookupTable, by an affine fit of the map's rows in Lookup(ItemId = map, Latitude, Longitude, X, Y)
 * (X, Y in pixels of the original image). A CartesianMap is turned by R.string.map_offset_deg
 * (degrees, counter-clockwise) about its centre. With showMySpot the user can mark a spot, kept
 * in the same "MapSettings" preferences as the GPS map's.
 */
public class AmpMapActivity extends AMPActivity implements AmpLocationManager.AmpLocationListener {
	private static final String TAG = "AmpMapActivity";
	private static final String MAP_SETTINGS = "MapSettings";
	/**
	 * Menu ids; onOptionsItemSelected switches on these values.
	 */
	private static final int LOCATE_ME = Menu.FIRST;
	private static final int MARK_SPOT = Menu.FIRST + 1;
	private static final int CLEAR_SPOT = Menu.FIRST + 2;

	private AmpMapView mapView;
	private TextView statusText;
	private int itemId;
	private boolean useGps;
	private boolean showMySpot;
	/**
	 * Null when neither the lookup table nor the corners could place the map; GPS updates, the
	 * spot and the menu items are then all left out.
	 */
	private Georef georef;
	/** bitmap pixels per original image pixel (the image may be decoded smaller) */
	private float bitmapScale = 1f;
	/**
	 * Kept even when the fix lies off the image, so a spot can still be marked and the no-fix
	 * message tells the two cases apart.
	 */
	private Location lastFix;
	/**
	 * Bitmap pixel of the last fix, or null when there is no fix or it is off the image.
	 */
	private PointF myPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("Name"));
		itemId = getIntent().getIntExtra("Id", 0);
		// Either of the two extras turns on location tracking.
		useGps = getIntent().getBooleanExtra("GPSMap", false) || getIntent().getBooleanExtra("isLocationAware", false);
		showMySpot = getIntent().getBooleanExtra("showMySpot", false);

		setContentView(R.layout.static_map);
		mapView = new AmpMapView(this);
		FrameLayout mapParent = (FrameLayout) findViewById(R.id.map_frame);
		mapParent.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
		mapParent.addView(mapView);
		statusText = (TextView) findViewById(R.id.status_text);
		mapParent.bringChildToFront(statusText);
		statusText.setVisibility(View.GONE);

		// The map is loaded first because showSavedSpot needs georef and bitmapScale to place the
		// marker.
		loadMap();
		if (showMySpot) {
			showSavedSpot();
		}
	}

	private void loadMap() {
		DatabaseService database = Factory.getMainDatabase();
		String mapUrl;
		double north, south, west, east;
		try {
			// The four property reads run under one lock, and the finally block releases it even
			// if a read throws.
			database.lock();
			mapUrl = database.getItemExtraProperty(itemId, "MapUrl");
			// A missing or unreadable value becomes 0. If both latitudes or both longitudes end up
			// equal, the corner fit below is skipped.
			north = parse(database.getItemExtraProperty(itemId, "nelat"));
			south = parse(database.getItemExtraProperty(itemId, "selat"));
			west = parse(database.getItemExtraProperty(itemId, "nwlon"));
			east = parse(database.getItemExtraProperty(itemId, "nelon"));
		} finally {
			database.unlock();
		}
		if (mapUrl == null) {
			Log.w(TAG, "Map URL was not found (is null)");
			showStatus(getString(R.string.exception_retrieving_image));
			return;
		}
		// The last path segment of the URL is passed to ImageFinder along with the full URL.
		String[] urlPieces = mapUrl.split("/");
		Bitmap theMap = ImageFinder.getBitmap(getApplicationContext(), urlPieces[urlPieces.length - 1], mapUrl);
		if (theMap == null) {
			Log.w(TAG, "Map bitmap could not be fetched (is null)");
			showStatus(getString(R.string.exception_retrieving_image));
			return;
		}
		int originalHeight = ImageFinder.getOriginalHeight();
		// Example: an image 2000 pixels high decoded at 1000 gives a scale of 0.5. When the
		// original height is not known, the scale stays 1.
		if (originalHeight > 0) {
			bitmapScale = (float) theMap.getHeight() / originalHeight;
		}
		mapView.setBitmap(theMap, null, 0, true);

		if (getIntent().getBooleanExtra("useLookupTable", false)) {
			georef = Georef.fromLookup(itemId);
		}
		// Corners are the fallback, used only when the lookup fit was not asked for or failed, and
		// only with a non-empty span on both axes.
		if (georef == null && north != south && west != east) {
			// Width and height in original-image pixels, because Georef works in that space and
			// toBitmap applies bitmapScale afterwards.
			double w = theMap.getWidth() / bitmapScale, h = theMap.getHeight() / bitmapScale;
			georef = Georef.fromCorners(north, south, west, east, w, h);
		}
		// The turn pivots on the centre of the original image, so the middle pixel stays fixed.
		if (georef != null && getIntent().getBooleanExtra("CartesianMap", false)) {
			georef.rotate(parse(getString(R.string.map_offset_deg)), theMap.getWidth() / bitmapScale / 2,
					theMap.getHeight() / bitmapScale / 2);
		}
		Log.d(TAG, "map " + itemId + " placed: " + (georef != null));
	}

	private static double parse(String value) {
		try {
			// Null or text that is not a number gives 0 rather than an exception.
			return value == null ? 0 : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The bitmap pixel of a position, or null when the map is not placed on the earth. */
	private PointF toBitmap(double lat, double lon) {
		if (georef == null) {
			return null;
		}
		double[] px = georef.toPixel(lat, lon);
		// Example: a Georef result of (800, 400) with bitmapScale 0.5 becomes bitmap pixel (400,
		// 200).
		return new PointF((float) px[0] * bitmapScale, (float) px[1] * bitmapScale);
	}

	private boolean isOnMap(PointF p) {
		// The edges count as on the map; a null point or a missing bitmap counts as off it.
		return p != null && mapView.map != null && p.x >= 0 && p.y >= 0 && p.x <= mapView.map.getWidth()
				&& p.y <= mapView.map.getHeight();
	}

	private void showStatus(String text) {
		statusText.setText(text);
		statusText.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (useGps && georef != null) {
			AmpLocationManager lm = Factory.getLocationManager();
			lm.requestLocationUpdates(this, true, true);
			Location last = lm.getLastLocation();
			if (last != null) {
				// The last known fix is shown at once instead of waiting for the first update.
				onLocationChanged(last);
			} else {
				showStatus(getString(R.string.maps_location_unavailable));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (useGps && georef != null) {
			Factory.getLocationManager().removeUpdates(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is recycled here; the view draws nothing once its map is null.
		mapView.releaseMap();
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		PointF p = toBitmap(location.getLatitude(), location.getLongitude());
		if (isOnMap(p)) {
			myPoint = p;
			statusText.setVisibility(View.GONE);
		} else {
			myPoint = null;
			showStatus(getString(R.string.maps_location_off_map));
		}
		// A null point hides the dot.
		mapView.setMyLocation(myPoint);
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

	private void showSavedSpot() {
		SharedPreferences settings = getSharedPreferences(MAP_SETTINGS, Context.MODE_PRIVATE);
		// Stored as microdegrees; (0, 0) means no spot, so a spot exactly at that position cannot
		// be kept.
		int lat = settings.getInt("ParkingLatitude1e6", 0);
		int lon = settings.getInt("ParkingLongitude1e6", 0);
		// When the map is not placed, toBitmap gives null and the marker stays hidden.
		mapView.setMySpot(lat == 0 && lon == 0 ? null : toBitmap(lat / 1E6, lon / 1E6));
	}

	private void saveSpot(int latE6, int lonE6) {
		SharedPreferences.Editor editor = getSharedPreferences(MAP_SETTINGS, Context.MODE_PRIVATE).edit();
		editor.putInt("ParkingLatitude1e6", latE6);
		editor.putInt("ParkingLongitude1e6", lonE6);
		// commit writes at once, so showSavedSpot reads back the new values.
		editor.commit();
		showSavedSpot();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (useGps && georef != null) {
			menu.add(0, LOCATE_ME, 0, "Locate Me").setIcon(android.R.drawable.ic_menu_mylocation);
		}
		if (showMySpot && georef != null) {
			menu.add(0, MARK_SPOT, 0, "Mark My Spot").setIcon(R.drawable.carspot_button_icon);
			menu.add(0, CLEAR_SPOT, 0, "Clear My Spot").setIcon(android.R.drawable.ic_menu_delete);
		}
		super.onCreateOptionsMenu(menu);
		// Returns false when no item was added by this class or the superclass, so no menu is
		// shown.
		return menu.size() > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case LOCATE_ME:
			if (myPoint != null) {
				mapView.showPoint(myPoint);
			} else {
				// The message says whether there is no fix at all or the fix is off the image.
				Toast.makeText(this, getString(lastFix == null ? R.string.gps_no_fix : R.string.maps_location_off_map),
						Toast.LENGTH_SHORT).show();
			}
			return true;
		case MARK_SPOT:
			if (lastFix == null) {
				Toast.makeText(this, getString(R.string.gps_no_fix), Toast.LENGTH_SHORT).show();
			} else {
				// Example: latitude 40.7128 is saved as 40712800.
				saveSpot((int) Math.round(lastFix.getLatitude() * 1E6), (int) Math.round(lastFix.getLongitude() * 1E6));
				Toast.makeText(this, getString(R.string.spot_placed_toast), Toast.LENGTH_SHORT).show();
			}
			return true;
		case CLEAR_SPOT:
			// Saving (0, 0) is the "no spot" value that showSavedSpot reads as hidden.
			saveSpot(0, 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Affine map from (lat, lon) to pixels of the original image: x = a*lat + b*lon + c, y = d*lat + e*lon + f. */
	private static class Georef {
		/**
		 * Coefficients of latitude, longitude and the constant term, in that order, for x in cx
		 * and y in cy.
		 */
		private final double[] cx;
		private final double[] cy;

		private Georef(double[] cx, double[] cy) {
			this.cx = cx;
			this.cy = cy;
		}

		static Georef fromCorners(double north, double south, double west, double east, double width, double height) {
			// x depends only on longitude and y only on latitude. Example: west 0, east 20, width
			// 2000 gives sx 100, so longitude 5 maps to x 500. North 10, south 0, height 1000
			// gives sy -100, so latitude 10 maps to y 0 and latitude 0 to y 1000.
			double sx = width / (east - west), sy = height / (south - north);
			return new Georef(new double[] { 0, sx, -west * sx }, new double[] { sy, 0, -north * sy });
		}

		/** Least-squares fit of the map's lookup rows; null with fewer than 3 usable rows. */
		static Georef fromLookup(int mapId) {
			List<double[]> rows = new ArrayList<double[]>();
			DatabaseService database = Factory.getMainDatabase();
			try {
				database.lock();
				Cursor c = database.rawQuery("SELECT Latitude, Longitude, X, Y FROM Lookup WHERE ItemId = ?", Integer.toString(mapId));
				while (c.moveToNext()) {
					rows.add(new double[] { c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3) });
				}
				c.close();
			} catch (RuntimeException e) {
				Log.e(TAG, "lookup table unreadable", e);
			} finally {
				database.unlock();
			}
			// An affine fit needs at least three points.
			if (rows.size() < 3) {
				return null;
			}
			// offsets from the mean keep the sums precise on a map a few hundred metres across
			double lat0 = 0, lon0 = 0;
			for (double[] r : rows) {
				lat0 += r[0] / rows.size();
				lon0 += r[1] / rows.size();
			}
			// Builds the normal equations M·c = b. M sums v·vᵀ over the rows, with v = (lat
			// offset, lon offset, 1), and bx and by sum v times the pixel x and pixel y.
			double[][] m = new double[3][3];
			double[] bx = new double[3], by = new double[3];
			for (double[] r : rows) {
				double[] v = { r[0] - lat0, r[1] - lon0, 1 };
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						m[i][j] += v[i] * v[j];
					}
					bx[i] += v[i] * r[2];
					by[i] += v[i] * r[3];
				}
			}
			// The same matrix solves for both axes, and either solution being null drops the whole
			// fit.
			double[] cx = solve(m, bx), cy = solve(m, by);
			if (cx == null || cy == null) {
				return null;
			}
			// The fit was made in offsets from the mean, so the constant is shifted back. From
			// a·(lat−lat0) + b·(lon−lon0) + c it follows that the raw constant is c − a·lat0 −
			// b·lon0.
			cx[2] -= cx[0] * lat0 + cx[1] * lon0;
			cy[2] -= cy[0] * lat0 + cy[1] * lon0;
			return new Georef(cx, cy);
		}

		/** Cramer's rule for a 3x3 system; null when singular (points in a line). */
		private static double[] solve(double[][] m, double[] b) {
			double det = det(m[0], m[1], m[2]);
			// A determinant this close to zero, for example from rows that all lie on one line,
			// counts as singular.
			if (Math.abs(det) < 1e-18) {
				return null;
			}
			double[] x = new double[3];
			for (int k = 0; k < 3; k++) {
				double[][] t = new double[3][];
				for (int i = 0; i < 3; i++) {
					t[i] = m[i].clone();
					// Cramer's rule puts b in place of column k. The rows are cloned so that m
					// stays intact for the next k.
					t[i][k] = b[i];
				}
				x[k] = det(t[0], t[1], t[2]) / det;
			}
			return x;
		}

		private static double det(double[] a, double[] b, double[] c) {
			// Expands the 3×3 determinant along the first row (a).
			return a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0]) + a[2] * (b[0] * c[1] - b[1] * c[0]);
		}

		/** Turns the result by deg degrees counter-clockwise about pixel (px, py). */
		void rotate(double deg, double px, double py) {
			double r = Math.toRadians(deg), cos = Math.cos(r), sin = Math.sin(r);
			double[] nx = new double[3], ny = new double[3];
			for (int i = 0; i < 3; i++) {
				// Only the constant terms are shifted by the pivot, because the latitude and
				// longitude coefficients are directions and not positions.
				double dx = cx[i] - (i == 2 ? px : 0), dy = cy[i] - (i == 2 ? py : 0);
				// screen y points down, so counter-clockwise is (x cos + y sin, -x sin + y cos)
				nx[i] = dx * cos + dy * sin + (i == 2 ? px : 0);
				ny[i] = -dx * sin + dy * cos + (i == 2 ? py : 0);
			}
			// Coefficients are overwritten in place, so each call turns the result further from
			// the previous state.
			System.arraycopy(nx, 0, cx, 0, 3);
			System.arraycopy(ny, 0, cy, 0, 3);
		}

		double[] toPixel(double lat, double lon) {
			return new double[] { cx[0] * lat + cx[1] * lon + cx[2], cy[0] * lat + cy[1] * lon + cy[2] };
		}
	}
}
