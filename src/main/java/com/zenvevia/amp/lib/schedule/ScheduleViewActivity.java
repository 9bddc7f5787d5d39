/*
 * Shows a schedule of events for a park or category from a start date over a number of days, with
 * the same optional location filter dialog as ScheduleActivity. getEvents() uses the "ItemId"
 * extra when it is set and otherwise calls getEvents(start, limit). That method chooses one of
 * three event-service queries based on extra properties of rootId, which are read under the main
 * database lock: filter keywords first, then alphabetical sections, and otherwise all events. The
 * sponsor bar starts in onResume and is cancelled in onPause.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Used to view the schedule of events for a park or a category
 * 
 * @see AbstractScheduleActivity
 * @see ScheduleActivity
 */
public class ScheduleViewActivity extends AbstractScheduleActivity {
	
	private static final String TAG = "ScheduleViewActivity";
	private int lastSelectedLocation = 0;
	private List<AmpLocation> locations;
	
	public void onCreate(Bundle savedInstanceState)
	{
		// Passes -1 as the parent's limit, where ScheduleActivity passes 50.
		super.onCreate(savedInstanceState,-1,R.layout.schedule);		
		isOneDay = false;
		setupFilterButton();
	}
	
	private void setupFilterButton()	
	{
		LinearLayout filterBar = ((LinearLayout)this.findViewById(R.id.filter_bar_layout));
		final Button filterButton = (Button)this.findViewById(R.id.filter_button);
		final TextView locationText = (TextView)this.findViewById(R.id.selected_location_text); 
		boolean showFilter = getResources().getBoolean(R.bool.filter_schedule);
		if(showFilter){
			filterBar.setVisibility(View.VISIBLE);
			Log.d(TAG,"show filter button");
			locationText.setText("All Parks");
			locations = LocationInfoManager.getAllLocationItems();
			// drop GIS locations from the filter choices
			for(int i = locations.size()-1; i>=0; i--){
				// The loop runs from the end, so a removal only shifts entries that have already
				// been checked.
				AmpLocation loc = locations.get(i);
				Log.d(TAG,"looking at location:"+loc.getName());
				boolean isGis = false;
				for(String s:loc.getKeywords()){
					// This is a case-sensitive substring test, so any keyword containing "gis"
					// excludes the location.
					if(s.contains("gis")){
						isGis = true;
						break;
					}
				}
                if (isGis) {
                    Log.d(TAG, "is Gis:" + loc.getName());
                    locations.remove(loc);
                }else{
                	Log.d(TAG, "is not Gis:" + loc.getName());
                }
			}
			// Index 0 is "All Parks", which keeps dialog indexes aligned with locations.
			AmpLocation noLoc = new AmpLocation("All Parks",0,0,0);
			locations.add(0, noLoc);
			final String[] locationNames = LocationInfoManager.getLocationNames(locations);
			filterButton.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					AlertDialog.Builder ab = new AlertDialog.Builder(ScheduleViewActivity.this);
					ab.setTitle("Choose Location");
					// Preselects the last choice, which starts at 0 ("All Parks").
					ab.setSingleChoiceItems(locationNames, lastSelectedLocation, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which!=0){
								AmpLocation loc = locations.get(which);
								locationText.setText(loc.getName());							
								// Replaces the inherited events list, so a new adapter must be set
								// for the list view to show it.
								events = getEventSvc().getEventsAtLocation(loc.getItemId());
								ScheduleViewActivity.this.setListAdapter(new ScheduleAdapter(ScheduleViewActivity.this, events));
							}
							else{
								// Reloads the unfiltered list through getEvents().
								events = getEvents();
								locationText.setText("All Parks");
								ScheduleViewActivity.this.setListAdapter(new ScheduleAdapter(ScheduleViewActivity.this, events));
							}
							lastSelectedLocation = which;
							dialog.dismiss();
							
						}
						
					});
					ab.show();	
				}
				
			});
		}
		else
		{
			Log.d(TAG,"filter bar is not visible");
			filterBar.setVisibility(View.GONE);
		}
	}
	
	
	
	@Override
	protected void onResume(){
		super.onResume();
		Button sponsorBar = (Button) this.findViewById(R.id.sponsor_bar2);
		SponsorService.handleSponsorBar(sponsorBar, this, rootId);
	}
	
	
	@Override
	protected void onPause(){
		super.onPause();
		SponsorService.cancelSponsorBar();
	}

	public List<Event> getEvents() {
		Log.d(TAG,"getEvents");
		
		// Find out if single item 
		int contentId = this.getIntent().getIntExtra("ItemId", 0);
		Log.d(TAG,"itemId "+contentId);
		ArrayList<Event> events;
		
		if (contentId != 0)
		{
			// This is for a single item.
			events = getEventSvc().getEventsForItemId(contentId);
		}
		else
		{
			// The start of 0 and limit of 51 are fixed and do not depend on the -1 given to
			// onCreate.
			events = this.getEvents(0, 51);
		}
		
		return events;
	}
	
	public ArrayList<Event> getEvents(int start, int limit) {
		Log.d(TAG,"Getting events...");
		// An optional "Date" extra sets the start. A value of any other serializable type fails
		// the cast.
		Date startDate = (Date)this.getIntent().getSerializableExtra("Date");
		
		// With no "Date" extra, the start defaults to today at 00:00:00 local time.
		if(startDate == null){
			startDate = new Date();
			startDate.setHours(0);
			startDate.setMinutes(0);
			startDate.setSeconds(0);
		}
		
		String[] keywords = null;

		int categoryId = this.getIntent().getIntExtra("CategoryId", 0);
		// The schedule id comes from "schedulesource", not from "Id" as in ScheduleActivity.
		int scheduleId = this.getIntent().getIntExtra("schedulesource", 0);
		final int numDays;
        // Fall back to number defined by properties
        final int intExtra = this.getIntent().getIntExtra("NumDays", 0);
        // A missing or zero "NumDays" extra falls back to the schedule_num_days resource. For
        // example, NumDays 7 overrides the resource.
        if (intExtra != 0) {
            numDays = intExtra;
        } else {
            numDays = Integer.parseInt(this
                    .getResources()
                    .getString(R.string.schedule_num_days));
        }

		ArrayList<Event> events;

		Log.d(TAG,"categoryId is " + categoryId);
		Log.d(TAG,"scheduleId is " + scheduleId);
		
		final DatabaseService database = Factory.getMainDatabase();
		boolean hasAlphabeticalSections = false;
		// Each property read takes the lock on its own, and finally releases it even if the read
		// throws.
		try {
			database.lock();
			Log.d(TAG,"root id is "+rootId);
			// parseBoolean is true only for "true" in any letter case, so a null or other value
			// gives false.
			hasAlphabeticalSections = Boolean.parseBoolean(
					database.getItemExtraProperty(rootId,
							"hasalphabeticalsections", null));
		} finally {
			database.unlock();
		}
			
		Log.d(TAG,"Alpha is "+hasAlphabeticalSections );
		
		// check for filterKeywords
		try {
			database.lock();
			String kestring = database.getItemExtraProperty(rootId, "filterkeywords");
			// A null or blank property leaves keywords null. The split does not trim, so "a, b"
			// gives "a" and " b".
			if (kestring != null && kestring.trim().length() > 0)
				keywords = kestring.split(",");
		} finally {
			database.unlock();
		}
		// Filter keywords take precedence over alphabetical sections, and both take precedence
		// over the plain query.
		if (keywords != null) {
			// get the keywords
			Log.d(TAG,"getting the keys");
			events = getEventSvc().getKeywordEvents(startDate, false, numDays, scheduleId, start, limit, keywords);
		} 
		else if (hasAlphabeticalSections) {
			// Ok, get the Alpha schedule
			Log.d(TAG,"getting the alphas");
					boolean unifiedSchedule = this.getResources().getBoolean(R.bool.unified_schedule);
					events = getEventSvc().getAlphabetEvents(startDate,
							false, numDays, scheduleId, start, limit, unifiedSchedule);
		} else {
			// Just get all the events.
			Log.d(TAG,"getting the rest of the kids");
					boolean unifiedSchedule = this.getResources().getBoolean(R.bool.unified_schedule);
					events = getEventSvc().getEvents(false, startDate, numDays, scheduleId, start, limit,unifiedSchedule);
		}
		
		return events;
	}





}
