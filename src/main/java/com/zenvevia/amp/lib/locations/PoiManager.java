/*
 * Manages GIS waypoint points of interest. The waypoints come from the main database, found by
 * their 'gis waypoint' keyword and, for one park, by a parkid extra property, while each
 * waypoint's on/off state lives in a PoiVisibility table in the user database. Readers first load
 * every visibility row into a map. processPoiResults then turns query rows into WaypointItem
 * objects and inserts a visible row for any waypoint not yet in the map. The setters only rewrite
 * existing PoiVisibility rows, and every database access is bracketed by lock and unlock in a
 * finally block.
 */
package com.zenvevia.amp.lib.locations;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.map.gps_map.waypoint.WaypointItem;
import com.zenvevia.amp.lib.map.gps_map.waypoint.WaypointType;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiManager {
	private static final String TAG = "PoiManager";
	
	public static void setPoiVisibility(int parkId, boolean visible){
		//get pois
		List<WaypointItem> pois = getPois(parkId);
		// The early return is needed because with no ids, deleteCharAt would remove the opening
		// parenthesis and leave a broken IN clause.
		if(pois.isEmpty()){
			return;
		}
		//update
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		for(WaypointItem poi : pois){
			int id = poi.getId();
			poi.setVisible(visible);
			builder.append(id).append(",");
		}
		// Drops the trailing comma, so ids 4 and 7 give "(4,7)".
		builder.deleteCharAt(builder.length() - 1);
		builder.append(")");
		// Visibility is stored as text: Boolean.toString writes "true" or "false", and
		// getPoiVisibility reads it back with Boolean.parseBoolean.
		String query = "UPDATE PoiVisibility SET Visible = '" + Boolean.toString(visible) + "' WHERE ItemID in " + builder.toString();
		Log.d(TAG, "query:" + query);
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			// The update runs when the cursor is first moved.
			Cursor cursor = database.rawQuery(query);
			cursor.moveToFirst();
			cursor.close();
		}
		finally{
			database.unlock();
		}
	}
	
	/**
	 * Returns whether the given park has at least one GIS waypoint location.
	 */
	public static boolean hasPois(int parkId){
		boolean hasPois = false;
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			// The park is matched through an ItemExtraProperties row named parkid whose value is
			// bound as a string parameter, and LIMIT 1 stops at the first match.
			String query = "Select 1 from Location" 
			+ " JOIN Item on Location.ItemID = Item._id " 
			+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
			+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
			+ "LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemID "
			+ "WHERE Keyword = 'gis waypoint' AND ItemExtraProperties.PropertyName = 'parkid' AND ItemExtraProperties.VALUE = ? LIMIT 1";
			Cursor cursor = database.rawQuery(query, Integer.toString(parkId));
			if(cursor.moveToNext()){
				hasPois = true;
			}
			cursor.close();
		}
		finally{
			database.unlock();
		}
		return hasPois;
	}
	
	public static List<WaypointItem> getVisiblePois(int parkId){
		return getPois(parkId, true);
	}
	
	public static List<WaypointItem> getPois(int parkId){
		return getPois(parkId, false);
	}
	
	private static List<WaypointItem> getPois(int parkId, boolean onlyVisible){
		Map<Integer, AmpLocationManager.PoiHolder> oldPois = getPoiVisibility();
		
		List<WaypointItem> allPois;
		Log.d(TAG,"parkId is " + parkId);
		
		// A parkId of 0 loads waypoints from every park through getAllPois.
		if(parkId == 0){
			allPois = getAllPois();
		}
		else{
			String query = 
				"Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Keyword, ImageFileName, ImageUrl from " 
				+ "Location JOIN Item on Location.ItemID = Item._id " 
				+ "LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID "
				+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
				+ "LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemID "
				+ "WHERE Keyword = 'gis waypoint' AND ItemExtraProperties.PropertyName = 'parkid' AND ItemExtraProperties.VALUE = "+ parkId;
			Log.d(TAG, "query:" + query);
			allPois = processPoiResults(query, oldPois, onlyVisible);
		}
		return allPois;
	}

	public static Map<Integer, AmpLocationManager.PoiHolder> getPoiVisibility() {
		Map<Integer,AmpLocationManager.PoiHolder> oldPois = new HashMap<Integer, AmpLocationManager.PoiHolder>();
		String visQuery = "Select ItemId, Visible from PoiVisibility";
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			Cursor visCursor = database.rawQuery(visQuery);
			while(visCursor.moveToNext()){
				AmpLocationManager.PoiHolder poi = new AmpLocationManager.PoiHolder();
				poi.itemId = visCursor.getInt(0);
				// parseBoolean ignores case, so both the "True" inserted by processPoiResults and
				// the "true" written by the setters read as visible, and any other text reads as
				// hidden.
				poi.visible = Boolean.parseBoolean(visCursor.getString(1));
				oldPois.put(poi.itemId, poi);
			}
			visCursor.close();
		}
		finally{
			database.unlock();
		}
		return oldPois;
	}
	
	/**
	 * Unlike hasPois(int), this runs a waypoint query through processPoiResults. Besides
	 * answering, it inserts a default visibility row for the matched waypoint when none exists.
	 */
	public static boolean hasPois(){
		Map<Integer,AmpLocationManager.PoiHolder> oldPois = getPoiVisibility(); 
		String query = "Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Keyword, ImageFileName, ImageUrl from Location JOIN Item on Location.ItemID = Item._id " 
		+ "LEFT OUTER JOIN ItemKeywords ON Location.ItemId = ItemKeywords.ItemID "
		+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
		+ "WHERE Keyword LIKE 'GIS Waypoint' LIMIT 1";
		Log.d(TAG, "query:" + query);
		List<WaypointItem> pois = processPoiResults(query, oldPois, false);
		return pois.size() > 0;
	}
	
	public static List<WaypointItem> getAllPois() {
		Map<Integer,AmpLocationManager.PoiHolder> oldPois = getPoiVisibility();
		// LIKE with no wildcard matches the keyword as a whole rather than as part of a longer
		// keyword.
		String query = "Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Keyword, ImageFileName, ImageUrl from Location JOIN Item on Location.ItemID = Item._id " 
		+ "LEFT OUTER JOIN ItemKeywords ON Location.ItemId = ItemKeywords.ItemID "
		+ "LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
		+ "WHERE Keyword LIKE 'GIS Waypoint'";
		Log.d(TAG, "query:" + query);
		return processPoiResults(query,oldPois, false);
	}

	private static List<WaypointItem> processPoiResults(String query, Map<Integer,AmpLocationManager.PoiHolder> oldPois, boolean onlyVisible) {
		Log.d(TAG, "Start procesPoiResults");
		List<WaypointItem> pois = new ArrayList<WaypointItem>();
		int lastId = 0;
		DatabaseService database = Factory.getMainDatabase();
		DatabaseService userDatabase = Factory.getUserDatabase();
		try{
			database.lock();
			userDatabase.lock();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " poi results");
			// The outer joins can give one item several rows, one per keyword or extra property. A
			// row is skipped only when its ItemId equals the previous row's, so duplicates
			// collapse when they arrive next to each other.
			while(cursor.moveToNext()){
				int id = cursor.getInt(cursor.getColumnIndex("ItemId"));
				if(id != lastId){
					String name = cursor.getString(cursor.getColumnIndex("Name"));
					float latitude = cursor.getFloat(cursor.getColumnIndex("Latitude"));
					// GeoPoint takes microdegrees, so degrees are multiplied by a million and
					// truncated: a latitude of 12.5 becomes 12500000.
					int latE6 = (int) (latitude * 1e6);
					float longitude = cursor.getFloat(cursor.getColumnIndex("Longitude"));
					int lonE6 = (int) (longitude * 1e6);
					WaypointItem wypt = new WaypointItem(new GeoPoint(latE6, lonE6), false);
					wypt.setId(id);
					wypt.setName(name);
					//really a poi
					wypt.setPOI(true);
					String imageName = cursor.getString(cursor.getColumnIndex("ImageFileName"));
					String imageUrl= cursor.getString(cursor.getColumnIndex("ImageUrl"));
					WaypointType type = new WaypointType();
					type.setId(-1);
					type.setName("");
					type.setIconPath(imageName);
					type.setAddIconPath(imageUrl);
					wypt.setType(type);
					
					//visibility
					if(!oldPois.containsKey(id)){
						// A waypoint seen for the first time gets a PoiVisibility row marked
						// visible, so the setters later have a row to update.
						ContentValues values = new ContentValues();
						values.put("ItemId", id);
						values.put("Visible", "True");
						userDatabase.insert("PoiVisibility", values);
						wypt.setVisible(true);
					}
					else{
						wypt.setVisible(oldPois.get(id).visible);
					}
					lastId = id;
					// With onlyVisible, hidden waypoints are still read and registered but left
					// out of the result.
					if(onlyVisible){
						if(wypt.isVisible()){
							pois.add(wypt);
						}
					}
					else{
						pois.add(wypt);
					}
				}
			}
			Log.d(TAG, "returning pois of size " + pois.size());
			cursor.close();
		}
		finally{
			// Unlocks in the reverse order of locking: the user database first, then the main one.
			userDatabase.unlock();
			database.unlock();
		}
		return pois;
	}

	public static void setAllPOIsVisibility(boolean visible) {
		ContentValues values = new ContentValues();
		values.put("Visible", Boolean.toString(visible));
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			// A null condition makes the new value apply to all existing rows. Waypoints without a
			// row are unaffected until they are first loaded, when they are inserted as visible.
			database.update("PoiVisibility", values, null);
		}
		finally{
			database.unlock();
		}
	}
	/**
	 * Writes the item's current visible flag to its PoiVisibility row; if no row exists for that
	 * id, nothing is created.
	 */
	public static void updatePoi(WaypointItem item){
		ContentValues values = new ContentValues();
		values.put("Visible", Boolean.toString(item.isVisible()));
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			database.update("PoiVisibility", values, "ItemId=" + item.getId());
		}
		finally{
			database.unlock();
		}
	}
	
	public static void updatePoiVisibility(int itemId, boolean visible) {
		Log.d(TAG, "setting poi: " + itemId + " visibility:" + visible);
		ContentValues values = new ContentValues();
		values.put("Visible", Boolean.toString(visible));
		DatabaseService database = Factory.getUserDatabase();
		try{
			database.lock();
			// Has the same effect as updatePoi but binds the id as a parameter. The logged count
			// is 0 when the item has no visibility row yet.
			int updated = database.update("PoiVisibility", values, "ItemId=?", Integer.toString(itemId));
			Log.d(TAG, "updated " + updated + " rows");
		}
		finally{
			database.unlock();
		}
	}
	

}
