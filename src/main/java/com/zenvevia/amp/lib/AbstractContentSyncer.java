/*
 * Pulls table rows from a web service into a local database, one revision-based sync per table.
 * syncWebService gets the highest stored revision from the subclass and formats it into the
 * service URL. It then loops over pages: it opens a JsonReader through getHttpService, picks a
 * response class by table name in getResponse, and writes the rows in handleResponse inside a
 * locked transaction. Deletions are applied only on the first page, and Item rows also remove
 * their cached html files. getRevisionNumbersFromServer fetches per-table server revisions and
 * maps their keys to table names through serviceToTableMap.
 */
package com.zenvevia.amp.lib;

import android.content.ContentValues;
import android.util.Log;

import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.transfer.AbstractResponseTO;
import com.zenvevia.amp.lib.transfer.AppDomainSettingsResponseTO;
import com.zenvevia.amp.lib.transfer.EventResponseTO;
import com.zenvevia.amp.lib.transfer.ImageResponseTO;
import com.zenvevia.amp.lib.transfer.ItemExtraPropertyResponseTO;
import com.zenvevia.amp.lib.transfer.ItemKeywordResponseTO;
import com.zenvevia.amp.lib.transfer.ItemLocationResponseTO;
import com.zenvevia.amp.lib.transfer.ItemRelationshipResponseTO;
import com.zenvevia.amp.lib.transfer.ItemResponseTO;
import com.zenvevia.amp.lib.transfer.KeywordResponseTO;
import com.zenvevia.amp.lib.transfer.LocationResponseTO;
import com.zenvevia.amp.lib.transfer.LookupResponseTO;
import com.zenvevia.amp.lib.transfer.MaxRevisionTO;
import com.zenvevia.amp.lib.transfer.ObjectTO;
import com.zenvevia.amp.lib.transfer.SponsorOrderResponseTO;
import com.zenvevia.amp.lib.transfer.SponsorResponseTO;
import com.zenvevia.amp.lib.transfer.StaticSponsorResponseTO;
import com.zenvevia.amp.lib.transfer.SurveyAnswerResponseTO;
import com.zenvevia.amp.lib.transfer.SurveyQuestionResponseTO;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.conn.ConnectTimeoutException;

public abstract class AbstractContentSyncer {

	private final static Logger logger = Logger.getLogger(AbstractContentSyncer.class.getName());

	private final static String TAG = "AbstractContentSyncer";

	/**
	 * Must be set, by setDatabase or by the subclass setupDatabase, before handleResponse runs,
	 * which locks it and uses it for every write.
	 */
	private DatabaseService database;

	/**
	 * Injected or set through setServiceToTableMap; getRevisionNumbersFromServer looks entries up
	 * by lowercased revision key.
	 */
	@Inject
	ServiceToTableMap serviceToTableMap;

	/**
	 * Created lazily by getGsonParser and reused by every later parse.
	 */
	private Gson myGsonParser;

	/**
	 * Page size used when numItems is still zero at the start of syncWebService.
	 */
	private final static int DEFAULT_NUM_ITEMS = 200;

	// number of objects to return per webservice call. used for paging.
	private int numItems;

	public void reset() {
		Log.d(TAG, "RESET");
		this.setupDatabase();
		Log.d(TAG, "done reset");
	}

	/**
	 * setupDatabase runs here, before any subclass constructor body or field initializer, so
	 * overrides cannot rely on subclass fields yet.
	 */
	public AbstractContentSyncer() {
		this.setupDatabase();
	}

	public void setDatabase(final DatabaseService database) {
		this.database = database;
	}

	public DatabaseService getDatabase() {
		return this.database;
	}

	/**
	 * Page size appended to paged URLs; a value of zero is replaced with DEFAULT_NUM_ITEMS on the
	 * next sync.
	 */
	public void setNumItems(final int numItems) {
		this.numItems = numItems;
	}

	public int getNumItems() {
		return this.numItems;
	}

	public void setServiceToTableMap(final ServiceToTableMap map) {
		this.serviceToTableMap = map;
	}

