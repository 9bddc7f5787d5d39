/*
 * Drives the Maps tab's other screens: static image maps, downloaded tiled maps, image maps placed
 * by GPS fix, parking maps, bundled and zipped tile maps, the camera view, waypoint photos and the
 * track settings. Each test opens its screen from the cell's intent or a hand-made intent, waits
 * for layout through imageMap() or shown(), and checks the view's state directly. Where a value is
 * not exposed, field() reads it by reflection from the class that declares it.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.map.ar.ArMapActivity;
import com.zenvevia.amp.lib.map.ar.CustomCameraView;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.zenvevia.amp.lib.map.gps_map.GPSPhotoActivity;
import com.zenvevia.amp.lib.map.gps_map.GpsMapSettingsActivity;
import com.zenvevia.amp.lib.map.gps_map.parking.AdvancedParkingMapActivity;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingOverlay;
import com.zenvevia.amp.lib.map.gps_map.tile.MapKeyActivity;
import com.zenvevia.amp.lib.map.gps_map.tile.TileAssetMapActivity;
import com.zenvevia.amp.lib.map.gps_map.tile.TileOverlay;
import com.zenvevia.amp.lib.map.gps_map.tile.ZippedTileMapActivity;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.zenvevia.amp.lib.map.parking.ExpressParkingMapActivity;
import com.zenvevia.amp.lib.map.parking.GpsParkingMapActivity;
import com.zenvevia.amp.lib.map.tiled.TileMapActivity;

/** The image, tile, parking and camera maps of the Maps tab. */
public class MapJobsTest extends MapHostTest {

