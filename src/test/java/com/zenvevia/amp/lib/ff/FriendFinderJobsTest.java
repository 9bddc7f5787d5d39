package com.zenvevia.amp.lib.ff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvevia.amp.lib.R;

public class FriendFinderJobsTest extends MoreTabTest {

	/**
	 * Session endpoints for app 124; callers append paths such as "start?name=Bob" or a pin
	 * followed by "/currentlocation".
	 */
	private static final String SESSIONS = "http://127.0.0.1:8066/friendfinder.svc/app/124/session/";

	/** What any phone gets from the friend-finder service. */
	private static JsonObject call(String path) throws Exception {
		// Reads the response as UTF-8 and parses it as one JSON object; try-with-resources closes
		// the stream even when parsing throws.
		try (InputStreamReader in = new InputStreamReader(new URL(SESSIONS + path).openStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent getPin(Activity ff, String name) {
		((EditText) ff.findViewById(R.id.your_name_field)).setText(name);
		ff.findViewById(R.id.pin_button).performClick();
		// nextStartedService passes over intents for other services and waits for this one's.
		return nextStartedService(FriendFinderService.class);
	}

	@Test
	public void getAPinFollowAFriendAndReleaseThePin() throws Exception {
		Activity ff = openMoreItem("Friend Finder");
		assertEquals(View.VISIBLE, ff.findViewById(R.id.your_pin_layout).getVisibility());

		Intent sharing = getPin(ff, "Ann Lee");
		int pin = Integer.parseInt(text(ff, R.id.your_pin));
		assertEquals(pin, sharing.getIntExtra("sessionId", 0));
		// The service holds the name without its space: "Ann Lee" comes back as "AnnLee".
		assertEquals("AnnLee", call(pin + "/currentlocation").get("Name").getAsString());

		// Starts Bob's session straight on the service, as another phone would; its Data field is
		// Bob's pin.
		int bobsPin = call("start?name=Bob").get("Data").getAsInt();
		((EditText) ff.findViewById(R.id.friends_pin_field)).setText(String.valueOf(bobsPin));
		ff.findViewById(R.id.follow_button).performClick();
		ListView friends = ((ListActivity) ff).getListView();
		assertEquals(1, friends.getAdapter().getCount());
		assertEquals("Bob", ((TextView) friends.getAdapter().getView(0, null, friends).findViewById(R.id.friend_name)).getText().toString());

		// A second press of the pin button releases the pin: the field empties, the service is
		// stopped and the old session reports SessionTimedOut.
		ff.findViewById(R.id.pin_button).performClick();
		assertEquals("", text(ff, R.id.your_pin));
		assertEquals(FriendFinderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(call(pin + "/currentlocation").get("SessionTimedOut").getAsBoolean());

		// the followed list is kept: the screen opened again shows Bob
		ListView again = ((ListActivity) open(ff.getIntent())).getListView();
		assertEquals(1, again.getAdapter().getCount());
	}

	@Test
	public void theStartedServiceSharesTheLocationInTheBackground() throws Exception {
		Activity ff = openMoreItem("Friend Finder");
		Intent sharing = getPin(ff, "Ann");
		int pin = sharing.getIntExtra("sessionId", 0);
		// The recorded start intent is run through a service controller so the service's own work
		// happens in the test.
		Robolectric.buildService(FriendFinderService.class, sharing).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The running service posts exactly one notification.
		assertEquals(1, shadowOf(nm).size());

		gpsFix(41.8789, -87.6359);
		// The lambda cannot throw checked exceptions, so a failed call becomes an AssertionError.
		idleUntil(() -> {
			try {
				return call(pin + "/currentlocation").get("Latitude").getAsDouble() == 41.8789;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The longitude is compared with a tolerance of 1e-9.
		assertEquals(-87.6359, call(pin + "/currentlocation").get("Longitude").getAsDouble(), 1e-9);
	}
}
