/*
 * Keeps process-wide singletons in static fields and builds each one on first request. For the
 * content syncer, Facebook helper, location manager and navigation manager it first tries to load
 * a pbn class by reflection and falls back to the standard class when that returns null. It also
 * creates and caches the main and user DatabaseService instances, named from string resources, and
 * counts down a latch as each is created. Only the database methods are synchronized.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.persistance.DatabaseServiceImpl;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class Factory
{
	private final static String TAG = "Factory";

	private static ContentSyncer contentSyncer;
	private static FacebookHelper facebook;
	private static AmpLocationManager locManager;
	private static NavigationManager navManager;
	private static ConnectionModeService connectionModeService;
	private static DatabaseService userDatabase;
	private static DatabaseService database;

	/**
	 * Each latch reaches zero once, when the matching database is first created.
	 */
	private static CountDownLatch myMainDatabaseReady = new CountDownLatch(1);
	private static CountDownLatch myUserDatabaseReady = new CountDownLatch(1);

	public static ContentSyncer getContentSyncer()
	{
		// The lookup happens only while nothing is cached; after that the same syncer is returned.
		if (contentSyncer == null)
		{
			// try to get pbn version
			contentSyncer = Factory.getPbnContentSyncer();
			if (contentSyncer == null)
			{
				Log.d(TAG, "contentSyncer is still null. getting standard");
				contentSyncer = new ContentSyncer();
			}
		}

		return contentSyncer;
	}

	/**
	 * Any Throwable, such as a missing class, a failing constructor or a failed cast, is printed
	 * and gives null, so the caller uses the standard class.
	 */
	private static ContentSyncer getPbnContentSyncer()
	{
		ContentSyncer syncer = null;
		try
		{
			Class<?> c = Class.forName("com.zenvevia.amp.pbn.PbnContentSyncer");
			Log.d(TAG, "Loading PbnContentSyncer");
			syncer = (ContentSyncer)c.newInstance();
		}
		catch(Throwable t)
		{
			System.err.println(t);
		}
		return syncer;
	}

	public static FacebookHelper getFacebookHelper(Activity act)
	{
		return getFacebookHelper(act, true);
	}

	public static FacebookHelper getFacebookHelper(Activity act, boolean isLibraryApp)
	{
		if (facebook == null)
		{
			facebook = getPbnFacebookHelper(act, isLibraryApp);
			if (facebook == null)
			{
				Log.d(TAG, "facebook is still null. getting standard");
				facebook = new FacebookHelper(act);
			}
		}
		// Runs on every call, also for a cached helper, so it always gets the latest activity and
		// flag.
		facebook.reset(act, isLibraryApp);
		return facebook;
	}

	private static FacebookHelper getPbnFacebookHelper(
			Activity act, boolean isLibraryApp)
	{
		Constructor<?> ct;
		FacebookHelper helper = null;

		try
		{
			Class<?> c = Class.forName("com.zenvevia.amp.pbn.sn.PbnFacebookHelper");

			Class[] partypes =
				{Activity.class, boolean.class};
			ct = c.getConstructor(partypes);
			Object[] arglist =
				{act, new Boolean(isLibraryApp)};

			Log.d(TAG, "using PbnFacebookHelper");
			helper = (FacebookHelper) ct.newInstance(arglist);
		}
		catch (Throwable t)
		{
			System.err.println(t);
		}

		return helper;
	}

	public static AmpLocationManager getLocationManager()
	{
		if (locManager == null)
		{

			// try to get pbn version
			locManager = getPbnLocationManager();
			if (locManager == null)
			{
				Log.d(TAG, "loc manager is still null. getting standard");
				locManager = new AmpLocationManager();
			}

		}

		return locManager;
	}

	public static NavigationManager getNavigationManager()
	{
		if (navManager == null)
		{

			// try to get pbn version
			navManager = getPbnNavManager();
			if (navManager == null)
			{
				Log.d(TAG, "nav manager is still null. getting standard");
				navManager = new NavigationManagerImpl();
			}
		}

		return navManager;
	}

	private static NavigationManager getPbnNavManager()
	{
		NavigationManager navMan = null;
		try
		{

			Log.d(TAG, "checking for pbn nav manager");
			Class<?> c = Class
					.forName("com.zenvevia.amp.pbn.PbnNavigationManagerImpl");
			return (NavigationManager) c.newInstance();

		}
		catch (Throwable t)
		{
			System.err.println(t);
		}
		return navMan;
	}

	private static AmpLocationManager getPbnLocationManager()
	{
		AmpLocationManager locMan = null;
		try
		{

			Log.d(TAG, "checking for pbn nav manager");
			Class<?> c = Class.forName("com.zenvevia.amp.pbn.PbnLocationManager");
			return (AmpLocationManager) c.newInstance();

		}
		catch (Throwable t)
		{
			System.err.println(t);
		}

		return locMan;
	}

	public static ConnectionModeService getConnectionMode()
	{
		if (connectionModeService == null)
		{
			Log.d(TAG, "generating connectionMode");
			connectionModeService = new ConnectionModeService();
		}
		else
			Log.d(TAG, "already have a connectionMode object");

		return connectionModeService;
	}

	/**
	 * Replaces the cached service, so later getConnectionMode calls return this new one.
	 */
	public static ConnectionModeService createNewConnectionMode()
	{
		connectionModeService = new ConnectionModeService();
		return connectionModeService;
	}

	public static DatabaseService getUserDatabase()
	{
		return getDatabaseInstance(true);
	}

	public static DatabaseService getMainDatabase()
	{
		return getDatabaseInstance(false);
	}

	/**
	 * Chooses between rebuilding, reusing or creating a database. For the main database, if
	 * lastDomainStarted is set and differs from the current domain id, for example 3 against 5, it
	 * records 5 and builds a new main database even when one is cached. Otherwise the cached
	 * instance is returned, or one is created if none exists yet.
	 */
	public synchronized static DatabaseService getDatabase(boolean forUser)
			throws IOException
	{
		DatabaseService db = null;
		Context ctx = LibraryApplication.context;

		Log.d(TAG, "isUserDatabase:" + forUser);
		Log.d(TAG, "is context null?" + (ctx == null));

		Log.d(TAG, "resource id:" + ctx.getResources().getString(AppDomain.getResID(ctx, "app_domain_id")));

		// The string resource is parsed as an integer; text that is not a number throws
		// NumberFormatException.
		Integer appDomain = new Integer(ctx.getResources().getString(AppDomain.getResID(ctx, "app_domain_id")));

		Log.d(TAG, "have app Domain:" + appDomain);

		if (!forUser
				&& (DatabaseServiceImpl.lastDomainStarted != null && appDomain
						.intValue() != DatabaseServiceImpl.lastDomainStarted.get()))
		{
			Log.d(TAG, "initializing database");
			DatabaseServiceImpl.lastDomainStarted = new AtomicInteger(appDomain.intValue());
			db = createMainDatabase();
		}
		else if (forUser)
		{
			if (userDatabase != null)
			{
				Log.d(TAG, "returning already inited user database");
				db = userDatabase;
			}
			else
			{
				Log.d(TAG, "initializing user database");
				db = createUserDatabase();
			}
		}
		else
		{
			// it's not for the user
			if (database != null)
			{
				Log.d(TAG, "returning already inited normal database");
				db = database;
			}
			else
			{
				Log.d(TAG, "initializing regular database");
				db = createMainDatabase();
			}
		}

		return db;
	}

	/**
	 * Returns a cached instance without going through getDatabase, so the domain check runs only
	 * while nothing is cached. An IOException is printed and then turned into a RuntimeException
	 * through the null check below.
	 */
	private synchronized static DatabaseService getDatabaseInstance(
			boolean forUser)
	{
		DatabaseService db = null;

		try
		{
			if (forUser)
			{
				if (userDatabase != null)
					db = userDatabase;
				else
					db = getDatabase(forUser);
			}
			else
			{
				if (database != null)
					db = database;
				else
					db = getDatabase(forUser);
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (db == null)
			throw new RuntimeException("Database has not been initialized");

		return db;
	}

	/**
	 * Gets the name of the database for this app.
	 */
	private static String getDBName()
	{
		String dbName;

		int idResource = AppDomain.getResID(LibraryApplication.context, "db_name");
		dbName = LibraryApplication.context.getResources().getString(idResource);

		return dbName;
	}

	/**
	 * For example, a db_name of "events.db" gives "user_events.db".
	 */
	public static String getUserDbName()
	{
		String dbName = getDBName();
		dbName = "user_" + dbName;
		return dbName;
	}

	private synchronized static DatabaseService createUserDatabase()
			throws IOException
	{
		int version = LibraryApplication.context.getResources().getInteger(R.integer.user_sql_version);

		userDatabase = new DatabaseServiceImpl(LibraryApplication.context, Factory.getUserDbName(), version, false);
		myUserDatabaseReady.countDown();
		Log.d(TAG, "user countdown is 0");

		return userDatabase;
	}

	private synchronized static DatabaseService createMainDatabase()
			throws IOException
	{
		String dbName;
		DatabaseService db;
		dbName = getDBName();

		int version = LibraryApplication.context.getResources().getInteger(R.integer.sql_version);

		db = new DatabaseServiceImpl(LibraryApplication.context, dbName, version, true);

		// Stored in the static field so that getMainDatabase reuses it afterwards.
		database = db;
		myMainDatabaseReady.countDown();
		Log.d(TAG, "main countdown is 0");

		return db;
	}

	public static void showSosAlert(Activity activity)
	{
		try {
			Class<?> c = Class.forName("com.zenvevia.amp.pbn.map.gps_map.sos.SosService");

			Class[] partypes = { Activity.class };
			Constructor<?> ct = c.getConstructor(partypes);
			Object[] arglist = { activity };

			Method method = c.getMethod("showSosAlert");
			// Calls the no-argument showSosAlert on a new instance built with the activity; if any
			// step fails, the error is printed and no alert is shown.
			method.invoke(ct.newInstance(arglist));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
