package com.zenvevia.amp;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;

import contentserver.ContentServer;

/**
 * Robolectric makes a new Application for every test in one process; a device never does.
 * So after each test the host forgets what the last run left in static fields: ACRA's init,
 * the Factory's databases and services, the chosen app domain, the location manager's system
 * service and listeners, the Twitter helper. Tests that sync start the content stand-in on the
 * port that host_name names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	protected ContentServer server;

	protected void startServer() {
		server = ContentServer.start(8066, new File("stubs/contentserver/data.json"));
	}

	/**
	 * The program's start: the launcher shows the domain chooser, the chosen button starts the
	 * load of that domain, and the sync ends in the main screen, which is returned built.
	 */
	protected com.zenvevia.amp.lib.MainActivity startApp(int choiceButton) {
		if (server == null)
			startServer();
		com.zenvevia.amp.lib.LoadingActivity launcher = Robolectric.buildActivity(com.zenvevia.amp.lib.LoadingActivity.class).setup().get();
		Activity chooser = Robolectric.buildActivity(com.zenvevia.amp.lib.StartMenuActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		chooser.findViewById(choiceButton).performClick();
		Intent load = shadowOf(chooser).getNextStartedActivity();
		Robolectric.buildActivity(com.zenvevia.amp.lib.LoadingActivity.class, load).setup();
		return Robolectric.buildActivity(com.zenvevia.amp.lib.MainActivity.class, nextStarted()).setup().get();
	}

	/** The screen of one of the main screen's tabs, as the tab host would start it. */
	protected static Activity openTab(com.zenvevia.amp.lib.MainActivity main, String tag) {
		return open(((org.robolectric.shadows.ShadowTabHost.ShadowTabSpec) org.robolectric.shadow.api.Shadow.extract(shadowOf(main.getTabHost()).getSpecByTag(tag))).getContentAsIntent());
	}

	/** Builds and shows the activity that an intent of the app names. */
	protected static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that the app starts, from any thread, and takes it. */
	protected static Intent nextStarted() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		idleUntil(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	/**
	 * Runs the main looper until the condition holds; background work goes on meanwhile. The app's
	 * clock moves with real time, so its timeouts can't fire before a real request could answer.
	 * The wait allows for a machine that other work keeps busy: there a step may take minutes.
	 */
	protected static void idleUntil(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			SystemClock.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device's GPS fix: known as the last one and sent to the listeners. */
	protected static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		shadowOf(locationManager()).simulateLocation(l);
		idleUntil(() -> true);
		return l;
	}

	/** The list of a list screen, once its adapter is set. */
	protected static ListView list(Activity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter() != null);
		return list;
	}

	protected static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The names the list's rows show ("" for a row without one). */
	protected static List<String> names(ListView list) {
		idleUntil(() -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) row(list, i).findViewById(R.id.name);
			names.add(name == null ? "" : name.getText().toString());
		}
		return names;
	}

	/** Taps the row, as the user would. */
	protected static void tapRow(AdapterView<?> list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idleUntil(() -> true);
	}

	protected static void tapRow(ListView list, String name) {
		int position = names(list).indexOf(name);
		if (position < 0)
			throw new AssertionError("no row " + name + " in " + names(list));
		tapRow(list, position);
	}

	/** Taps a row of a list screen and returns the intent the app starts for it. */
	protected static Intent clickRow(Activity listScreen, int position) {
		tapRow(list(listScreen), position);
		return nextStarted();
	}

	protected static Intent clickRow(Activity listScreen, String name) {
		tapRow(list(listScreen), name);
		return nextStarted();
	}

	/** Chooses the entry of the screen's options menu with this title. */
	protected static void chooseOption(Activity screen, String title) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				screen.onOptionsItemSelected(menu.getItem(i));
				idleUntil(() -> true);
				return;
			}
		throw new AssertionError("no option " + title);
	}

	/**
	 * Fails when a shown text under root has too little contrast (below 3:1) with what is drawn
	 * behind it: the first mostly opaque background of the view or its parents, up to the window's.
	 * Backgrounds are drawn, so the test needs native graphics.
	 */
	protected static void assertReadable(View root) {
		for (TextView text : texts(root)) {
			int front = text.getCurrentTextColor(), back = behind(text);
			double a = luminance(front) + 0.05, b = luminance(back) + 0.05;
			if (Math.max(a, b) / Math.min(a, b) < 3)
				throw new AssertionError(String.format("\"%s\" in #%06X on #%06X", text.getText(), front & 0xFFFFFF, back & 0xFFFFFF));
		}
	}

	private static List<TextView> texts(View view) {
		List<TextView> texts = new ArrayList<TextView>();
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			texts.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	private static int behind(View view) {
		for (Object v = view; v instanceof View; v = ((View) v).getParent())
			if (((View) v).getBackground() != null) {
				Bitmap pixel = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
				Drawable background = ((View) v).getBackground();
				background.setBounds(0, 0, 9, 9);
				background.draw(new Canvas(pixel));
				if (Color.alpha(pixel.getPixel(4, 4)) > 128)
					return pixel.getPixel(4, 4);
			}
		return Color.BLACK;
	}

	private static double luminance(int color) {
		double sum = 0, weights[] = { 0.2126, 0.7152, 0.0722 };
		int channels[] = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; i++) {
			double c = channels[i] / 255.0;
			sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return sum;
	}

	/**
	 * Runs the main looper until the app's serial task queue (AsyncTask's default executor) is
	 * empty and the results that its tasks posted have been handled: the app's background work
	 * has ended. A task left running at a test's end would hold up the next test's load.
	 */
	protected static void awaitBackgroundWork() {
		idleUntil(() -> {
			if (!serialQueueEmpty())
				return false;
			// A task posts its result before it leaves the queue; handling it may queue another.
			shadowOf(Looper.getMainLooper()).idle();
			return serialQueueEmpty();
		});
	}

	private static boolean serialQueueEmpty() {
		Executor serial = AsyncTask.SERIAL_EXECUTOR;
		synchronized (serial) {
			try {
				Field active = serial.getClass().getDeclaredField("mActive"), tasks = serial.getClass().getDeclaredField("mTasks");
				active.setAccessible(true);
				tasks.setAccessible(true);
				return active.get(serial) == null && ((Collection<?>) tasks.get(serial)).isEmpty();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The test ends once the background work that it started has ended; then the host is reset. */
	@After
	public void resetHost() throws Exception {
		try {
			awaitBackgroundWork();
		} finally {
			reset();
		}
	}

	private void reset() throws Exception {
		if (server != null)
			server.stop();
		set(org.acra.ACRA.class, "mApplication", null);
		for (String name : new String[] { "contentSyncer", "facebook", "locManager", "navManager",
				"connectionModeService", "userDatabase", "database" })
			set(com.zenvevia.amp.lib.Factory.class, name, null);
		set(com.zenvevia.amp.lib.Factory.class, "myMainDatabaseReady", new CountDownLatch(1));
		set(com.zenvevia.amp.lib.Factory.class, "myUserDatabaseReady", new CountDownLatch(1));
		set(com.zenvevia.amp.lib.AppDomain.class, "mAppDomainID", null);
		set(com.zenvevia.amp.lib.persistance.DatabaseServiceImpl.class, "lastDomainStarted", null);
		set(com.zenvevia.amp.lib.locations.AmpLocationManager.class, "locationManager", null);
		set(com.zenvevia.amp.lib.locations.AmpLocationManager.class, "locationDelegates", null);
		set(com.zenvevia.amp.lib.sn.twitter.TwitterHelper.class, "ref", null);
	}

	private static void set(Class<?> type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}
}
