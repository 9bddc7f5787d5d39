package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One synced row as parsed from the server's JSON.
 */
public interface ObjectTO
{
	/** Normalises the parsed fields before they are stored. */
	void canonicalize();

	/** Column values keyed by bracketed column name, e.g. "[_id]". */
	ContentValues asContentValues();

	/** Runs after the row was written. */
	void doExtraDbWork();

	long getId();

	/** Name of the revision column, without brackets. */
	String getRevisionName();
}
