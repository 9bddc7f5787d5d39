/*
 * Shows a screen for adding, renaming or removing a bookmark for the URL passed in the Content
 * extra. onCreate reads the Id extra into rootId and applies the background image and color for
 * that id. bookmarkSave then fills the read-only URL field, shows the delete button and current
 * title when the URL is already a favorite, and wires both buttons to ItemManager before closing.
 */
package com.zenvevia.amp.lib.web;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

public class BookmarkActivity extends AMPActivity {
	/**
	 * Per instance, so each screen keeps the URL from its own onCreate.
	 */
	private String currentUrl = null;
	private static final String TAG = "BOOKMARKACTIVITY";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Add Bookmark");
		
		// rootId must be set before setupBackground, which reads the color property for it; a
		// missing extra gives 0.
		rootId = getIntent().getIntExtra("Id", 0);
		Log.d(TAG, "Bookmark oncreate root id: " + rootId);
		
		setContentView(R.layout.bookmark);
		setupBackground();
		currentUrl = getIntent().getStringExtra("Content");
		bookmarkSave();
	}

	public void bookmarkSave(){
		final EditText titleText = (EditText) findViewById(R.id.bookmark_title);
		final Button saveButton = (Button) findViewById(R.id.bookmark_save);
		final Button deleteButton = (Button) findViewById(R.id.bookmark_delete);
		
		EditText urlText = (EditText) findViewById(R.id.bookmark_url);
	
		urlText.setText(currentUrl);
		Log.d(TAG, "Bookmark current url: " + currentUrl);
		urlText.setEnabled(false);
		urlText.setFocusable(false);
		
		// Checked once when the screen opens; both click handlers rely on this snapshot.
		final boolean favExists = ItemManager.itemIsFavorite(currentUrl);
		if (favExists){
			deleteButton.setVisibility(View.VISIBLE);
			titleText.setText(ItemManager.getFavoriteByUrl(currentUrl).getName());
		}
		Log.d(TAG, "bookmark favorite exists? : " + favExists);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = titleText.getText().toString();
				// An empty title, or the word title in any case, is rejected with a toast and the
				// screen stays open.
				if (title.equalsIgnoreCase("title") || title.equalsIgnoreCase("")){
					Toast toast=Toast.makeText(BookmarkActivity.this, "Please enter a valid title", Toast.LENGTH_LONG);
					toast.show();
				} else {
					if (favExists){
						//we're trying to update a fav so lets delete the old  one first
						Log.d(TAG, "bookmark favorite already exists but we want to save. Delete first");
						// The existing favorite is removed first and then saved again under the
						// new title.
						ItemManager.setFavorite(currentUrl, title, false);
					}
					ItemManager.setFavorite(currentUrl, title, true);
					Log.d(TAG, "Bookmark added");
					finish();
				}
				
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the same removal call the save path makes before re-adding, with the
				// fixed word Remove as title.
				ItemManager.setFavorite(currentUrl, "Remove", false);
				finish();
			}
		});
	}
	
	public void setupBackground() {
		// Reads the same Id extra as onCreate, so it matches rootId.
		int id = this.getIntent().getIntExtra("Id", 0);
		LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.settings_layout);
		Drawable drawImage = ImageFinder.getBackgroundImage(this,id);
		if (drawImage != null) {
			Log.d(TAG, "BackgroundName is NOT null setting drawable");
			Log.d(TAG, "Height is " + drawImage.getIntrinsicHeight() + " width is " + drawImage.getIntrinsicWidth());
			backgroundLayout.setBackgroundDrawable(drawImage);
		}
		
		DatabaseService database = Factory.getMainDatabase();
		String colorValue = null;
		try {
			// unlock sits in finally so the database lock is released even if the read throws.
			database.lock();
			colorValue = database.getItemExtraProperty(rootId, "backgroundcolor");
		} finally {
			database.unlock();
		}
		// Expects decimal "r,g,b", e.g. "10,20,30" gives opaque Color.argb(255, 10, 20, 30), which
		// replaces the image set above. Values past the third are ignored. Fewer than three
		// values, or non-numbers such as " 20", are logged and the image stays.
		if ((colorValue != null) && !colorValue.isEmpty()){
			String[] numbers = colorValue.split(",");
			try {
				int a = 255;
				int r = Integer.parseInt(numbers[0]);
				int g = Integer.parseInt(numbers[1]);
				int b = Integer.parseInt(numbers[2]);
				
				int color = Color.argb(a, r, g, b);
				
				backgroundLayout.setBackgroundColor(color);
			} catch (NumberFormatException e){
				Log.e(TAG, "could not split as number:" + colorValue, e);
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG, "could not split into three colors:" + colorValue, e);
			}
		}
	}
}
