/*
 * Wraps one SQLite file, main or user, which the constructor creates or migrates through an
 * SQLiteOpenHelper. Most reads and writes take the instance's re-entrant lock around the query and
 * cursor, so callers may also hold it across several calls. rawQuery, query and the transaction
 * methods pass straight to the database without locking. Opening the main database records the app
 * domain id in lastDomainStarted. The user database can be attached to the main connection under
 * the name Factory supplies, so SQL on the main handle can reach user tables.
 */
package com.zenvevia.amp.lib.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SQLite behind one re-entrant lock. The main database holds the synced content tables (dropped and
 * rebuilt when sql_version changes); the user database holds the user's own rows (kept).
 */
public class DatabaseServiceImpl implements DatabaseService
{
	private static final String TAG = "DatabaseServiceImpl";

	/** App domain whose main database was opened last; Factory rebuilds the main DB when it changes. */
	public static AtomicInteger lastDomainStarted;

	// Synced tables, in the order they are created; all are dropped on a version change.
	private static final String[] CONTENT_TABLES = {
		"Item (_id INTEGER PRIMARY KEY, Name TEXT, Content TEXT, ItemType TEXT COLLATE NOCASE, ImageFileName TEXT, ImageFolderName TEXT, ImageId INTEGER, ImageUrl TEXT, Revision INTEGER)",
		"ItemExtraProperties (_id INTEGER PRIMARY KEY, ItemId INTEGER, PropertyName TEXT COLLATE NOCASE, Value TEXT, Revision INTEGER)",
		"ItemSubItem (_id INTEGER PRIMARY KEY, ParentId INTEGER, ChildId INTEGER, Rank INTEGER, Path TEXT, Revision INTEGER)",
		"ItemKeywords (_id INTEGER PRIMARY KEY, ItemID INTEGER, KeywordID INTEGER, Revision INTEGER)",
		"Keywords (_id INTEGER PRIMARY KEY, Keyword TEXT COLLATE NOCASE, Revision INTEGER)",
		"Location (_id INTEGER PRIMARY KEY, ItemId INTEGER, Name TEXT, Latitude REAL, Longitude REAL, Revision INTEGER)",
		"ItemLocation (_id INTEGER PRIMARY KEY, ItemId INTEGER, LocationId INTEGER, RevisionNumber INTEGER)",
		"Event (_id INTEGER PRIMARY KEY, ItemId INTEGER, StartTime TEXT, StartTimeWithOffsetDateTime TEXT, StartTimeWithOffsetOffsetMinutes INTEGER, "
			+ "EndTimeWithOffsetDateTime TEXT, EndTimeWithOffsetOffsetMinutes INTEGER, LocationIds TEXT, MySchedule INTEGER DEFAULT 0, Revision INTEGER)",
		"AppDomainSettings (_id INTEGER PRIMARY KEY, Name TEXT COLLATE NOCASE, Value TEXT, Revision INTEGER)",
		"Image (_id INTEGER PRIMARY KEY, Url TEXT, Location TEXT, Revision INTEGER)",
		"SurveyQuestion (_id INTEGER PRIMARY KEY, SurveyId INTEGER, Text TEXT, Rank INTEGER, Revision INTEGER)",
		"SurveyAnswer (_id INTEGER PRIMARY KEY, SurveyQuestionId INTEGER, Text TEXT, Rank INTEGER, Revision INTEGER)",
		"Sponsor (_id INTEGER PRIMARY KEY, ImageUrl TEXT, NavigateUrl TEXT, Revision INTEGER)",
		"SponsorOrder (_id INTEGER PRIMARY KEY, BannerId INTEGER, [Order] INTEGER, DisplayTime INTEGER, Revision INTEGER)",
		"StaticSponsor (_id INTEGER PRIMARY KEY, AdId INTEGER, ItemSubItemId INTEGER, Deleted INTEGER, Revision INTEGER)",
		"Lookup (_id INTEGER PRIMARY KEY, ItemId INTEGER, X REAL, Y REAL, Latitude REAL, Longitude REAL, Revision INTEGER)",
		"MaxRevisionNumbers (TableName TEXT PRIMARY KEY, MaxRevision INTEGER)"
	};
	// Local tables of the main database, kept across versions.
	private static final String[] MAIN_LOCAL_TABLES = {
		"Friends (Pin INTEGER, Name TEXT, Latitude REAL, Longitude REAL, SessionTimedOut TEXT, LogTime TEXT)"
	};
	/**
	 * Tables of the user database; they are only created, never dropped here, so the user's rows
	 * survive version changes.
	 */
	private static final String[] USER_TABLES = {
		"Favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, ItemId INTEGER, Url TEXT, Name TEXT)",
		"PoiVisibility (_id INTEGER PRIMARY KEY AUTOINCREMENT, ItemId INTEGER, Visible TEXT)",
		"GPSPhotos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ItemID INTEGER, PhotoPath TEXT)",
		"CustomTour (_id INTEGER PRIMARY KEY AUTOINCREMENT, ItemId INTEGER, Rank INTEGER)",
		"Waypoints (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Latitude REAL, Longitude REAL, TypeID INTEGER, Visible TEXT)",
		"WaypointTypes (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, IconPath TEXT, AddIconPath TEXT)"
	};

