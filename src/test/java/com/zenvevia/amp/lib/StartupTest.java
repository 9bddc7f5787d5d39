/*
 * Exercises the app's start through its launcher under Robolectric: the sync into the main
 * database, the domain chooser, the stale-data and no-network prompts, the main screen's tabs, the
 * EULA, image prefetch and the crash and analytics start. The private helpers read single values
 * from Factory's main database, plant rows before a launch, and count domain 124's items in the
 * stub content server's data file, so the item-count checks follow that file rather than a fixed
 * number. Relaunch tests clear ShadowAlertDialog's record between launches so each one finds only
 * its own alert.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;

import com.zenvevia.amp.HostTest;

public class StartupTest extends HostTest {

	/**
	 * Milliseconds in a day; the 24L makes the whole product long, so multiples such as 1000 * DAY
	 * (86,400,000,000) do not overflow int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Returns the first column of the first row as a string, or null when the query yields no
	 * rows; a COUNT(*) query always yields a row, so it gives "0", not null.
	 */
	private static String one(String sql, String... args) {
		Cursor c = Factory.getMainDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			// Closing in finally releases the cursor even when getString throws.
			c.close();
		}
	}

	/**
	 * Takes alternating column names and values, so the array length must be even; each value is
	 * stored through String.valueOf, so 999 goes in as "999".
	 */
	private static void insert(String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		Factory.getMainDatabase().insert(table, values);
	}

	private static int serverItems() {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		try (java.io.Reader data = new java.io.FileReader("stubs/contentserver/data.json")) {
			return com.google.gson.JsonParser.parseReader(data).getAsJsonObject().getAsJsonObject("domains")
					.getAsJsonObject("124").getAsJsonArray("items").size();
		} catch (java.io.IOException e) {
			// Turns a read failure into a test failure without a throws clause on each caller.
			throw new AssertionError(e);
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void syncFetchesOutOfDateTablesTheEventWindowAndDropsDeletedAndOldRows() {
		// Rows planted before launch that the sync must remove: item 999, an event dated 1000 days
		// back in the /Date(millis-0600)/ form, and a keywords revision of 1.
		insert("Item", "_id", 999, "Name", "Closed diner", "ItemType", "Page", "Revision", 0);
		insert("Event", "_id", 500, "ItemId", 801, "StartTimeWithOffsetDateTime",
				"/Date(" + (System.currentTimeMillis() - 1000 * DAY) + "-0600)/", "Revision", 1);
		insert("MaxRevisionNumbers", "TableName", "keywords", "MaxRevision", 1);

		startApp(R.id.choiceBtn1);

		// The count matching the server's list means the planted item is not kept alongside the
		// fetched ones.
		assertEquals(String.valueOf(serverItems()), one("SELECT COUNT(*) FROM Item"));
		assertNull(one("SELECT _id FROM Item WHERE _id = 999"));
		assertNull(one("SELECT _id FROM Event WHERE _id = 500"));
		// Of the server's events, 6 must be stored and 12 must not.
		assertNotNull(one("SELECT _id FROM Event WHERE _id = 6"));
		assertNull(one("SELECT _id FROM Event WHERE _id = 12"));
		assertEquals("0", one("SELECT COUNT(*) FROM Keywords"));
		assertEquals("4", one("SELECT MaxRevision FROM MaxRevisionNumbers WHERE TableName = 'item'"));
	}

	@Test
	public void domainChooserLoadsTheChosenDomain() {
		// The second chooser button picks domain 125, which has its own database name and its own
		// tab tags.
		MainActivity main = startApp(R.id.choiceBtn2);

		assertEquals("125", AppDomain.getAppDomainID());
		assertEquals("route66_loop", Factory.getMainDatabase().getDatabaseName());
		assertNotNull(shadowOf(main.getTabHost()).getSpecByTag("1020_Schedule"));
	}

	@Test
	public void staleDataPromptOffersLocalModeWithoutDownloading() {
		// LastLaunch is put 8 days back; commit writes synchronously, so the launcher reads the
		// new value.
		app().getSharedPreferences("LaunchPrefs", Context.MODE_PRIVATE).edit()
				.putLong("LastLaunch", System.currentTimeMillis() - 8 * DAY).commit();
		startServer();
		// The launch is driven step by step instead of through startApp so the prompt can be
		// answered before any download.
		LoadingActivity launcher = org.robolectric.Robolectric.buildActivity(LoadingActivity.class).setup().get();
		android.app.Activity chooser = open(shadowOf(launcher).getNextStartedActivity());
		chooser.findViewById(R.id.choiceBtn1).performClick();
		open(shadowOf(chooser).getNextStartedActivity());

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.time_since_last_launch_title), shadowOf(prompt).getTitle());
		// The negative button keeps local mode: the main screen starts while the Item table stays
		// at 0 rows.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("0", one("SELECT COUNT(*) FROM Item"));
	}

	@Test
	public void withoutTheServerOrTheNetworkTheAppOpensOnWhatItHasAndSaysSo() {
		// A full start first fills the database; stopping the server and clearing the field then
		// forces the fallback modes.
		startApp(R.id.choiceBtn1);
		server.stop();
		server = null;

		relaunchExpecting(R.string.local_mode);
		// With no active network the relaunch must report offline mode instead of local mode.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		relaunchExpecting(R.string.offline_mode);
	}

	private void relaunchExpecting(int modeTitle) {
		// The is_sub_loading extra opens the loader as a relaunch rather than a first start.
		LoadingActivity loading = (LoadingActivity) open(new Intent(app(), LoadingActivity.class).putExtra("is_sub_loading", true));
		idleUntil(() -> modeAlert(modeTitle) != null);
		AlertDialog alert = modeAlert(modeTitle);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The relaunch must open on the rows the first start synced, so the count still equals the
		// server's.
		assertEquals(String.valueOf(serverItems()), one("SELECT COUNT(*) FROM Item"));
		// Clears the recorded dialogs so the next relaunch does not find this alert.
		ShadowAlertDialog.reset();
	}

	/** The showing alert whose title names that mode; another screen's alert may have come after it. */
	private static AlertDialog modeAlert(int modeTitle) {
		// Returns the first shown, still-showing alert whose title contains the mode's text, or
		// null; idleUntil polls it until one appears.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).contains(app().getString(modeTitle)))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void mainScreenHasOneTabPerRootChildAndTheSponsorBar() {
		MainActivity main = startApp(R.id.choiceBtn1);

		// One tab per tag, five in all, and the first, 10_Page, is selected.
		for (String tag : new String[] { "10_Page", "20_Menu", "30_Menu", "40_Schedule", "50_Menu" })
			assertNotNull(tag, shadowOf(main.getTabHost()).getSpecByTag(tag));
		assertEquals("10_Page", main.getTabHost().getCurrentTabTag());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sponsor_bar).getVisibility());
	}

	@Test
	public void eulaIsAcceptedOnce() {
		startApp(R.id.choiceBtn1);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.eula_title), shadowOf(eula).getTitle());
		// The EULA cannot be dismissed by cancelling, only by a button.
		assertFalse(shadowOf(eula).isCancelable());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !eula.isShowing());
		ShadowAlertDialog.reset();

		// A second main screen built after acceptance must show no alert, so acceptance is
		// remembered.
		org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void imagesArePrefetchedIntoTheFilesDirectory() {
		startApp(R.id.choiceBtn1);
		// Waits until every Image row is marked as stored in filesDir, then checks that image 1's
		// file there is not empty.
		idleUntil(() -> "0".equals(one("SELECT COUNT(*) FROM Image WHERE Location != 'filesDir'")));

		String name = one("SELECT Url FROM Image WHERE _id = 1");
		assertTrue(new File(app().getFilesDir(), name).length() > 0);
	}

	@Test
	public void crashReportsAndAnalyticsStartWithTheApp() {
		// Clearing the log keeps only this start's Flurry lines.
		ShadowLog.clear();
		startApp(R.id.choiceBtn1);

		assertNotNull(org.acra.ACRA.getErrorReporter());
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.startsWith("session start (LoadingActivity)")));
	}
}