	/**
	 * The image map is taken as the first child of the map frame and cast to whatever view type
	 * the caller expects; a wrong type fails with ClassCastException at the caller.
	 */
	static <V extends StaticMapView> V imageMap(Activity map) {
		return shown((V) ((ViewGroup) map.findViewById(R.id.map_frame)).getChildAt(0));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The field is looked up on the given class, not on o's runtime class, so a private field
	 * declared by a superclass is reachable by naming that superclass.
	 */
	static Object field(Object o, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void theStaticMapShowsTheServersImageAndKeepsIt() {
		Intent intent = mapIntent("Route Overview");
		StaticMapView view = imageMap(open(intent));
		assertEquals(800, view.map.getWidth());
		assertEquals(600, view.map.getHeight());
		// Once the content server is stopped, the second open can only show the image it kept from
		// the first.
		server.stop();
		server = null;
		assertEquals(800, imageMap(open(intent)).map.getWidth());
	}

	/** A picture two halvings over 1280 a side is decoded at a quarter of its size. */
	@Test
	public void aLargeStaticMapIsDecodedAtAQuarter() throws Exception {
		Intent intent = mapIntent("Route Overview");
		// The local file path is built from the map's stored address, so the planted picture sits
		// where a download would have written it.
		String url = Factory.getMainDatabase().getItemExtraProperty(intent.getIntExtra("Id", 0), "MapUrl");
		File local = new File(main.getFilesDir(), ImageFinder.getFileName(url, url.substring(url.lastIndexOf('/') + 1)));
		try (FileOutputStream out = new FileOutputStream(local)) {
			// A 5120 by 64 picture is written as PNG; halving twice gives 5120 / 2 / 2 = 1280, the
			// width asserted below.
			Bitmap.createBitmap(5120, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(1280, imageMap(open(intent)).map.getWidth());
	}

	@Test
	public void theTiledMapIsDownloadedUnpackedAndShownUntilDeleted() throws Exception {
		TileMapActivity map = openMap("Museum Floor Plan");
		final ViewGroup tiles = (ViewGroup) shown((ViewGroup) map.findViewById(R.id.tiled_view)).getChildAt(0);
		// Tiles load asynchronously, so the test waits until at least four tile views show a
		// picture.
		idleUntil(() -> shownTiles(tiles) >= 4);
		File folder = new File(map.getFilesDir(), "maps/museum");
		assertTrue(new File(folder, "1-1-1.jpg").exists());
		// The trash button deletes the whole map folder and closes the screen.
		map.findViewById(R.id.trashcan).performClick();
		assertFalse(folder.exists());
		assertTrue(map.isFinishing());
	}

	/** A file in the installed map's folder that is not named like a tile is passed over. */
	@Test
	public void theInstalledTiledMapPassesOverAFileNotNamedLikeATile() throws Exception {
		Intent intent = mapIntent("Museum Floor Plan");
		Activity first = open(intent);
		// The first open downloads and unpacks the map, so the stray file can be created inside
		// the installed folder.
		awaitBackgroundWork();
		assertTrue(new File(first.getFilesDir(), "maps/museum/README").createNewFile());
		TileMapActivity map = (TileMapActivity) open(intent);
		awaitBackgroundWork();
		// No error dialog may show for the stray file, and the tiles must still load.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		final ViewGroup tiles = (ViewGroup) shown((ViewGroup) map.findViewById(R.id.tiled_view)).getChildAt(0);
		idleUntil(() -> shownTiles(tiles) >= 4);
	}

	/** A tiled map item with no stored map path ends in the error message, as a failed download does. */
	@Test
	public void aTiledMapWithoutAMapPathEndsInTheErrorMessage() {
		Intent intent = mapIntent("Museum Floor Plan");
		// Deletes only this item's MapPath property, leaving the map item itself in place.
		Factory.getMainDatabase().delete("ItemExtraProperties", "ItemId=? AND PropertyName=?", String.valueOf(intent.getIntExtra("Id", 0)), "MapPath");
		open(intent);
		awaitBackgroundWork();
		assertEquals("There was an error processing your map.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Tile views showing a picture (the view also lays empty cells around the map). */
	private static int shownTiles(ViewGroup container) {
		// Counts only tile views with a picture, so empty cells around the map are not counted.
		int n = 0;
		for (int i = 0; i < container.getChildCount(); i++)
			if (((android.widget.ImageView) container.getChildAt(i)).getDrawable() != null)
				n++;
		return n;
	}

	@Test
	public void theImageGpsMapPlacesTheFixByItsCornersAndSaysWhenItIsOff() throws Exception {
		Intent intent = mapIntent("Chicago GPS");
		// The fix is set before opening, so the first layout already has a position to place.
		fix(41.8789, -87.6395);
		Activity map = open(intent);
		AmpMapView view = imageMap(map);
		PointF me = (PointF) field(view, AmpMapView.class, "myLocation");
		// The map's left edge is at longitude -88.25 and it spans 0.7 degrees over 800 pixels:
		// (-87.6395 + 88.25) / 0.7 * 800 is about 697.7.
		assertEquals((-87.6395 + 88.25) / 0.7 * 800, me.x, 0.5);
		// The top edge is at latitude 41.95, and y grows downward over 600 pixels: (41.95 -
		// 41.8789) / 0.7 * 600 is about 60.9.
		assertEquals((41.95 - 41.8789) / 0.7 * 600, me.y, 0.5);
		assertEquals(View.GONE, map.findViewById(R.id.status_text).getVisibility());

		// A fix far outside the map's corners clears the stored position and shows the off-map
		// status text.
		fix(51.5, -0.12);
		assertEquals(null, field(view, AmpMapView.class, "myLocation"));
		assertEquals(map.getString(R.string.maps_location_off_map), text(map, R.id.status_text));
	}

	/** A Cartesian map is placed by a least-squares fit of its synced lookup points (Lookup.ItemId = the map). */
	@Test
	public void theCartesianMapIsPlacedByItsLookupPoints() throws Exception {
		Intent intent = mapIntent("Festival Grounds");
		// The cell's intent marks this map as placed from its lookup table.
		assertTrue(intent.getBooleanExtra("useLookupTable", false));
		fix(41.8780, -87.6310);
		AmpMapView view = imageMap(open(intent));
		PointF me = (PointF) field(view, AmpMapView.class, "myLocation");
		assertEquals(240, me.x, 1);
		assertEquals(274.3, me.y, 1);
	}

	@Test
	public void onSiteParkingShowsTheLiveLotStateAndOpensTheTappedLot() {
		GpsParkingMapActivity map = openMap("Event Parking");
		StaticMapView view = imageMap(map);
		awaitBackgroundWork();
		// The tap is given in the map image's own coordinates, converted to screen pixels by the
		// view, so it does not depend on screen size.
		tap(view, (int) view.toScreenX(90), (int) view.toScreenY(92));
		// Main-looper tasks due within half a second are run, so the intent started by the tap is
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent lot = nextStarted();
		assertEquals(27311, lot.getIntExtra("Id", 0));
		// The percent-full value is passed as a string extra.
		assertEquals("75", lot.getStringExtra("parkingPercentFull"));
	}

	@Test
	public void expressParkingUsesItsOwnLotsAndTapBoxes() {
		ExpressParkingMapActivity map = openMap("Express Parking");
		StaticMapView view = imageMap(map);
		awaitBackgroundWork();
		tap(view, (int) view.toScreenX(325), (int) view.toScreenY(139));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent lot = nextStarted();
		assertEquals(27317, lot.getIntExtra("Id", 0));
		// For Express lots the percent-full extra can hold a word, "Open", instead of a number.
		assertEquals("Open", lot.getStringExtra("parkingPercentFull"));
	}

	@Test
	public void theLiveParkingMapOutlinesEachLotWithItsOccupancy() {
		AdvancedParkingMapActivity map = openMap("Parking Finder");
		GPSMapView mv = shown((GPSMapView) map.findViewById(R.id.mapview));
		List<ParkingOverlay> lots = overlays(mv, ParkingOverlay.class);
		// All lots are drawn by a single parking overlay.
		assertEquals(1, lots.size());
		// The point is given in microdegrees, 41.88 and -87.63, and is tapped inside Parking Lot
		// A's outline.
		tap(mv, new com.google.android.maps.GeoPoint(41880000, -87630000));
		assertEquals(View.VISIBLE, map.findViewById(R.id.info).getVisibility());
		// The info text puts the lot name and its occupancy on two lines.
		assertEquals("Parking Lot A\n40% Full", text(map, R.id.info_text));
		map.findViewById(R.id.info_text).performClick();
		Intent lot = nextStarted();
		assertEquals(406, lot.getIntExtra("Id", 0));
		assertEquals("40", lot.getStringExtra("parkingPercentFull"));
	}

	/** The build with R.bool.tiled_gps_map opens advancedgps maps on the bundled tiles. */
	private TileAssetMapActivity tileAssetMap() {
		Intent intent = mapIntent("Route Navigator");
		// The cell normally opens GPSMapActivity, and the intent is redirected to the tile
		// activity before it starts.
		assertEquals(GPSMapActivity.class.getName(), intent.getComponent().getClassName());
		intent.setClass(main, TileAssetMapActivity.class);
		// The fix is set after the intent is taken and before the map opens, as in navigator().
		fix(HERE_LAT, HERE_LON);
		return (TileAssetMapActivity) open(intent);
	}

	@Test
	public void theBundledTileMapLaysTheAssetTilesOverACoveredMap() {
		TileAssetMapActivity map = tileAssetMap();
		GPSMapView mv = shown((GPSMapView) map.findViewById(R.id.mapview));
		// The street and satellite switch is hidden on this map.
		assertEquals(View.INVISIBLE, map.findViewById(R.id.gps_mapmode_group).getVisibility());
		// The cover overlay is first in the list, so it is drawn below every tile layer.
		assertTrue(mv.getOverlays().get(0) instanceof com.zenvevia.amp.lib.map.gps_map.MapCoverOverlay);
		TileOverlay base = map.smallestOverlay;
		// The smallest-scale layer holds 100 tiles, and its first tile has a marker image.
		assertEquals(100, base.size());
		assertNotNull(base.getItem(0).getMarker(0));
		assertEquals(14, mv.getZoomLevel());
	}

	@Test
	public void theKeyOfTheBundledTileMapOpensFromItsMenu() {
		TileAssetMapActivity map = tileAssetMap();
		shown(map.findViewById(R.id.mapview));
		chooseOption(map, "Key");
		Intent key = nextStarted();
		assertEquals(MapKeyActivity.class.getName(), key.getComponent().getClassName());
		// The opened screen's title confirms the intent reached the key screen.
		assertEquals("Key", open(key).getTitle().toString());
	}

	@Test
	public void theDownloadedTileMapKeepsToTheZoomsAndPlaceOfItsTiles() {
		ZippedTileMapActivity map = openMap("Downtown Tiles");
		final GPSMapView mv = shown((GPSMapView) map.findViewById(R.id.mapview));
		// Tiles are unpacked in the background, so the test waits for the first tile layer to have
		// items.
		idleUntil(() -> map.smallestOverlay != null && map.smallestOverlay.size() > 0);
		assertTrue(new File(map.getFilesDir(), "maps/downtown").isDirectory());
		assertEquals(41.88, map.smallestOverlay.getItem(0).getPoint().getLatitudeE6() / 1e6, 0.03);
		// Zooms 18 and 3 lie outside the tiles, and zoomToBounds answers 15 and 14 for them,
		// pulling the zoom back to the levels the tiles cover.
		mv.getController().setZoom(18);
		assertEquals(15, map.zoomToBounds());
		mv.getController().setZoom(3);
		assertEquals(14, map.zoomToBounds());
		// The map's centre must lie inside the tiles' bounds.
		assertTrue(mv.checkBounds(mv.getMapCenter()));
	}

	@Test
	public void theCameraViewLabelsWhatIsAtThePlacesAheadAfterTheFirstRunHelp() throws Exception {
		Intent intent = mapIntent("Look Around");
		assertEquals(50000f, intent.getFloatExtra("armaximumdistance", 0), 0);
		// The camera screen needs camera, location and compass features on the device, so all
		// three are turned on in the shadow package manager.
		for (String f : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_SENSOR_COMPASS })
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(f, true);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		// Accelerometer and magnetometer shadows are registered so the activity has sensors to
		// listen to.
		Sensor gravity = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(gravity);
		shadowOf(sm).addSensor(magnet);

		ArMapActivity ar = (ArMapActivity) open(intent);
		Location here = fix(HERE_LAT, HERE_LON);
		View help = ar.findViewById(R.id.start_ar_button);
		assertEquals(View.VISIBLE, ar.findViewById(R.id.additional_ar_instructions).getVisibility());
		// Tapping the help button removes it from the layout and records in preferences that it
		// has been shown.
		help.performClick();
		assertEquals(null, ar.findViewById(R.id.start_ar_button));
		assertTrue(ar.getSharedPreferences("Ar_Prefs", 0).getBoolean("shownArInfo", false));

		Location art = new Location("t");
		art.setLatitude(41.8796);
		art.setLongitude(-87.6237);
		// The true bearing to the Art Institute minus the local magnetic declination gives the
		// magnetic heading that the compass readings must show.
		float heading = here.bearingTo(art) - new GeomagneticField(41.8787f, -87.6403f, 0, System.currentTimeMillis()).getDeclination();
		double h = Math.toRadians(heading);
		for (int i = 0; i < 15; i++) {
			// Gravity along +y means the phone is held upright, and the field's horizontal part is
			// rotated by h in the x-z plane; the same pair is sent 15 times, so every reading the
			// activity takes stays on this heading.
			shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(gravity, new float[] { 0, 9.81f, 0 }).build());
			shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
					.newBuilder(magnet, new float[] { (float) (-20 * Math.sin(h)), -50, (float) (-20 * Math.cos(h)) }).build());
		}
		CustomCameraView cv = (CustomCameraView) field(ar, ArMapActivity.class, "cv");
		List<String> names = new ArrayList<String>();
		// Each label's name is read by reflection on its own runtime class.
		for (Object label : (List<?>) field(cv, CustomCameraView.class, "labels"))
			names.add((String) field(label, label.getClass(), "name"));
		assertTrue(names.toString(), names.contains("Art Institute of Chicago"));
		assertTrue(names.toString(), names.contains("Route 66 Begin Sign"));
		// Gemini Giant must not be among the labels at this position and heading.
		assertFalse(names.contains("Gemini Giant"));
	}

	/** Far from every place of the map the camera view says so instead of labelling nothing. */
	@Test
	public void theCameraViewWarnsWhenNoPlaceIsWithinItsRange() {
		Intent intent = mapIntent("Look Around");
		for (String f : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_SENSOR_COMPASS })
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(f, true);
		Activity ar = open(intent);
		// The fix is set after opening, so the warning comes from a location update rather than
		// from the start.
		fix(51.5, -0.12);
		assertEquals(ar.getString(R.string.augmented_reality_location_warning), text(ar, R.id.error_message));
		assertEquals(View.VISIBLE, ar.findViewById(R.id.error_message).getVisibility());
	}

	/** The photo screen of a waypoint, opened as the waypoint's info box opens it (Id = waypoint, mapId). */
	@Test
	public void aWaypointKeepsThePhotosTakenForItUntilOneIsDeleted() throws Exception {
		Intent intent = new Intent(main(), GPSPhotoActivity.class).putExtra("Id", 7).putExtra("mapId", 306);
		// Taking a photo needs a camera feature and mounted external storage, so both are set
		// before the screen opens.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		GPSPhotoActivity photos = (GPSPhotoActivity) open(intent);
		Gallery gallery = (Gallery) photos.findViewById(R.id.gallery);
		assertEquals(0, gallery.getAdapter().getCount());

		photos.findViewById(R.id.take_photo_button).performClick();
		Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names the output file, and the test writes the photo there itself
		// because no camera app runs.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// A fixed seed of 1 makes the noise picture the same on every run.
		java.util.Random r = new java.util.Random(1);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				img.setRGB(x, y, r.nextInt());
		javax.imageio.ImageIO.write(img, "png", shot);
		// The camera's successful result is delivered as if it had returned, and the gallery adds
		// the new photo.
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(1, gallery.getAdapter().getCount());

		GPSPhotoActivity again = (GPSPhotoActivity) open(intent);
		Gallery kept = (Gallery) again.findViewById(R.id.gallery);
		assertEquals(1, kept.getAdapter().getCount());
		again.findViewById(R.id.delete_button).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> true);
		assertEquals(0, kept.getAdapter().getCount());
		// A fresh open also shows no photos, so the deletion was stored and not only shown.
		assertEquals(0, open(intent).<Gallery>findViewById(R.id.gallery).getAdapter().getCount());
	}

	/** The track thresholds screen: + and - step the value, a released drag is kept. */
	@Test
	public void theTrackSettingsStepAndKeepTheAccuracy() {
		Intent intent = new Intent(main(), GpsMapSettingsActivity.class);
		Activity settings = open(intent);
		assertEquals("600 feet", text(settings, R.id.accuracy_text));
		// Each + or - click moves the accuracy by one foot: 600 becomes 601, and two - clicks give
		// 599.
		settings.findViewById(R.id.accuracy_plus_button).performClick();
		assertEquals("601 feet", text(settings, R.id.accuracy_text));
		settings.findViewById(R.id.accuracy_minus_button).performClick();
		settings.findViewById(R.id.accuracy_minus_button).performClick();
		assertEquals("599 feet", text(settings, R.id.accuracy_text));
		SeekBar bar = shown((SeekBar) settings.findViewById(R.id.accuracy_bar));
		// A tap 20 pixels past the bar's right end sets the largest value, 3000 feet.
		tap(bar, bar.getWidth() + 20, bar.getHeight() / 2);
		assertEquals("3000 feet", text(settings, R.id.accuracy_text));
		// Reopening the screen shows 3000, so the released drag was saved.
		assertEquals("3000 feet", text(open(intent), R.id.accuracy_text));
	}

	/** A distance stepped with + or - is kept when the screen is left. */
	@Test
	public void theTrackSettingsKeepASteppedDistance() {
		Intent intent = new Intent(main(), GpsMapSettingsActivity.class);
		Activity settings = open(intent);
		assertEquals("30 feet", text(settings, R.id.distance_text));
		settings.findViewById(R.id.distance_plus_button).performClick();
		settings.findViewById(R.id.distance_plus_button).performClick();
		// The screen is finished without any save action, so the 32 read after reopening must have
		// been stored when it was left.
		settings.finish();
		assertEquals("32 feet", text(open(intent), R.id.distance_text));
	}
}
