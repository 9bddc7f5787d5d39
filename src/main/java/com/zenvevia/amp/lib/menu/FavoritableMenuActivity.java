/*
 * Shows a menu list with a two-button toggle between the full list and the user's favorites. Each
 * row has a right-hand image that flips the item's favorite flag. The toggle swaps menuItems
 * between items and favoritesList and builds a new FavoritableMenuAdapter each time. Tapping a
 * row's image calls toggleFavorite, which writes the inverted flag through ItemManager, reloads
 * both lists and rebuilds the adapter for the tab in view. viewingFavorites records the visible
 * tab. It picks both the list toggleFavorite indexes into and the icons the adapter draws.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.List;

public class FavoritableMenuActivity extends MenuActivity {
	
	private final String TAG = "FavoritableMenuActivity";
	/**
	 * The full menu with favorite flags; kept so the toggle can switch back to it after showing
	 * favorites.
	 */
	private List<Item> items;
	private List<Item> favoritesList;
	private boolean viewingFavorites;
	
	public void onCreate(Bundle savedInstanceState) {
		// The layout passed here must contain the toggle and both radio buttons that setupToggle
		// looks up.
		super.onCreate(savedInstanceState, R.layout.menu_favoritable);
		populateFavorites();
		setupToggle();
		// False matches the full list that setupListAdapter first shows.
		viewingFavorites = false;
	}
	
	private void populateFavorites() {
		favoritesList = ItemManager.getFavorites();
	}
	
	@Override
	public List<Item> populateMenuItems() {	
		items = ItemManager.getMenuItemsWithFavoriteStatus(rootId);
		return items;
	}
	
	private void setupToggle() {
		RadioButton leftButton = (RadioButton) findViewById(R.id.leftButton);
		RadioButton rightButton = (RadioButton) findViewById(R.id.rightButton);
		leftButton.setText(getIntent().getStringExtra("Name"));
		rightButton.setText(R.string.favorites_header);
		
		RadioGroup toggle = (RadioGroup) findViewById(R.id.toggle);
		toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The left button shows the full list, and any other checked id shows favorites. A
				// fresh adapter is built rather than updating the current one.
				if(checkedId == R.id.leftButton) {
					menuItems = items;
					viewingFavorites = false;
				} else {
					menuItems = favoritesList;
					viewingFavorites = true;
				}
				setListAdapter(new FavoritableMenuAdapter(FavoritableMenuActivity.this, menuItems, viewingFavorites));
			}
		});
	}
	
	public void setupListAdapter() {
		Log.d(TAG, "setup image list adapter. numItems:" + menuItems.size());
		// Starts on the full list, with the favorites flag false, matching viewingFavorites after
		// onCreate.
		setListAdapter(new FavoritableMenuAdapter(this, menuItems, false));

		ListView lv = getListView();
		//first check to see if the menu has a custom color
		DatabaseService database = Factory.getMainDatabase();
		String div;
		try {
			database.lock();
			div = database.getItemExtraProperty(rootId, "separatorrgbstring");
		} finally {
			database.unlock();
		} 
		Log.d("MenuActivity", "div is " + div);
		//Clear the divider
		lv.setDividerHeight(0);
		
		int cch =AppDomain.getResID(this.getApplicationContext(),"cache_color_hint", "drawable");
		Log.d("MenuActivity", "Cache color hint is " + cch);
		lv.setCacheColorHint(Color.argb(0x00, 0x00, 0x00, 0x00));
		
		setupOnItemClickListener();
	}
	
	/**
	 * position indexes the list currently shown: favoritesList on the favorites tab, items
	 * otherwise.
	 */
	private void toggleFavorite(int position) {
		Log.d(TAG, "toggle favorite");
		Item row;
		if(viewingFavorites) {
			row = favoritesList.get(position);
		} else {
			row = items.get(position);
		}
		
		// invert the isFavorite value for the given row
		ItemManager.setFavorite(row.getId(), !row.isFavorite());
		favoritesList = ItemManager.getFavorites();
		items = ItemManager.getMenuItemsWithFavoriteStatus(rootId);
		if(viewingFavorites) {
			menuItems = favoritesList;
		} else {
			menuItems = items;
		}
		// The adapter is rebuilt with the current tab's flag, so the view stays on the same tab.
		setListAdapter(new FavoritableMenuAdapter(FavoritableMenuActivity.this, menuItems, viewingFavorites));
	}
	

	/**
	 * Row views reuse MenuAdapter.MenuViewHolder through the view tag. isFavorites selects a
	 * delete image or a check on/off image for the right-hand icon.
	 */
	public class FavoritableMenuAdapter extends BaseAdapter {
		private final String TAG = "FavoritableMenuAdapter";
		
		private List<Item> menuItems;
		private LayoutInflater mInflater;
		private Activity ctx;
		private boolean isFavorites;

		public FavoritableMenuAdapter(Activity context, List<Item> items, boolean isFavorites) {
			menuItems = items;
			mInflater = LayoutInflater.from(context);
			this.isFavorites = isFavorites;
			ctx = context;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Item; callers index their own list with it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Item row = menuItems.get(position);

			MenuAdapter.MenuViewHolder menuHolder;
			// A null convertView is inflated and its holder cached in the tag. A recycled one
			// reuses the holder, so every field below is set again on each call to overwrite the
			// previous row's state.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_menu, null);

				menuHolder = new MenuAdapter.MenuViewHolder();
				menuHolder.text = (TextView) convertView.findViewById(R.id.name);
				menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
				menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);

				convertView.setTag(menuHolder);

			} else {
				menuHolder = (MenuAdapter.MenuViewHolder) convertView.getTag();
			}

			menuHolder.text.setText(row.getName());

			// "NoItems" rows get no icon and no action image.
			if (!row.getItemType().equalsIgnoreCase("NoItems")) {
				String imageFileName = row.getImageFileName();
				// The icon shows only for a non-blank file name that does not contain
				// "spacer.gif"; otherwise it is GONE.
				if ((imageFileName != null) && (imageFileName.trim().length() > 0)
						&& (!row.getImageFileName().contains("spacer.gif"))) {
					menuHolder.icon.setVisibility(ImageView.VISIBLE);
					menuHolder.icon.setImageDrawable(ImageFinder.getDrawable(row.getImageFileName(), row.getImageUrl()));
				} else {
					menuHolder.icon.setVisibility(ImageView.GONE);
				}

				// check to see if this is the favorites tab
				if (isFavorites) {
					Log.d(TAG, "looking at my favorites");
					menuHolder.nextarrow.setImageResource(R.drawable.delete);
					menuHolder.nextarrow.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
					// A new listener is set on each call, so a recycled view captures the current
					// row's position rather than the old one.
					menuHolder.nextarrow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG, "clicked delete");
							toggleFavorite(position);
						} 
					});
				} else {
					Log.d(TAG, "not looking at my favorites");
					menuHolder.nextarrow.setVisibility(ImageView.VISIBLE);

					if (row.isFavorite()) {
						menuHolder.nextarrow.setImageResource(R.drawable.com_check_on);
					} else {
						menuHolder.nextarrow.setImageResource(R.drawable.com_check_off);
					}
					menuHolder.nextarrow.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

					menuHolder.nextarrow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG, "toggle schedule:" + position);
							toggleFavorite(position);
						}
					});
				}
			} else {
				// Placeholder rows clear both images.
				menuHolder.icon.setImageDrawable(null);
				menuHolder.nextarrow.setImageDrawable(null);
			}
			
			return setupCellBackground(convertView, row.getCellType(), menuHolder, row.getCellBkgColor());
		}
		
		private View setupCellBackground(View convertView,String rowCellType,MenuAdapter.MenuViewHolder menuHolder,int cellColor)
		{
			// The gradient resource is cast to GradientDrawable, so it must be defined as one.
			// Without the flag, cell_bkg is used, falling back to white when it resolves to null.
			if(ctx.getResources().getBoolean(R.bool.has_cell_menu_gradient)) {
				// set the background
				GradientDrawable cellGradient = (GradientDrawable) ctx.getResources().getDrawable(
						AppDomain.getResID(ctx.getApplicationContext(), "cell_gradient", "drawable"));
				cellGradient.setDither(true);
				convertView.setBackgroundDrawable(cellGradient);
			}else{
				Drawable cellBkg = ctx.getResources().getDrawable(
						AppDomain.getResID(ctx.getApplicationContext(), "cell_bkg", "drawable"));
				if (cellBkg != null) {
					convertView.setBackgroundDrawable(cellBkg);
				} else {
					convertView.setBackgroundColor(Color.WHITE);
				}
			}
			return convertView;
		}
		


	}
}
