/*
 * Robolectric tests of what page screens do with their buttons, links and options: e-mail sharing,
 * tour audio, the map, the EULA link and My Schedule. Each test starts the app with startApp,
 * moves on with the tab and list-row helpers, and checks the Intents the page starts, taken in
 * order from nextStarted. The shown and shownAny methods read back the HTML a screen's webview was
 * given, through Robolectric's shadow of that view.
 */
package com.zenvevia.amp.lib.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.schedule.EventManager;
import com.zenvevia.amp.lib.video.VideoViewActivity;

public class PageJobsTest extends HostTest {

	/**
	 * Reads only the loadDataWithBaseURL record; the screen must have loaded that way, since the
	 * shadow's record is null otherwise and reading .data then throws.
	 */
	public static String shown(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	/** The HTML a screen's webview was last given, by either load call. */
	public static String shownAny(Activity screen) {
		org.robolectric.shadows.ShadowWebView view = shadowOf((WebView) screen.findViewById(R.id.webview));
		// Falls back to the plain loadData record only when loadDataWithBaseURL was never called
		// on this view.
		return view.getLastLoadDataWithBaseURL() != null ? view.getLastLoadDataWithBaseURL().data : view.getLastLoadData().data;
	}

	@Test
	public void welcomePageShowsItsContentWithOfflineImagesAndSharesByEmail() {
		Activity page = openTab(startApp(R.id.choiceBtn1), "10_Page");
		String html = shown(page);
		assertTrue(html.contains("start your trip at the Begin sign"));
		String image = html.replaceFirst("(?s).*<img src=\"file://([^\"]+)\".*", "$1");
		// The image file is expected to fill in asynchronously, so the test polls for a non-empty
		// file rather than checking once.
		idleUntil(() -> new File(image).length() > 0);
		page.findViewById(R.id.email_button).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListView options = choice.getListView();
		// Index 2 of the share choices is expected to read Email; the click below relies on the
		// same index.
		assertEquals("Email", options.getAdapter().getItem(2));
		shadowOf(choice).clickOnItem(2);
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Welcome", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** A page's e-mail button, tour audio button and map option each act on that page's own item. */
	@Test
	public void pageButtonsMailPlayAndShowTheMap() {
		Activity gallery = open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), 0));
		Activity page = open(clickRow(gallery, 2));
		// The gallery item at row 2 has no video, so its video button is expected to be hidden.
		assertEquals(View.GONE, page.findViewById(R.id.video_button).getVisibility());
		page.findViewById(R.id.email_button).performClick();
		Intent mail = nextStarted();
		assertEquals("Lou Mitchell's History", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("donut holes"));
		page.findViewById(R.id.audio_button).performClick();
		Intent audio = nextStarted();
		// Tour audio goes to the app's own VideoViewActivity, with the mp3 URL in the VideoUrl
		// extra.
		assertEquals(VideoViewActivity.class.getName(), audio.getComponent().getClassName());
		assertTrue(audio.getStringExtra("VideoUrl").endsWith("files/roadtrip.mp3"));
		chooseOption(page, "Map");
		Intent map = nextStarted();
		// LandmarkId defaults to 0 here, so 401 can only come from the page's own item.
		assertEquals(401, map.getIntExtra("LandmarkId", 0));
	}

	/** The EULA dialog's link opens the full licence text as a page. */
	@Test
	public void eulaLinkOpensTheFullLicence() {
		MainActivity main = startApp(R.id.choiceBtn1);
		WebView intro = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.webview);
		// A true result means the dialog's webview does not load "eula" itself; the Intent started
		// instead is then opened as a screen.
		assertTrue(shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "eula"));
		Activity eula = open(nextStarted());
		assertTrue(shown(eula).contains("End User License Agreement"));
	}

	/** An event found by the search invites by e-mail and goes in and out of My Schedule. */
	@Test
	public void eventPageInvitesByEmailAndTogglesMySchedule() {
		Activity form = open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), 11));
		((EditText) form.findViewById(R.id.search_text)).setText("parade");
		form.findViewById(R.id.searchme).performClick();
		// clickRow yields the first search result's Intent, so the event id is read from it before
		// the page is opened.
		Intent event = clickRow(open(nextStarted()), 0);
		int eventId = event.getIntExtra("EventId", 0);
		Activity page = open(event);
		assertTrue(shown(page).contains("href=\"invite:\""));
		WebView view = (WebView) page.findViewById(R.id.webview);
		// The invite link is tried only once the shadow records a clearView call on this webview,
		// which idleUntil polls for.
		idleUntil(() -> shadowOf(view).wasClearViewCalled());
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "invite:"));
		// The started Intent carries the mail Intent in EXTRA_INTENT, the shape a chooser has, so
		// the subject and body are read from the inner one.
		Intent invite = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Motor Parade", invite.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(invite.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Parade past the Gemini Giant"));
		chooseOption(page, "Add to My Schedule");
		// Each check builds a new EventManager on the page's context, so the answer comes from
		// stored state. The option label flips from Add to Remove once the event is in the
		// schedule.
		assertTrue(new EventManager(page).getMySchedule(eventId));
		chooseOption(page, "Remove from My Schedule");
		assertFalse(new EventManager(page).getMySchedule(eventId));
	}
}
