package com.zenvevia.amp.lib.schedule;

import java.util.Calendar;

/**
 * One day cell of the month grid and whether it has events.
 */
public class CalendarEventStatus
{
	private Calendar calendar;
	private boolean eventStatus;

	public CalendarEventStatus(Calendar calendar, boolean eventStatus)
	{
		this.calendar = calendar;
		this.eventStatus = eventStatus;
	}

	public Calendar getCalendar() { return calendar; }

	public void setEventStatus(boolean eventStatus) { this.eventStatus = eventStatus; }

	public boolean hasEvents() { return eventStatus; }
}
