package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

/**
 * Shared part of the content rows: the id ("Id", or "ID" for item keywords) and the revision
 * ("Revision", or "RevisionNumber" for item locations).
 */
public abstract class AbstractObjectTO implements ObjectTO
{
	@SerializedName(value = "Id", alternate = { "ID" })
	protected long id;
	@SerializedName(value = "Revision", alternate = { "RevisionNumber" })
	protected int revision;

	public long getId()
	{
		return id;
	}

	public String getRevisionName()
	{
		return "Revision";
	}

	public void canonicalize() {}

	public void doExtraDbWork() {}

	public ContentValues asContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("[_id]", id);
		cv.put("[" + getRevisionName() + "]", revision);
		putColumns(cv);
		return cv;
	}

	/** Adds the row's own columns, keys bracketed. */
	protected abstract void putColumns(ContentValues cv);
}
