package com.zenvevia.amp.lib.flurry;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.schedule.Event;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that report analytics events through FlurryAgent. The event names and parameter
 * keys are the strings the reports are keyed by, so renaming one starts a new series.
 */
public class FlurryManager {
	
	public static void logPageView(Item item)
	{
		// The item must not be null. Its name becomes the page title.
		logPageView(item.getName());
	}
	
	public static void logPageView(String title)
	{
		//Add event named "Page View" with a parameter of "Page Title" whose value is the name
		Map<String, String> params = new HashMap<String, String>();
		params.put("Page Title", title);
		FlurryAgent.onEvent("Page View", params);
		// Each page view is recorded twice: once as a named event that carries the title, and once
		// as a plain page-view count.
		FlurryAgent.onPageView();
	}
	
	public static void addMyScheduleEvent(Event event)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("Event Name", event.getName());
		FlurryAgent.onEvent("Event added to Schedule", params);
	}
	
	public static void followFriend()
	{
		FlurryAgent.onEvent("New Friend Being Followed");
	}

	public static void createPin() 
	{
		FlurryAgent.onEvent("User Requested a PIN");
	}

	public static void nearMePressed() 
	{
		FlurryAgent.onEvent("Near Me Pressed");
	}

	public static void selectParkingLot(String lotName) 
	{
		//Add event named "Parking Lot Selected" with a parameter of "Lot Name" whose value is the lot name
		Map<String, String> params = new HashMap<String, String>();
		params.put("Lot Name", lotName);
		FlurryAgent.onEvent("Parking Lot Selected", params);
	}

	public static void snComment() 
	{
		FlurryAgent.onEvent("Social Network Post Made");
	}

	public static void snPhotoPosted() 
	{
		FlurryAgent.onEvent("Facebook Photo Post");
	}

	public static void facebookLogin() 
	{
		FlurryAgent.onEvent("User Logged into Facebook");
	}
	
	public static void twitterLogin() 
	{
		FlurryAgent.onEvent("User Logged into Twitter");
	}
}
