/*
 * Builds the menu list of event categories for a schedule, then opens that category's schedule
 * when a row is tapped. populateMenuItems picks the date window: either the single day passed as
 * the "Date" extra, or schedule_num_days days starting today. It then asks EventManager for the
 * categories. The click listener reuses the isOneDay and categoryDate values that
 * populateMenuItems stored, so that method must run before any click.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.AbstractMenuActivity;

import java.util.ArrayList;
import java.util.Date;

public class CategoriesActivity extends AbstractMenuActivity {
	
	private final String TAG = "CategoriesActivity";
	private boolean isOneDay;
	private Date categoryDate;	

	@Override
	public ArrayList<Item> populateMenuItems() {
		ArrayList<Item> categoryItems = new ArrayList<Item>();
		// With rootId 0 no query is made and the menu stays empty.
		if (this.rootId != 0) {
			isOneDay = getIntent().getBooleanExtra("isOneDay", false);
			Date startDate = new Date();
			int numDays;
			if (isOneDay) {
				categoryDate = (Date) getIntent().getSerializableExtra("Date");
				startDate = categoryDate;
				numDays = 1;
			} else {
				categoryDate = null;
				// Zeroing the time makes the window start at the beginning of today; milliseconds
				// are not cleared.
				startDate.setHours(0);
				startDate.setMinutes(0);
				startDate.setSeconds(0);
				String numDaysString = getResources().getString(R.string.schedule_num_days);
				// Throws NumberFormatException if the resource is not an integer string.
				numDays = Integer.parseInt(numDaysString);
				
			}
			
			EventService svc = new EventManager(this);
			categoryItems = svc.getCategoriesForEvents(startDate, false, numDays, rootId);
		}
		return categoryItems;
	}

	@Override
	public void setupOnItemClickListener() {
		ListView lv = getListView(); 
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id is used as an index into menuItems, so the adapter's id for each row
				// must equal that row's index.
				Item item = menuItems.get((int) id);
				Intent intent = Factory.getNavigationManager().getScheduleForCategory(CategoriesActivity.this, rootId, isOneDay, categoryDate, item.getId());
				if (intent != null) {
					Log.d(TAG, "putting name:" + item.getName());
					// The category name goes into the intent and is also shown in the loading
					// dialog.
					intent.putExtra("Name", item.getName());
					showLoadingDialog(intent.getStringExtra("Name"));
					startActivity(intent);
				}
			}				
		});
	}
}
