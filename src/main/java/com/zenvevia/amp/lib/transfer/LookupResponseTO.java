package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * Lookup rows (service "locationlookup"): reference points of an image map, pixel X/Y to
 * latitude/longitude.
 */
public class LookupResponseTO extends AbstractResponseTO<LookupResponseTO.LookupTO>
{
	public static class LookupTO extends AbstractObjectTO
	{
		private int itemId;
		private double x;
		private double y;
		private double latitude;
		private double longitude;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[ItemId]", itemId);
			cv.put("[X]", x);
			cv.put("[Y]", y);
			cv.put("[Latitude]", latitude);
			cv.put("[Longitude]", longitude);
		}
	}
}
