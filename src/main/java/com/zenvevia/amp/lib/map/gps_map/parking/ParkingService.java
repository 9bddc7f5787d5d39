/*
 * Holds fixed layout tables for parking lots drawn on a map image, fetches live lot status from
 * the content server, and shows that status in an info panel on the map screen. getParkingUpdate
 * builds the server address through getParkingUrl, parses the JSON reply in two steps with Gson,
 * and turns it into a map keyed by item id through parseLots. showParkingInfo turns one lot into
 * HTML text and a click handler that opens the item's screen, passing the capacity text along. The
 * static tables are built once at class load and shared by all callers.
 */
package com.zenvevia.amp.lib.map.gps_map.parking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.ConnectionModeService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class ParkingService {
	public static final String TAG = "ParkingService";
	/**
	 * Filled lazily by getParkingUrl and then reused, so the context given on the first call
	 * decides the address for the rest of the process.
	 */
	public static String parkingUrl;
	public static final String NO_TYPE = "none";
	public static final String PERCENT_TYPE = "percentage";
	public static final String BOOL_TYPE = "boolean";
	
	/**
	 * Map from lot item id to a fixed color and x/y value; each entry's percentFull stays at its
	 * default of 0 until set.
	 */
	public static final Map<Integer, ParkingDetails> ON_SITE_INFO;
	public static final Map<Integer, ParkingDetails> EXPRESS_INFO;
	public static final Map<Integer, ParkingDetails> ON_SITE_INFO_WITHOUT_GREEN;
	/**
	 * The three tables are wrapped as unmodifiable maps, so a put on any of them throws at
	 * runtime. Every entry uses the same parsed color. In ON_SITE_INFO the y values rise by 80 per
	 * lot (110, 190, ... 510), and ON_SITE_INFO_WITHOUT_GREEN holds only the first three of its
	 * ids, with other values.
	 */
	static
	{
		Map<Integer,ParkingDetails> tempMap = new HashMap<Integer,ParkingDetails>();
		tempMap.put(27311, new ParkingDetails(27311, Color.parseColor("#FF000000"), 50, 110));
		tempMap.put(27647, new ParkingDetails(27647, Color.parseColor("#FF000000"), 50, 190));
		tempMap.put(27312, new ParkingDetails(27312, Color.parseColor("#FF000000"), 50, 270));
		tempMap.put(28123, new ParkingDetails(28123, Color.parseColor("#FF000000"), 50, 350));
		
		tempMap.put(27309, new ParkingDetails(27309, Color.parseColor("#FF000000"), 50, 430));
		tempMap.put(34470, new ParkingDetails(34470, Color.parseColor("#FF000000"), 50, 510));
		ON_SITE_INFO = Collections.unmodifiableMap(tempMap);
		
		Map<Integer,ParkingDetails> tempMap1 = new HashMap<Integer,ParkingDetails>();
		tempMap1.put(27311, new ParkingDetails(27311, Color.parseColor("#FF000000"), 40, 200));
		tempMap1.put(27647, new ParkingDetails(27647, Color.parseColor("#FF000000"), 40, 250));
		tempMap1.put(27312, new ParkingDetails(27312, Color.parseColor("#FF000000"), 40, 280));
		ON_SITE_INFO_WITHOUT_GREEN = Collections.unmodifiableMap(tempMap1);
		
		Map<Integer,ParkingDetails> tempMap2 = new HashMap<Integer,ParkingDetails>();
		tempMap2.put(27317, new ParkingDetails(27317, Color.parseColor("#FF000000"), 210, 150));
		tempMap2.put(27647, new ParkingDetails(27647, Color.parseColor("#FF000000"), 290, 186));
		tempMap2.put(27316, new ParkingDetails(27316, Color.parseColor("#FF000000"), 275, 222));
		tempMap2.put(27318, new ParkingDetails(27318, Color.parseColor("#FF000000"), 300, 258));
		tempMap2.put(27319, new ParkingDetails(27319, Color.parseColor("#FF000000"), 250, 294));
		EXPRESS_INFO = Collections.unmodifiableMap(tempMap2);
	}
	
	public final static ArrayList<ParkingButtonInfo> ONSITE_BUTTON_INFO;
	public final static ArrayList<ParkingButtonInfo> ONSITE_BUTTON_INFO_WITHOUT_GREEN;
	public final static ArrayList<ParkingButtonInfo> EXPRESS_BUTTON_INFO;

	
	static {
		ArrayList<ParkingButtonInfo> list = new ArrayList<ParkingButtonInfo>();
		list.add(new ParkingButtonInfo(27311, 20, 57, 140, 70));
		list.add(new ParkingButtonInfo(27647, 20, 135, 140, 70));
		list.add(new ParkingButtonInfo(27312, 20, 217, 140, 70));
		list.add(new ParkingButtonInfo(28123, 20, 297, 140, 70));
		list.add(new ParkingButtonInfo(27309, 20, 380, 140, 70));
		list.add(new ParkingButtonInfo(34470, 20, 459, 140, 70));
		list.add(new ParkingButtonInfo(28123, 351, 625, 110, 115));
		list.add(new ParkingButtonInfo(27647, 540, 125, 180, 165));
		list.add(new ParkingButtonInfo(27311, 200, 463, 165, 158));
		list.add(new ParkingButtonInfo(27312, 460, 875, 300, 225));
		list.add(new ParkingButtonInfo(27309, 465, 690, 191, 182));
		list.add(new ParkingButtonInfo(34470, 459, 450, 120, 135));
		ONSITE_BUTTON_INFO = list;
		ArrayList<ParkingButtonInfo> list1 = new ArrayList<ParkingButtonInfo>();
		list1.add(new ParkingButtonInfo(27311, 30, 175, 170, 95));
		list1.add(new ParkingButtonInfo(27647, 30, 297, 170, 95));
		list1.add(new ParkingButtonInfo(27312, 30, 365, 170, 95));
		list1.add(new ParkingButtonInfo(27647, 540, 125, 180, 165));
		list1.add(new ParkingButtonInfo(27311, 200, 463, 165, 158));
		list1.add(new ParkingButtonInfo(27312, 460, 875, 300, 225));
		ONSITE_BUTTON_INFO_WITHOUT_GREEN = list1;
		ArrayList<ParkingButtonInfo> list2 = new ArrayList<ParkingButtonInfo>();
		//button bounding boxes
		list2.add(new ParkingButtonInfo(27317, 270, 122, 110, 34));
		list2.add(new ParkingButtonInfo(27647, 350, 158, 110, 34));
		list2.add(new ParkingButtonInfo(27316, 340, 194, 110, 34));
		list2.add(new ParkingButtonInfo(27318, 360, 230, 110, 34));
		list2.add(new ParkingButtonInfo(27319, 315, 266, 110, 34));
		//parking lot icon bounding boxes
		list2.add(new ParkingButtonInfo(27317, 258, 488, 30, 30));
		list2.add(new ParkingButtonInfo(27647, 322, 588, 30, 30));
		list2.add(new ParkingButtonInfo(27316, 274, 618, 30, 30));
		list2.add(new ParkingButtonInfo(27318, 266, 648, 30, 30));
		list2.add(new ParkingButtonInfo(27319, 318, 674, 30, 30));
		EXPRESS_BUTTON_INFO = list2;
	}

	/**
	 * A percentFull of -1 marks a lot as closed; any other value, including 0, counts as open.
	 */
	public static boolean isDisabled(ParkingLot lot) {
		return lot.getPercentFull() == -1;
	}
	
	/**
	 * Needs a non-null parkingLocation and a ctx that is an AbstractGpsMapActivity, since
	 * resetOtherListeners casts it. When lot is null the text view keeps its old text, but the
	 * panel is still shown and the click handler is still replaced.
	 */
	public static void showParkingInfo(LinearLayout infoView, TextView infoTextView, ParkingLot lot, final AmpLocation parkingLocation, final Context ctx){
		String capacityString = null;
		if (lot != null){
			Log.d(TAG,"touched lot name:" + parkingLocation.getName());
			final StringBuilder parkingNameBuilder = new StringBuilder();
			parkingNameBuilder.append("<b>").append(parkingLocation.getName()).append("</b>");
			 // A type other than the boolean or percentage strings, or a null type, leaves only
			 // the bold name and a null capacity. The type match ignores case.
			 if (lot.getType() != null) {
					String status = null;
					if(lot.getType().equalsIgnoreCase(BOOL_TYPE)){
						if(isDisabled(lot)){
							status = "Closed";
						}else{
							status = "Open";
						}
						capacityString = status;
						parkingNameBuilder.append("<br/>" + status);
					}else if(lot.getType().equalsIgnoreCase(PERCENT_TYPE)){
						// Example: percentFull 63 gives the text "63% Full" and a capacity of
						// "63"; percentFull -1 gives "Closed" for both.
						status = lot.getPercentFull() + "% Full";
						if(isDisabled(lot)){
							status = "Closed";
							capacityString = status;
						}else{
							capacityString = lot.getPercentFull()+"";
						}
						parkingNameBuilder.append("<br/>" + status);
					}
			}
			infoTextView.setText(Html.fromHtml(parkingNameBuilder.toString()));
			infoTextView.setGravity(Gravity.CENTER);
			infoTextView.setTextSize((float) 14.0);
		}
		infoView.setVisibility(View.VISIBLE);
		// Other overlay info listeners are reset before this panel's listener is set, so the new
		// handler is not mixed with older ones.
		resetOtherListeners(ctx);
		// Copied into a final local so the anonymous listener can capture it.
		final String capacity = capacityString;
		infoTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int itemId = parkingLocation.getItemId();
				Log.d(TAG,"Item id is " + itemId);
				// An item id of 0 means there is no screen to open, so the click does nothing.
				if(itemId != 0){
					Log.d(TAG,"Logging touch of " + parkingLocation.getName() + " to Flurry.");
					FlurryManager.selectParkingLot(parkingLocation.getName());
					Intent intent = Factory.getNavigationManager().getIntentForItem(ctx,itemId);
					//Check if there is a percentage or boolean string (capacity string)
					if(capacity != null){
						Log.d(TAG, "setting capacity String:" + capacity);
						intent.putExtra("parkingPercentFull", capacity);
					}else{
						Log.d(TAG, "No capacity string");
					}
					ctx.startActivity(intent);
				}
			}
		});
		
	}

	private static void resetOtherListeners(Context ctx) {
		Log.d(TAG, "should be resetting LocationOverlay listeners");
		AbstractGpsMapActivity mapAct = ((AbstractGpsMapActivity) ctx);
		// The overlay can be null, in which case there is nothing to reset.
		if(mapAct.getLocationsOverlay() != null){
			mapAct.getLocationsOverlay().resetInfoListeners();
		}
	}
	
	/**
	 * Builds host_name + "Content.svc/app/" + the app domain id string +
	 * "/appdomainsetting/parkinginfo" once, then returns the cached value.
	 */
	public static String getParkingUrl(Context ctx)
	{
		if(parkingUrl == null){
			String contentService = ctx.getResources().getString(R.string.host_name) + 
				   "Content.svc/app/" + ctx.getResources().getString(AppDomain.getResID(ctx, "app_domain_id"));
			parkingUrl = contentService + "/appdomainsetting/parkinginfo";
		}
		Log.d(TAG, "Parking service is " + parkingUrl);
		return parkingUrl;
	}

	/**
	 * Gets a map of current parking lot information from the server.
	 * @param ctx A reference to the current context.
	 * @return A map of updated parking lot information, or null when not in connected mode.
	 */
	public static HashMap<Integer, ParkingLot> getParkingUpdate(Context ctx) {
		// Three outcomes: null when not in connected mode or when the lot array parses to null; an
		// empty map when the connection times out, no reader comes back, or the outer object
		// parses to null; otherwise the parsed lots.
		ConnectionModeService svc = new ConnectionModeService();
		if (svc.isConnectedMode()){
			HttpAmpService httpService = new HttpAmpService(getParkingUrl(ctx));
			JsonReader reader = null;
			try {
				reader = httpService.getReader();
			} catch (ConnectTimeoutException e1) {
				e1.printStackTrace();
			}
			// This check sits before the try so that the finally block below never closes a null
			// reader.
			if(reader == null){
				Log.d(TAG,"error retrieving lots");
				return new HashMap<Integer,ParkingLot>();
			}
			
			try {
			GsonBuilder build = new GsonBuilder();
			Gson gson = build.create();
			ParkingObjectTO parkingObjTO = null;
			parkingObjTO = gson.fromJson(reader, ParkingObjectTO.class);
			if(parkingObjTO == null){
				Log.d(TAG,"error retrieving lots");
				return new HashMap<Integer,ParkingLot>();
			}
			// The lot info held by the outer object is parsed a second time, with the same Gson
			// instance, into the array type.
			ParkingArrayTO parkingArrTO = gson.fromJson(parkingObjTO.getLotInfo(), ParkingArrayTO.class);
			if(parkingArrTO != null){
				return parseLots(parkingArrTO);
			}else{
				// No return here, so control leaves the try, the reader is closed, and the method
				// returns null below.
				Log.d(TAG,"error retrieving lots");
			}
			} finally {
				// Runs on every path out of the try, including the returns, so the HTTP reader is
				// always closed once it was obtained.
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Convenience method for converting a {@link ParkingArrayTO} object to a {@link HashMap} of {@link ParkingLot} objects keyed by the parking 
	 * lot's itemId for faster access speeds.
	 * @param lotsTo The ParkingArrayTO object that will be converted.
	 * @return The list of ParkingLots retrieved from the ParkingArrayTO object, in {@link HashMap} form.
	 */
	public static HashMap<Integer, ParkingLot> parseLots(ParkingArrayTO lotsTo) {
		HashMap<Integer, ParkingLot> lots = new HashMap<Integer, ParkingLot>();

		// If two transfer objects share an item id, the later one replaces the earlier in the map.
		// An empty lot list gives an empty map.
		for (ParkingLotTO plto : lotsTo.getParkingLots()) {
			ParkingLot lot = new ParkingLot(plto);
			lots.put(lot.getItemId(),lot);
		}
		return lots;
	}
	
	/**
	 * Fixed per-lot values for the tables above; only percentFull is left out of the constructor
	 * and must be set separately.
	 */
	public static class ParkingDetails
	{
		private int percentFull;
		private int parkingId;
		private int parkingColor;
		private int parkingXVal;
		private int parkingYVal;
		
		public ParkingDetails(int parkingId,int parkingColor, int parkingXVal,int parkingYVal)
		{
			this.parkingId = parkingId;
			this.parkingColor = parkingColor;
			this.parkingXVal = parkingXVal;
			this.parkingYVal = parkingYVal;
		}
		
		public int getParkingId() {
			return parkingId;
		}
		public void setParkingId(int parkingId) {
			this.parkingId = parkingId;
		}
		public int getParkingColor() {
			return parkingColor;
		}
		public void setParkingColor(int parkingColor) {
			this.parkingColor = parkingColor;
		}
		public int getParkingXVal() {
			return parkingXVal;
		}
		public void setParkingXVal(int parkingXVal) {
			this.parkingXVal = parkingXVal;
		}
		public int getParkingYVal() {
			return parkingYVal;
		}
		public void setParkingYVal(int parkingYVal) {
			this.parkingYVal = parkingYVal;
		}
		public void setPercentFull(int percentFull) {
			this.percentFull = percentFull;
		}
		public int getPercentFull() {
			return percentFull;
		}
	}
	
	/**
	 * Fields are package-private, so classes in this package can read them directly as well as
	 * through the getters.
	 */
	public static class ParkingButtonInfo
	{
		int itemId;
		int topLeftX;
		int topLeftY;
		int width;
		int height;
		
		public ParkingButtonInfo(int itemId,int topLeftX, int topLeftY,int width,int height)
		{
			this.itemId = itemId;
			this.topLeftX = topLeftX;
			this.topLeftY = topLeftY;
			this.width = width;
			this.height = height;
		}
		public int getItemId() {
			return itemId;
		}
		public void setItemId(int itemId) {
			this.itemId = itemId;
		}
		public int getTopLeftX() {
			return topLeftX;
		}
		public void setTopLeftX(int topLeftX) {
			this.topLeftX = topLeftX;
		}
		public int getTopLeftY() {
			return topLeftY;
		}
		public void setTopLeftY(int topLeftY) {
			this.topLeftY = topLeftY;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		
	}
}
