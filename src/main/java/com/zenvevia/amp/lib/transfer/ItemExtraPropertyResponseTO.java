/*
 * Sync page of per-item named properties: each element adds ItemId, PropertyName and Value after
 * the _id and Revision columns that asContentValues writes first.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * ItemExtraProperties rows (name/value settings of an item).
 */
public class ItemExtraPropertyResponseTO extends AbstractResponseTO<ItemExtraPropertyResponseTO.ItemExtraPropertyTO>
{
	public static class ItemExtraPropertyTO extends AbstractObjectTO
	{
		private int itemId;
		private String propertyName;
		private String value;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[ItemId]", itemId);
			cv.put("[PropertyName]", propertyName);
			cv.put("[Value]", value);
		}
	}
}
