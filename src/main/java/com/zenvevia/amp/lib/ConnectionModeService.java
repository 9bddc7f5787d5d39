/*
 * Tracks whether the app runs in connected, local or offline mode, and builds alert and startup
 * texts for the two non-connected modes. The constructor sets the mode from network availability,
 * and handleTimeout forces it to local. isOperationAllowedAndShowAlert reads the mode, showing a
 * dialog and refusing the operation outside connected mode.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class ConnectionModeService {

	private static final String TAG = "ConnectionModeService";

	/**
	 * Holds 0 until determineConnectionMode runs; 0 matches none of the mode constants.
	 */
	private int currentMode;
	private Context ctx = LibraryApplication.context;
	public static final int CONNECTED_MODE = 1;
	public static final int LOCAL_MODE = 2;
	public static final int OFFLINE_MODE = 3;

	public ConnectionModeService() {
		determineConnectionMode();
	}

	private void determineConnectionMode() {
		Log.d(TAG, "determining connection mode");
		// if we're already set in local mode don't set it to anything else.
		if (currentMode != LOCAL_MODE) {
			// The constructor is the only caller, so currentMode is still 0 here and the
			// local-mode guard never skips this check.
			boolean haveConnection = ConnectivityService.networkAvailable(LibraryApplication.context);
			if (!haveConnection) {
				currentMode = OFFLINE_MODE;
				Log.d(TAG, "Setting connection mode: Offline Mode");
				
			} else {
				currentMode = CONNECTED_MODE;
				Log.d(TAG, "Setting connection mode: Connected Mode");
			}
		}
	}

	public int getCurrentMode() {
		return currentMode;
	}
	
	public boolean isConnectedMode() {
		return currentMode == CONNECTED_MODE;
	}

	/**
	 * Once set to local, the mode stays local, because nothing in this class changes it
	 * afterwards.
	 */
	public void handleTimeout() {
		// set local mode
		currentMode = LOCAL_MODE;
		Log.d(TAG, "Setting connection mode: Local Mode");
	}

	private void showOperationModeAlert(Activity activity, String feature) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getFeatureTitleString());
		builder.setMessage(getFeatureMessageString(activity, feature));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public boolean isOperationAllowedAndShowAlert(Activity activity, String feature) {
		Log.d(TAG, "Reached IsOperationAllowedAndShowAlert method.");
		boolean operationAllowed = true;
		// Local and offline modes are both refused, and each shows the dialog.
		if (this.currentMode != CONNECTED_MODE) {
			this.showOperationModeAlert(activity, feature);
			operationAllowed = false;
		}

		return operationAllowed;
	}

	/**
	 * Returns null in connected mode, the only mode for which no title is chosen.
	 */
	private String getFeatureTitleString() {

		String modeTitle = null;

		switch (this.currentMode) {
		case LOCAL_MODE:
			modeTitle = ctx.getString(R.string.local_mode);
			break;
		case OFFLINE_MODE:
			modeTitle = ctx.getString(R.string.offline_mode);
			break;
		}

		if (modeTitle != null) {
			return String.format(ctx.getString(R.string.mode_feature_title), modeTitle);
		}

		return null;
	}

	private String getFeatureMessageString(Activity act, String featureName) {

		String modeTitle = null;
		String modeCause = null;
		String modeRemedy = null;

		switch (this.currentMode) {
		case LOCAL_MODE:
			modeTitle = ctx.getString(R.string.local_mode);
			modeCause = ctx.getString(R.string.local_mode_cause);
			modeRemedy = ctx.getString(R.string.local_mode_remedy);
			break;
		case OFFLINE_MODE:
			modeTitle = ctx.getString(R.string.offline_mode);
			modeCause = ctx.getString(R.string.offline_mode_cause);
			modeRemedy = ctx.getString(R.string.offline_mode_remedy);
			break;
		}

		// In connected mode, the title, cause and remedy passed here are all null.
		return String.format(act.getString(R.string.mode_feature_message), featureName, modeTitle, modeCause, modeRemedy);
	}

	
	/**
	 * Null in connected mode; the other two modes pair an entering-mode message with that mode's
	 * remedy text.
	 */
	public String getStartupMessage() {
		String message = null;
		switch (this.currentMode) {
		case LOCAL_MODE:
			message = String.format(ctx.getString(R.string.entering_local_mode_message), ctx.getString(R.string.local_mode_remedy));
			break;
		case OFFLINE_MODE:
			message = String.format(ctx.getString(R.string.entering_offline_mode_message), ctx.getString(R.string.offline_mode_remedy));
			break;
		}
		return message;
	}

	/**
	 * Null in connected mode, otherwise the entering-mode title filled with the mode name.
	 */
	public String getStartupMessageTitle() {
		String modeTitle = null;
		switch (this.currentMode) {
		case LOCAL_MODE:
			modeTitle = ctx.getString(R.string.local_mode);
			break;
		case OFFLINE_MODE:
			modeTitle = ctx.getString(R.string.offline_mode);
			break;
		}
		if (modeTitle != null) {
			return String.format(ctx.getString(R.string.entering_mode_title), modeTitle);
		}

		return null;
	}

}
