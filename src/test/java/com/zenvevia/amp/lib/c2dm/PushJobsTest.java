package com.zenvevia.amp.lib.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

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

		Notification shown = notifyWeatherItem();
		assertEquals("Storm coming: check the weather", shown.tickerText.toString());

		// the app is running, its main screen on top
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		top.baseActivity = top.topActivity;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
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
		Intent tapped = shadowOf(notifyWeatherItem().contentIntent).getSavedIntent();
		ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
		own.baseActivity = own.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), NotificationActivity.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(own));
		open(tapped);
		open(nextStarted());
		Activity chooser = open(nextStarted());
		chooser.findViewById(R.id.choiceBtn1).performClick();
		open(nextStarted());
		open(nextStarted());
		assertOpensWeatherItem(nextStarted());
	}

	private static Notification notifyWeatherItem() {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload",
				"{\"aps\":{\"alert\":\"Storm coming: check the weather\"},\"c\":{\"Path\":\"/1/50/910/\"}}"));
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