	/**
	 * get the max revision number for the table
	 * 
	 * if paged, set page number to zero
	 * 
	 * do while more results
	 * 
	 * if paged, pass in page number
	 * 
	 * get web service at a time. passing in revision number.
	 * 
	 * if there are results,
	 * 
	 * process results
	 * 
	 * if paged and there were results, increment pageNumber and continue.
	 * 
	 * @param tableName
	 * @param service
	 * @param serviceIdName
	 * @param serviceRevisionName
	 */
	public void syncWebService(final String filesDir, final String tableName, final String service,
			final String serviceIdName, final String serviceRevisionName, final boolean paged) {
		// step 1; get revision number ...
		final int revNum = this.getMaxRevNumber(serviceRevisionName, tableName);
		// step 2; put revision number in the service url.
		final String baseServiceUrl = String.format(service, revNum);
		// step 3: loop thru each set of results ...
		logger.log(Level.CONFIG, "Syncing " + tableName + " with service: " + baseServiceUrl);
		Log.d(TAG, "Syncing " + tableName + " with service: " + baseServiceUrl);
		// Page zero is the only page whose deletions are applied.
		int pageNum = 0;
		boolean moreResults = false;
		long start = 0L;
		long stop = 0L;

		// This writes the field itself, so getNumItems returns 200 afterwards rather than zero.
		if (numItems == 0) {
			numItems = DEFAULT_NUM_ITEMS;
		}
		do {
			// The URL is rebuilt from the base on every pass, so a base ending in "/6" with page 2
			// and 200 items becomes ".../6/2/200".
			final StringBuilder serviceUrl = new StringBuilder(baseServiceUrl);
			if (paged) {
				serviceUrl.append('/'); // /6/0/200
				serviceUrl.append(pageNum);
				serviceUrl.append('/');
				serviceUrl.append(numItems);
			}
			logger.log(Level.CONFIG, "url " + serviceUrl);

			start = System.currentTimeMillis();
			// For these two tables, user data is synced before every page request, not once per
			// sync.
			if (tableName.equalsIgnoreCase("ObjectiveMet") || tableName.equalsIgnoreCase("ChallengeStatus")) {

				this.syncUserData(tableName);
			}
			Log.d(TAG, "about to getHttpService");
			final HttpAmpService httpService = this.getHttpService(serviceUrl.toString(), tableName);

			Log.d(TAG, "have httpService: " + httpService.getClass().getCanonicalName());
			JsonReader reader = null;
			// On a connect timeout the trace is printed and reader stays null, so responseObj is
			// null, numResults stays 0 and the loop ends.
			try {
				reader = httpService.getReader();

				// Timing restarts once the reader is returned, so jsonProcessTime runs from that
				// point through parsing.
				start = System.currentTimeMillis();

			} catch (final ConnectTimeoutException e) {
				e.printStackTrace();
			}

			// This is also null for any table name getResponse does not list, which ends the sync
			// after one request.
			final AbstractResponseTO responseObj = reader == null ? null : this.getResponse(tableName, reader,
					serviceIdName);

			stop = System.currentTimeMillis();

			final double jsonProcessTime = (stop - start) / 1000.0;

			start = System.currentTimeMillis();

			boolean deletes;

			// Deleted ids arriving on later pages are ignored.
			if (pageNum == 0) {
				deletes = true;
			} else {
				deletes = false;
			}

			int numResults = 0;
			if (responseObj != null) {
				this.handleResponse(filesDir, responseObj, tableName, deletes);

				stop = System.currentTimeMillis();
				final double dbProcessTime = (stop - start) / 1000.0;
				Log.d(TAG, "----start duration -----");
				Log.d(TAG,
						"download content and json parse results:" + "\n    service url=" + serviceUrl + "\n    page="
								+ pageNum + "\n    download and parse duration=" + jsonProcessTime);

				Log.d(TAG, "database update results:" + "\n    db update duration=" + dbProcessTime);
				Log.d(TAG, "----end duration -----");

				// Only added or updated rows count, so a page that carries only deletions ends
				// paging.
				numResults = responseObj.getAddedOrUpdated().size();

			} else {
				Log.d(TAG, "response is null for table " + tableName);
			}

			// Paging stops only on a page with no results. For example, 450 rows at 200 per page
			// return 200, 200, 50 and then 0, so four requests are made. An unpaged service always
			// makes one pass.
			if (numResults == 0) {
				moreResults = false;
			} else if (paged) {
				moreResults = true;
				pageNum++;
			} else {
				moreResults = false;
			}

		} while (moreResults);

	}

	/**
	 * tableName does not affect the result here; the method is public and non-final, so a subclass
	 * may override it to return another HttpAmpService.
	 */
	public HttpAmpService getHttpService(final String serviceUrl, final String tableName) {
		HttpAmpService httpService = null;

		Log.d(TAG, "creating regular httpService");
		httpService = new HttpAmpService(serviceUrl);

		return httpService;
	}

