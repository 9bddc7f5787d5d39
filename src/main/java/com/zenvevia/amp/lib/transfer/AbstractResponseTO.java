package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * A sync page: {"AddedOrUpdated":[...],"Deleted":[ids]}. Subclasses fix the element type so Gson
 * can build the elements.
 */
public abstract class AbstractResponseTO<T extends ObjectTO>
{
	private List<T> addedOrUpdated;
	private List<Integer> deleted;

	public List<T> getAddedOrUpdated()
	{
		return addedOrUpdated != null ? addedOrUpdated : new ArrayList<T>();
	}

	public List<Integer> getDeleted()
	{
		return deleted != null ? deleted : new ArrayList<Integer>();
	}

	public String getRevisionName()
	{
		return "Revision";
	}
}
