/*
 * Shows the user's custom tour as a list that can be reordered and pruned, built on TourActivity
 * and a TouchListView. Items come from TourManager and are shown through CustomTourAdapter, where
 * list positions from 2 up map to tour item index position - 2. The Edit button in the button row
 * flips isEditing, and getView then shows or hides the drag and delete icons. Drops, deletes and
 * the Done button change the adapter, and menuItems is pointed back at the adapter's tourItems
 * after inserts and confirmed deletes. onPause writes menuItems back to TourManager, and onResume
 * reloads it and sets a fresh adapter.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.commonsware.cwac.tlv.TouchListView;

import java.util.ArrayList;
import java.util.List;

public class CustomTourActivity extends TourActivity implements TouchListView.DropListener, TouchListView.RemoveListener
{
	private final String TAG = "CustomTourActivity";
	/**
	 * Read from the "Content" intent extra in onCreate and passed to each CustomTourAdapter that
	 * is created.
	 */
	String contentString;
	/**
	 * Flipped only by the Edit/Done button. getView reads it to show the row icons, and
	 * setupOnItemClickListener reads it to decide whether to attach the click handler.
	 */
	private boolean isEditing;

	/**
	 * The list's items are TourManager's stored custom tour items.
	 */
	public List<Item> populateMenuItems()
	{
		return TourManager.getCustomTourItems();
	}
	
	/**
	 * The listener is attached only when not editing at the time of the call. Turning edit mode on
	 * or off later neither adds nor removes it.
	 */
	public void setupOnItemClickListener()
	{
		if (!isEditing)
		{
			ListView lv = getListView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Intent intent = new Intent();
					// List positions are offset by two from tour items, so a tap on position 2
					// opens menuItems[0].
					Item item = menuItems.get(position - 2);
	
					// The navigation manager may return null for an item; in that case no loading
					// dialog is shown and nothing starts.
					intent = Factory.getNavigationManager().getIntentForItem(CustomTourActivity.this, item);
					if (intent != null)
					{
						showLoadingDialog(intent.getStringExtra("Name"));
						startActivity(intent);
					}
				}
			});
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");

		setupUI();
		setTitle("My Tour");
	
		// Read before setupListAdapter, because the adapter constructor takes it.
		contentString = getIntent().getStringExtra("Content");

		// Set to false before setupListAdapter so that setupOnItemClickListener attaches the click
		// handler.
		isEditing = false;
		if (menuItems != null) // still loading when show_menu_loader is set; the load ends in setupListAdapter
			setupListAdapter();
	} 

	
	
	public void setupUI()
	{
		setContentView(R.layout.menu_editable);
	}
	 
    /**
     * The item is removed and then re-added through CustomTourAdapter.insert, which shifts the
     * target down by two and clamps smaller targets to the front. For example, a drop at 5 lands
     * at adapter index 3. The adapter is notified even when no item was found.
     */
    @Override
    public void drop(int from, int to) 
    {
    	Log.d(TAG, "dropped from " + from + " to " + to);
    	CustomTourAdapter adapter = (CustomTourAdapter)getListAdapter();

    	Item item = adapter.getItem(from);
    	if (item != null)
    	{
    		adapter.remove(item);
    		adapter.insert(item, to);
    	}
    	
    	adapter.notifyDataSetChanged();
    }

    /**
     * Removes the item from both the adapter and TourManager right away. Unlike a confirmed
     * delete, it does not reassign menuItems.
     */
    @Override
    public void remove(int which) 
    {
    	CustomTourAdapter adapter = (CustomTourAdapter)getListAdapter();

    	Item item = adapter.getItem(which);
    	adapter.remove(item);
    	TourManager.removeItemFromTour(item);
    }

    /**
     * Replaces the stored tour with menuItems, emptying it first and then re-adding everything, so
     * the order from drags is kept.
     */
    protected void onPause()
    {
    	super.onPause();
    	TourManager.emptyCustomTour();
    	TourManager.addAllToTour(menuItems);
    }
    
    
    /**
     * Runs after onCreate as well, so it replaces the adapter that setupListAdapter installed. The
     * drop and remove listeners, divider and click handler belong to the list view, so they stay
     * in place.
     */
    protected void onResume()
    {
    	Log.d(TAG, "ON RESUME");
    	super.onResume();
    	
    	menuItems = TourManager.getCustomTourItems();
		setListAdapter(new CustomTourAdapter(this, contentString, rootId));

		((ArrayAdapter<?>)getListAdapter()).notifyDataSetChanged();
    }
    
	public void setupListAdapter()
	{
		Log.d(TAG, "setup tour list adapter. numItems:" + menuItems.size());
		
		setListAdapter(new CustomTourAdapter(this, contentString, rootId));

		TouchListView lv = (TouchListView) getListView();
		// Passes the grabber_icon view id to the TouchListView, together with two numeric
		// settings.
		lv.setAttrs(70, R.id.grabber_icon, 1);
		// This activity receives the list's drop and remove callbacks.
		lv.setDropListener(this);
		lv.setRemoveListener(this);

		// optional divider between list rows
		if (getResources().getBoolean(R.bool.tour_menu_has_divider))
		{
			Log.d(TAG, "custom tour has menu divider? : "+getResources().getBoolean(R.bool.tour_menu_has_divider));
			ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color));
			lv.setDivider(divcolor);
			lv.setDividerHeight(1);
		}
		else
		{
			lv.setDividerHeight(0);
		}
		
		// A fully transparent cache color hint.
		lv.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		setupOnItemClickListener();
	}
	
	
	/**
	 * Adds item-row editing and a four-button row to TourAdapter. Its list is tourItems, which the
	 * activity's menuItems is made to point at.
	 */
	public class CustomTourAdapter extends TourAdapter
	{
		public CustomTourAdapter(Activity context, String contentString, int id)
		{
			super(context, contentString, id);
		}
		
		/**
		 * Converts a list position to a list index by subtracting 2, and sends positions 0 and 1
		 * to index 0. After the insert, menuItems is pointed at tourItems so the activity sees the
		 * new order; the cast requires tourItems to be an ArrayList.
		 */
		public void insert(Item object, int index)
		{
			Log.d("TourAdapter", "inserting. item is null?" + (object == null));
			if (index >= 2)
			{
				Log.d("TourAdapter", "inserting at:" + (index - 2));
				super.insert(object, index - 2);
			}
			else
			{
				Log.d("TourAdapter", "inserting at:" + 0);
				super.insert(object, 0);
			}
			menuItems = (ArrayList<Item>) tourItems;
		}
		
		/**
		 * Rows at position 2 and above show item position - 2. The image is hidden and the
		 * nextarrow view is reused as a delete icon. The delete handler is re-attached on every
		 * bind with that bind's position. In edit mode the grabber and delete icons are shown, and
		 * delete is fixed at 100 by 100 pixels.
		 */
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);

			if (position >= 2)
			{
				Item row = menuItems.get(position - 2);
				ImageView image = (ImageView) view.findViewById(R.id.image);
				image.setVisibility(View.GONE);
				ImageView grabber = (ImageView) view.findViewById(R.id.grabber_icon);
				ImageView delete = (ImageView) view.findViewById(R.id.nextarrow);
				delete.setImageResource(R.drawable.delete);

				setupDeleteButton(delete, row.getName(), row.getId(), position);
				
				if (isEditing)
				{
					grabber.setVisibility(View.VISIBLE);
					delete.setVisibility(View.VISIBLE);					
					
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 100);
					delete.setLayoutParams(layoutParams);
				}
				else
				{
					grabber.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}		
			}
			return view;
		}

		/**
		 * Name, id and position are captured when the row is bound. "No" only closes the dialog.
		 * "Yes" removes the item from TourManager by id, then removes the adapter entry at the
		 * captured position, then re-points menuItems at tourItems.
		 */
		public void setupDeleteButton(ImageView deleteButton, final String itemName, final int itemId, final int position)
		{
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(CustomTourActivity.this);
					builder.setTitle("Remove From Tour?");
					
					builder.setMessage("Are you sure you want to remove " + itemName + " from your tour?");
					builder.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							TourManager.removeItemFromTour(itemId);
							Item info = getItem(position);
							remove(info);
							menuItems = (ArrayList<Item>) tourItems;
						}
					});
					builder.show();
				}
			});
		}

		/**
		 * Inflates the dual button cell only when there is no view to reuse, and caches its
		 * buttons in the view's tag. A reused view is returned as it is, so colors, labels and
		 * listeners are applied only at inflation.
		 */
		@Override
		public View setupButtons(View convertView) 
		{
			Log.d("TourAdapter", "setting up button");
			ButtonHolder buttonHolder;

			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.cell_button_dual, null);
				buttonHolder = new ButtonHolder();
				buttonHolder.mapButton = (Button) convertView.findViewById(R.id.map_button);
				buttonHolder.editButton = (Button) convertView.findViewById(R.id.edit_button);
				buttonHolder.addButton = (Button) convertView.findViewById(R.id.add_button);
				buttonHolder.startButton = (Button) convertView.findViewById(R.id.start_button);
			
				setupMapButton(buttonHolder.mapButton);
				setupEditButton(buttonHolder.editButton);
				setupAddButton(buttonHolder.addButton);
				setupStartButton(buttonHolder.startButton);
				
				// Index 0 holds the background color setting and index 1 the text color setting.
				// An empty string means the resource defaults are used instead.
				String[] tourColors = getTourColors();
				Log.d("TourAdapter", "TOUR COLORS retrieved in custom tour activity: " + tourColors[0]);
				if (!tourColors[0].equals(""))
				{
					int bgColor = ColorService.getColorInt(tourColors[0]);
					
					// The cell background is the chosen color darkened by 20% in HSV value. Each
					// button gets a gradient from the base color down to that darker shade, with a
					// 1px stroke in the base color.
					int darkerBg = darken(bgColor);
					
					convertView.setBackgroundColor(darkerBg);
					int gradientTop = ColorService.getColorInt(tourColors[0]);
					GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gradientTop, darkerBg});
					gd.setCornerRadius(3);
					gd.setStroke(1, gradientTop );
					// A single GradientDrawable instance is shared by all four buttons.
					buttonHolder.mapButton.setBackgroundDrawable(gd);
					buttonHolder.startButton.setBackgroundDrawable(gd);
					buttonHolder.editButton.setBackgroundDrawable(gd);
					buttonHolder.addButton.setBackgroundDrawable(gd);
				}
				else
				{
					int darkerBg = darken(getResources().getColor(R.color.tour_bar_color));
					
					convertView.setBackgroundColor(darkerBg);
					GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ColorService.getColorInt("105,105,105,1"), darkerBg});
					gd.setCornerRadius(3);
					gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
					buttonHolder.mapButton.setBackgroundDrawable(gd);
					buttonHolder.startButton.setBackgroundDrawable(gd);
					buttonHolder.editButton.setBackgroundDrawable(gd);
					buttonHolder.addButton.setBackgroundDrawable(gd);
				}
				
				
				if (!tourColors[1].equals(""))
				{
					int textColor = ColorService.getColorInt(tourColors[1]);
					buttonHolder.mapButton.setTextColor(textColor);
					buttonHolder.startButton.setTextColor(textColor);
					buttonHolder.addButton.setTextColor(textColor);
					buttonHolder.editButton.setTextColor(textColor);
				}
				else 
				{
					buttonHolder.mapButton.setTextColor(getResources().getColor(R.color.tour_bar_text_color));
					buttonHolder.startButton.setTextColor(getResources().getColor(R.color.tour_bar_text_color));
					buttonHolder.addButton.setTextColor(getResources().getColor(R.color.tour_bar_text_color));
					buttonHolder.editButton.setTextColor(getResources().getColor(R.color.tour_bar_text_color));
				}
				convertView.setTag(buttonHolder);
			} 
			else
			{
				buttonHolder = (ButtonHolder) convertView.getTag();
			}
			return convertView;
		}
		
		private void setupMapButton(Button mapButton) 
		{
			mapButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					Log.d("TourAdapter", "clicked map button");
					// An empty tour shows a toast instead of navigating. Otherwise the tour map
					// for rootId opens, flagged as a custom tour and carrying the tour id.
					if (tourItems.size() == 0)
					{
						Toast toast = Toast.makeText(CustomTourActivity.this, "Please add a site to your tour.", Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						
						Intent intent;
						Item item = tourItems.get(0);
				
						Log.d("TourAdapter", "location gettourmap id: "+LocationInfoManager.getTourMap(rootId));
						intent = Factory.getNavigationManager().getIntentForItem(CustomTourActivity.this, LocationInfoManager.getTourMap(rootId));

						intent.putExtra("CustomTour", true);
						intent.putExtra("TourId", rootId);
						
						startActivity(intent);
					}
				}
			});
		}
		
		private void setupStartButton(Button startButton) 
		{
			startButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// Opens the same tour map as the map button but adds the StartTour flag. It
					// does not add a TourId extra.
					Log.d("TourAdapter", "clicked map button");
					if (tourItems.size() == 0)
					{
						Toast toast = Toast.makeText(CustomTourActivity.this, "Please add a site to your tour.", Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						
						Intent intent;
						Item item = tourItems.get(0);
						intent = Factory.getNavigationManager().getIntentForItem(CustomTourActivity.this, LocationInfoManager.getTourMap(rootId));
						intent.putExtra("CustomTour", true);
						intent.putExtra("StartTour", true);
						startActivity(intent);
					}
				}
			});
		}

		/**
		 * The label matches isEditing when the row is inflated. Pressing Done saves tourItems to
		 * TourManager, emptying it first, before leaving edit mode; entering edit mode saves
		 * nothing. notifyDataSetChanged makes getView re-run so the row icons match the new mode.
		 */
		private void setupEditButton (final Button editButton)
		{
			if (isEditing)
			{
				editButton.setText("Done");
			}
			else
			{
				editButton.setText("Edit Tour");
			}
			editButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (isEditing)
					{
						TourManager.emptyCustomTour();
						TourManager.addAllToTour(tourItems);
						editButton.setText("Edit Tour");
					}
					else
					{
						editButton.setText("Done");
					}
					
					isEditing = !isEditing;
					notifyDataSetChanged();
				}
			});
		}
		


		/**
		 * Opens the item named "Attractions" with AddingToTour set.
		 */
		private void setupAddButton(Button addButton) 
		{
			
			addButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					Intent intent;

					intent = Factory.getNavigationManager().getIntentForItemName(CustomTourActivity.this, "Attractions");
					intent.putExtra("AddingToTour", true);
				
					
					startActivity(intent);
				}
			});
		}
	
		
		/**
		 * Both settings are read while the database lock is held. The unlock is in finally, so the
		 * lock is released even if a read throws.
		 */
		public String[] getTourColors()
		{
			String retVal[] = new String[2];
	
			DatabaseService database = Factory.getMainDatabase();
			try
			{
				database.lock();
				retVal[0] = database.getAppDomainSetting("tourcontentbackgroundcolor"); 
				retVal[1] = database.getAppDomainSetting("tourcontenttextcolor");
			}
			finally
			{
				database.unlock();
			}
			
			return retVal;
		}
		
		/**
		 * Scales only the HSV value. For example, a value of 1.0 becomes 0.8, and hue and
		 * saturation stay the same. HSVToColor(float[]) returns an opaque color, so any alpha in
		 * the input is dropped.
		 */
		private int darken(int color)
		{
			float[] hsv = new float[3];

			Color.colorToHSV(color, hsv);
			hsv[2] *= 0.80f; // value component
			return Color.HSVToColor(hsv);
		}
		
		/**
		 * True when the "hastourbuttoncolors" setting is not empty. The setting is read under the
		 * same lock-and-finally pattern as getTourColors.
		 */
		public boolean hasCustomButtonColors()
		{
			boolean hasCustomColors;
			DatabaseService database = Factory.getMainDatabase();

			try
			{
				database.lock();
				hasCustomColors = !(database.getAppDomainSetting("hastourbuttoncolors").equalsIgnoreCase(""));
			}
			finally
			{
				database.unlock();
			}
			
			return hasCustomColors;
		}
		/**
		 * Holds the four buttons of an inflated button cell; it is stored in that view's tag so a
		 * reused view is not searched again.
		 */
		class ButtonHolder
		{
			Button mapButton;
			Button addButton;
			Button editButton;
			Button startButton;
		}
	}
}
