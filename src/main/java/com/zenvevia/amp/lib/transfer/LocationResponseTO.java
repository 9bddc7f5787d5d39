/*
 * Sync page of named locations: each element writes ItemId, Name, Latitude and Longitude after _id
 * and Revision.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * Location rows (named coordinates of an item).
 */
public class LocationResponseTO extends AbstractResponseTO<LocationResponseTO.LocationTO>
{
	public static class LocationTO extends AbstractObjectTO
	{
		private int itemId;
		private String name;
		/**
		 * Missing coordinates stay at 0.0 and are stored as 0.0, never as NULL.
		 */
		private double latitude;
		private double longitude;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[ItemId]", itemId);
			cv.put("[Name]", name);
			cv.put("[Latitude]", latitude);
			cv.put("[Longitude]", longitude);
		}
	}
}
