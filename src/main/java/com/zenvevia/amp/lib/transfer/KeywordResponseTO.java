/*
 * Sync page of keywords: each element adds one Keyword column after _id and Revision.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * Keywords rows.
 */
public class KeywordResponseTO extends AbstractResponseTO<KeywordResponseTO.KeywordTO>
{
	public static class KeywordTO extends AbstractObjectTO
	{
		private String keyword;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[Keyword]", keyword);
		}
	}
}
