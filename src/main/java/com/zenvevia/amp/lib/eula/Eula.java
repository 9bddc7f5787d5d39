package com.zenvevia.amp.lib.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.res.ResourceUtils;
import com.zenvevia.amp.lib.web.PageActivity;

import java.io.Closeable;
import java.io.IOException;

/**
 * Helper that shows the End User License Agreement (EULA) for an app. This
 * class shows a dialog that displays the EULA the first time a user starts an
 * app. Users have to agree to the EULA to be able to use the app.
 * 
 * After the user agrees to the EULA, the dialog won't be shown again.
 */
public class Eula {
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String PREFERENCES_EULA = "eula";

	
	/**
	 * Displays the EULA for your app. If the EULA has been accepted by the
	 * user, do nothing and return true.
	 * 
	 * @param activity
	 *            The Activity in which the EULA dialog is shown.
	 */
	public static boolean show(final Activity activity) {
		boolean isAccepted = true;
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		// The dialog is built only until accept() commits the flag. After that, every call returns
		// true without showing anything.
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {

			LayoutInflater inflater = LayoutInflater.from(activity);
			View eulaView = inflater.inflate(R.layout.eula_dialog, null);
			WebView wvEula = (WebView) eulaView.findViewById(R.id.webview);
			// A color of 0 is fully transparent, so the dialog background shows behind the HTML.
			wvEula.setBackgroundColor(0);
			wvEula.setHorizontalScrollBarEnabled(true);
			wvEula.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = false;

					// Only a link whose URL is exactly "eula", in any case, opens the full text in
					// PageActivity. Returning false lets the WebView load any other URL itself.
					if (url.equalsIgnoreCase("eula")) {
						Intent intent = new Intent();
						intent.setClass(activity.getApplicationContext(), PageActivity.class);
						intent.putExtra("Html", "eula");
						intent.putExtra("ItemType", "eula");
						intent.putExtra("Name", "EULA");
						activity.startActivity(intent);
						result = true;
					}

					return result;
				}
			});
			
			String htmlData = "<html><body></body></html>";
			// If the intro resource cannot be loaded, the empty page above is shown instead.
			String loadedEula = ResourceUtils.loadResToString(R.raw.eula_intro, activity);
			
			if (loadedEula != null) {
				htmlData = loadedEula;
			}
			wvEula.loadData(htmlData, "text/html", "UTF-8");

			// Create the dialog throw it up!!
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(eulaView);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(false); // Can not back out of the eula dialog, prevents bypassing
			// There is no negative button and cancel is disabled, so accepting is the only way to
			// close the dialog.
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences);
					if (activity instanceof OnEulaAgreedTo) {
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				}
			});
			activity.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			builder.create().show();
			// The result is false while the dialog is up. The caller hears of acceptance only
			// through OnEulaAgreedTo, and only when the activity implements it.
			isAccepted = false;
		}

		return isAccepted;
	}

	/**
	 * Stores the acceptance of the EULA in a preference.
	 * 
	 * @param preferences The preferences to edit.
	 */
	private static void accept(SharedPreferences preferences) {
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}

	/**
	 * Closes the specified stream.
	 * 
	 * @param stream
	 *            The stream to close.
	 */
	private static void closeStream(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			// Ignore
		}
	}

	/**
	 * If someone implements this interface, then they will get a call when the user hits the Eula accetped button
	 * 
	 */
	interface OnEulaAgreedTo {
		/**
		 * Users will get this call when they agree to the eula
		 */
		void onEulaAgreedTo();

	}
}
