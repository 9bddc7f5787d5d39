/*
 * Drives the Route Navigator map screen end to end: pins and their info boxes, the Near Me list,
 * the slider's extra pin layer, My Spot, street and satellite modes, directions from the local
 * stub server, followed friends, tours and the Nearest on Map upgrade prompt. Most tests open the
 * map through navigator(), which sets a GPS fix before the activity starts, and then read the
 * laid-out map view through mapView(). Pins are looked up by name across every LocationsOverlay,
 * and taps are sent at a pin's projected pixel position.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.gson.JsonParser;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.ff.FriendFinderActivity;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.map.gps_map.DirectionsOverlay;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.zenvevia.amp.lib.map.gps_map.TourService;
import com.zenvevia.amp.lib.map.gps_map.friend.FriendsOverlay;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.zenvevia.amp.lib.persistance.DatabaseService;

/** The GPS map ("Route Navigator", advancedgps) and what its screen offers. */
public class GpsMapJobsTest extends MapHostTest {

	/**
	 * Returns the map only after it has been laid out and drawn once, so tapping a pin's projected
	 * point hits it.
	 */
	static GPSMapView mapView(Activity map) {
		return shown((GPSMapView) map.findViewById(R.id.mapview));
	}

	/**
	 * Assumes the view with that id is a TextView; any other view type throws ClassCastException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first pin of that name on the map. */
	static LocationItem pin(GPSMapView mv, String name) {
		// Searches the overlays in the map's own order and each overlay's items by index, so the
		// first match wins when two layers hold the same name; a missing name gives null, and the
		// tests treat that as a failed lookup.
		for (LocationsOverlay o : overlays(mv, LocationsOverlay.class))
			for (int i = 0; i < o.size(); i++)
				if (name.equals(o.getItem(i).getName()))
					return o.getItem(i);
		return null;
	}

	private GPSMapActivity navigator() {
		// The intent is taken from the Maps tab before the fix is set, so the map starts with a
		// location already known; compare directionsOpenedBeforeTheFirstFixWaitForIt, which leaves
		// the fix out.
		Intent intent = mapIntent("Route Navigator");
		fix(HERE_LAT, HERE_LON);
		return (GPSMapActivity) open(intent);
	}

	@Test
	public void aPinShowsItsInfoBoxWhoseTextOpensThePlace() {
		GPSMapActivity map = navigator();
		GPSMapView mv = mapView(map);
		// Several named places must each have a pin before a tap is tried; the place name is the
		// assertion message, so a failure names the missing pin.
		for (String place : new String[] { "Lou Mitchell's", "Route 66 Begin Sign", "Joliet Area Historical Museum", "Gemini Giant" })
			assertTrue(place, pin(mv, place) != null);
		// The tap goes to the pin's pixel position as projected by the map, so it depends on the
		// draw done in mapView().
		tap(mv, pin(mv, "Art Institute of Chicago").getPoint());
		assertEquals(View.VISIBLE, map.findViewById(R.id.info).getVisibility());
		assertEquals("Art Institute of Chicago", text(map, R.id.info_text));
		map.findViewById(R.id.info_text).performClick();
		// The info text opens the place's own screen, whose intent carries the item id of the Art
		// Institute.
		assertEquals(403, nextStarted().getIntExtra("Id", 0));
	}

