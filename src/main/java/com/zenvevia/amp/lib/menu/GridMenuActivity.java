package com.zenvevia.amp.lib.menu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.WebViewManager;

import java.util.List;

public class GridMenuActivity extends AMPActivity {
	private static final String TAG = "GridMenuActivity";
	private List<Item> menuItems;
	private Item header;
	private Item footer;
	private GridView gridView;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_menu);
        // Must be set before setupUIElements, which loads items by rootId.
        this.rootId = getIntent().getIntExtra("Id", 0);
        
        menuItems = setupUIElements();
        
        setupBackground(findViewById(R.id.main_layout));
        
        setupGridView();
        
        
    }
    
    private void setupGridView() {
    	
    	gridView = (GridView) findViewById(R.id.grid_view);
    	gridView.setAdapter(new ImageMenuAdapter(this, menuItems));
    	
    	setupOnItemClickListener();
    }
    
    
    public void setupOnItemClickListener()
    {
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// The long id is cast and used as an index into menuItems, so the adapter's ids
            	// must equal list positions.
            	Item item = menuItems.get((int)id);
            	Factory.getNavigationManager().handleItemClickAndLoadActivity(GridMenuActivity.this,0, item);
            }
        });
    }
    
    
    public List<Item> setupUIElements()
    {
    	List<Item> tempItems = ItemManager.getMenuItems(this, rootId);
    	
    	// Only the first item can be a header, and only the last remaining item a footer. [header,
    	// A, B, footer] gives a grid of [A, B]; a list holding just a header gives an empty grid.
    	if(tempItems.size()  > 0)
    	{
	    	if(tempItems.get(0).getItemType().equalsIgnoreCase("header"))
	    	{
	    		header =  tempItems.remove(0);
	    		setupWebview(header, (WebView) findViewById(R.id.header));
	    	}
    	
    	
	    	//check for a footer
	    	if (tempItems.size()  > 0) { 
		    	if(tempItems.get(tempItems.size() - 1).getItemType().equalsIgnoreCase("footer"))
		    	{
		    		footer =  tempItems.remove(tempItems.size() - 1);
		    		setupWebview(footer, (WebView) findViewById(R.id.footer));
		    	}
	    	}
    	}
    	return tempItems;

    }
    
    private void setupWebview(Item item, WebView webview) {
        	String content = item.getContent();
        	
        	WebViewManager wvMan = new WebViewManager(this, -1);
        	content = wvMan.reformatHtml(content);
        	
        	// The base URL lets the HTML refer to drawable resources by relative name.
        	webview.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
        	webview.setVisibility(View.VISIBLE);
        	webview.setVerticalScrollBarEnabled(false);
        	webview.setHorizontalScrollBarEnabled(false);
        	webview.setBackgroundColor(0);
        	webview.setWebViewClient(new WebViewClient() {
        		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        			Log.d(TAG, "grid menu header URL: " + url);
        			if(url.startsWith("internal")) {
        				String rowId = url.replaceFirst("internal://", "");
        				if(rowId.endsWith("/")) {
        					rowId = rowId.substring(0, rowId.length() - 1);
        				}
        				int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
        				Intent newIntent = Factory.getNavigationManager().getIntentForItem(GridMenuActivity.this, itemId);
        				if(newIntent != null){
	        				startActivity(newIntent);
        				}
        				return true;
        			} else {
        				return true;
        			}
        		}
        	});

    }
    
    
}
