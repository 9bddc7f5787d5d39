package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

import com.google.gson.JsonElement;

/**
 * Event rows. The server's DateTimeOffset values {DateTime:"/Date(ms)/",OffsetMinutes:n} are
 * stored flattened as *DateTime / *OffsetMinutes columns. MySchedule is the user's own flag and is
 * never sent, so a resync keeps it.
 */
public class EventResponseTO extends AbstractResponseTO<EventResponseTO.EventTO>
{
	public static class DateTimeOffsetTO
	{
		private String dateTime;
		private int offsetMinutes;
	}

	public static class EventTO extends AbstractObjectTO
	{
		private int itemId;
		private String startTime;
		private DateTimeOffsetTO startTimeWithOffset;
		private DateTimeOffsetTO endTimeWithOffset;
		private JsonElement locationIds;

		@Override
		public void canonicalize()
		{
			if (startTime == null && startTimeWithOffset != null)
				startTime = startTimeWithOffset.dateTime;
		}

		protected void putColumns(ContentValues cv)
		{
			cv.put("[ItemId]", itemId);
			cv.put("[StartTime]", startTime);
			putOffset(cv, "StartTimeWithOffset", startTimeWithOffset);
			putOffset(cv, "EndTimeWithOffset", endTimeWithOffset);
			// Stored as text like "[12]"; the queries read it with trim(LocationIds,'[]').
			cv.put("[LocationIds]", locationIds == null || locationIds.isJsonNull() ? null
					: locationIds.isJsonPrimitive() ? locationIds.getAsString() : locationIds.toString());
		}

		private static void putOffset(ContentValues cv, String column, DateTimeOffsetTO value)
		{
			cv.put("[" + column + "DateTime]", value == null ? null : value.dateTime);
			cv.put("[" + column + "OffsetMinutes]", value == null ? 0 : value.offsetMinutes);
		}
	}
}