	@Test
	public void aPlaceChosenFromTheMapsNearMeListIsCentredAndMarked() {
		GPSMapActivity map = navigator();
		mapView(map);
		chooseOption(map, "Near Me");
		// The Near Me list returns an intent back to the map, carrying the chosen landmark's id
		// rather than opening the place.
		Intent back = clickRow(open(nextStarted()), "Joliet Area Historical Museum");
		assertEquals(404, back.getIntExtra("LandmarkId", 0));
		GPSMapActivity landmark = (GPSMapActivity) open(back);
		GPSMapView mv = mapView(landmark);
		// Main-looper tasks due within the next second are run before the centre and info box are
		// checked, since the checks below depend on them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// GeoPoint stores microdegrees, so dividing by 1E6 gives degrees, compared to within a
		// thousandth.
		assertEquals(41.525, mv.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		assertEquals(-88.0817, mv.getMapCenter().getLongitudeE6() / 1E6, 0.001);
		assertEquals(View.VISIBLE, landmark.findViewById(R.id.info).getVisibility());
		assertEquals("Joliet Area Historical Museum", text(landmark, R.id.info_text));
	}

	@Test
	public void theSliderButtonShowsAndHidesItsLayerOfPins() {
		GPSMapActivity map = navigator();
		GPSMapView mv = mapView(map);
		final HorizontalListView slider = (HorizontalListView) map.findViewById(R.id.listview);
		// The slider's adapter is set only after loading, so the test idles until it exists before
		// reading it.
		idleUntil(() -> slider.getAdapter() != null);
		assertEquals(View.VISIBLE, map.findViewById(R.id.slider_import).getVisibility());
		assertEquals(1, slider.getAdapter().getCount());
		View button = slider.getAdapter().getView(0, null, slider).findViewById(R.id.image);
		// The count before the click is kept so the test can show that exactly one layer is added
		// and find it at the end of the list.
		int before = overlays(mv, LocationsOverlay.class).size();
		button.performClick();
		List<LocationsOverlay> shown = overlays(mv, LocationsOverlay.class);
		assertEquals(before + 1, shown.size());
		LocationsOverlay layer = shown.get(shown.size() - 1);
		assertEquals("Parking Lot A", layer.getItem(0).getName());
		assertEquals("Parking Lot B", layer.getItem(1).getName());
		// A second click on the same button takes that same layer off the map again.
		button.performClick();
		assertFalse(mv.getOverlays().contains(layer));
	}

	@Test
	public void markMySpotDropsAPinAtTheFixThatTheNextVisitShows() {
		GPSMapActivity map = navigator();
		mapView(map);
		// The new pin is placed at the current fix, which navigator() set to HERE_LAT and
		// HERE_LON.
		map.findViewById(R.id.my_spot_tool_button).performClick();
		GeoPoint spot = pin(mapView(map), "My Spot").getPoint();
		// A tolerance of 1e-5 degrees covers rounding to whole microdegrees in GeoPoint.
		assertEquals(HERE_LAT, spot.getLatitudeE6() / 1E6, 1e-5);
		assertEquals(HERE_LON, spot.getLongitudeE6() / 1E6, 1e-5);

		// Reopening with the same intent builds a fresh activity, so the pin there can only come
		// from stored data.
		GPSMapActivity again = (GPSMapActivity) open(map.getIntent());
		assertEquals(spot, pin(mapView(again), "My Spot").getPoint());
	}

	@Test
	public void theToolbarSwitchesBetweenStreetAndSatellite() throws Exception {
		GPSMapActivity map = navigator();
		GPSMapView mv = mapView(map);
		// Street mode is the starting state, with its radio button checked.
		assertTrue(((android.widget.RadioButton) map.findViewById(R.id.street_view_tool_button)).isChecked());
		assertFalse(satellite(mv));
		map.findViewById(R.id.sat_view_tool_button).performClick();
		assertTrue(satellite(mv));
		map.findViewById(R.id.street_view_tool_button).performClick();
		assertFalse(satellite(mv));
	}

	private static boolean satellite(GPSMapView mv) throws Exception {
		// Mode is read from MapView's private satellite field, because the test checks the state
		// itself rather than a button.
		java.lang.reflect.Field f = com.google.android.maps.MapView.class.getDeclaredField("satellite");
		f.setAccessible(true);
		return f.getBoolean(mv);
	}

	@Test
	public void directionsToTheMapsDestinationAreDrawnTimedAndListed() {
		// The stub directions server must be running before the map opens, since the first route
		// request is sent as soon as a fix is known.
		startDirections();
		final GPSMapActivity map = navigator();
		final GPSMapView mv = mapView(map);
		idleUntil(() -> !overlays(mv, DirectionsOverlay.class).isEmpty());
		// The first recorded request is the walking route to the map's own destination, with
		// spaces encoded as plus signs.
		assertTrue(directions.requests.get(0).contains("destination=Art+Institute+of+Chicago"));
		assertTrue(directions.requests.get(0).contains("mode=walking"));
		// The regex accepts both "1 min" and "N mins", because the time comes from the stub's
		// route data.
		assertTrue(text(map, R.id.walking_dir_text), text(map, R.id.walking_dir_text).matches("About \\d+ mins? by walk"));

		map.findViewById(R.id.listToggle).performClick();
		ListView steps = (ListView) map.findViewById(R.id.directions_list);
		assertEquals(View.VISIBLE, steps.getVisibility());
		// Row 0 of the list is a header naming the travel mode and the start, and the steps follow
		// from row 1.
		assertEquals("Walking directions from Current Location", step(steps, 0));
		assertEquals("Head north", step(steps, 1));
		assertEquals("Turn east toward Art Institute of Chicago", step(steps, 2));
		assertEquals("Arrive at Art Institute of Chicago", step(steps, 3));

		map.findViewById(R.id.drive_dir_tool_button).performClick();
		// The test waits for the second request and for the label to change to "by drive", as both
		// happen asynchronously after the click.
		idleUntil(() -> directions.requests.size() >= 2 && text(map, R.id.walking_dir_text).endsWith("by drive"));
		assertTrue(directions.requests.get(directions.requests.size() - 1).contains("mode=driving"));
	}

	private static String step(ListView steps, int row) {
		// Each call builds the row view afresh with no view to reuse, reading only its
		// instructions text.
		return ((TextView) steps.getAdapter().getView(row, null, steps).findViewById(R.id.instructions)).getText().toString();
	}

	@Test
	public void directionsOpenedBeforeTheFirstFixWaitForIt() {
		startDirections();
		GPSMapActivity map = (GPSMapActivity) open(mapIntent("Route Navigator"));
		final GPSMapView mv = mapView(map);
		// With no fix yet, the map shows a toast and sends no route request until a location
		// arrives.
		assertEquals("Waiting for a GPS fix.", ShadowToast.getTextOfLatestToast());
		assertTrue(directions.requests.isEmpty());
		fix(HERE_LAT, HERE_LON);
		// The later fix alone starts the route request, with no further user action.
		idleUntil(() -> !overlays(mv, DirectionsOverlay.class).isEmpty());
		assertTrue(directions.requests.get(0).contains("mode=walking"));
	}

	@Test
	public void theWalkingManInAPinsBoxRoutesOnFootToThatPlace() {
		startDirections();
		GPSMapActivity map = navigator();
		GPSMapView mv = mapView(map);
		tap(mv, pin(mv, "Gemini Giant").getPoint());
		map.findViewById(R.id.info_photo).performClick();
		// The walking man opens a new map activity routed to that pin rather than rerouting the
		// current one.
		final GPSMapActivity walk = (GPSMapActivity) open(nextStarted());
		mapView(walk);
		// Two requests are expected: request 0 is the new map's default destination and request 1
		// is the leg to the pin.
		idleUntil(() -> directions.requests.size() == 2);
		// The destination is the pin's latitude and longitude joined by a URL-encoded comma (%2C).
		assertTrue(directions.requests.get(1).contains("destination=41.307899%2C-88.146599&mode=walking"));
		ListView steps = (ListView) walk.findViewById(R.id.directions_list);
		// The last row of the step list is read, so the check holds however many steps the route
		// has.
		assertEquals("Arrive at Gemini Giant", step(steps, steps.getAdapter().getCount() - 1));
	}

	@Test
	public void theWalkingManDoesNothingOnceATapOffThePinsDroppedTheSelection() {
		GPSMapActivity map = navigator();
		GPSMapView mv = mapView(map);
		tap(mv, pin(mv, "Gemini Giant").getPoint());
		// The info box stays on screen after this tap, but the tap clears the selected pin behind
		// it.
		tapOffThePins(mv);
		assertEquals(View.VISIBLE, map.findViewById(R.id.info).getVisibility());
		map.findViewById(R.id.info_photo).performClick();
		// The photo button must neither open a dialog nor start an activity once no pin is
		// selected.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aLandmarkMarkedOnOpeningIsUnselectedByATapOffThePins() {
		GPSMapActivity map = navigator();
		mapView(map);
		chooseOption(map, "Near Me");
		// The landmark comes from the Near Me list, so it is selected when the map opens rather
		// than by a tap.
		GPSMapActivity landmark = (GPSMapActivity) open(clickRow(open(nextStarted()), "Joliet Area Historical Museum"));
		GPSMapView mv = mapView(landmark);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tapOffThePins(mv);
		assertEquals(View.VISIBLE, landmark.findViewById(R.id.info).getVisibility());
		landmark.findViewById(R.id.info_photo).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Taps the map's upper left, where none of its pins lies. */
	private static void tapOffThePins(GPSMapView mv) {
		// A quarter of the width and height from the top left is a point the test relies on having
		// no pin.
		tap(mv, mv.getWidth() / 4, mv.getHeight() / 4);
	}

	@Test
	public void followedFriendsAreShownWhereTheirPhonesLastReported() throws Exception {
		Intent intent = mapIntent("Route Navigator");
		fix(HERE_LAT, HERE_LON);
		// A controller is kept, not a plain open(), so the test can pause and resume this same map
		// around the Friend Finder screen.
		ActivityController<GPSMapActivity> control = Robolectric.buildActivity(GPSMapActivity.class, intent).setup();
		GPSMapActivity map = control.get();
		mapView(map);
		// The local Friend Finder service on port 8066 gives each session a pin number in "Data",
		// and the second call posts that session's position.
		String sessions = "http://127.0.0.1:8066/friendfinder.svc/app/124/session/";
		int bobsPin = json(sessions + "start?name=Bob").get("Data").getAsInt();
		json(sessions + bobsPin + "?latitude=41.8801&longitude=-87.6298");
		int annsPin = json(sessions + "start?name=Ann").get("Data").getAsInt();
		json(sessions + annsPin + "?latitude=41.879&longitude=-87.63");

		map.findViewById(R.id.friend_finder_button).performClick();
		Intent ffIntent = nextStarted();
		assertEquals(FriendFinderActivity.class.getName(), ffIntent.getComponent().getClassName());
		assertEquals(306, ffIntent.getIntExtra("mapId", 0));
		// The map is paused while Friend Finder runs, so the following resume is when it takes up
		// the newly followed friends.
		control.pause();
		Activity ff = open(ffIntent);
		// Both pins are entered and followed one after the other, so the order Bob then Ann is
		// kept in the overlay checked below.
		for (int pin : new int[] { bobsPin, annsPin }) {
			((EditText) ff.findViewById(R.id.friends_pin_field)).setText(String.valueOf(pin));
			ff.findViewById(R.id.follow_button).performClick();
		}

		// The friend timer's first run waits for the database until the first draw after resume is under way.
		final DatabaseService db = Factory.getMainDatabase();
		// Held so the friend timer, started by resume, blocks on the database and cannot refresh
		// the friends before the draw below begins.
		db.lock();
		control.resume();
		final GPSMapView mv = map.getMapView();
		final List<FriendsOverlay> friends = overlays(mv, FriendsOverlay.class);
		assertEquals(1, friends.size());
		// The overlay is drawn on a throwaway 480 by 800 bitmap canvas, whose first circle
		// releases the database mid-draw.
		friends.get(0).draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			boolean first = true;

			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				if (first) {
					first = false;
					// Unlocking here and then parking the test thread for one second lets the
					// timer's database read run while this draw is still under way.
					db.unlock();
					LockSupport.parkNanos(1000000000L);
				}
				super.drawCircle(cx, cy, radius, paint);
			}
		}, mv, false);
		// The timer refreshes the overlay in the background, so the test waits until both followed
		// friends are in it.
		idleUntil(() -> friends.get(0).size() == 2);
		assertEquals("Bob", friends.get(0).getItem(0).getName());
		assertEquals("Ann", friends.get(0).getItem(1).getName());
		assertEquals(41.8801, friends.get(0).getItem(0).getPoint().getLatitudeE6() / 1E6, 1e-6);
		// Pausing at the end keeps the map's friend timer from running on after the test.
		control.pause();
	}

	/** A friend whose stored log time has no offset, so that no time is read from it, is still drawn. */
	@Test
	public void aFriendWhoseLogTimeHasNoOffsetIsStillDrawn() {
		Intent intent = mapIntent("Route Navigator");
		fix(HERE_LAT, HERE_LON);
		Friend cy = new Friend("Cy");
		cy.setPin(77);
		cy.setLatitude(41.88);
		cy.setLongitude(-87.63);
		// This log time value carries no timezone offset.
		cy.setLogTime("/Date(1300000000000)/");
		// Held, so that the friend timer can't refresh the friend before the map has drawn it.
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		ActivityController<GPSMapActivity> control = null;
		try {
			// The friend is saved while the database is held, and the map then opens and draws
			// from the saved row.
			FriendFinderManager.saveFriend(cy);
			control = Robolectric.buildActivity(GPSMapActivity.class, intent).setup();
			assertEquals("Cy", overlays(control.get().getMapView(), FriendsOverlay.class).get(0).getItem(0).getName());
		} finally {
			db.unlock();
			if (control != null)
				control.pause();
		}
	}

	private static com.google.gson.JsonObject json(String url) throws Exception {
		// The try-with-resources closes the reader and its URL stream; the body is read as UTF-8
		// and must be a JSON object, or getAsJsonObject throws.
		try (InputStreamReader in = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}

	@Test
	public void aTourMapWalksFromStopToStopWithTimedLegs() {
		startDirections();
		// Directions and the main screen start before the fix, and the tour is reached through the
		// Menu tab's Tours list, as a user would reach it.
		main();
		fix(HERE_LAT, HERE_LON);
		Activity tours = open(clickRow(openTab(main, "20_Menu"), "Tours"));
		Activity tour = open(clickRow(tours, "Chicago Walk"));
		// Row 1 is the list row whose map button opens the tour map.
		row(list(tour), 1).findViewById(R.id.map_button).performClick();
		final GPSMapActivity map = (GPSMapActivity) open(nextStarted());
		mapView(map);
		assertEquals(View.VISIBLE, map.findViewById(R.id.start_button).getVisibility());
		// Two route requests means one leg per pair of neighbouring stops, for the three stops
		// named below.
		idleUntil(() -> directions.requests.size() == 2);

		map.findViewById(R.id.start_button).performClick();
		idleUntil(() -> text(map, R.id.tour_info_text).contains("Starting Point"));
		assertTrue(text(map, R.id.tour_info_text).endsWith("Lou Mitchell's"));
		// On the first stop there is nothing before it, so the back button is disabled.
		assertFalse(map.findViewById(R.id.prev_tour_button).isEnabled());

		map.findViewById(R.id.next_tour_button).performClick();
		// Each Next moves to the next leg and shows its walking time above "from to" stop names.
		assertTrue(text(map, R.id.tour_info_text), text(map, R.id.tour_info_text).matches("About \\d+ mins? by walk\\s*Lou Mitchell's to Route 66 Begin Sign"));
		map.findViewById(R.id.next_tour_button).performClick();
		assertTrue(text(map, R.id.tour_info_text).endsWith("Route 66 Begin Sign to Art Institute of Chicago"));
		// On the last leg the next button is disabled.
		assertFalse(map.findViewById(R.id.next_tour_button).isEnabled());
	}

	/** Opened again while its legs still load, the tour map has each leg once. */
	@Test
	public void aTourMapOpenedAgainWhileItsLegsLoadHasEachLegOnce() {
		startDirections();
		main();
		fix(HERE_LAT, HERE_LON);
		Activity tour = open(clickRow(open(clickRow(openTab(main, "20_Menu"), "Tours")), "Chicago Walk"));
		row(list(tour), 1).findViewById(R.id.map_button).performClick();
		Intent intent = nextStarted();
		// Both opens come before the background work ends, so the two map activities load the same
		// tour at once.
		mapView(open(intent));
		mapView(open(intent));
		awaitBackgroundWork();
		// The tour holds one entry per leg; two means the second load did not add the legs again.
		assertEquals(2, TourService.getCurrentTour().size());
	}

	/** Near me, opened as the Nearest on Map item opens it past its upgrade check: places with no icon address, or an empty one, get the default pin. */
	@Test
	public void nearMePinsPlacesWithoutAnIconAddress() {
		main();
		ContentValues noIcon = new ContentValues();
		// Item 402's icon address is set to an empty string, the edge case this test covers.
		noIcon.put("ImageUrl", "");
		Factory.getMainDatabase().update("Item", noIcon, "_id=?", "402");
		fix(HERE_LAT, HERE_LON);
		// These are the same extras the Nearest on Map item passes, with the near-me radius read
		// from the app's resources.
		Intent intent = new Intent(main, GPSMapActivity.class).putExtra("Id", 214).putExtra("isLocationAware", true)
				.putExtra("showNearMe", true).putExtra("nearMeRadius", main.getResources().getInteger(R.integer.near_me_radius));
		final GPSMapView mv = mapView(open(intent));
		// The pins load asynchronously, so the test waits until pins of both names appear.
		idleUntil(() -> pin(mv, "Parking Lot A") != null && pin(mv, "Route 66 Begin Sign") != null);
	}

	@Test
	public void theNearestOnMapFinderAsksForTheProUpgradeInThisBuild() {
		tapRow(list(openTab(main(), "20_Menu")), "Nearest on Map");
		// The row opens no activity; the upgrade dialog with a purchase button appears instead.
		assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.purchase_button) != null);
	}
}
