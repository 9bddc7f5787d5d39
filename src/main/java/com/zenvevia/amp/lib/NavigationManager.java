/*
 * Declares the navigation operations the app uses to turn items into screens, check Pro access and
 * authorization, and show upgrade and loading dialogs. Items are addressed by id, by Item or by
 * name; MainActivity uses the id form for pushed items and the Item form for tab content.
 * getMapType with an Item decides whether a map is tiled, which page precaching checks before
 * fetching a static map. Implementations come from Factory.getNavigationManager().
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.poi.MediaItem;
import com.zenvevia.amp.lib.survey.SurveyQuestion;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/***
 * NavigationManager
 * 
 * Handles all of the navigation to pages and showing upgrade dialog if not Pro.
 */

public interface NavigationManager {
	public Intent getIntentForItem(Context context, int itemId);
	
	public Intent getIntentForItemName(Activity activity, String itemName);
	
	public boolean startPurchase(Activity activity);
	
	public boolean havePro(Context context);
	
	public boolean isAuthorized(Activity activity, Item feature);
	
	public int getIdForSchedule();
	
	public Intent getSubScheduleIntentForId(Context context, int parentId, boolean leafItem, Date filterDate);
	
	public Intent getIntentForItem(Context context, Item item);

	public String getMapType(Item item);

	public void handleItemClickAndLoadActivity(Activity activity, int itemId, Item item);

	public Intent getCachedMapsIntent(Context context);

	/**
	 * Overload that classifies a map from its polygon paths rather than from an item.
	 */
	public String getMapType(Map<String,String> polygonPaths);

	public ArrayList<MediaItem> getMediaItems(Context con, int menuItemId);

	public Intent getScheduleForCategory(Context context, int categoryId, boolean leafItem, Date filterDate, int mapButtonBackId);

	public void checkCredentialsAndStartActivity(Activity activity,
			Intent intent, Item item);

	public int getIdForSN();

	public int getPostcardId();

	public AlertDialog showUpgradeAlert(Activity callingActivity);

	public ArrayList<SurveyQuestion> getSurveyQuestions(int itemId);

	public String getTiledMapType(Item item);

	public Intent getProfileIntent(Context context);

	public Intent getIntentForGpsMapButton(Context context, int buttonBackId);
	public void showLoadingDialog(String dialogMessage, Activity ctx);
	public void hideLoadingDialog();

}
