package com.zenvevia.amp.lib.tour;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own ordered tour ("My Tour"), kept in the user database table
 * CustomTour(_id, ItemId, Rank).
 */
public class TourManager
{
	private static final String TAG = "TourManager";
	private static final String TABLE = "CustomTour";

	private TourManager() {}

	private static List<Integer> getCustomTourIds()
	{
		List<Integer> ids = new ArrayList<Integer>();
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery("SELECT ItemId FROM CustomTour ORDER BY Rank, _id");
			while (cursor.moveToNext())
				ids.add(cursor.getInt(0));
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return ids;
	}

	/** Tour stops in tour order; stops whose item no longer exists are left out. */
	public static ArrayList<Item> getCustomTourItems()
	{
		ArrayList<Item> items = new ArrayList<Item>();
		for (Integer id : getCustomTourIds())
		{
			Item item = ItemManager.getItemForId(id);
			if (item.getId() != 0)
				items.add(item);
		}
		return items;
	}

	/**
	 * The tour map looks each stop up as a Location, so an item placed at a location (a POI or a
	 * page) is kept as that location; any other id is kept as it is.
	 */
	private static int getStop(int id)
	{
		int locationId = LocationInfoManager.getLocationIdForId(id);
		return locationId > 0 ? locationId : id;
	}

	/** A fresh copy of the first stop, or null when the tour is empty. */
	public static Item getCustomTourFirstItem()
	{
		List<Item> items = getCustomTourItems();
		return items.isEmpty() ? null : items.get(0);
	}

	public static boolean isInTour(int id)
	{
		id = getStop(id);
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery("SELECT 1 FROM CustomTour WHERE ItemId=?", Integer.toString(id));
			boolean found = cursor.moveToFirst();
			cursor.close();
			return found;
		}
		finally
		{
			database.unlock();
		}
	}

	/** Appends the item's stop at the end of the tour; false when the insert failed. */
	public static boolean addItemToTour(int id)
	{
		List<Item> one = new ArrayList<Item>();
		Item item = new Item();
		item.setId(getStop(id));
		one.add(item);
		return addAllToTour(one);
	}

	/** Appends the items after the current last stop, keeping their order. */
	public static boolean addAllToTour(List<Item> items)
	{
		boolean success = true;
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery("SELECT IFNULL(MAX(Rank),0) FROM CustomTour");
			int rank = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			cursor.close();
			for (Item item : items)
			{
				ContentValues values = new ContentValues();
				values.put("[ItemId]", item.getId());
				values.put("[Rank]", ++rank);
				success &= database.insert(TABLE, values) >= 0;
			}
		}
		finally
		{
			database.unlock();
		}
		MyLog.d(TAG, "added " + items.size() + " stops, success " + success);
		return success;
	}

	public static void removeItemFromTour(Item item)
	{
		removeItemFromTour(item.getId());
	}

	public static void removeItemFromTour(int itemId)
	{
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			database.delete(TABLE, "ItemId=?", Integer.toString(itemId));
		}
		finally
		{
			database.unlock();
		}
	}

	public static void emptyCustomTour()
	{
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			database.delete(TABLE, null);
		}
		finally
		{
			database.unlock();
		}
	}

	/**
	 * The tour stop for a page name: the location the named item is placed at, else a location of
	 * that name, else the named item itself; -1 when nothing has that name.
	 */
	public static int getLocationFromPage(String itemName)
	{
		int id = -1;
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery(
					"SELECT ItemLocation.LocationId FROM Item JOIN ItemLocation ON ItemLocation.ItemId = Item._id WHERE Item.Name = ? "
					+ "UNION ALL SELECT ItemId FROM Location WHERE Name = ? "
					+ "UNION ALL SELECT _id FROM Item WHERE Name = ? LIMIT 1", itemName, itemName, itemName);
			if (cursor.moveToFirst())
				id = cursor.getInt(0);
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return id;
	}
}
