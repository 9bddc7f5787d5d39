/*
 * Plain data holder for a scheduled event, built on Item, made only of get/set pairs with no
 * logic. The start appears as strings, as Dates and as a long epoch, and the end as a string and a
 * Date. No accessor derives one form from another, so each holds exactly what the caller set and
 * they can disagree.
 */
package com.zenvevia.amp.lib.schedule;

import com.zenvevia.amp.lib.item.Item;

import java.util.Date;

public class Event extends Item {
	private int eventId;
	/**
	 * Stored as an int, while EventService.getMySchedule returns a boolean for an event id.
	 */
	private int mySchedule;
	private String startDateString; 
	private String startTimeString; 
	private String endTimeString;
	private String locationName;
	private int locationId;
	private long eventLength;
	private boolean isGrouped;
	private int ScheduleSourceId;
	/**
	 * A separate id from eventId; both are set independently.
	 */
	private int itemId;
	private long epoch;
	private Date startDate;
	private Date endDate;
	
	public int getItemId() {
		return itemId;
	}
	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	public long getEpoch() {
		return epoch;
	}
	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}
	public String getStartDateString() {
		return startDateString;
	}
	public void setStartDateString(String startDateString) {
		this.startDateString = startDateString;
	}
	public String getStartTimeString() {
		return startTimeString;
	}
	public void setStartTimeString(String startTimeString) {
		this.startTimeString = startTimeString;
	}
	
	public String getEndTimeString() {
		return endTimeString;
	}
	public void setEndTimeString(String endTimeString) {
		this.endTimeString = endTimeString;
	}
	public int getEventId() {
		return eventId;
	}
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}
	public int getMySchedule() {
		return mySchedule;
	}
	public void setMySchedule(int mySchedule) {
		this.mySchedule = mySchedule;
	}
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
	public String getLocationName() {
		return locationName;
	}
	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}
	public int getLocationId() {
		return locationId;
	}
	public void setEventLength(long eventLength) {
		this.eventLength = eventLength;
	}
	public long getEventLength() {
		return eventLength;
	}
	public int getScheduleSourceId() {
		return ScheduleSourceId;
	}
	public void setScheduleSourceId(int scheduleSourceId) {
		ScheduleSourceId = scheduleSourceId;
	}
	/**
	 * Paired with isGrouped() rather than getGrouped(), following the JavaBeans naming for boolean
	 * properties.
	 */
	public void setGrouped(boolean isGrouped) {
		this.isGrouped = isGrouped;
	}
	public boolean isGrouped() {
		return isGrouped;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	
	
}
