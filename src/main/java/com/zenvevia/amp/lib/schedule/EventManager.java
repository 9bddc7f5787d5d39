/*
 * Reads schedule events, their keywords and related items from the main database and turns the
 * rows into Event and Item objects, and asks a content syncer to download further event days. Most
 * list methods build a SQL string, bounded by a time window from calculateStart and calculateEnd
 * and often by a parent id, then pass it to processEventResults, which maps each row through
 * parseEvent. Several methods pick a grouped query form when the CollapseEvents app-domain setting
 * reads true. Each database access happens between lock() and an unlock() in a finally block. The
 * only cached state is maxDate, which runEventService uses to skip days it has already requested.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.ContentSyncer;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Gets the database from Factory on every call instead of holding a connection, so the instance
 * keeps no open cursor or database reference between calls.
 */
public class EventManager implements EventService {
	private Context mCtx;
	/**
	 * Newest day known to be downloaded. It is null until runEventService first runs, then set
	 * from the table or the current time, and moved to each sync's end date, so it lasts only as
	 * long as this instance.
	 */
	private Date maxDate;
	
	public EventManager(Context ctx){
		mCtx = ctx;
	}
	
	@Override
	public ArrayList<Event> getEventsForItemId(int id) {
		// The first four selected columns must stay at positions 0 to 3, because parseEvent reads
		// them by index rather than by name. trim strips the brackets from LocationIds, so a
		// one-entry list such as "[42]" becomes "42" and can match Location.ItemId.
		String query = "SELECT "
				+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.StartTimeWithOffsetOffsetMinutes, "
				+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.EndTimeWithOffsetOffsetMinutes, "
				+ "Event._id as EventId, "
				+ "Event.MySchedule as MySchedule, "
				+ "Event.ItemId as ItemId, "
				+ "trim(Event.LocationIds, '[]') as LocationId, "
				+ "Location._id as RealLocationId, "
				+ "Location.Name as LocationName, "
				+ "Item.* "
				+ "FROM Item "
				+ "Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id "
				+ "JOIN Event on Item._id = Event.ItemId "
				+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
				+ "WHERE Item._id=? "
				+ "ORDER BY Event.StartTime, Item.Name ";
		
		// The item id is bound as a parameter rather than concatenated.
		return processEventResults(query, new String[] {Integer.toString(id)});		
	}

