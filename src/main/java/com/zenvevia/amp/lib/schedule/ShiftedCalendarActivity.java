/*
 * Runs a calendar whose first and last months come from event dates supplied by EventManager for
 * this.getId(). The two setters ignore the Calendar passed in and hand EventManager's date to the
 * parent instead. The adapter then receives the shifted month bounds.
 */
package com.zenvevia.amp.lib.schedule;

import java.util.Calendar;

/**
 * Shows the calendar bounded by the start and end dates of the events
 * @see CalendarActivity
 */
public class ShiftedCalendarActivity extends CalendarActivity {

	private final String TAG = "ShiftedCalendarActivity";
	@Override
	public CalendarAdapter getNewCalendarAdapter() {
		
		return new CalendarAdapter(this, this.getCalendar(), this.getMonthStart(),this.getMonthEnd(), this.getDates());
	}
	
	@Override
	protected void setEndOfMonth(Calendar endOfMonth) {

		EventManager eventMan = new EventManager(this);
		super.setEndOfMonth(eventMan.getCalendarEndDate(this.getId()));
	}


	@Override
	protected void setStartOfMonth(Calendar startOfMonth) {

		EventManager eventMan = new EventManager(this);
		super.setStartOfMonth(eventMan.getCalendarStartDate(this.getId()));
	}
	
	protected void setMinMonth()
	{
		this.setMinMonth(this.getMonthStart().get(Calendar.MONTH));
		this.setMinYear(this.getMonthStart().get(Calendar.YEAR));
	}
	
	protected void setMaxMonth()
	{
		// Reads getMonthStart, not getMonthEnd, so the maximum month and year equal the minimum
		// ones.
		this.setMaxMonth(this.getMonthStart().get(Calendar.MONTH));
		this.setMaxYear(this.getMonthStart().get(Calendar.YEAR));
	}
}
