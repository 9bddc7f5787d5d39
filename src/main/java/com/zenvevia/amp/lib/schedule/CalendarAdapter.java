/*
 * Supplies one view per day cell for a month calendar grid, one cell for each entry in the
 * supplied CalendarEventStatus list. The constructor fixes the displayed month's bounds and a
 * "today" value. getView sorts each day into one of four kinds: today, outside the month, with
 * events, or without events. It then hands off to one styling helper per kind, and every helper
 * ends in setColors. A boolean resource read once at construction decides whether cells are styled
 * with background drawables or with plain colours.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
	
	private static final String TAG = "CalendarActivity";
    private Context context;
    private int month;
    private int year;
    private List<CalendarEventStatus> dates;
    /**
     * These bounds decide whether a cell's date belongs to the displayed month. Dates before
     * startOfMonth or after endOfMonth get other-month styling.
     */
    private Calendar startOfMonth;
    private Calendar endOfMonth;
    private LayoutInflater mInflater;
	boolean useImages;
	/**
	 * Today's date with hour, minute and second zeroed; milliseconds are left as they were. It is
	 * captured once, so today highlighting and dateHasPassed both refer to the day the adapter was
	 * built.
	 */
	private Calendar now;
 	
    /**
     * Day-kind codes compared only inside getView; they just need to be distinct.
     */
    private int EVENT_DAY = 1;
    private int NO_EVENT_DAY = 2;
    private int OTHER_MONTH_DAY = 3;
    private int TODAY = 4;

   
    
	/**
	 * Derives the month bounds from monthC: its first day and its last day, both at 00:00. For a
	 * Calendar in February 2024, getActualMaximum gives 29.
	 */
	public CalendarAdapter(Context context, Calendar monthC, List<CalendarEventStatus> dates) {
		this(context, monthC, getStartOfMonth(monthC), getEndOfMonth(monthC), dates);
	}
	
	/**
	 * The endOfMonth object passed in is changed in place, not copied.
	 */
	public CalendarAdapter(Context context, Calendar monthC, Calendar startOfMonth, Calendar endOfMonth, List<CalendarEventStatus> dates) {
    	this.context=context;
    	month=monthC.get(Calendar.MONTH);
    	year=monthC.get(Calendar.YEAR);
    	this.dates = dates;
    	this.startOfMonth = startOfMonth;
    	this.endOfMonth = endOfMonth;
    	// Pushes the end bound to 23:59:59 so that a cell dated on the last day at any earlier
    	// time is not treated as after the month. For example, 31 March 00:00 becomes 31 March
    	// 23:59:59.
    	endOfMonth.set(Calendar.HOUR_OF_DAY, 23);
    	endOfMonth.set(Calendar.MINUTE, 59);
    	endOfMonth.set(Calendar.SECOND, 59);
    	mInflater = LayoutInflater.from(context);
    	// Read once, so every cell this adapter styles uses the same mode, drawables or colours.
    	useImages = context.getResources().getBoolean(R.bool.calendar_has_bkg_images);
    	now = Calendar.getInstance();
    	now.set(Calendar.HOUR_OF_DAY, 0);
    	now.set(Calendar.MINUTE, 0);
    	now.set(Calendar.SECOND, 0);
    	
    }
	
	
	/**
	 * GregorianCalendar(year, month, 1) in the default time zone, at 00:00:00.000.
	 */
	private static Calendar getStartOfMonth(Calendar inVal) {
		return new GregorianCalendar(inVal.get(Calendar.YEAR), inVal.get(Calendar.MONTH), 1);
	} 
	
	/**
	 * getActualMaximum is taken from inVal's own month, so a Calendar in February 2023 yields day
	 * 28.
	 */
	private static Calendar getEndOfMonth(Calendar inVal) {
		return new GregorianCalendar(inVal.get(Calendar.YEAR), inVal.get(Calendar.MONTH), inVal.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * The list alone sizes the grid, so it must already include any padding days outside the
	 * month.
	 */
	public int getCount() {
		return dates.size();
	}

	/**
	 * Cells are read straight from dates in getView, so getItem and getItemId are not used for
	 * lookup.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Copies year, month and day onto the current clock time and compares the result with now,
	 * which is today at 00:00:00. With now at 10 May 00:00:00, a day of 9 May gives 9 May at the
	 * current time, which is before now, so true. A day of 10 May gives today at the current time,
	 * which is not before now, so false.
	 */
	private boolean dateHasPassed(Calendar day) {
	    Calendar date=Calendar.getInstance();
	    date.set(Calendar.MONTH,day.get(Calendar.MONTH));
	    date.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));
	    date.set(Calendar.YEAR, day.get(Calendar.YEAR));
	    if (date.before(now)) {
	    	return true;
	    } else {
	    	return false;
	    }
	}
 
	/**
	 * Caches the cell's TextView in the view's tag so that recycled cells skip findViewById.
	 */
	class CalendarHolder {
		TextView tv;
	}
	
	/**
	 * Styling and the day number are set for every cell, whether newly inflated or a recycled
	 * convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarEventStatus eventStatus = dates.get(position);
		Calendar date = eventStatus.getCalendar();
		CalendarHolder calHolder;

		if (convertView == null) {
			// Inflated with no parent; the holder is attached as the tag before first use.
			convertView = mInflater.inflate(R.layout.cell_calendar, null);
			calHolder = new CalendarHolder();
			calHolder.tv = (TextView) convertView.findViewById(R.id.date_cell);
			convertView.setTag(calHolder);
		} else {
			calHolder = (CalendarHolder) convertView.getTag();
		}
			int day = date.get(Calendar.DAY_OF_MONTH);
			
			int dayType;
			// these are in order of precedence: today's coloring wins over event coloring
			if (context.getResources().getBoolean(R.bool.highlight_today) && now.get(Calendar.YEAR) == date.get(Calendar.YEAR) && now.get(Calendar.MONTH) == date.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
				dayType = TODAY;
			} else if (date.before(startOfMonth) || date.after(endOfMonth)) {
				dayType = OTHER_MONTH_DAY;
			} else if (eventStatus.hasEvents()) {
				Log.d(TAG, "has events");
				dayType = EVENT_DAY;
			} else {
				Log.d(TAG, "no events");
				dayType = NO_EVENT_DAY;
			}
			
			// now set the right colors
			if (dayType == EVENT_DAY) {
				setupEventColors(date, convertView, calHolder.tv, useImages);
			} else if (dayType == TODAY) {
				setupToday(convertView, calHolder.tv, useImages);
			} else if (dayType == OTHER_MONTH_DAY) {
				setupOtherMonthDay(convertView, calHolder.tv, useImages);
			} else {
				setNoEventsColors(convertView, calHolder.tv, useImages);
			} 
		// The text is only the day-of-month number, for example "7".
		String dateString = "" + date.get(Calendar.DAY_OF_MONTH);
		calHolder.tv.setText(dateString);

		return convertView;
	}

	/**
	 * In image mode only the drawable is set and bgColor stays 0; in colour mode the drawable
	 * stays null. The text colour is set in both modes.
	 */
	private void setupOtherMonthDay(View convertView, TextView tv, boolean useImages) {
		Drawable bgImage = null;
		int bgColor = 0;
		if (useImages) {
			bgImage = context.getResources().getDrawable(R.drawable.cal_day_none);
		} else {
			bgColor = context.getResources().getColor(R.color.calendar_not_day_bkg);
		}			
		int textColor = context.getResources().getColor(R.color.calendar_not_day);
		setColors(convertView, tv, useImages, bgImage, bgColor, textColor);
	}


	private void setupToday(View convertView, TextView tv, boolean useImages) {
		Drawable bgImage = null;
		int bgColor = 0;
		if (useImages) {
			bgImage = context.getResources().getDrawable(R.drawable.cal_today);
		} else {
			bgColor = context.getResources().getColor(R.color.calendar_today_bkg);
		}			
		int textColor = context.getResources().getColor(R.color.calendar_today_text);
		setColors(convertView, tv, useImages, bgImage, bgColor, textColor);
		

	}


	/**
	 * In image mode, an event day that has already passed gets the same drawable and text colour
	 * as a day without events. Today or a later day gets the "on" drawable, which is replaced by
	 * the one AppDomain.getResID looks up when has_multiple_domains is set. Colour mode ignores
	 * whether the day has passed.
	 */
	private void setupEventColors(Calendar day, View convertView, TextView tv, boolean useImages) {
		Drawable bgImage = null;
		int bgColor = 0;
		boolean hasMultipleDomains = context.getResources().getBoolean(R.bool.has_multiple_domains);
		int textColor;
		if (useImages) {
			if (dateHasPassed(day)) {
				bgImage = context.getResources().getDrawable(R.drawable.cal_day_off);
				textColor = context.getResources().getColor(R.color.calendar_no_event_day);
			} else {
				bgImage = context.getResources().getDrawable(R.drawable.cal_day_on);
				textColor = context.getResources().getColor(R.color.calendar_event_day);
				if (hasMultipleDomains) {
					int resId = AppDomain.getResID(context.getApplicationContext(),"cal_day_on", "drawable");
					Drawable domainDrawable = context.getResources().getDrawable(resId);
					if (domainDrawable != null) {
						bgImage = domainDrawable;
					}						
				}
			}
		} else {
			bgColor = context.getResources().getColor(R.color.calendar_event_bkg);
			textColor = context.getResources().getColor(R.color.calendar_event_day);
		}						
		
		setColors(convertView, tv, useImages, bgImage, bgColor, textColor);
	}
	
	private void setNoEventsColors(View convertView, TextView tv, boolean useImages) {
		Drawable bgImage = null;
		int bgColor = 0;
		
		if (useImages) {
			bgImage = context.getResources().getDrawable(R.drawable.cal_day_off);
		} else {
			bgColor = context.getResources().getColor(R.color.calendar_not_event_bkg);
		}			
		int textColor = context.getResources().getColor(R.color.calendar_no_event_day);
		setColors(convertView, tv, useImages, bgImage, bgColor, textColor);
		
	}

	/**
	 * The drawable is used only when image mode is on and a drawable exists. Otherwise bgColor is
	 * applied, and that is 0 (transparent) whenever an image-mode helper left the drawable null.
	 */
	private void setColors(View convertView, TextView tv, boolean useImages, Drawable bgImage, int bgColor, int textColor) {
		if (useImages && bgImage != null) {
			convertView.setBackgroundDrawable(bgImage);
		} else {
			convertView.setBackgroundColor(bgColor);
		}			
		tv.setTextColor(textColor);		
	}	

}
