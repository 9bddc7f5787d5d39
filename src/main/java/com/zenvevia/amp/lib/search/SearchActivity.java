/*
 * Collects event search criteria and hands them as extras to ScheduleSearchResultsActivity. Each
 * spinner's rows line up with a list: the keyword lists with null at row 0 for "Any", and
 * DISTANCES for the distance spinner, so a selected position indexes straight into them. The two
 * date arrays are filled by the date pickers and read when Search is tapped, with -1 meaning not
 * chosen. A system search skips the form and passes only the query, with unset dates, null
 * keywords and distance -1.
 */
package com.zenvevia.amp.lib.search;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.schedule.ScheduleSearchResultsActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Event search form (text, region and category keyword, date range, distance). The results are
 * shown by ScheduleSearchResultsActivity. A system search (ACTION_SEARCH) is forwarded there as a
 * text-only search.
 */
public class SearchActivity extends AMPActivity
{
	private static final String TAG = "SearchActivity";
	/**
	 * Aligned by position with the distance spinner rows. -1 is the "Any distance" row.
	 */
	private static final int[] DISTANCES = { -1, 1, 5, 10, 25, 50 };

	/** keyword values behind the spinner rows; row 0 ("Any") is null */
	private final List<String> regionKeywords = new ArrayList<String>();
	private final List<String> categoryKeywords = new ArrayList<String>();
	/** year, 0-based month, day; -1 when not chosen */
	private final int[] fromDate = { -1, -1, -1 };
	private final int[] toDate = { -1, -1, -1 };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
		{
			// The date arrays are still all -1 here, and the keywords are null rather than an
			// empty array.
			startResults(getIntent().getStringExtra(SearchManager.QUERY), null, fromDate, toDate, -1);
			// Finishing leaves no empty form behind the results screen.
			finish();
			return;
		}
		setContentView(R.layout.search);
		setTitle(getIntent().getStringExtra("Name"));
		loadKeywords();
		setupSpinner(R.id.region_spinner, R.string.region_search_prompt, labels(regionKeywords));
		setupSpinner(R.id.category_spinner, R.string.category_search_prompt, labels(categoryKeywords));
		List<String> distances = new ArrayList<String>();
		// For example, 1 gives "Within 1 mile", 25 gives "Within 25 miles" and -1 gives "Any
		// distance".
		for (int d : DISTANCES)
			distances.add(d < 0 ? "Any distance" : "Within " + d + (d == 1 ? " mile" : " miles"));
		setupSpinner(R.id.distance_spinner, R.string.distance_search_prompt, distances);
		setupDateButton(R.id.from_button, R.id.from_date, fromDate);
		setupDateButton(R.id.to_button, R.id.to_date, toDate);

		findViewById(R.id.searchme).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				List<String> keywords = new ArrayList<String>();
				// Row positions index the keyword lists directly. Row 0 yields null and adds no
				// keyword.
				String region = regionKeywords.get(((Spinner) findViewById(R.id.region_spinner)).getSelectedItemPosition());
				String category = categoryKeywords.get(((Spinner) findViewById(R.id.category_spinner)).getSelectedItemPosition());
				if (region != null)
					keywords.add(region);
				if (category != null)
					keywords.add(category);
				int distance = DISTANCES[((Spinner) findViewById(R.id.distance_spinner)).getSelectedItemPosition()];
				// An empty query is still sent, as an empty string.
				String query = ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
				// The date arrays hold whatever the pickers last set. startResults copies their
				// values into extras straight away.
				startResults(query, keywords.toArray(new String[keywords.size()]), fromDate, toDate, distance);
			}
		});
	}

	private void startResults(String query, String[] keywords, int[] from, int[] to, int distance)
	{
		MyLog.d(TAG, "search '" + query + "' distance " + distance);
		Intent intent = new Intent(this, ScheduleSearchResultsActivity.class);
		intent.putExtra("SearchQuery", query);
		intent.putExtra("FromYear", from[0]);
		intent.putExtra("FromMonth", from[1]);
		intent.putExtra("FromDay", from[2]);
		intent.putExtra("ToYear", to[0]);
		intent.putExtra("ToMonth", to[1]);
		intent.putExtra("ToDay", to[2]);
		intent.putExtra("Keywords", keywords);
		intent.putExtra("DistanceFilter", distance);
		startActivity(intent);
	}

	/**
	 * Event keywords. Those also carried by a Location item are regions, the others categories.
	 */
	private void loadKeywords()
	{
		// Row 0 of each spinner is "Any". These null placeholders keep list positions equal to
		// spinner positions.
		regionKeywords.add(null);
		categoryKeywords.add(null);
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			// Lists only keywords attached to at least one event. The EXISTS column is 1 when any
			// Location item carries the keyword. DISTINCT applies to the keyword and flag pair,
			// and rows are ordered by keyword.
			Cursor cursor = database.rawQuery("SELECT DISTINCT Keywords.Keyword, EXISTS (SELECT 1 FROM ItemKeywords ik "
					+ "JOIN Item ON Item._id = ik.ItemID WHERE ik.KeywordID = Keywords._id AND Item.ItemType LIKE 'Location') "
					+ "FROM Keywords JOIN ItemKeywords ON ItemKeywords.KeywordID = Keywords._id "
					+ "JOIN Event ON Event.ItemId = ItemKeywords.ItemID ORDER BY Keywords.Keyword");
			while (cursor.moveToNext())
			{
				String keyword = cursor.getString(0);
				// Null or empty keywords are skipped. The flag sends each keyword to the region
				// list or the category list.
				if (keyword != null && keyword.length() > 0)
					(cursor.getInt(1) != 0 ? regionKeywords : categoryKeywords).add(keyword);
			}
			cursor.close();
		}
		finally
		{
			// Unlocks even when the query throws.
			database.unlock();
		}
	}

	/** Display names: leading '$' dropped, first letter upper-cased; row 0 is "Any". */
	private static List<String> labels(List<String> keywords)
	{
		List<String> labels = new ArrayList<String>();
		for (String keyword : keywords)
		{
			if (keyword == null)
			{
				labels.add("Any");
				continue;
			}
			// For example, "$park" becomes "Park" and "tour" becomes "Tour". A keyword that is
			// only "$" gives an empty label.
			String name = keyword.charAt(0) == '$' ? keyword.substring(1) : keyword;
			labels.add(name.length() > 0 ? Character.toUpperCase(name.charAt(0)) + name.substring(1) : name);
		}
		return labels;
	}

	private void setupSpinner(int spinnerId, int promptId, List<String> rows)
	{
		Spinner spinner = (Spinner) findViewById(spinnerId);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rows);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setPrompt(getString(promptId));
		spinner.setAdapter(adapter);
	}

	private void setupDateButton(int buttonId, int textId, final int[] date)
	{
		final TextView dateText = (TextView) findViewById(textId);
		dateText.setText("Any");
		findViewById(buttonId).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Calendar shown = Calendar.getInstance();
				// With a date already chosen, the picker opens on it; otherwise it opens on today.
				if (date[0] != -1)
					shown.set(date[0], date[1], date[2]);
				new DatePickerDialog(SearchActivity.this, new DatePickerDialog.OnDateSetListener()
				{
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						// Writing into the passed array updates fromDate or toDate itself, which
						// the Search button reads.
						date[0] = year;
						date[1] = month;
						date[2] = day;
						Calendar chosen = Calendar.getInstance();
						chosen.set(year, month, day);
						// The month is 0-based, as Calendar expects. The date is shown in the
						// default locale's format.
						dateText.setText(DateFormat.getDateInstance().format(chosen.getTime()));
					}
				}, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}
}
