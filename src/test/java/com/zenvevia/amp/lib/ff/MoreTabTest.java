package com.zenvevia.amp.lib.ff;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;

/** The route of the screens opened from the More tab: program start, the "More" tab, a click on the item's row. */
public abstract class MoreTabTest extends HostTest {

	protected MainActivity main;

	/** The program's start; an installer grants a targetSdk-10 app its manifest permissions. */
	protected MainActivity startMain() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_PHONE_STATE);
		return main = startApp(R.id.choiceBtn1);
	}

	protected Activity openMoreItem(String rowName) {
		startMain();
		return open(clickRow(openTab(main, "50_Menu"), rowName));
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
