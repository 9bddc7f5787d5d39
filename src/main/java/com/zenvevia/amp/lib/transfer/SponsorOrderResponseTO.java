/*
 * Sync page of banner rotation entries: each element writes BannerId, Order and DisplayTime after
 * the _id and Revision columns.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * SponsorOrder rows (banner rotation order and display seconds).
 */
public class SponsorOrderResponseTO extends AbstractResponseTO<SponsorOrderResponseTO.SponsorOrderTO>
{
	public static class SponsorOrderTO extends AbstractObjectTO
	{
		private int bannerId;
		private int order;
		private int displayTime;

		protected void putColumns(ContentValues cv)
		{
			// The brackets matter here because ORDER is an SQL keyword.
			cv.put("[BannerId]", bannerId);
			cv.put("[Order]", order);
			cv.put("[DisplayTime]", displayTime);
		}
	}
}