	/**
	 * Table names are matched case-insensitively to one response class each; a table not listed,
	 * such as ObjectiveMet, yields null.
	 */
	public AbstractResponseTO getResponse(final String tableName, final JsonReader reader, final String serviceIdName) {
		AbstractResponseTO responseObj = null;
		if (tableName.equalsIgnoreCase("Item")) {
			responseObj = this.getGsonParser().fromJson(reader, ItemResponseTO.class);
		} else if (tableName.equalsIgnoreCase("ItemExtraProperties")) {

			responseObj = this.getGsonParser().fromJson(reader, ItemExtraPropertyResponseTO.class);
		} else if (tableName.equalsIgnoreCase("Event")) {
			responseObj = this.getGsonParser().fromJson(reader, EventResponseTO.class);
		} else if (tableName.equalsIgnoreCase("AppDomainSettings")) {
			responseObj = this.getGsonParser().fromJson(reader, AppDomainSettingsResponseTO.class);
		} else if (tableName.equalsIgnoreCase("Image")) {
			responseObj = this.getGsonParser().fromJson(reader, ImageResponseTO.class);
		} else if (tableName.equalsIgnoreCase("ItemKeywords")) {
			responseObj = this.getGsonParser().fromJson(reader, ItemKeywordResponseTO.class);

		} else if (tableName.equalsIgnoreCase("ItemLocation")) {
			responseObj = this.getGsonParser().fromJson(reader, ItemLocationResponseTO.class);

		} else if (tableName.equalsIgnoreCase("ItemSubItem")) {
			responseObj = this.getGsonParser().fromJson(reader, ItemRelationshipResponseTO.class);

		} else if (tableName.equalsIgnoreCase("Keywords")) {
			responseObj = this.getGsonParser().fromJson(reader, KeywordResponseTO.class);

		} else if (tableName.equalsIgnoreCase("Location")) {
			responseObj = this.getGsonParser().fromJson(reader, LocationResponseTO.class);
		} else if (tableName.equalsIgnoreCase("SurveyAnswer")) {
			responseObj = this.getGsonParser().fromJson(reader, SurveyAnswerResponseTO.class);
		} else if (tableName.equalsIgnoreCase("SurveyQuestion")) {
			responseObj = this.getGsonParser().fromJson(reader, SurveyQuestionResponseTO.class);

		} else if (tableName.equalsIgnoreCase("Sponsor")) {
			responseObj = this.getGsonParser().fromJson(reader, SponsorResponseTO.class);

		} else if (tableName.equalsIgnoreCase("SponsorOrder")) {
			responseObj = this.getGsonParser().fromJson(reader, SponsorOrderResponseTO.class);

		} else if (tableName.equalsIgnoreCase("StaticSponsor")) {
			responseObj = this.getGsonParser().fromJson(reader, StaticSponsorResponseTO.class);

		} else if (tableName.equalsIgnoreCase("Lookup")) {
			responseObj = this.getGsonParser().fromJson(reader, LookupResponseTO.class);

		}
		return responseObj;
	}

	/**
	 * <pre>
	 * start transaction.
	 * foreach added or updated records
	 *    insert or update the record, delete its file from cache if it is an Item
	 * if doDeletes, foreach delete records
	 *    delete the record, delete its file from cache if it is an Item
	 * end transaction.
	 * </pre>
	 * 
	 * @param responseObj
	 * @param tableName
	 */
	public void handleResponse(final String filesDir, final AbstractResponseTO responseObj, final String tableName,
			final boolean doDeletes) {
		logger.log(Level.CONFIG, "handleResponse");
		ObjectTO obj = null;
		// A null response fails before the lock is taken, so no transaction is left open.
		if (responseObj == null) {
			throw new RuntimeException("responseObj is null.");
		}
		final long startedAt = System.currentTimeMillis();

		final List<?> addedOrUpdatedList = responseObj.getAddedOrUpdated();

		// Item objects have extra logic: their cached files are purged.
		int pos = -1;
		boolean purgeFromFileCache = false;
		boolean isItemResponse = false;

		// Only Item responses purge cached files, for both updated and deleted ids.
		if (responseObj instanceof ItemResponseTO) {
			isItemResponse = true;
		}

		try {
			if (isItemResponse) {
				purgeFromFileCache = true;
			}
			// The lock is taken before the transaction begins, and the finally block ends the
			// transaction before unlocking, in reverse order. setTransactionSuccessful is reached
			// only if every insert, delete and purge completes without throwing.
			this.database.lock();

			this.database.beginTransaction();
			ContentValues values;
			Long response = null;

			responseObj.getRevisionName();

			pos = 0;

			while (pos < addedOrUpdatedList.size()) {
				obj = (ObjectTO)addedOrUpdatedList.get(pos);

				// The object is canonicalized before its ContentValues are built, so normalized
				// values are written. doExtraDbWork runs after the row is written, inside the same
				// transaction.
				obj.canonicalize();
				values = obj.asContentValues();
				response = this.database.insertOrUpdate(tableName, values);
				obj.doExtraDbWork();
				// The cached file is purged only when insertOrUpdate returns a non-zero result.
				if (response != 0L) {
					if (purgeFromFileCache) {
						this.purgeFromFileCache(filesDir, obj.getId());
					}
				}

				pos++;

				obj = null;
				values = null;
				response = null;
			}

			if (doDeletes) {
				final List<Integer> delList = responseObj.getDeleted();
				pos = 0;
				while (pos < delList.size()) {
					// Each deleted id is matched against the _id column and passed as a string
					// argument.
					final int id = delList.get(pos);

					this.database.delete(tableName, "_id=?", Integer.toString(id));

					// The cached file is purged whatever the delete call did, as long as this is
					// an Item response.
					if (purgeFromFileCache) {
						this.purgeFromFileCache(filesDir, id);
					}

					pos++;
				}

				Log.d(TAG, tableName + " completed " + addedOrUpdatedList.size() + " inserts/updates and "
						+ delList.size() + " deletes");
			} else {
				Log.d(TAG, tableName + " completed " + addedOrUpdatedList.size()
						+ " inserts/updates and NOT doing deletes");
			}

			this.database.setTransactionSuccessful();

		} finally {
			this.database.endTransaction();
			this.database.unlock();
		}

		final double timeSpent = (System.currentTimeMillis() - startedAt) / 1000.0;

	}

