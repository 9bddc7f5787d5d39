/*
 * Exercises the schedule screens against the content server on port 8066, whose events are placed
 * by day offsets from today's UTC date. It covers the full schedule and its paging row, My
 * Schedule and bookmarks, the month and week calendars with their day backgrounds and server
 * syncs, category lists, schedule views and event search. The helpers build on HostTest:
 * openFromMore walks the 50_Menu tab, cellOf pages the month grid to a date and returns its cell,
 * shows compares a drawable with a resource, and events counts local Event rows to tell whether a
 * sync stored an event. Because results depend on today's date, some checks are skipped or shifted
 * near month ends.
 */
package com.zenvevia.amp.lib.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.UrlActivity;

import contentserver.ContentServer;

public class ScheduleJobsTest extends HostTest {

	/** The stand-in's events are placed by days from today's UTC date. */
	private static LocalDate day(int offset) {
		return LocalDate.now(ZoneOffset.UTC).plusDays(offset);
	}

	/**
	 * Reads a TextView's text by id under a row or a window's decor view; it casts, so the id must
	 * name a TextView.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static boolean shows(Drawable d, int res) {
		// Drawables loaded from the same resource share a ConstantState, so equal states mean the
		// view is showing that resource; a null drawable counts as not showing it.
		return d != null && d.getConstantState().equals(RuntimeEnvironment.getApplication().getResources().getDrawable(res).getConstantState());
	}

	static int events(int id) {
		// Queries the local Event table by _id, so a non-zero count means a sync has stored that
		// event.
		android.database.Cursor c = Factory.getMainDatabase().rawQuery("SELECT _id FROM Event WHERE _id = ?", String.valueOf(id));
		try {
			return c.getCount();
		} finally {
			// Closing in finally keeps the cursor from staying open when getCount throws.
			c.close();
		}
	}

	static String month(LocalDate d) {
		// Full month name and four-digit year in US English, the form the calendar's month title
		// is compared against.
		return DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US).format(d);
	}

	/** Opens the More tab's row of that name as the menu does. */
	static Activity openFromMore(MainActivity main, String rowName) {
		return open(clickRow(openTab(main, "50_Menu"), rowName));
	}

	/** Moves the month grid forward or back until it shows that day's month; returns the day's cell. */
	static int cellOf(CalendarActivity cal, LocalDate d) {
		YearMonth shown;
		// Calendar months are zero-based, hence the + 1 when building the YearMonth that is
		// compared with the target month.
		while (!(shown = YearMonth.of(cal.getCalendar().get(Calendar.YEAR), cal.getCalendar().get(Calendar.MONTH) + 1)).equals(YearMonth.from(d))) {
			final String title = text(cal.getWindow().getDecorView(), R.id.monthTitleTV);
			// Clicks next when the shown month is before the target and previous otherwise, one
			// month per pass.
			cal.findViewById(shown.isBefore(YearMonth.from(d)) ? R.id.nextMonthBtn : R.id.prevMonthBtn).performClick();
			// The grid redraws after the click, so the test waits until the title text differs;
			// without this the next pass could read the old month and click again.
			idleUntil(() -> !title.equals(text(cal.getWindow().getDecorView(), R.id.monthTitleTV)));
		}
		// The grid can hold days of neighbouring months, so year, month and day are all matched; a
		// date missing from the grid fails with an AssertionError.
		for (int i = 0; i < cal.getDates().size(); i++) {
			Calendar c = cal.getDates().get(i).getCalendar();
			if (c.get(Calendar.YEAR) == d.getYear() && c.get(Calendar.MONTH) + 1 == d.getMonthValue()
					&& c.get(Calendar.DAY_OF_MONTH) == d.getDayOfMonth())
				return i;
		}
		throw new AssertionError("no cell " + d);
	}

	static View cell(CalendarActivity cal, int position) {
		return row((GridView) cal.findViewById(R.id.monthGridview), position);
	}

