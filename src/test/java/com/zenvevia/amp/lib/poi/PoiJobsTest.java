/*
 * Covers the attractions list and the site pages under Robolectric. PoiMenuActivity changes its
 * list with its radio buttons: the default selection, the middle button for all sites, and the
 * right button for nearby sites, which reads the last known GPS fix from the LocationManager that
 * Factory returns, so the fix is set before that button is checked. A search reaches the same
 * activity as a new ACTION_SEARCH intent, with the menu's id in APP_DATA. Site pages are checked
 * through the HTML their WebView was last given.
 */
package com.zenvevia.amp.lib.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.video.VideoViewActivity;

public class PoiJobsTest extends HostTest {

	private Intent attractions() {
		return clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), "Attractions");
	}

	@Test
	public void attractionsShowNpsSitesAllSitesNearbySitesAndSearchResults() {
		// Built with an ActivityController so that newIntent can later deliver the search to this
		// same instance.
		ActivityController<PoiMenuActivity> control = Robolectric.buildActivity(PoiMenuActivity.class, attractions()).setup();
		PoiMenuActivity poi = control.get();
		assertEquals(Arrays.asList("Route 66 Corridor"), names(list(poi)));
		((RadioButton) poi.findViewById(R.id.middleButton)).setChecked(true);
		assertEquals(Arrays.asList("Gemini Giant Drive-In", "Route 66 Corridor"), names(list(poi)));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.8790);
		here.setLongitude(-87.6250);
		// The fix is placed on the shadow of Factory's LocationManager, the one the nearby list
		// reads.
		shadowOf(Factory.getLocationManager().getLocationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		((RadioButton) poi.findViewById(R.id.rightButton)).setChecked(true);
		// With a fix the nearby list starts with a row whose name is empty; the next test shows
		// that tapping it starts nothing.
		assertEquals(Arrays.asList("", "Route 66 Corridor"), names(list(poi)));

		poi.findViewById(R.id.searchButton).performClick();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "giant");
		Bundle appData = new Bundle();
		// The search carries the menu's own Id in APP_DATA, taken from the intent that opened the
		// activity.
		appData.putInt("Id", poi.getIntent().getIntExtra("Id", 0));
		control.newIntent(search.putExtra(SearchManager.APP_DATA, appData));
		// The search results change the title to "Sites", hide the toolbar and keep only the
		// matching site.
		assertEquals("Sites", poi.getTitle());
		assertEquals(View.GONE, poi.findViewById(R.id.poi_toolbar).getVisibility());
		assertEquals(Arrays.asList("Gemini Giant Drive-In"), names(list(poi)));
		// The site row opens item 701, the same id that TourManager holds later.
		assertEquals(701, clickRow(poi, "Gemini Giant Drive-In").getIntExtra("Id", 0));
	}

	@Test
	public void theNearbyListsInstructionsRowOpensNothing() {
		Activity poi = open(attractions());
		list(poi);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.8790);
		here.setLongitude(-87.6250);
		shadowOf(Factory.getLocationManager().getLocationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		((RadioButton) poi.findViewById(R.id.rightButton)).setChecked(true);
		tapRow(list(poi), 0);
		// getNextStartedActivity returns null here: no activity was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aSitePageShowsItsOverviewVisitsItsWebsiteAndJoinsMyTour() {
		Activity poi = open(attractions());
		list(poi);
		((RadioButton) poi.findViewById(R.id.middleButton)).setChecked(true);
		Activity site = open(clickRow(poi, "Gemini Giant Drive-In"));
		assertTrue(site instanceof StandardPoiActivity);
		assertTrue(content(site).contains("28-foot spaceman"));
		site.findViewById(R.id.video_button).performClick();
		// The video button passes the clip's address in the "VideoUrl" extra.
		assertEquals("http://127.0.0.1:8066/files/roadtrip.mp3", nextStarted().getStringExtra("VideoUrl"));

		site.findViewById(R.id.visit_button).performClick();
		Intent visit = nextStarted();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals("http://127.0.0.1:8066/files/about.html", visit.getDataString());

		site.findViewById(R.id.addButton).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The add button shows a list dialog; its first item adds the site, and this is confirmed
		// by the toast and by TourManager.
		assertEquals("Add Site To My Tour", choice.getListView().getAdapter().getItem(0));
		shadowOf(choice).clickOnItem(0);
		assertEquals("This site is now in your tour.", ShadowToast.getTextOfLatestToast());
		assertTrue(TourManager.isInTour(701));
	}

	@Test
	public void anNpsSiteShowsItsOverviewAndPlaysItsAlbum() {
		Activity poi = open(attractions());
		Activity group = open(clickRow(poi, "Route 66 Corridor"));
		assertTrue(group instanceof PoiGroup);
		assertTrue(content(group).contains("Corridor Preservation Program"));
		group.findViewById(R.id.audio_button).performClick();
		assertEquals(VideoViewActivity.class.getName(), nextStarted().getComponent().getClassName());

		((RadioButton) group.findViewById(R.id.albumButton)).setChecked(true);
		// Checking the album button hides the overview's scroll view; the album list is child 1 of
		// group_content.
		assertEquals(View.GONE, group.findViewById(R.id.scrollview).getVisibility());
		tapRow((ListView) ((ViewGroup) group.findViewById(R.id.group_content)).getChildAt(1), "Corridor Film");
		Intent play = nextStarted();
		assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8066/files/roadtrip.mp3", play.getStringExtra("VideoUrl"));
	}

	private static String content(Activity page) {
		// Reads the HTML from the shadow's last loadDataWithBaseURL call, so the checks test the
		// generated markup, not what was drawn.
		return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}
}
