package com.zenvevia.amp.lib.ff;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.AmpLocationManager;

/** The route of the issue-9 screens: program start, the "More" tab, a click on the item's row. */
public abstract class MoreTabTest extends HostTest {

	protected MainActivity main;

	/** A device starts with no location state: forget the static location manager and listeners of the last test. */
	@Before
	public void freshLocationState() {
		ReflectionHelpers.setStaticField(AmpLocationManager.class, "locationManager", null);
		ReflectionHelpers.setStaticField(AmpLocationManager.class, "locationDelegates", null);
	}

	/** The program's start; an installer grants a targetSdk-10 app its manifest permissions. */
	protected MainActivity startMain() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_PHONE_STATE);
		return main = startApp(R.id.choiceBtn1);
	}

	/** Clicks a row of the "More" tab and returns the intent the app starts for it. */
	protected Intent clickMoreRow(String rowName) {
		ListView list = ((ListActivity) openTab(main, "50_Menu")).getListView();
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (((TextView) rows.getView(i, null, list).findViewById(R.id.name)).getText().toString().equals(rowName)) {
				list.performItemClick(null, i, rows.getItemId(i));
				return nextStarted();
			}
		throw new AssertionError("no row " + rowName);
	}

	protected Activity openMoreItem(String rowName) {
		startMain();
		return open(clickMoreRow(rowName));
	}

	/** The next intent the app started the given service with (other started services are passed over). */
	protected static Intent nextStartedService(Class<?> service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		do {
			idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
			started = shadowOf(app).getNextStartedService();
		} while (!new ComponentName(app, service).equals(started.getComponent()));
		return started;
	}

	/** A GPS fix, as the device's location provider reports it to the app's location manager. */
	protected static void gpsFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(Factory.getLocationManager().getLocationManager()).simulateLocation(fix);
	}
}
