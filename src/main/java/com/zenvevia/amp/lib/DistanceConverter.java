package com.zenvevia.amp.lib;

public class DistanceConverter
{

	/** Feet per meter */
	public static final double FEET_TO_METERS = 3.2808399;
	/** Meters per mile */
	public static final double METERS_TO_MILE = 1609.344;

	/** Seconds per hour */
	public static final double SECONDS_TO_HOUR = 60.0 * 60.0;

	public DistanceConverter()
	{

	}

	/**
	 * Convert meters to miles
	 *
	 * @param meters
	 */
	public static double toMiles(double meters)
	{

		// For example, 3218.688 meters gives 2.0 miles.
		return meters / METERS_TO_MILE;
	}

	/**
	 * Convert meters to feet
	 *
	 * @param meters
	 */
	public static double toFeet(double meters)
	{
		return meters * FEET_TO_METERS;
	}

}
