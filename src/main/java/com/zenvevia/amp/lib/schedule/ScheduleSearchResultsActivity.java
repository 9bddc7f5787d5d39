/*
 * Shows the results of an event search described by intent extras: a date range, keywords, query
 * text and an optional maximum distance in miles. onCreate builds the dates and, when a distance
 * is given, subscribes to location updates before calling the parent's onCreate with EVENTS_LIMIT.
 * getEvents() runs the search and then either keeps events within range of the last known location
 * or trims the list to 100. The first location fix unsubscribes and rebuilds the list, and
 * onDestroy also unsubscribes.
 */
package com.zenvevia.amp.lib.schedule;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.AmpLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleSearchResultsActivity extends ScheduleActivity implements AmpLocationManager.AmpLocationListener {

	private static String TAG="ScheduleSearchResultsActivity";
	
	Date fromDate;
	Date toDate;
	String[] keywords;
	String searchQuery;
	int maxDistance;
	
	private AmpLocationManager locMan;
	
	protected int EVENTS_LIMIT = 101;
	
	public void onCreate(Bundle savedInstanceState)
	{
		// This is written before super.onCreate, so code that reads the "Name" extra during
		// creation sees it.
		this.getIntent().putExtra("Name", "Schedule Search Results");
		
		maxDistance = this.getIntent().getIntExtra("DistanceFilter", -1);
		
		int fromYear = this.getIntent().getIntExtra("FromYear", -1);
		int fromMonth = this.getIntent().getIntExtra("FromMonth", -1);
		int fromDay = this.getIntent().getIntExtra("FromDay", -1);
		Log.d(TAG,"from:"+fromMonth+"/"+fromDay+"/"+fromYear);
		if(fromYear != -1 && fromMonth != -1 && fromDay !=-1)
		{
			// The deprecated Date constructor takes the year minus 1900 and a zero-based month, so
			// FromMonth 0 means January. All three extras must be present, and the time is
			// midnight local time.
			fromDate = new Date(fromYear-1900, fromMonth, fromDay, 0,0,0);		
		}
		
		int toYear = this.getIntent().getIntExtra("ToYear", -1);
		int toMonth = this.getIntent().getIntExtra("ToMonth", -1);
		int toDay = this.getIntent().getIntExtra("ToDay", -1);
		Log.d(TAG,"to:"+toMonth+"/"+toDay+"/"+toYear);
		if(toYear != -1 && toMonth != -1 && toDay !=-1)
		{
			// The time 23:59:59 makes the whole last day part of the range.
			toDate = new Date(toYear-1900, toMonth, toDay,23,59,59);
		}
		keywords = this.getIntent().getStringArrayExtra("Keywords");
		searchQuery = this.getIntent().getStringExtra("SearchQuery");
		// Location updates are requested only when a distance filter is set. Otherwise locMan
		// stays null, which onDestroy checks.
		if (maxDistance != -1) {
			locMan = Factory.getLocationManager();
			locMan.requestLocationUpdates(this, true, true);
		}
		super.onCreate(savedInstanceState, EVENTS_LIMIT);
	}
	
	public List<Event> getEvents()
	{
		// Asks for 102 rows, but the two-argument getEvents in this class ignores both start and
		// limit.
		List<Event> tempEvents = this.getEvents(0,EVENTS_LIMIT + 1);
		List<Event> actualEvents = new ArrayList<Event>();
		if(maxDistance != -1)
		{
			// Before the first fix this is null, so an empty list is returned until
			// onLocationChanged rebuilds it.
			Location myLocation = locMan.getLastLocation();
			if(myLocation!=null)
			{	
				Log.d(TAG, "user location:"+myLocation.getLatitude()+","+myLocation.getLongitude());
				for(Event event:tempEvents)
				{
					AmpLocation ampLoc = event.getLocation();
					if(ampLoc!=null){
						// distanceTo gives metres, which are converted to miles before the
						// comparison. Events without a location are skipped.
						double distance = ampLoc.getLocation().distanceTo(myLocation);
						double distanceInMiles = DistanceConverter.toMiles(distance);
						Log.d(TAG,"location:"+ampLoc.getLatitude()+","+ampLoc.getLongitude()+" distance:"+distance+" miles:"+distanceInMiles);
						if(distanceInMiles<=maxDistance){
							actualEvents.add(event);						
						}
						// Stops once 100 events are in range.
						if(actualEvents.size()>=100){
							break;
						}
					}
				}
			}
			else{
				Log.d(TAG,"invalid user location");
			}
		}
		else
		{
			int end = tempEvents.size();
			if(end>100){
				end = 100; 
			}
			// Without a distance filter the results are trimmed: 150 results become the first 100.
			// The events field and the returned list are both subList views over tempEvents.
			events = tempEvents.subList(0,end);
			actualEvents = tempEvents.subList(0,end);
		}
		return actualEvents;
	}
	
	public ArrayList<Event> getEvents(int start, int limit) {
		Log.d(TAG,"Getting events...");
		boolean showAll = false;
		// start and limit are not used, and showAll is always false.
		return getEventSvc().searchEvents(searchQuery,fromDate,toDate,showAll,keywords);
	}


	/**
	 * One fix is enough, since getEvents reads getLastLocation. A list built before the first fix
	 * is empty, so the results are built again with it.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// unsubscribe from further location updates
		locMan.removeUpdates(this);
		events = getEvents();
		resetListAdapter();
	}


	@Override
	public void onDestroy() {
		if (locMan != null) {
			locMan.removeUpdates(this);
		}
		super.onDestroy();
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
}