	@Test
	public void scheduleListShowsFiftyEventsThenMoreLoadsTheRest() {
		CalendarActivity cal = (CalendarActivity) openFromMore(startApp(R.id.choiceBtn1), "Calendar");
		cal.findViewById(R.id.allDatesBtn).performClick();
		ScheduleActivity schedule = (ScheduleActivity) open(nextStarted());
		ListView lv = list(schedule);

		// 50 events plus the "More events..." row at position 50 gives 51 rows. Tapping that row
		// loads the rest, and the test idles until the count reaches 54.
		assertEquals(51, lv.getAdapter().getCount());
		assertEquals("Welcome Center Talk", names(lv).get(0));
		// In these rows the date view ends with the start time, and the time view holds the venue
		// name.
		assertTrue(text(row(lv, 0), R.id.date).endsWith(" - 8:00 AM"));
		assertEquals("Joliet Area Historical Museum", text(row(lv, 0), R.id.time));
		assertEquals("More events...", ((TextView) row(lv, 50)).getText().toString());
		tapRow(lv, 50);
		idleUntil(() -> lv.getAdapter().getCount() == 54);
		assertEquals("Welcome Center Talk", names(lv).get(53));
	}

	@Test
	public void myScheduleAddsAnEventListsItAndRemovesIt() {
		MainActivity main = startApp(R.id.choiceBtn1);
		ScheduleActivity tab = (ScheduleActivity) openTab(main, "40_Schedule");
		ListView lv = list(tab);
		assertEquals("Diner Breakfast", names(lv).get(0));
		// Tapping the arrow saves the event, and the arrow's image switches to com_check_on.
		row(lv, 0).findViewById(R.id.nextarrow).performClick();
		assertTrue(shows(((ImageView) row(lv, 0).findViewById(R.id.nextarrow)).getDrawable(), R.drawable.com_check_on));

		Activity saved = openFromMore(main, "My Schedule");
		ListView slv = list(saved);
		// My Schedule hides the toggle and lists only the saved event.
		assertEquals(View.GONE, saved.findViewById(R.id.toggle).getVisibility());
		assertEquals(1, slv.getAdapter().getCount());
		assertEquals("Diner Breakfast", names(slv).get(0));
		tapRow(slv, 0);
		// The saved Diner Breakfast row opens event id 3, the same id EventManager is later asked
		// about.
		assertEquals(3, shadowOf(saved).getNextStartedActivity().getIntExtra("EventId", 0));
		// Tapping the arrow again removes the event: the list falls back to its single "No
		// Events." row and getMySchedule(3) turns false.
		row(slv, 0).findViewById(R.id.nextarrow).performClick();
		assertEquals("No Events.", names(slv).get(0));
		assertFalse(new EventManager(saved).getMySchedule(3));

		// The tab's onResume is called directly, and the Schedule tab still lists Diner Breakfast
		// first after the removal.
		tab.onResume();
		assertEquals("Diner Breakfast", names(lv).get(0));
	}

	/** My Schedule's bookmark list: a tapped bookmark opens its site, also with an event saved. */
	@Test
	public void myScheduleBookmarkListOpensTheTappedBookmarksSite() {
		MainActivity main = startApp(R.id.choiceBtn1);
		row(list(openTab(main, "40_Schedule")), 0).findViewById(R.id.nextarrow).performClick();
		Activity site = openFromMore(main, "Route 66 Association");
		// Add Bookmark in the site's options starts the bookmark editor; saving with a title
		// stores the bookmark that My Bookmarks then lists.
		chooseOption(site, "Add Bookmark");
		Activity add = open(nextStarted());
		((EditText) add.findViewById(R.id.bookmark_title)).setText("Association");
		add.findViewById(R.id.bookmark_save).performClick();

		ListView lv = list(openFromMore(main, "My Bookmarks"));
		assertEquals("Association", names(lv).get(0));
		tapRow(lv, 0);
		// The bookmark opens UrlActivity with the site's about.html URL, the same page as the More
		// row.
		Intent next = nextStarted();
		assertEquals(UrlActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8066/files/about.html", next.getStringExtra("Content"));
	}

	@Test
	public void calendarDayOpensThatDaysEvents() {
		CalendarActivity cal = (CalendarActivity) openFromMore(startApp(R.id.choiceBtn1), "Calendar");
		// Day offset 5 may fall in the next month, so cellOf pages the grid to it before the tap.
		int cell = cellOf(cal, day(5));
		tapRow((GridView) cal.findViewById(R.id.monthGridview), cell);
		DayEventActivity dayEvents = (DayEventActivity) open(nextStarted());
		ListView lv = list(dayEvents);

		// The day screen's title is the full weekday, month, day and year of the tapped date in US
		// English.
		assertEquals(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US).format(day(5)),
				text(dayEvents.getWindow().getDecorView(), R.id.dayEventTitleTV));
		// That day holds five events, with Welcome Center Talk first and Cruise Night last.
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals("Welcome Center Talk", names(lv).get(0));
		assertEquals("Cruise Night", names(lv).get(4));
	}

