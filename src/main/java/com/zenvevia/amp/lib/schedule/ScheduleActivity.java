/*
 * Lists events for a site or a location, with an optional dialog that narrows the list to one
 * location. onCreate passes a row limit and the schedule layout to the parent, then builds the
 * filter bar if the filter_schedule resource is true. Picking a dialog entry replaces the
 * inherited events field and installs a new ScheduleAdapter. getEvents() uses the "ItemId" extra
 * when it is set and otherwise calls getEvents(start, limit), which reads category, schedule and
 * date-window settings from the intent and resources. The sponsor bar starts in onResume and is
 * cancelled in onPause.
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

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.sponsor.SponsorService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles displaying Events for a site or location
 */
public class ScheduleActivity extends AbstractScheduleActivity {

	private static final String TAG = "ScheduleActivity";
	private int lastSelectedLocation = 0;
	private List<AmpLocation> locations;
	
	public void onCreate(Bundle savedInstanceState)
	{
		// Uses a default row limit of 50 for the parent.
		onCreate(savedInstanceState,50);
	}
	
	public void onCreate(Bundle savedInstanceState, int limit)
	{
		super.onCreate(savedInstanceState,limit,R.layout.schedule);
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
				// The loop runs from the end, so removing an entry only shifts entries that have
				// already been checked.
				AmpLocation loc = locations.get(i);
				Log.d(TAG,"looking at location:"+loc.getName());
				boolean isGis = false;
				for(String s:loc.getKeywords()){
					// This is a case-sensitive substring test, so a keyword such as "gis_layer"
					// marks the location but "GIS" does not.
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
			// "All Parks" is inserted at index 0 after filtering, and locationNames is built
			// afterwards, so a dialog index n maps straight to locations.get(n), and index 0 means
			// no filter.
			AmpLocation noLoc = new AmpLocation("All Parks",0,0,0);
			locations.add(0, noLoc);
			final String[] locationNames = LocationInfoManager.getLocationNames(locations);
			filterButton.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					AlertDialog.Builder ab = new AlertDialog.Builder(ScheduleActivity.this);
					ab.setTitle("Choose Location");
					// lastSelectedLocation preselects the previous choice. It starts at 0, which
					// is "All Parks".
					ab.setSingleChoiceItems(locationNames, lastSelectedLocation, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which!=0){
								AmpLocation loc = locations.get(which);
								locationText.setText(loc.getName());							
								// Replaces the inherited events list, so a new adapter is needed
								// for the list view to show it.
								events = getEventSvc().getEventsAtLocation(loc.getItemId());
								ScheduleActivity.this.setListAdapter(new ScheduleAdapter(ScheduleActivity.this, events));
							}
							else{
								// Index 0 reloads the full list through getEvents() instead of
								// keeping an earlier copy.
								events = getEvents();
								locationText.setText("All Parks");
								ScheduleActivity.this.setListAdapter(new ScheduleAdapter(ScheduleActivity.this, events));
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

	@Override
	public List<Event> getEvents() {
		ArrayList<Event> events;
		
		// Find out if single item 
		int contentId = this.getIntent().getIntExtra("ItemId", 0);
		// A missing "ItemId" extra also yields 0 and so falls through to the schedule query.
		if (contentId != 0)
		{
			// This is for a single item. 
			events = getEventSvc().getEventsForItemId(contentId);
		}
		else
		{
			// The start of 0 and limit of 51 are fixed here and do not depend on the limit given
			// to onCreate.
			events = this.getEvents(0, 51);
		}
		
		return events;
	}
	
	public ArrayList<Event> getEvents(int start, int limit) {
		Log.d(TAG,"Getting eventssss...");
		Date startDate = null;
		int numDays = -1;

		boolean hideOldEvents = this
				.getResources()
				.getBoolean(R.bool.hide_old_events);
		
		// When hide_old_events is false, the window starts now and spans schedule_num_days. When
		// it is true, startDate stays null and numDays stays -1, and both are passed to the event
		// service unchanged.
		if(!hideOldEvents)
		{
			startDate = new Date();
			// parseInt throws NumberFormatException if the resource string is not an integer.
			numDays = Integer.parseInt(this.getResources().getString(R.string.schedule_num_days));
		}
		ArrayList<Event> events;

		int categoryId = this.getIntent().getIntExtra("CategoryId", 0);
		
		int scheduleId = this.getIntent().getIntExtra("Id", 0);

		Log.d(TAG,"categoryId is " + categoryId);
		Log.d(TAG,"scheduleId is " + scheduleId);
		
		// A positive CategoryId takes precedence, and this query does not receive start or limit.
		if (categoryId > 0) {
			events = getEventSvc().getEventsForCategory(startDate,
					false, numDays, scheduleId, categoryId);
		}
		else {
			// Just find all the events
			boolean unifiedSchedule = this.getResources().getBoolean(R.bool.unified_schedule);
			events = getEventSvc().getEvents(false, startDate, numDays, scheduleId, start, limit, unifiedSchedule);
		}
		return events;
	}
}
