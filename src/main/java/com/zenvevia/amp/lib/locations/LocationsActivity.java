/*
 * onCreate reads the extras, builds a reference Location only when nearMe and nearMeLat are both
 * given, and hands mapId and that position to getLocationItems. That method narrows every location
 * item to the map's item ids, writes each kept item's distance when a position exists, and sorts
 * by it. The list reuses NearestLocationActivity's adapter, and a tap passes mapId and the item to
 * the navigation manager.
 */
package com.zenvevia.amp.lib.locations;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.zenvevia.amp.lib.AMPListActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List of the locations of a map (extra mapId; all locations when 0). With nearMe and a position
 * (nearMeLat, nearMeLon) the list gives each distance and starts with the nearest. A tap opens the
 * location as NearestLocationActivity does.
 */
public class LocationsActivity extends AMPListActivity {
	private static final String TAG = "LocationsActivity";

	private List<Item> locationItems;
	private int mapId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.locations);
		setTitle(getIntent().getStringExtra("Name"));
		mapId = getIntent().getIntExtra("mapId", 0);
		setupBackground(findViewById(R.id.locations_layout));

		Location nearMe = null;
		// nearMeLat must be present as well as the flag; a missing nearMeLon reads as 0.
		if (getIntent().getBooleanExtra("nearMe", false) && getIntent().hasExtra("nearMeLat")) {
			nearMe = new Location("nearMe");
			nearMe.setLatitude(getIntent().getDoubleExtra("nearMeLat", 0));
			nearMe.setLongitude(getIntent().getDoubleExtra("nearMeLon", 0));
		}
		locationItems = getLocationItems(mapId, nearMe);
		Log.d(TAG, "map " + mapId + " has " + locationItems.size() + " locations");

		setListAdapter(new NearestLocationActivity.NearestLocationAdapter(this, locationItems));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Factory.getNavigationManager().handleItemClickAndLoadActivity(LocationsActivity.this, mapId,
						locationItems.get(position));
			}
		});
	}

	private static List<Item> getLocationItems(int mapId, Location nearMe) {
		List<Item> all = LocationInfoManager.getAllLocationsAsItems();
		List<Item> items = new ArrayList<Item>();
		// Stays null when mapId is 0, which means no map filter, so every location is kept.
		Set<Integer> mapLocations = null;
		if (mapId != 0) {
			mapLocations = new HashSet<Integer>();
			for (AmpLocation loc : LocationInfoManager.getLocationsForMap(mapId)) {
				mapLocations.add(loc.getItemId());
			}
		}
		for (Item item : all) {
			// Compares each item's id with the item ids of the map's locations.
			if (mapLocations == null || mapLocations.contains(item.getId())) {
				if (nearMe != null) {
					// Stores the distance on the item's own location object, in metres as
					// Location.distanceTo gives.
					item.getLocation().setDistance(nearMe.distanceTo(item.getLocation().getLocation()));
				}
				items.add(item);
			}
		}
		if (nearMe != null) {
			// Ascending distance, nearest first; without a position the order from
			// getAllLocationsAsItems is kept.
			Collections.sort(items, new Comparator<Item>() {
				public int compare(Item a, Item b) {
					return Float.compare(a.getLocation().getDistance(), b.getLocation().getDistance());
				}
			});
		}
		return items;
	}
}
