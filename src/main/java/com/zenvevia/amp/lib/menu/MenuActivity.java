/*
 * Shows the child items of a root item, or an id list passed in the intent, as a menu and routes
 * row taps to navigation or to tour building. On creation it may open a photo screen, a map cache
 * reminder and a GPS button, depending on item properties, build flags and Pro access. After the
 * items download, an optional letter bar sorts the list and splits it at gStart, mStart and sStart
 * into four ranges. Each range gets its own MenuAdapter, and the click handler indexes into
 * whichever list is currently shown.
 */
package com.zenvevia.amp.lib.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.UserGuideActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.photoshare.EmailPhotoActivity;
import com.zenvevia.amp.lib.tour.TourManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is an activity that displays a list of children of a given item.
 */
public class MenuActivity extends AbstractMenuActivity implements View.OnClickListener {
	private static final String TAG = "MenuActivity";
	/**
	 * Set from the AddingToTour intent extra; when true, tapping a row adds it to the tour and
	 * closes this screen instead of opening the item.
	 */
	private boolean addToTour;
	
	/**
	 * Copy of the range shown by the last letter filter; the row click handler reads it whenever a
	 * filter other than All is selected.
	 */
	private List<Item> subMenu;
	private Button allButton;
	private Button afButton;
	private Button glButton;
	private Button mrButton;
	private Button szButton;
	
	/**
	 * Start indices into the sorted menuItems of the G–L, M–R and S–Z ranges, filled by
	 * markAlphaSections.
	 */
	private int gStart;
	private int mStart;
	private int sStart;
	
	//For the reminder to cache your map
	public static final String PREFS_NAME = "CacheMaps";
	
	public int getRootId() {
		return rootId;
	}