	@Test
	public void categoriesLeadToTheCategorysSchedule() {
		CalendarActivity week = (CalendarActivity) openFromMore(startApp(R.id.choiceBtn1), "Week Planner");
		// In the Week Planner the all-dates button opens the category list, not a schedule.
		week.findViewById(R.id.allDatesBtn).performClick();
		CategoriesActivity categories = (CategoriesActivity) open(nextStarted());
		ListView lv = list(categories);

		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Diner", names(lv).get(0));
		assertEquals("Family", names(lv).get(1));
		tapRow(lv, 1);
		Intent next = nextStarted();
		// The Family row passes category id 6, and its schedule lists the one Family Picnic event.
		assertEquals(6, next.getIntExtra("CategoryId", 0));
		ListView events = list(open(next));
		assertEquals(1, events.getAdapter().getCount());
		assertEquals("Family Picnic", names(events).get(0));
	}

	@Test
	public void monthCalendarMarksEventDaysAndSyncsLaterMonthsFromTheServer() {
		CalendarActivity cal = (CalendarActivity) openFromMore(startApp(R.id.choiceBtn1), "Festival Calendar");
		LocalDate now = LocalDate.now();
		// The calendar opens on the current month in the default time zone.
		assertEquals(month(now), text(cal.getWindow().getDecorView(), R.id.monthTitleTV));
		// Offsets that land in another month or on today are skipped. Offset 4 must show
		// cal_day_off, while 1, 2, 3 and 10 must show cal_day_on.
		for (int d : new int[] { 1, 2, 3, 4, 10 })
			if (day(d).getMonth() == now.getMonth() && !day(d).equals(now))
				assertTrue("day +" + d, shows(cell(cal, cellOf(cal, day(d))).getBackground(), d == 4 ? R.drawable.cal_day_off : R.drawable.cal_day_on));
		// Event 12 is not stored after start-up, so the later count shows it came from a fetch.
		assertEquals(0, events(12));

		// Paging to the month of day 40 makes the calendar fetch from the server; events 12 and 13
		// are then stored and that day's cell is marked on.
		int later = cellOf(cal, day(40));
		assertEquals(1, events(12));
		assertEquals(1, events(13));
		assertTrue(shows(cell(cal, later).getBackground(), R.drawable.cal_day_on));
		GridView grid = (GridView) cal.findViewById(R.id.monthGridview);
		// Picks a neighbour of day 40 in the same month: day 39, unless day 40 is the 1st, in
		// which case day 41.
		int empty = cellOf(cal, day(40).getDayOfMonth() > 1 ? day(39) : day(41));
		tapRow(grid, empty);
		// A day without events shows a "No Events" alert.
		assertEquals("No Events", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// An event day starts ScheduleViewActivity, which lists that day's single event.
		tapRow(grid, later);
		Intent oneDay = nextStarted();
		assertEquals(ScheduleViewActivity.class.getName(), oneDay.getComponent().getClassName());
		ListView lv = list(open(oneDay));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Diner Breakfast", names(lv).get(0));

		cal.findViewById(R.id.prevMonthBtn).performClick();
		// Waits until the title shows the month before day 40's month; cellOf then pages to day
		// 15, and that cell must still be marked on.
		idleUntil(() -> month(day(40).minusMonths(1)).equals(text(cal.getWindow().getDecorView(), R.id.monthTitleTV)));
		assertTrue(shows(cell(cal, cellOf(cal, day(15))).getBackground(), R.drawable.cal_day_on));
	}

	/**
	 * With no event in the start-up window, the first month move fetches from today on: an event
	 * after the window is marked in its month. It can be placed in this month, where the fetch of
	 * the next month alone misses it, only in about the first half of a month.
	 */
	@Test
	public void monthCalendarFetchesTheDaysAfterAnEmptyStartUpWindow() throws Exception {
		// The offset is at least 15, or exactly the days left to the month's end when that is
		// more. On day 10 of a 31-day month it is 31 - 10 = 21, which moves event 13 onto the
		// 31st. On day 20 the result is 15, which lands in the next month.
		int offset = Math.max(15, day(0).lengthOfMonth() - day(0).getDayOfMonth());
		JsonObject data;
		// Reads the server's data file relative to the working directory so an edited copy can be
		// served.
		try (java.io.Reader in = new java.io.FileReader("stubs/contentserver/data.json")) {
			data = JsonParser.parseReader(in).getAsJsonObject();
		}
		JsonArray events = data.getAsJsonObject("domains").getAsJsonObject("124").getAsJsonArray("events");
		// Walking backwards lets remove() drop every event under 15 days ahead without skipping
		// indexes still to visit; event 13 is then moved to the computed offset.
		for (int i = events.size() - 1; i >= 0; i--)
			if (events.get(i).getAsJsonObject().get("DayOffset").getAsInt() < 15)
				events.remove(i);
			else if (events.get(i).getAsJsonObject().get("Id").getAsInt() == 13)
				events.get(i).getAsJsonObject().addProperty("DayOffset", offset);
		File file = File.createTempFile("data", ".json");
		file.deleteOnExit();
		// The edited data is written to a temp file, removed on JVM exit, and the server started
		// on it uses port 8066, the port in the app's URLs.
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		server = ContentServer.start(8066, file);

		CalendarActivity cal = (CalendarActivity) openFromMore(startApp(R.id.choiceBtn1), "Festival Calendar");
		// Event 13 is missing after start-up and stored after paging to day 40. Its cell at the
		// offset must then be marked on, in whichever month it falls.
		assertEquals(0, events(13));
		cellOf(cal, day(40));
		assertEquals(1, events(13));
		assertTrue(shows(cell(cal, cellOf(cal, day(offset))).getBackground(), R.drawable.cal_day_on));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shiftedCalendarShowsItsFixedRangeAndOpensADaysCategories() {
		CalendarActivity week = (CalendarActivity) openFromMore(startApp(R.id.choiceBtn1), "Week Planner");
		// The Week Planner is a ShiftedCalendarActivity, and both month buttons are invisible, so
		// its range cannot be paged.
		assertTrue(week instanceof ShiftedCalendarActivity);
		assertEquals(View.INVISIBLE, week.findViewById(R.id.nextMonthBtn).getVisibility());
		assertEquals(View.INVISIBLE, week.findViewById(R.id.prevMonthBtn).getVisibility());
		Calendar first = week.getDates().get(0).getCalendar();
		// The grid's first date is a Sunday, and the cell at position 41 shows cal_day_none.
		assertEquals(Calendar.SUNDAY, first.get(Calendar.DAY_OF_WEEK));
		assertTrue(shows(cell(week, 41).getBackground(), R.drawable.cal_day_none));
		// Waits until the grid has laid out children, so assertReadable, under native graphics,
		// checks drawn cells.
		idleUntil(() -> ((GridView) week.findViewById(R.id.monthGridview)).getChildCount() > 0);
		assertReadable(week.getWindow().getDecorView());

		// Finds day 2's cell by day of month and month; if several cells match, the last match is
		// kept.
		int picnic = -1;
		for (int i = 0; i < week.getDates().size(); i++) {
			Calendar c = week.getDates().get(i).getCalendar();
			if (c.get(Calendar.DAY_OF_MONTH) == day(2).getDayOfMonth() && c.get(Calendar.MONTH) + 1 == day(2).getMonthValue())
				picnic = i;
		}
		assertTrue(shows(cell(week, picnic).getBackground(), R.drawable.cal_day_on));
		// A day tap in this calendar starts CategoriesActivity with isOneDay set, and only the
		// Family category is listed for that day.
		tapRow((GridView) week.findViewById(R.id.monthGridview), picnic);
		Intent next = nextStarted();
		assertEquals(CategoriesActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isOneDay", false));
		ListView lv = list(open(next));
		assertEquals("Family", names(lv).get(0));
		assertEquals(1, lv.getAdapter().getCount());
	}

	/** A month cell that the grid reuses for another day takes that day's look. */
	@Test
	public void aMonthCellReusedForAnotherDayTakesThatDaysLook() {
		CalendarActivity cal = (CalendarActivity) openFromMore(startApp(R.id.choiceBtn1), "Festival Calendar");
		GridView grid = (GridView) cal.findViewById(R.id.monthGridview);
		View eventDay = cell(cal, cellOf(cal, day(40)));
		assertTrue(shows(eventDay.getBackground(), R.drawable.cal_day_on));
		// The event day's view is passed as convertView for position 41, a day without events. The
		// adapter must reset the background to cal_day_none rather than keep cal_day_on.
		assertTrue(shows(grid.getAdapter().getView(41, eventDay, grid).getBackground(), R.drawable.cal_day_none));
	}

	@Test
	public void scheduleViewListsTheSourceSchedulesEvents() {
		Activity view = openFromMore(startApp(R.id.choiceBtn1), "Festival Days");
		assertTrue(view instanceof ScheduleViewActivity);
		ListView lv = list(view);

		assertEquals("Festival Days", view.getTitle().toString());
		// The six rows come in this order, repeated names included, and the first row's time view
		// holds the venue.
		String[] names = { "Diner Breakfast", "Classic Car Show", "Classic Car Show", "Museum Night", "Motor Parade", "Motor Parade" };
		assertEquals(names.length, lv.getAdapter().getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], names(lv).get(i));
		assertEquals("Lou Mitchell's", text(row(lv, 0), R.id.time));
	}

	@Test
	public void eventSearchShowsTheMatchingEvents() {
		Activity form = open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), "Search"));
		((EditText) form.findViewById(R.id.search_text)).setText("parade");
		form.findViewById(R.id.searchme).performClick();
		Activity results = open(nextStarted());
		ListView lv = list(results);

