/*
 * Checks the location list screens and the app-wide location service against set GPS fixes, using
 * MapHostTest's helpers to start the app, set fixes and open maps. rows reads one view per list
 * row and turns hidden views into empty strings, so names and distances line up by position. The
 * last test pauses one map and checks that a later fix still reaches another map.
 */
package com.zenvevia.amp.lib.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.AmpMapActivity;
import com.zenvevia.amp.lib.map.MapHostTest;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;

/** The location lists and the app-wide location service. */
public class LocationJobsTest extends MapHostTest {

	/**
	 * Builds each row with a null convertView, so every row gets a fresh view; a view that is not
	 * VISIBLE gives "", and the id must name a TextView.
	 */
	static List<String> rows(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv).findViewById(id);
			out.add(v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "");
		}
		return out;
	}

	@Test
	public void nearestStopsListsThePlacesByDistanceFromTheFix() {
		Activity explore = openTab(main(), "20_Menu");
		// The fix is set before the list opens, so the list is ordered from it.
		fix(HERE_LAT, HERE_LON);
		Activity nearest = open(clickRow(explore, "Nearest Stops"));
		assertTrue(nearest instanceof NearestLocationActivity);
		ListView lv = list(nearest);
		List<String> names = rows(lv, R.id.name);
		assertEquals("Lou Mitchell's", names.get(0));
		assertEquals("Gemini Giant", names.get(names.size() - 1));
		// The nearest place shows its distance as ".04 miles", without a leading zero.
		assertEquals(".04 miles", rows(lv, R.id.distance).get(0));
		// Clicking a row starts its item with the place's id in the Id extra, 401 here.
		assertEquals(401, clickRow(nearest, "Lou Mitchell's").getIntExtra("Id", 0));
	}

	/** Standing at a place hides its distance; its row, reused for the next place, shows that one's. */
	@Test
	public void aRowReusedForAFartherPlaceShowsItsDistance() {
		Activity explore = openTab(main(), "20_Menu");
		// This fix stands at the first listed place, so that row hides its distance.
		fix(41.8789, -87.6395);
		ListView lv = list(open(clickRow(explore, "Nearest Stops")));
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.GONE, first.findViewById(R.id.distance).getVisibility());
		// Passing the first row as convertView makes the adapter reuse it; the distance must
		// become visible again for the farther place rather than stay GONE.
		View reused = lv.getAdapter().getView(1, first, lv);
		assertEquals("Parking Lot A", ((TextView) reused.findViewById(R.id.name)).getText().toString());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.distance).getVisibility());
	}

	@Test
	public void theMapsNearMeMenuListsItsPlacesNearestFirst() {
		Intent intent = mapIntent("Route Navigator");
		fix(HERE_LAT, HERE_LON);
		GPSMapActivity map = (GPSMapActivity) open(intent);
		shown(map.findViewById(R.id.mapview));
		chooseOption(map, "Near Me");
		Intent near = nextStarted();
		assertEquals(LocationsActivity.class.getName(), near.getComponent().getClassName());
		// The Near Me list is started for the Route Navigator map's id, 306.
		assertEquals(306, near.getIntExtra("mapId", 0));
		ListView lv = list(open(near));
		List<String> names = rows(lv, R.id.name);
		// All seven places are listed, Lou Mitchell's first, Parking Lot A second and Gemini Giant
		// last.
		assertEquals(7, names.size());
		assertEquals("Lou Mitchell's", names.get(0));
		assertEquals("Parking Lot A", names.get(1));
		assertEquals("Gemini Giant", names.get(6));
	}

	/** One screen stopping its updates leaves the other screens' updates running. */
	@Test
	public void aScreenThatStopsListeningDoesNotSilenceTheOthers() {
		Intent gps = mapIntent("Route Navigator");
		Intent image = mapIntent("Chicago GPS");
		fix(41.8789, -87.6395);
		ActivityController<AmpMapActivity> imageMap = Robolectric.buildActivity(AmpMapActivity.class, image).setup();
		ActivityController<GPSMapActivity> gpsMap = Robolectric.buildActivity(GPSMapActivity.class, gps).setup();
		// Pausing the GPS map stops only its updates.
		gpsMap.pause();
		// A fix far from Chicago must still reach the image map, whose status then reports the
		// location as off the map.
		fix(51.5, -0.12);
		TextView status = (TextView) imageMap.get().findViewById(R.id.status_text);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(imageMap.get().getString(R.string.maps_location_off_map), status.getText().toString());
	}
}
