/*
 * Lists the articles of an RSS feed and opens a chosen one in LocalRssActivity. populateMenuItems
 * downloads the feed named by the Content extra and turns each article into an Item.
 * setupListAdapter then shows those items with a divider taken from the database or from
 * resources, and installs the click listener. Each click forwards the screen title and the item's
 * name, description and article URL as intent extras.
 */
package com.zenvevia.amp.lib.rss;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.AbstractMenuActivity;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.tmm.android.rssreader.reader.RssReader;
import com.tmm.android.rssreader.util.Article;

import java.util.ArrayList;
import java.util.List;

public class LocalRssMenuActivity extends AbstractMenuActivity {

	/**
	 * Screen title from the Name extra, reused as the page title of every article opened from this
	 * list.
	 */
	String title;
	private final String TAG = "LocalRssMenuActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	
		title = getIntent().getStringExtra("Name");
		Log.d(TAG, "title is " + title);
		setTitle(title);
		
		
	}
	
	
	@Override
	public List<Item> populateMenuItems() {
		// menuItems is replaced on every call, so the adapter and the click listener must read it
		// after this returns.
		menuItems = new ArrayList<Item>();
		
		String rssLink = getIntent().getStringExtra("Content");
		Log.d(TAG, "new rss link is: " + rssLink);
		final ArrayList<Article> rssItems = new ArrayList<Article>();
		// The feed is fetched synchronously on the calling thread, and every article becomes one
		// item in feed order.
		for (Article article : RssReader.getLatestRssFeed(rssLink)) {
			Item item = new Item();
			item.setName(article.getTitle());
			item.setContent(article.getDescription());
			// The article URL goes into the image URL slot; the click handler later sends it as
			// the Link extra, so each article needs a non-null URL for toString.
			item.setImageUrl(article.getUrl().toString());
			item.setItemType("RssPage");
			menuItems.add(item);
		}
		
		return menuItems;
		
	}

	@Override
	public void setupOnItemClickListener() {
		ListView lv = getListView();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes menuItems directly, which matches because the adapter was built
				// from the same list in the same order.
				Item item = menuItems.get(position);
				Intent intent = new Intent(LocalRssMenuActivity.this.getApplicationContext(),
						LocalRssActivity.class);
				intent.putExtra("PageTitle", title);
				intent.putExtra("RssTitle", item.getName());
				intent.putExtra("RssContent", item.getContent());
				intent.putExtra("Link", item.getImageUrl());
				startActivity(intent);
				
		}

		});
	}
	
	@Override
	public void setupListAdapter() {
		// menuItems must already be filled by populateMenuItems when this runs, since size() is
		// called on it.
		Log.d(TAG, "setupListAdapter menuItems size:" + menuItems.size());
		setListAdapter(new MenuAdapter(this,menuItems,false, R.layout.cell_rss_menu));
		ListView lv = getListView();

		DatabaseService database = Factory.getMainDatabase();
		String div;
		// The lock is released in finally, so a failing read does not leave the database locked.
		try {
			database.lock();
			div = database.getItemExtraProperty(rootId, "separatorrgbstring");
		} finally {
			database.unlock();
		}
		
		Log.d("MenuActivity", "div is " + div);
		// A separator colour stored for rootId gives a 1-pixel divider in that colour; without it
		// both height and colour come from resources, the height parsed from a string resource.
		if (div != null)
		{
			ColorDrawable divcolor = new ColorDrawable(ColorService.getColorInt(div, null));
			lv.setDivider(divcolor);
			lv.setDividerHeight(1);
		}
		else
		{
			int dividerHeight = Integer.parseInt(getString(R.string.divider_height));
			ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color));
			lv.setDivider(divcolor);
			lv.setDividerHeight(dividerHeight);
		}

		int cch = AppDomain.getResID(getApplicationContext(),"cache_color_hint","drawable");
		Log.d("MenuActivity", "Cache color hint is " + cch);
		// A cache colour hint of 0 is transparent, so the list does not fill its background with a
		// solid colour while scrolling.
		lv.setCacheColorHint(0);
		// The click listener is installed last, once the adapter is set.
		setupOnItemClickListener();
	}
	
	
}
