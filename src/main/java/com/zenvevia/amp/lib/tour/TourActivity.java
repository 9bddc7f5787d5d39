/*
 * Shows one tour as a list: the first row is an HTML header drawn in a WebView, the second row
 * holds map and start-tour buttons, and the rows after that are the tour's items. setupListAdapter
 * builds a TourAdapter over the activity's menuItems, styles the ListView divider and installs the
 * click listener, which shifts list positions by two to reach an item. Colors come from app-domain
 * settings and per-item extra properties in the main database, and every read locks the database
 * and unlocks it in a finally block. Item clicks and both buttons build intents through the
 * navigation manager, and the buttons first ask the connection mode service whether the operation
 * is allowed.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.ConnectionModeService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.menu.AbstractMenuActivity;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.WebViewManager;

import java.util.List;

public class TourActivity extends AbstractMenuActivity {
    public final String TAG = "TourActivity";
    /**
     * Assigned in setupListAdapter and read only when the map or start button is clicked, so
     * setupListAdapter has to run before those listeners fire.
     */
    private ConnectionModeService connectionService;

    @Override
    public List<Item> populateMenuItems() {
        // Loads the items whose parent is the inherited rootId; the adapter and the click listener
        // both index into the resulting menuItems.
        return ItemManager.getMenuItems(this, rootId);
    }

    @Override
    public int getRootId() {
        return rootId;
    }

    @Override
    public void setRootId(int rootId) {
        this.rootId = rootId;
    }

    @Override
    public void setupOnItemClickListener() {
        ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick");
                // the header and button rows are not tour items
                if (position < 2) {
                    return;
                }
                Intent intent = new Intent();
                // List position 2 is menuItems index 0, so for example a click at position 5 opens
                // menuItems.get(3).
                Item item = menuItems.get(position - 2);
                // The empty Intent made above is discarded; only the navigation manager's result
                // is used.
                intent = Factory.getNavigationManager().getIntentForItem(TourActivity.this, item);
                if (intent == null) {
                    // item click didn't have an action. don't do anything
                } else {
                    // The loading dialog is titled with the intent's "Name" extra before the
                    // activity starts.
                    showLoadingDialog(intent.getStringExtra("Name"));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void setupListAdapter() {
        Log.d(TAG, "setup tour list adapter. numItems:" + menuItems.size());
        // The "Content" extra of the launching intent becomes the header row's HTML body.
        String contentString = getIntent().getStringExtra("Content");
        setListAdapter(new TourAdapter(this, contentString, rootId));
        // Fetched here so the button listeners, which are attached later when the button row is
        // drawn, have a service to query.
        connectionService = Factory.getConnectionMode();
        ListView lv = getListView();

        if (getResources().getBoolean(R.bool.tour_menu_has_divider)) {
            ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color));
            lv.setDivider(divcolor);
            lv.setDividerHeight(1); // Make sure you use px, not dpi
        } else {
            // Height 0 removes dividers entirely when the tour_menu_has_divider resource is false.
            lv.setDividerHeight(0);
        }

        // A fully transparent cache color hint keeps the list from painting a solid color behind
        // rows while it scrolls.
        lv.setCacheColorHint(Color.argb(0, 0, 0, 0));
        setupOnItemClickListener();
    }

    @Override
    public void setupUI() {
        setContentView(R.layout.menu_editable);

    }

    /**
     * Backed by the activity's menuItems, but overrides count, item lookup and view creation so
     * positions 0 and 1 are synthetic header and button rows and position n shows item n - 2.
     */
    public class TourAdapter extends ArrayAdapter<Item> {
        public static final String TAG = "TourAdapter";

        protected LayoutInflater mInflater;
        public List<Item> tourItems; // tour internal items, does not contain the header row
        private final int NUM_HEADER_ROWS = 2; // first row used for header info and the second row used for buttons
        String headerString;
        int tourId;
        /**
         * When null, item rows show the com_nextarrow resource; otherwise this name is resolved
         * through ImageFinder with the row's image URL.
         */
        private String indImageName;
        boolean isSurvey;
        private Activity ctx;

        public TourAdapter(Activity context, String contentString, int id) {
            // The base class gets TourActivity.this and menuItems rather than the constructor
            // arguments, and tourItems below refers to that same list object, so both see any
            // change to menuItems.
            super(TourActivity.this, R.layout.cell_menu, TourActivity.this.menuItems);
            tourItems = menuItems; // holds the tour items, does not contain header
            mInflater = LayoutInflater.from(context);
            headerString = contentString;
            tourId = id;
            ctx = context;
        }

        public int getCount() {
            // For example, 4 tour items give 6 list rows.
            return tourItems.size() + NUM_HEADER_ROWS;
        }

        public int getViewTypeCount() {
            // Three types keep the ListView from handing a recycled header or button view to
            // another kind of row; setupHeader, setupButtons and the item branch each cast the
            // recycled view's tag to their own holder class.
            return 3;
        }

        public Item getItem(int position) {
            // Header and button positions have no Item and return null; position 2 returns
            // tourItems.get(0).
            return position > 1 ? tourItems.get(position - 2) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            // The type equals the position for rows 0 and 1, and every item row shares type 2.
            int viewType = 1;
            if (position == 0) {
                viewType = 0;
            } else if (position == 1) {
                viewType = 1;
            } else {
                viewType = 2;
            }
            return viewType;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                Log.d(TAG, "setting up header");
                convertView = setupHeader(convertView);

            } else if (position == 1) {
                convertView = setupButtons(convertView);
            } else { // normal rows
                MenuViewHolder menuHolder;
                // Subtracting NUM_HEADER_ROWS maps the list position to the item index, matching
                // getItem and the click listener.
                Item row = tourItems.get(position - NUM_HEADER_ROWS);
                // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.cell_menu, null);
                    menuHolder = new MenuViewHolder();
                    menuHolder.text = (TextView) convertView.findViewById(R.id.name);
                    menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
                    menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);

                    // Captured once when the cell is inflated, so a recycled cell can be reset to
                    // the layout's own colors when its new row has no CellTextColor.
                    menuHolder.defaultTextColors = menuHolder.text.getTextColors();

                    convertView.setTag(menuHolder);
                } else {
                    // Get the ViewHolder back to get fast access to the TextView
                    // and the ImageView.
                    menuHolder = (MenuViewHolder) convertView.getTag();
                }

                // Bind the data efficiently with the holder.
                menuHolder.text.setText(row.getName());
                // The text color is applied on each bind, since the view may come from another row.
                String cellTextColor = getCellTextIEP(row);
                // An empty string means the item has no text color property.
                if (!cellTextColor.equals("")) {
                	menuHolder.text.setTextColor(ColorService.getColorInt(cellTextColor));
                } else {
                	menuHolder.text.setTextColor(menuHolder.defaultTextColors);
                }
                // Each bind makes two more locked database reads: the row's CellBackgroundColor
                // property and the app-wide cellbackgroundcolor setting.
                String rowBgColor = getBkgIEP(row);
                String bgColor = getBgColor();

                Log.d(TAG, "tour menu setting row bg color for id: " + row.getId() + " name: " + row.getName() + " to: " + rowBgColor + " color int: "
                        + ColorService.getColorInt(rowBgColor));

                // With a global color, rows that have their own background get the item's color
                // and the others get the global one. Without a global color, every row uses a
                // drawable and any row color is ignored.
                if (!bgColor.equals("")) { // global background color is set
                    int bg = ColorService.getColorInt(bgColor);
                    convertView.setBackgroundColor(bg);

                    if (!rowBgColor.equals("")) { // cell has background color set as well
                    	// rowBgColor only decides whether to override; the applied color comes
                    	// from the Item's getCellBkgColor, not from parsing rowBgColor.
                    	convertView.setBackgroundColor(row.getCellBkgColor());
                    	Log.d(TAG, "row cell bkg set: " + row.getCellBkgColor());
                    }
                } else { // global background color is not set
                    if (getResources().getBoolean(R.bool.has_cell_menu_gradient)) {
                        convertView.setBackgroundResource(R.drawable.cell_gradient); // this is the cell bg
                    } else {
                        convertView.setBackgroundResource(R.drawable.itembar); // this is the cell bg
                    }
                    // DO NOT SET THE CELL BG COLOR WHEN THERE IS NO GLOBAL BACKGROUND COLOR!
                }

                // NoItems rows clear both images, so a recycled cell does not keep an icon or
                // arrow from an earlier row.
                if (row.getItemType().equalsIgnoreCase("NoItems")) {
                    menuHolder.icon.setImageDrawable(null);
                    menuHolder.nextarrow.setImageDrawable(null);
                } else {
                    Drawable icon = ImageFinder.getDrawable(row.getImageFileName(), row.getImageUrl());
                    Log.d(TAG, "tour icon null?: " + (icon == null));
                    menuHolder.icon.setImageDrawable(icon);
                    menuHolder.icon.setVisibility(View.VISIBLE);

                    if (indImageName == null) {
                        menuHolder.nextarrow.setImageResource(R.drawable.com_nextarrow);
                    } else {
                        menuHolder.nextarrow.setImageDrawable(ImageFinder.getDrawable(indImageName, row.getImageUrl()));
                    }
                }
            }
            return convertView;
        }

        /**
         * Reads the item's CellBackgroundColor extra property, defaulting to an empty string;
         * unlock runs in finally so the lock is released even if the read throws.
         */
        private String getBkgIEP(Item row) {
        	DatabaseService database = Factory.getMainDatabase();
        	String bkgColor = "";
        	try {
        		database.lock();
        		bkgColor = database.getItemExtraProperty(row.getId(), "CellBackgroundColor", "");
        		Log.d(TAG, "bkg iep for id: " + row.getId() + " " + bkgColor);
        		if (!bkgColor.equals("")) {
        			return bkgColor;
        		} else {
        			return "";
        		}
        	} finally {
        		database.unlock();
        	}
		}

		/**
		 * Same pattern as getBkgIEP, for the CellTextColor property.
		 */
		private String getCellTextIEP(Item row) {
        	DatabaseService database = Factory.getMainDatabase();
        	String textColor = "";
        	try {
        		database.lock();
        		textColor = database.getItemExtraProperty(row.getId(), "CellTextColor", "");
        		Log.d(TAG, "celltextcolor iep for id: " + row.getId() + " " + textColor);
        		if (!textColor.equals("")) {
        			return textColor;
        		} else {
        			return "";
        		}
        	} finally {
        		database.unlock();
        	}
		}

		private String getBgColor() { // returns the cellbackgroundcolor setting
			String bgColor = "";
			DatabaseService database = Factory.getMainDatabase();
			try {
				database.lock();
				// Unlike the item properties, this setting is read without a default and is the
				// same for every row.
				bgColor = database.getAppDomainSetting("cellbackgroundcolor");
			} finally {
				database.unlock();
			}
			return bgColor;
		}

		class HeaderViewHolder {
            WebView webview;
        }

        private View setupHeader(View convertView) {
            HeaderViewHolder headerHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_header, null);
                headerHolder = new HeaderViewHolder();
                headerHolder.webview = (WebView) convertView.findViewById(R.id.webview);
                convertView.setTag(headerHolder);
            } else {
                headerHolder = (HeaderViewHolder) convertView.getTag();
            }
            headerHolder.webview.setHorizontalScrollBarEnabled(false);
            // JavaScript is turned on for the header WebView before its content is loaded.
            headerHolder.webview.getSettings().setJavaScriptEnabled(true);
            Log.d(TAG, "headerholder before touch:" + headerHolder.webview.getLayoutParams().height);
            // Index 0 is the tour background color and index 1 the tour text color; an empty
            // string means the setting is unset.
            final String[] tourColors = getTourColors();
            String headerHtml;
            if (!tourColors[1].equals("")) {
                // The color value is formatted as six uppercase hex digits with zero padding, so
                // 0xFF becomes color:#0000FF and 0x1A2B3C becomes color:#1A2B3C.
                headerHtml = "<div style=\"color:#" + String.format("%06X", ColorService.getColorHex(tourColors[1])) + "\">" + headerString + "</div>";
            } else {
            	// Without a tour text color the header text is black.
            	headerHtml = "<div style=\"color:#" + "000000" + "\">" + headerString + "</div>";
            }

            Log.d(TAG, "headerString:" + headerHtml);
            WebViewManager wvMan = new WebViewManager(ctx, -1);
            String html = wvMan.reformatHtml(headerHtml);
            Log.d(TAG, "setting background color");

            if (!tourColors[0].equals("")) {
                int bgColor = ColorService.getColorInt(tourColors[0]);
                headerHolder.webview.setBackgroundColor(bgColor);
            } else {
            	// Without a tour background setting the header uses the tour_bar_color resource.
            	headerHolder.webview.setBackgroundColor(getResources().getColor(R.color.tour_bar_color));
            }
            // The android_res base URL lets relative image references in the header HTML resolve
            // to the app's drawable resources.
            headerHolder.webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
            return convertView;
        }

        class ButtonHolder {
            Button mapButton, startButton;
        }

        /**
         * Colors and click listeners are applied only when the row is first inflated; a recycled
         * button row is returned as it is, keeping what its first setup gave it.
         */
        public View setupButtons(View convertView) {
            Log.d(TAG, "setting up button");
            ButtonHolder buttonHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_button, null);
                // setBarColors colors the row itself, then setButtonColors styles the two buttons,
                // wires their listeners and stores the holder as the view's tag.
                setBarColors(convertView);
                setButtonColors(convertView);

            } else {
                buttonHolder = (ButtonHolder) convertView.getTag();
            }
            return convertView;
        }

        public void setButtonColors(View convertView) {
            final String[] tourColors = getTourColors();
            ButtonHolder buttonHolder = new ButtonHolder();
            buttonHolder.mapButton = (Button) convertView.findViewById(R.id.map_button);

            handleMapButton(buttonHolder);
            buttonHolder.startButton = (Button) convertView.findViewById(R.id.start_button);

            handleStartButton(buttonHolder);

            // Both buttons use the tour text color when set, otherwise the tour_bar_text_color
            // resource.
            if (!tourColors[1].equals("")) {
                int textColor = ColorService.getColorInt(tourColors[1]);
                buttonHolder.mapButton.setTextColor(textColor);
                buttonHolder.startButton.setTextColor(textColor);
            } else {
                buttonHolder.mapButton.setTextColor(getResources().getColor(R.color.tour_bar_text_color));
                buttonHolder.startButton.setTextColor(getResources().getColor(R.color.tour_bar_text_color));
            }

            // The tour background drives the button gradient only when no hastourbuttoncolors
            // setting exists.
            if ((!tourColors[0].equals("")) && (!hasCustomButtonColors())) { // tour has a background color and no custom button colors
                int bgColor = ColorService.getColorInt(tourColors[0]);
                int darkerBg = darken(bgColor);

                int gradientTop = ColorService.getColorInt(tourColors[0]);
                int gradientBot = darkerBg;

                // The gradient runs from the tour color at the top to its darkened form at the
                // bottom, with a 1px border in the top color and 3px rounded corners.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { gradientTop, gradientBot });
                gd.setCornerRadius(3f);
                gd.setStroke(1, gradientTop);

                buttonHolder.mapButton.setBackgroundDrawable(gd);
                // Both buttons are given the same GradientDrawable instance.
                buttonHolder.startButton.setBackgroundDrawable(gd);
            } else { // tour has no background color or has custom button colors: use a fixed color
                // In this branch the top color is the fixed string parsed by ColorService and the
                // bottom is tour_bar_color darkened.
                int darkerBg = darken(getResources().getColor(R.color.tour_bar_color));
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { ColorService.getColorInt("105,105,105,1"),
                        darkerBg });
                gd.setCornerRadius(3f);
                gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
                buttonHolder.mapButton.setBackgroundDrawable(gd);
                buttonHolder.startButton.setBackgroundDrawable(gd);
            }
            // setupButtons reads this tag back when the row is recycled.
            convertView.setTag(buttonHolder);
        }

        /**
         * The bar background is always a darkened color: either the tour background or
         * tour_bar_color passed through darken.
         */
        public void setBarColors(View convertView) {
            final String[] tourColors = getTourColors();
            Log.d(TAG, "TOUR COLORS retrieved: " + tourColors[0]);
            if (!tourColors[0].equals("")) {

                int bgColor = ColorService.getColorInt(tourColors[0]);
                int darkerBg = darken(bgColor);
                convertView.setBackgroundColor(darkerBg);
            } else {
                int darkerBg = darken(getResources().getColor(R.color.tour_bar_color));
                convertView.setBackgroundColor(darkerBg);
            }
        }

        /**
         * Both settings are read under a single lock; setupHeader, setBarColors and
         * setButtonColors each call this and so each hit the database again.
         */
        public String[] getTourColors() {
            String tourBkgColor = "";
            String tourTextColor = "";
            String[] tourColors = new String[2];
            DatabaseService database = Factory.getMainDatabase();
            try {
                database.lock();
                tourBkgColor = database.getAppDomainSetting("tourcontentbackgroundcolor");
                tourColors[0] = tourBkgColor;
                tourTextColor = database.getAppDomainSetting("tourcontenttextcolor");
                tourColors[1] = tourTextColor;
            } finally {
                database.unlock();
            }
            return tourColors;
        }

        public boolean hasCustomButtonColors() {
            DatabaseService database = Factory.getMainDatabase();
            try {
                database.lock();
                String hasCustomButtonColors = database.getAppDomainSetting("hastourbuttoncolors");
                // Any non-empty value counts as having custom button colors, whatever its text.
                if (!hasCustomButtonColors.equalsIgnoreCase("")) { // tour buttons colors exist
                    return true;
                }
            } finally {
                database.unlock();
            }
            return false; // does not have custom button colors
        }

        /**
         * Scales only the HSV value (brightness) to 80%, keeping hue and saturation; for example
         * pure red 0xFF0000 has value 1.0, which becomes 0.8 and gives about 0xCC0000.
         */
        private int darken(int bgColor) {
            float[] hsv = new float[3];
            android.graphics.Color.colorToHSV(bgColor, hsv);
            hsv[2] *= 0.8f; // value component
            return android.graphics.Color.HSVToColor(hsv);
        }

        class MenuViewHolder {
            ColorStateList defaultTextColors;
            TextView text;
            ImageView icon;
            ImageView nextarrow;
        }

        /**
         * The connection mode service decides whether "Tour Map" may run and shows an alert itself
         * when it may not; when allowed, the intent for this tour's map item is started with the
         * tour id as the "TourId" extra.
         */
        public void handleMapButton(ButtonHolder buttonHolder) {
            buttonHolder.mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean allow = connectionService.isOperationAllowedAndShowAlert(TourActivity.this, "Tour Map");
                    if (allow == true) {
                        Log.d(TAG, "clicked map button");
                        Intent intent = Factory.getNavigationManager()
                                .getIntentForItem(TourActivity.this, LocationInfoManager.getTourMap(rootId));
                        intent.putExtra("TourId", rootId);
                        startActivity(intent);
                    }

                }
            });

        }

        /**
         * Opens the same tour map intent as the map button, adding "StartTour" true so the target
         * can begin the tour rather than only show the map.
         */
        public void handleStartButton(ButtonHolder buttonHolder) {
            buttonHolder.startButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    boolean allow = connectionService.isOperationAllowedAndShowAlert(TourActivity.this, "Start Tour");
                    if (allow == true) {
                        Log.d(TAG, "clicked start tour button");
                        Intent intent = Factory.getNavigationManager()
                                .getIntentForItem(TourActivity.this, LocationInfoManager.getTourMap(rootId));
                        intent.putExtra("TourId", rootId);
                        intent.putExtra("StartTour", true);
                        startActivity(intent);
                    }
                }
            });

        }

    }

}
