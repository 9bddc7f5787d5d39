/*
 * Contract for the event queries used by the schedule screens; the activities here build it as an
 * EventManager. Most methods take a start date, a numDays window and a rootId. The paged variants
 * add start and limit offsets. The three *Query methods return query strings instead of results.
 * Every caller shown here passes false for withFolders.
 */
package com.zenvevia.amp.lib.schedule;

import com.zenvevia.amp.lib.item.Item;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public interface EventService {
	
	/**
	 * Interface fields are implicitly public static final, so this tag is a shared constant for
	 * implementers.
	 */
	String TAG = "EventManager";
	public ArrayList<Event> getEvents(boolean withFolders, Date date, int numDays, int rootId, boolean useUnified);
	/**
	 * The paged variant, used by DayEventActivity and MyScheduleActivity outside their category
	 * branches.
	 */
	public ArrayList<Event> getEvents(boolean withFolders, Date date, int numDays, int rootId, int start, int limit, boolean useUnified);
	public ArrayList<Event> getAlphabetEvents(Date date, boolean withFolders, int numDays, int rootId, int letter, int start, boolean useUnified);
	public ArrayList<Event> getKeywordEvents(Date date, boolean withFolders, int numDays, int rootId, int start, int limit, String[] keywords);
	public ArrayList<Event> getMyScheduleEvents();
	public List<Event> getEventsAtLocation(Integer locId);
	public ArrayList<Item>  getEventsAndItemsAtLocation(Integer locId, String poiIndicator);
	/**
	 * Returns Items rather than Events; CategoriesActivity shows these as its menu rows.
	 */
	public ArrayList<Item> getCategoriesForEvents(Date date, boolean withFolders, int numDays, int rootId);
	public ArrayList<Event> getEventsForCategory(Date date, boolean withFolders, int numDays, int rootId, int category);
	public ArrayList<Event> searchEvents(String query, Date startDate, Date endDate, boolean withFolders, String[] keywords); 
	public Item getHeaderRow(int rootId);
	public List<Calendar> getEventDays(Date inDate, int numDays, int rootId, boolean withFolders, boolean useUnified);
	public ArrayList<Event> getEventsForItemId(int itemId);
	public boolean getMySchedule(int eventId);
	public void updateMySchedule(int eventId, boolean favorite);
	public long getMaxDate();
	public String getCollapseEventsQuery(boolean collapseEvents, Date startDate, int numDays, int rootId, boolean useUnified);
	public String getEventsDaysQuery(Date date, int numDays, int rootId, boolean collapseEvents, boolean useUnified);
	/**
	 * Interface methods are implicitly public even without the modifier.
	 */
	String getEventsQuery(boolean collapseEvents, Date date, int numDays, int rootId, int start, int limit, boolean useUnified);
	
}
