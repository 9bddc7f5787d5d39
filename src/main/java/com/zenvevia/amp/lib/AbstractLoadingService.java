/*
 * Drives a startup sync. launchWebServices asks the content syncer for server table revisions,
 * compares them with local maxima supplied by the subclass, and turns each table that needs
 * refreshing into a callable that downloads it. Those callables run on a four-thread pool,
 * together with a future-event download, whatever addGeoLocationServices adds, and an old-event
 * cleanup. Each callable calls updateProgress when it ends. updateProgress removes the callable
 * from the shared startupCallables list and reports progress to the delegate. Once the list is
 * empty, it stops the pool, releases the database hold and calls finishedLoading. Subclasses
 * supply the database, paths, service URLs and revision bookkeeping through the abstract hooks.
 */
package com.zenvevia.amp.lib;

import android.util.Log;

import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.schedule.EventService;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.conn.ConnectTimeoutException;

public abstract class AbstractLoadingService {
	private final String TAG = "AbstractLoadingService";
	private static final Logger logger = Logger.getLogger(AbstractLoadingService.class.getName());
	// these are the injected fields
	@Inject private ServiceToTableMap serviceToTableMap;
	@Inject private AbstractContentSyncer contentSyncer;

	/**
	 * Counts callables added since the last reset and never drops while loading, so updateProgress
	 * uses it as the progress maximum and subtracts the pending list size to get the completed
	 * count.
	 */
	private int numServicesUpdating = 0;
	private String appDomainString;
	private String filesDirectory;

	/**
	 * Jobs still pending. updateProgress removes each job when it finishes, so an empty list means
	 * loading is done. It is null until launchWebServices runs and again after reset.
	 */
	private List<StartupCallable> startupCallables;
	private ExecutorService executorSvc;
	private String contentService;
	private String sponsorService;
	private String surveyService;

	/**
	 * Whole days of events already cached ahead of now, computed by calculateEventValues(int) and
	 * clamped at 0; eventNumDaysToCache minus this value sizes the future-event request.
	 */
	private int eventNumDaysExisting;
	private long eventCurrentDate;
	private long eventMaxDate;
	private int eventNumDaysToCache;

	/**
	 * The current and max dates formatted as M/d/yyyy in GMT, used as startDate query values in
	 * the two event URLs.
	 */
	private String currentDateString;
	private String maxDateString;

	private DatabaseService database;

	private LoadingDelegate delegate;

	public AbstractLoadingService() {
	}

	/**
	 * Zeroes the counter and drops the pending list so a later launch counts progress from zero;
	 * the executor and delegate fields are left as they are.
	 */
	public void reset() {
		numServicesUpdating = 0;
		startupCallables = null;
		this.contentSyncer.reset();
	}

	public void setServiceToTableMap(ServiceToTableMap map) {
		this.serviceToTableMap = map;
	}

	public void setAppDomainString(String appDomainString2) {
		this.appDomainString = appDomainString2;
	}

	public String getAppDomainString() {
		return this.appDomainString;
	}

	public void setFilesDirectory(String dir) {
		this.filesDirectory = dir;
	}

	public String getFilesDirectory() {
		return this.filesDirectory;
	}

	public AbstractContentSyncer getContentSyncer() {
		return this.contentSyncer;
	}

	public void setContentSyncer(AbstractContentSyncer syncer) {
		this.contentSyncer = syncer;
	}

	/**
	 * Example: a cached max date 36 hours ahead gives ceil(1.5) = 2 days existing. A max date less
	 * than a day in the past gives ceil of a value in (-1, 0], which casts to 0, so the clamp
	 * below does not run and eventMaxDate stays in the past.
	 */
	public void calculateEventValues(int numDaysToCache) {
		this.eventNumDaysToCache = numDaysToCache;

		this.eventCurrentDate = new Date().getTime();
		this.eventMaxDate = getEventService().getMaxDate();
		// see how many days we need to download based on the maxDate we already
		// have
		// this can be negative. we must handle that case
		// we want to round up to the nearest day. 2.1 days becomes 3 days
		this.eventNumDaysExisting = (int) Math.ceil((this.eventMaxDate - this.eventCurrentDate)
				/ (double) (1000 * 60 * 60 * 24));

		// if it is negative, set some defaults
		if (this.eventNumDaysExisting < 0) {
			// Only lags of a full day or more reach this branch, e.g. 30 hours in the past gives
			// ceil(-1.25) = -1; the future-event request then starts today.
			this.eventNumDaysExisting = 0;
			this.eventMaxDate = this.eventCurrentDate;
		}

		// Formatting in GMT keeps the date strings the same whatever the device time zone is.
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		this.currentDateString = sdf.format(this.eventCurrentDate);
		this.maxDateString = sdf.format(this.eventMaxDate);

	}