	// get the service to table mapping.
	public ServiceToTableMap getServiceToTableMap() {
		return this.serviceToTableMap;
	}

	// call versionsservice.svc/maxrevisions/app/{appdomain} with a connect timeout
	public List<TableRevision> getRevisionNumbersFromServer(final String host, final String appDomain)
			throws ConnectTimeoutException {
		// host is concatenated directly, so it must end in '/'. For example, a host ending in "/"
		// with app domain "x" gives ".../versionsservice.svc/maxrevisions/app/x".
		Log.d(TAG, "host name: " + host + " appDomain:" + appDomain);

		final List<TableRevision> revisions = new ArrayList<TableRevision>();
		final String url = host + "versionsservice.svc/maxrevisions/app/" + appDomain;
		Log.d(TAG, "url is " + url);
		final HttpAmpService serve = new HttpAmpService(url);
		// Unlike syncWebService, this does not catch ConnectTimeoutException; it propagates to the
		// caller.
		final JsonReader reader = serve.getReaderWithTimeout();
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// MaxRevisionTO objects rather than untyped maps.
		final Type maxRevise = new TypeToken<Collection<MaxRevisionTO>>() {
		}.getType();

		final Collection<MaxRevisionTO> maxRevisions = this.getGsonParser().fromJson(reader, maxRevise);

		String tableName = null;
		for (final MaxRevisionTO revision : maxRevisions) {
			System.out.println("revision key:" + revision.getKey());
			// Keys are lowercased before lookup, so the map's keys must be lowercase. Keys with no
			// mapping are skipped, and mapped table names are lowercased in the result.
			tableName = this.getServiceToTableMap().get().get(revision.getKey().toLowerCase());
			if (tableName == null) {
				continue;
			}
			tableName = tableName.toLowerCase();
			revisions.add(new TableRevision(tableName, revision.getValue()));
		}
		Log.d(TAG, "revisions has " + revisions.size() + " values");
		return revisions;
	}

	public Gson getGsonParser() {
		if (this.myGsonParser == null) {
			final GsonBuilder gb = new GsonBuilder();
			// UPPER_CAMEL_CASE maps a Java field such as itemId to the JSON name ItemId.
			gb.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			this.myGsonParser = gb.create();

		}
		return this.myGsonParser;
	}

	/**
	 * Called from the constructor and from reset; it is expected to prepare the database field.
	 */
	public abstract void setupDatabase();

	/**
	 * The returned number is substituted by String.format into the service string, so that string
	 * needs an int specifier. For example, "items/%d" with 6 gives "items/6".
	 */
	public abstract int getMaxRevNumber(final String serviceRevisionName, final String tableName);

	public abstract void handleOldEvents();

	/**
	 * Called before each page request when tableName is ObjectiveMet or ChallengeStatus, compared
	 * case-insensitively.
	 */
	public abstract void syncUserData(String tableName);

	/**
	 * delete the cached html file for this particular id, if it exists.
	 * 
	 * @param id
	 */
	private void purgeFromFileCache(final String filesDirectory, final long id) {

		final String idStr = Long.toString(id);
		boolean exists = false;

		// The cached file path is the id plus ".html" under the given directory; id 42 gives
		// "<dir>/42.html".
		File file = new File(filesDirectory + "/" + idStr + ".html");
		exists = file.exists();
		if (exists) {
			final boolean success = file.delete();
			if (success == false) {
				// Thrown inside handleResponse, this skips setTransactionSuccessful for the whole
				// page.
				throw new RuntimeException("failed to delete existing file in file cache. unable to continue.");
			}
		}

	}
}
