/*
 * Shows one point of interest as a page built from its child items. A child named "Overview"
 * supplies the page content, and a child of item type "Url" supplies the link that the visit
 * button opens. The add button offers a dialog that adds the POI to the tour. When the POI has a
 * non-negative location id, Map and Directions menu entries open the map for that landmark.
 */
package com.zenvevia.amp.lib.poi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.web.PageActivity;

import java.util.List;

public class StandardPoiActivity extends PageActivity {
	private final String TAG = "StandardPoiActivity";
	int poiId;
	String buttonUrl;
	Item overview;
	List<Item> poiItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		poiId = getIntent().getIntExtra("Id", 0);
		Log.d(TAG, "poiId:"+poiId);
		Log.d(TAG, "landmarkId:"+landmarkId);
		poiItems = ItemManager.getMenuItems(this, poiId);
		// When several children match, the last one wins. The name is checked first, so a child
		// named "Overview" is never used as the link, whatever its type.
		for(Item item : poiItems){
			Log.d(TAG, "item name:"+item.getName());
			Log.d(TAG, "item type:"+item.getItemType());
			if(item.getName().equalsIgnoreCase("Overview")){
				overview = item;
			}
			else if(item.getItemType().equalsIgnoreCase("Url")){
				buttonUrl = item.getContent();
			}
		}
		// When there is an Overview child, the intent is rewritten before super.onCreate so the
		// superclass setup sees the Overview child's Id, Content and ItemType instead of the POI's.
		if(overview != null){
			Log.d(TAG, "setting overview id to "+overview.getId());
			getIntent().putExtra("Id", overview.getId());
			getIntent().putExtra("Content", overview.getContent());
			getIntent().putExtra("ItemType", "Page");
		}
		super.onCreate(savedInstanceState);
		// Looked up from poiId, not from the Overview id that may now be in the intent.
		landmarkId = LocationInfoManager.getLocationIdForId(poiId);
		Button visitButton = (Button) findViewById(R.id.visit_button);
		if(visitButton != null){
			visitButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					String url = buttonUrl;
					// With no Url child the button stays visible but does nothing.
					if(url == null){
						return;
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		}
		setupAddButton();
	}
	
	private void setupAddButton(){
		ImageButton addButton = (ImageButton) findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    final CharSequence[] items = {"Add Site To My Tour", "Cancel"};
			    AlertDialog.Builder builder = new AlertDialog.Builder(StandardPoiActivity.this);
			    builder.setTitle("");
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			            // Index 0 is the "Add Site To My Tour" entry, and any other index
			            // dismisses the dialog.
			            if(item == 0){
			            	addToTour(poiId);
			            } else { //cancel
			            	dialog.dismiss();
			            }
			        }
			    });
			    builder.show();
			}
		});
	}
	
	/**
	 * Checks for a duplicate before inserting, so an item that is already in the tour never
	 * reaches addItemToTour. Each of the three outcomes shows its own short toast.
	 */
	private void addToTour(int id){
		String errorString;
		if (TourManager.isInTour(id)) {
			errorString = "This site has already been added to the tour.";
			Toast toast = Toast.makeText(this, errorString, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		boolean success = TourManager.addItemToTour(id);
		if(!success) {
			errorString = "There was an error inserting this site in your tour. Please try again later.";
			Toast toast = Toast.makeText(this, errorString, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		else {
			String added = "This site is now in your tour.";
			Toast toast = Toast.makeText(this, added, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
	}
	
	@Override
	public void setupUI(){
		setContentView(R.layout.poi_standard);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "create options menu. landmarkId:"+landmarkId);
        // A negative landmarkId means the POI has no location, and returning false keeps Android
        // from showing the options menu.
        if(landmarkId < 0){
        	return false;
        }
        menu.add(0, Menu.FIRST + 1, 1, "Map").setIcon(android.R.drawable.ic_menu_mapmode);
        menu.add(0, Menu.FIRST + 2, 2, "Directions").setIcon(android.R.drawable.ic_menu_directions);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Map and Directions build the same map intent for the landmark, named by the intent's
        // Name extra. Directions also sets WalkingDirections to true.
        case (Menu.FIRST + 1):
        {
        	Intent intent = Factory.getNavigationManager().getIntentForItem(this, LocationInfoManager.getMapId(landmarkId));
        	intent.putExtra("LandmarkId", landmarkId);
        	intent.putExtra("LandmarkName", getIntent().getStringExtra("Name"));
            startActivity(intent);
            return true;
        }
        case (Menu.FIRST + 2):
        {
        	Intent intent = Factory.getNavigationManager().getIntentForItem(this, LocationInfoManager.getMapId(landmarkId));
        	intent.putExtra("LandmarkId", landmarkId);
        	intent.putExtra("LandmarkName", getIntent().getStringExtra("Name"));
        	intent.putExtra("WalkingDirections", true);
            startActivity(intent);
            return true;
        }

        }
        return false;
	}
	
}
