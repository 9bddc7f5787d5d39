/*
 * Sync page of item-to-location links, whose rows keep their revision in a RevisionNumber column.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * ItemLocation rows (item to location links); their revision column is "RevisionNumber".
 */
public class ItemLocationResponseTO extends AbstractResponseTO<ItemLocationResponseTO.ItemLocationTO>
{
	/**
	 * Gives the same column name at page level as each element gives for its own row.
	 */
	@Override
	public String getRevisionName()
	{
		return "RevisionNumber";
	}

	public static class ItemLocationTO extends AbstractObjectTO
	{
		private int itemId;
		private int locationId;

		/**
		 * asContentValues builds the revision key from this, so each row's revision is stored
		 * under [RevisionNumber] and not [Revision].
		 */
		@Override
		public String getRevisionName()
		{
			return "RevisionNumber";
		}

		protected void putColumns(ContentValues cv)
		{
			cv.put("[ItemId]", itemId);
			cv.put("[LocationId]", locationId);
		}
	}
}
