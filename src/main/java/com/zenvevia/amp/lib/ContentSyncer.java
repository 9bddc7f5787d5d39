/*
 * Gives the content syncer its database work: it reads the page size from resources when built,
 * takes the main (non-user) database from Factory in setupDatabase, deletes old events, and reads
 * the highest revision number in a table. handleOldEvents and getMaxRevNumber work on whatever
 * getDatabase returns, which setupDatabase sets, and each holds the database lock while it works
 * and releases it in finally.
 */
package com.zenvevia.amp.lib;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ContentSyncer extends AbstractContentSyncer
{
	private static final String TAG = "ContentSyncer";

	@Override
	public void handleOldEvents()
	{
		DatabaseService database = getDatabase();
		try
		{
			database.lock();
			int days = LibraryApplication.context.getResources().getInteger(R.integer.old_events_cached);
			// A resource value of -1 selects the default age.
			if (days == -1)
				days = 730; // delete after 2 yrs

			Calendar cal = new GregorianCalendar();
			// For example, with days = 30 the calendar moves back 30 days from now, and events
			// whose extracted start value is below that moment in epoch milliseconds are deleted.
			cal.add(Calendar.DAY_OF_YEAR, (days*-1));

			database.delete("Event", "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) < ?",
					Long.toString(cal.getTimeInMillis()));
		}
		catch(NoClassDefFoundError ncdf)
		{
			// Only this error is swallowed; any other throwable still propagates after the unlock.
			Log.d(TAG, "Class not defined", ncdf);
		}
		finally
		{
			database.unlock();
		}
	}

	public ContentSyncer() throws SQLException
	{
		Log.d(TAG, "about to get db_name in contentsyncer");

		int numItems = LibraryApplication.context.getResources().getInteger(R.integer.num_items_per_page);

		// A value of 0 leaves the superclass's page size unchanged.
		if(!(numItems==0))
			setNumItems(numItems);

	}

	@Override
	public void setupDatabase()
	{
		Log.d(TAG, "setting up database");
		try
		{
			DatabaseService database = Factory.getDatabase(false);
			setDatabase(database);
		}
		catch (IOException e)
		{
			// If opening fails, no database is set here.
			e.printStackTrace();
		}
	}

	@Override
	public void syncUserData(String url) {
	}

	@Override
	public int getMaxRevNumber(String revColName, String tableToGetFrom)
	{
		int rev = 0;
		DatabaseService database = getDatabase();
		Log.d(TAG, "getting max rev from db:" + database.getDatabaseName());
		try
		{
			database.lock();
			// With a null column name no query runs and 0 is returned.
			if(!(revColName==null))
			{
				String query = "SELECT MAX(" + revColName +") FROM " + tableToGetFrom;
				Cursor cursor = database.rawQuery(query);

				while (cursor.moveToNext())
				{
					rev = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		finally
		{
			database.unlock();
		}
		return rev;
	}
}
