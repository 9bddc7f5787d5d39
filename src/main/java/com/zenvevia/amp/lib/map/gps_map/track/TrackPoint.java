/*
 * Holds one recorded location of a track, with its time, altitude, segment group, speed and
 * distance since the previous point, accuracy, an optional distance label, instructions and an
 * optional sub-track polyline. It only stores values set through its constructors and setters and
 * derives none of them. TracksOverlay reads the group number to break the drawn line and draws the
 * sub-track in place of the point when one is set.
 */
package com.zenvevia.amp.lib.map.gps_map.track;

import com.google.android.maps.GeoPoint;

import java.util.Date;
import java.util.List;

public class TrackPoint 
{
	private GeoPoint gp;
	private Date timestamp;
	private double altitude;
	/**
	 * Segment number: TracksOverlay starts a new, unconnected stretch of line when this is higher
	 * than the group of the previously drawn point.
	 */
	private int trackGroup;
	private double speedSinceLast;
	private double distanceSinceLast;
	private String distanceSinceLastString;
	private String instructions;
	private float accuracy;
	/**
	 * When non-null, TracksOverlay draws these points instead of this point's own location and
	 * does not treat this point as the previous one.
	 */
	private List<GeoPoint> subTrack;
	
	public TrackPoint(GeoPoint gp, Date timestamp, double altitude, int trackGroup, double distance, double speed)
	{
		this.gp = gp;
		this.timestamp = timestamp;
		this.altitude = altitude;
		this.trackGroup = trackGroup;
		this.distanceSinceLast = distance;
		this.speedSinceLast = speed;
		this.accuracy = 0;
	}
	
	/**
	 * Stamps the current time and zeroes altitude, group, speed, distance and accuracy, so the
	 * point joins group 0.
	 */
	public TrackPoint(GeoPoint gp) {
		this.gp = gp;
		this.timestamp = new Date();
		this.altitude = 0;
		this.trackGroup = 0;
		this.distanceSinceLast = 0;
		this.speedSinceLast = 0;
		this.accuracy = 0;
	}
	
	public int getTrackGroup()
	{
		return trackGroup;
	}
	
	public void setTrackGroup(int trackGroup)
	{
		this.trackGroup = trackGroup;
	}
	
	public GeoPoint getPoint()
	{
		return gp;
	}
	
	public void setPoint(GeoPoint gp)
	{
		this.gp = gp;
	}
	
	public Date getTime()
	{
		return timestamp;
	}
	
	public void setTime(Date timestamp)
	{
		this.timestamp = timestamp;
	}
	
	public double getAltitude()
	{
		return altitude;
	}
	
	/**
	 * Takes a float that is widened to the double field.
	 */
	public void setAltitude(float altitude)
	{
		this.altitude = altitude;
	}	

	public void setSpeed(double speed)
	{
		this.speedSinceLast = speed;
	}
	
	public double getSpeed()
	{
		return speedSinceLast;
	}
	
	public void setDistance(double distance)
	{
		this.distanceSinceLast = distance;
	}
	
	public double getDistance()
	{
		return distanceSinceLast;
	}
	
	public void setAccuracy(float accuracy)
	{
		this.accuracy = accuracy;
	}
	
	public float getAccuracy()
	{
		return accuracy;
	}
	
	public String getDistanceString()
	{
		return distanceSinceLastString;
	}
	
	public void setDistanceString(String distStr)
	{
		this.distanceSinceLastString = distStr;
	}
	
	public void setInstructions(String instructions)
	{
		this.instructions = instructions;
	}
	
	public String getInstructions()
	{
		return instructions;
	}
	
	/**
	 * Replaces any earlier sub-track rather than appending to it, keeping the caller's list.
	 */
	public void addSubTrack(List<GeoPoint> polyline)
	{
		subTrack = polyline;
	}
	
	public List<GeoPoint> getSubTrack()
	{
		return subTrack;
	}

	@Override
	public String toString()
	{
		// Needs gp and timestamp to be non-null; Date.getSeconds gives only the seconds within the
		// minute (0 to 59), not the epoch time.
		return "TrackPoint [gp=" + gp.getLatitudeE6() + "," + gp.getLongitudeE6() + ", timestamp=" + timestamp.getSeconds() + ", altitude="
				+ altitude + ", trackGroup=" + trackGroup + ", speedSinceLast=" + speedSinceLast + ", distanceSinceLast="
				+ distanceSinceLast + ", distanceSinceLastString=" + distanceSinceLastString + ", instructions=" + instructions
				+ ", accuracy=" + accuracy + "]";
	}
}
