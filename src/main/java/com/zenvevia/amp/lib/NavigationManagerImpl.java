/*
 * Turns content items stored in the main database into Android Intents and starts them. Most
 * navigation ends in getIntentForItem(Context, Item), which reads the item's extra properties into
 * a map and picks a target activity from the item type plus those properties; the id-based and
 * name-based overloads first load the Item row and then delegate to it.
 * handleItemClickAndLoadActivity adds location-to-map redirection and internal links, shows a
 * shared progress dialog, and then calls checkCredentialsAndStartActivity, which compares the
 * item's AccessLevel with the user's role before starting. Each query this class runs on the main
 * database is bracketed by lock() and unlock() in a finally block. Paid features are gated by
 * havePro, which reads a "Purchases" preferences file that the static billing service and purchase
 * observer update.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zenvevia.amp.lib.accesso.BuyTicketsActivity;
import com.zenvevia.amp.lib.accesso.PastOrderSearchActivity;
import com.zenvevia.amp.lib.auth.Credentials;
import com.zenvevia.amp.lib.auth.LoginDialog;
import com.zenvevia.amp.lib.auth.LoginExampleActivity;
import com.zenvevia.amp.lib.auth.MemberCardActivity;
import com.zenvevia.amp.lib.billing.BillingService;
import com.zenvevia.amp.lib.billing.Consts;
import com.zenvevia.amp.lib.billing.PurchaseObserver;
import com.zenvevia.amp.lib.billing.ResponseHandler;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.ff.FriendFinderActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.NearestLocationActivity;
import com.zenvevia.amp.lib.map.AmpMapActivity;
import com.zenvevia.amp.lib.map.StaticMapActivity;
import com.zenvevia.amp.lib.map.ar.ArMapActivity;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.zenvevia.amp.lib.map.gps_map.parking.AdvancedParkingMapActivity;
import com.zenvevia.amp.lib.map.gps_map.tile.TileAssetMapActivity;
import com.zenvevia.amp.lib.map.gps_map.tile.ZippedTileMapActivity;
import com.zenvevia.amp.lib.map.parking.ExpressParkingMapActivity;
import com.zenvevia.amp.lib.map.parking.GpsParkingMapActivity;
import com.zenvevia.amp.lib.map.tiled.TileMapActivity;
import com.zenvevia.amp.lib.menu.FavoritableMenuActivity;
import com.zenvevia.amp.lib.menu.GridMenuActivity;
import com.zenvevia.amp.lib.menu.ImageMenuActivity;
import com.zenvevia.amp.lib.menu.KeywordGroupActivity;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.photoshare.PhotoShareActivity;
import com.zenvevia.amp.lib.poi.MediaItem;
import com.zenvevia.amp.lib.poi.PoiGroup;
import com.zenvevia.amp.lib.poi.PoiMenuActivity;
import com.zenvevia.amp.lib.poi.StandardPoiActivity;
import com.zenvevia.amp.lib.postcard.PhotoBoothActivity;
import com.zenvevia.amp.lib.postcard.PostcardActivity;
import com.zenvevia.amp.lib.qrcode.QrCaptureActivity;
import com.zenvevia.amp.lib.radio.AudioPlayerActivity;
import com.zenvevia.amp.lib.rss.LocalRssMenuActivity;
import com.zenvevia.amp.lib.schedule.CalendarActivity;
import com.zenvevia.amp.lib.schedule.CategoriesActivity;
import com.zenvevia.amp.lib.schedule.DayEventActivity;
import com.zenvevia.amp.lib.schedule.Event;
import com.zenvevia.amp.lib.schedule.EventManager;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.schedule.ScheduleActivity;
import com.zenvevia.amp.lib.schedule.ScheduleViewActivity;
import com.zenvevia.amp.lib.schedule.ShiftedCalendarActivity;
import com.zenvevia.amp.lib.search.SearchActivity;
import com.zenvevia.amp.lib.sn.PbnProfileActivity;
import com.zenvevia.amp.lib.sn.ProfilePostModActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterHashTagActivity;
import com.zenvevia.amp.lib.survey.SurveyActivity;
import com.zenvevia.amp.lib.survey.SurveyAnswer;
import com.zenvevia.amp.lib.survey.SurveyQuestion;
import com.zenvevia.amp.lib.tour.CustomTourActivity;
import com.zenvevia.amp.lib.tour.TourActivity;
import com.zenvevia.amp.lib.tour.TourMenuActivity;
import com.zenvevia.amp.lib.upgrade.UpgradeDetailsActivity;
import com.zenvevia.amp.lib.video.VideoViewActivity;
import com.zenvevia.amp.lib.weather.WeatherActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationManagerImpl implements NavigationManager{

	private static final String TAG = "NavigationHelper";
	/**
	 * Product id sent in the purchase request and matched in AmpPurchaseObserver; a PURCHASED
	 * callback for any other id leaves the pro flag untouched.
	 */
	private static final String UPGRADE_ITEM = "pro_upgrade";
	private static final String TEST_UPGRADE_ITEM = "pro_upgrade";
	/**
	 * Single shared loading dialog. showLoadingDialog replaces it and hideLoadingDialog dismisses
	 * only the one shown last, so after two show calls in a row the first dialog is no longer
	 * reachable from here.
	 */
	private static ProgressDialog progressDialog;
	
	public static int UPGRADE_RESULT = 1;
	/**
	 * Extra-property key passed to SettingsManager with the item id, so an item's own setting can
	 * override the bypass_location_page resource default.
	 */
	public static String IEP_BYPASS_LOCATION_PAGE = "BypassLocationPage";
	/**
	 * Used both as the key for reading the AR map's maximum distance from the extra properties and
	 * as the Intent extra name for it.
	 */
	public static String IEP_AR_MAXIMUM_DISTANCE = "armaximumdistance";
	
	/**
	 * Static billing state shared by all instances. bindToBillingService replaces the service,
	 * handler and observer on every call, so they always belong to the Activity that bound most
	 * recently.
	 */
	static BillingService mBillingService;
    private static AmpPurchaseObserver mAmpPurchaseObserver;
    private static Handler mHandler;
    
    /**
     * Serves both as the extra-property key and as the Intent extra name for member card screens.
     */
    public static String IEP_MEMBER_CARD_YEAR_TEXT = "memberyeartext";
	
	/**
	 * Creates a fresh billing service, handler and purchase observer, registers the observer with
	 * ResponseHandler, and returns whether billing is supported, showing an alert when it is not.
	 * The service is given the nearest TabActivity ancestor as its context if one exists,
	 * otherwise ctx itself, while the observer always keeps ctx.
	 */
	private boolean bindToBillingService(Activity ctx) {
		//find this context's parent, set mHandler and mAmpPurchaseObserver variables accordingly
		Activity toPass = ctx;
		Activity iterator = ctx;
		// Walks up the parent chain and stops at the first TabActivity or at the top. For example,
		// a child of a TabActivity yields the TabActivity, and an activity with no parent yields
		// itself.
		do{
			iterator = iterator.getParent();
			if(iterator == null){
				break;
			}
			if(iterator instanceof TabActivity){
				toPass = iterator;
				break;
			}
		}while(true);
		mHandler = new Handler();
		mAmpPurchaseObserver = new AmpPurchaseObserver(mHandler, ctx);
		mBillingService = new BillingService();
		mBillingService.setContext(toPass);
		
		
		// Check if billing is supported.
        ResponseHandler.register(mAmpPurchaseObserver);
        // The observer is registered before this check and stays registered even when the check
        // fails and false is returned.
        if (!mBillingService.checkBillingSupported()) {
        	Log.d(TAG, "Billing unavailable");
        	AlertService.presentAlert(ctx, ctx.getString(R.string.billing_cannot_connect_title), ctx.getString(R.string.billing_cannot_connect_message));
        	return false;
        }
        return true;
	}

	/**
	 * Builds a GPSMapActivity Intent tied to the location that owns itemId. When that location id
	 * is positive, the map is centered and spanned from the location's latsetting, lonsetting and
	 * spansetting extra properties and given the advanced map id. Otherwise the Intent carries
	 * only parkId, and its SINGLE_TOP and CLEAR_TOP flags bring an existing map back instead of
	 * stacking another.
	 */
	@Override
	public Intent getIntentForGpsMapButton(Context ctx, int itemId){
		//get the map to which this button will be linked
		Intent newIntent = new Intent();
		newIntent = setGpsMapClass(newIntent, ctx);
		int id = LocationInfoManager.getAdvancedMapId();
		MyLog.d(TAG, "root id:"+itemId);
		// parkId is attached even when this lookup gives zero or a negative id.
		int locationIdForMap = LocationInfoManager.getLocationIdForId(itemId);
		//if the root ID is a location, it is pinpointed.  otherwise, it is just to the map.
		MyLog.d(TAG, "location id: "+locationIdForMap);
		newIntent.putExtra("parkId", locationIdForMap);
		if(locationIdForMap > 0){  //this is a valid location
			//get the lat / lon span here, and center of map if set
			DatabaseService database = Factory.getMainDatabase();
			try {
				database.lock();
				String latString = database.getItemExtraProperty(locationIdForMap, "latsetting");
				String centerLon = database.getItemExtraProperty(locationIdForMap, "lonsetting");
				MyLog.d(TAG, "setting center:"+latString+","+centerLon);
				String span = database.getItemExtraProperty(locationIdForMap, "spansetting");
				// The center is sent only when both coordinates exist. One span value is used for
				// both ranges: spansetting 0.02 gives a window of 0.02 by 0.02 degrees.
				// Non-numeric text makes parseDouble throw, and the finally block still unlocks.
				if(latString != null && centerLon != null){
					double lat = Double.parseDouble(latString);
					double lon = Double.parseDouble(centerLon);
					newIntent.putExtra("centerLat", lat);
					newIntent.putExtra("centerLon", lon);
				}
				if(span != null){
					double latSpan = Double.parseDouble(span);
					double lonSpan = Double.parseDouble(span);
					newIntent.putExtra("latitudeRange", latSpan);
					newIntent.putExtra("longitudeRange", lonSpan);
				}
				// mapId is attached only on the valid-location path.
				newIntent.putExtra("mapId", id);
			}
			finally {
				database.unlock();
			}
		}else {
			newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return newIntent;
	}
	
	/**
	 * Returns the children of menuId in ItemSubItem.Rank order as MediaItems. Each is filled from
	 * its Item row plus its Caption, AccessibilityCaption, MediaType and MediaUrl extra
	 * properties; names are matched ignoring case and other properties are skipped. A menu with no
	 * children gives an empty list.
	 */
	@Override
	public ArrayList<MediaItem> getMediaItems(Context ctx, int menuId){
		ArrayList<MediaItem> items = null;
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			String query = "SELECT Item.* from Item JOIN ItemSubItem on Item._id = ItemSubItem.ChildId "
				+ "WHERE ItemSubItem.ParentId=? "
				+ "ORDER BY ItemSubItem.Rank";
			Log.d(TAG, "Query: "+query);
			Cursor getIds = database.rawQuery(query, Integer.toString(menuId));
			Log.d(TAG, "Found "+getIds.getCount() +" items");
			items = new ArrayList<MediaItem>();
			while(getIds.moveToNext()){
							
				String itemType;
				int itemId;
				itemId = getIds.getInt(getIds.getColumnIndex("_id"));
				MediaItem newItem = new MediaItem();
				
				newItem.setId(itemId);
				String extraItems = "Select PropertyName, Value FROM ItemExtraProperties WHERE ItemId = ?";
				String theId = Integer.toString(itemId);
				// One extra query runs per child while the lock is still held, so the lock covers
				// the whole list build.
				Cursor extraProps = database.rawQuery(extraItems, theId);
				Log.d(TAG, "item extra prop:"+extraItems);
				while(extraProps.moveToNext()){
					String propName = extraProps.getString(0);
					String propValue = extraProps.getString(1);
					// If a property name appears twice for one item, the later row wins, because
					// each match just calls the setter again.
					if(propName.equalsIgnoreCase("Caption")){
						newItem.setCaption(propValue);
					} else if(propName.equalsIgnoreCase("AccessibilityCaption")){
						newItem.setAccessCaption(propValue);
					} else if(propName.equalsIgnoreCase("MediaType")){
						newItem.setMediaType(propValue);
						Log.d(TAG,"setting type:"+propValue);
					} else if(propName.equalsIgnoreCase("MediaUrl")){
						newItem.setMediaUrl(propValue);
						Log.d(TAG, "setting media url:"+propValue);
					}
				
				}
				extraProps.close();
				Log.d(TAG, "done with item extra props");
				itemType = getIds.getString(getIds.getColumnIndex("ItemType"));
				newItem.setImageFileName(getIds.getString(getIds.getColumnIndex("ImageFileName")));
				newItem.setImageFolderName(getIds.getString(getIds.getColumnIndex("ImageFolderName")));
				newItem.setImageId(getIds.getInt(getIds.getColumnIndex("ImageId")));
				newItem.setImageUrl(getIds.getString(getIds.getColumnIndex("ImageUrl")));
				newItem.setItemType(itemType);
				newItem.setName(getIds.getString(getIds.getColumnIndex("Name")));
				newItem.setContent(getIds.getString(getIds.getColumnIndex("Content")));
				items.add(newItem);
			}
			getIds.close();
		} finally {
			database.unlock();
		}
		return items;
	}
	
	@Override
	public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item){
		Log.d(TAG, "onItemClick. id is "+item.getId());  
		Intent newIntent = new Intent();
		Log.d(TAG, "item is null?"+(item == null));
		// The resource gives the default and the item's own setting may override it. For example,
		// resource true with the item's property set to false leaves bypassPage false.
		Boolean bypassPage = ctx.getResources().getBoolean(R.bool.bypass_location_page);
		bypassPage = SettingsManager.getBooleanSetting(item.getId(), IEP_BYPASS_LOCATION_PAGE, bypassPage);
		Log.d(TAG, "bypass location page setting:"+bypassPage);
		Log.d(TAG, "item type: "+item.getItemType()+" content: "+item.getContent());
		if (item.getItemType().equalsIgnoreCase("Location") && bypassPage){
			// mapId 0 means the caller gave no map, so the item's parent map is looked up; if none
			// is found, nothing is started.
			if(mapId == 0){
				Item map = ItemManager.getParentMapForChild(item.getId());
				if(map != null){
					mapId = map.getId();
				} else {
					Log.d(TAG, "still don't know what map to use");
				}
			}
			if(mapId != 0){
				newIntent = this.getIntentForItem(ctx, mapId);
				// getIntentForItem returns null for maps it will not open, and then no dialog is
				// shown and nothing starts.
				if(newIntent != null)
				{
					Log.d(TAG, "show map:"+mapId);
					this.showLoadingDialog(newIntent.getStringExtra("Name"), ctx);
					Log.d(TAG, "Setting flag clear top");
					// setFlags replaces whatever flags getIntentForItem set with CLEAR_TOP alone.
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					newIntent.putExtra("LandmarkId", item.getId());
					newIntent.putExtra("LandmarkName",item.getName());
					ctx.startActivity(newIntent);
				}
			}
		}else{
			if(item.getItemType().equalsIgnoreCase("Url") && item.getContent().startsWith("internal")){
				
				String tempChildId = item.getContent().replaceFirst("internal://", "");
				//if this ends with a "/", chop that off.
				if(tempChildId.endsWith("/")){
					tempChildId = tempChildId.substring(0,tempChildId.length()-1);
				}
				int id = ItemManager.getItemIdForItemSubItem(Integer.parseInt(tempChildId));
				newIntent = this.getIntentForItem(ctx, id);
				
			} else {
				Log.d(TAG, "getting intent for normal item");
				newIntent = getIntentForItem(ctx, item);
				
			}
			if(newIntent != null){
				Log.d(TAG, "show item:"+item.getId());
				this.showLoadingDialog(newIntent.getStringExtra("Name"), ctx);

				// The MapId extra (capital M) forwards the caller's map to the opened screen only
				// when one was given.
				if(mapId != 0){
					newIntent.putExtra("MapId", mapId);
				}
				this.checkCredentialsAndStartActivity(ctx, newIntent, item);
			} else {
				Log.d(TAG, "intent is null");
			}
		}
	}
	
	/**
	 * Starts lIntent when the item's access level allows the current user, otherwise shows the
	 * no-access dialog; in every case the loading dialog is hidden. A user who is not logged in
	 * and lacks the level first gets a login dialog, and the check runs again when it is
	 * dismissed, so a successful login still opens the screen. A logged-in user who lacks the
	 * level goes straight to the no-access dialog.
	 */
	@Override
	public void checkCredentialsAndStartActivity(final Activity ctx, final Intent lIntent, final Item lItem){
		
		Log.d(TAG, "am i logged in?"+Credentials.isLoggedIn(ctx));
		Log.d(TAG,"am i authorized?"+this.isAuthorized(ctx, lItem));
		if (!Credentials.isLoggedIn(ctx) && !this.isAuthorized(ctx, lItem)) {
			LoginDialog loginDialog = new LoginDialog(ctx);
			loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(final DialogInterface dialog) {
					if(isAuthorized(ctx, lItem)){
						ctx.startActivity(lIntent);   
						hideLoadingDialog();
					} else {
						showNoAccessDialog(ctx);
						hideLoadingDialog();
					}
					
				}
			});
			loginDialog.show();
		} else if (!this.isAuthorized(ctx, lItem)) {
			
			showNoAccessDialog(ctx);
			hideLoadingDialog();
		}else{

			ctx.startActivity(lIntent);
			hideLoadingDialog();
		}
	}
	
	/**
	 * Shows an indeterminate, cancelable progress dialog titled "Loading..." with the given
	 * message, usually the item name, and stores it in the shared field for hideLoadingDialog.
	 */
	@Override
	public void showLoadingDialog(String dialogMessage, Activity ctx){
		progressDialog = ProgressDialog.show(ctx, "Loading...", dialogMessage, true, true);
	}
	
	/**
	 * Does nothing when no dialog was created or the last one is already closed.
	 */
	@Override
	public void hideLoadingDialog(){
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Loads the Item whose Name matches with SQL LIKE, so % and _ act as wildcards and ASCII
	 * letters match in either case, then delegates to getIntentForItem. If several rows match,
	 * each row overwrites the same Item, so the last one read is used.
	 */
	@Override
	public Intent getIntentForItemName(Activity ctx, String itemName){
		Item item = new Item();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor getIds = database.rawQuery("SELECT * FROM Item WHERE Name Like ?", String.valueOf(itemName));
			while(getIds.moveToNext()){
				item.setId(getIds.getInt(getIds.getColumnIndex("_id")));
				item.setImageFileName(getIds.getString(getIds.getColumnIndex("ImageFileName")));
				item.setImageFolderName(getIds.getString(getIds.getColumnIndex("ImageFolderName")));
				item.setImageId(getIds.getInt(getIds.getColumnIndex("ImageId")));
				item.setImageUrl(getIds.getString(getIds.getColumnIndex("ImageUrl")));
				item.setItemType(getIds.getString(getIds.getColumnIndex("ItemType")));
				item.setName(getIds.getString(getIds.getColumnIndex("Name")));
				item.setContent(getIds.getString(getIds.getColumnIndex("Content")));
			}
			getIds.close();
		} finally {
			database.unlock();
		}
		Log.d(TAG,"Have item named "+item.getName()+" geting intent");
		return getIntentForItem(ctx, item);
	}
	
	/**
	 * Fetches all extra properties of one item under the lock. Callers in this class look up
	 * lowercase keys such as "maptype", and the getXForValue helpers lowercase their key before
	 * the lookup.
	 */
	private Map<String, String> getItemExtraProperties(int itemId)
	{
		DatabaseService database = Factory.getMainDatabase();
		Map<String, String> iepMap = new HashMap<String, String>();
		try {
			database.lock();
			iepMap = database.getItemExtraProperties(itemId);
		} finally {
			database.unlock();
		}
		return iepMap;
	}
	
	/**
	 * Loads the Item row with the given _id and delegates to the Item overload; if no row matches,
	 * the freshly constructed Item is passed on unchanged.
	 */
	@Override
	public  Intent getIntentForItem(Context ctx, int id) {	
		DatabaseService database = Factory.getMainDatabase();
		Item item = new Item();
		try {
			database.lock();
			Cursor cursor = database.rawQuery("SELECT * FROM Item WHERE _id=" + id);
			while (cursor.moveToNext()) {
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		Log.d(TAG,"Have item named "+item.getName()+" geting intent");
		return getIntentForItem(ctx, item);
	}
	
	/**
	 * Any non-blank photoshare value turns this on, not only "true".
	 */
	private boolean isPhotoShare(Map<String, String> iepMap){
		String photoshareProp = iepMap.get("photoshare");
		return (photoshareProp != null) && (photoshareProp.trim().length() > 0);
	}
	
	/**
	 * As with the other boolean flags here, only a non-blank value that Boolean.parseBoolean reads
	 * as true, which is "true" in any case, turns this on; a value such as "yes" reads as false.
	 */
	private boolean isImageMenu(Map<String, String> iepMap){
		return getBooleanForValue(iepMap, "imagemenu", false);
	}
	
	private boolean isFavoritableMenu(Map<String, String> iepMap){
		return getBooleanForValue(iepMap, "favoritesenabled", false);
	}
	
	/**
	 * Returns "" rather than null for a missing or blank menutype, so callers can call
	 * equalsIgnoreCase without a null check.
	 */
	private String getMenuType(Map<String, String> iepMap){
		String menuType = "";
		String maptypeProp = iepMap.get("menutype");
		if(maptypeProp != null && maptypeProp.trim().length() > 0){
			menuType = maptypeProp;
		}
		return menuType;
	}
	
	private boolean isPoiMenu(Map<String, String> iepMap){
		return getBooleanForValue(iepMap, "poimenu", false);
	}
	
	private boolean isPhotoBooth(Map<String,String> iepMap){
		return getBooleanForValue(iepMap, "photobooth", false);
	}
	
	/**
	 * Returns the _id of the first item of type PostCard, matched with LIKE so ASCII case is
	 * ignored, or 0 when none exists. The query has no ORDER BY, so with several such items the
	 * row order decides.
	 */
	@Override
	public int getPostcardId(){
		int itemId = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			String query = "Select _id from Item WHERE ItemType LIKE 'PostCard'";
			Cursor cursor = database.rawQuery(query);
			if(cursor.moveToNext()){
				itemId = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return itemId;
	}
	
	/**
	 * Reads menutype, not maptype: a menu whose menutype is imagemap opens as a page.
	 */
	private boolean isImageMap(Map<String, String> iepMap){
		
		String maptype = getMenuType(iepMap);
		Log.d(TAG, "menutype:"+maptype);
		return maptype.equalsIgnoreCase("imagemap");
	}
	
	/**
	 * True when any of the item's keywords equals the keyword tested below, ignoring case; an item
	 * with no keywords gives false.
	 */
	private boolean isNps(Context ctx, int id){
		List<String> kws = ItemManager.getKeywordsForItem(ctx, id);
		boolean isNps = false;
		for(String s : kws){
			if(s.equalsIgnoreCase("NPS Site")){
				isNps = true;
				break;
			}
		}
		return isNps;
	}
	
	/**
	 * When true, a Map item opens as a plain menu; this is checked before maptype.
	 */
	private boolean showLocationsForMap(Map<String, String> iepMap){
		return getBooleanForValue(iepMap, "showlocations", false);
	}
	
	private boolean isTour(Map<String, String> iepMap){
		String menuType = getMenuType(iepMap);
		return menuType.equalsIgnoreCase("tour");
	}
	
	/**
	 * Parses schedulesource as an int, giving 0 when it is missing, blank or not a number.
	 */
	private int getScheduleSourceId(Map<String,String> iepMap){
		int retval = 0;
		String scheduleId = iepMap.get("schedulesource");
		retval = getIntForValue(iepMap, "schedulesource", 0);
		return retval;
	}
	
	/**
	 * Reads groupby of the schedule item with a "" default, which getScheduleForCategory treats as
	 * not grouped by keywords.
	 */
	private String getScheduleGroupBy(int schedId){
		String retval = "";
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Log.d(TAG, "checking iep on scheduleId:"+schedId);
			retval = database.getItemExtraProperty(schedId, "groupby", "");
		} finally {
			database.unlock();
		}
		Log.d(TAG,"group by val:"+retval);
		return retval;
	}
	
	private String getScheduleButtonType(int buttonId){
		String retval = "";
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Log.d(TAG, "checking iep on buttonId:"+buttonId);
			retval = database.getItemExtraProperty(buttonId, "calendarbuttontype", "");
		} finally {
			database.unlock();
		}
		Log.d(TAG, "the button is:"+retval);
		return retval;
	}
	
	
	/**
	 * True only when CustomTour equals "true" ignoring case. A missing property returns false
	 * early, and the finally block still releases the lock on that return.
	 */
	private boolean isCustomTour(int id){
		
		boolean isCustomTour = false;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Log.d(TAG, "checking iep on custom tour boolean for id: "+id);
			String propertyText = database.getItemExtraProperty(id, "CustomTour");
			if(propertyText == null){
				return isCustomTour;
			}
			if(propertyText.equalsIgnoreCase("true")){
				isCustomTour = true;
			}
		}finally{
			database.unlock();
		}
		return isCustomTour;
	}
	
	/**
	 * Chooses a schedule screen for scheduleId. When categoryId is -1 and either the schedule's
	 * groupby is keywords or the categorized_schedule resource is set, the user first goes to
	 * CategoriesActivity, with isOneDay forwarded. Otherwise CategoryId is passed on: a one-day
	 * request opens DayEventActivity and any other opens ScheduleActivity. The Date extra is added
	 * only when a date is given.
	 */
	@Override
	public Intent getScheduleForCategory(Context ctx, int scheduleId, boolean isOneDay, Date scheduleDate, int categoryId){

		Intent schedInt = new Intent();
		schedInt.putExtra("Id", scheduleId);
		schedInt.putExtra("Name", "Schedule");
		if(scheduleDate != null){
			schedInt.putExtra("Date", scheduleDate);
		}
		boolean catSched = ctx.getResources().getBoolean(R.bool.categorized_schedule);
		Log.d(TAG, "category id is "+categoryId);
		String groupBy = this.getScheduleGroupBy(scheduleId);
		if((groupBy.equalsIgnoreCase("keywords") || catSched == true) && categoryId == -1){
			schedInt.putExtra("isOneDay", isOneDay);
			schedInt.setClass(ctx, CategoriesActivity.class);
		}else{
			schedInt.putExtra("CategoryId", categoryId);
			if(isOneDay){
				schedInt.setClass(ctx, DayEventActivity.class);
			}else{
				String buttonType = getScheduleButtonType(scheduleId);
				if(buttonType.equalsIgnoreCase("allevents")){
					schedInt.setClass(ctx, ScheduleActivity.class);
				}else{
					schedInt.setClass(ctx, ScheduleActivity.class);
				}
			}
		}
		
		return schedInt;
	}
	

	/**
	 * -1 means no category has been chosen yet, so a categorized schedule starts at its category
	 * list.
	 */
	@Override
	public Intent getSubScheduleIntentForId(Context ctx, int itemId, boolean isOneDay, Date scheduleDate){
		
		return this.getScheduleForCategory(ctx, itemId, isOneDay, scheduleDate, -1);
	}
	
	/**
	 * Same pattern as getPostcardId: the id of the first Schedule item, or 0 when there is none.
	 */
	@Override
	public int getIdForSchedule(){
		int itemId = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			String query = "Select _id from Item WHERE ItemType LIKE 'Schedule'";
			Cursor cursor = database.rawQuery(query);
			if(cursor.moveToNext()){
				itemId = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return itemId;
	}
	
	/**
	 * The id of the first Profile item, or 0 when there is none.
	 */
	@Override
	public int getIdForSN(){
		int itemId = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			String query = "Select _id from Item WHERE ItemType LIKE 'Profile'";
			Cursor cursor = database.rawQuery(query);
			if(cursor.moveToNext()){
				itemId = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return itemId;
	}
	
	/**
	 * Lowercases propertyName before the lookup, so callers may pass mixed case. A missing or
	 * blank value keeps defaultValue, while any other text that is not "true" gives false, not the
	 * default.
	 */
	private boolean getBooleanForValue(Map<String, String> iepMap, String propertyName, boolean defaultValue){
		boolean retVal = defaultValue;
		String propertyValue = iepMap.get(propertyName.toLowerCase());
		if(propertyValue != null && propertyValue.trim().length() > 0){
			retVal = Boolean.parseBoolean(propertyValue);
		}
		return retVal;
	}
	
	/**
	 * Falls back to defaultValue for missing, blank or unparseable text and logs the bad value.
	 * For example, "minLat" is looked up as "minlat".
	 */
	private double getDoubleForValue(Map<String, String> iepMap, String propertyName, double defaultValue){
		double retVal = defaultValue;
		String propValue = iepMap.get(propertyName.toLowerCase());
		if(propValue != null && propValue.trim().length() > 0){
			try {
				retVal = Double.parseDouble(propValue);
			} catch (NumberFormatException e){
				Log.e(TAG, "Not a number:"+propValue);
			}
		}
		return retVal;
	}
	
	/**
	 * Picks ProfilePostModActivity only when both use_pbn_profile and is_pbn are set; every other
	 * combination opens PbnProfileActivity. The SINGLE_TOP flag reuses an instance that is already
	 * on top.
	 */
	@Override
	public Intent getProfileIntent(Context ctx){
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		boolean usePbnProfile = ctx.getResources().getBoolean(R.bool.use_pbn_profile);
		boolean isPbn = ctx.getResources().getBoolean(R.bool.is_pbn);
		if(usePbnProfile && isPbn){
			intent.setClass(ctx, ProfilePostModActivity.class);
			
		}else if(usePbnProfile){

			intent.setClass(ctx, PbnProfileActivity.class);
		} else {
			intent.setClass(ctx, PbnProfileActivity.class);
		}
		
		return intent;
	}
	/**
	 * Integer counterpart of getDoubleForValue; "12.5" is not an int and gives the default.
	 */
	private int getIntForValue(Map<String, String> iepMap, String propertyName, int defaultValue){
		int retVal = defaultValue;
		String propValue = iepMap.get(propertyName.toLowerCase());
		if(propValue != null && propValue.trim().length() > 0){
			try {
				retVal = Integer.parseInt(propValue);
			} catch (NumberFormatException e){
				Log.e(TAG, "Not a number:"+propValue);
			}
		}
		return retVal;
	}
	
	/**
	 * Returns "" for a missing or blank parkingmaptype, so it never matches a parking type name.
	 */
	private String getParkingMapType(Map<String,String> iepMap){
		String parkingMapType = "";
		String iepParkingMapType = iepMap.get("parkingmaptype");
		if(iepParkingMapType != null && iepParkingMapType.trim().length() > 0){
			parkingMapType = iepParkingMapType;
		}
		Log.d(TAG, "returning parking map type:"+parkingMapType);
		return parkingMapType;
	}
	
	/**
	 * The "unknown" default matches none of the types callers test, so it falls to each caller's
	 * else branch.
	 */
	private String getScheduleType(Map<String, String> iepMap){
		String scheduleType = iepMap.get("scheduletype");
		if(scheduleType == null || scheduleType.trim().length() == 0){
			scheduleType = "unknown";
		}
		return scheduleType;
	}
	
	/**
	 * Same default rule as getScheduleType: "unknown" selects the plain CalendarActivity.
	 */
	private String getCalendarType(Map<String, String> iepMap){
		String calendartype = iepMap.get("calendartype");
		if(calendartype == null || calendartype.trim().length() == 0){
			calendartype = "unknown";
		}
		return calendartype;
	}
	
	/**
	 * Only hashtag, in any case, selects the hashtag screen; a missing property gives false.
	 */
	private boolean isTwitterType(Map<String, String> iepMap){
		String twittertype = iepMap.get("twittertype");
		return (twittertype != null && twittertype.equalsIgnoreCase("hashtag"));
	}
	
	private boolean showLocations(Map<String, String> iepMap){
		return getBooleanForValue(iepMap, "showlocationsonmap", false);
	}
	
	/**
	 * Turns on the pro-gated near-me GPS map for NearestLocationFinder items.
	 */
	private boolean useAdvancedMap(Map<String, String> iepMap){
		return getBooleanForValue(iepMap, "useadvancedmap", false);
	}
	
	/**
	 * Uses the tile asset map when the tiled_gps_map resource is set, the advanced parking map
	 * when parkingmaptype is AdvancedParking, and the plain GPS map otherwise. It then attaches a
	 * bounding box from the minLat, maxLat, minLon and maxLon extra properties, and any missing or
	 * invalid bound becomes 0.0.
	 */
	public Intent setupAdvancedGpsMapIntent(Intent newIntent, Context ctx, Map<String, String> iepMap){
		Log.d(TAG, "show advanced gps");
		
		boolean isTiledMapType = ctx.getResources().getBoolean(R.bool.tiled_gps_map);
		if(isTiledMapType){
			newIntent.setClass(ctx, TileAssetMapActivity.class);
		}else{
			String parkingMapType = getParkingMapType(iepMap);
			if(parkingMapType.equalsIgnoreCase("AdvancedParking")){
				newIntent.setClass(ctx,AdvancedParkingMapActivity.class);
				Log.d(TAG, "show advanced parking");
			}else{
				newIntent = setGpsMapClass(newIntent, ctx);
			}
		} 
		double minLat = getDoubleForValue(iepMap, "minLat", 0.0);
		double maxLat = getDoubleForValue(iepMap, "maxLat", 0.0);
		double minLon = getDoubleForValue(iepMap, "minLon", 0.0);
		double maxLon = getDoubleForValue(iepMap, "maxLon", 0.0);
		newIntent.putExtra("minLat", minLat);
		newIntent.putExtra("minLon", minLon);
		newIntent.putExtra("maxLat", maxLat);
		newIntent.putExtra("maxLon", maxLon);
		return newIntent;
	}
	
	/**
	 * Shared by the GPS map button and the advanced map path, so changing the class here changes
	 * both.
	 */
	public Intent setGpsMapClass(Intent newIntent, Context ctx){
		newIntent.setClass(ctx, GPSMapActivity.class);
		return newIntent;
	}
	
	/**
	 * Central dispatcher on item type. Name, Content, ItemType and Id are put on the Intent before
	 * branching, so every returned Intent carries them, and each branch then sets the class and
	 * its own extras. havePro is queried only when the is_pbn resource is set, and that query may
	 * start a billing restore.
	 */
	@Override
	public Intent getIntentForItem(Context ctx, Item item) {
		Intent newIntent = null;
		Log.d(TAG, "STANDARD GetIntent");
		// Returns null for a null item, a null or non-navigable type, an unknown type, a blocked
		// upgrade, a missing camera or a login dialog shown in place of a screen. Callers must
		// check for null before starting the Intent.
		if (item == null) {
			return newIntent;
		}
		// The extra properties are read before the type check, so every call costs one database
		// query.
		Map<String, String> iepMap = this.getItemExtraProperties(item.getId());
	    String itemType = item.getItemType();
		newIntent = new Intent();
		newIntent.putExtra("Name", item.getName());
		newIntent.putExtra("Content", item.getContent());
		Log.d(TAG, "setting content:"+item.getContent());
		newIntent.putExtra("ItemType", itemType);
		newIntent.putExtra("Id", item.getId());
    	// path is used only by the Location branch.
    	String path = (String) item.getPath();
    	boolean isPbn = ctx.getResources().getBoolean(R.bool.is_pbn);
    	boolean havePro = false;
    	if(isPbn){
    		havePro = this.havePro(ctx);
    	}
    	Log.d(TAG, "item is "+item.getName()+" item type is "+itemType);
		if (itemType == null) {
			return null;
		} else if(itemType.equalsIgnoreCase("Map")) {
			
			boolean isLocationAware = getBooleanForValue(iepMap, "locationaware", false);
			Log.d(TAG,"putting locationAware extra:"+isLocationAware);
    		newIntent.putExtra("isLocationAware", isLocationAware);
			String mapType = getMapType(iepMap);
    		Log.d(TAG, "mapType is "+mapType);
			// The order of checks matters: showlocations wins over any maptype, then come Gps or
			// Cartesian, AugmentedReality, advancedgps and Tiled. An empty or unrecognised maptype
			// ends at the express parking map or the static map.
			if(showLocationsForMap(iepMap)){
				newIntent.setClass(ctx, MenuActivity.class);
			}else if(mapType.equalsIgnoreCase("Gps") || mapType.equalsIgnoreCase("Cartesian")){

				boolean useLookupTable = getBooleanForValue(iepMap, "uselookuptable", false);
				boolean showMySpot = getBooleanForValue(iepMap, "showcarspot", false);
				newIntent.putExtra("useLookupTable", useLookupTable);
				newIntent.putExtra("showMySpot", showMySpot);
				// For Cartesian maps the class set here is replaced just below, but the
				// CartesianMap extra stays. For example, Cartesian with no parking type ends at
				// AmpMapActivity with both CartesianMap and GPSMap true, and OnSiteParkingMap
				// gives GpsParkingMapActivity.
				if(mapType.equalsIgnoreCase("Cartesian")){
					newIntent.putExtra("CartesianMap", true);	
					newIntent.setClass(ctx, AmpMapActivity.class);
				}
				String parkingMapType = getParkingMapType(iepMap);
				if(parkingMapType.equalsIgnoreCase("OnSiteParkingMap")){
					//parking type is set to generic parking
					newIntent.setClass(ctx, GpsParkingMapActivity.class);
				}else{
					//plain gps map
					newIntent.putExtra("GPSMap", true);
					newIntent.setClass(ctx, AmpMapActivity.class);
				}

			}else if (mapType.equalsIgnoreCase("AugmentedReality")) {
				newIntent.setClass(ctx, ArMapActivity.class);
				// The lookup uses the key exactly as written. An unparseable or zero value leaves
				// the extra off the Intent.
				String iepMaxDistance = iepMap.get(IEP_AR_MAXIMUM_DISTANCE);
				float maxDistance = 0.0f;
				if (iepMaxDistance != null) {
					try {
						maxDistance = Float.parseFloat(iepMaxDistance);
					} catch (NumberFormatException e) {
						// allow default
					}
				}
				if (maxDistance != 0.0f) {
					newIntent.putExtra(IEP_AR_MAXIMUM_DISTANCE, maxDistance);
				}
				
			} else if(mapType.equalsIgnoreCase("advancedgps")){
				newIntent = setupAdvancedGpsMapIntent(newIntent, ctx, iepMap);
			} else if(mapType.equalsIgnoreCase("Tiled")){
				// Gps tiled maps turn corner properties into a bounding box: selat gives minLat,
				// nelat maxLat, nwlon minLon and nelon maxLon, and a missing corner becomes 0.0.
				String tiledMapType = this.getTiledMapType(iepMap);
				if(tiledMapType.equalsIgnoreCase("Gps")){
					newIntent.setClass(ctx, ZippedTileMapActivity.class);
					double minLat = getDoubleForValue(iepMap, "selat", 0.0);
					double maxLat = getDoubleForValue(iepMap, "nelat", 0.0);
					double minLon = getDoubleForValue(iepMap, "nwlon", 0.0);
					double maxLon = getDoubleForValue(iepMap, "nelon", 0.0);
					newIntent.putExtra("minLat", minLat);
					newIntent.putExtra("minLon", minLon);
					newIntent.putExtra("maxLat", maxLat);
					newIntent.putExtra("maxLon", maxLon);
				}else{
					newIntent.setClass(ctx, TileMapActivity.class);
				}
				
			} else {
				String parkingMapType = getParkingMapType(iepMap);
				if(parkingMapType.equalsIgnoreCase("RodeoExpressParkingMap")){
					newIntent.setClass(ctx, ExpressParkingMapActivity.class);
				} else {
					newIntent.setClass(ctx, StaticMapActivity.class);
				}
			}
			
		} else if(itemType.equalsIgnoreCase("NearestLocationFinder")) {
			// With useadvancedmap set, the GPS map opens in near-me mode using the near_me_radius
			// resource, for pro users only. Other users see the upgrade alert when ctx is an
			// Activity, and the method returns null.
			if(useAdvancedMap(iepMap)){
				if(havePro){
					newIntent.putExtra("isLocationAware", true);
					newIntent.setClass(ctx, GPSMapActivity.class);
					newIntent.putExtra("showNearMe", true);
					int nearMeRadius = ctx.getResources().getInteger(R.integer.near_me_radius);
					newIntent.putExtra("nearMeRadius", nearMeRadius);
					newIntent.putExtra("expandSideTab", false);
				}else{
					Log.d(TAG,"you don't have pro");
					if(ctx instanceof Activity){
						showUpgradeAlert((Activity)ctx);
					}
					return null;
				}
			}else{		
				newIntent.setClass(ctx, NearestLocationActivity.class);
			}
		} else if(itemType.equalsIgnoreCase("Tour")){
			Log.d(TAG, "loading tour");
			if(isCustomTour(item.getId())){
				newIntent.setClass(ctx, CustomTourActivity.class);
			} else {
				newIntent.setClass(ctx, TourActivity.class);
			}
		} else if (itemType.equalsIgnoreCase("Menu") || itemType.equalsIgnoreCase("RssFeed")) { 
			Log.d(TAG, "Is menu");
			//check if it's an image map
			String menuType = getMenuType(iepMap);
			// On is_pbn builds without pro, these two menu names, matched ignoring case, are
			// blocked behind the upgrade alert.
			if(isPbn && !havePro && (item.getName().equalsIgnoreCase("Advanced GPS Map") || item.getName().equalsIgnoreCase("GPS Map Features"))){
				if(ctx instanceof Activity){
					showUpgradeAlert((Activity)ctx);
				}
				return null;
			}
			// The first matching flag wins, in this order: imagemap, photoshare, imagemenu,
			// favoritesenabled, poimenu, photobooth, tour, local rss or RssFeed type, grid, then a
			// plain menu. For example, a menu with both imagemenu and poimenu true opens
			// ImageMenuActivity.
			if(isImageMap(iepMap)){
				Log.d(TAG, "Is image map");
				newIntent.setClass(ctx, PageActivity.class);
				
			} else if(isPhotoShare(iepMap)){
				Log.d(TAG, "Is photo share");
				newIntent.setClass(ctx, PhotoShareActivity.class);
				
			} else if(isImageMenu(iepMap)){
				Log.d(TAG, "is image menu");
				newIntent.setClass(ctx, ImageMenuActivity.class);
			} else if (isFavoritableMenu(iepMap)){
				Log.d(TAG, "is favoritable menu");
				newIntent.setClass(ctx, FavoritableMenuActivity.class);
			} else if(isPoiMenu(iepMap)){
				Log.d(TAG,"is poi menu");
				newIntent.setClass(ctx, PoiMenuActivity.class);
			} else if(isPhotoBooth(iepMap)){
				Log.d(TAG, "is photobooth");
				// checkCamera shows its own alert when no camera exists, so a null return here
				// comes after the user has been told why.
				if(checkCamera(ctx, item.getName())){
					newIntent.setClass(ctx, PhotoBoothActivity.class);
				} else {
					return null;
				}
			}else if (isTour(iepMap)){
				Log.d(TAG, "is tour menu");
				newIntent.setClass(ctx, TourMenuActivity.class);
			}else if (isLocalRss(iepMap) || itemType.equalsIgnoreCase("RssFeed")) {
				Log.d(TAG, "is local rss.");
				newIntent.setClass(ctx, LocalRssMenuActivity.class);
				newIntent.putExtra("Content", item.getContent());
			} else {
				if (menuType != null && menuType.equalsIgnoreCase("grid")) {
					newIntent.setClass(ctx, GridMenuActivity.class);
				} else {
					Log.d(TAG, "Is normal menu");
					newIntent.setClass(ctx, MenuActivity.class);
				}
			} 			
		} else if(itemType.equalsIgnoreCase("KeywordGroup")){

			newIntent.setClass(ctx, KeywordGroupActivity.class);
			
		} else if (itemType.equalsIgnoreCase("Postcard")){
			Log.d(TAG, "is postcard");
			if(checkCamera(ctx, item.getName())){
				newIntent.setClass(ctx, PostcardActivity.class);
			} else {
				return null;
			}
		} else if (itemType.equalsIgnoreCase("MySchedule")){
			newIntent.setClass(ctx, ScheduleActivity.class);
			newIntent.putExtra("ShowMySchedule", true);
			
		} else if (itemType.equalsIgnoreCase("Schedule")) {
			String scheduleType = getScheduleType(iepMap);
			if(scheduleType.equalsIgnoreCase("calendar")){
				String calendarType = getCalendarType(iepMap);
				if(calendarType.equalsIgnoreCase("shifted")){
					newIntent.setClass(ctx, ShiftedCalendarActivity.class);
				}else{
					newIntent.setClass(ctx, CalendarActivity.class);
				}
			} else {
				newIntent.setClass(ctx, ScheduleActivity.class);
			}
		} else if(itemType.equalsIgnoreCase("ScheduleView")){
			int schedId = getScheduleSourceId(iepMap);
			newIntent.putExtra("schedulesource", schedId);
			String scheduleType = getScheduleType(iepMap);
			if(scheduleType.equalsIgnoreCase("calendar")){
				newIntent.putExtra("ScheduleId", schedId);
				newIntent.setClass(ctx, CalendarActivity.class);
			} else if (scheduleType.equalsIgnoreCase("MultipleDays")) { 
				Log.d(TAG, "Is Multiple Days Type");
				newIntent.setClass(ctx, ScheduleViewActivity.class);
			} else if (scheduleType.equalsIgnoreCase("Full")) {
				Log.d(TAG, "Is Full Type");
				newIntent.setClass(ctx, ScheduleViewActivity.class);
			} else {
				newIntent.setClass(ctx, ScheduleViewActivity.class);
			}		
		} else if (itemType.equalsIgnoreCase("Location")){
			if(path != null){
				// list the events and items at this location, led by the location itself
				EventService eventDb = new EventManager(ctx);
				// A null list falls back to the plain page. The copy of the location put at the
				// front has its path cleared, so opening it from the menu takes the PageActivity
				// branch instead of building this list again.
				ArrayList<Item> locationDetailItems = eventDb.getEventsAndItemsAtLocation(item.getId(), path);
				if(locationDetailItems != null){
					Log.d(TAG, "got " + locationDetailItems.size() + " locationDetailItems!");
					Item locItem = new Item(item);
					locItem.setPath(null);
					locationDetailItems.add(0, locItem);
					newIntent.setClass(ctx, MenuActivity.class);
					newIntent.putExtra("LocationDetailItems",locationDetailItems);
				} else {
					newIntent.setClass(ctx, PageActivity.class);
				}
			} else {
				newIntent.setClass(ctx, PageActivity.class);	
			}
	
		} else if (itemType.equalsIgnoreCase("Page") || itemType.equalsIgnoreCase("Event") || itemType.equalsIgnoreCase("form")){
			// Only Event instances carry an event id; Page and form items open PageActivity with
			// the common extras alone.
			if(item instanceof Event){
				newIntent.putExtra("EventId", ((Event) item).getEventId());
			}
			newIntent.setClass(ctx, PageActivity.class);
			
		}
		else if (itemType.equalsIgnoreCase("Twitter")) {
			if(isTwitterType(iepMap)){
				newIntent.setClass(ctx, TwitterHashTagActivity.class);
			}else{
				newIntent.setClass(ctx, TwitterActivity.class);
			}
		} 
		else if (itemType.equalsIgnoreCase("Url") || itemType.equalsIgnoreCase("media")) {
			// Content is tested by substring in this order: .pls opens the audio player, .mp3
			// opens the video view with VideoUrl set, and anything else opens the URL screen. For
			// media items that screen gets the mediaurl property as Content, replacing the item's
			// own content.
			if(item.getContent().contains(".pls")){
				newIntent.setClass(ctx, AudioPlayerActivity.class);
			} else if(item.getContent().contains(".mp3")){
				newIntent.putExtra("VideoUrl", item.getContent());
				newIntent.setClass(ctx, VideoViewActivity.class);
			} else {
				if(itemType.equalsIgnoreCase("media")){
					String mediaUrl = iepMap.get("mediaurl");
					newIntent.putExtra("Content", mediaUrl);
				}
				newIntent.setClass(ctx, UrlActivity.class);
			} 
		} else if (itemType.equalsIgnoreCase("Profile")) {
			// Same choice as getProfileIntent, except that setFlags here replaces the flags rather
			// than adding to them.
			boolean profileMods = ctx.getResources().getBoolean(R.bool.use_pbn_profile);
			boolean isPBN = ctx.getResources().getBoolean(R.bool.is_pbn);
			if(profileMods && isPBN){
				newIntent.setClass(ctx, ProfilePostModActivity.class);
			}else if (profileMods) {
				newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				newIntent.setClass(ctx, PbnProfileActivity.class);
			} else {
				newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				newIntent.setClass(ctx, PbnProfileActivity.class);
			}
			
		} else if(itemType.equalsIgnoreCase("FriendFinder")) {
			// Friend finder is blocked only on is_pbn builds without pro.
			if(isPbn && !havePro){
				if(ctx instanceof Activity){
					showUpgradeAlert((Activity)ctx);
				}
				return null;
			}
			newIntent.setClass(ctx, FriendFinderActivity.class);
			
		} else if(itemType.equalsIgnoreCase("Survey")){
			
			newIntent.setClass(ctx, SurveyActivity.class);
		} else if(itemType.equalsIgnoreCase("Weather")){
			
			newIntent.setClass(ctx, WeatherActivity.class);
		} else if(itemType.equalsIgnoreCase("AccessoPurchaseMenu")) {
			// With CLEAR_TOP, if this screen is already in the task, the screens above it are
			// closed before it is shown.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.setClass(ctx, BuyTicketsActivity.class);
		} else if(itemType.equalsIgnoreCase("AccessoPurchaseLookup")) {
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.setClass(ctx, PastOrderSearchActivity.class);
		} else if(itemType.equalsIgnoreCase("PointOfInterest")){
			// PoiGroup is used when the item has the keyword isNps tests for; otherwise the
			// standard point-of-interest screen opens.
			if(isNps(ctx, item.getId())){
				newIntent.setClass(ctx, PoiGroup.class);
			} else {
				newIntent.setClass(ctx, StandardPoiActivity.class);
			}
		}
		else if(itemType.equalsIgnoreCase("LoginScreen")) {
			boolean hasTestLogin = ctx.getResources().getBoolean(R.bool.has_test_login);
			
			// Without has_test_login, the login dialog is shown directly and null is returned, so
			// callers start nothing.
			if(hasTestLogin) {
				newIntent.setClass(ctx, LoginExampleActivity.class);
			}
			else {
				LoginDialog loginDialog = new LoginDialog(ctx);
				loginDialog.show();
				return null;
			}
		} 
		else if(itemType.equalsIgnoreCase("MemberCard")) {
			newIntent.setClass(ctx, MemberCardActivity.class);
			// A missing year text becomes "" so the extra is always present.
			String cardYear = iepMap.get(IEP_MEMBER_CARD_YEAR_TEXT);
			if(cardYear == null) {
				cardYear = "";
			}
			newIntent.putExtra(IEP_MEMBER_CARD_YEAR_TEXT, cardYear);
		} else if (itemType.equalsIgnoreCase("search")){
			newIntent.setClass(ctx, SearchActivity.class);
		}  else if(itemType.equalsIgnoreCase("qrcodescanner")) {
			newIntent.setClass(ctx, QrCaptureActivity.class);
 		} else if(itemType.equalsIgnoreCase("settings")){
 			newIntent.setClass(ctx, SettingsActivity.class);
 		} else if (itemType.equalsIgnoreCase("Header") || itemType.equalsIgnoreCase("NoItems")) {
			return null;
		} else {
			// If you get this error, then you need to add the new type to this list!!
			Log.d(TAG,"Hmm, itemType is \""+itemType+".\"  What am I supposed to do with that?");
			return null;
		}
		
		return newIntent;
	}
	
	/**
	 * An item is refused only when its AccessLevel is positive and above the user's role. For
	 * example, level 2 with role 1 is refused, level 2 with role 2 passes, and level 0 or below is
	 * open to everyone.
	 */
	@Override
	public boolean isAuthorized(Activity ctx, Item item) {
		int itemAccessLevel = getAccessLevel(item);
		int userAccessLevel = Credentials.getLoggedInRole(ctx);

		if (itemAccessLevel > 0 && itemAccessLevel > userAccessLevel) {
			Log.w(TAG,"Unauthorized access for "+item.getName()+"; required level = "+itemAccessLevel+" user level = "+userAccessLevel);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Informational alert; its OK button only closes it.
	 */
	private void showNoAccessDialog(Activity ctx)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(ctx);
		alertbox.setTitle(R.string.problem)
			.setMessage(R.string.error_unauthorized)
	     	.setPositiveButton(R.string.ok,
	     		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) { }
	    		})
      	.create().show(); //When an OK button is pressed, return to 'context'
	}
	
	/**
	 * Uses "0" when the property is missing. A non-numeric AccessLevel makes parseInt throw
	 * NumberFormatException out of isAuthorized, after the finally block has released the lock.
	 */
	private int getAccessLevel(Item item) {
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			return Integer.parseInt(database.getItemExtraProperty(item.getId(),"AccessLevel","0"));
		} finally {
			database.unlock();
		}
	}
	
	/**
	 * Only rsstype set to local, in any case, counts.
	 */
	private boolean isLocalRss(Map<String, String> iepMap){
		String localRss = iepMap.get("rsstype");
		return (localRss != null) && (localRss.equalsIgnoreCase("local"));
	}
	
	/**
	 * FEATURE_CAMERA refers to a camera facing away from the screen, so a device with only a front
	 * camera reports none. When none is found, this shows a titled alert that names the item and
	 * returns false, and the caller then returns a null Intent.
	 */
	private boolean checkCamera(Context ctx, String itemName){
		// get the packagemanager for the context
		PackageManager packagerTester =ctx.getPackageManager();
		// Check if the camera feature is on
		boolean hasCamera = packagerTester.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// if there is no Camera, give the user a message to let them know
		if(!hasCamera){
			String myAlert = "Your device doesn't have a camera, which " + itemName + " requires.";
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("No Camera Detected");
			builder.setMessage(myAlert);
			builder.show();
			return false;
		}
		return true;
	}
	
	/**
	 * Inflates purchase_pro_alert and wires its three buttons. Purchase dismisses the dialog only
	 * when startPurchase reports that the request went out, so a failed attempt leaves it open
	 * beside the billing alert. Details opens UpgradeDetailsActivity and dismisses, and cancel
	 * only dismisses. The dialog is returned already shown, so callers can dismiss it themselves.
	 */
	@Override
	public AlertDialog showUpgradeAlert(Activity ctx){
		// builds a dialog to display the purchase pro dialog
		LayoutInflater layoutInflater = (LayoutInflater) 
							ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate the view
		View layout = layoutInflater.inflate(R.layout.purchase_pro_alert, null);
		// get the buttons 
		Button purchaseButton = (Button) layout.findViewById(R.id.purchase_button);
		Button detailsButton = (Button) layout.findViewById(R.id.details_button);
		Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
		// make an alert
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(layout);
		// make a reference to a final dialog so we can pass this back
		final AlertDialog dialog = builder.create();
		// set an onclicklistener on purchase, to purchase pro from the context
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// starts the purchase attempt
				boolean purchasing = startPurchase(ctx);
				if (purchasing){
					dialog.dismiss();
				}
			}
		});
		
		// set an on clicklistener on details, to get details for purchase pro from the context
		detailsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//attempts to start up the details intent through the activity
				Intent detailsIntent = new Intent(ctx, UpgradeDetailsActivity.class);
				ctx.startActivity(detailsIntent);
				dialog.dismiss();
			}
		});
		// set an onclicklistener on cancel, to cancel the dialog itself
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// show the dialog
		dialog.show();
		return dialog;
	
	}
	 
	/**
	 * Binds billing again on every call, then requests the upgrade product. Returns true only when
	 * billing is supported and the request is accepted. Each failure shows its own alert, either
	 * from bindToBillingService or here, and returns false.
	 */
	@Override
	public boolean startPurchase(Activity ctx){
		if(this.bindToBillingService(ctx)){
		    String item = UPGRADE_ITEM;
			if (!mBillingService.requestPurchase(item, null)) {
	        	
	        	AlertService.presentAlert(ctx, ctx.getString(R.string.billing_not_supported_title), ctx.getString(R.string.billing_not_supported_message));
	        } else {
	        	return true;
	        }
		}
        return false;
	}
	
	/**
	 * Builds the questions of survey itemId in Rank order, each with its answers in Rank order,
	 * all under one database lock. Every answer is given the type SurveyAnswer and starts with the
	 * unchecked checkbox drawable.
	 */
	@Override
	public ArrayList<SurveyQuestion> getSurveyQuestions(int itemId) {
		ArrayList<SurveyQuestion> surveyQuestions = null;
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			String query = "SELECT _id, Text from SurveyQuestion WHERE SurveyId="+itemId+" ORDER BY Rank";
			Cursor getIds = database.rawQuery(query);
			Log.d(TAG, "Found "+getIds.getCount() +" questions");
			surveyQuestions = new ArrayList<SurveyQuestion>();
			while(getIds.moveToNext()){
				SurveyQuestion newQuestion = new SurveyQuestion();
				int questionId = getIds.getInt(getIds.getColumnIndex("_id"));
				newQuestion.setId(questionId);
				newQuestion.setText(getIds.getString(getIds.getColumnIndex("Text")));
				ArrayList<SurveyAnswer> answersList = new ArrayList<SurveyAnswer>();
				String answerQuery = "SELECT _id, Text from SurveyAnswer WHERE SurveyQuestionId="+questionId+" ORDER BY Rank";
				Cursor getAnswers = database.rawQuery(answerQuery);
				Log.d(TAG, "Found "+getAnswers.getCount()+" answers");
				while(getAnswers.moveToNext()){
					SurveyAnswer newAnswer = new SurveyAnswer();
					newAnswer.setId(getAnswers.getInt(getAnswers.getColumnIndex("_id")));
					newAnswer.setName(getAnswers.getString(getAnswers.getColumnIndex("Text")));
					newAnswer.setItemType("SurveyAnswer");
					newAnswer.setCheckmarkDrawable(R.drawable.com_butt_checkbox_off);
					answersList.add(newAnswer);
				}
				getAnswers.close();
				newQuestion.setAnswers(answersList);
				surveyQuestions.add(newQuestion);
				
			}
			getIds.close();
		} finally {
			database.unlock();
		}
		return surveyQuestions;
	}
	
	/**
	 * Map-based variant used by getIntentForItem; returns "" for a missing or blank maptype.
	 */
	@Override
	public String getMapType(Map<String, String> iepMap){
		String mapType = "";
		String maptypeIep = iepMap.get("maptype");
		if(maptypeIep != null && maptypeIep.trim().length() > 0){
			mapType = maptypeIep;
		}
		return mapType;
	}	
	
	/**
	 * Reads MapType directly from the database with a "" default; unlike the map variant, a blank
	 * value is returned as it is.
	 */
	@Override
	public String getMapType(Item item){
		String mapType = "";
		DatabaseService database = Factory.getMainDatabase();
		int iepId = item.getId();
		try {
			database.lock();
			String propertyText = database.getItemExtraProperty(iepId, "MapType", "");
			mapType = propertyText;
		} finally {
			database.unlock();
		}
		return mapType;
	}
	/**
	 * Database counterpart of the private map-based getTiledMapType below, reading tiledmaptype
	 * with a "" default.
	 */
	@Override
	public String getTiledMapType(Item item){
		DatabaseService database = Factory.getMainDatabase();
		int iepId = item.getId();
		String retVal = "";
		try{
			database.lock();
			String propertyText = database.getItemExtraProperty(iepId, "tiledmaptype", "");
			retVal = propertyText;
		} finally {
			database.unlock();
		}
		return retVal;
	}
	
	private String getTiledMapType(Map<String,String> iepMap){
		String tiledMapType = "";
		String tiledMapTypeIep = iepMap.get("tiledmaptype");
		if(tiledMapTypeIep != null && tiledMapTypeIep.trim().length() > 0){
			tiledMapType = tiledMapTypeIep;
		}
		return tiledMapType;
	}
	
	/**
	 * Receives billing callbacks registered through ResponseHandler. It keeps two flags in the
	 * private "Purchases" preferences: proUpgrade, set once the upgrade product is PURCHASED and
	 * read by havePro, and queriedTransactions, set once a restore succeeds, which stops havePro
	 * from asking again.
	 */
	private static class AmpPurchaseObserver extends PurchaseObserver {
		Activity mCtx;
        public AmpPurchaseObserver(Handler handler, Activity ctx) {
            super(ctx, handler);
            mCtx = ctx;
        }

        /**
         * Left empty; bindToBillingService uses the return value of checkBillingSupported instead.
         */
        @Override
        public void onBillingSupported(boolean supported) {
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // Only the PURCHASED state for the upgrade product sets the flag; other states and
            // products are ignored, and nothing here clears the flag.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
            	
            	Log.d(TAG, "purchase state set to purchased:"+itemId);
                if (itemId.equalsIgnoreCase(UPGRADE_ITEM)) { 
                	// Mode 0 is Context.MODE_PRIVATE, the same file that havePro reads.
                	SharedPreferences settings = mCtx.getSharedPreferences("Purchases", 0);
                 	SharedPreferences.Editor editor = settings.edit();
                 	editor.putBoolean("proUpgrade", true);
                 	editor.commit();
                 	// Closes the details screen after a purchase when the purchase started from
                 	// there.
                 	if(mCtx instanceof UpgradeDetailsActivity){
                 		mCtx.finish();
                 	}
                 	
                }
                
            }
            
        }

        /**
         * Request outcomes are not handled here; only the PURCHASED state change above updates the
         * preferences.
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Only a successful restore records queriedTransactions, so after a failure havePro
            // requests a restore again on its next call with an Activity.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SharedPreferences prefs = mCtx.getSharedPreferences("Purchases", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("queriedTransactions", true);
                edit.commit();
                Log.d(TAG, "I've got a transactions response. i won't ask again");
            }
        }
    }
	
	/**
	 * Binds on first use. Later calls return the existing static service, even one whose bind
	 * reported billing unsupported.
	 */
	private BillingService getBillingService(Activity act){
		if(mBillingService == null){
			this.bindToBillingService(act);
		}
		return mBillingService;
	}
	
	/**
	 * True when the is_pro resource is set; otherwise the answer comes from proUpgrade in
	 * preferences. With an Activity context and no successful restore recorded yet, it also starts
	 * a transaction restore whose result arrives later through AmpPurchaseObserver, so this call
	 * still answers from the current stored value.
	 */
	@Override
	public boolean havePro(Context ctx){
		boolean retVal = false;
		if(ctx.getResources().getBoolean(R.bool.is_pro)){
			retVal = true;
		} else {
			Log.d(TAG,"Checking pro");
			SharedPreferences settings = ctx.getSharedPreferences("Purchases", Context.MODE_PRIVATE);
			retVal = settings.getBoolean("proUpgrade", false);
			if(ctx instanceof Activity){
				boolean queriedTransactionHistory = settings.getBoolean("queriedTransactions", false);
				Log.d(TAG, "have i asked for my transaction history before:"+queriedTransactionHistory);
				if(!queriedTransactionHistory){
					this.getBillingService((Activity) ctx);
					mBillingService.restoreTransactions();
				}
			}
			
			
			Log.d(TAG, "do i have pro:"+retVal);
		}
		return retVal;
	}
	
	/**
	 * Always throws, so the cached maps button must not be routed through this class.
	 */
	@Override
	public Intent getCachedMapsIntent(Context ctx){
		throw new RuntimeException("Default Cached Maps button not supported in non-PBN Projects");
	}
	
}