		assertTrue(results instanceof ScheduleSearchResultsActivity);
		assertEquals("Schedule Search Results", results.getTitle().toString());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Motor Parade", names(lv).get(0));
		assertEquals("Motor Parade", names(lv).get(1));
	}

	/** A search within a distance, made before the first fix, lists its events once the fix comes. */
	@Test
	public void aDistanceSearchListsItsEventsOnceTheFirstFixComes() {
		Activity form = open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), "Search"));
		((EditText) form.findViewById(R.id.search_text)).setText("parade");
		((Spinner) form.findViewById(R.id.distance_spinner)).setSelection(1);
		form.findViewById(R.id.searchme).performClick();
		Activity results = open(nextStarted());
		// An empty list shows one row.
		assertEquals(1, list(results).getAdapter().getCount());

		// At the Gemini Giant, where the parade passes.
		fix(41.3079, -88.1466);
		// After the fix the list refreshes from its single empty row to the two matches.
		idleUntil(() -> list(results).getAdapter().getCount() == 2);
		assertEquals("Motor Parade", names(list(results)).get(0));
	}

	@Test
	public void aComingEventDayInTheNextMonthIsNotDrawnAsPast() {
		Calendar start = Calendar.getInstance();
		// The range runs from the 1st of this month to the 10th of next month, and a single event
		// day is flagged on the 1st of next month.
		start.set(Calendar.DATE, 1);
		// Cloning keeps the later set and add calls on end and nextFirst from changing start.
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MONTH, 1);
		end.set(Calendar.DATE, 10);
		Calendar nextFirst = (Calendar) end.clone();
		nextFirst.set(Calendar.DATE, 1);
		java.util.List<CalendarEventStatus> days = java.util.Collections.singletonList(new CalendarEventStatus(nextFirst, true));
		// start is passed both as the shown month and as the range start; position 0 must be drawn
		// as cal_day_on.
		CalendarAdapter adapter = new CalendarAdapter(RuntimeEnvironment.getApplication(), start, start, end, days);

		assertTrue(shows(adapter.getView(0, null, null).getBackground(), R.drawable.cal_day_on));
	}
}
