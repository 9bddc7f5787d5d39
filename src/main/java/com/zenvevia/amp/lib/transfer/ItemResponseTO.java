/*
 * Sync page of items: each element writes its name, content, type and image fields as columns
 * after the _id and Revision columns.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * Item rows.
 */
public class ItemResponseTO extends AbstractResponseTO<ItemResponseTO.ItemTO>
{
	public static class ItemTO extends AbstractObjectTO
	{
		private String name;
		private String content;
		private String itemType;
		private String imageFileName;
		private String imageFolderName;
		private int imageId;
		private String imageUrl;

		protected void putColumns(ContentValues cv)
		{
			cv.put("[Name]", name);
			cv.put("[Content]", content);
			cv.put("[ItemType]", itemType);
			cv.put("[ImageFileName]", imageFileName);
			cv.put("[ImageFolderName]", imageFolderName);
			// A missing ImageId is stored as 0, because an int field keeps its default. A missing
			// string field is stored as NULL.
			cv.put("[ImageId]", imageId);
			cv.put("[ImageUrl]", imageUrl);
		}
	}
}
