/*
 * Shows a modal dialog with the given title and message and one OK button, which only closes it.
 */
package com.zenvevia.amp.lib;

import android.app.AlertDialog;
import android.content.Context;

public class AlertService {

	private AlertService() {}

	public static void presentAlert(Context ctx, CharSequence title, CharSequence message) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.ok, null)
			.show();
	}
}
