/*
 * Finds saved locations within the activity's near-me radius of a given position and adds them as
 * map markers. doInBackground reads every location row under the main database lock, folding
 * consecutive rows with the same ItemId into one AmpLocation plus its keywords, and checks each
 * location once its rows are done. Matching locations are published one at a time.
 * onProgressUpdate adds each one to the activity's locationsOverlay on the UI thread, and
 * onPostExecute marks near-me as loaded and attaches the overlay to the map if it is missing.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationItem;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

class NearMeTask extends AsyncTask<Location, LocationItem, Void> {

	
	
	NearMeTask(AbstractGpsMapActivity abstractGpsMapActivity) {
		super();
		this.abstractGpsMapActivity = abstractGpsMapActivity;
	}


	/**
	 * The activity whose overlay, radius and resources the task uses; the progress and
	 * post-execute callbacks touch it on the UI thread.
	 */
	private final AbstractGpsMapActivity abstractGpsMapActivity;
	
	

	
	@Override
	protected Void doInBackground(Location... params)
	{	

		// Only params[0] is used, as the user's position.
		String query = LocationInfoManager.getAllLocationsQuery();
		
		List<AmpLocation> locations = new ArrayList<AmpLocation>();
		
		DatabaseService db = Factory.getMainDatabase();
		try {
			db.lock();
			Cursor cursor = db.rawQuery(query);
			AmpLocation newLoc;
			// 0 stands for "no location yet". A change in ItemId means the previous location has
			// all its keyword rows, so it can be handled.
			int latestLocID = 0;
			// Rows for one ItemId must be adjacent for the grouping to hold; a later repeat of an
			// id would become a second location.
			while(cursor.moveToNext())
			{
				int locId = cursor.getInt(cursor.getColumnIndex("ItemId"));
				
				if (locId != latestLocID) {
					// most recent location is complete
					if(latestLocID != 0) {
						AmpLocation lastLoc = locations.get(locations.size() -1);
						
						this.handleLastLocation(lastLoc, params[0]);
						
					}
					
					newLoc = createNewLocation(cursor, locId);
					locations.add(newLoc);
					
					latestLocID = locId;
				} else {
					AmpLocation loc = locations.get(locations.size() -1);
					// not a new location, add a keyword
					String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));
					if(keyword != null) 
						loc.addKeyword(keyword);
				}
			}
			
			// the final location is complete once the cursor is exhausted
			if(latestLocID != 0) {
				// After the loop, the last location has no following row to trigger it, so it is
				// handled here.
				this.handleLastLocation(locations.get(locations.size() -1), params[0]);
			}
			
			cursor.close();
		} finally {
			// Unlock runs in finally, so an exception while reading still releases the database.
			db.unlock();
		}
		
		return null;
	}


private void handleLastLocation(AmpLocation lastLoc, Location userLoc) {
	
	Location myLocation = userLoc;
	Location location = new Location("null");
	location.setLatitude(lastLoc.getLatitude());
	location.setLongitude(lastLoc.getLongitude());
	// distanceTo yields metres, and dividing by 1609.344 gives miles; for example, 3218.688 m
	// becomes 2.0.
	double distance = myLocation.distanceTo(location)/1609.344;
	
	boolean isGis = false;
	// Any keyword containing "gis" keeps the location off the near-me markers.
	for( String s : lastLoc.getKeywords())
	{
		if (s.contains("gis"))
		{
			isGis = true;
			break;
		}
	}
	
	Drawable marker = null;
	String pathName = lastLoc.getIconPath();
	String filename = null;
	if(pathName!=null){
	// The filename is the part after the last slash; a path ending in a slash leaves filename
	// null.
	int splitPoint = pathName.lastIndexOf("/")+1;
	if(splitPoint < pathName.length())
	{
	 filename = pathName.substring(splitPoint);
	 Log.d("AbstractGpsMapActivity","filename:'"+filename+"'");
	}
	
	// spacer.gif and failed loads fall back to the NEAR_ME_DRAWABLE default below.
	if(filename != null && !filename.equals("spacer.gif"))
	{
	Log.d("AbstractGpsMapActivity","loading marker "+filename+" at "+pathName);
	 marker = (BitmapDrawable) ImageFinder
			.getDrawable(filename, pathName);
	}
	}

	if (marker == null || filename.equals("spacer.gif")) {
		// Marker is nonexistent or there was an error getting it
		// Use default marker
		Log.d("AbstractGpsMapActivity","loading default marker");
		marker = (BitmapDrawable) abstractGpsMapActivity.getResources()
				.getDrawable(AbstractGpsMapActivity.NEAR_ME_DRAWABLE);
	}
	
	if (!isGis && myLocation != null) {
		if (distance <= abstractGpsMapActivity.getNearMeRadius()) {
			// GeoPoint takes microdegrees, so a latitude of 40.5 becomes 40500000.
			GeoPoint point = new GeoPoint(
					(int) (1000000 * lastLoc.getLatitude()),
					(int) (1000000 * lastLoc.getLongitude()));

			// Set up the location overlay item
			LocationItem itemOverlay = new LocationItem(
					point, lastLoc.getName(), lastLoc
							.getItemId(), marker);
			
			// publishProgress hands the item to onProgressUpdate on the UI thread.
			publishProgress(itemOverlay);
		}

	}
}


/**
 * Builds a location from the first row of a group and keeps that row's keyword if it has one;
 * later rows of the group add only keywords.
 */
private AmpLocation createNewLocation(Cursor cursor, int locId) {
	String name = cursor.getString(cursor.getColumnIndex("Name"));
	float latitude = cursor.getFloat(cursor.getColumnIndex("Latitude"));
	float longitude = cursor.getFloat(cursor.getColumnIndex("Longitude"));
	AmpLocation loc = new AmpLocation(name, latitude, longitude, locId);
	
	String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
	loc.setIconPath(imageUrl);
	Log.d("AbstractGpsMapActivity","icon path for: "+name + " is "+imageUrl);
	String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));
	if(keyword != null)
	{
		loc.addKeyword(keyword);
	}
	return loc;
}
	

	@Override
	protected void onProgressUpdate(LocationItem... values)
	{
		super.onProgressUpdate(values);
		// One item is published per call, so only values[0] is read.
		abstractGpsMapActivity.locationsOverlay.addOverlay(values[0]);			
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		
		abstractGpsMapActivity.setHaveNearMe(true);
		
		// The contains check keeps the overlay from being added to the map twice.
		if (!abstractGpsMapActivity.mapOverlays.contains(abstractGpsMapActivity.locationsOverlay))
			abstractGpsMapActivity.mapOverlays.add(abstractGpsMapActivity.locationsOverlay);
	}
	
}
