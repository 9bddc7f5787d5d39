/*
 * Robolectric tests of tours reached from the "Tours" row of the "20_Menu" tab. A predefined tour
 * lists its stops, shows its header through a WebView and sends its map button to the GPS map with
 * the stop and tour ids. Header rows must give the same markup when drawn twice. My Tour is built
 * by taking sites from Attractions, then checked on the map, reordered by dragging, cut by one
 * confirmed removal and started. The test drives My Tour through an ActivityController so it can
 * be paused while Attractions is open. layout() forces a 480 by 800 measure and layout so list
 * children exist for button() and drag(), and stops() reads the saved custom tour from
 * TourManager.
 */
package com.zenvevia.amp.lib.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapActivity;

public class TourJobsTest extends HostTest {

	private Activity tourList() {
		return open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), "Tours"));
	}

	@Test
	public void aPredefinedTourListsItsStopsAndOpensItsMap() {
		Activity tours = tourList();
		// Empty strings are rows without a name: the header and control rows, which come before
		// the named entries.
		assertEquals(Arrays.asList("", "My Tour", "Chicago Walk", "Build Your Trip"), names(list(tours)));
		Activity tour = open(clickRow(tours, "Chicago Walk"));
		assertTrue(tour instanceof TourActivity);
		ListView list = list(tour);
		assertEquals(Arrays.asList("", "", "Lou Mitchell's", "Route 66 Begin Sign", "Art Institute of Chicago"), names(list));

		WebView header = (WebView) row(list, 0).findViewById(R.id.webview);
		// The header's HTML is read from its last loadDataWithBaseURL call, not from a loaded URL.
		String html = shadowOf(header).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<div style=\"color:#FFFFFF\">") && html.contains("A walk from the diner to the lake."));
		// Row 1 holds the map button. Its intent must carry Id 306 and TourId 601.
		row(list, 1).findViewById(R.id.map_button).performClick();
		Intent map = nextStarted();
		assertEquals(306, map.getIntExtra("Id", 0));
		assertEquals(601, map.getIntExtra("TourId", 0));
		assertTrue(open(map) instanceof com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapActivity);
	}

	/** The tour list's header row, drawn again, shows the same markup as before. */
	@Test
	public void tourListHeaderDrawnAgainKeepsItsMarkup() {
		ListView list = list(tourList());
		// Comparing two draws catches markup that changes each time the header is drawn.
		String first = header(list);
		assertEquals(first, header(list));
	}

	/** A tour's header row, drawn again, shows the same markup as before. */
	@Test
	public void tourHeaderDrawnAgainKeepsItsMarkup() {
		ListView list = list(open(clickRow(tourList(), "Chicago Walk")));
		String first = header(list);
		assertEquals(first, header(list));
	}

	private static String header(ListView list) {
		return shadowOf((WebView) row(list, 0).findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void myTourTakesSitesFromAttractionsIsReorderedByDragLosesOneAndStarts() {
		// setup() runs create, start and resume. Keeping the controller lets addFromAttractions
		// pause and resume My Tour.
		ActivityController<CustomTourActivity> control = Robolectric.buildActivity(CustomTourActivity.class, clickRow(tourList(), "My Tour")).setup();
		CustomTourActivity myTour = control.get();
		assertEquals("My Tour", myTour.getTitle());
		button(myTour, R.id.start_button).performClick();
		// Starting an empty tour gives only a toast.
		assertEquals("Please add a site to your tour.", ShadowToast.getTextOfLatestToast());

		addFromAttractions(control, R.id.leftButton, "Route 66 Corridor");
		addFromAttractions(control, R.id.middleButton, "Gemini Giant Drive-In");
		button(myTour, R.id.map_button).performClick();
		final AbstractGpsMapActivity map = (AbstractGpsMapActivity) open(nextStarted());
		// The map overlay fills asynchronously. Item 1 is the second site added, and it shows as
		// "Gemini Giant".
		idleUntil(() -> map.getLocationsOverlay() != null && map.getLocationsOverlay().size() == 2);
		assertEquals("Gemini Giant", map.getLocationsOverlay().getItem(1).getName());
		ListView list = myTour.getListView();
		// The list shows stop names, which differ from the Attractions row names tapped earlier.
		assertEquals(Arrays.asList("", "", "Route 66 Begin Sign", "Gemini Giant"), names(list));

		button(myTour, R.id.edit_button).performClick();
		layout(myTour);
		// Stops start at index 2, after the header and control rows, so dragging row 3 onto row 2
		// swaps the two stops.
		drag(list, 3, 2);
		layout(myTour);
		assertEquals(Arrays.asList("", "", "Gemini Giant", "Route 66 Begin Sign"), names(list));

		// After the swap, row 3 is "Route 66 Begin Sign", and its arrow asks to remove it.
		list.getChildAt(3).findViewById(R.id.nextarrow).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to remove Route 66 Begin Sign from your tour?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("", "", "Gemini Giant"), names(list));
		// Leaving edit mode comes before stops() confirms that TourManager kept the removal.
		button(myTour, R.id.edit_button).performClick();
		assertEquals(Arrays.asList("Gemini Giant"), stops());

		button(myTour, R.id.start_button).performClick();
		Intent start = nextStarted();
		assertEquals(306, start.getIntExtra("Id", 0));
		assertTrue(start.getBooleanExtra("CustomTour", false) && start.getBooleanExtra("StartTour", false));
	}

	/**
	 * Children exist only after layout, so the layout runs first. Row 1 is the control row holding
	 * these buttons.
	 */
	private static View button(CustomTourActivity myTour, int id) {
		layout(myTour);
		return myTour.getListView().getChildAt(1).findViewById(id);
	}

	/** Add opens Attractions in adding mode; a tapped site joins the tour and the screen closes. */
	private static void addFromAttractions(ActivityController<CustomTourActivity> control, int tab, String site) {
		button(control.get(), R.id.add_button).performClick();
		Intent add = nextStarted();
		assertTrue(add.getBooleanExtra("AddingToTour", false));
		// My Tour is paused while Attractions is in front and resumed after it finishes, following
		// the lifecycle order on a device.
		control.pause();
		Activity attractions = open(add);
		ListView list = list(attractions);
		((RadioButton) attractions.findViewById(tab)).setChecked(true);
		tapRow(list, site);
		assertTrue(attractions.isFinishing());
		control.resume();
	}

	private static List<String> stops() {
		List<String> names = new ArrayList<String>();
		for (Item item : TourManager.getCustomTourItems())
			names.add(item.getName());
		return names;
	}

	private static void layout(Activity screen) {
		// Idling first runs pending posts such as adapter updates, so the measure and layout see
		// current data. Without the layout, the ListView has no children.
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Presses the row's grabber, moves it over the target row and lets go. */
	private static void drag(ListView list, int from, int to) {
		View row = list.getChildAt(from);
		View grabber = row.findViewById(R.id.grabber_icon);
		// getLeft and getTop are relative to each view's parent. The grabber's centre is therefore
		// the row's offset in the list plus the grabber's offset in the row, which holds only
		// while the grabber is a direct child of the row.
		float x = row.getLeft() + grabber.getLeft() + grabber.getWidth() / 2f;
		float y = row.getTop() + grabber.getTop() + grabber.getHeight() / 2f;
		View target = list.getChildAt(to);
		float toY = target.getTop() + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, one move and up, 50 ms apart and all at the same x, carry the press to the target
		// row's vertical centre.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
	}
}
