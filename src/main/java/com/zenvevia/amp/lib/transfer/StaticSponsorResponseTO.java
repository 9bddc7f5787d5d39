/*
 * Sync page of sponsors fixed to an ItemSubItem: each element writes AdId, ItemSubItemId and a
 * Deleted flag after _id and Revision.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * StaticSponsor rows (a sponsor fixed to an ItemSubItem).
 */
public class StaticSponsorResponseTO extends AbstractResponseTO<StaticSponsorResponseTO.StaticSponsorTO>
{
	public static class StaticSponsorTO extends AbstractObjectTO
	{
		private int adId;
		private int itemSubItemId;
		/**
		 * This is a per-row flag, separate from the page's Deleted list of ids.
		 */
		private boolean deleted;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[AdId]", adId);
			cv.put("[ItemSubItemId]", itemSubItemId);
			// The flag is stored as the integer 1 or 0, not as a Boolean value.
			cv.put("[Deleted]", deleted ? 1 : 0);
		}
	}
}
