package com.zenvevia.amp.lib.transfer;

/**
 * One entry of the max-revisions answer: {"Key":"items","Value":123}.
 */
public class MaxRevisionTO
{
	private String key;
	private int value;

	public String getKey()
	{
		return key;
	}

	public int getValue()
	{
		return value;
	}
}
