package com.zenvevia.amp.lib.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.MoreTabTest;
import com.zenvevia.amp.lib.weather.WeatherActivity;

public class PushJobsTest extends MoreTabTest {

	/** A C2DM intent as the device delivers it: broadcast to the app's receiver, which hands it to the push service. */
	private static void deliver(Intent c2dm) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(c2dm.addCategory(app.getPackageName()));
		Robolectric.buildService(C2DMReceiver.class, nextStartedService(C2DMReceiver.class)).create().startCommand(0, 1);
	}

	@Test
	public void theRegistrationIsPostedAndAMessageOpensItsItem() {
		startMain();
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-device-1"));
		idleUntil(() -> server.device("APA91-device-1") != null);
		assertEquals("124", server.device("APA91-device-1").get("AppDomainId").getAsString());
		assertEquals("AndroidDevice", server.device("APA91-device-1").get("DeviceType").getAsString());

		Notification shown = notifyItem("/1/50/910/");
		assertEquals("Storm coming: check the weather", shown.tickerText.toString());

		// the app is running, its main screen on top
		onlyTask(MainActivity.class);
		open(shadowOf(shown.contentIntent).getSavedIntent());
		open(nextStarted());
		assertOpensWeatherItem(nextStarted());
	}

	/**
	 * Tapped while the app is closed, the message loads the app, through the domain chooser, and ends on its item. The
	 * only task is then the one the message's own screen runs in.
	 */
	@Test
	public void aMessageTappedOnAColdStartOpensItsItemAfterTheLoad() {
		startMain();
		Intent tapped = shadowOf(notifyItem("/1/50/910/").contentIntent).getSavedIntent();
		onlyTask(NotificationActivity.class);
		open(tapped);
		open(nextStarted());
		Activity chooser = open(nextStarted());
		chooser.findViewById(R.id.choiceBtn1).performClick();
		open(nextStarted());
		open(nextStarted());
		assertOpensWeatherItem(nextStarted());
	}

	/** A message naming a tab opens the main screen on it once: a tab chosen later stays after a pause and resume. */
	@Test
	public void aTabChosenAfterAMessageOpenedAnotherTabStaysOnResume() {
		startMain();
		Intent tapped = shadowOf(notifyItem("/1/30/").contentIntent).getSavedIntent();
		onlyTask(MainActivity.class);
		open(tapped);
		ActivityController<MainActivity> pushed = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
		TabHost tabs = pushed.get().getTabHost();
		assertEquals("30_Menu", tabs.getCurrentTabTag());
		tabs.setCurrentTabByTag("20_Menu");
		pushed.pause().resume();
		assertEquals("20_Menu", tabs.getCurrentTabTag());
	}

	/** The device's only running task: one screen, both its base and its top. */
	private static void onlyTask(Class<? extends Activity> screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), screen);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	private static Notification notifyItem(String path) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload",
				"{\"aps\":{\"alert\":\"Storm coming: check the weather\"},\"c\":{\"Path\":\"" + path + "\"}}"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil(() -> shadowOf(nm).getNotification(1) != null);
		return shadowOf(nm).getNotification(1);
	}

	private static void assertOpensWeatherItem(Intent item) {
		assertEquals(WeatherActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(910, item.getIntExtra("Id", 0));
		assertNotNull(item.getStringExtra("Name"));
	}
}
