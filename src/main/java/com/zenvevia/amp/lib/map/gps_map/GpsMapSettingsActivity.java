/*
 * Lets the user tune two GPS tracking values, accuracy and distance, each with a seek bar, plus
 * and minus buttons and a label in feet. The values persist in the private GpsMapSettings
 * preferences under trackAccuracySetting and trackDistanceSetting, falling back to
 * DEFAULT_ACCURACY and DEFAULT_DISTANCE. Each bar's progress is the stored value minus its
 * minimum, so every read subtracts that minimum and every write adds it back.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.R;

public class GpsMapSettingsActivity extends AMPActivity {
	
	private SharedPreferences settings;
	/**
	 * One editor is kept and reused for every save, and each save commits at once.
	 */
	private SharedPreferences.Editor editor;
	
	private String TAG = "GpsMapSettingsActivity";
		
	private SeekBar accuracyBar;
	private ImageButton accuracyPlus;
	private ImageButton accuracyMinus;
	private TextView accuracyText;
	
	private SeekBar distanceBar;
	private ImageButton distancePlus;
	private ImageButton distanceMinus;
	private TextView distanceText;
	
	/**
	 * Offset between bar progress and stored value; with the default of 600, the accuracy bar
	 * starts at progress 540.
	 */
	private final int MIN_ACCURACY = 60;
	public static final int DEFAULT_ACCURACY = 600;
	
	private final int MIN_DISTANCE = 3;
	public static final int DEFAULT_DISTANCE = 30;
	
	private final int MAX_ACCURACY = 3000;
	private final int MAX_DISTANCE = 3000;	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.gps_map_settings);
		settings = getSharedPreferences("GpsMapSettings", MODE_PRIVATE);
		editor = settings.edit();
		
		accuracyBar = (SeekBar) findViewById(R.id.accuracy_bar);
		accuracyPlus = (ImageButton) findViewById(R.id.accuracy_plus_button);
		accuracyMinus = (ImageButton) findViewById(R.id.accuracy_minus_button);
		accuracyText = (TextView) findViewById(R.id.accuracy_text);
		
		distanceBar = (SeekBar) findViewById(R.id.distance_bar);
		distancePlus = (ImageButton) findViewById(R.id.distance_plus_button);
		distanceMinus = (ImageButton) findViewById(R.id.distance_minus_button);
		distanceText = (TextView) findViewById(R.id.distance_text);
		
		
		setupAccuracyBar();
		setupDistanceBar();
		
		setupGpsButton();
	}
	
	private void setupAccuracyBar() {
		// Progress is set before the listener is attached, so loading the saved value does not
		// write it back.
		int savedAccuracy = settings.getInt("trackAccuracySetting", DEFAULT_ACCURACY);
		
		// the bar's progress is the stored value minus the minimum
		accuracyBar.setProgress(savedAccuracy - MIN_ACCURACY);
		accuracyText.setText(savedAccuracy + " feet");
		
		accuracyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(TAG,"touch finished");
				// Drags save only when the finger lifts; for example, progress 40 is saved as 100
				// feet.
				int progress = seekBar.getProgress();
				progress = progress+MIN_ACCURACY;
				saveAccuracyProgress(progress);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.d(TAG,"progress changed to "+progress);
				progress = progress+MIN_ACCURACY;
				accuracyText.setText(progress + " feet");
				// Changes not made by touch, such as those from the plus and minus buttons, save
				// at once because no stop-tracking event follows them.
				if (!fromUser) saveAccuracyProgress(progress);
			}
		});
		
		accuracyMinus.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Steps by one foot; incrementProgressBy triggers onProgressChanged with
						// fromUser false, which saves the new value.
						accuracyBar.incrementProgressBy(-1);
					}
				}
				);
		
		accuracyPlus.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						accuracyBar.incrementProgressBy(1);
					}
				}
				);
	}
	
	
	private void saveAccuracyProgress(int progress)
	{
		editor.putInt("trackAccuracySetting", progress);
		// commit writes synchronously, so the value is stored before the handler returns.
		editor.commit();
	}
	
	private void saveDistanceProgress(int progress)
	{
		editor.putInt("trackDistanceSetting", progress);
		editor.commit();
	}

	private void setupDistanceBar() {
		// Uses the same offset scheme as accuracy: the default of 30 becomes progress 27.
		int savedDistance = settings.getInt("trackDistanceSetting", DEFAULT_DISTANCE);
		
		// the bar's progress is the stored value minus the minimum
		distanceBar.setProgress(savedDistance - MIN_DISTANCE);
		distanceText.setText(savedDistance + " feet");
		
		distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				progress = progress+MIN_DISTANCE;
				saveDistanceProgress(progress);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.d(TAG,"progress changed to "+progress);
				progress = progress+MIN_DISTANCE;
				distanceText.setText(progress + " feet");
				if (!fromUser) saveDistanceProgress(progress);
			}
		});
		
		distanceMinus.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						distanceBar.incrementProgressBy(-1);
					}
				}
				);
		
		distancePlus.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						distanceBar.incrementProgressBy(1);
					}
				}
				);
	}
}
