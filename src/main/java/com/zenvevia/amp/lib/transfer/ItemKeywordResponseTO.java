package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * ItemKeywords rows (item to keyword links; the server names the id "ID").
 */
public class ItemKeywordResponseTO extends AbstractResponseTO<ItemKeywordResponseTO.ItemKeywordTO>
{
	public static class ItemKeywordTO extends AbstractObjectTO
	{
		private int itemID;
		private int keywordID;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[ItemID]", itemID);
			cv.put("[KeywordID]", keywordID);
		}
	}
}
