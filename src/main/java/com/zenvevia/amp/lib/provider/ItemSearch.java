/*
 * Maps lower-cased item names to item ids from the main database. The index is built once and
 * reused until Factory returns a different database object. All access goes through the
 * synchronized singleton and ensureLoaded.
 */
package com.zenvevia.amp.lib.provider;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory index of the main database's items: lower-cased item name to item ids. Loaded once per
 * main database (a domain switch opens another one).
 */
public class ItemSearch
{
	private static final String TAG = "ItemSearch";
	private static ItemSearch instance;

	private final Map<String, List<Integer>> idsByName = new HashMap<String, List<Integer>>();
	private DatabaseService loadedFrom;

	private ItemSearch() {}

	public static synchronized ItemSearch getInstance()
	{
		if (instance == null)
			instance = new ItemSearch();
		return instance;
	}

	public synchronized void ensureLoaded(Context ctx)
	{
		DatabaseService db = Factory.getMainDatabase();
		// Compared by identity: the same database object means the index is current.
		if (db == loadedFrom)
			return;
		idsByName.clear();
		try {
			db.lock();
			Cursor c = db.rawQuery("SELECT _id, Name FROM Item WHERE Name IS NOT NULL");
			while (c.moveToNext()) {
				// Lower-casing merges names that differ only in case. For example, "Museum" and
				// "museum" share one list holding both ids.
				String name = c.getString(1).toLowerCase();
				List<Integer> ids = idsByName.get(name);
				if (ids == null)
					idsByName.put(name, ids = new ArrayList<Integer>());
				ids.add(c.getInt(0));
			}
			c.close();
		} finally {
			db.unlock();
		}
		// Set only after a full load. If the query throws, loadedFrom keeps its old value and the
		// next call rebuilds the index.
		loadedFrom = db;
		Log.d(TAG, "indexed " + idsByName.size() + " item names");
	}
}
