/*
 * Runs a photo-share screen. At start it restores a saved login token and shows the login state.
 * Button taps are routed in onClick: the banner either starts a web login or clears the saved one,
 * the take and choose buttons require a login first, and the share button opens the e-mail screen.
 * onActivityResult handles what comes back: a login result is stored through saveAuthInfo, and a
 * photo result is passed with the token to the upload screen. The authInfo field and the
 * preferences file hold the same login, and saveAuthInfo keeps them in step.
 */
package com.zenvevia.amp.lib.photoshare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.UrlActivity;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Flickr photo-share menu. Logs in to Flickr through the web "frob" auth shown in UrlActivity,
 * then takes or chooses a photo for UploadToFlickrActivity, or e-mails one via EmailPhotoActivity.
 * The Flickr login is kept in SharedPreferences.
 */
public class PhotoShareActivity extends AbstractPhotoActivity implements View.OnClickListener {
	private static final String TAG = "PhotoShareActivity";
	private static final String AUTH_URL = "http://flickr.com/services/auth/";
	private static final String PREFS_NAME = "FlickrPrefs";
	private static final String PREF_USERNAME = "flickrUsername";
	private static final String PREF_AUTH_TOKEN = "flickrAuthToken";

	/**
	 * Null means logged out. It is set in onCreate from the preferences, and afterwards only
	 * saveAuthInfo changes it.
	 */
	private AuthInfo authInfo;

	/** A Flickr user name and the auth token got for it. */
	public static class AuthInfo {
		private final String username;
		private final String authToken;

		public AuthInfo(String username, String authToken) {
			this.username = username;
			this.authToken = authToken;
		}

		public String getUsername() {
			return username;
		}

		public String getAuthToken() {
			return authToken;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("Name"));
		// Defaults to 0 when the extra is absent. It is passed on to the e-mail screen.
		rootId = getIntent().getIntExtra("Id", 0);
		setContentView(R.layout.photo_share);
		View layout = findViewById(R.id.photo_share_layout);
		if (layout != null) {
			setupBackground(layout);
		}
		listenTo(R.id.flickr_banner);
		listenTo(R.id.take_photo_button);
		listenTo(R.id.choose_photo_button);
		listenTo(R.id.share_photo_button);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The token alone decides whether the user is logged in. A stored token with no saved user
		// name gives an empty user name.
		String token = prefs.getString(PREF_AUTH_TOKEN, null);
		if (token != null) {
			authInfo = new AuthInfo(prefs.getString(PREF_USERNAME, ""), token);
		}
		showLoginState();
	}

	private void listenTo(int viewId) {
		View v = findViewById(viewId);
		if (v != null) {
			v.setOnClickListener(this);
		}
	}

	private void showLoginState() {
		TextView status = (TextView) findViewById(R.id.loggedinas);
		if (status != null) {
			status.setText(authInfo == null ? getString(R.string.logged_out_message)
					: getString(R.string.logged_in_as_label) + authInfo.getUsername());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The order of the branches matters. The share button is checked before the login test, so
		// e-mailing works while logged out. The take and choose buttons fall into the login branch
		// until a token exists.
		if (id == R.id.flickr_banner) {
			if (authInfo == null) {
				login();
			} else {
				// Passing null logs out: it clears both preference keys and the field, then
				// refreshes the status text.
				saveAuthInfo(null);
			}
		} else if (id == R.id.share_photo_button) {
			Intent email = new Intent(this, EmailPhotoActivity.class);
			email.putExtra("Id", rootId);
			startActivity(email);
		} else if (authInfo == null) {
			// Uploading needs a Flickr login first.
			login();
		} else if (id == R.id.take_photo_button) {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				handleTakePhoto();
			} else {
				AlertService.presentAlert(this, getString(R.string.no_camera_title), getString(R.string.no_camera_message));
			}
		} else if (id == R.id.choose_photo_button) {
			handleChoosePhoto();
		}
	}

	/** Opens Flickr's web auth page; UrlActivity catches the callback and returns the token. */
	private void login() {
		// If the connection mode forbids the operation, the check shows its own alert and no login
		// starts.
		if (!Factory.getConnectionMode().isOperationAllowedAndShowAlert(this, "Sharing photos on Flickr")) {
			return;
		}
		SortedMap<String, String> args = new TreeMap<String, String>();
		args.put("api_key", getString(R.string.flickr_api_key));
		args.put("perms", "write");
		// The signed auth address carries the API key and write permission. The arguments sit in a
		// TreeMap, so they are in ascending key order.
		String url = FlickrHelper.buildSignedURL(AUTH_URL, args, getString(R.string.flickr_api_secret));
		// A token task left from an earlier login would make UrlActivity ignore this callback.
		UrlActivity.asyncTask = null;
		Intent intent = new Intent(this, UrlActivity.class);
		intent.putExtra("Name", getString(R.string.photo_share));
		intent.putExtra("Content", url);
		// The outcome arrives in onActivityResult under REQUEST_LOGIN.
		startActivityForResult(intent, REQUEST_LOGIN);
	}

	private void saveAuthInfo(AuthInfo info) {
		authInfo = info;
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		if (info == null) {
			editor.remove(PREF_USERNAME).remove(PREF_AUTH_TOKEN);
		} else {
			editor.putString(PREF_USERNAME, info.getUsername()).putString(PREF_AUTH_TOKEN, info.getAuthToken());
		}
		// commit writes synchronously, so the change is on disk before the status text is
		// refreshed.
		editor.commit();
		showLoginState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored for every request code.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_LOGIN:
			// A login result without a token leaves the current login unchanged.
			if (data != null && data.getStringExtra("AuthToken") != null) {
				saveAuthInfo(new AuthInfo(data.getStringExtra("Username"), data.getStringExtra("AuthToken")));
			}
			break;
		case REQUEST_TAKE_PHOTO:
			// The taken photo is found with findImageToUpload rather than read from data. When
			// none is found, the problem dialog is shown.
			Uri photo = findImageToUpload();
			if (photo == null) {
				showProblemDialog(R.string.exception_retrieving_image);
			} else {
				upload(photo);
			}
			break;
		case REQUEST_CHOOSE_IMAGE:
			if (data != null && data.getData() != null) {
				upload(data.getData());
			}
			break;
		}
	}

	private void upload(Uri photo) {
		Log.d(TAG, "Uploading " + photo);
		Intent intent = new Intent(this, UploadToFlickrActivity.class);
		intent.setData(photo);
		// The take and choose requests are only started from onClick while authInfo is set.
		intent.putExtra("authToken", authInfo.getAuthToken());
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 is the problem dialog. Its empty message is filled in by onPrepareDialog each
		// time the dialog is shown.
		if (id != 0) {
			return super.onCreateDialog(id);
		}
		return new AlertDialog.Builder(this).setTitle(R.string.dialog_problem_title).setMessage("")
				.setPositiveButton(R.string.button_ok, null).create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// When no exception is stored, the message from the previous showing stays in place
		// (initially empty).
		if (id == 0 && exceptionForDialog != null) {
			((AlertDialog) dialog).setMessage(exceptionForDialog.getMessage());
		}
	}
}
