/*
 * Shows a menu list under a rotating home-page image that cross-fades between two stacked
 * ImageViews. The front image holds, then fades out over the back one. When fully transparent it
 * takes the next image and returns to opaque, and the back view moves on to the image after that.
 * A Handler runs mRotateImageTask every 50 ms from onResume until onPause. The list uses
 * ImageMenuAdapter with hidden dividers, and a tap opens the item's Intent behind a loading
 * dialog.
 */
package com.zenvevia.amp.lib.menu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.List;

public class ImageMenuActivity extends AbstractMenuActivity {
	private static final String TAG = "ImageMenuActivity";
	private ImageView frontImage;
	private ImageView backImage;
	/**
	 * Counts down from MAX_ALPHA_TIMER; values of 255 and above hold the front image fully opaque
	 * before the fade.
	 */
	private int alpha;
	private String[] imageDescriptions;
	/**
	 * Index of the image the front view takes at the next swap; starting at 1, the first swap
	 * shows image index 1.
	 */
	private volatile int homeImageIndex = 1;
	private int[] homeImageImages = {
		R.drawable.homepage_image1,
		R.drawable.homepage_image2,
		R.drawable.homepage_image3,
		R.drawable.homepage_image4,
		R.drawable.homepage_image5,
		R.drawable.homepage_image6
	};
	/**
	 * At 20 per 50 ms tick, alpha first drops below 255 on tick 63 (240) and reaches 0 on tick 75.
	 * That is about a 3.1 s hold, a 0.6 s fade and 3.75 s per image.
	 */
	private int MAX_ALPHA_TIMER = 1500;
	private Handler mHandler;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.image_menu);

        frontImage = (ImageView) findViewById(R.id.homepage_top);
        backImage = (ImageView) findViewById(R.id.homepage_bottom);
        alpha = MAX_ALPHA_TIMER;
        // Indexed with the same index as homeImageImages, so it needs at least six entries.
        imageDescriptions = getResources().getStringArray(R.array.home_images_description);

    }
    
    @Override
    protected void onResume() {
      super.onResume();
      // The handler is created once. Removing the task before posting keeps repeated onResume
      // calls from starting a second loop.
      if(mHandler == null)
    	  mHandler = new Handler();
      mHandler.removeCallbacks(mRotateImageTask);
      mHandler.postDelayed(mRotateImageTask, 10);
    }
    
    @Override
    protected void onPause() {
    	if(mHandler != null)
    		mHandler.removeCallbacks(mRotateImageTask);
    	super.onPause();
    }
    
    private Runnable mRotateImageTask = new Runnable() {
		public void run() {
			alpha -= 20;
			if(alpha < 0)
			{
				alpha = 0;
			}
			
			
			if ((alpha < 255 )) {
				// The Handler was created on the UI thread, so this already runs there and
				// runOnUiThread executes the block at once.
				runOnUiThread(new Runnable() {
					public void run() {
						frontImage.setAlpha(alpha);

	            		// At index 5, the front view gets image 5 at full opacity, the index wraps
	            		// to 0, and the back view gets image 0, ready for the next fade.
	            		if (alpha == 0) {
	            			frontImage.setImageResource(homeImageImages[homeImageIndex]);
	            			frontImage.setContentDescription(imageDescriptions[homeImageIndex]);
	            			Log.d(TAG, "frontImage height:"+frontImage.getHeight()+" width:"+frontImage.getWidth());
	
	            			alpha = MAX_ALPHA_TIMER;
	            			frontImage.setAlpha(255);
	            			Log.d(TAG, "set front Image:"+homeImageIndex);
	
	            			homeImageIndex++;
	            			if (homeImageIndex >= homeImageImages.length) {
	            				homeImageIndex = 0;
	            			}
	
	            			backImage.setImageResource(homeImageImages[homeImageIndex]);
	            			Log.d(TAG, "set back image:"+homeImageIndex);
	            		}
					}
				});

            }
			// Reschedules unconditionally; only onPause stops the loop.
			mHandler.postDelayed(this, 50);
		}
	};

	@Override
	public List<Item> populateMenuItems() {
		return ItemManager.getMenuItems(this, rootId);
	}
	
	@Override
	public void setupBackground() {}

	@Override
	public void setupOnItemClickListener() {
    	ListView lv = getListView();
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                Intent intent = new Intent();
                Item item = menuItems.get((int)id);
                
                
                intent = Factory.getNavigationManager().getIntentForItem(ImageMenuActivity.this,item);
                if(intent != null)
                {
                	// The loading dialog is titled with the target's "Name" extra before the
                	// activity starts.
                	showLoadingDialog(intent.getStringExtra("Name"));
                	startActivity(intent);
                }
            }
        });
	}
	
	/**
	 * Replaces the base separator-colour logic: dividers are hidden with height 0 and the cache
	 * colour hint is transparent.
	 */
	public void setupListAdapter() {
		Log.d(TAG, "setup image list adapter. numItems:" + menuItems.size());
		setListAdapter(new ImageMenuAdapter(this, menuItems));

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
}
