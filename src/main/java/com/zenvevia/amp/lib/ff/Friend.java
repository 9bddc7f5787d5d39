/*
 * Holds a friend's name, session pin, last reported coordinates, log time and timeout flag. The
 * second constructor copies the status fields from a FriendStatusTo and takes the pin separately;
 * the setters let later status updates overwrite them.
 */
package com.zenvevia.amp.lib.ff;

/**
 * One followed friend-finder session, as stored in the Friends table.
 */
public class Friend {
	private String name;
	private int pin;
	private double latitude;
	private double longitude;
	private String logTime;
	private boolean sessionTimedOut;

	/**
	 * Only the name is set; pin and coordinates stay 0, logTime stays null and sessionTimedOut
	 * stays false until set.
	 */
	public Friend(String name) {
		this.name = name;
	}

	/**
	 * The name goes through the one-argument constructor; the pin is supplied by the caller, not
	 * by the status object.
	 */
	public Friend(FriendStatusTo to, int pin) {
		this(to.getName());
		this.latitude = to.getLatitude();
		this.longitude = to.getLongitude();
		this.logTime = to.getLogTime();
		this.sessionTimedOut = to.isSessionTimedOut();
		this.pin = pin;
	}

	public String getName() {
		return name;
	}
	public int getPin() {
		return pin;
	}
	public void setPin(int pin) {
		this.pin = pin;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public String getLogTime() {
		return logTime;
	}
	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}
	/** Text "true"/"false", so the value stored in Friends reads back through Boolean.parseBoolean. */
	public String getSessionTimedOut() {
		return Boolean.toString(sessionTimedOut);
	}
	public void setSessionTimedOut(boolean sessionTimedOut) {
		this.sessionTimedOut = sessionTimedOut;
	}
}
