/*
 * Supplies the app-specific steps of the abstract loading flow, with every resource, file path and
 * string read through the application context taken at construction. It opens the database and
 * keeps it, builds service URLs from the host name and app domain, and sets the local files
 * directory. It also reads and writes the per-table max revision numbers in one table.
 */
package com.zenvevia.amp.lib;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.provider.ItemSearch;
import com.zenvevia.amp.lib.schedule.EventManager;
import com.zenvevia.amp.lib.schedule.EventService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoadingService extends AbstractLoadingService {

	private final String TAG = "LoadingService";
	
	private Context mCtx;

	/**
	 * Every method reads through this context, so the service must be built after
	 * LibraryApplication.context is set.
	 */
	public LoadingService(){
		mCtx = LibraryApplication.context;
	}
	
	@Override
	public void loadDatabase() {
		try {
			Factory.getDatabase(true);
			Log.d(TAG, "LOADING SERVICE GET DATABASE");
			DatabaseService database = Factory.getDatabase(false);
			// The database is only stored once waitForDatabaseReady returns, so later getDatabase
			// callers get a ready instance.
			database.waitForDatabaseReady();

			setDatabase(database);
		} catch (IOException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
			builder.setMessage("It appears your device does not have enough disk space to support this application.  Please try deleting some content before attempting to launch this application again.");
			builder.show();
		}
	}

	@Override
	public void addGeoLocationServices() {
	}

	@Override
	public void setupContentSyncer() {
		if(mCtx.getResources().getBoolean(R.bool.has_multiple_domains))
			ItemSearch.getInstance().ensureLoaded(mCtx.getApplicationContext());	
	}

	@Override
	public void setContentStrings() {
		final String apiUrl = mCtx.getString(R.string.host_name);
		String app_domain = mCtx.getString(AppDomain.getResID(mCtx, "app_domain_id"));
		
		setAppDomainString(app_domain);

		// Plain concatenation: host "H/" and domain "D" give "H/Survey.svc/app/D", so host_name
		// needs its own trailing slash.
		setSurveyService(apiUrl + "Survey.svc/app/" + app_domain);

		setContentService(apiUrl + "Content.svc/app/" + app_domain);
		
		setSponsorService(apiUrl + "SponsorService.svc/app/" + app_domain);
	}

	@Override
	public void calculateEventValues() {
		// event_days_to_cache must hold an integer string, or parseInt throws
		// NumberFormatException.
		calculateEventValues(Integer.parseInt(mCtx.getResources().getString(R.string.event_days_to_cache)));
	}

	@Override
	public void setLocalFilesDirectory() {
		setFilesDirectory(mCtx.getFilesDir().getAbsolutePath());
	}
	
	@Override
	public Map<String, TableRevision> getMaxRevisionsFromDb(){
		Map<String, TableRevision> tableRevisions = new HashMap<String, TableRevision>();
		
		DatabaseService db = getDatabase();
		
		// Protect the max revision numbers table
        try
        {
        	// The unlock in the outer finally runs even if the query throws, and the cursor is
        	// closed before the lock is released.
        	db.lock();
	        Cursor cursor = db.rawQuery("SELECT TableName, MaxRevision FROM MaxRevisionNumbers");
	        try {
		        while (cursor.moveToNext()) {
		        	// Keys are lowercased, as in updateMaxRevisionNumber; two rows that differ
		        	// only in case leave the later one in the map.
		        	String tableName = cursor.getString(0).toLowerCase();
		        	TableRevision revInfo = new TableRevision(tableName, cursor.getInt(1));
		        	tableRevisions.put(tableName, revInfo);
		        }
	        } finally {
	        	cursor.close();
	        }
        }
        finally
        {
        	db.unlock();
        }
        
        return tableRevisions;
	}
	
	@Override
	public void updateMaxRevisionNumber(String tableName, int maxRev)
    {
        // This creates a generic map to hold the values
        ContentValues values = new ContentValues();
        // Now add in the values
        values.put("[TableName]", tableName.toLowerCase());
        values.put("[MaxRevision]", maxRev);
        // Finally do the upsert on the database
        getDatabase().insertOrUpdate("MaxRevisionNumbers", values, "TableName");
    }

	@Override
	public EventService getEventService() {
		// Each call returns a new EventManager.
		return new EventManager(mCtx);
	}
}
