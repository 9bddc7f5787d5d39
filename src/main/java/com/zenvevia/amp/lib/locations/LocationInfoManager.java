/*
 * Reads locations, maps, events and slider menus from the main database and turns the rows into
 * AmpLocation, Item and SliderItem objects. Each method that queries takes the database from
 * Factory, locks it, walks a cursor, closes it and unlocks in a finally block, so the lock is
 * released even when a query throws. Several list queries return one row per location and keyword.
 * handleLocationResults and handleLocationItemResults fold runs of rows with the same ItemId into
 * one object that carries all of that run's keywords, and fromRow reads the columns they share.
 * Ancestor lookups depend on ItemSubItem.Path holding slash-separated parent ids.
 */
package com.zenvevia.amp.lib.locations;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

public class LocationInfoManager {
	
	private static final String TAG = "LocationInfoManager";
	
	/**
	 * Returns the location whose ItemId equals itemId, or null when no row matches; if several
	 * rows match, each one replaces the previous, so the last row read is returned.
	 */
	public static AmpLocation getLocationForItem(int itemId) {
		AmpLocation returnMe = null;
		double latitude;
		double longitude;
		String name;
		int _id;
		
		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor = mainDatabase.query("Location", new String[] { "ItemId", "Latitude", "Longitude", "Name"}, "ItemId=\"" + itemId  + "\"", null, null, null, null);
			while(cursor.moveToNext()){				
				latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));				
				name = cursor.getString(cursor.getColumnIndex("Name"));
				_id = cursor.getInt(cursor.getColumnIndex("ItemId"));
				// Latitude and longitude are read as double and narrowed to float for AmpLocation.
				returnMe = new AmpLocation(name, (float) latitude, (float) longitude, _id);
			}
			cursor.close();
		} finally {
			mainDatabase.unlock();
		}
		
		return returnMe;
	}

	// Take a given location id, look for any item within a hierarchy that holds this item
	// and also is a map.
	public static int getMapId(int locId) {
		Log.d(TAG, "DatabaseHelper getMapId for locId: "+locId);
		// allIds is built as an SQL list: it opens with "(", each path adds ids that each end in a
		// comma, and later the last comma is swapped for ")"; for the single path "/3/7/12" it
		// becomes "(3,7,12)".
		String allIds = "(";
		int rValue;
		
		String query;
		
		// Stays true when no ItemSubItem row has locId as its child, which tells the code to skip
		// the map query.
		boolean idsNull = true;
		
		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
		mainDatabase.lock();
			// Collect the ancestors of the item from the paths it appears in
			Cursor cursor = mainDatabase.query("ItemSubItem", new String[] { "Path" }, "ChildId=?", new String[] { Integer.toString(locId) }, null, null, null);
		
			while(cursor.moveToNext()){
				allIds += createIdList(cursor.getString(cursor.getColumnIndex("Path")));
				idsNull = false;
			}
			// With no rows, allIds is just "(", so this gives "" and then ")"; that string is
			// never used because idsNull is still true.
			allIds = allIds.substring(0,allIds.length()-1);
			allIds+=")";
			Log.d(TAG, "all id's: "+allIds);
			
			cursor.close();
		} finally {
			mainDatabase.unlock();
		}

		if(!idsNull){
			// Keeps only ancestors whose type is 'map'; the query has no ORDER BY, so when several
			// ancestors are maps the database decides which row comes first.
			query = "Select Item._id FROM Item WHERE ItemType = 'map' and Item._id IN "+allIds;
			Log.d(TAG, "mapQuery is: "+query);
			try{
			mainDatabase.lock();
			Cursor cursor = mainDatabase.rawQuery(query);
			
			// Returns from the first row found, closing the cursor first; the finally block still
			// releases the lock after the return.
			while (cursor.moveToNext()) {
				rValue = cursor.getInt(cursor.getColumnIndex("Item._id"));
				cursor.close();
				return rValue;
			}
			cursor.close();
			
			} finally {
			mainDatabase.unlock();
			}
		}
		
		Log.d(TAG, "no map id");
		// 0 is the result for both "no ancestors" and "no ancestor is a map".
		return 0;
	}
	
	/**
	 * takes a map path and creates a list that can be used in an "IN ( ??? ) SQL query, 
	 * @param path
	 */
	private static String createIdList(String path){
		StringBuilder sb = new StringBuilder();
		
		String[] ids = path.split("/");
		// Starts at 1 because for a path that begins with "/", split puts an empty string at index
		// 0; "/3/7" splits to ["", "3", "7"] and gives "3,7,".
		for(int i=1; i<ids.length; i++){
			sb.append(ids[i]).append(",");
		}
		Log.d(TAG, "String Builder of path: "+sb.toString());
		
		return sb.toString();
	}
	
	/**
	 * Reads the "tourmapid" setting for this tour, which falls back to "0", and parses it. An
	 * empty value returns 0, and a value that is not numeric makes parseInt throw
	 * NumberFormatException.
	 */
	public static int getTourMap(int tourId) {
		Log.d(TAG, "Getting Tour Map path for tour: "+tourId);
		String tourMapPath = SettingsManager.getStringSetting(tourId ,"tourmapid","0");
		Log.d(TAG, "tourMap path: "+tourMapPath);
		int tourMap;
		
		if(!tourMapPath.equals("")){
			tourMap = Integer.parseInt(tourMapPath);
			Log.d(TAG, "Returning this tourmap: "+tourMap);
			return tourMap;
		} else {
			Log.d(TAG, "no tour map found. relay this to the user.");
			return 0;
		}	
		
	}
	
	/**
	 * Builds an array of names in the list's iteration order, so index i matches locations.get(i)
	 * for an indexed list, and logs each entry.
	 */
	public static String[] getLocationNames(List<AmpLocation> locations){
		String[] locationNames = new String[locations.size()];
		int count = 0;
		for (AmpLocation amploc : locations){
			locationNames[count] = amploc.getName();
			count++;
		}
		for(int i = 0; i<locationNames.length;i++){
			Log.d(TAG,"names["+i+"]:"+locationNames[i]);
		}
		return locationNames;
	}
	
	public static List<AmpLocation> getLocationsWithEvents(){
		List<AmpLocation> returnMe = new ArrayList<AmpLocation>();
		Log.d(TAG, "start getLocationsWithEvents");
		// trim(..., '[]') removes bracket characters from both ends of Event.LocationIds, so "[5]"
		// becomes "5". distinct applies to the whole selected row, and the results are sorted by
		// location name.
		String query = "SELECT distinct(trim(Event.LocationIds, '[]')) as LocationId," +
						" Location._id as RealLocationId," +
						" Location.Name as LocationName, Latitude, Longitude " +
						"FROM Location " +
						"JOIN Event on LocationId = Location.ItemId " +
						"ORDER BY Location.Name";
		
		Log.d(TAG,"Query:"+query);
		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor = mainDatabase.rawQuery(query);
			while(cursor.moveToNext()){
				// The id kept here is Location._id, aliased RealLocationId, while the other
				// builders in this class use Location.ItemId.
				int itemId = cursor.getInt(cursor.getColumnIndex("RealLocationId"));
				String name = cursor.getString(cursor.getColumnIndex("LocationName"));
				float lat = cursor.getFloat(cursor.getColumnIndex("Latitude"));
				float longt = cursor.getFloat(cursor.getColumnIndex("Longitude"));
				AmpLocation loc = new AmpLocation(name,lat,longt,itemId);
				returnMe.add(loc);

			}
			cursor.close();
		}finally {
			mainDatabase.unlock();
		}
		return returnMe;
	}
	
	/**
	 * True when the item has a LocationAware extra property whose value is exactly 'True' or
	 * 'true'; no matching row, or any other spelling, gives false.
	 */
	public static boolean isLocationAwareMap(int mapId){
		String query = "SELECT Item._id FROM Item " +
				"INNER JOIN ItemExtraProperties on Item._id = ItemExtraProperties.ItemId " +
				"WHERE Item._id="+mapId+" "+
				"AND ItemExtraProperties.PropertyName = 'LocationAware' "+
				"AND (ItemExtraProperties.Value = 'True' OR ItemExtraProperties.Value = 'true')";
		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			boolean isLocAwareMap = false;
			Cursor cursor = mainDatabase.rawQuery(query);
			while(cursor.moveToNext()){
				isLocAwareMap = true;
			}
			cursor.close();
			return isLocAwareMap;
		} finally {
			mainDatabase.unlock();
		}
	}
	
	/**
	 * True only if an Item row with this id has ItemType 'map'.
	 */
	public static boolean isMap(int itemId){
		boolean isMap = false;
		String query = "SELECT Item._id FROM Item WHERE ItemType = 'map' AND Item._id="+itemId;
		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor = mainDatabase.rawQuery(query);
			while(cursor.moveToNext()){
				isMap = true;
			}
			cursor.close();
		
		} finally {
			mainDatabase.unlock();
		}
		return isMap;
	}
	
	/**
	 * Finds the item linked to locId through ItemLocation and uses only the first row; with no row
	 * the result is 0, and the displaytype property is then looked up for id 0.
	 */
	public static int getItemIdForLocation(int locId){
		String query = "Select ItemId, Item.ItemType, Item.Name FROM ItemLocation " +
		"JOIN Item ON ItemId = Item._id " +
				"WHERE LocationId = ?";
		Log.d(TAG, "query is "+query);
		int itemId=0;
		int tempId=0;
		String name = "";

		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();	
		Cursor cursor = mainDatabase.rawQuery(query, Integer.toString(locId));
		if(cursor.moveToNext()){
			name = cursor.getString(cursor.getColumnIndex("Name"));
			tempId = cursor.getInt(cursor.getColumnIndex("ItemId"));
			itemId = tempId;
		}

		cursor.close();
		// This lookup runs while the database lock from above is still held, since the unlock
		// happens in the outer finally.
		String displayType = mainDatabase.getItemExtraProperty(itemId, "displaytype");

		if(name.equalsIgnoreCase("Album")){
			return itemId;
		} else if (displayType != null && displayType.equals("Icons")){
			return itemId;
		} else {
			return tempId;
		}
		} finally {
			mainDatabase.unlock();
		}

	}
	
	/**
	 * Returns the LocationId that ItemLocation links to itemId; when several rows exist the last
	 * one read wins, and -1 means there is no link.
	 */
	public static int getLocationIdForId(int itemId){
		int locId = -1;
		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor;
			cursor = mainDatabase.rawQuery("SELECT ItemLocation.LocationId " +
					"FROM ItemLocation " +
					"INNER JOIN Item ON Item._id=ItemLocation.ItemId " +
					"WHERE ItemLocation.ItemId="+itemId);
			while(cursor.moveToNext()){
				locId = cursor.getInt(cursor.getColumnIndex("LocationId"));
			}
			cursor.close();
		} finally {
			mainDatabase.unlock();
		}
		return locId;
	}
	
	/**
	 * Unlike getLocationsWithEvents, this does not strip brackets: "12" gives 12, but "[12]" fails
	 * to parse and keeps the previous value, which starts at -1.
	 */
	public static int getLocationIdForEventId(int itemId){
		int locId = -1;
		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor = mainDatabase.rawQuery("SELECT LocationIds FROM Event WHERE ItemId="+itemId);
			while(cursor.moveToNext()){
				String locationIds = cursor.getString(cursor.getColumnIndex("LocationIds"));
				// Only a single numeric location id is parsed
				try {
					locId = Integer.parseInt(locationIds);
				} catch(NumberFormatException e) {
					// non-numeric values are ignored
				}
			}
			cursor.close();
		} finally {
			mainDatabase.unlock();
		}
		return locId;
	}
	
	public static List<AmpLocation> getLocationsWithItemKeywords() {
		// Inner joins keep only locations that have at least one item through ItemLocation. The
		// two left joins add one row per keyword, or a null Keyword when there is none, and ORDER
		// BY Location.ItemId keeps each location's rows together for grouping.
		String query = "SELECT Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Item.Name as ItemName, Keyword, ImageFileName, ImageUrl " +
				"FROM Location " +
				"JOIN ItemLocation ON Location.ItemId = ItemLocation.LocationId " +
				"JOIN Item ON ItemLocation.ItemId = Item._id " +
				"LEFT OUTER JOIN ItemKeywords on Item._id = ItemKeywords.ItemID " +
				"LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id " +
				"ORDER BY Location.ItemId";
		return handleLocationResults(query);
	}

	/**
	 * Folds consecutive rows with equal ItemId into one AmpLocation; rows (4,"park"),
	 * (4,"museum"), (9,null) give two locations, 4 with two keywords and 9 with none. Rows for one
	 * id that are not consecutive produce separate entries.
	 */
	private static List<AmpLocation> handleLocationResults(String query) {


		List<AmpLocation> returnMe = new ArrayList<AmpLocation>();
		// Because lastId starts at 0, the first row opens a new location only when its ItemId is
		// nonzero.
		int lastId = 0;

		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor = mainDatabase.rawQuery(query);
			while (cursor.moveToNext()) {
				int ItemId = cursor.getInt(cursor.getColumnIndex("ItemId"));
				if (ItemId != lastId) {
					AmpLocation loc = fromRow(cursor, ItemId);
					String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));
					if (keyword != null) {
						loc.addKeyword(keyword);
					}
					returnMe.add(loc);
					lastId = ItemId;
				} else {
					AmpLocation loc = returnMe.get(returnMe.size() - 1);
					String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));
					if (keyword != null) {
						loc.addKeyword(keyword);
					}
				}
			}
			cursor.close();
		} finally {
			mainDatabase.unlock();
		}
		return returnMe;

	}

	/**
	 * The cursor must already sit on a row that has Name, Latitude, Longitude and ImageUrl
	 * columns; the id is passed in because each caller has already read it, from its own column.
	 */
	private static AmpLocation fromRow(Cursor cursor, int ItemId) {
		String name = cursor.getString(cursor.getColumnIndex("Name"));
		Log.d(TAG, "creating location item for location:"+name);
		float lat = cursor.getFloat(cursor.getColumnIndex("Latitude"));
		float longt = cursor.getFloat(cursor.getColumnIndex("Longitude"));
		AmpLocation loc = new AmpLocation(name,lat,longt,ItemId);
		String url = cursor.getString(cursor.getColumnIndex("ImageUrl"));
		// ImageUrl becomes the location's icon path and may be null, for example when the left
		// join finds no Item row.
		loc.setIconPath(url);
		Log.d(TAG,"location icon path:"+url);
		return loc;
	}

	/**
	 * Groups rows by ItemId the same way as handleLocationResults, but wraps each location in an
	 * Item of type "Location" that also carries Content and ImageFileName. Keywords from later
	 * rows go onto the AmpLocation held by the last Item.
	 */
	private static List<Item> handleLocationItemResults (String query){

		List<Item> returnMe = new ArrayList<Item>();
		int lastId = 0;

		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor = mainDatabase.rawQuery(query);
			while(cursor.moveToNext()){
				int ItemId = cursor.getInt(cursor.getColumnIndex("ItemId"));
				if(ItemId != lastId){
					String name = cursor.getString(cursor.getColumnIndex("Name"));
					Log.d(TAG, "creating location item:"+name);
					float lat = cursor.getFloat(cursor.getColumnIndex("Latitude"));
					float longt = cursor.getFloat(cursor.getColumnIndex("Longitude"));
					AmpLocation loc = new AmpLocation(name,lat,longt,ItemId);
					Item item = new Item();
					item.setName(name);
					item.setId(ItemId);
					item.setItemType("Location");
					String imageName = cursor.getString(cursor.getColumnIndex("ImageFileName"));
					item.setImageFileName(imageName);
					// The query must select a Content column; getAllLocationsAsItems and its
					// keyword variant both do.
					String content = cursor.getString(cursor.getColumnIndex("Content"));
					item.setContent(content);
					item.setLocation(loc);
					String url = cursor.getString(cursor.getColumnIndex("ImageUrl"));
					item.setImageUrl(url);
					loc.setIconPath(url);
					Log.d(TAG,"location icon path:"+url);
					String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));
					if (keyword != null){
						loc.addKeyword(keyword);
					}
					returnMe.add(item);
					lastId = ItemId;
				} else {
					Item item = returnMe.get(returnMe.size() - 1);
					AmpLocation loc = item.getLocation();
					String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));
					if(keyword != null){
						loc.addKeyword(keyword);
					}
				}
			}
			cursor.close();
		} finally {
			mainDatabase.unlock();
		}

		return returnMe;
	}
	
	public static int getAdvancedMapId(){
		int itemId = 0;
		// Returns the first map whose MapType is advancedgps, or 0 if there is none. In SQLite,
		// LIKE without wildcards is an ASCII case-insensitive equality test.
		String query = "SELECT Item._id from Item JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId WHERE ItemType LIKE 'Map' AND PropertyName LIKE 'MapType' AND Value LIKE 'advancedgps'";
		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor = mainDatabase.rawQuery(query);
			if(cursor.moveToNext()){
				itemId = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			mainDatabase.unlock();
		}
		return itemId;
	}
	
	public static int getMapId() {
		int itemId = 0;
		// Accepts a map whose MapType is tiled or advancedgps and returns the first row found, or
		// 0; when both kinds exist, the query does not say which one comes first.
		String query = "SELECT Item._id from Item JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId " +
				"WHERE ItemType='map' AND PropertyName LIKE 'MapType' " +
				"AND (Value LIKE 'tiled' OR Value LIKE 'advancedgps')";
		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor = mainDatabase.rawQuery(query);
			if(cursor.moveToNext()){
				itemId = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			mainDatabase.unlock();
		}
		
		return itemId;
	}

	/**
	 * Returns SQL text only; getAllLocationItems runs it through handleLocationResults. The
	 * ItemLocation left join can repeat a location once for each item linked to it.
	 */
	public static String getAllLocationsQuery(){
		String query =
		"Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Keyword, ImageFileName, ImageUrl " +
		"from Location " +
		"LEFT OUTER JOIN ItemLocation ON Location.ItemId = ItemLocation.LocationId " +
		"LEFT OUTER JOIN Item ON ItemLocation.LocationId = Item._id " +
		"LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID " +
		"LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id " +
		"ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is "+query);
		return query;
	}
	
	public static List<AmpLocation> getAllLocations() {
		// The left joins keep every Location row, including those without keywords, and sort by
		// name without regard to case. handleLocationResults merges only rows with the same ItemId
		// that sit next to each other in this order.
		String query =
		"Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Keyword, ImageFileName, ImageUrl " +
		"from Location " +
		"LEFT OUTER JOIN Item ON Location.ItemId = Item._id " +
		"LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID " +
		"LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "+
		"ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is "+query);
		return handleLocationResults(query);
	}

	public static List<Item> getAllLocationsAsItems() {
		String query =
				"Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Content, Keyword, ImageFileName, ImageUrl " +
						"from Location " +
						"LEFT OUTER JOIN Item ON Location.ItemId = Item._id " +
						"LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID " +
						"LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id " +
						"ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is "+query);
		return handleLocationItemResults(query);
	}

	public static List<AmpLocation> getAllLocations(String[] keywords) {
		String tmpQ = "";
		// Each keyword is lowercased and single quotes are doubled, so ["Park","O'Hare"] gives
		// "'park','o''hare'"; the loop below then drops the trailing comma.
		for(String k: keywords){
			// escape quotes so keywords stay SQL string literals
			tmpQ += "'" + k.toLowerCase().replace("'", "''") + "'" + ",";
		}
		if (tmpQ.length() > 0) {
			tmpQ = tmpQ.substring(0, tmpQ.length() - 1);
		}
		String query = "Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Content, Keyword, ImageFileName, ImageUrl " +
				"from Location " +
				"LEFT OUTER JOIN Item ON Location.ItemId = Item._id " +
				"LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID " +
				"LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "+
				"WHERE Keyword IN " +
				"("+ tmpQ +") "+
				"ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is "+query);
		return handleLocationResults(query);
	}

	/**
	 * Applies the same keyword filter as getAllLocations(String[]) but returns Items built by
	 * handleLocationItemResults.
	 */
	public static List<Item> getAllLocationsAsItems(String[] keywords) {
		String tmpQ = "";
		for(String k: keywords){
			// escape quotes so keywords stay SQL string literals
			tmpQ += "'" + k.toLowerCase().replace("'", "''") + "'" + ",";
		}
		if (tmpQ.length() > 0) {
			tmpQ = tmpQ.substring(0, tmpQ.length() - 1);
		}
		String query = "Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Content, Keyword, ImageFileName, ImageUrl " +
				"from Location " +
				"LEFT OUTER JOIN Item ON Location.ItemId = Item._id " +
				"LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID " +
				"LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "+
				"WHERE Keyword IN " +
				"("+ tmpQ +") "+
				"ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG, "query is "+query);
		return handleLocationItemResults(query);
	}

	public static List<AmpLocation> getAllLocationItems() {
		return handleLocationResults(getAllLocationsQuery());
	}

	public static List<AmpLocation> getLocationsForMap(int mapId) {
		// LIKE '%/7/%' for mapId 7 matches the path "/3/7/12" but not "/3/17/2". A path that ends
		// in "/7" without a trailing slash does not match, and the WHERE on ItemSubItem drops
		// locations that have no path row.
		String query = "Select Location.ItemId as ItemId, Longitude, Latitude, Location.Name, Keyword, ImageFileName, ImageUrl " +
		"from Location " +
		"LEFT OUTER JOIN ItemLocation ON Location.ItemId = ItemLocation.LocationId " +
		"LEFT OUTER JOIN Item ON Location.ItemId = Item._id " +
		"LEFT OUTER JOIN ItemSubItem ON ChildId = Item._id " +
		"LEFT OUTER JOIN ItemKeywords on Location.ItemId = ItemKeywords.ItemID " +
		"LEFT OUTER JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id " +
		"WHERE ItemSubItem.Path Like '%/"+mapId+"/%' " +
		"ORDER BY Location.Name COLLATE NOCASE";
		Log.d(TAG,"query:"+query);
		
		return handleLocationResults(query);
	}
	
	/**
	 * A menu entry for a map's slider: it holds its two button images, a selected flag, and the
	 * child locations added while rows are read.
	 */
	public static class SliderItem extends Item {
		private static final String TAG = "SliderItem";
		/**
		 * Created on the first addLocation, so getLocations returns null until a location is
		 * added.
		 */
		private List<AmpLocation> locations;
		private Drawable pressedDrawable;
		private Drawable unpressedDrawable;
		private boolean isSelected;
		
		public Drawable getPressedDrawable() {
			return pressedDrawable;
		}
		public void setPressedDrawable(Drawable pressedDrawable) {
			this.pressedDrawable = pressedDrawable;
		}

		public Drawable getUnpressedDrawable() {
			return unpressedDrawable;
		}
		public void setUnpressedDrawable(Drawable unpressedDrawable) {
			this.unpressedDrawable = unpressedDrawable;
		}
		public void addLocation(AmpLocation location) {
			if (locations == null) {
				locations = new ArrayList<AmpLocation>();
			} 
			locations.add(location);
		}
		public List<AmpLocation> getLocations() {
			return locations;
		}
		public int getLastLocationId() {
			// Returns -1 when no location has been added yet, so the first location read always
			// differs and is added.
			return locations == null ? -1 : locations.get(locations.size() -1).getItemId();
		}
		public void printLocations() {
			if (locations == null) {
				Log.d(TAG, "NONE");
			} else {
				for (AmpLocation loc: locations) {
					Log.d(TAG, "location: " + loc.getName());
				}
			}
		}
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
	}
	public static List<SliderItem> getSliderMenuForMap(int mapId) {
		// Gives one row for each pairing of slider property and child of each menu item under
		// mapId, ordered by rank; the loop below turns runs of rows with the same Item._id into
		// one SliderItem.
		String query = "Select Item._id, Item.Name as ItemName, PropertyName, Value, Location.ItemId, Longitude, Latitude, Location.Name, ChildItem.ImageUrl "+
				"from Item " +
				"LEFT OUTER JOIN ItemSubItem ON ItemSubItem.ChildId = Item._id " +
				"LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId " +
				"LEFT OUTER JOIN ItemSubItem as Children ON Item._id = Children.ParentId " + 
				"LEFT OUTER JOIN Item as ChildItem ON Children.childId = ChildItem._id " +
				"LEFT OUTER JOIN Location ON Location.ItemId = ChildItem._id " +
				"WHERE Item.ItemType='menu' AND " +
				"(PropertyName='sliderbuttonon' OR PropertyName = 'sliderbuttonoff') AND " +
				"ItemSubItem.ParentId = " + mapId+" "+
				
				"ORDER BY ItemSubItem.rank";
		Log.d(TAG, "query:"+query);
		List<SliderItem> returnMe = new ArrayList<SliderItem>();
		// column indexes in the query above
		final int PROPERTY_NAME = 2;
		final int PROPERTY_VALUE = 3;
		int LOCATION_ID = 4;
		int _id = 0;
		boolean haveSetPressed = false;
		boolean haveSetUnpressed = false;
		String prop;
		String value;
		SliderItem item = null;

		DatabaseService mainDatabase = Factory.getMainDatabase();
		try {
			mainDatabase.lock();
			Cursor cursor = mainDatabase.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " rows");
			while (cursor.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < cursor.getColumnCount(); i++){
					sb.append(cursor.getString(i)).append("|");
				}
				_id = cursor.getInt(0);
				// A new SliderItem starts on the first row and whenever Item._id changes, and both
				// drawable flags are reset for it.
				if (item == null || item.getId() != _id) {
					item = new SliderItem();
					haveSetPressed = false;
					haveSetUnpressed = false;
					item.setId(_id);
					item.setName(cursor.getString(1));
					returnMe.add(item);
				} 
				int locationId = cursor.getInt(LOCATION_ID);
				// Only skips a location equal to the one added just before, so a child can be
				// added twice when rows for other children come between its rows.
				if (locationId != item.getLastLocationId()) {
					AmpLocation location = fromRow(cursor, locationId);
					item.addLocation(location);
				}
				prop = cursor.getString(PROPERTY_NAME);				
				// Images are looked up until both drawables are set for the current item; until
				// then a repeated property replaces its earlier image. Any name other than
				// "sliderbuttonon" sets the unpressed image, and the query lets only
				// "sliderbuttonoff" through.
				if(prop != null && (haveSetPressed == false || haveSetUnpressed == false) ){
					value = cursor.getString(PROPERTY_VALUE);
					Drawable image;
					image = ImageFinder.getDrawable(value);
					if(prop.equals("sliderbuttonon")){
						item.setPressedDrawable(image);
						haveSetPressed = true;
					}else{
						item.setUnpressedDrawable(image);
						haveSetUnpressed = true;
					}
				}
			}
			cursor.close();
		} finally {
			mainDatabase.unlock();
		}
		return returnMe;
	}
}
