/*
 * Shows a start page with three choice buttons, each tied to an app domain ID held in an integer
 * resource. Clicking one stores that ID in AppDomain and starts LoadingActivity for it. Clicking
 * any other view opens the button_website string in a browser. A Flurry session starts in onStart
 * and again in onResume, and ends in onStop. onResume registers the click listeners again, with
 * the same Button-or-ImageButton fallback that onCreate uses.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.zenvevia.amp.lib.debug.MyLog;
import com.flurry.android.FlurryAgent;

public class StartMenuActivity extends Activity implements View.OnClickListener
{
	
	private static final String TAG = "StartMenuActivity";
	private ProgressDialog pd;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.choice_page);
		
		View layout1 = findViewById(R.id.linearLayout);
	    layout1.setBackgroundResource(R.drawable.choice_bkg);
		// If choiceBtn1 is not a Button, the first cast throws before any listener is set, so the
		// catch block registers all three again.
		try
		{
			Button choiceBtn1 = (Button) this.findViewById(R.id.choiceBtn1);
			choiceBtn1.setOnClickListener(this);
			Button choiceBtn2 = (Button) this.findViewById(R.id.choiceBtn2);
			choiceBtn2.setOnClickListener(this);
			Button choiceBtn3 = (Button) this.findViewById(R.id.choiceBtn3);
			choiceBtn3.setOnClickListener(this);
		}
		catch(ClassCastException e)
		{
			// the layout may use image buttons instead
			ImageButton choiceBtn1 = (ImageButton) this.findViewById(R.id.choiceBtn1);
			choiceBtn1.setOnClickListener(this);
			ImageButton choiceBtn2 = (ImageButton) this.findViewById(R.id.choiceBtn2);
			choiceBtn2.setOnClickListener(this);
			ImageButton choiceBtn3 = (ImageButton) this.findViewById(R.id.choiceBtn3);
			choiceBtn3.setOnClickListener(this);
			
		}
		
	}

	@Override
	public void onClick(View v) 
	{	
		getResources().getBoolean(R.bool.has_more_than_three);
		
		String buttonwebsite = getResources().getString(R.string.button_website);
		
		// appID stays 0 for any view other than the three choice buttons, and 0 means nothing is
		// launched below; if a button's integer resource is itself 0, that click does nothing.
		int appID = 0;
		
		int buttonId = v.getId();
		if (buttonId == R.id.choiceBtn1)
		{
			appID = getResources().getInteger(R.integer.start_menu_bttn1);
		}
		else if (buttonId == R.id.choiceBtn2)
		{
			appID = getResources().getInteger(R.integer.start_menu_bttn2);
		}
		else if (buttonId == R.id.choiceBtn3)
		{
			appID = getResources().getInteger(R.integer.start_menu_bttn3);
		}
		else
		{
			// Only views outside the three choice IDs reach this branch and leave appID at 0.
			goToUrl(buttonwebsite);
		}
		
		if(appID != 0)
		{
			Log.d(TAG, "appID is " + appID);
			// The ID is stored as a decimal string before LoadingActivity is started; for example,
			// 42 becomes "42".
			AppDomain.setAppDomainID(Integer.toString(appID));
			
			// Now run the "normal" app 
			MyLog.d(TAG, "Starting mSplashThread");
			Intent nextApp = new Intent()
				.setClass(this.getApplicationContext(), LoadingActivity.class);
			nextApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			
			nextApp.putExtra("is_sub_loading", true);
			// Forwards this activity's own ItemIdToLoad extra, or 0 when the extra is absent.
			nextApp.putExtra("ItemIdToLoad", getIntent().getIntExtra("ItemIdToLoad", 0));
			startActivity(nextApp);
		}
		
	}
	
	private void goToUrl ( String url ) {
	    Uri uriUrl = Uri.parse( url );
	    Intent launchBrowser = new Intent( Intent.ACTION_VIEW, uriUrl );
	    launchBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// setFlags replaces every flag on the intent, so only FLAG_ACTIVITY_NEW_TASK is left after
		// this line.
		launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity( launchBrowser );
	}
	
	/**
	 * Prevent the user from entering Search Mode
	 * @return false - don't go into search mode
	 */
	@Override
	public boolean onSearchRequested()
	{
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
		return false;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// A session is started here and again in onResume, so one visible period can start two
		// sessions; onStop ends one.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}
	
	@Override
	protected void onResume()
	{
		try
		{
			// Listeners are set again on each resume, using the same Button cast and ImageButton
			// fallback as onCreate.
			Button choiceBtn1 = (Button) this.findViewById(R.id.choiceBtn1);
			choiceBtn1.setOnClickListener(this);
			Button choiceBtn2 = (Button) this.findViewById(R.id.choiceBtn2);
			choiceBtn2.setOnClickListener(this);
			Button choiceBtn3 = (Button) this.findViewById(R.id.choiceBtn3);
			choiceBtn3.setOnClickListener(this);
		}
		catch(ClassCastException e)
		{
			ImageButton choiceBtn1 = (ImageButton) this.findViewById(R.id.choiceBtn1);
			choiceBtn1.setOnClickListener(this);
			ImageButton choiceBtn2 = (ImageButton) this.findViewById(R.id.choiceBtn2);
			choiceBtn2.setOnClickListener(this);
			ImageButton choiceBtn3 = (ImageButton) this.findViewById(R.id.choiceBtn3);
			choiceBtn3.setOnClickListener(this);
			
		}
		super.onResume();
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Closes the Flurry session that onStart and onResume opened.
		FlurryAgent.onEndSession(this);
		
		if (pd != null)
		{
			pd.dismiss();
		}
	}
}
