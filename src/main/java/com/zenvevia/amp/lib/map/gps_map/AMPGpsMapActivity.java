/*
 * Base map activity that opens an analytics session on every start and ends it on stop, logging
 * one page view per start. The page title is the intent's "Name" extra, or TAG when that extra is
 * missing or only whitespace. showLoadingDialog keeps just the most recent dialog, and onStop
 * dismisses it.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.ProgressDialog;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;

/**
 * Base of the GPS map screens: the map-activity counterpart of AMPActivity (analytics session, page view,
 * loading dialog).
 */
public abstract class AMPGpsMapActivity extends MapActivity
{
	/**
	 * Always the simple name of this base class, never the subclass, so every map screen without a
	 * "Name" extra logs the same page title.
	 */
	public final String TAG = AMPGpsMapActivity.class.getSimpleName();
	private ProgressDialog pd;

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		//Analytics
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));

		String title = getIntent().getStringExtra("Name");
		String pageTitle = title;
		if (title == null || title.trim().length() < 1) {
			pageTitle = TAG;
		}
		FlurryManager.logPageView(pageTitle);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		if (pd != null)
			pd.dismiss();
	}

	public void showLoadingDialog(String msgText)
	{
		// Indeterminate and cancelable. Calling this again replaces the reference, so onStop can
		// only dismiss the latest dialog.
		pd = ProgressDialog.show(this, "Loading...", msgText, true, true);
	}
}