	public void setRootId(int rootId) {
		this.rootId = rootId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int mapId = LocationInfoManager.getLocationIdForId(rootId);
		Log.d(TAG, "map Id:" + mapId);
		
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		boolean isPro = false;
		boolean isPhotoView = isPhotoView();
		
		addToTour = getIntent().getBooleanExtra("AddingToTour", false);
		
		if (isPbn) {
			isPro = Factory.getNavigationManager().havePro(this);
		}
		
		// The photo screen is started on top of this one when the root item allows photo
		// submission.
		if (isPhotoView) {
			showPhotoView();
		}
		
		// The cache reminder needs a pbn build, Pro access and a positive location id; the GPS
		// button below needs only the pbn build and the positive id.
		if(isPbn && isPro && mapId > 0) {
			showCacheReminder();
		}
		
		if (mapId > 0 && isPbn) {
			setupGpsButton();
		}
		
		setupBackground();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void executePostItemDownloadTasks() {
		super.executePostItemDownloadTasks();
		// Runs after the download because the filter sorts menuItems and computes the ranges from
		// its contents.
		setupAlphaFilter();
	}
	
	private void setupAlphaFilter() {
		Log.d(TAG, "setup filter");
		boolean showAlphaBar;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			// parseBoolean gives true only for "true" in any case; a missing property falls back
			// to "false".
			showAlphaBar = Boolean.parseBoolean(database.getItemExtraProperty(rootId,
					"hasalphabeticalsections", "false"));
		} finally {
			database.unlock();
		}

		LinearLayout alphaBar = (LinearLayout) findViewById(R.id.alpha_bar);
		if (showAlphaBar) {
			alphaBar.setVisibility(View.VISIBLE);
			
			//sort the menu items alphabetically here
			Collections.sort(menuItems, new Comparator<Item>() {
				@Override
				public int compare(Item item1, Item item2) {
					// A header sorts before any other item; otherwise names compare ignoring case,
					// so "apple" comes before "Banana".
					return item1.getItemType().equalsIgnoreCase("header") ? -1 :
						item2.getItemType().equalsIgnoreCase("header") ? 1 :
						item1.getName().compareToIgnoreCase(item2.getName());
				}
			});  
			
			//set up the indices of each filter
			markAlphaSections();
			//make the filtering work
			setupAlphaButtons();
		} else {
			// The hide path accepts a layout with no alpha bar.
			if (alphaBar != null) {
				alphaBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Records the first index whose lower-cased first letter is at or past 'g', 'm' and 's'. A
	 * value of 0 means not yet found, and an empty range ends where the next one starts. For
	 * example, Apple, Grape, Melon, Star gives gStart 1, mStart 2 and sStart 3.
	 */
	private void markAlphaSections() { 
		int i = 0;
		for(Item item : menuItems) {			
			if(gStart == 0) {
				// Reads the first character, so every name needs at least one.
				if(item.getName().toLowerCase().charAt(0) >= 'g') {
					gStart = i;
					Log.d(TAG, "setting gStart:" + gStart + " " + menuItems.get(gStart).getName());
				}
			}
			// A later boundary is searched only once the earlier one is set, so the starts stay in
			// order: gStart ≤ mStart ≤ sStart.
			if(gStart != 0 && mStart == 0) {
				if (item.getName().toLowerCase().charAt(0) >= 'm') {
					mStart = i;
					Log.d(TAG, "setting mStart:" + mStart + " " + menuItems.get(mStart).getName());
				}
			}
			if(mStart != 0 && sStart == 0) {
				if (item.getName().toLowerCase().charAt(0) >= 's') {
					sStart = i;
					Log.d(TAG, "setting sStart:" + sStart + " " + menuItems.get(sStart).getName());
				}
			}
			i++;
		}
		// Missing ranges collapse onto the next start. Apple and Banana alone leave all three at
		// 0, so sStart, mStart and gStart all become 2: A–F shows both items and the other ranges
		// are empty.
		if(sStart == 0) sStart = menuItems.size();
		if(mStart == 0) mStart = sStart;
		if(gStart == 0) gStart = mStart;
	}
	
	private boolean isPhotoView() {
		boolean allowPhoto;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			allowPhoto = Boolean.parseBoolean(database.getItemExtraProperty(rootId,
					"photosubmission", "false"));
			Log.d(TAG, "photo submission IEP: " + allowPhoto);
		}  finally {
			database.unlock();
		}
		// Returns true only when the photosubmission property parses as true.
		return (allowPhoto) ? true : false;
	}
	private void setupAlphaButtons() {
		//get references to the buttons
		allButton = (Button) findViewById(R.id.all_button);
		afButton = (Button) findViewById(R.id.af_button);
		glButton = (Button) findViewById(R.id.gl_button);
		mrButton = (Button) findViewById(R.id.mr_button);
		szButton = (Button) findViewById(R.id.sz_button);
		
		//set the click listeners
		allButton.setOnClickListener(this);
		afButton.setOnClickListener(this);
		glButton.setOnClickListener(this);
		mrButton.setOnClickListener(this);
		szButton.setOnClickListener(this);
		
		//show the menu corresponding to the selected button
		if(afButton.isSelected()) {
			showAF(); 
		} else if(glButton.isSelected()) {
			showGL(); 
		} else if(mrButton.isSelected()) {
			showMR(); 
		} else if(szButton.isSelected()) {
			showSZ(); 
		} else {
			allButton.setSelected(true);
			showAll(); 
		}
	}

	@Override
	public void onClick(View v) { 
		//make sure the previously clicked button is deselected
		allButton.setSelected(false);
		afButton.setSelected(false);
		glButton.setSelected(false);
		mrButton.setSelected(false);
		szButton.setSelected(false); 
		
		//set the new button to selected and 
		//populate the ListView appropriately
		if(v == allButton) {
			showAll();
		} else if(v == afButton) {
			showAF();
		} else if(v == glButton) {
			showGL(); 
		} else if(v == mrButton) {
			showMR(); 
		} else if(v == szButton) {
			showSZ(); 
		} 
		 
	} 

	private void showAll() {
		// Every range gets a fresh MenuAdapter, and all five pass false as the last argument.
		setListAdapter(new MenuAdapter(this, menuItems, false));
		allButton.setSelected(true);
	}

	private void showAF() { 
		// A–F starts at index 0, so a header sorted to the front is already included and is not
		// added again.
		subMenu = new ArrayList<Item>(menuItems.subList(0, gStart)); 
		setListAdapter(new MenuAdapter(this, subMenu, false));
		afButton.setSelected(true);
	}

	private void showGL() { 
		subMenu = new ArrayList<Item>(menuItems.subList(gStart, mStart));
		// After sorting, a header sits at index 0, so it is put back in front of ranges that do
		// not start at 0.
		Item firstItem = menuItems.get(0);
		if(firstItem.getItemType().equalsIgnoreCase("header")) {
			subMenu.add(0, firstItem);
		}
		setListAdapter(new MenuAdapter(this, subMenu, false));
		glButton.setSelected(true);
	}
 
	private void showMR() { 
		subMenu = new ArrayList<Item>(menuItems.subList(mStart, sStart));
		Item firstItem = menuItems.get(0);
		if(firstItem.getItemType().equalsIgnoreCase("header")) {
			subMenu.add(0, firstItem);
		}
		setListAdapter(new MenuAdapter(this, subMenu, false));
		mrButton.setSelected(true);
	}

	private void showSZ() {  
		subMenu = new ArrayList<Item>(menuItems.subList(sStart, menuItems.size()));
		Item firstItem = menuItems.get(0);
		if(firstItem.getItemType().equalsIgnoreCase("header")) {
			subMenu.add(0, firstItem);
		}
		setListAdapter(new MenuAdapter(this, subMenu, false));
		szButton.setSelected(true);
	}
	
	@Override
	public void showGps() {
		Log.d(TAG, "MENU SHOWGPS");
		boolean isPbn =  getResources().getBoolean(R.bool.is_pbn);
		boolean isPro = false;
		
		if (isPbn) {
			isPro = Factory.getNavigationManager().havePro(this);
		}
		
		// Pro is checked only on pbn builds; otherwise isPro stays false and the upgrade alert is
		// shown.
		if (isPro) {
			Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(this, rootId);
			startActivity(intent);
		} else {
    		Factory.getNavigationManager().showUpgradeAlert(this);
    	}
	}
	
	private void showPhotoView() {		
		Intent intent = new Intent();
		intent.setClass(this, EmailPhotoActivity.class);
		startActivity(intent);
	}

	private void showCacheReminder() { 
		// The reminder shows until the user picks "Don't Remind Me Again", which stores false
		// under showCacheReminder.
		SharedPreferences cMapSettings = getSharedPreferences(PREFS_NAME, 0);
		boolean showReminder = cMapSettings.getBoolean("showCacheReminder", true);
		
		if(showReminder) {	
			final CharSequence[] cacheItems = {"More Information", "Don't Remind Me Again", "OK"};

			LayoutInflater factory = LayoutInflater.from(this);
			View dialogView = factory.inflate(R.layout.dialog_remember_cache, null);
			
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("");
			builder1.setView(dialogView);
			
			ListView list = (ListView) dialogView.findViewById(R.id.list); 
			list.setAdapter(new ArrayAdapter(this,
					android.R.layout.simple_list_item_1, cacheItems));
			
			final AlertDialog alert = builder1.create();
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// "More Information" opens the cached maps section of the user guide and
					// leaves the dialog open.
					if(position == 0) {
    					Intent intent = new Intent(getApplicationContext(), UserGuideActivity.class);
    					intent.putExtra("bookmark", "cached_maps_instructions");
			    		int mapId = LocationInfoManager.getAdvancedMapId();
			    		intent.putExtra("mapId", mapId);
			    		startActivity(intent);
					} else if(position == 1) {
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				    	SharedPreferences.Editor editor = settings.edit();
				    	editor.putBoolean("showCacheReminder", false);
				    	// commit writes the preference synchronously before the dialog closes.
				    	editor.commit();
						alert.dismiss();
					} else {
						alert.dismiss();
					}
				}
			});
			alert.show();
		}
	}
	
	@Override
	public List<Item> populateMenuItems() {
		int[] subItems = getIntent().getIntArrayExtra("SubItems");
		// An explicit SubItems id list in the intent takes precedence over the children of rootId.
		return subItems != null ? ItemManager.getItemsForIds(toList(subItems)) :
			ItemManager.getMenuItems(this, rootId);
	}
	
	private List<Integer> toList(int[] array) {
		List<Integer> list = new ArrayList<Integer>(array.length);
		for (int i = 0; i < array.length; ++i) {
			list.add(array[i]);
		}
		return list;
	}
	
	@Override
	public void setupOnItemClickListener() {
		ListView lv = getListView();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "menu activity, clicked an item... allbutton null?: " + (allButton == null));
				// The row id is used as an index into the list currently shown: menuItems when
				// there is no letter bar or All is selected, otherwise subMenu.
				List<Item> shownItems = (allButton == null || allButton.isSelected()) ? menuItems : subMenu;
				if(addToTour) {
					Log.d(TAG, "menu activity, child id: " + shownItems.get((int) id).getId());
					// The tour location is looked up from the item's name, not its id.
					int tourLoc = TourManager.getLocationFromPage(shownItems.get((int) id).getName());
					Log.d(TAG, "menu activity, tourLoc id: " + tourLoc);
					if(TourManager.isInTour(tourLoc)) {
						Toast toast = Toast.makeText(MenuActivity.this, "This item has already been added to your tour.", Toast.LENGTH_LONG);
						toast.show();
					} else {
						TourManager.addItemToTour(tourLoc);
						Item item = shownItems.get((int) id);
				    	MenuActivity.this.finish();
					}
				} else {
					Item item = shownItems.get((int) id);
					AmpLocationManager lm = Factory.getLocationManager();
					Location currLocation = lm.getLastLocation();
					// Map items need a known current location; this type check is case-sensitive,
					// unlike the header checks.
					if(item.getItemType().equals("map") && currLocation == null) {
						AlertService.presentAlert(MenuActivity.this, "No Location", "Your current location cannot be found.");
					} else {
						Factory.getNavigationManager().handleItemClickAndLoadActivity(MenuActivity.this, mapId, item);
					}
				}
			}
		});
	}
	
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
      boolean retValue = false;
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        Log.d(TAG, "Back pressed");
        boolean stopBack = getResources().getBoolean(R.bool.prompt_exit_app);
        boolean isTab = getIntent().getBooleanExtra("isTab", false);
        
        // Only a tab screen with prompt_exit_app enabled asks before exiting; "Yes" finishes this
        // activity.
        if (isTab && stopBack) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Exit?");
          builder.setMessage("Are you sure you want to exit the Reliant Park app?");
          builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              finish();
            }
          });
          builder.create().show();
          // Returning true consumes the back press so the default handling does not also run.
          retValue = true;
  
        } else {
          retValue = super.onKeyDown(keyCode, event);
        }
  
      } else {
        retValue = super.onKeyDown(keyCode, event);
      }
      return retValue;
    }
    

}
