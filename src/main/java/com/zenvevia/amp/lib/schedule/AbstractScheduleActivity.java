/*
 * Shows a list of scheduled events that can switch between all events and the user's saved "My
 * Schedule", and shows saved bookmarks instead when the screen's content types include Url.
 * onCreate reads the intent extras, fixes the current time and reads the schedule type from the
 * database. It then loads events either directly or through DownloadMenuItems, and
 * finishEventSetup picks the adapter and wires the toggle, context menu and row clicks.
 * ScheduleAdapter draws event rows, a placeholder row and a trailing "more" row, and
 * GetMoreEventsTask appends further pages to the same events list. The fields events, myEvents,
 * mySchedule, hasMoreEvents and now are shared by the adapter, the listeners and the tasks, and
 * subclasses supply the events through the two getEvents methods.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPListActivity;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.Bookmark;
import com.zenvevia.amp.lib.web.UrlActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public abstract class AbstractScheduleActivity extends AMPListActivity {
	protected final String TAG = "AbstractScheduleActivity";

	public EventService getEventSvc() {
		return eventSvc;
	}

	/**
	 * One minute short of a full day, 86400000 - 60000 = 86340000 ms, so an event lasting 23h59m
	 * already counts as all day in setupEvent.
	 */
	private final long MILLISECONDS_IN_DAY = 86400000 - (60 * 1000);

	protected Context mCtx;
	private boolean dimOldEvents;
	/**
	 * Number of extra pages fetched by GetMoreEventsTask; each fetch increments it before it is
	 * used to compute the offset.
	 */
	private int eventsPosition = 0;

	/**
	 * Page size used by the single-argument onCreate; the overload also accepts -1, which turns
	 * off the cap in populateEvents.
	 */
	public final int DEFAULT_LIMIT = 50;

	private EventService eventSvc;
	private ListView lv;
	private boolean hasMoreEvents;
	private String itemTypes;
	private boolean hasBookmarks = false;
	protected List<Bookmark> favoritesList;
	/**
	 * Page size for this screen; -1 means the whole list from getEvents() is shown with no "more"
	 * row.
	 */
	private int eventsLimit;
	private DownloadMenuItems menuTask;

	/**
	 * True while the list shows My Schedule (right toggle button) rather than all events; many
	 * index lookups choose between myEvents and events by this flag.
	 */
	boolean mySchedule;
	private String scheduleType;
	/**
	 * Current local wall-clock time; setListScroll, setupEvent and getBackground compare event end
	 * dates against it.
	 */
	private Date now;
	protected boolean isOneDay;

	/**
	 * Events saved to My Schedule, kept sorted by epoch when changeMyScheduleState inserts into
	 * it.
	 */
	protected ArrayList<Event> myEvents;
	List<Event> events;
	Map<Integer, String> eventProperties;
	/**
	 * Always empty; when My Schedule has no events, an adapter over it shows the single
	 * placeholder row.
	 */
	protected ArrayList<Event> noEvents;

	private static final String BASIC = "basic";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, DEFAULT_LIMIT, 0);
	}

	/**
	 * Lets subclasses pass their own page size and layout. Setup order matters: the intent extras
	 * and rootId must be set before setScheduleType reads the database, and the background must be
	 * set before the list is filled.
	 */
	public void onCreate(Bundle savedInstanceState, int limit, int layout) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		setTitle(getIntent().getStringExtra("Name"));
		eventsLimit = limit;
		int id = getIntent().getIntExtra("Id", 0);
		rootId = id;
		itemTypes = getIntent().getStringExtra("Content");
		Log.d(TAG, "schedule activity item types content: " + itemTypes);
		// The later contains("Url") checks would throw on null, so a missing extra becomes an
		// empty string.
		if (itemTypes == null) {
			itemTypes = "";
		}

		mCtx = getApplicationContext();
		dimOldEvents = getResources().getBoolean(R.bool.hide_old_events);
		eventSvc = new EventManager(this);

		// Copies the local date and time fields into a GMT calendar, so now holds the local
		// wall-clock reading stamped as GMT. For example, 10:00 local becomes 10:00 GMT whatever
		// the device zone is; getYear counts from 1900, hence the +1900 below.
		Date local = new Date();
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
		@SuppressWarnings("deprecation")
		final int year = local.getYear(), month = local.getMonth(), day = local
				.getDate(), hour = local.getHours(), minute = local
				.getMinutes(), second = local.getSeconds();

		cal.set(year + 1900, month, day, hour, minute, second);
		now = cal.getTime();

		setupBackground();
		setScheduleType();
		boolean showLocation = getResources().getBoolean(
				R.bool.show_locations_on_events);
		if (showLocation) {
			Log.d(TAG, "show location is true");
			String propertyName = getString(R.string.location_property);
			Log.d(TAG, "is property name null?" + (propertyName == null));
			// eventProperties stays null when the property resource is blank, and setupEvent then
			// falls back to the event's own location name.
			if (propertyName != null && propertyName.trim().length() > 0) {
				Log.d(TAG, "looking for property name:" + propertyName);
				eventProperties = ItemManager.getItemExtraProperties(propertyName);
			}
		}

		// With the loader, event loading moves to a background task and finishEventSetup runs from
		// its onPostExecute. Otherwise everything loads on the main thread right here.
		if (getResources().getBoolean(R.bool.show_menu_loader)) {
			menuTask = new DownloadMenuItems();
			menuTask.execute();
		} else {
			populateEvents();
			populateMyEvents();
			populateBookmarks();
			finishEventSetup();
		}

	}

	/**
	 * Needs events, mySchedule and, for the My Schedule path, favoritesList to be filled first. It
	 * must run on the main thread because it builds adapters and views.
	 */
	private void finishEventSetup() {
		setupHeaders();

		Log.d(TAG, "view my schedule?" + mySchedule);
		if (mySchedule) {
			// In My Schedule mode, Url content shows the bookmark list instead of saved events.
			if (!itemTypes.contains("Url")) {
				myEvents = eventSvc.getMyScheduleEvents();
				setListAdapter(new ScheduleAdapter(this, myEvents));
			} else if (itemTypes.contains("Url")) {
				setListAdapter(new MenuAdapter(this, favoritesList, false));
			}

		} else {
			setListAdapter(new ScheduleAdapter(this, events));
		}

		// My Schedule-only screens hide the toggle but still check the right button, so the
		// group's state matches mySchedule.
		if (!mySchedule) {
			setupToggle();
		} else {
			RadioGroup group = (RadioGroup) findViewById(R.id.toggle);
			group.check(R.id.rightButton);
			group.setVisibility(View.GONE);
		}

		setupListUI();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a load still in progress and closes its dialog, so the dialog does not outlive
		// the activity window.
		if (menuTask != null) {
			menuTask.cancel(true);
			if (menuTask.itemsLoadingDialog != null
					&& menuTask.itemsLoadingDialog.isShowing()) {
				menuTask.itemsLoadingDialog.dismiss();
			}
		}
	}

	private void populateMyEvents() {
		myEvents = eventSvc.getMyScheduleEvents();
		Log.d(TAG, "reloading events. " + myEvents.size()
				+ " events in my schedule");
	}

	/**
	 * hasBookmarks is only ever set to true here, never back to false.
	 */
	private void populateBookmarks() {
		favoritesList = ItemManager.getBookmarks();
		Log.d(TAG, "populating bookmarks. " + favoritesList.size());
		if (favoritesList.size() > 0)
			hasBookmarks = true;
	}

	@Override
	protected void onResume() {
		// Reloads saved events and bookmarks on every return, so changes made on other screens
		// show up. events is null until the first load finishes, and the adapter is only rebuilt
		// after that.
		populateMyEvents();
		populateBookmarks();
		if (events != null) {
			resetListAdapter();
			if (dimOldEvents) {
				setListScroll();
			}
		}
		super.onResume();
	}

	/**
	 * Truncation example: with a limit of 50 and 120 events, the list keeps items 0..49 and
	 * hasMoreEvents becomes true, which adds the "more" row. This can run on the background thread
	 * from DownloadMenuItems.
	 */
	private void populateEvents() {
		events = getEvents();
		// subList returns a view backed by the full list, and GetMoreEventsTask later appends to
		// it.
		if (eventsLimit != -1) {
			if (events.size() > eventsLimit) {
				events = events.subList(0, eventsLimit);
				hasMoreEvents = true;
			} else {
				hasMoreEvents = false;
			}
		} else {
			hasMoreEvents = false;
		}

		Log.d(TAG, "Got events");
		noEvents = new ArrayList<Event>();

		// A schedule type of "myschedule" on the root item forces My Schedule mode; otherwise the
		// caller's ShowMySchedule extra decides, defaulting to all events.
		if (scheduleType != null) {
			if (scheduleType.equals("myschedule")) {
				mySchedule = true;
			} else {
				mySchedule = getIntent().getBooleanExtra("ShowMySchedule",
						false);
			}
		} else {
			mySchedule = getIntent().getBooleanExtra("ShowMySchedule", false);
		}
	}

	/**
	 * Reads the ScheduleType extra property of the root item (the intent's Id) from the main
	 * database.
	 */
	private void setScheduleType() {
		DatabaseService database = Factory.getMainDatabase();
		// unlock sits in finally, so the database lock is released even if the query throws.
		try {
			database.lock();

			Log.d(TAG, "root id for schedule type: " + rootId);
			scheduleType = database.getItemExtraProperty(rootId,
					"ScheduleType");
			Log.d(TAG, "after root id log statement, schedule type: "
					+ scheduleType);

		} finally {
			database.unlock();
		}
		Log.d(TAG, "schedule type: " + scheduleType);
	}

	private void setupHeaders() {
		LinearLayout scheduleLayout = (LinearLayout) findViewById(R.id.schedule_layout);
		// A fixed header row is added only when the app enables stationary headers and the screen
		// runs inside a tab.
		if (getResources().getBoolean(R.bool.has_stationary_headers)
				&& getIntent().getBooleanExtra("isTab", false)) {
			Item header = eventSvc.getHeaderRow(getIntent().getIntExtra("Id", 0));
			if (header != null)
				setupStaticHeader(scheduleLayout, header);
		}

	}

	private void setupBackground() {
		LinearLayout scheduleLayout = (LinearLayout) findViewById(R.id.schedule_layout);
		setupBackground(scheduleLayout);

	}

	private void setupListUI() {
		lv = getListView();
		// Draws black dividers whose height comes from a string resource, so that resource must
		// parse as an integer.
		ColorDrawable cd = new ColorDrawable(0xff000000);
		lv.setDivider(cd);
		lv.setDividerHeight(Integer.parseInt(getString(R.string.divider_height)));
		// A transparent cache colour hint stops the list painting a solid colour behind rows while
		// scrolling over custom row backgrounds.
		lv.setCacheColorHint(0x00000000);

		setupListContextMenu();
		setupListItemClick();
	}

	/**
	 * Scrolls to the first event that has not yet ended. For example, if events 0 and 1 have ended
	 * and event 2 ends after now, the list is positioned at row 2. If every event has ended,
	 * scrollPoint stays 0 and the list shows the top.
	 */
	private void setListScroll() {
		int scrollPoint = 0, i = 0;
		for (Event event : events) {
			Log.d(TAG,
					"looking at event:" + event.getName() + " compare end:"
							+ event.getEndDate().getTime() + " to now: "
							+ now.getTime());
			if (event.getEndDate().after(now)) {
				scrollPoint = i;
				break;
			} else {
				i++;
			}
		}

		Log.d(TAG, "scroll point is " + scrollPoint);

		// onResume can call this before setupListUI has cached the list view.
		if (lv == null) {
			lv = getListView();
		}
		lv.setSelectionFromTop(scrollPoint, 0);
	}

	private void setupListContextMenu() {
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// The add/remove context menu exists only for the "basic" schedule type; other
				// types use the check icon on each row instead.
				if (getResources().getString(R.string.schedule_type).equals(
						BASIC)) {
					Event row = null;

					int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
					// Long-pressing the placeholder or "more" row gives a position past the list's
					// end, so no menu is built.
					if (position >= (mySchedule ? myEvents : events).size()) {
						return;
					}

					if (mySchedule) {
						row = myEvents
								.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
					} else {
						row = events
								.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
					}

					// menu.add(title) gives the item id 0, which is the id onContextItemSelected
					// handles.
					boolean inMySchedule = eventSvc.getMySchedule(row
							.getEventId());
					menu.add(inMySchedule ? getString(R.string.remove_my_schedule_text) : getString(R.string.add_my_schedule_text));
				}
			}

		});
	}

	/**
	 * Clicks on event rows open the event's page, clicks on rows in the bookmark list open the
	 * URL, and a click on the trailing row loads the next page.
	 */
	private void setupListItemClick() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {

				// In My Schedule mode with Url content, the list holds bookmarks, so no row counts
				// as an event.
				final int numEvents = mySchedule ? (itemTypes.contains("Url") ? 0 : myEvents.size()) : events.size();

				
				// Positions below the event count are event rows; My Schedule's bookmark list has
				// none. Beyond that, the row is a bookmark when the content is Url items, and
				// otherwise it is the "more" row.
				if (position < numEvents) {

					boolean isClickable = getResources().getBoolean(
							R.bool.events_have_pages);
					Log.d(TAG, "Are items clickable? " + isClickable);

					if (isClickable) {
						Intent intent = null;
						Log.d(TAG, "cell " + position + " clicked");
						Event row = null;

						if (mySchedule) {
							if (myEvents.size() > 0)
								row = myEvents.get(position);
						} else {
							if (events.size() > 0)
								row = events.get(position);
						}

						if (row != null) {
							// Grouped rows reopen this schedule screen for the group's item id
							// instead of opening a single event page.
							if (row.isGrouped()) {
								intent = new Intent(AbstractScheduleActivity.this,
										ScheduleActivity.class);
								int itemId = new Integer(row.getItemId());
								intent.putExtra("ItemId", itemId);
							} else {
								intent = Factory.getNavigationManager().getIntentForItem(
										AbstractScheduleActivity.this, row);

							}
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					
				} else if(mySchedule && itemTypes.contains("Url")) {
					// numEvents is 0 on this path, so position indexes favoritesList directly.
					Log.d(TAG,
							"hasBookmarks flagged. bookmark item has been clicked.");
					Intent intent = new Intent();
					Bookmark row = null;

					if (favoritesList.size() > 0)
						row = favoritesList.get(position);

					if (row != null) {
						intent = new Intent(AbstractScheduleActivity.this,
								UrlActivity.class);
						intent.putExtra("Content", row.getUrl());
					}
					if (intent != null) {
						startActivity(intent);
					}

				} else {
					// With no events, the single row is the "No Events." placeholder, and clicking
					// it must not start paging.
					if (numEvents > 0) {
						GetMoreEventsTask task = new GetMoreEventsTask();
						task.execute((Void) null);
					}
				}
			}
		});
	}

	/**
	 * The right button means My Schedule, and each change rebuilds the adapter through
	 * resetListAdapter.
	 */
	private void setupToggle() {
		// add decoration to the toggle group
		RadioGroup group = (RadioGroup) findViewById(R.id.toggle);
		if (mySchedule) {
			group.check(R.id.rightButton);
		}

		// Basic schedules hide the toggle, so only the all-events list is reachable from it.
		if (getResources().getString(R.string.schedule_type).equals(BASIC)) {
			group.setVisibility(View.GONE);
		} else {
			boolean hasMultipleDomains = getResources().getBoolean(
					R.bool.has_multiple_domains);
			// Multi-domain apps look up the toggle backgrounds by name through AppDomain, and a
			// button keeps its default look when no drawable is returned.
			if (hasMultipleDomains){
				Drawable toggleLeftDrawable = getResources().getDrawable(
						AppDomain.getResID(getApplicationContext(),
								"custom_toggle_left", "drawable"));
				Drawable toggleRightDrawable = getResources().getDrawable(
						AppDomain.getResID(getApplicationContext(),
								"custom_toggle_right", "drawable"));
				if (toggleLeftDrawable != null) {
					Button toggleLeftButton = (Button) group
							.findViewById(R.id.leftButton);
					if (toggleLeftButton != null) {
						toggleLeftButton.setBackgroundDrawable(toggleLeftDrawable);
					}
				}
				if (toggleRightDrawable != null) {
					Button toggleRightButton = (Button) group
							.findViewById(R.id.rightButton);
					if (toggleRightButton != null) {
						toggleRightButton.setBackgroundDrawable(toggleRightDrawable);
					}
				}
			}

			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				public void onCheckedChanged(RadioGroup group, int checkedId) {
					mySchedule = checkedId == R.id.rightButton;
					Log.d(TAG,
							"mySchedule is: " + (mySchedule ? "true" : "false"));
					resetListAdapter();
				}
			});
			Log.d(TAG, "Setup the on checked changed listener!");
		}
	}

	/**
	 * Rebuilds the list adapter for the current mode. It also hides or shows the instruction text,
	 * and hides the filter bar when filtering is enabled.
	 */
	void resetListAdapter() {
		TextView instructionView = (TextView) findViewById(R.id.instructions);
		LinearLayout filterBar = (LinearLayout) findViewById(R.id.filter_bar_layout);
		// A "myschedule" root overrides whatever the toggle set, keeping the screen locked to My
		// Schedule.
		if (scheduleType != null && scheduleType.equals("myschedule")) {
			mySchedule = true;
		}
		if (mySchedule) {
			System.out.println("Mode: My Schedule");
			if (!itemTypes.contains("Url")) {
				// An empty My Schedule shows the placeholder row plus instructions with an inline
				// check icon.
				if (myEvents.size() == 0) {
					setListAdapter(new ScheduleAdapter(getApplicationContext(),
							noEvents));
					instructionView.setVisibility(View.VISIBLE);
					SpannableStringBuilder builder = new SpannableStringBuilder();
					builder.append(getString(R.string.my_schedule_instructions_1));
					builder.append("  ");
					// The image sits on the first of the second pair of spaces. For example, if
					// part 1 is 3 characters long, lengthOfPart1 is 5 and the span replaces
					// character 5, leaving one space on each side of the icon.
					int lengthOfPart1 = builder.length();
					// SPAN 2 -- image goes on the space after part 1
					builder.append("  ");
					builder.append(getString(R.string.my_schedule_instructions_2));
					Drawable d = getResources().getDrawable(R.drawable.com_check_inline);
					d.setBounds(0, 0, d.getIntrinsicWidth(),
							d.getIntrinsicHeight());
					ImageSpan myImage = new ImageSpan(d);
					builder.setSpan(myImage, lengthOfPart1, lengthOfPart1 + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					instructionView.setText(builder);
				} else {
					instructionView.setVisibility(View.GONE);
					setListAdapter(new ScheduleAdapter(getApplicationContext(),
							myEvents));
				}
	
				// The filter bar is hidden in both modes whenever the filter_schedule flag is on.
				if (filterBar != null
						&& getResources().getBoolean(R.bool.filter_schedule))
					filterBar.setVisibility(View.GONE);
	
			} else if (itemTypes.contains("Url")) {
				setListAdapter(new MenuAdapter(this, favoritesList, false));
			}
		} else { // mode is all activities
			instructionView.setVisibility(View.GONE);
			Log.d(TAG, "Mode: All Activities");
			setListAdapter(new ScheduleAdapter(getApplicationContext(), events));
			if (filterBar != null
					&& getResources().getBoolean(R.bool.filter_schedule)) {
				filterBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Id 0 is the only item the list's context menu adds; any other id goes to the superclass.
		switch (item.getItemId()) {
		case 0:
			changeMyScheduleState(menuInfo.position);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * position indexes myEvents in My Schedule mode and events otherwise, matching what the
	 * current adapter shows. After the toggle, the visible adapter is told to redraw.
	 */
	private void changeMyScheduleState(final int position) {
		Event row;
		if (mySchedule) {
			row = myEvents.get(position);
		} else {
			row = events.get(position);
		}
		boolean inMySchedule = eventSvc.getMySchedule(row.getEventId());
		int eventId = row.getEventId();
		eventSvc.updateMySchedule(eventId, !inMySchedule);
		// Newly saved events are logged to analytics and inserted into myEvents in epoch order.
		if (!inMySchedule) {
			FlurryManager.addMyScheduleEvent(row);
			// add it in the right place
			long i = -1, newEventEpoch = row.getEpoch(), iterEventEpoch = 0;
			// Finds the first saved event whose epoch is at least the new one. With saved epochs
			// [100, 200, 300] and new epoch 250, i stops at 2. A new epoch of 50 stops at 0, and
			// 400 runs past the end and appends at 3. An empty list inserts at 0.
			while (iterEventEpoch < newEventEpoch) {
				i++;
				if (i >= myEvents.size())
					break;
				iterEventEpoch = myEvents.get((int) i).getEpoch();
			}

			Log.d(TAG, "i: " + i);
			myEvents.add((int) i, row);
			Log.d(TAG, "Done adding event");
		} else {
			// Removes the entry matching the event id.
			for (int i = 0; i < myEvents.size(); i++) {
				if (myEvents.get(i).getEventId() == eventId) {
					myEvents.remove(i);
				}
				// When My Schedule becomes empty, the placeholder adapter replaces the current one
				// before the notify below.
				if (myEvents.size() == 0 && mySchedule) {
					setListAdapter(new ScheduleAdapter(getApplicationContext(),
							noEvents));
				}
			}
		}

		// The current adapter is cast to ScheduleAdapter, so this is reached only while a
		// ScheduleAdapter backs the list.
		ScheduleAdapter adapter = (ScheduleAdapter) getListView().getAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Subclasses return the full event list; populateEvents trims it to the page size.
	 */
	public abstract List<Event> getEvents();

	/**
	 * Subclasses return up to limit events starting at offset; GetMoreEventsTask asks for one
	 * extra to learn whether another page exists.
	 */
	public abstract ArrayList<Event> getEvents(int offset, int limit);

	/**
	 * Reads hasMoreEvents, mySchedule, dimOldEvents and now from the activity on every call, so a
	 * notifyDataSetChanged reflects any change to them.
	 */
	class ScheduleAdapter extends BaseAdapter {
		private final String TAG = "ScheduleAdapter";
		private LayoutInflater mInflater;
		private Drawable expiredBackground;
		private Drawable standardBackground;
		/**
		 * The list is held by reference, so notifyDataSetChanged shows additions and removals made
		 * to it elsewhere.
		 */
		private List<Event> menuItems;
		private Context ctx;

		public ScheduleAdapter(Context context, List<Event> events) {
			// Cache the LayoutInflater to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			menuItems = events;
			ctx = context;
		}

		/**
		 * Type 0 is an event row and type 1 is the "more" row; the two separate types keep the
		 * list from recycling one layout into the other's slot.
		 */
		@Override
		public int getItemViewType(int position) {
			return position < menuItems.size() ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * An empty list still reports one row for the "No Events." placeholder. The "more" row is
		 * added only in the all-events mode: for example, 50 events with more pending give 51
		 * rows.
		 */
		public int getCount() {
			int size = menuItems.size();
			if (size == 0) {
				size = 1;
			} else if (hasMoreEvents && !mySchedule) {
				size++;
			}
			return size;
		}

		/**
		 * Rows are identified only by position; clicks and context actions look events up in the
		 * activity's lists.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			int numEvents = menuItems.size();
			Log.d(TAG, "eventsLimit is " + eventsLimit);
			Log.d(TAG, "menu items size is " + menuItems.size());

			// numEvents == 0 sends position 0 to setupEvent, which builds the placeholder row.
			if (numEvents == 0 || position < numEvents) {
				convertView = setupEvent(position, convertView, parent);
			} else if (position < getCount()) {
				Log.d(TAG, "show more row");

				// A recycled event row is replaced with a fresh "more" layout; a null tag marks
				// the view as the "more" row.
				if (convertView == null
						|| convertView.getTag() instanceof EventViewHolder) {
					convertView = mInflater.inflate(R.layout.cell_more_events, null);
					convertView.setTag(null);
				}

				Drawable bkg = getBackground(ctx, null);
				convertView.setBackgroundDrawable(bkg);

			}
			return convertView;
		}

		private View setupEvent(final int position, View convertView,
				ViewGroup parent) {
			Log.d(TAG, "setting up row at position:" + position);

			EventViewHolder eventHolder;
			Event row;

			// With an empty list, an unsaved placeholder event named "No Events." fills the single
			// row.
			if (menuItems.size() > 0) {
				row = menuItems.get(position);
			} else {
				row = new Event();
				row.setName("No Events.");
				row.setId(0);
			}

			int eventId = row.getEventId();
			boolean inMySchedule = eventSvc.getMySchedule(eventId);

			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			if (convertView == null
					|| !(convertView.getTag() instanceof EventViewHolder)) {

				// Creates a ViewHolder and store references to the
				// children views
				// we want to bind data to.
				convertView = mInflater.inflate(R.layout.cell_schedule, null);

				eventHolder = new EventViewHolder();
				eventHolder.icon = (ImageView) convertView.findViewById(R.id.image);
				eventHolder.nextarrow = (ImageView) convertView
						.findViewById(R.id.nextarrow);
				eventHolder.name = (TextView) convertView.findViewById(R.id.name);
				eventHolder.date = (TextView) convertView.findViewById(R.id.date);
				eventHolder.location = (TextView) convertView
						.findViewById(R.id.location);
				eventHolder.time = (TextView) convertView.findViewById(R.id.time);

				convertView.setTag(eventHolder);

			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				eventHolder = (EventViewHolder) convertView.getTag();
			}

			// The background is set on every bind because recycled views keep the look of the last
			// row they showed.
			convertView.setBackgroundDrawable(getBackground(ctx, row));
			
			eventHolder.name.setText(row.getName());

			// Rows with an event id of 0 or below take the blank branch, which clears every field
			// except the name.
			if (eventId > 0) {

				eventHolder.icon.setImageDrawable(ImageFinder.getDrawable(
						row.getImageFileName(), row.getImageUrl()));

				// All-events mode in the full (non-basic) schedule shows a check icon that toggles
				// saving. My Schedule and basic schedules use the else branch below.
				if (!mySchedule
						&& !getResources().getString(R.string.schedule_type)
								.equals(BASIC)) {
					// Ended single events lose the arrow when dimming is on, so they cannot be
					// added to My Schedule from the row.
					if (!row.isGrouped()
							&& (dimOldEvents && row != null
									&& row.getEndDate() != null && row
									.getEndDate().before(now))) {
						eventHolder.nextarrow.setVisibility(View.GONE);
					} else {
						eventHolder.nextarrow.setVisibility(View.VISIBLE);

						// if events has been saved to my schedule
						if (inMySchedule) {
							eventHolder.nextarrow.setImageResource(R.drawable.com_check_on);
						} else if (row.isGrouped()) {
							eventHolder.nextarrow.setImageResource(R.drawable.com_nextarrow);
						} else {
							eventHolder.nextarrow.setImageResource(R.drawable.com_check_off);
						}
					}

					if (!row.isGrouped()) {
						eventHolder.nextarrow
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Log.d(TAG, "toggle schedule:" + position);
										changeMyScheduleState(position);
									}
								});
					} else {
						// The listener is cleared because a recycled view may still carry a toggle
						// listener from an earlier row.
						eventHolder.nextarrow.setOnClickListener(null);
					}
				} else {
					boolean isClickable = getResources().getBoolean(
							R.bool.events_have_pages);

					// In My Schedule mode the icon becomes a delete button that removes the event
					// through changeMyScheduleState.
					if (mySchedule) {
						Log.d(TAG, "looking at my schedule");
						eventHolder.nextarrow.setImageResource(R.drawable.delete);
						eventHolder.nextarrow
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										changeMyScheduleState(position);
									}
								});
					} else if (isClickable) {
						eventHolder.nextarrow.setImageResource(R.drawable.com_nextarrow);
					} else {
						eventHolder.nextarrow.setImageDrawable(null);
					}
				}

				// Some row layouts have no location view, hence the null check.
				if (eventHolder.location != null) {
					boolean fourthLine = getResources().getBoolean(R.bool.has_4th_line);
					if (fourthLine) {
						eventHolder.location.setText(row.getLocationName());
					} else {
						eventHolder.location.setVisibility(View.GONE);
					}
				}

				boolean showLocation = getResources().getBoolean(
						R.bool.show_locations_on_events);

				String timeString = row.getStartTimeString();
				String endtimeString = row.getEndTimeString();

				boolean endtime = getResources().getBoolean(R.bool.has_end_times);
				// Events lasting at least MILLISECONDS_IN_DAY show the all-day text in place of a
				// start time.
				if (row.getEventLength() >= MILLISECONDS_IN_DAY) {
					timeString = getString(R.string.all_day_text);
				}
				if (showLocation) {
					String dateTime;
					if (row.isGrouped()) {
						dateTime = "Multiple Occurrences";
					} else {
						dateTime = row.getStartDateString() + " - " + timeString;
					}
					eventHolder.date.setText(dateTime);
					// The extra property is looked up by the event's item id, and events without a
					// value keep whatever text the recycled view held.
					if (eventProperties != null) {
						String value = eventProperties.get(new Integer(row.getId()));
						if (value != null) {
							// strip trailing comma
							if (value.endsWith(",")) {
								// Strips a single trailing comma, for example "Hall A," becomes
								// "Hall A".
								value = value.substring(0, value.length() - 1);
							}
							eventHolder.time.setText(value);
						}
					} else {
						eventHolder.time.setText(row.getLocationName());
					}
				} else if (row.isGrouped()) {
					eventHolder.date.setText("Multiple Occurrences");
					eventHolder.time.setText("");
				} else if (endtime) {
					String fullTime = timeString + " - " + endtimeString;
					eventHolder.date.setText(row.getStartDateString());
					eventHolder.time.setText(fullTime);
				} else {
					eventHolder.date.setText(row.getStartDateString());
					eventHolder.time.setText(timeString);
				}

			} else {
				Log.d(TAG, "event id is less than 0");
				// if there is no event
				eventHolder.icon.setImageDrawable(null);
				eventHolder.nextarrow.setImageDrawable(null);
				eventHolder.date.setText(null);
				eventHolder.time.setText(null);

				if (eventHolder.location != null) {
					eventHolder.location.setText(null);
				}

			}
			return convertView;
		}

		/**
		 * Both drawables are loaded by name through AppDomain and cached per adapter, so each
		 * resource is looked up at most once per adapter.
		 */
		private Drawable getBackground(Context ctx, Event event) {
			Drawable background;
			// An event counts as expired only when dimming is on and it has an end date before
			// now; the "more" row passes null and always gets the standard background.
			if (dimOldEvents && (event != null && event.getEndDate() != null)  
					&& event.getEndDate().before(now)) {
				if (expiredBackground == null) {
					expiredBackground = ctx
							.getResources()
							.getDrawable(
									AppDomain.getResID(
											ctx.getApplicationContext(),
											"event_expired", "drawable"));
				}
				background = expiredBackground;
			} else { // not over
				if (standardBackground == null) {
					// The gradient variant is cast to GradientDrawable, so the named drawable must
					// be a gradient when this flag is set, and it is dithered to soften banding.
					if (ctx.getResources().getBoolean(R.bool.has_cell_menu_gradient)) {
						standardBackground = (GradientDrawable) ctx
								.getResources()
								.getDrawable(
										AppDomain.getResID(
												ctx.getApplicationContext(),
												"cell_gradient", "drawable"));
						standardBackground.setDither(true);
					} else {
						standardBackground = ctx
								.getResources()
								.getDrawable(
										AppDomain.getResID(
												ctx.getApplicationContext(),
												"itembar", "drawable"));
					}
				}
				background = standardBackground;
			}
			return background;
		}

		/**
		 * Caches the row's child views in the view tag, so recycled rows skip findViewById.
		 */
		class EventViewHolder {
			ImageView icon;
			ImageView nextarrow;
			TextView name;
			TextView date;
			TextView time;
			TextView location;
		}
	}

	/**
	 * Runs populateEvents off the main thread behind a progress dialog, then finishes list setup
	 * on the main thread. On this path, myEvents and favoritesList come from onResume rather than
	 * onCreate.
	 */
	private class DownloadMenuItems extends AsyncTask<Void, Void, Void> {
		private ProgressDialog itemsLoadingDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			itemsLoadingDialog = new ProgressDialog(AbstractScheduleActivity.this);
			itemsLoadingDialog.setMessage("Loading...");
			itemsLoadingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only data loading happens here; populateEvents touches no views.
			populateEvents();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Builds the adapters and listeners on the main thread, after events and mySchedule
			// have been set.
			finishEventSetup();

			itemsLoadingDialog.dismiss();
		}
	}

	/**
	 * Fetches the next page when the "more" row is clicked and appends it to events.
	 */
	private class GetMoreEventsTask extends
			AsyncTask<Void, Void, ArrayList<Event>> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(AbstractScheduleActivity.this, "",
					"Getting events...", true);
		}

		@Override
		protected ArrayList<Event> doInBackground(Void... params) {
			Log.d(TAG, "clicked show more row");
			// Offset example with a limit of 50: the first click asks for offset 50 with limit 51,
			// and the second asks for offset 100 with limit 51.
			eventsPosition++;
			ArrayList<Event> newEvents = getEvents(eventsPosition * eventsLimit,
					eventsLimit + 1);
			return newEvents;
		}

		protected void onPostExecute(ArrayList<Event> newEvents) {
			super.onPostExecute(newEvents);

			// Getting limit + 1 rows means at least one more page exists, so the extra row is
			// dropped and the "more" row stays. A shorter result ends paging.
			if (newEvents.size() >= eventsLimit + 1) {
				newEvents.remove(newEvents.size() - 1);
				hasMoreEvents = true;
			} else {
				hasMoreEvents = false;
			}

			// Appending to the list the adapter already holds lets notifyDataSetChanged show the
			// new rows without building a new adapter.
			events.addAll(newEvents);

			if (lv != null) {
				ScheduleAdapter adapter = (ScheduleAdapter) lv.getAdapter();
				adapter.notifyDataSetChanged();
			}
			dialog.dismiss();
		}
	}

}
