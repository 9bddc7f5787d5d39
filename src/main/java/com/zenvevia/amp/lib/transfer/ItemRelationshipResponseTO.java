/*
 * Sync page of parent/child links in the item tree: each element writes ParentId, ChildId, Rank
 * and Path after _id and Revision.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * ItemSubItem rows (parent/child links of the item tree; Path like "/12/34/56/").
 */
public class ItemRelationshipResponseTO extends AbstractResponseTO<ItemRelationshipResponseTO.ItemRelationshipTO>
{
	public static class ItemRelationshipTO extends AbstractObjectTO
	{
		private int parentId;
		private int childId;
		private int rank;
		private String path;

		/**
		 * Path is stored as received. Nothing here checks it against ParentId or ChildId.
		 */
		protected void putColumns(ContentValues cv)
		{
			cv.put("[ParentId]", parentId);
			cv.put("[ChildId]", childId);
			cv.put("[Rank]", rank);
			cv.put("[Path]", path);
		}
	}
}
