/*
 * A map overlay item for one friend that also carries a name, a pin number and the time of the
 * friend's last report. setTime reads epoch milliseconds found between "(" and the first "-" (or
 * "+" if there is no "-"). For example, "(1000+0000)" gives 1000, which it keeps as a Date and as
 * a 12-hour clock string.
 */
package com.zenvevia.amp.lib.map.gps_map.friend;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FriendItem extends OverlayItem{

	private String friendName;
	private String TAG = "WaypointItem";
	
	//Properties used for friends overlay
	private String logTime;
	private Date logDate;
	private int pin;
	
	public FriendItem (GeoPoint point, String name){
		super(point, "", "");
		this.friendName = name;
	}
	
	public FriendItem (GeoPoint point){
		this(point, "");
	}
	
	public String getName(){
		return friendName;
	}
	
	public void setName(String name){
		this.friendName = name;
	}
	
	public void setPin(int pin){
		this.pin = pin;
	}
	
	public int getPin(){
		return pin;
	}
	
	public void setTime(String timeString){

		Log.d(TAG, "timeString:"+timeString);
		
		// indexOf plus one is never below zero, so parsing is skipped only when the string has
		// neither "-" nor "+". In that case the previous time and date are left unchanged.
		int startOfTime = timeString.indexOf("(")+1;
		int endOfTime = timeString.indexOf("-");
		if(endOfTime == -1){
			endOfTime = timeString.indexOf("+");
		}
		String epochTime = null;
		
		if(startOfTime > -1 && endOfTime > -1){
			epochTime = timeString.substring(startOfTime, endOfTime);
			// The pattern gives 12-hour time with seconds and an AM/PM marker in the device's
			// default time zone.
			DateFormat df = new SimpleDateFormat("h:mm:ss a");	
			logDate = new Date(Long.parseLong(epochTime));
			logTime = df.format(logDate);
			Log.d(TAG, "logDate: "+logDate+" ,LogTime: "+logTime);
		}		
	}
	
	public String getTime(){
		return logTime;
	}
	
	public Date getDate(){
		return logDate;
	}
	
}
