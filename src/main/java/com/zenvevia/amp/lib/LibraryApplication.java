/*
 * Starts ACRA crash reporting at launch and keeps the application Context in a static field, which
 * Factory and ContentSyncer read for resources and database setup.
 */
package com.zenvevia.amp.lib;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes( formKey = "" )
public class LibraryApplication extends Application
{
	private final String TAG= "AMPApplication";
	public static Context context;
	private static FactoryFactory factoryFactory;
	
	@Override
	public void onCreate()
	{
		Log.d(TAG, "ON CREATE");
		ACRA.init(this);
		context = getApplicationContext();
		super.onCreate();
	}
}