	/**
	 * this method spawns background threads. the loadingActivity waits for
	 * these to finish
	 * 
	 * @param associatedHost
	 * @param appDomain
	 * 
	 * @return false: there was a problem getting the tables to update. true: we
	 *         started executing services :)
	 */
	public boolean launchWebServices(String associatedHost, String appDomain, LoadingDelegate delegate) {
		// Stored first because getTablesToUpdate and updateProgress report through it.
		this.delegate = delegate;

		logger.log(Level.CONFIG, "launchWebServices host name: " + associatedHost + " appDomain:" + appDomain);

		// The hooks run in this order: database and files directory, then syncer and service base
		// strings, then event values. The URLs built below read all of these.
		loadDatabase();

		setLocalFilesDirectory();

		setupContentSyncer();

		setContentStrings();

		calculateEventValues();

		// we have to wait for the open to happen
		this.database.waitForDatabaseReady();

		// A fresh list for each launch; addStartupCallable requires it to be non-null.
		this.startupCallables = new ArrayList<StartupCallable>();

		Collection<String> tablesToUpdate = null;
		// A connect timeout switches the connection mode to local and leaves tablesToUpdate null,
		// so the method returns false below.
		try {
			tablesToUpdate = this.getTablesToUpdate(associatedHost, appDomain);
		} catch (ConnectTimeoutException ex) {
			Log.d(TAG, "Catching timeout on getTablesToUpdate", ex);
			// swallow it
			// now our resolver will reflect the mode we get eg. local
			Factory.getConnectionMode().handleTimeout();
		}

		// Null after a timeout, or when server revisions could not be fetched; in the latter case
		// delegate.handleError has already been called.
		if (tablesToUpdate == null) {
			Log.d(TAG, "tables to update is null. there was a problem");
			return false;
		}

		// Each name must be one that getCallableForTableName recognises; an unknown name throws
		// and aborts the launch before any job is submitted.
		for (String tableName : tablesToUpdate) {
			SyncWebServiceCallable callable = this.getCallableForTableName(tableName);
			this.addStartupCallable(callable);
		}

		// Added whether or not the Event table changed, so days beyond the cached range are
		// requested on every launch.
		this.addFutureEventService();

		Log.d(TAG, "tables to update:" + tablesToUpdate.size());

		// always update geo location services.
		addGeoLocationServices();

		// add all of the object that need deleting
		DeleteEventsCallable deleteEvents = new DeleteEventsCallable(this.contentSyncer);
		this.addStartupCallable(deleteEvents);

		// sync tasks to execute
		this.executorSvc = Executors.newFixedThreadPool(4);
		// The database stays held open until updateProgress calls finishHoldOpen after the last
		// job.
		this.database.holdOpen();

		// Submission holds the same monitor as updateProgress, so a job that finishes early cannot
		// remove itself from the list while it is being iterated.
		synchronized (this) {
			Iterator<StartupCallable> iter = this.startupCallables.iterator();
			while (iter.hasNext()) {
				StartupCallable job = iter.next();
				this.executorSvc.submit(job);
			}
		}
		return true;
	}