	/**
	 * Shared row mapper for every query that selects the standard event columns. A null args array
	 * is passed by callers whose values are already written into the SQL.
	 */
	private ArrayList<Event> processEventResults(String query, String[] args) {
		ArrayList<Event> events = new ArrayList<Event>();
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			Cursor cursor = database.rawQuery(query, args);
			
			Log.d("EventManager", "have "+cursor.getCount()+" rows");
	
			// IsGroup is only present in the collapsed-events queries
			while(cursor.moveToNext()){

				Event event = parseEvent(cursor);
				// getColumnIndex returns -1 when the column is absent, so rows from non-grouped
				// queries are marked not grouped. In grouped queries IsGroup holds the 0 or 1
				// result of the Count comparison.
				int groupIndex = cursor.getColumnIndex("IsGroup");
				if(groupIndex != -1){
					int isGroup = cursor.getInt(groupIndex);
					if(isGroup > 0) event.setGrouped(true);
					else { 
						event.setGrouped(false);
					}
				}
				else {
					event.setGrouped(false);
				}
				
				events.add(event);
			}
			cursor.close();
		}finally{
			database.unlock();
		}
		return events;
	}

	/**
	 * Builds one Event from the current cursor row. Because Event._id and Location._id are
	 * selected under aliases, the plain "_id" column here is the Item's id; the event row's own id
	 * is read later from EventId.
	 */
	private Event parseEvent(Cursor cursor) {
		Event event = new Event();
		event.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		event.setLocationId(cursor.getInt(cursor.getColumnIndex("RealLocationId")));
		event.setLocationName(cursor.getString(cursor.getColumnIndex("LocationName")));
		event.setItemId(cursor.getInt(cursor.getColumnIndex("ItemId")));
		event.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
		event.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
		event.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
		event.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
		event.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
		event.setName(cursor.getString(cursor.getColumnIndex("Name")));
		event.setContent(cursor.getString(cursor.getColumnIndex("Content")));
		
		// Columns 0 and 2 hold the stored start and end as millisecond counts, and columns 1 and 3
		// hold offsets in minutes. Adding offset × 60,000 moves each instant to the event's local
		// clock time, which is then formatted in GMT so the text shows that local time. Example:
		// an offset of 120 adds 7,200,000 ms, so a start stored at 10:00 UTC formats as "12:00
		// PM".
		Long startDateNum = cursor.getLong(0)+(cursor.getLong(1)*60*1000);
		Long endDateNum = cursor.getLong(2)+(cursor.getLong(3)*60*1000);

		// The length is taken from the shifted values, so it includes any difference between the
		// start and end offsets. A 90-minute event with equal offsets gives 5,400,000.
		long eventLengthMSeconds = endDateNum-startDateNum;

		event.setEventLength(eventLengthMSeconds);

		Date date = new Date(startDateNum);
		// Gives the full month name, the day without padding and a four-digit year; GMT is set so
		// the shifted value is not moved again by the device zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The epoch and start date hold the offset-shifted value, not the raw stored instant.
		event.setEpoch(date.getTime());
		event.setStartDateString(sdf.format(date));
		event.setStartDate(date);
		
		Date enddate = new Date(endDateNum);
		// The 12-hour pattern with an AM/PM marker is used for both the start time and the end
		// time strings.
		SimpleDateFormat sdf1 = new SimpleDateFormat("h:mm a");
		sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		event.setStartTimeString(sdf1.format(date));

		event.setEndDate(enddate);
		event.setEndTimeString(sdf1.format(enddate));

		event.setEventId(cursor.getInt(cursor.getColumnIndex("EventId")));
		event.setMySchedule(cursor.getInt(cursor.getColumnIndex("MySchedule")));
		return event;
	}
	
	@Override
	public ArrayList<Item> getCategoriesForEvents(Date startDate, boolean hideOldEvents, int numDays, int parentID){
		ArrayList<Item> keywords = new ArrayList<Item>();
		long start = calculateStart(hideOldEvents, startDate);
		long end = calculateEnd(start, numDays);
		
		Log.d("EventManager", "Grabbing events for "+numDays+" days.");
			Log.d("EventManager", "Start is "+start+" and end is "+end);
		
		// The bounds and parentID are numbers written straight into the SQL, so no arguments are
		// passed to rawQuery.
		String query = "SELECT distinct(Keywords._id), Keywords.Keyword "
				+ "FROM Item "
				+ "JOIN Event on Item._id = Event.ItemId "
				+ "Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id "
				+ "JOIN ItemKeywords on ItemKeywords.ItemID = Item._id "
				+ "JOIN Keywords on Keywords._id = ItemKeywords.KeywordID "
				+ "WHERE "
				+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "+start+" AND "+end
				+ " AND ParentId = "+parentID+ " "
				+ "ORDER BY Keywords.Keyword";
		Log.d("EventManager", "Query: "+query);
		
		
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			Cursor cursor = database.rawQuery(query);
			
			Log.d("EventManager", "Found "+cursor.getCount()+" events");
	
			while(cursor.moveToNext()){
				Item keyword = new Item();
				// Column 1 is the keyword text and column 0 its id, in the order of the SELECT.
				String name = cursor.getString(1);
				int id = cursor.getInt(0);
				keyword.setId(id);
				// get rid of initial $
				if(name.length() > 0 && name.charAt(0) == '$'){
					name = name.substring(1);
				}
				// use character to uppercase it.
				if(name.length() > 0){
					// The ternary keeps one-character names from calling substring past the end.
					// Example: "$jazz" loses the dollar sign above and becomes "Jazz"; "a" becomes
					// "A".
					name = Character.toUpperCase(name.charAt(0))+(name.length() > 1?name.substring(1):"");
				}
				keyword.setName(name);
				// The type and image fields are set explicitly, because these Items are built from
				// keyword rows and not from Item rows.
				keyword.setItemType("Keyword");
				keyword.setImageFileName("");
				keyword.setImageFolderName("");
				keyword.setImageId(0);
				keyword.setImageUrl("");
				keywords.add(keyword);
			}
			cursor.close();
		}finally{
			database.unlock();
		}
		return keywords;
	}
	
	@Override
	public ArrayList<Event> getEventsForCategory(Date startDate, boolean hideOldEvents, int numDays, int parentID, int categoryId){
		long start = calculateStart(hideOldEvents, startDate);
		long end = calculateEnd(start, numDays);
		
		Log.d("EventManager", "Grabbing events for "+numDays+" days.");
		Log.d("EventManager", "Start is "+start+" and end is "+end);
		String query = "";
		
		if(collapseEvents()){
			// In the grouped form, Group By Item._id leaves one row per item. IsGroup is 1 when
			// that item's joined rows number more than one. The ORDER BY puts grouped items first,
			// then sorts by start time and name.
			query = "SELECT "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.StartTimeWithOffsetOffsetMinutes, "
					+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.EndTimeWithOffsetOffsetMinutes, "
					+ "Event._id as EventId, "
					+ "Event.MySchedule as MySchedule, "
					+ "Event.ItemId as ItemId, "
					+ "trim(Event.LocationIds, '[]') as LocationId, "
					+ "Location._id as RealLocationId, "
					+ "Location.Name as LocationName, "
					+ "(Count(Event._id) >1) as IsGroup, "
					+ "Item.* "
					+ "FROM Item "
					+ "JOIN Event on Item._id = Event.ItemId "
					+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
					+ "Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id "
					+ "JOIN ItemKeywords on ItemKeywords.ItemID = Item._id "
					+ "JOIN Keywords on Keywords._id = ItemKeywords.KeywordID "
					+ "WHERE "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "+start+" AND "+end
					+ " AND ParentId = ? "
					+ "AND Keywords._id = ? "
					+ "Group By Item._id "
					+ "Order by IsGroup Desc, Event.StartTime, Item.Name";
		}
		else{
			query = "SELECT "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.StartTimeWithOffsetOffsetMinutes, "
					+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.EndTimeWithOffsetOffsetMinutes, "
					+ "Event._id as EventId, "
					+ "Event.MySchedule as MySchedule, "
					+ "Event.ItemId as ItemId, "
					+ "trim(Event.LocationIds, '[]') as LocationId, "
					+ "Location._id as RealLocationId, "
					+ "Location.Name as LocationName, "
					+ "Item.* FROM Item "
					+ "JOIN Event on Item._id = Event.ItemId "
					+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
					+ "Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id "
					+ "JOIN ItemKeywords on ItemKeywords.ItemID = Item._id "
					+ "JOIN Keywords on Keywords._id = ItemKeywords.KeywordID "
					+ "WHERE "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "+start+" AND "+end
					+ " AND ParentId = ? "
					+ "AND Keywords._id = ? "
					+ "ORDER BY Event.StartTime, Item.Name";
		}
		
		// The values fill the two placeholders in order: ParentId first, then Keywords._id. The
		// time bounds are written into the SQL text instead.
		String[] args = new String[]{Integer.toString(parentID), Integer.toString(categoryId)};
		Log.d("EventManager", "Query: "+query);
		return processEventResults(query, args);
	}


	/**
	 * Turns startDate into the lower time bound for the stored start column. The year, month and
	 * day come from the Date getters, which read the default time zone, and are copied into a GMT
	 * calendar. That calendar was created at the current time, so when hideOldEvents is true it
	 * keeps the current time of day and events earlier that day are excluded. When it is false the
	 * time is cleared to midnight.
	 */
	private long calculateStart(boolean hideOldEvents, Date startDate) {
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		calendar.set(startDate.getYear()+1900, startDate.getMonth(), startDate.getDate());
		if(!hideOldEvents){
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
		long start = calendar.getTimeInMillis();
		
		DatabaseService database = Factory.getMainDatabase();
		// Only the offset of the first row SQLite returns is used, and no ORDER BY picks that row.
		// All events are compared against it, and an empty Event table leaves the offset at 0.
		String query= "SELECT StartTimeWithOffsetOffsetMinutes FROM Event";
		long offset = 0;
		try{
			database.lock();
			Cursor c = database.rawQuery(query);
			if(c.moveToNext()){
				offset = c.getInt(0)*60*1000;
				Log.d("EventManager", "offset is "+offset);
			}
			c.close();
		}finally{
			database.unlock();
		}
		
		// Stored value = local time − offset, so subtracting the offset moves the local bound onto
		// the stored scale. Example: with an offset of 120, local midnight becomes 22:00 UTC of
		// the day before, 7,200,000 ms earlier.
		start = start-offset;
		return start;
	}
	
	/**
	 * Upper bound for the search screen. It is the end of endDate's day at 23:59:59 with the
	 * millisecond field set to 59, moved by the first row's end offset in the same way
	 * calculateStart moves the start. The local variable named start holds this end value.
	 */
	private long calculateEnd(Date endDate) {
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		calendar.set(endDate.getYear()+1900, endDate.getMonth(), endDate.getDate());
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 59);

		long start =calendar.getTimeInMillis();
		Log.d("EventManager", "original start time is: "+start);
		
		DatabaseService database = Factory.getMainDatabase();
		String query= "SELECT EndTimeWithOffsetOffsetMinutes FROM Event";
		long offset = 0;
		try{
			database.lock();
			Cursor c = database.rawQuery(query);
			if(c.moveToNext()){
				offset = c.getInt(0)*60*1000;
			}
			c.close();
		}finally{
			database.unlock();
		}
		
		start = start-offset;
		Log.d("EventManager", "adjusted start time is "+start);
		return start;
	}
	
	/**
	 * End of a window of numDays whole days from start. The 24L keeps the product in long
	 * arithmetic.
	 */
	private long calculateEnd(long start, int numDays) {		
		// one day is 24 hours
		// one hour is 60 minutes
		// one minute is 60 seconds
		// one second is 1000 milliseconds
		//
		// number of days * number of milliseconds per day (24*60*60*1000) + the start date
		// these are constants so compiler will optimize them into the statement.
		start += (numDays * 24L * 60L * 60L * 1000L);
		// BETWEEN includes both ends, so one millisecond is taken off to keep the first instant of
		// the next day out. Example: numDays 1 gives start + 86,399,999. numDays 0 gives start −
		// 1, so nothing matches.
		start -= 1;
		
		return start;
	}
	

	@Override
	public ArrayList<Event> getEvents(boolean hideOldEvents, Date startDate, int numDays, int parentID, boolean unified) {
		return getEvents(hideOldEvents, startDate, numDays, parentID, 0, -1, unified);
	}

	/**
	 * Returns false when the setting is missing or blank. Otherwise Boolean.parseBoolean gives
	 * true only for "true" in any letter case. Example: "TRUE" gives true and "yes" gives false.
	 */
	private boolean collapseEvents(){
		boolean collapseEvents = false;
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			String collapse = database.getAppDomainSetting("CollapseEvents");
			if(collapse != null && collapse.trim().length() > 0){
				collapseEvents = Boolean.parseBoolean(collapse);
			}
		}
		finally{
			database.unlock();
		}
		return collapseEvents;
	}

	@Override
	public ArrayList<Event> getEvents(boolean hideOldEvents, Date startDate, int numDays, int parentID, int startPosition, int limit, boolean unified){
		ArrayList<Event> itemResponses = null;
		if(collapseEvents()) {
			String query = getCollapseEventsQuery(hideOldEvents, startDate, numDays, parentID, unified);
			itemResponses = processEventResults(query, null);
		}
		else{
			String query = getEventsQuery(hideOldEvents, startDate, numDays, parentID, startPosition, limit, unified);
			itemResponses = processEventResults(query, null);
		}
		return itemResponses;
	}

	@Override
	public List<Calendar> getEventDays(Date startDate, int numDays, int parentID, boolean unified, boolean hideOldEvents){
		String query = getEventsDaysQuery(startDate, numDays, parentID, unified, hideOldEvents);
		List<Calendar> days = new ArrayList<Calendar>();
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			Cursor cursor = database.rawQuery(query);

			while(cursor.moveToNext()){
				// The three columns are the day, month and year strings from strftime in
				// getEventsDaysQuery. Month text such as "03" becomes 2, because Calendar months
				// start at 0.
				int day = Integer.parseInt(cursor.getString(0));
				int month = Integer.parseInt(cursor.getString(1));
				int year = Integer.parseInt(cursor.getString(2));
				Log.d("EventManager", "date is "+day+"/"+month+"/"+year+"/");
				// Each Calendar is set to midnight of that day in the device's default time zone.
				Calendar cal = new GregorianCalendar(year, month-1, day);
				days.add(cal);
			}
			cursor.close();
		}finally{
			database.unlock();
		}
		return days;
	}

	@Override
	public String getEventsDaysQuery(Date startDate, int numDays, int parentId, boolean unified, boolean hideOldEvents){
		String parentFilter = "";
		if(!unified) parentFilter = " AND ParentId = "+parentId;
		long start = calculateStart(hideOldEvents, startDate);
		long end = calculateEnd(start, numDays);
		Log.d("EventManager", "Grabbing events for "+numDays+" days.");

		// The 10-character substr keeps only the seconds part for 'unixepoch'. The offset is
		// applied as whole hours by integer division, so 330 minutes becomes 5 hours. Rows are
		// grouped per year, month and day.
		String query = "SELECT strftime('%d', substr(Event.StartTimeWithOffsetDateTime, 7, 10), 'unixepoch'"+", (StartTimeWithOffsetOffsetMinutes/60) || \' hours\') as DateNum, strftime('%m', substr(Event.StartTimeWithOffsetDateTime, 7, 10), 'unixepoch'"+", (StartTimeWithOffsetOffsetMinutes/60) || \' hours\') as MonthNum, strftime('%Y', substr(Event.StartTimeWithOffsetDateTime, 7, 10), 'unixepoch'"+", (StartTimeWithOffsetOffsetMinutes/60) || \' hours\') as YearNum FROM Item "
				+ "JOIN Event on Item._id = Event.ItemId "
				+ "Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id "
				+ "WHERE "
				+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "+start+" AND "+end
				+ parentFilter + " "
				+ "GROUP BY YearNum, MonthNum, DateNum "
				+ "ORDER BY YearNum, MonthNum, DateNum";
		Log.d("EventManager", "query:" + query);
		return query;
	}

	@Override
	public String getEventsQuery(boolean hideOldEvents, Date startDate, int numDays, int parentID, int startPosition, int limit, boolean unified){
		String parentFilter = "";
		if(!unified) parentFilter = "ParentId = "+parentID;
		String limitString = "";
		if(limit != -1){
			limitString = "LIMIT "+startPosition+","+limit;
		}
		String dateLimiterString = "";
		if(startDate != null){
			long start = calculateStart(hideOldEvents, startDate);
			long end = calculateEnd(start, numDays);
			Log.d("EventManager", "Grabbing events for "+numDays+" days.");
			Log.d("EventManager", "2Start is "+start+" and end is "+end);
			dateLimiterString = "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "+start+" AND "+end;
		}

		StringBuilder whereClauseBuilder = new StringBuilder();
		boolean hasDateLimiterString = dateLimiterString != null && dateLimiterString.trim().length() > 0;
		boolean hasParentFilter = parentFilter != null && parentFilter.trim().length() > 0;
		// "AND" is added only between two present conditions, so a single condition never leaves a
		// dangling operator.
		if(hasDateLimiterString || hasParentFilter){
			whereClauseBuilder.append("WHERE ");
			if(dateLimiterString != null && dateLimiterString.trim().length() > 0){
				whereClauseBuilder.append(dateLimiterString);
				if(hasParentFilter) whereClauseBuilder.append(" AND ");
			}
			if(hasParentFilter) whereClauseBuilder.append(parentFilter);
		}

		String query = "SELECT "
				+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.StartTimeWithOffsetOffsetMinutes, "
				+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.EndTimeWithOffsetOffsetMinutes, "
				+ "Event._id as EventId, "
				+ "Event.MySchedule as MySchedule, "
				+ "Event.ItemId as ItemId, "
				+ "trim(Event.LocationIds, '[]') as LocationId, "
				+ "Location._id as RealLocationId, "
				+ "Location.Name as LocationName, "
				+ "Item.* FROM Item "
				+ "Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id "
				+ "JOIN Event on Item._id = Event.ItemId "
				+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
				+ whereClauseBuilder.toString() + " "
				+ "ORDER BY Event.StartTime, Item.Name "
				+ limitString;
		
		Log.d("EventManager", "Query: "+query);
		
		return query;
	}

	@Override
	public String getCollapseEventsQuery(boolean hideOldEvents, Date startDate, int numDays, int parentID, boolean unified){
		String parentFilter = "";
		if(!unified) parentFilter = " AND ParentId = "+parentID;
		long start = calculateStart(hideOldEvents, startDate);
		long end = calculateEnd(start, numDays);
		Log.d("EventManager", "Grabbing events for "+numDays+" days.");
		Log.d("EventManager", "Start is "+start+" and end is "+end);
		String query = "SELECT "
				+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.StartTimeWithOffsetOffsetMinutes, "
				+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.EndTimeWithOffsetOffsetMinutes, "
				+ "Event._id as EventId, "
				+ "Event.MySchedule as MySchedule, "
				+ "Event.ItemId as ItemId, "
				+ "trim(Event.LocationIds, '[]') as LocationId, "
				+ "Location._id as RealLocationId, "
				+ "Location.Name as LocationName, "
				+ "(Count(Event._id) >1) as IsGroup, "
				+ "Item.* FROM Item "
				+ "Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id "
				+ "JOIN Event on Item._id = Event.ItemId "
				+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
				+ "WHERE "
				+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "+start+" AND "+end
				+ parentFilter + " "
				+ "Group By Item._id "
				+ "Order by IsGroup Desc, Event.StartTime, Item.Name";
		Log.d("EventManager", "Query: "+query);
		return query;
	}

	@Override
	public ArrayList<Event> getMyScheduleEvents() {
		String query = "SELECT "
				+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.StartTimeWithOffsetOffsetMinutes, "
				+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.EndTimeWithOffsetOffsetMinutes, "
				+ "Event._id as EventId, "
				+ "Event.MySchedule as MySchedule, "
				+ "Event.ItemId as ItemId, "
				+ "trim(Event.LocationIds, '[]') as LocationId, "
				+ "Location._id as RealLocationId, "
				+ "Location.Name as LocationName, "
				+ "Item.* FROM Item "
				+ "JOIN Event on Item._id = Event.ItemId "
				+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
				+ "WHERE Event.MySchedule = 1 "
				+ "ORDER BY Event.StartTime";
		System.out.println("Query: "+query);
		return processEventResults(query, null);
	}


	@Override
	public List<Event> getEventsAtLocation(Integer id) {
		Log.d("EventManager", "get events at location");
		String query = "SELECT "
				+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.StartTimeWithOffsetOffsetMinutes, "
				+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
				+ "Event.EndTimeWithOffsetOffsetMinutes, "
				+ "Event._id as EventId, "
				+ "Event.MySchedule as MySchedule, "
				+ "Event.ItemId as ItemId, "
				+ "trim(Event.LocationIds, '[]') as LocationId, "
				+ "Location._id as RealLocationId, "
				+ "Location.Name as LocationName, "
				+ "Item.* FROM Item "
				+ "JOIN Event on Item._id = Event.ItemId "
				+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
				+ "WHERE Location.ItemId=? "
				+ "ORDER BY Event.StartTime";
		
		String args[] = new String[] { Integer.toString(id) };

		Log.d("EventManager", "query:" + query);
		return processEventResults(query, args);
	}

	@Override
	public ArrayList<Event> getAlphabetEvents(Date startDate, boolean hideOldEvents, int numDays, int parentID, int start, int limit, boolean unified) {
		ArrayList<Event> itemResponses = null;

		long eventStart = calculateStart(hideOldEvents, startDate);
		long end = calculateEnd(eventStart, numDays);

		if(collapseEvents()) {
			String query = getCollapseEventsQuery(hideOldEvents, startDate, numDays, parentID, unified);
			itemResponses = processEventResults(query, null);
		}
		else{
			String query = "SELECT "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.StartTimeWithOffsetOffsetMinutes, "
					+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.EndTimeWithOffsetOffsetMinutes, "
					+ "Event._id as EventId, "
					+ "Event.MySchedule as MySchedule, "
					+ "Event.ItemId as ItemId, "
					+ "trim(Event.LocationIds, '[]') as LocationId, "
					+ "Location._id as RealLocationId, "
					+ "Location.Name as LocationName, "
					+ "Item.* FROM Item "
					+ "Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id "
					+ "JOIN Event on Item._id = Event.ItemId "
					+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
					+ "WHERE "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "+eventStart+" AND "+end
					+ " AND ParentId = ? "
					+ "ORDER BY Item.Name COLLATE NOCASE "
					+ "LIMIT ?,?";

			String args[] = new String[] { Integer.toString(parentID), Integer.toString(start), Integer.toString(limit) };
			itemResponses = processEventResults(query, args);
		}
		return itemResponses;
	}

	@Override
	public ArrayList<Event> getKeywordEvents(Date startDate, boolean hideOldEvents, int numDays, int parentID, int start, int limit, String[] keywords) {
		String keywordString = "";
		
		// Keywords are lowercased before matching, and the IN comparison is case-sensitive, so
		// only stored lowercase keywords can match. Example: {"Music", "Kid's"} gives
		// 'music','kid''s'. The array must not be null.
		for(String keyword : keywords){
			// quotes are doubled so the keyword stays a single SQL string literal
			keywordString += "'"+keyword.toLowerCase().replace("'", "''")+"',";
		}
		
		if(keywordString.length() > 0){
			// Drops the trailing comma left by the loop.
			keywordString = keywordString.substring(0, keywordString.length() - 1);
		}
			
		
		long eventStart = calculateStart(hideOldEvents, startDate);
		long end = calculateEnd(eventStart, numDays);
		Log.d("EventManager", "Grabbing events for "+numDays+" days.");
		Log.d("EventManager", "Start is "+eventStart+" and end is "+end);
		
		String query = buildKeywordQuery(eventStart, end, keywordString, parentID, start, limit);
		Log.d("EventManager", "Query: "+query);
		
		return processEventResults(query, null);
	}

	/**
	 * In the grouped form, Count(DISTINCT Event._id) counts each event once even when it matches
	 * several keywords, so IsGroup shows more than one event rather than more than one keyword.
	 * That form has no LIMIT. In the plain form an event whose item matches two listed keywords
	 * appears twice, once for each keyword row.
	 */
	private String buildKeywordQuery(long eventStart, long end, String keywordString, int parentID, int start, int limit) {
		if(collapseEvents()) {
			return "SELECT "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.StartTimeWithOffsetOffsetMinutes, "
					+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.EndTimeWithOffsetOffsetMinutes, "
					+ "Event._id as EventId, "
					+ "Event.MySchedule as MySchedule, "
					+ "Event.ItemId as ItemId, "
					+ "trim(Event.LocationIds, '[]') as LocationId, "
					+ "Location._id as RealLocationId, "
					+ "Location.Name as LocationName, "
					+ "(Count(DISTINCT Event._id) >1) as IsGroup, "
					+ "Item.* FROM Item "
					+ "JOIN ItemSubItem on Item._id = ItemSubItem.ChildId "
					+ "JOIN Event on Item._id = Event.ItemId "
					+ "JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID "
					+ "JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
					+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
					+ "WHERE "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "+eventStart+" AND "+end
					+ " AND Keyword IN ("+keywordString+") "
					+ "AND ParentId = "+parentID+" "
					+ "Group By Item._id "
					+ "Order by IsGroup Desc, Event.StartTime, Item.Name";
		}
		else {
			return "SELECT "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.StartTimeWithOffsetOffsetMinutes, "
					+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.EndTimeWithOffsetOffsetMinutes, "
					+ "Event._id as EventId, "
					+ "Event.MySchedule as MySchedule, "
					+ "Event.ItemId as ItemId, "
					+ "trim(Event.LocationIds, '[]') as LocationId, "
					+ "Location._id as RealLocationId, "
					+ "Location.Name as LocationName, "
					+ " Item.* from Item "
					+ "JOIN ItemSubItem on Item._id = ItemSubItem.ChildId "
					+ "JOIN Event on Item._id = Event.ItemId "
					+ "JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID "
					+ "JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id "
					+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
					+ "WHERE "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "+eventStart+" AND "+end
					+ " AND Keyword IN ("+keywordString+") "
					+ "AND ParentId = "+parentID+" "
					+ "ORDER BY Event.StartTime "
					+ "LIMIT "+start+","+limit;
		}
	}

	@Override
	public ArrayList<Event> searchEvents(String searchQuery, Date startDate, Date endDate, boolean hideOldEvents, String[] keywords) {
		boolean hasStart = false;
		boolean hasEnd = false;
		long start = 0;
		long end = 0;
		if(startDate != null){
			hasStart = true;
			start = calculateStart(hideOldEvents, startDate);
		}
		if(endDate != null) {
			hasEnd = true;
			end = calculateEnd(endDate);
		}

		StringBuilder dateStringBuilder = new StringBuilder();
		dateStringBuilder.append("CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) ");
		if(hasStart && hasEnd){
			dateStringBuilder.append("BETWEEN ").append(start).append(" AND ").append(end);
		}
		else if(hasStart){
			dateStringBuilder.append(" >= ").append(start);
		}
		else if(hasEnd){
			dateStringBuilder.append(" <= ").append(end);
		}
		// now set up keywords
		String keywordQuery = "";
		StringBuilder keywordConditionBuilder = new StringBuilder();
		StringBuilder keywordJoinBuilder = new StringBuilder();
		// In the plain query, HAVING requires each item to carry every listed keyword, because the
		// distinct matched keyword ids must reach the array length. A repeated keyword such as
		// {"a", "a"} needs 2 distinct ids and so matches nothing. The grouped query leaves out
		// this condition, so any one keyword is enough there.
		if(keywords != null && keywords.length > 0){

			String keywordString = "";

			for(String keyword : keywords){
				keywordString += "'"+keyword.toLowerCase().replace("'", "''")+"',";
			}

			if(keywordString.length() > 0){
				keywordString = keywordString.substring(0, keywordString.length() - 1);
			}
			keywordQuery = " Keyword IN ("+keywordString+")";
			keywordConditionBuilder.append(" GROUP BY EventId, Event.StartTime HAVING COUNT(DISTINCT Keywords._id) >= ").append(keywords.length);
			keywordJoinBuilder.append("JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID ");
			keywordJoinBuilder.append("JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id ");
		}

		StringBuilder searchStringBuilder = null;
		if(searchQuery != null && searchQuery.trim().length() > 0) {
			// Only single quotes are escaped, so % and _ typed by the user still act as LIKE
			// wildcards. SQLite's LIKE ignores case for ASCII letters, so text case does not
			// matter.
			String escapedQuery = searchQuery.replace("'", "''");
			searchStringBuilder = new StringBuilder();
			searchStringBuilder.append("(Item.Name LIKE '%").append(escapedQuery).append("%' OR Item.Content LIKE '%").append(escapedQuery).append("%')");
		}

		// now put it all together
		StringBuilder whereClauseBuilder = new StringBuilder();
		if(!hasStart && !hasEnd && keywordQuery.length() <= 0 && searchStringBuilder == null){
			// no where clause needed
		}
		else{
			// The conditions are joined in a fixed order: date, keywords, text. Example: a start
			// date plus text gives "WHERE CAST(...) >= S AND (Item.Name LIKE ...)".
			whereClauseBuilder.append("WHERE ");
			if(hasStart || hasEnd){
				whereClauseBuilder.append(dateStringBuilder);
				if(keywordQuery.length() > 0 || searchStringBuilder != null) whereClauseBuilder.append(" AND ");
			}
			if(keywordQuery.length() > 0){
				whereClauseBuilder.append(keywordQuery);
				if(searchStringBuilder != null ) whereClauseBuilder.append(" AND ");
			}
			if(searchStringBuilder != null ) whereClauseBuilder.append(searchStringBuilder);
		}

		Log.d("EventManager", "1Start is "+start+" and end is "+end);
		String query = buildSearchQuery(keywordJoinBuilder.toString(), whereClauseBuilder.toString(), keywordConditionBuilder.toString());
		Log.d("EventManager", "Query: "+query);
		ArrayList<Event> events = new ArrayList<Event>();
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			// This loop does not use processEventResults because it also reads the Latitude and
			// Longitude columns that buildSearchQuery selects, and builds an AmpLocation from
			// them.
			Cursor cursor = database.rawQuery(query);

			Log.d("EventManager", "have "+cursor.getCount()+" rows");

			while(cursor.moveToNext()){
				Event event = parseEvent(cursor);
				
				int locationId = cursor.getInt(cursor.getColumnIndex("RealLocationId"));
				// TODO: deal with multiple locations?
				String locationName = cursor.getString(cursor.getColumnIndex("LocationName"));

				float latitude = cursor.getFloat(cursor.getColumnIndex("Latitude"));
				float longitude = cursor.getFloat(cursor.getColumnIndex("Longitude"));
				
				AmpLocation loc = new AmpLocation(locationName, latitude, longitude, locationId);
				event.setLocation(loc);
				
				int groupIndex = cursor.getColumnIndex("IsGroup");
				if(groupIndex != -1){
					int isGroup = cursor.getInt(groupIndex);
					if(isGroup > 0) event.setGrouped(true);
					else {
						event.setGrouped(false);
					}
				}
				else {
					event.setGrouped(false);
				}

				events.add(event);
			}
			cursor.close();
		}finally{
			database.unlock();
		}
		return events;
	}

	/**
	 * The plain form appends the keyword GROUP BY and HAVING after the WHERE clause and returns at
	 * most 200 rows sorted by start time. The grouped form ignores keywordConditionBuilder, groups
	 * by item and has no row cap.
	 */
	private String buildSearchQuery(String keywordJoinBuilder, String whereClause, String keywordConditionBuilder) {
		if(collapseEvents()) {
			return "SELECT "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.StartTimeWithOffsetOffsetMinutes, "
					+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.EndTimeWithOffsetOffsetMinutes, "
					+ "Event._id as EventId, "
					+ "Event.MySchedule as MySchedule, "
					+ "Event.ItemId as ItemId, "
					+ "trim(Event.LocationIds, '[]') as LocationId, "
					+ "Location._id as RealLocationId, "
					+ "Location.Name as LocationName, "
					+ "Latitude, Longitude, "
					+ "(Count(DISTINCT Event._id) >1) as IsGroup, "
					+ "Item.* FROM Item "
					+ "JOIN Event on Item._id = Event.ItemId "
					+ keywordJoinBuilder
					+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
					+ whereClause + " "
					+ "Group By Item._id "
					+ "Order by IsGroup Desc, Event.StartTime, Item.Name";
		}
		else{
			return "SELECT "
					+ "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.StartTimeWithOffsetOffsetMinutes, "
					+ "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), "
					+ "Event.EndTimeWithOffsetOffsetMinutes, "
					+ "Event._id as EventId, "
					+ "Event.MySchedule as MySchedule, "
					+ "Event.ItemId as ItemId, "
					+ "trim(Event.LocationIds, '[]') as LocationId, "
					+ "Location._id as RealLocationId, "
					+ "Location.Name as LocationName, "
					+ "Latitude, Longitude, "
					+ " Item.* FROM Item "
					+ "JOIN Event on Item._id = Event.ItemId "
					+ keywordJoinBuilder
					+ "LEFT OUTER JOIN Location on LocationId = Location.ItemId "
					+ whereClause
					+ keywordConditionBuilder + " "
					+ "ORDER BY Event.StartTime "
					+ "LIMIT 200";
		}
	}

	@Override
	public ArrayList<Item> getEventsAndItemsAtLocation(Integer id, String searchQuery) {
		ArrayList<Item> menuItems = new ArrayList<Item>();
		
		// A null search becomes empty, so each pattern is '%%%%', which matches any non-null
		// value.
		if(searchQuery == null) searchQuery = "";
		String escapedQuery = searchQuery.replace("'", "''");
		
		// DISTINCT over the item's columns collapses the extra rows produced by several events or
		// keywords, leaving one row per item.
		String queryString = "SELECT DISTINCT Item._id, Item.* " +
				"from Item " +
				"INNER JOIN ItemLocation ON ItemLocation.ItemId = Item._id " +
				"LEFT JOIN Event ON Item._id = Event.ItemId " +
				"LEFT JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID " +
				"LEFT JOIN Keywords on Keywords._id = ItemKeywords.KeywordID " +
				"INNER JOIN ItemSubItem on Item._id = ItemSubItem.ChildId " +
				"WHERE (trim(Event.LocationIds, '[]')='"+id+"' OR ItemLocation.LocationId="+id+") AND " +
				"(Item.Name LIKE '%%"+escapedQuery+"%%' OR Item.Content LIKE '%%"+escapedQuery+"%%' OR Keywords.Keyword LIKE '%%"+escapedQuery+"%%') " +
				"ORDER BY Rank";


		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			Cursor cursor = database.rawQuery(queryString);
			
			while(cursor.moveToNext()){
				Item item = new Item();
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
				
				menuItems.add(item);
			}
			cursor.close();
		}finally{
			database.unlock();
		}
		
		System.out.println("Found "+menuItems.size()+" events and items at the location "+id+" with the query: "+queryString);
		if(menuItems.size() == 0){
			menuItems = null;
		}
		return menuItems;
	}

	@Override
	public Item getHeaderRow(int parentId) {
		Item item = new Item();

		String query = "SELECT item.*, itemsubitem.path FROM ItemSubItem INNER JOIN Item on Item._id = ItemSubItem.ChildId " +
				"WHERE ItemType LIKE 'Header' AND ParentId = "+parentId+" " +
				"ORDER BY Rank";
		
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			Cursor cursor = database.rawQuery(query);

			if(cursor.moveToNext()){
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
			}
			cursor.close();
		}finally{
			database.unlock();
		}
		
		return item;
	}

	@Override
	public void updateMySchedule(int id, boolean checked) {
		ContentValues values = new ContentValues();
		values.put("MySchedule", checked?1:0);
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			if(database.update("Event", values, "_id=?", Integer.toString(id)) == 0){
				Log.e("EventManager", "Update of my schedule failed!");
			}
			else{
				Log.d("EventManager", "Successfully updated my schedule");
			}
		}finally{
			database.unlock();
		}
	}

	@Override
	public boolean getMySchedule(int id) {
		boolean inMySchedule = false;
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			Cursor c = database.query("Event", new String[] { "_id", "MySchedule" }, "_id=" + id, null, null, null, null);
			while (c.moveToNext())
			{
				int state = c.getInt(c.getColumnIndex("MySchedule"));
				if (state == 1)
					inMySchedule = true;
				else
					inMySchedule = false;
			}
			c.close();
		}finally{database.unlock();}
		return inMySchedule;
	}

	/**
	 * Requests event data for the days up to startDate + numDays that have not been fetched yet,
	 * then records endDate as covered. The result is true whenever the method returns normally.
	 */
	public boolean runEventService(Activity ctx, Date startDate, int numDays) {
		boolean success = true;
		
		Log.d("EventManager", "startDate is "+ startDate.getMonth()+"/"+startDate.getDate()+"/"+ (startDate.getYear()+1900));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.DAY_OF_YEAR, numDays);
		Date endDate = calendar.getTime();
		
		// Cached on this instance after the first read. As in the start-up sync, a newest stored
		// day before today (or an empty Event table) counts as today: nothing later is known.
		if(maxDate == null) {
			maxDate = new Date(Math.max(getMaxDate(), new Date().getTime()));
			Log.d("EventManager", "maxDate is "+ maxDate.getMonth()+"/"+maxDate.getDate()+"/"+ (maxDate.getYear()+1900));
		}
		
		// A sync runs only when the known maxDate is not after endDate and falls on a different
		// day, compared with the default-zone Date getters. Example: with endDate seven days ahead
		// and maxDate today, it fetches; a later call for the same or a shorter span finds maxDate
		// equal to endDate and skips.
		if(!maxDate.after(endDate) && (maxDate.getDate() != endDate.getDate() || maxDate.getMonth() != endDate.getMonth() || maxDate.getYear() != endDate.getYear())){
		
			// The fetch starts at the newest stored or asked-for day, before or after startDate. The
			// start is sent as a day, so days round down: 36 hours gives 1, -36 hours gives -2.
				Log.d("EventManager", "already have some days");
				int numDaysExisting = (int)Math.floor((maxDate.getTime()-startDate.getTime())/(24 * 60 * 60 * 1000.0));
				startDate = maxDate;
				// numDays becomes the days still missing. Example: asking for 7 days when 2 are
				// already held leaves 5, counted from maxDate.
				numDays -= numDaysExisting;
				Log.d("EventManager", "already have up to "+maxDate.toString());
				Log.d("EventManager", "resetting start date to max date and getting "+numDays+" days");
			
				String host = ctx.getString(R.string.host_name);
				String appDomain = ctx.getString(AppDomain.getResID(ctx, "app_domain_id"));
				String contentService = host+"Content.svc/app/"+appDomain;
				// The start day is formatted in GMT as month/day/year without padding, and the URL
				// is passed with its "%d" left in place.
				SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				String service = contentService+"/events/since/%d?startDate="+sdf.format(startDate)+"&numDays="+numDays;
				Log.d("EventManager", "service: "+service);
				ContentSyncer syncer = Factory.getContentSyncer();
				syncer.syncWebService(ctx.getFilesDir().getAbsolutePath(), "Event", service, "Id", null, false);
				// maxDate is moved to endDate without checking what the syncer stored, so later
				// calls treat this window as covered.
				maxDate = endDate;
		}
		else{
			Log.d("EventManager", "already have all days");
		}
		
		return success;
	}

	@Override
	public long getMaxDate() {
		long maxDate = 0;
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			Cursor cursor = database.rawQuery("SELECT MAX(CAST(SUBSTR(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER)) FROM Event");
			while(cursor.moveToNext()) {
				maxDate = cursor.getLong(0);
			}
			cursor.close();
		}finally{
			database.unlock();
		}
		
		Log.d("EventManager", "max date is "+maxDate);
		return maxDate;
	}

	/**
	 * Reads the item property "monthstarttime" as whole seconds and returns it as a Calendar in
	 * the default zone. Example: "3600" gives 3,600,000 ms. Text that Long.parseLong rejects,
	 * including null, is logged and gives null.
	 */
	public Calendar getCalendarStartDate(int calendarId) {
		DatabaseService db = Factory.getMainDatabase();

		try {
			db.lock();
			String text = db.getItemExtraProperty(calendarId, "monthstarttime");
			long epoch = Long.parseLong(text);
			// stored value is in seconds, Date needs milliseconds
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(1000l *epoch));
			return calendar;
		}
		catch(NumberFormatException nfe){
			Log.e("EventManager", "Attempt to format invalid number", nfe);
		}
		finally{
			db.unlock();
		}
		return null;
	}

	/**
	 * Same as getCalendarStartDate but reads "monthendtime". Unparsable or null text is logged and
	 * returns null.
	 */
	public Calendar getCalendarEndDate(int calendarId) {
		DatabaseService db = Factory.getMainDatabase();

		try {
			db.lock();
			String text = db.getItemExtraProperty(calendarId, "monthendtime");
			long epoch = Long.parseLong(text);
			// stored value is in seconds, Date needs milliseconds
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(1000l *epoch));
			return calendar;
		}
		catch(NumberFormatException nfe){
			Log.e("EventManager", "Attempt to format invalid number", nfe);
		}
		finally{
			db.unlock();
		}
		return null;
	}
}
