/*
 * Exercises DatabaseServiceImpl's upsert and lookup helpers against SQLite databases made under
 * Robolectric's application context. Each test uses its own database name, so no rows carry over
 * from one test to the other. The two tests pass opposite values for the last constructor argument
 * and use different tables.
 */
package com.zenvevia.amp.lib.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvevia.amp.HostTest;

public class DatabaseServiceImplTest extends HostTest {

	/**
	 * Builds a row for ItemExtraProperties; each key keeps its square brackets, because that is
	 * the form in which insertOrUpdate receives column names here.
	 */
	private static ContentValues property(int id, int itemId, String name, String value) {
		ContentValues values = new ContentValues();
		values.put("[_id]", id);
		values.put("[ItemId]", itemId);
		values.put("[PropertyName]", name);
		values.put("[Value]", value);
		return values;
	}

	@Test
	public void upsertsBracketedKeysAndLooksUpPropertiesIgnoringCase() throws Exception {
		DatabaseService db = new DatabaseServiceImpl(RuntimeEnvironment.getApplication(), "upsert_test", 1, true);

		db.insertOrUpdate("ItemExtraProperties", property(7, 3, "MapUrl", "a.png"));
		// The same _id 7 a second time must replace the row: the count stays 1 and the value
		// becomes "b.png".
		db.insertOrUpdate("ItemExtraProperties", property(7, 3, "MapUrl", "b.png"));

		Cursor c = db.rawQuery("SELECT COUNT(*) FROM ItemExtraProperties WHERE _id = ?", "7");
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		// "mapurl" finds the stored "MapUrl", both in a single lookup and in the map of all
		// properties for item 3, so names are matched without regard to case.
		assertEquals("b.png", db.getItemExtraProperty(3, "mapurl"));
		assertEquals("b.png", db.getItemExtraProperties(3).get("mapurl"));
		assertNull(db.getItemExtraProperty(3, "Missing"));
		assertEquals("x", db.getItemExtraProperty(3, "Missing", "x"));
		// A missing item property gives null, or the default passed in; a missing app-domain
		// setting gives an empty string.
		assertEquals("", db.getAppDomainSetting("Missing"));
	}

	@Test
	public void upsertsOnAnUnbracketedKeyColumn() throws Exception {
		DatabaseService db = new DatabaseServiceImpl(RuntimeEnvironment.getApplication(), "user_key_test", 1, false);
		ContentValues fav = new ContentValues();
		fav.put("[Url]", "http://example.org/");
		fav.put("[Name]", "first");
		// The third argument names the key column without brackets; the second call with the same
		// Url updates Name instead of adding a row.
		db.insertOrUpdate("Favorites", fav, "Url");
		fav.put("[Name]", "second");
		db.insertOrUpdate("Favorites", fav, "Url");

		Cursor c = db.rawQuery("SELECT Name FROM Favorites");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("second", c.getString(0));
		c.close();
	}
}