	private final Context ctx;
	private final String dbName;
	private final boolean isMain;
	/**
	 * Opened once in the constructor and held for the object's lifetime.
	 */
	private final SQLiteDatabase db;
	/**
	 * Re-entrant, so a caller already holding it can call the locking methods here without
	 * blocking its own thread.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Released at the end of the constructor; waitForDatabaseReady blocks on it.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);

	public DatabaseServiceImpl(Context ctx, String dbName, int version, final boolean isMain) throws IOException
	{
		// Falls back to ctx itself when getApplicationContext returns null.
		this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		this.dbName = dbName;
		this.isMain = isMain;
		SQLiteOpenHelper helper = new SQLiteOpenHelper(this.ctx, dbName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				createTables(d);
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
				Log.d(TAG, getDatabaseName() + " version " + oldVersion + " -> " + newVersion);
				if (isMain) {
					// The table name is the text before the first space, e.g. "Item (_id ..."
					// gives Item; only synced content is dropped, and Friends is kept.
					for (String t : CONTENT_TABLES)
						d.execSQL("DROP TABLE IF EXISTS " + t.substring(0, t.indexOf(' ')));
				}
				// CREATE TABLE IF NOT EXISTS leaves surviving tables alone and recreates the
				// dropped ones; on the user database it only adds tables that are missing.
				createTables(d);
			}

			@Override
			public void onDowngrade(SQLiteDatabase d, int oldVersion, int newVersion) {
				// A lower version is handled exactly like an upgrade, dropping and rebuilding the
				// content tables.
				onUpgrade(d, oldVersion, newVersion);
			}
		};
		try {
			db = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			// Open failures reach the caller as IOException, with the SQLite error as the cause.
			throw new IOException("Cannot open database " + dbName, e);
		}
		if (isMain) {
			// Integer.parseInt throws NumberFormatException if the app_domain_id resource is not a
			// whole number, after the database is already open.
			int domain = Integer.parseInt(this.ctx.getResources().getString(AppDomain.getResID(this.ctx, "app_domain_id")));
			if (lastDomainStarted == null)
				lastDomainStarted = new AtomicInteger(domain);
			else
				lastDomainStarted.set(domain);
		}
		ready.countDown();
	}

	private void createTables(SQLiteDatabase d)
	{
		String[][] groups = isMain ? new String[][] { CONTENT_TABLES, MAIN_LOCAL_TABLES } : new String[][] { USER_TABLES };
		for (String[] group : groups)
			for (String t : group)
				d.execSQL("CREATE TABLE IF NOT EXISTS " + t);
	}

	public void lock()
	{
		lock.lock();
	}

	public void unlock()
	{
		lock.unlock();
	}

	public void waitForDatabaseReady()
	{
		try {
			// An interrupt ends the wait early and restores the thread's interrupt flag.
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void holdOpen()
	{
		// Raises the database's reference count; a matching finishHoldOpen lowers it again.
		db.acquireReference();
	}

	public void finishHoldOpen()
	{
		db.releaseReference();
	}

	public void beginTransaction()
	{
		db.beginTransaction();
	}

	public void setTransactionSuccessful()
	{
		db.setTransactionSuccessful();
	}

	public void endTransaction()
	{
		db.endTransaction();
	}

	public String getDatabaseName()
	{
		return dbName;
	}

	public void attachUserDatabase()
	{
		String alias = Factory.getUserDbName();
		try {
			lock();
			Cursor c = db.rawQuery("PRAGMA database_list", null);
			boolean attached = false;
			while (c.moveToNext())
				attached |= alias.equalsIgnoreCase(c.getString(1));
			c.close();
			if (!attached)
				db.execSQL("ATTACH DATABASE ? AS " + alias, new Object[] { ctx.getDatabasePath(alias).getPath() });
		} finally {
			unlock();
		}
	}

	public Cursor rawQuery(String sql, String... args)
	{
		return db.rawQuery(sql, args);
	}

	public Cursor query(String table, String[] columns, String selection, String... selectionArgs)
	{
		return db.query(table, columns, selection, selectionArgs, null, null, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	{
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public String getItemExtraProperty(int itemId, String propertyName)
	{
		return getItemExtraProperty(itemId, propertyName, null);
	}

	public String getItemExtraProperty(int itemId, String propertyName, String defaultValue)
	{
		String value = defaultValue;
		try {
			lock();
			// Matches the property name ignoring case; with several matching rows, the first one
			// the query returns wins, and a NULL Value falls back to defaultValue.
			Cursor c = db.rawQuery("SELECT Value FROM ItemExtraProperties WHERE ItemId = ? AND PropertyName = ? COLLATE NOCASE",
					new String[] { Integer.toString(itemId), propertyName });
			if (c.moveToFirst() && !c.isNull(0))
				value = c.getString(0);
			c.close();
		} finally {
			unlock();
		}
		return value;
	}

	public Map<String, String> getItemExtraProperties(int itemId)
	{
		return readMap("SELECT PropertyName, Value FROM ItemExtraProperties WHERE ItemId = ?", Integer.toString(itemId));
	}

	public String getAppDomainSetting(String name)
	{
		String value = "";
		try {
			lock();
			Cursor c = db.rawQuery("SELECT Value FROM AppDomainSettings WHERE Name = ? COLLATE NOCASE", new String[] { name });
			// A missing row and a NULL Value both give the empty string.
			if (c.moveToFirst() && !c.isNull(0))
				value = c.getString(0);
			c.close();
		} finally {
			unlock();
		}
		return value;
	}

	public Map<String, String> getAppDomainSettings()
	{
		return readMap("SELECT Name, Value FROM AppDomainSettings");
	}

	/** Two-column query to a map with lower-cased keys. */
	private Map<String, String> readMap(String sql, String... args)
	{
		Map<String, String> map = new HashMap<String, String>();
		try {
			lock();
			Cursor c = db.rawQuery(sql, args);
			while (c.moveToNext()) {
				// Rows with a NULL name are skipped. Names that differ only in case collapse to
				// one key, e.g. MapUrl and mapurl both become mapurl, and the row read last wins.
				if (!c.isNull(0))
					map.put(c.getString(0).toLowerCase(), c.getString(1));
			}
			c.close();
		} finally {
			unlock();
		}
		return map;
	}

