package com.zenvevia.amp.lib;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.persistance.DatabaseService;

/**
 * Simple user interface which allows the user to change text size and toggle sound
 *
 */

public class SettingsActivity extends AMPListActivity {
	
	
	
	private static final String 	TAG = "SettingsActivity";
	//Shared string values to be used to store changes in a preferences file
	final static String 			TEXT_SIZE_SOUND_PREFS="ttt_prefs"; 

	//Used to read/write textSize preference settings.
	static String textSizeSmall, textSizeMedium, textSizeLarge;
	/**
	 * Shared by every instance of this screen and set in onCreate; onBackPressed and onDestroy
	 * write through it, so both rely on onCreate having run first.
	 */
	static SharedPreferences mPrefs;
	static boolean soundOn;
	 final static String SMALL_TEXT = "small";
	 final static String MEDIUM_TEXT = "medium";
	 final static String LARGE_TEXT = "large";
	
	/**
	 * Holds the current choice in memory. The radio listener only updates this field; it reaches
	 * the preferences file on back press or destroy.
	 */
	static String textOption;
	
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);
        String activityName = this.getIntent().getStringExtra("Name");
		this.setTitle(activityName);

		// Fills the three static text sizes from the database. It does not touch the layout, so it
		// can run before setContentView.
		getTextSizes();
		
        setContentView(R.layout.settings);
        // Must come after setContentView, because setupBackground looks up settings_layout and
        // would get null before the layout is inflated.
        setupBackground();
        //Shared Preferences store our data in an XML file.
        mPrefs = getSharedPreferences (TEXT_SIZE_SOUND_PREFS, 0);
        //Use Shared Preferences object to access data using getString () and/or getBoolean () methods.
        textOption = mPrefs.getString("savedTextOption", MEDIUM_TEXT);
        soundOn = mPrefs.getBoolean("savedSoundToggle", true);
       
        // Must follow the preference reads, since the pre-selection compares textOption and a null
        // value would throw.
        handleTextSettings();
        handleSoundSettings();
        
    }


	
	/**
	 * Three radio buttons: Small, Medium and Large.
	 * The chosen option is kept in textOption and stored in the preferences file later.
	 */
	
	private void handleTextSettings () {
		
		RadioGroup text_Settings = (RadioGroup) this.findViewById(R.id.text_settings_group);
		final RadioButton small_Text_Radio = (RadioButton) this.findViewById(R.id.small_text_radio);
		final RadioButton medium_Text_Radio = (RadioButton) this.findViewById(R.id.medium_text_radio);
		final RadioButton large_Text_Radio = (RadioButton) this.findViewById(R.id.large_text_radio);
		//Pre select the value which was entered previously or select the default.
		if ( textOption.equalsIgnoreCase(SMALL_TEXT)){
			small_Text_Radio.setChecked(true);
			
		}else if ( textOption.equalsIgnoreCase(MEDIUM_TEXT)){
			medium_Text_Radio.setChecked(true);
			
		}else{
			// Any stored value other than small or medium, compared without case, selects Large.
			large_Text_Radio.setChecked(true);
		}


		 // Attached after the pre-selection, so the setChecked calls above do not run it.
		 text_Settings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		
		@Override           
	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	
	            // checkedId is the RadioButton selected
	    	//Set Text Size Variables ( These will be stored into a preferences file )
	        if(small_Text_Radio.isChecked() ){
	        	// Button states are read here rather than checkedId, so the outcome does not
	        	// depend on ids matching the constants.
	        	textOption = SMALL_TEXT;
	        } else if (medium_Text_Radio.isChecked()) {
	        	textOption = MEDIUM_TEXT;
	        } else if (large_Text_Radio.isChecked()) {
	        	textOption = LARGE_TEXT;
	        } else {
	        	//This should never happen.
		        Log.w(TAG, "Do not reach here");

	        }

	        Log.d(TAG, "Selected Radio Button: "+ textOption);
	    }
	
	});
		

	
	}

	private void handleSoundSettings () {

	 final CheckBox soundToggle = (CheckBox) this.findViewById(R.id.sound_toggle);
	 	//Set Sound toggle - on preference (true) or off (false).
     	if ( SettingsActivity.soundOn)
     		soundToggle.setChecked(true);
     	else
     		soundToggle.setChecked(false);
     	
     	// Only the static flag changes here; it is written out on back press or destroy.
     	soundToggle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
     	@Override
     	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
     		if ( soundToggle.isChecked()) {
     			SettingsActivity.soundOn = true ;
     		} else {
     			SettingsActivity.soundOn = false ; 
     		}
     	}
     	});		
	}
	
    
	/**
	 * Unlock sits in finally, so the database lock is released even if a lookup throws.
	 */
	private void getTextSizes() {
		DatabaseService mainDB = Factory.getMainDatabase();
		try {
			mainDB.lock();
			textSizeSmall = mainDB.getAppDomainSetting("TextSizeSmall");
			textSizeMedium = mainDB.getAppDomainSetting("TextSizeMedium");
			textSizeLarge = mainDB.getAppDomainSetting("TextSizeLarge");
		} finally {
			mainDB.unlock();
		}
	}



	
  public void setupBackground()
	{
		// With no Id extra the image lookup uses 0.
		int itemId = getIntent().getIntExtra("Id", 0);
		LinearLayout layout = (LinearLayout) findViewById(R.id.settings_layout);
		
		Drawable background = ImageFinder.getBackgroundImage(this, itemId);
		if(background != null)
		{
			Log.d(TAG, "BackgroundName is NOT null setting drawable");
			Log.d(TAG, "Height is " + background.getIntrinsicHeight() + " width is " + background.getIntrinsicWidth());
			// A valid background colour further down replaces this image, because
			// setBackgroundColor swaps the whole background.
			layout.setBackgroundDrawable(background);
		}
		
		String bkgdcolor = "";
		DatabaseService mainDB = Factory.getMainDatabase();
		try
		{
			mainDB.lock();
			// The colour is looked up by rootId, not by the Id extra used for the image.
			bkgdcolor = mainDB.getItemExtraProperty(rootId, "backgroundcolor");
		}
		finally
		{
			mainDB.unlock();
		}
		
    	if(bkgdcolor != null && !bkgdcolor.equals(""))
    	{
			// color is stored as "r,g,b"
			String[] splitcolor = bkgdcolor.split(",");
			try
			{
				// For example, "255,0,0" gives opaque red (alpha fixed at 255). A part with a
				// space, such as " 0", fails parseInt and is only logged, so the current
				// background stays.
				int bkgdColor = Color.argb(255, Integer.parseInt(splitcolor[0]), Integer.parseInt(splitcolor[1]), Integer.parseInt(splitcolor[2]));
				layout.setBackgroundColor(bkgdColor);
			} 
			catch (NumberFormatException e)
			{
				Log.e(TAG, "could not split as number:" + bkgdcolor, e);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				Log.e(TAG, "could not split into three colors:" + bkgdcolor, e);
			}
    	}
	}
	 
	 //Save shared preferences
	 @Override
	 public void onDestroy()
	 {
		       	 
		 // The database text sizes are copied into the preferences file together with the user's
		 // choice and sound flag.
		 SharedPreferences.Editor ed = mPrefs.edit();
		 ed.putString("savedSmallTextSize", textSizeSmall);
		 ed.putString("savedMediumTextSize", textSizeMedium);
		 ed.putString("savedLargeTextSize", textSizeLarge);
		 ed.putString("savedTextOption", textOption);
		 ed.putBoolean("savedSoundToggle", soundOn);
		 // commit writes synchronously before returning.
		 ed.commit();
		 Log.d(TAG, "preferences file committed.");

		 super.onDestroy();
		 
	 }
	 
	 @Override
	 public void onBackPressed()
	 {
		       	 
		 // Saves before super.onBackPressed finishes the activity; onDestroy later writes the same
		 // values again.
		 SharedPreferences.Editor ed = mPrefs.edit();
		 ed.putString("savedSmallTextSize", textSizeSmall);
		 ed.putString("savedMediumTextSize", textSizeMedium);
		 ed.putString("savedLargeTextSize", textSizeLarge);
		 ed.putString("savedTextOption", textOption);
		 ed.putBoolean("savedSoundToggle", soundOn);
		 ed.commit();
		 Log.d(TAG, "preferences file committed.");
		 super.onBackPressed();
		 
	 }

	@Override
	public void onResume()
	{
		super.onResume();
	}

 

}
