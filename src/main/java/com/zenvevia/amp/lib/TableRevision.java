package com.zenvevia.amp.lib;

/**
 * A table's (lower-case) name and its highest revision number, from the server or the local DB.
 */
public class TableRevision
{
	private final String tableName;
	private final int revisionNumber;

	public TableRevision(String tableName, int revisionNumber)
	{
		this.tableName = tableName;
		this.revisionNumber = revisionNumber;
	}

	public String getTableName()
	{
		return tableName;
	}

	public int getRevisionNumber()
	{
		return revisionNumber;
	}
}
