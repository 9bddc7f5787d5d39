/*
 * Builds a list screen of menu items for the root item id passed in the launching Intent. onCreate
 * reads the Intent extras and sets the background. A boolean resource then decides how the items
 * load: either on a background task behind a progress dialog, or directly on the calling thread.
 * Both paths end in executePostItemDownloadTasks, which runs setupUI and then setupListAdapter on
 * the shared menuItems list. Subclasses supply populateMenuItems and setupOnItemClickListener. The
 * sponsor bar is started in onResume and cancelled in onPause.
 */
package com.zenvevia.amp.lib.menu;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvevia.amp.lib.AMPListActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;

import java.util.List;

public abstract class AbstractMenuActivity extends AMPListActivity {

	private final String TAG = "AbstractMenuActivity";

	/**
	 * Filled by populateMenuItems, on the background thread or directly; setupUI may remove its
	 * first element before the adapter wraps it.
	 */
	protected List<Item> menuItems;
	/**
	 * Stays null when the loader resource is false, which is why onDestroy checks it.
	 */
	private DownloadMenuItems menuTask;
	public int mapId;

	final int INFO = 1;
	final int SOS = 2;
	final int GPSMAP = 3;

	public AbstractMenuActivity() {
		super();
	}

	public int getRootId() {
		return rootId;
	}

	public void setRootId(int rootId) {
		this.rootId = rootId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, int contentId) {
		// rootId is set first: the info bar set up by the base class reads it.
		this.rootId = getIntent().getIntExtra("Id", 0);
		super.onCreate(savedInstanceState, contentId);

		// get the data and then pass the data to the view adapter
		setTitle(getIntent().getStringExtra("Name"));
		// Defaults to 0 when the "MapId" extra is absent.
		this.mapId = getIntent().getIntExtra("MapId", 0);

		// set the background
		setupBackground();

		// With the loader on, the UI is built later in onPostExecute. Otherwise populateMenuItems
		// runs on the UI thread before onCreate returns.
		if (getResources().getBoolean(R.bool.show_menu_loader)) {
			menuTask = new DownloadMenuItems();
			menuTask.execute();
		} else {
			menuItems = populateMenuItems();
			executePostItemDownloadTasks();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling interrupts a load still running, and the dialog is dismissed so it does not
		// outlive the destroyed activity.
		if (menuTask != null) {
			menuTask.cancel(true);
			if (menuTask.itemsLoadingDialog != null) {
				menuTask.itemsLoadingDialog.dismiss();
			}
		}
	}

	public void setupUI()
	{
		// menuItems must be non-null here, so populateMenuItems must not return null.
		System.out.println("Got " + menuItems.size() + " menu items");
		
		// if the static headers are used, then setup the static header
		if (this.getResources().getBoolean(R.bool.has_stationary_headers)
				&& getIntent().getBooleanExtra("isTab", false) && !menuItems.isEmpty()) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.menu_layout);
			setupStaticHeader(layout, menuItems.get(0));
			menuItems.remove(0);
		}

	}

	/**
	 * Execute any activity specific records that are dependent upon the results
	 * of the downloads menu items
	 */
	public void executePostItemDownloadTasks()
	{
		// setupUI must run first, because it may remove the header item before the adapter is
		// built over menuItems.
		setupUI();
		setupListAdapter();

	}

	public abstract List<Item> populateMenuItems();

	public void setListAdapter() {
		setListAdapter(new MenuAdapter(this, menuItems, false));
	}

	public void setupListAdapter() {
		Log.d(TAG, "setupListAdapter menuItems size:" + menuItems.size());
		setListAdapter();

		// set the separator color if it exists on the parent
		ListView lv = getListView();
		String div;
		// first check to see if the menu has a custom color
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			div = database.getItemExtraProperty(rootId, "separatorcolor", "");
		} finally {
			database.unlock();
		}
		Log.d("MenuActivity", "div is " + div);
		// if none then check to see if the app domain has one
		if (div == null || div.trim().length() == 0) {
			try {
				database.lock();
				div = database.getAppDomainSetting("separatorcolor");
			} finally {
				database.unlock();
			}
		}

		// A custom colour gives a 1-pixel divider. Otherwise the divider_height string resource is
		// parsed as an int, which throws if it is not numeric.
		if (div != null && div.trim().length() > 0) {
			ColorDrawable divcolor = new ColorDrawable(ColorService
					.getColorInt(div, null));
			lv.setDivider(divcolor);
			lv.setDividerHeight(1);
		} else {
			int dividerHeight = Integer.parseInt(getString(R.string.divider_height));
			ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color));
			lv.setDivider(divcolor);
			lv.setDividerHeight(dividerHeight);
		}
		// Transparent cache hint and background let the layout background from setupBackground
		// show through while scrolling.
		lv.setCacheColorHint(0x00000000);
		lv.setBackgroundColor(0x00000000);

		setupOnItemClickListener();
	}

	public void setupBackground() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.menu_layout);
		setupBackground(layout);
	}

	public abstract void setupOnItemClickListener();

	/**
	 * onPreExecute and onPostExecute run on the UI thread, while doInBackground calls
	 * populateMenuItems off it, so subclass implementations must not touch views there.
	 */
	private class DownloadMenuItems extends AsyncTask<Void, Void, Void> {

		private ProgressDialog itemsLoadingDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			itemsLoadingDialog = new ProgressDialog(AbstractMenuActivity.this);
			Log.d(TAG, "show menu loading");
			itemsLoadingDialog.setMessage("Loading...");
			itemsLoadingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... args) {
			Log.d(TAG, "actually loading menu");
			menuItems = populateMenuItems();
			Log.d(TAG, "done loading menu");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The UI is built before the dialog is dismissed, so the empty list is never shown
			// uncovered.
			executePostItemDownloadTasks();
			itemsLoadingDialog.dismiss();
			Log.d(TAG, "dismiss loading dialog");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sponsor bar is keyed on rootId and runs only between onResume and onPause.
		SponsorService.handleSponsorBar(
				(Button) findViewById(R.id.sponsor_bar3), this,
				rootId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SponsorService.cancelSponsorBar();
	}

}
