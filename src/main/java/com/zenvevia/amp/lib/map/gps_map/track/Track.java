package com.zenvevia.amp.lib.map.gps_map.track;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of TrackPoints: a recorded track or a directions route. For routes the duration text comes
 * from the directions service; "" means none.
 */
public class Track
{
	private int id;
	private String name = "";
	private String durationString = "";
	private final List<TrackPoint> points = new ArrayList<TrackPoint>();

	public Track()
	{
	}

	public void addNewPoint(TrackPoint point)
	{
		points.add(point);
	}

	/** The live list; overlays draw from it. */
	public List<TrackPoint> getPoints()
	{
		return points;
	}

	/** @return the first point, or null when empty */
	public TrackPoint getStartPoint()
	{
		return points.isEmpty() ? null : points.get(0);
	}

	/** @return the last point, or null when empty */
	public TrackPoint getEndPoint()
	{
		return points.isEmpty() ? null : points.get(points.size() - 1);
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name == null ? "" : name;
	}

	public String getDurationString()
	{
		return durationString;
	}

	public void setDurationString(String durationString)
	{
		this.durationString = durationString == null ? "" : durationString;
	}
}
