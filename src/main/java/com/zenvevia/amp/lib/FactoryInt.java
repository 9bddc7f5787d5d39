/*
 * Describes the factory as instance methods matching Factory's static getters for services,
 * databases and managers. Unlike Factory, getDatabase here takes a Context and getContentSyncer
 * takes an Activity. It adds methods to reset and obtain a LoadingService built from a Guice
 * Provider of LoadingActivity.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Context;

import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.google.inject.Provider;

import java.io.IOException;

public interface FactoryInt
{
	public ConnectionModeService getConnectionMode();
	public ConnectionModeService createNewConnectionMode();
	
	public DatabaseService getMainDatabase();
	public DatabaseService getUserDatabase();

	public DatabaseService getDatabase(Context context, boolean forUserTable) throws IOException;

	public FacebookHelper getFacebookHelper(Activity act);

	public FacebookHelper getFacebookHelper(Activity act, boolean libraryApp);

	public AmpLocationManager getLocationManager();

	public ContentSyncer getContentSyncer(Activity activity);

	public NavigationManager getNavigationManager();

	public void showSosAlert(Activity a);
	public String getUserDbName();
	public void resetLoadingService();
	public LoadingService getLoadingService(Activity activity, Provider<LoadingActivity> loadingActivityProvider);

}