	public long insertOrUpdate(String table, ContentValues values)
	{
		return insertOrUpdate(table, values, "_id");
	}

	/**
	 * Updates the rows whose keyColumn equals the value given for "[keyColumn]" (or "keyColumn"), and
	 * inserts when none matched. Returns the rows updated or the new row id; 0 when nothing was written.
	 */
	public long insertOrUpdate(String table, ContentValues values, String keyColumn)
	{
		try {
			lock();
			// A bracketed key such as [_id] is looked up first, then the plain name.
			Object key = values.containsKey("[" + keyColumn + "]") ? values.get("[" + keyColumn + "]") : values.get(keyColumn);
			if (key != null) {
				// Matches on the bracketed column; values still holds the key, so the row keeps
				// it, e.g. values with _id 5 update row 5 and return 1.
				int updated = db.update(table, values, "[" + keyColumn + "] = ?", new String[] { key.toString() });
				if (updated > 0)
					return updated;
			}
			// Reached when there is no key or no row matched; SQLiteDatabase.insert reports
			// failure as -1, which becomes 0 here.
			long rowId = db.insert(table, null, values);
			return rowId == -1 ? 0 : rowId;
		} finally {
			unlock();
		}
	}

	public long insert(String table, ContentValues values)
	{
		try {
			lock();
			// Unlike insertOrUpdate, this returns a failed insert as -1.
			return db.insert(table, null, values);
		} finally {
			unlock();
		}
	}

	public int update(String table, ContentValues values, String where, String... whereArgs)
	{
		try {
			lock();
			return db.update(table, values, where, whereArgs);
		} finally {
			unlock();
		}
	}

	public int delete(String table, String where, String... whereArgs)
	{
		try {
			lock();
			return db.delete(table, where, whereArgs);
		} finally {
			unlock();
		}
	}
}
