/*
 * Lists the stored locations nearest to the device as a menu. populateMenuItems gathers location
 * items, filtered by the comma-separated keywords in the root item's FilterKeywords property when
 * there are any. It drops items without coordinates, stamps each remaining item with its distance
 * from the last known position and sorts them nearest first. NearestLocationAdapter shows at most
 * LOCATION_LIMIT of those rows with a distance in miles. A click hands the chosen item to the
 * navigation manager together with the map id looked up from rootId.
 */
package com.zenvevia.amp.lib.locations;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.menu.AbstractMenuActivity;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NearestLocationActivity extends AbstractMenuActivity {
	private final String TAG = "NearestLocationActivity";
	/**
	 * Caps the rows the adapter reports, so with 35 sorted items only the 20 nearest are shown
	 * while menuItems still holds all 35.
	 */
	private static int LOCATION_LIMIT = 20;

	@Override
	public void setupOnItemClickListener() {
		ListView lv = getListView();
		Log.d(TAG, "nearest loc map id: " + rootId);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id, cast to int, is used as the index into menuItems, so it must match
				// the item's position in that list.
				Item item = menuItems.get((int) id);
				Factory.getNavigationManager().handleItemClickAndLoadActivity(
						NearestLocationActivity.this, LocationInfoManager
								.getMapId(rootId), item);
			}
		});
	}

	/**
	 * Returns the root item's FilterKeywords split on commas, so "a,b" gives two keywords and
	 * spaces around commas are kept. It returns null when the property is missing or blank, which
	 * makes the caller load all locations. The main database is unlocked in finally even if the
	 * lookup throws.
	 */
	private String[] getKeywords() {
		DatabaseService svc = Factory.getMainDatabase();
		String[] keywords = null;
		try {
			svc.lock();
			String keywordString = svc.getItemExtraProperty(rootId, "FilterKeywords");
			Log.d(TAG, "rootId:" + rootId);
			Log.d(TAG, "have keywords:" + keywordString);
			if(keywordString != null && keywordString.trim().length() > 0){
				keywords = keywordString.split(",");
			}
		}
		finally {
			svc.unlock();
		}
		return keywords;
	}

	
	public List<Item> populateMenuItems() {
		AmpLocationManager lm = Factory.getLocationManager();
		Location currLocation = lm.getLastLocation();
		String[] keywords = getKeywords();
		List<Item> allLocationItems;
		if(keywords == null){
			allLocationItems = LocationInfoManager.getAllLocationsAsItems();
		}
		else{
			allLocationItems = LocationInfoManager.getAllLocationsAsItems(keywords);
		}
		List<Item> actualLocationItems = new ArrayList<Item>(); 
		
		for (Item item : allLocationItems) {
			AmpLocation loc = item.getLocation();
			Location locLocation = loc.getLocation();
			// skip items without a real location
			if (locLocation != null && (locLocation.getLatitude() != 0 || locLocation.getLongitude() != 0)){
				// Without a current fix, distances stay as the AmpLocation already holds them, and
				// the loaded order is kept because sorting is skipped below as well.
				if (currLocation != null) {
					loc.setDistance(currLocation.distanceTo(locLocation));
				}
				actualLocationItems.add(item);
			}
		}
		if (currLocation != null) {
			// sort by distance
			sortByDistance(actualLocationItems);
		}
		
		return actualLocationItems;
	}

	private void sortByDistance(List<Item> nearbyItems) {
		Collections.sort(nearbyItems, new Comparator<Item>() {

			// Orders by ascending distance, and equal distances return 0. Collections.sort is
			// stable, so ties keep their loaded order.
			public int compare(Item object1, Item object2) {
				AmpLocation loc1 = object1.getLocation();
				AmpLocation loc2 = object2.getLocation();
				return (loc1.getDistance() < loc2.getDistance()) ? -1 : (loc1
						.getDistance() > loc2.getDistance()) ? 1 : 0;
			}
		});
	}

	public void setListAdapter() {
		setListAdapter(new NearestLocationAdapter(this, menuItems));
	}
	
	

	public static class NearestLocationAdapter extends MenuAdapter {

		public NearestLocationAdapter(Activity c, List<?> data) {
			super(c, data, false);
		}

		/**
		 * Reports no more than LOCATION_LIMIT rows, so getView is only asked for the first ones in
		 * menuItems order.
		 */
		public int getCount() {
			return (items.size() > LOCATION_LIMIT) ? LOCATION_LIMIT : items.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View newView = convertView;
			LocViewHolder menuHolder;
			Item row = items.get(position);
			if (row.getItemType().equalsIgnoreCase("Header")) {
				newView = setupHeader(newView, row);
			} else {

				// When convertView is not null, we can reuse it directly, there is no need
				// to re-inflate it. We only inflate a new View when the convertView supplied
				// by ListView is null.
				if (newView == null) {
					newView = mInflater.inflate(R.layout.cell_location, null);

					// Creates a ViewHolder and stores references to the child views
					// we want to bind data to.
					menuHolder = new LocViewHolder();
					menuHolder.text = (TextView) newView.findViewById(R.id.name);
					menuHolder.distance = (TextView) newView.findViewById(R.id.distance);
					menuHolder.icon = (ImageView) newView.findViewById(R.id.image);
					menuHolder.nextarrow = (ImageView) newView.findViewById(R.id.nextarrow);

					newView.setTag(menuHolder);
				} else {
					// Get the ViewHolder back to get fast access to the TextView
					menuHolder = (LocViewHolder) newView.getTag();
				}

				// Bind the data efficiently with the holder.
				menuHolder.text.setText(row.getName());
				// Get the distance
				float distance = row.getLocation().getDistance();

				// The pattern has no required integer digit, so a distance that rounds to zero at
				// two decimals prints as ".00 miles" and is hidden by the check below. A value of
				// 1.5 prints as "1.50 miles".
				DecimalFormat df = new DecimalFormat("#.00");

				menuHolder.distance.setText(df.format(DistanceConverter.toMiles(distance)) + " miles");

				if (menuHolder.distance.getText().toString().equals(".00 miles")) {
					menuHolder.distance.setVisibility(View.GONE);
				} else {
					menuHolder.distance.setVisibility(View.VISIBLE);
				}
				if (row.getItemType().equalsIgnoreCase("NoItems")) {
					menuHolder.icon.setImageDrawable(null);
					menuHolder.nextarrow.setImageDrawable(null);
				} else {
					// get icon
					Log.d("MenuAdapter", "icon name:" + row.getImageFileName());
					// The icon is shown only for a non-blank image name that is not the spacer.gif
					// placeholder; otherwise GONE takes it out of the row's layout.
					if (row.getImageFileName() != null && row.getImageFileName().trim().length() > 0
							&& !row.getImageFileName().contains("spacer.gif")) {
						menuHolder.icon.setVisibility(View.VISIBLE);
						Drawable drawable = ImageFinder.getDrawable(row.getImageFileName(), row
								.getImageUrl());
						menuHolder.icon.setImageDrawable(drawable);
					}
					else {
						menuHolder.icon.setVisibility(View.GONE);
					}
					setDisclosureInd(row, menuHolder);
				}

				newView = setBackground(row, newView, menuHolder);
				newView = setupRowHeight(newView, row, menuHolder);

			}
			return newView;
		}

		/**
		 * Extends the shared menu holder with the distance text view, so recycled cell_location
		 * rows can be rebound without view lookups.
		 */
		static class LocViewHolder extends MenuViewHolder {
			TextView distance;
		}
	}
}
