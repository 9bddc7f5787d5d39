/*
 * Base activity that, while resumed, listens for weather alert broadcasts and pops a dialog naming
 * the phenomenon and location, with a button that opens SevereWeatherActivity. Registration
 * happens in onResume and removal in onPause, both skipped when the launching intent carries
 * isTab=true. Dialogs appear only while the alerts preference read by
 * SevereWeatherActivity.isAlertsEnabled is on.
 */
package com.zenvevia.amp.lib.weather;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenvevia.amp.lib.R;

import roboguice.activity.RoboActivity;

public class AlertReceiverActivity extends RoboActivity {
	private static final String TAG = "AlertReceiver";

	private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive: " + intent);
			if (SevereWeatherActivity.isAlertsEnabled()) {
				showAlert(context, intent);
			}
		}
	};

	private final IntentFilter filter = new IntentFilter(
			"com.zenvevia.amp.lib.weather.ALERT");
	{
		// With a data scheme added, the filter matches only alert intents whose data URI uses the
		// alert scheme; intents without data are not delivered.
		filter.addDataScheme("alert");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause repeats the same isTab test, so unregisterReceiver runs only when
		// registerReceiver did.
		if (!this.getIntent().getBooleanExtra("isTab", false)) {
			registerReceiver(mAlertsReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!this.getIntent().getBooleanExtra("isTab", false)) {
			unregisterReceiver(mAlertsReceiver);
		}
	}

	private void showAlert(Context context, Intent intent) {
		Log.d(TAG, "SHOW ALERT");
		String phenom = intent
				.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
		// The location is whatever follows the scheme in the data URI, still encoded;
		// alert:Springfield yields Springfield.
		String weloc = intent.getData().getEncodedSchemeSpecificPart();
		Log.d(TAG, "phenom:" + phenom);
		Log.d(TAG, "scheme:" + weloc);
		String msg = context.getString(R.string.dialog_text_weatheralert,
				phenom, weloc);
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_title_weatheralert)
				.setMessage(msg)
				.setNegativeButton(R.string.dialog_button_dismiss, null)
				.setPositiveButton(R.string.dialog_button_view,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								// Starts the screen from this activity rather than from the
								// broadcast context passed to showAlert.
								AlertReceiverActivity.this
										.startActivity(new Intent(
												AlertReceiverActivity.this,
												SevereWeatherActivity.class));
							}
						}).show();
	}
}