	/**
	 * maps a table name (matched ignoring case) to the callable that syncs it
	 */
	public SyncWebServiceCallable getCallableForTableName(String tableName) {
		// Each branch pairs a local table name with a since/%d URL on one of the three service
		// bases, plus the id and revision field names that service uses. Only item and
		// itemextraproperties are paged; itemlocation uses RevisionNumber and itemkeywords uses
		// ID.
		SyncWebServiceCallable callable = null;
		if (tableName.equalsIgnoreCase("appdomainsettings"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "AppDomainSettings",
					this.contentService + "/appdomainsettings/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("image"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "Image", this.contentService
					+ "/images/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("item"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "Item", this.contentService
					+ "/items/since/%d", "Id", "Revision", true);
		else if (tableName.equalsIgnoreCase("itemextraproperties"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "ItemExtraProperties", this.contentService
					+ "/itemextraproperties/since/%d", "Id", "Revision", true);
		else if (tableName.equalsIgnoreCase("itemlocation"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "ItemLocation", this.contentService
					+ "/itemlocations/since/%d", "Id", "RevisionNumber", false);
		else if (tableName.equalsIgnoreCase("itemkeywords"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "ItemKeywords", this.contentService
					+ "/itemkeywords/since/%d", "ID", "Revision", false);
		else if (tableName.equalsIgnoreCase("itemsubitem"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "ItemSubItem", this.contentService
					+ "/itemrelationships/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("keywords"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "Keywords", this.contentService
					+ "/keywords/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("location"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "Location", this.contentService
					+ "/locations/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("surveyanswer"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "SurveyAnswer", this.surveyService
					+ "/surveys/answers/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("surveyquestion"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "SurveyQuestion", this.surveyService
					+ "/surveys/questions/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("sponsor"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "Sponsor", this.sponsorService
					+ "/sponsors/androiddevice/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("sponsororder"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "SponsorOrder", this.sponsorService
					+ "/sponsororder/androiddevice/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("staticsponsor"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "StaticSponsor", this.sponsorService
					+ "/sponsoritemsubitem/androiddevice/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("lookup"))
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "Lookup", this.contentService
					+ "/locationlookup/since/%d", "Id", "Revision", false);
		else if (tableName.equalsIgnoreCase("event")) {
			// this will never download old events.
			String serviceCurrent = this.contentService + "/events/since/%d?startDate=" + this.currentDateString + "&numDays="
					+ this.eventNumDaysExisting;
			// The current-event URL asks for eventNumDaysExisting days starting at
			// currentDateString, e.g. 2 days when 2 are cached; addFutureEventService requests the
			// later range.
			callable = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "Event", serviceCurrent, "Id", "Revision",
					false);
		} else
			throw new RuntimeException("Unknown table name:" + tableName);

		// Never null here, since every unmatched name has already thrown.
		return callable;
	}

	/**
	 * determines which webservices have to update
	 * 
	 * @param associatedHost
	 */
	private Collection<String> getTablesToUpdate(String associatedHost, String appDomain) throws ConnectTimeoutException {
		// Starts from a copy of every table in the service-to-table map, so removals leave the
		// injected map untouched. It then drops tables whose local revision is at least the
		// server's, and tables present locally but absent from the server list.
		Log.d(TAG, "host name: " + associatedHost + " appDomain:" + appDomain);
		// all of our servicewrappers
		Collection<String> tablesToUpdate = new HashMap<String, String>(this.serviceToTableMap.get()).values();

		Log.d(TAG, "is contentSyncer null?" + (this.contentSyncer == null));

		List<TableRevision> serverRevisions = null;
		try {
			// A RuntimeException from the request is logged and handled like a null result.
			serverRevisions = this.contentSyncer.getRevisionNumbersFromServer(associatedHost, appDomain);
		} catch (RuntimeException iex) {
			Log.e(TAG, "Error getting server revisions.", iex);
		}

		if (serverRevisions == null) {
			Log.d(TAG, "there was a problem. server revisions is null");
			// The null return makes launchWebServices return false.
			delegate.handleError();
			return null;
		}

		// now get local revision numbers
		// delete tables on our list that we don't need to update.
		Map<String, TableRevision> myRevisions = getMaxRevisionsFromDb();
		// delete any that are up to date
		try {
			// The revision comparison and the updateMaxRevisionNumber writes run under the
			// database lock, which the finally block always releases.
			this.database.lock();

			for (TableRevision serverRev : serverRevisions) {
				String tableName = serverRev.getTableName();
				Log.d(TAG,
						"Server: table " + serverRev.getTableName() + " is at rev "
								+ serverRev.getRevisionNumber());
				// if we have this in our db
				TableRevision myRevValue = myRevisions.get(tableName);
				// Each listed server table is removed from myRevisions, so afterwards the map
				// holds only local tables the server did not list. Example: local 5 and server 7
				// means update and record 7; local 7 and server 7 means drop the table from the
				// update set.
				if (myRevValue != null)
					myRevisions.remove(tableName);

				// if our local revision # is the same as the server's then we
				// do not need to update
				if (myRevValue == null || myRevValue.getRevisionNumber() < serverRev.getRevisionNumber()) {
					// we dont yet have this table, or we are out of date
					updateMaxRevisionNumber(serverRev.getTableName(), serverRev.getRevisionNumber());
				} else {
					Log.d(TAG, "Local: " + "table " + myRevValue.getTableName() + " is at rev "
							+ myRevValue.getRevisionNumber() + " no need to update. removing");
					// we don't need to update this one for now b/c it is
					// up-to-date
					tablesToUpdate.remove(tableName);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception!!", ex);
			// On failure myRevisions is cleared so the loop below removes nothing more; tables
			// already dropped stay dropped.
			myRevisions.clear();
		} finally {
			this.database.unlock();
		}

		// now at this point myRevisions does not contain the ones that are
		// missing from the server. this means that we can delete those tables
		for (TableRevision myRev : myRevisions.values()) {
			Log.d(TAG, "Local: " + "table " + myRev.getTableName() + " is at revision " + myRev.getRevisionNumber());
			// remove matches by exact equality, so a table is dropped only when its map value and
			// this revision's name are identical, case included.
			tablesToUpdate.remove(myRev.getTableName());
		}

		return tablesToUpdate;
	}

	public void addStartupCallable(StartupCallable callable) {
		// Valid only after launchWebServices has created the list; each call raises the progress
		// maximum by one.
		this.startupCallables.add(callable);
		this.numServicesUpdating++;
		Log.d(TAG, "adding callable " + callable.getDescription());
		Log.d(TAG, "num servicesUpdating:" + this.numServicesUpdating);
	}

	/**
	 * Requests eventNumDaysToCache minus eventNumDaysExisting days from maxDateString, e.g. 7 to
	 * cache with 3 existing asks for 4 days, with no revision field name.
	 */
	private void addFutureEventService() {
		// this will only download new events.
		String serviceFuture = this.contentService + "/events/since/%d?startDate=" + this.maxDateString + "&numDays="
				+ (this.eventNumDaysToCache - this.eventNumDaysExisting);
		SyncWebServiceCallable callableFuture = new SyncWebServiceCallable(this.contentSyncer, this.filesDirectory, "Event",
				serviceFuture, "Id", null, false);
		this.addStartupCallable(callableFuture);
	}

	public void setDatabase(DatabaseService database) {
		this.database = database;
	}

	public DatabaseService getDatabase() {
		return this.database;
	}

	public String getSurveyService() {
		return surveyService;
	}

	public void setSurveyService(String surveyService) {
		this.surveyService = surveyService;
	}

	public String getContentService() {
		return contentService;
	}

	public void setContentService(String contentService) {
		this.contentService = contentService;
	}

	public String getSponsorService() {
		return sponsorService;
	}

	public void setSponsorService(String sponsorService) {
		this.sponsorService = sponsorService;
	}

	/**
	 * Base for pool jobs: subclasses catch and record any Throwable instead of propagating it, so
	 * updateProgress still runs for every job.
	 */
	private abstract class StartupCallable implements Callable<Void> {
		private Throwable throwable;

		public Throwable getThrowable() {
			return throwable;
		}

		public void setThrowable(Throwable throwable) {
			this.throwable = throwable;
		}

		abstract public String getDescription();

		abstract public void logException();
	}

	/**
	 * Downloads one table by handing its files directory, URL, id and revision field names, and
	 * paging flag to the content syncer.
	 */
	public class SyncWebServiceCallable extends StartupCallable {
		private AbstractContentSyncer contentSyncer;
		private String filesDir;
		private String tableName;
		private String service;
		private String serviceIdName;
		private String serviceRevisionName;
		private boolean paged;

		public SyncWebServiceCallable(AbstractContentSyncer syncer, String filesDir, String tableName, String serviceUrl,
				String serviceIdName, String serviceRevisionName, boolean paged) {
			super();
			this.contentSyncer = syncer;
			this.filesDir = filesDir;
			this.tableName = tableName;
			this.service = serviceUrl;
			this.serviceIdName = serviceIdName;
			this.serviceRevisionName = serviceRevisionName;
			this.paged = paged;
		}

		// update the progress (whether there was an exception or not)
		@Override
		public Void call() throws Exception {
			// Catching Throwable guarantees updateProgress is reached. Without it, the pending
			// list would never empty, the pool would keep running, and finishedLoading would never
			// fire.
			try {
				logger.log(Level.CONFIG, "begin execution of SyncWebServiceCallable. tableName=" + this.tableName);
				this.contentSyncer.syncWebService(this.filesDir, this.tableName, this.service, this.serviceIdName,
						this.serviceRevisionName, this.paged);
				logger.log(Level.CONFIG, "finish execution of SyncWebServiceCallable. tableName=" + this.tableName);
			} catch (Throwable tr) {
				logger.log(Level.SEVERE, "SyncWebServiceCallable threw an exception.", tr);
				this.setThrowable(tr);
			}

			updateProgress(this);

			return null;
		}

		@Override
		public void logException() {
		}

		@Override
		public String getDescription() {
			return "Table:" + this.tableName + " service:" + this.service;
		}

	}

	/**
	 * Runs the syncer's old-event handling as one progress step.
	 */
	private class DeleteEventsCallable extends StartupCallable {
		private AbstractContentSyncer contentSyncer;

		public DeleteEventsCallable(AbstractContentSyncer contentSyncer) {
			super();
			this.contentSyncer = contentSyncer;
		}

		@Override
		public void logException() {
		}

		// update the progress (whether there was an exception or not)
		@Override
		public Void call() throws Exception {
			try {
				this.contentSyncer.handleOldEvents();
			} catch (Throwable tr) {
				logger.log(Level.SEVERE, "SyncWebServiceCallable threw an exception.", tr);
				this.setThrowable(tr);
			}

			updateProgress(this);

			return null;
		}

		@Override
		public String getDescription() {
			return "delete events";
		}
	}

	/**
	 * Synchronized because pool threads finish concurrently and share the list and the counter.
	 * Example: with 10 callables added and 3 still pending, it reports 7 of 10.
	 */
	private synchronized void updateProgress(StartupCallable syncWebServiceCallable) {
		this.startupCallables.remove(syncWebServiceCallable);

		// in order to do progress here, we need to have the number of
		// callables in startup callables
		// or the number that we started with
		int progress = this.numServicesUpdating - this.startupCallables.size();
		int max = this.numServicesUpdating;
		delegate.updateWebservice(progress, max);

		if (syncWebServiceCallable.getThrowable() != null) {
			syncWebServiceCallable.logException();
		}

		// The last job to finish shuts down the pool, ends the database hold and tells the
		// delegate that loading is done.
		if (this.startupCallables.isEmpty()) {
			this.executorSvc.shutdownNow();
			this.database.finishHoldOpen();
			delegate.finishedLoading();
		}
	}

	/**
	 * getTablesToUpdate calls remove and clear on the returned map, so it must be mutable.
	 */
	public abstract Map<String, TableRevision> getMaxRevisionsFromDb();

	public abstract EventService getEventService();

	public abstract void calculateEventValues();

	public abstract void addGeoLocationServices();

	/**
	 * Called under the database lock for each table whose server revision is newer, or which has
	 * no local revision.
	 */
	public abstract void updateMaxRevisionNumber(String tableName, int revisionNumber);

	public abstract void setupContentSyncer();

	public abstract void setContentStrings();

	public abstract void loadDatabase();

	public abstract void setLocalFilesDirectory();
}
