/*
 * Shows the events of the single day passed in the "Date" extra. The title is that date formatted
 * with day_event_format. getEvents filters by category when a positive CategoryId extra is
 * present; otherwise it runs a paged query for that one day under the "Id" root. The sponsor bar
 * is started in onResume and cancelled in onPause.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sponsor.SponsorService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DayEventActivity extends AbstractScheduleActivity {
	
	private static final String TAG="DayEventActivity";
	Date date;
	/**
	 * getEvents() asks for EVENTS_LIMIT + 1 rows, which is 51 with the default value.
	 */
	protected int EVENTS_LIMIT = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, -1, R.layout.day_event);
		this.mCtx = getApplicationContext();
		Log.d(TAG, "Getting events...");
		isOneDay = true;
		date = (Date) getIntent().getSerializableExtra("Date");
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.day_event_format));
		TextView tv1 = (TextView) findViewById(R.id.dayEventTitleTV);
		tv1.setText(sdf.format(date));
		
	}
	
	@Override
 	public void onResume() {
 		super.onResume();
 		SponsorService.handleSponsorBar((Button)findViewById(R.id.sponsor_bar3),this,rootId);
 	}
 	
	@Override
	protected void onPause() {
    	super.onPause();
    	SponsorService.cancelSponsorBar();
    }
	
	@Override
	public List<Event>getEvents() {
		return getEvents(0, EVENTS_LIMIT + 1);
	}
	@Override
	public ArrayList<Event> getEvents(int start, int limit) {
		EventService svc = new EventManager(this);
		// The date is read again from the intent on every call rather than taken from the field
		// set in onCreate.
		date = (Date) getIntent().getSerializableExtra("Date");
		int categoryId = getIntent().getIntExtra("CategoryId", 0);
		Log.d(TAG, "categoryId is " + categoryId);
		ArrayList<Event> events;
		// The category branch ignores start and limit, so it returns the whole day's events for
		// that category in one list.
		if (categoryId > 0) {
			events = svc.getEventsForCategory(date, false, 1, getIntent().getIntExtra("Id", 0), categoryId);
		} else {
			boolean useUnified = getResources().getBoolean(R.bool.unified_schedule);
			// numDays is fixed at 1, so the window covers just the given date.
			events = svc.getEvents(false, date, 1, getIntent().getIntExtra("Id", 0), start, limit, useUnified);						
		}
		return events;
	}
	
}
