/*
 * Holds one session's status as parsed from friend-finder JSON by Gson in FriendFinderManager.
 * Gson fills the fields by reflection, so there are no setters and only getters read them.
 */
package com.zenvevia.amp.lib.ff;

public class FriendStatusTo {
	private String errorMessage;
	private boolean success;
	private String name;
	private double latitude;
	private double longitude;
	private String logTime;
	private boolean sessionTimedOut;
	
	
	public String getErrorMessage() {
		return errorMessage;
	}
	public boolean isSuccess() {
		return success;
	}
	public double getLatitude() {
		return latitude;
	}
	public String getLogTime() {
		return logTime;
	}
	public double getLongitude() {
		return longitude;
	}
	public String getName() {
		return name;
	}
	public boolean isSessionTimedOut() {
		return sessionTimedOut;
	}
	
	
}
