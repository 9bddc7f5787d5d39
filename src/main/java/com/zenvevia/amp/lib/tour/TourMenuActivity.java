/*
 * Lists the available tours: row 0 is a fixed-text header in a WebView, row 1 is a "My Tour" entry
 * for the user's custom tour, and rows from 2 onward are the items loaded for rootId. Clicking row
 * 1 opens CustomTourActivity, and clicking a later row resolves an intent through the navigation
 * manager. onResume rebuilds the adapter so the My Tour row reflects the current custom tour. The
 * My Tour icon comes from the custom tour's first item, or from a bundled image when the custom
 * tour has none.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuActivity;
import com.zenvevia.amp.lib.web.WebViewManager;

import java.util.List;

public class TourMenuActivity extends AbstractMenuActivity {
    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getName();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing these two window flags keeps the activity's layout inside the area left by
        // system decorations rather than extending under them.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume so the "My Tour" row re-reads the custom tour,
        // for example after returning from CustomTourActivity. The first load may still be running.
        if (menuItems != null)
            setupListAdapter();
    }

    public List<Item> populateMenuItems() {
        return ItemManager.getMenuItems(this, rootId);
    }

    public void setupOnItemClickListener() {
        ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, the header, matches neither branch and does nothing.
                if (position == 1) { // custom tour button clicked
                    Intent intent = new Intent(TourMenuActivity.this, CustomTourActivity.class);
                    startActivity(intent);
                } else if (position >= 2) { // tour row was clicked
                    Log.d(TAG, "onItemClick");
                    Intent intent = new Intent();
                    // As in the adapter, position 2 is menuItems index 0.
                    Item item = menuItems.get(position - 2);
                    intent = Factory.getNavigationManager().getIntentForItem(TourMenuActivity.this, item);

                    if (null != intent) {
                        showLoadingDialog(intent.getStringExtra("Name"));
                        startActivity(intent);
                    }
                }
            }
        });
    }

    public void setupListAdapter() {
        Log.d(TAG, "setup tour list adapter. numItems:" + menuItems.size());
        // The header text is fixed here instead of coming from the intent as in TourActivity.
        String contentString = "Create your own custom tour of the National Mall and Memorial Parks, or choose one of the many pre-defined tours created by the National Park Service.";
        // A new adapter is created on every call, which is what lets onResume refresh the My Tour
        // row.
        setListAdapter(new TourMenuAdapter(this, menuItems, contentString));
        ListView lv = getListView();
        lv.setDividerHeight(1);
        lv.setCacheColorHint(Color.argb(0, 0, 0, 0));
        setupOnItemClickListener();
    }

    /**
     * Keeps its own reference to the list it is given; positions 0 and 1 are the header and My
     * Tour rows, and position n shows item n - 2.
     */
    public class TourMenuAdapter extends BaseAdapter {

        public static final String TAG = "TourMenuAdapter";
        private List<Item> menuItems;
        private LayoutInflater mInflater;
        String headerString;
        private String indImageName;
        private Activity ctx;

        public TourMenuAdapter(Activity context, List<Item> items, String contentString) {

            menuItems = items;
            mInflater = LayoutInflater.from(context);
            headerString = contentString;
            ctx = context;
        }

        @Override
        public int getCount() {
            return menuItems.size() + 2;
        }

        public int getViewTypeCount() {
            // The My Tour row and the item rows share one type because both use cell_menu with a
            // MenuViewHolder tag; only the header has its own type.
            return 2;
        }

        public Object getItem(int position) {
            // Returns the position itself rather than an Item; the click listener reads menuItems
            // directly instead.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            int viewType = 1;
            if (position == 0) {
                viewType = 0;
            }
            return viewType;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MenuViewHolder menuHolder;
            Item row;
            if (position == 0) {
                Log.d(TAG, "setting up header");
                convertView = setupHeader(convertView);
            } else {
                if (position == 1) { // set the row as the custom tour row
                    // The custom tour's first item supplies the icon; when there is none, a new
                    // Item with a bundled image name stands in.
                    row = TourManager.getCustomTourFirstItem();
                    if (row == null) {
                        row = new Item();
                        row.setImageFileName("custom_tour_icon.jpg");
                        row.setImageUrl("amp.example/");
                    }
                    // The name and type are set on whichever item was chosen, so this row always
                    // reads My Tour and never takes the NoItems branch below.
                    row.setName("My Tour");
                    row.setItemType("Tour");
                } else {
                    row = menuItems.get(position - 2);
                }

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.cell_menu, null);
                    menuHolder = new MenuViewHolder();
                    menuHolder.text = (TextView) convertView.findViewById(R.id.name);
                    menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
                    menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
                    convertView.setTag(menuHolder);
                } else {
                    // Get the ViewHolder back to get fast access to the TextView
                    // and the ImageView.
                    menuHolder = (MenuViewHolder) convertView.getTag();
                }

                // Bind the data efficiently with the holder.
                menuHolder.text.setText(row.getName());

                if (row.getItemType().equalsIgnoreCase("NoItems")) {
                    menuHolder.icon.setImageDrawable(null);
                    menuHolder.nextarrow.setImageDrawable(null);
                } else {
                    menuHolder.icon.setImageDrawable(ImageFinder.getDrawable(row.getImageFileName(), row.getImageUrl()));
                    if (indImageName == null) {
                        menuHolder.nextarrow.setImageResource(R.drawable.com_nextarrow);
                    } else {
                        menuHolder.nextarrow.setImageDrawable(ImageFinder.getDrawable(indImageName, row.getImageUrl()));
                    }
                }
            }
            return convertView;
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
            // disable scroll on touch
            headerHolder.webview.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d(TAG, "Touched header. don't move!");
                    // Returning true consumes every touch, so the header WebView never scrolls or
                    // reacts to taps.
                    return true;
                }
            });

            // The header text is wrapped in a paragraph and always drawn in white.
            String headerString = "<div style=\"color:#" + "FFFFFF" + "\">" + "<p>" + this.headerString + "</p>" + "</div>";

            Log.d(TAG, "headerString:" + headerString);
            WebViewManager wvMan = new WebViewManager(ctx, -1);
            String html = wvMan.reformatHtml(headerString);
            Log.d(TAG, "setting background color");
            // A zero color makes the WebView's own background transparent so the tour_bar_color
            // resource set next shows behind the text.
            headerHolder.webview.setBackgroundColor(0);
            headerHolder.webview.setBackgroundResource(R.color.tour_bar_color);
            headerHolder.webview.setPadding(10, 10, 10, 10); // sets padding between the edge of view and text
            // The android_res base URL lets relative image paths in the header HTML load from
            // drawable resources.
            headerHolder.webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
            return convertView;
        }

        class MenuViewHolder {
            TextView text;
            ImageView icon;
            ImageView nextarrow;
        }
    }

}
