/*
 * Lists the events of a schedule root. When a non-zero "ItemId" extra is given, it lists that
 * item's events instead. The resource hide_old_events decides the window. When it is false, the
 * window starts now and covers schedule_num_days days. When it is true, a null date and numDays of
 * -1 are passed to the service. A positive "CategoryId" extra switches to the category query.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sponsor.SponsorService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyScheduleActivity extends AbstractScheduleActivity {
	
	private static final String TAG ="ScheduleActivity";

	static boolean mySchedule = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Uses 50 as the default limit for the base screen setup.
		onCreate(savedInstanceState, 50);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, int limit) {
		super.onCreate(savedInstanceState, limit, R.layout.myschedule);
		isOneDay = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SponsorService.handleSponsorBar((Button)findViewById(R.id.sponsor_bar2),this,rootId);
	}
	
	@Override
	protected void onPause() {
    	super.onPause();
    	SponsorService.cancelSponsorBar();
    }
		
	@Override
	public List<Event> getEvents() {
		int itemId = getIntent().getIntExtra("ItemId", 0);
		if (itemId != 0) {
			// This branch skips both the date window and paging.
			return getEventSvc().getEventsForItemId(itemId);
		}
		// Requests 51 rows, one more than the 50 given in onCreate.
		return getEvents(0, 51);
	}

	@Override
	public ArrayList<Event> getEvents(int start, int limit) {
		Log.d(TAG, "Getting eventssss...");
		
		Date date = null;
		int numDays = -1;
		
		boolean hideOldEvents = getResources().getBoolean(R.bool.hide_old_events);
		if (!hideOldEvents) {
			// Keeps the current time of day, unlike CategoriesActivity, which zeroes it.
			date = new Date();
			String numDaysString = getResources().getString(R.string.schedule_num_days);
			numDays = Integer.parseInt(numDaysString);
		}
		
		int categoryId = getIntent().getIntExtra("CategoryId", 0); 
		int scheduleId = getIntent().getIntExtra("Id", 0);
		Log.d(TAG, "categoryId is " + categoryId);
		Log.d(TAG, "scheduleId is " + scheduleId);
		ArrayList<Event> events;
		if (categoryId > 0) {
			// The category query ignores start and limit, so it does not page.
			events = getEventSvc().getEventsForCategory(date, false, numDays, scheduleId, categoryId);
		} else {
			boolean useUnified = getResources().getBoolean(R.bool.unified_schedule);
			events = getEventSvc().getEvents(false, date, numDays, scheduleId, start, limit, useUnified);
		}
		return events;
	}
	
	
}
