package com.zenvevia.amp.lib.persistance;

import java.util.Map;

import android.content.ContentValues;
import android.database.Cursor;

public interface DatabaseService {

	void lock();
	void unlock();
	void waitForDatabaseReady();
	void holdOpen();
	void finishHoldOpen();

	void beginTransaction();
	void setTransactionSuccessful();
	void endTransaction();

	String getDatabaseName();
	void attachUserDatabase();

	Cursor rawQuery(String sql, String... args);
	Cursor query(String table, String[] columns, String selection, String... selectionArgs);
	Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

	/** @return the value, or null when the item has no such property (name matched case-insensitively) */
	String getItemExtraProperty(int itemId, String propertyName);
	String getItemExtraProperty(int itemId, String propertyName, String defaultValue);
	/** @return the item's properties, keys in lower case */
	Map<String, String> getItemExtraProperties(int itemId);
	/** @return the value, or "" when absent */
	String getAppDomainSetting(String name);
	Map<String, String> getAppDomainSettings();

	long insertOrUpdate(String table, ContentValues values);
	long insertOrUpdate(String table, ContentValues values, String keyColumn);
	long insert(String table, ContentValues values);
	int update(String table, ContentValues values, String where, String... whereArgs);
	int delete(String table, String where, String... whereArgs);
}
