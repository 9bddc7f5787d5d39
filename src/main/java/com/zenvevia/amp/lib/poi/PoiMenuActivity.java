/*
 * Lists points of interest under a root item id and opens or collects the one the user taps. A
 * three-button toolbar chooses between items with the "NPS Site" keyword, all child items, and
 * items within NEARBY_MAX_DISTANCE of the device's last known location; each choice replaces
 * menuItems and rebuilds the adapter. Search intents, whether they arrive at creation or through
 * onNewIntent, swap in query results and hide the toolbar. When started with AddingToTour, the
 * lists drop items already in the tour, and a tap adds the item to the tour instead of opening it.
 * In nearby mode the adapter puts a header row first, so list positions run one ahead of menuItems
 * indexes.
 */
package com.zenvevia.amp.lib.poi;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.zenvevia.amp.lib.AMPListActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.menu.AbstractMenuActivity;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.tour.TourManager;

import java.util.ArrayList;
import java.util.List;

public class PoiMenuActivity extends AbstractMenuActivity {
	public final String TAG = "PoiMenuActivity";
	RadioGroup radioGroup;
	ImageButton searchButton;
	private boolean addingToTour;
	private String searchQuery;
	private boolean isSearch;
	boolean viewingNearby;
	/**
	 * Compared against Location.distanceTo, which returns metres, so an item counts as nearby at
	 * 800 m or less.
	 */
	private int NEARBY_MAX_DISTANCE = 800;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // populateMenuItems reads both flags, so they are set before the superclass setup runs.
        isSearch = false;
        addingToTour = getIntent().getBooleanExtra("AddingToTour", false);
		super.onCreate(savedInstanceState, R.layout.poi_menu);
		setupRadioGroup();
        // Defaults to 0 when the extra is absent; a search intent can later replace it with the Id
        // from its app data.
        rootId = getIntent().getIntExtra("Id", 0);
        viewingNearby = false;
        handleSearchCriteria();
        setupSearchButton();
	}
	
	public void setupSearchButton(){
		searchButton = (ImageButton) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onSearchRequested();
			}
		});
	}

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleSearchCriteria();
    }

    /**
     * For ACTION_SEARCH it enters search mode, hides the toolbar, keeps the current rootId unless
     * the search app data carries one, and shows the searchMenuItems results. Any other action
     * only re-shows the toolbar and leaves isSearch and menuItems as they are.
     */
    private void handleSearchCriteria(){
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.poi_toolbar);
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            isSearch = true;
            getIntent().putExtra("Name", "Sites");
            setTitle("Sites");
            toolbar.setVisibility(View.GONE);
            Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
            if (appData != null) {
                rootId = appData.getInt("Id");
            }
            searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
            menuItems = ItemManager.searchMenuItems(this, rootId, searchQuery);
            viewingNearby = false; // results are not filtered by distance, so no "nearby" header
            setListAdapter(new TourMenuAdapter(this, menuItems, viewingNearby));
        }
        else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Puts rootId in the search app data so that handleSearchCriteria reads the "Id" key back and
	 * keeps the search scoped to the same root. Returning true reports that the search was
	 * started.
	 */
	@Override 
	public boolean onSearchRequested() {
		Bundle bundle = new Bundle();
		bundle.putInt("rootId", rootId);
		bundle.putInt("Id", rootId);
		startSearch(null, false, bundle, false);
		return true; 
	}

    public int getRootId(){
        return rootId;
    }

    public void setRootId(int rootId){
        this.rootId = rootId;
    }
	
	/**
	 * Routes the superclass's adapter setup through refreshListView, so the list always uses
	 * TourMenuAdapter with the current viewingNearby flag.
	 */
	@Override
	public void setListAdapter(){
		refreshListView();
	}

    public void refreshListView(){
        setListAdapter(new TourMenuAdapter(this, menuItems, viewingNearby));
    }
	
	public void setupRadioGroup(){
		radioGroup = (RadioGroup)findViewById(R.id.poi_group);
		// Each branch sets viewingNearby before refreshListView, because the adapter copies the
		// flag when it is built.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { 
		    public void onCheckedChanged(RadioGroup group, int checkedId) { 
		        if (checkedId == R.id.leftButton) { 
		        	menuItems = populateMenuItemsWithKeyword("NPS Site");
                    viewingNearby = false;
                    refreshListView();
		        }
		        else if (checkedId == R.id.middleButton) {
                    menuItems = populateMenuItemsStandard();
                    viewingNearby = false;
                    refreshListView();
		        }
		        else if (checkedId == R.id.rightButton) {
                    menuItems = sortMenuItems();
                    viewingNearby = true;
                    refreshListView();
		        }
                else {
                    Log.e(TAG, "that id doesn't match anything");
                }
		    } 
		});
	}

    /**
     * Filters the standard list to items within NEARBY_MAX_DISTANCE of the last GPS fix, or of the
     * network fix when there is no GPS fix, and keeps the original order. With no fix from either
     * provider, it returns the unfiltered list and no distances are set.
     */
    private List<Item> sortMenuItems(){
        List<Item> allItems = populateMenuItemsStandard();
        AmpLocationManager lm = Factory.getLocationManager();
        Location currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(currentLocation == null) {
            currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if(currentLocation != null) {
            List<Item> nearbyItems = new ArrayList<Item>();
            for(Item item : allItems) {
                AmpLocation location = LocationInfoManager.getLocationForItem(LocationInfoManager.getLocationIdForId(item.getId()));
                Location realLoc = location.getLocation();
                // For example, an item 500 m away is kept and has its distance set to 500, while
                // one 900 m away is dropped.
                float distance =  currentLocation.distanceTo(realLoc);
                if(distance <= NEARBY_MAX_DISTANCE) {
                    location.setDistance(distance);
                    item.setLocation(location);
                    nearbyItems.add(item);
                }
            }
            allItems = nearbyItems;
        }
        return allItems;
    }

	@Override
	public void setupOnItemClickListener() {
		ListView lv = getListView();
		// In nearby mode, row 0 is the header, so a tap on it is ignored, and a tap at position 3
		// maps to menuItems index 2.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Item item;
				if(viewingNearby) {
					if(position == 0) {
						return;
					}
					item = menuItems.get(position - 1);
				}
				else {
					item = menuItems.get(position);
				}
                if(!addingToTour) {
                    // NPS sites open with their own item intent; all others open in StandardPoiActivity
                    List<String> keywords = ItemManager.getKeywordsForItem(PoiMenuActivity.this, item.getId());
                    // The keyword match ignores case, so "nps site" also counts.
                    boolean isNps = false;
                    for(String s : keywords){
                        if(s.equalsIgnoreCase("NPS Site")){
                            isNps = true;
                            break;
                        }
                    }
                    if(isNps) {
                        Intent intent = new Intent();
                        intent = Factory.getNavigationManager().getIntentForItem(PoiMenuActivity.this, item);
                        // getIntentForItem may return null, and then nothing opens.
                        if(intent != null) {
                            showLoadingDialog(intent.getStringExtra("Name"));
                            startActivity(intent);
                        }
                        return;
                    }
                    else {
                        Intent intent = new Intent();
                        intent = Factory.getNavigationManager().getIntentForItem(PoiMenuActivity.this, item);
                        if(intent != null){
                            // Swaps only the target class, so the extras the navigation manager
                            // put on the intent reach StandardPoiActivity unchanged.
                            intent.setClass(getApplicationContext(), StandardPoiActivity.class);
                            showLoadingDialog(intent.getStringExtra("Name"));
                            startActivity(intent);
                        }
                        return;
                    }
                }
				else{
					// In adding mode a tap adds the item and closes the menu, so control returns
					// to the activity that launched it.
					TourManager.addItemToTour(item.getId());
					finish();
				}
			}
			
		});
	}
	
	@Override
	public List<Item> populateMenuItems(){
		List<Item> items;
		if(isSearch){
			if(rootId == 0){
				rootId = getIntent().getIntExtra("Id", 0);
			}
			items = ItemManager.getMenuItemsLikeName(this, rootId, searchQuery);
			if(addingToTour){
				items = getNotInTourList(items);
			}
		}
		else{
			radioGroup = (RadioGroup)findViewById(R.id.poi_group);
			int checkedId = radioGroup.getCheckedRadioButtonId();
			if(checkedId == R.id.middleButton){
				items = populateMenuItemsStandard();
			}
			else if (checkedId == R.id.rightButton) {
				items = sortMenuItems();
			}
			else{ // left button or invalid id 
				items = populateMenuItemsWithKeyword("NPS Site");
			}
		}
		return items;
	}
	
	/**
	 * Returns a new list in the original order that holds only the items TourManager does not
	 * report as already in the tour.
	 */
	public List<Item> getNotInTourList(List<Item> items){
		List<Item> realItems = new ArrayList<Item>();
		for(Item item : items){
			if(!TourManager.isInTour(item.getId())){
				realItems.add(item);
			}
		}
		return realItems;
	}
	
	public List<Item> populateMenuItemsStandard(){
		List<Item> items = ItemManager.getMenuItems(this, rootId);
		if (addingToTour) {
			items = getNotInTourList(items);
		}
		return items;
	}
	
	public List<Item> populateMenuItemsWithKeyword(String keyword){
		List<Item> items = ItemManager.getMenuItemsForKeyword(this, rootId, keyword);
		if (addingToTour) {
			items = getNotInTourList(items);
		}
		return items;
	}
	
	/**
	 * In nearby mode getCount adds one row for the header at position 0, and getView shifts the
	 * other positions down by one before delegating. Because there are two view types, a recycled
	 * header view is never handed to an item row.
	 */
	public class TourMenuAdapter extends MenuAdapter {
		private boolean isNearby;
		
		public TourMenuAdapter(Activity context, List<?> items, boolean isNearby) {
			super(context, items, false);
			this.isNearby = isNearby;
		}
		
		@Override
		public int getCount() {
			if(isNearby){
				return super.getCount() + 1;
			}
			return super.getCount(); // 0 for an empty list, where MenuAdapter keeps no items
		}
		
		@Override
		public int getViewTypeCount() {
		    return 2;
		}

		@Override
		public int getItemViewType(int position) {
		    if(isNearby) {
		    	// Type 0 is the header and type 1 is a normal item row.
		    	return position == 0 ? 0 : 1;
		    }
		    else {
		    	return super.getItemViewType(position);
		    }
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if(isNearby){
	            return position == 0 ? setupInstructions(convertView) : super.getView(position - 1, convertView, parent);
			}
			else{
	            return super.getView(position, convertView, parent);
			}
		}

		private View setupInstructions(View convertView){
			HeaderViewHolder headerHolder;
			// A recycled convertView here is always a header, because getItemViewType keeps
			// headers apart, so casting its tag to HeaderViewHolder holds.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_header, null);
				headerHolder = new HeaderViewHolder();
				headerHolder.webview = (WebView) convertView.findViewById(R.id.webview);
				convertView.setTag(headerHolder);
			} else {
				headerHolder = (HeaderViewHolder) convertView.getTag();
			}
			headerHolder.webview.setHorizontalScrollBarEnabled(false);
			headerHolder.webview.setBackgroundColor(getResources().getColor(R.color.rss_title));
            String contentString = "These sites can be found within an average 10 minute walk of your current location.";
            headerHolder.webview.setClickable(true);
            headerHolder.webview.setContentDescription(contentString);
            String content = "<p style=color:#FFFFFF;text-align:\"center\"> " + contentString + "</p>";
            String html = AMPListActivity.getHeaderHtml(-1, content, PoiMenuActivity.this);
            headerHolder.webview.loadData(html, "text/html", "utf-8");
            return convertView;
		}
	}
}
