/*
 * Shows one month as a 6-by-7 grid of days, marks the days that have events, and lets the user
 * open a day's events, all events, or step to another month. onCreate fixes mCalendar on the first
 * of the current month, derives monthStart and monthEnd from it, computes the navigation limits
 * and builds the grid. Grid cells come from getMonthDays and are flagged by setupEventPositions
 * from the days the event service reports. Month changes run in ChangeMonthTask: changeMonth
 * rebuilds dates and flags in the background, then updateMonthUI installs a fresh adapter and
 * re-checks the arrow buttons on the UI thread.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarActivity extends AMPActivity {
	
	private static final int NO_LIMIT = -1;
	/**
	 * Upper navigation limit as a zero-based Calendar month plus a year; both stay -1 when forward
	 * navigation is allowed, which checkNextButton treats as no limit.
	 */
	private int maxMonth;
	private int maxYear;
	/**
	 * Lower navigation limit, computed from today minus the cached-old-events span.
	 */
	private int minMonth;
	private int minYear;
	/**
	 * Displayed month, kept on day 1 so adding months never clamps the day, as adding one month to
	 * the 31st would.
	 */
	private Calendar mCalendar;
	/**
	 * The 42 grid cells in display order; each holds its own Calendar and an event flag.
	 */
	private List<CalendarEventStatus> dates;
	/**
	 * After setStartOfMonth this is the same object as mCalendar, so it moves with every month
	 * change and keeps the time of day from when the activity was created.
	 */
	private Calendar monthStart;
	/**
	 * Last day of the displayed month at 23:59:59, so any time on that day counts as inside the
	 * month.
	 */
	private Calendar monthEnd;
	private EventService eventSvc;
	private int schedId;
	private String itemType;
	private LinearLayout scheduleLayout;
	/**
	 * Look-back span used when old_events_cached is -1, roughly two years.
	 */
	private static final int NUM_PREVIOUS_DAYS = 730;
	private static final String TAG = "CalendarActivity";
	private static final int NUM_OF_DAYS_IN_WEEK = 7;
	private static final int NUM_WEEKS_IN_CALENDAR = 6;
	private static final int NUM_DAYS_IN_MONTH = 31;
	
	/**
	 * Event days returned by the event service for the displayed month; setupEventPositions
	 * expects them in ascending order.
	 */
	private List<Calendar> eventDays;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.calendar);

	    scheduleLayout = (LinearLayout) findViewById(R.id.calendar_layout);
	    // ItemType is dereferenced with equalsIgnoreCase on day clicks, All Events taps and menu
	    // selections, so callers must supply it.
	    itemType = getIntent().getStringExtra("ItemType");
	    // eventSvc has to exist before checkForHeader, which reads the header row through it.
	    eventSvc = new EventManager(this);
	    checkForHeader();
	    setupBackground();
	    
	    rootId = getIntent().getIntExtra("Id", 0);
	    schedId = getIntent().getIntExtra("ScheduleId", 0);
	    // Without a ScheduleId extra the schedule id falls back to the item id.
	    if (schedId == 0)
	    	schedId = rootId;
	   
	    mCalendar = new GregorianCalendar();  // first day of the current month
	    mCalendar.set(Calendar.DATE,1);
	    setStartOfMonth(mCalendar);
	    // The end is a fresh GregorianCalendar on the month's last date, e.g. the 30th for a
	    // 30-day month, pushed to 23:59:59 by setEndOfMonth.
	    setEndOfMonth(new GregorianCalendar(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DATE)));
	    
	    // Limits are computed before the title, grid and arrow checks, which read them or the
	    // month fields.
	    setMaxMonth();
	    setMinMonth();
	    setCalendarTitle();
	    
	    setupCalendarGrid();

		setupButtonListeners();
		
		checkNextButton();
	    checkPrevButton();
	    
	    setupScheduleButtonColors();
	    
	}
	
	/**
	 * Cells must be flagged before the adapter is created, because the adapter is built from
	 * dates.
	 */
	private void setupCalendarGrid() {
    	GridView gridview = (GridView) findViewById(R.id.monthGridview);
    	dates = getMonthDays();
    	setupEventPositions();

        CalendarAdapter adapter = getNewCalendarAdapter();
        gridview.setAdapter(adapter);
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				handleDateClick(position);
			}
		});
    }
	
	private List<CalendarEventStatus> getMonthDays(){
    	List<CalendarEventStatus> monthDays = new ArrayList<CalendarEventStatus>();
    	// The grid starts on the first day of the week containing the first of the month.
    	Calendar currentDay = null;
    	// Six weeks of seven days, 42 cells, is enough for any month however its first day falls.
    	for (int weekOfCalendar = 0; weekOfCalendar < NUM_WEEKS_IN_CALENDAR; weekOfCalendar++) {

    		for (int dayOfWeek = 0; dayOfWeek < NUM_OF_DAYS_IN_WEEK; dayOfWeek++) {

    			if (currentDay == null) {
    				currentDay = (Calendar) monthStart.clone();
    				// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this steps back to the
    				// Sunday on or before the first; a month starting on Wednesday (4) gets offset
    				// -3, one starting on Sunday gets 0.
    				int startOfWeekOffset = 1 - currentDay.get(Calendar.DAY_OF_WEEK);
    				currentDay.add(Calendar.DATE, startOfWeekOffset);
    			} else {
    			currentDay.add(Calendar.DATE, 1);	
    		}
    			// Each cell gets its own clone; storing currentDay itself would make every cell
    			// show the last date reached.
    			Calendar newDate = (Calendar) currentDay.clone();
    			monthDays.add(new CalendarEventStatus(newDate, false));

    		}
    	}
    	
    	return monthDays;
    }
	
	/**
	 * Single forward pass: posInMonthDays is never reset, so event days must arrive in ascending
	 * order, and a repeated day simply matches the same cell again. Matching uses sameDay, so an
	 * event's time of day does not matter. If an event day has no cell at or after the current
	 * position, the scan runs past the last cell and the caught exception ends flagging for it and
	 * every later event day.
	 */
	private void setupEventPositions(){
		
		eventDays = getEventsDays();
		
		try {
			
			int posInMonthDays = 0;
			// For each event day, determine which of the gridview boxes 
			// to flag as having an event.
			for (Calendar dayWithEvent : eventDays) {

				CalendarEventStatus currentActualDay = dates.get(posInMonthDays);
				while (!sameDay(currentActualDay.getCalendar(), dayWithEvent)) {
					posInMonthDays++;
					currentActualDay = dates.get(posInMonthDays);	
				}
						
				if (sameDay(currentActualDay.getCalendar(), dayWithEvent))
					currentActualDay.setEventStatus(true);
			}

		} catch (IndexOutOfBoundsException e) {
			// remaining event days fall outside the displayed grid
		}
	}
	
	/**
	 * Compares year, month and day of month only; times of day are ignored.
	 */
	private boolean sameDay(Calendar day1, Calendar day2) {
		return (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
				day1.get(Calendar.MONTH) == day2.get(Calendar.MONTH) &&
				day1.get(Calendar.DAY_OF_MONTH) == day2.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * The requested span covers just the displayed month, e.g. 30 days for a 30-day month, not the
	 * neighbouring-month cells at the grid's edges.
	 */
	private List<Calendar> getEventsDays() {
		
		boolean unified = getResources().getBoolean(R.bool.unified_schedule);
		boolean hideOldEvents = getResources().getBoolean(R.bool.hide_old_events);
		return eventSvc.getEventDays(monthStart.getTime(), daysBetween(monthStart, monthEnd), schedId, unified, hideOldEvents);
	}
	
	private void handleDateClick(int position) {
		CalendarEventStatus selectedStatus = dates.get(position);
		Calendar selectedDate = selectedStatus.getCalendar();
		// The first-of-month cell is cloned from monthStart with the same time of day, so before()
		// does not exclude it.
		if ((selectedDate.before(monthStart)) || selectedDate.after(monthEnd)){
			// days outside the displayed month are ignored
			return;
		}
		
		if (selectedStatus.hasEvents()) {
			Intent intent;
			// For scheduleview items the root item's intent is redirected to ScheduleViewActivity
			// for that single day; otherwise the navigation manager builds a sub-schedule intent
			// for the selected date.
			if (itemType.equalsIgnoreCase("scheduleview")) {
				intent = Factory.getNavigationManager().getIntentForItem(this, rootId);
				intent.setClass(this, ScheduleViewActivity.class);
				int scheduleSource = getIntent().getIntExtra("schedulesource", 0);
				intent.putExtra("schedulesource", scheduleSource);
				intent.putExtra("NumDays", 1);
				intent.putExtra("Date", selectedDate.getTime());
			} else {
				intent = Factory.getNavigationManager().getSubScheduleIntentForId(this, schedId, true, selectedDate.getTime());	
			}
			
			startActivity(intent);
		} else {
			// A day without events only shows an alert.
			AlertService.presentAlert(this, getString(R.string.no_events_title), getString(R.string.no_events_message));
		}
	}
	
	protected void setStartOfMonth(Calendar startOfMonth) {
		monthStart = startOfMonth;
	}

	/**
	 * Mutates and keeps the passed Calendar, so the caller must not reuse it for anything else.
	 */
	protected void setEndOfMonth(Calendar endOfMonth) {
		endOfMonth.set(Calendar.HOUR_OF_DAY, 23);
		endOfMonth.set(Calendar.MINUTE, 59);
		endOfMonth.set(Calendar.SECOND, 59);
		monthEnd = endOfMonth;
	}
	
	/**
	 * Example: with event_days_to_cache of 30 and today on the 20th, the limit lands in the
	 * following month; a non-integer string makes parseInt throw.
	 */
	protected void setMaxMonth() {
		boolean allowNext = getResources().getBoolean(R.bool.allow_forward_calendar_nav);
		
		// -1 is the no-limit marker that checkNextButton skips via its maxYear > 0 test.
		maxMonth = -1;
		maxYear = -1;
	    
	    if (!allowNext) {
	    	String cachedDaysString = getString(R.string.event_days_to_cache);
	    	int cachedDays = Integer.parseInt(cachedDaysString);
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.add(Calendar.DAY_OF_YEAR, cachedDays);
	    	maxMonth = calendar.get(Calendar.MONTH);
	    	maxYear = calendar.get(Calendar.YEAR);
	    }
	}
	
	/**
	 * The month reached by going back old_events_cached days from today, or 730 days when it is
	 * -1, is the earliest one the back arrow allows.
	 */
	protected void setMinMonth() {
		
		// Resources come from the application context rather than this activity.
		int days = LibraryApplication.context.getResources().getInteger(R.integer.old_events_cached);
		if (days == -1) {
			days = NUM_PREVIOUS_DAYS;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, ((-1) * days));
		minMonth = calendar.get(Calendar.MONTH);
		minYear = calendar.get(Calendar.YEAR);
	}
	
	private void setupBackground() {
		scheduleLayout.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
	}
	
	private void setupButtonListeners() {
		
		// Handle clicking the "All Events" button. 
    	Button btn = (Button)findViewById(R.id.allDatesBtn);
    	btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	showAllEvents();
            }
        });
    	
    	// Handle clicking the "Next month" button. 
    	ImageButton nextMonthBtn = (ImageButton)findViewById(R.id.nextMonthBtn);
    	nextMonthBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	showNextMonth();
            }
        });
    	
    	// Handle clicking the "Prev month" button. 
    	ImageButton prevMonthBtn = (ImageButton)findViewById(R.id.prevMonthBtn);
    	prevMonthBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	showLastMonth();
            }
        });
	}
	
	private void setCalendarTitle(){
		TextView monthTitle = (TextView) findViewById(R.id.monthTitleTV);
 
		boolean useCustom = getResources().getBoolean(R.bool.has_custom_calendar_title);

		// A configured custom title replaces the formatted month; updateMonthUI always writes the
		// formatted month, so the custom text lasts only until the first month change.
		if (useCustom){
			monthTitle.setText(getString(R.string.custom_month_text));
		} else {
			monthTitle.setText(DateFormat.format(getString(R.string.calendar_month_format), mCalendar));
		}
	}
	
	/**
	 * @return a new CalendarAdapter populated with the current monthDays
	 */
	public CalendarAdapter getNewCalendarAdapter(){
		
		return new CalendarAdapter(this, mCalendar, dates);
	}
	
	/**
	 * This checks the config values for a static header bar and if the 
	 * header item has content it adds it to the top of the view. 
	 */
	private void checkForHeader(){
		
		// A header is added only for tabs in apps configured with stationary headers, and only
		// when its content is not blank.
		if (getResources().getBoolean(R.bool.has_stationary_headers) && getIntent().getBooleanExtra("isTab", false)) {
	    	
	    	Item header = eventSvc.getHeaderRow(getIntent().getIntExtra("Id", 0));
	    	if (header != null)
	    		if (header.getContent() != null)
					if (header.getContent().trim().length() > 0)
						setupStaticHeader(scheduleLayout, header);
	    }
	}
	
	/**
	 * -1 and +1 are the only deltas ever passed to ChangeMonthTask.
	 */
	private void showLastMonth(){
		ChangeMonthTask changeMonthTask = new ChangeMonthTask();
		changeMonthTask.execute(-1);
	}
	
	private void showNextMonth(){
		ChangeMonthTask changeMonthTask = new ChangeMonthTask();
		changeMonthTask.execute(1);
	}
	
	/**
	 * Same routing as a day click but without a date: scheduleview items open ScheduleViewActivity
	 * with the schedule source carried over, others get a sub-schedule intent with the flag false
	 * and no date.
	 */
	private void showAllEvents(){
		Intent intent;
    	if (itemType.equalsIgnoreCase("scheduleview")) {
    		intent = Factory.getNavigationManager().getIntentForItem(this, rootId);
    		intent.setClass(this, ScheduleViewActivity.class);
    		int scheduleSource = getIntent().getIntExtra("schedulesource", 0);
    		intent.putExtra("schedulesource", scheduleSource);
    	} else {
    		intent = Factory.getNavigationManager().getSubScheduleIntentForId(this, schedId, false, null);	
    	}
		startActivity(intent);
	}
	
	private void setupScheduleButtonColors() {
		// The drawable is looked up by name and applied to the All Events button when both the
		// drawable and the button exist.
		int resID = AppDomain.getResID(getApplicationContext(), "custom_button_bkg_image", "drawable");

		Drawable bkgDrawable = getResources().getDrawable(resID);
		if (bkgDrawable != null){
			Button allEventsButton = (Button)findViewById(R.id.allDatesBtn);
			if (allEventsButton != null)
				allEventsButton.setBackgroundDrawable(bkgDrawable);
		}
	}
	
	/**
	 * Runs changeMonth off the UI thread between showing and dismissing a progress dialog; all
	 * view work stays in onPostExecute.
	 */
	private class ChangeMonthTask extends AsyncTask<Integer, Void, Void>{
		ProgressDialog dialog;

		public ChangeMonthTask(){
			
		}
		@Override
		protected void onPreExecute(){
			
			// Not cancelable: the grid stays blocked until the month change completes.
			dialog = ProgressDialog.show(CalendarActivity.this, "", "Loading...", false, false);
		}
		
		@Override
		protected Void doInBackground(Integer...params) {
			// A call without a delta leaves the month unchanged but still refreshes the UI.
			if (params.length >= 1) {
				int monthDelta = params[0];
				changeMonth(monthDelta);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params){
			// updateMonthUI runs before dismiss, so the dialog stays up until the new adapter is
			// installed.
			updateMonthUI();
			dialog.dismiss();
		}
	}
	
	/**
	 * Runs on the background thread and touches only fields: moving mCalendar also moves
	 * monthStart, then monthEnd and the 42 cells are rebuilt.
	 */
	private void changeMonth(int delta) {
		mCalendar.add(Calendar.MONTH, delta);
		setStartOfMonth(mCalendar);
	    setEndOfMonth(new GregorianCalendar(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DATE)));
	    dates = getMonthDays();
	   
	    // Only forward moves, and only in connection mode 1, ask EventManager to load 31 days from
	    // the new month's first day, before the flags are recomputed; the cast holds because
	    // onCreate creates an EventManager.
	    if (delta > 0) {
	    	Date startDate = mCalendar.getTime();
	    	int numDays = NUM_DAYS_IN_MONTH;
	    	if (Factory.getConnectionMode().getCurrentMode()==1)
	    	{
	    		((EventManager)eventSvc).runEventService(this, startDate, numDays);
	    	}
	    	
	    }
	    setupEventPositions();
	}
	
	private void updateMonthUI() {
		TextView monthTitle = (TextView) findViewById(R.id.monthTitleTV);
		monthTitle.setText(DateFormat.format(getString(R.string.calendar_month_format), mCalendar));
		GridView gridview = (GridView) findViewById(R.id.monthGridview);
        // A new adapter is created so the grid picks up the rebuilt dates list.
        CalendarAdapter adapter = getNewCalendarAdapter();
        gridview.setAdapter(adapter);
        checkNextButton();
        checkPrevButton();
	}
	
	/**
	 * Does nothing while maxYear is -1; otherwise hides the arrow on a fixed calendar or once the
	 * shown month reaches maxMonth in maxYear, e.g. maxMonth 1 hides it from February onward in
	 * that year.
	 */
	private void checkNextButton() {
		if (maxYear > 0) {
	    	ImageButton nextButton = (ImageButton) findViewById(R.id.nextMonthBtn);
	    	if (getResources().getBoolean(R.bool.calendar_is_fixed)
	  	    		|| (mCalendar.get(Calendar.YEAR) == maxYear && mCalendar.get(Calendar.MONTH) >= maxMonth)){
	  	    	nextButton.setVisibility(View.INVISIBLE);
	  	    } else {
	  	    	nextButton.setVisibility(View.VISIBLE);
	  	    }
	    }
	}
	
	/**
	 * Hides the back arrow on a fixed calendar or when the shown month is at or before minMonth in
	 * minYear.
	 */
	private void checkPrevButton() {
		if (minYear != 0) {
    		ImageButton prevButton = (ImageButton) findViewById(R.id.prevMonthBtn);
    		
    		if (getResources().getBoolean(R.bool.calendar_is_fixed)
      				|| (mCalendar.get(Calendar.YEAR) == minYear && mCalendar.get(Calendar.MONTH) <= minMonth)){
      			prevButton.setVisibility(View.INVISIBLE);
      		} else {
      			prevButton.setVisibility(View.VISIBLE);
      		}
    	}
	}
	
	/**
	 * Counts one-day steps on a copy of startDate while it is still before endDate. With start on
	 * day 1 at some daytime and end on day 30 at 23:59:59, the 30th step lands on the next month's
	 * first day and stops, giving 30; a start not before the end gives 0.
	 */
	public static int daysBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone();
		int daysBetween = 0;
		while (date.before(endDate)) {
			date.add(Calendar.DATE, 1);
			daysBetween++;
		}
		return daysBetween;
	}
	
	/**
	 * Shows an alert instead of the search UI; returning false reports that no search was started.
	 */
	@Override
	public boolean onSearchRequested() {
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "All Events").setIcon(android.R.drawable.ic_menu_today);
		return true;
	}
	
	/**
	 * Any selected item performs the All Events navigation and returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
    	if (itemType.equalsIgnoreCase("scheduleview")) {
    		intent = Factory.getNavigationManager().getIntentForItem(this, rootId);
    		intent.setClass(this, ScheduleViewActivity.class);
    		int scheduleSource = getIntent().getIntExtra("schedulesource", 0);
    		intent.putExtra("schedulesource", scheduleSource);
    	} else {
    		intent = Factory.getNavigationManager().getSubScheduleIntentForId(this, schedId, false, null); 
    	}
    	startActivity(intent);
		return true;
	}
	
	/**
	 * Returns the schedule id, which differs from rootId when a ScheduleId extra was given.
	 */
	protected int getId() {
		return schedId;
	}
	
	protected Calendar getCalendar(){
		return mCalendar;
	}

	protected List<CalendarEventStatus> getDates() {
		return dates;
	}
	
	public Calendar getMonthStart() {
		return monthStart;
	}

	public void setMonthStart(Calendar monthStart) {
		this.monthStart = monthStart;
	}

	public Calendar getMonthEnd() {
		return monthEnd;
	}

	/**
	 * Stores the value as given, without the 23:59:59 adjustment that setEndOfMonth applies.
	 */
	public void setMonthEnd(Calendar monthEnd) {
		this.monthEnd = monthEnd;
	}

	public int getMaxMonth() {
		return maxMonth;
	}

	/**
	 * Only stores the value; arrow visibility changes at the next checkNextButton call.
	 */
	public void setMaxMonth(int maxMonth) {
		this.maxMonth = maxMonth;
	}

	public int getMaxYear() {
		return maxYear;
	}

	public void setMaxYear(int maxYear) {
		this.maxYear = maxYear;
	}

	public int getMinMonth() {
		return minMonth;
	}

	public void setMinMonth(int minMonth) {
		this.minMonth = minMonth;
	}

	public int getMinYear() {
		return minYear;
	}

	public void setMinYear(int minYear) {
		this.minYear = minYear;
	}

	

	
	
}
