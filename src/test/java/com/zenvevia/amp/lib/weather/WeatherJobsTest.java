/*
 * Robolectric tests of the Weather screen, with a WeatherServer on port 8072 from
 * stubs/weather/data.json set as the JVM's HTTP proxy. URLs with outside weather hosts are
 * therefore answered by that server. A GPS fix makes the web view load a forecast URL built from
 * the fix, fetching that URL through the proxy checks the page content, and a stopped GNSS engine
 * brings back the general page. The severe weather screen runs its real service, polls alerts into
 * its text and raises a dialog, and its checkbox stops the service. Properties set here are
 * cleared in @After so that later tests connect directly.
 */
package com.zenvevia.amp.lib.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.MoreTabTest;

import weather.WeatherServer;

/** The weather sites are reached through the weather stand-in as the JVM's HTTP proxy. */
public class WeatherJobsTest extends MoreTabTest {

	private WeatherServer weather;

	@Before
	public void proxy() {
		weather = WeatherServer.start(8072, new File("stubs/weather/data.json"));
		// These properties apply to java.net connections in this JVM, including the openStream
		// call in the forecast test.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8072");
	}

	@After
	public void noProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Only the severe-weather test sets this property. It is cleared here so later tests do
		// not bind real services.
		System.clearProperty("robolectric.bindRealServices");
		weather.stop();
	}

	@Test
	public void theForecastPageIsTheOneForTheGpsFix() throws Exception {
		Activity forecast = openMoreItem("Weather");
		gpsFix(41.8789, -87.6359);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String url = shadowOf((WebView) forecast.findViewById(R.id.webview)).getLastLoadedUrl();
		// The coordinates of the fix appear unchanged in the query string: lat=41.8789 and
		// lon=-87.6359.
		assertEquals("http://forecast.weather.gov/MapClick.php?lat=41.8789&lon=-87.6359", url);
		// what the web view shows there
		try (InputStream in = new URL(url).openStream()) {
			// Robolectric's WebView records what was loaded without fetching it, so the page is
			// fetched here through the proxy instead.
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("Nearest station: Chicago, IL") && page.contains("Snow showers"));
		}
		// the GPS engine stopping brings back the general page
		shadowOf(Factory.getLocationManager().getLocationManager()).simulateGnssStatusStopped();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("http://www.weather.gov/", shadowOf((WebView) forecast.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void theSevereWeatherScreenPollsTheAlertsAndItsSwitchTurnsThemOff() {
		Activity forecast = openMoreItem("Weather");
		shadowOf(forecast).clickMenuItem(R.id.menu_alerts);
		Intent severeIntent = shadowOf(forecast).getNextStartedActivity();
		// The forecast screen is paused before the severe screen opens, in the order the two
		// screens would follow on a device.
		ReflectionHelpers.callInstanceMethod(forecast, "performPause");
		// the bind of the screen creates the service, as on a device
		System.setProperty("robolectric.bindRealServices", "true");
		Activity severe = open(severeIntent);
		TextView alerts = severe.findViewById(R.id.alerts_calc_main);
		CheckBox enabled = severe.findViewById(R.id.alerts_checkbox_enable);
		// Alerts start out enabled here, so the service runs without any tap.
		assertTrue(enabled.isChecked());

		gpsFix(41.8789, -87.6359);
		// Polling is asynchronous, so the wait lasts until the text includes the warning. Both
		// alerts then appear in it.
		idleUntil(() -> alerts.getText().toString().contains("WINTER STORM WARNING IN EFFECT"));
		assertTrue(alerts.getText().toString().contains("WIND ADVISORY IN EFFECT"));

		// the alert dialog of the base activity, with its way to this screen
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A weather alert is in effect: Winter Storm (Warning).", shadowOf(dialog).getMessage().toString());
		// The dialog's positive button leads to SevereWeatherActivity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(SevereWeatherActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Unchecking must stop WeatherAlertService and clear the static alerts flag.
		enabled.performClick();
		assertEquals(WeatherAlertService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(!SevereWeatherActivity.isAlertsEnabled());
	}
}
