/*
 * Shows a member login dialog, or a logout view when Credentials reports a member is already
 * logged in. Login first saves the typed member ID, last four SSN digits and the remember-me
 * choice through Credentials. It then runs LogIntoAtpeTask off the UI thread. The task posts a
 * SOAP envelope, pulls a JSON object out of the userAuthResult element of the reply, and stores
 * the Base64-decoded name and the role. The dialog closes when the task finishes unless the user
 * canceled the progress dialog; logout clears credentials and closes at once, with no network
 * call.
 */
package com.zenvevia.amp.lib.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents the login dialog and performs both logins and logouts. Parses the
 * XML response.
 */
public class LoginDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private EditText mMemberId;
	private EditText mLast4Ssn;
	private Button mLoginButton;
	private Button mLogoutButton;
	private CheckBox mRememberMeCheckBox;

	public LoginDialog(Context context) {
		super(context);
		setContentView(R.layout.auth_login);
		setTitle(R.string.member_login_title);
		mMemberId = (EditText) findViewById(R.id.member_id);
		mLast4Ssn = (EditText) findViewById(R.id.last4_ssn);
		mRememberMeCheckBox = (CheckBox) findViewById(R.id.remember_me_checkbox);
		mRememberMeCheckBox.setButtonDrawable(R.drawable.remember_me_checkbox);
		mLoginButton = (Button) findViewById(R.id.login_button);
		mLogoutButton = (Button) findViewById(R.id.logout_button);

		// Each action button gets its listener only in its own branch, so only the visible action
		// responds.
		if (Credentials.isLoggedIn(context)) {
			TextView textView = (TextView) findViewById(R.id.member_id_entered);
			textView.setVisibility(View.VISIBLE);
			mMemberId.setVisibility(View.GONE);
			textView.setText(Credentials.getMemberId(context));

			textView = (TextView) findViewById(R.id.last4_ssn_entered);
			textView.setVisibility(View.VISIBLE);
			mLast4Ssn.setVisibility(View.GONE);
			textView.setText(Credentials.getLast4Ssn(context));

			mLoginButton.setVisibility(View.GONE);
			mLogoutButton.setVisibility(View.VISIBLE);
			mLogoutButton.setOnClickListener(this);
		} else {
			mLoginButton.setOnClickListener(this);
		}
		View cancelButton = findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		// The edit fields are hidden when logged in, so this prefill only shows in the logged-out
		// layout.
		if (Credentials.isRememberLoginInfo(context)) {
			String memberId = Credentials.getMemberId(context);
			if (memberId != null) {
				mMemberId.setText(memberId);
			}
			String last4Ssn = Credentials.getLast4Ssn(context);
			if (last4Ssn != null) {
				mLast4Ssn.setText(last4Ssn);
			}
			mRememberMeCheckBox.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		Context context = getContext();
		if (v.getId() == R.id.login_button) {
			String memberId = mMemberId.getText().toString();
			String last4Ssn = mLast4Ssn.getText().toString();
			// The typed values are stored before the request is sent, whether or not
			// authentication later succeeds.
			Credentials.storeLoginInfo(context, memberId, last4Ssn);
			if (mRememberMeCheckBox.isChecked()) {
				Credentials.setRememberLoginInfo(context, true);
			} else {
				Credentials.setRememberLoginInfo(context, false);
			}
			new LogIntoAtpeTask().execute(memberId, last4Ssn);
		} else if (v.getId() == R.id.logout_button) {
			// The remember flag is recorded before the credentials are cleared, matching the login
			// path's order.
			if (mRememberMeCheckBox.isChecked()) {
				Credentials.setRememberLoginInfo(context, true);
			} else {
				Credentials.setRememberLoginInfo(context, false);
			}
			Credentials.clearLoginCredentials(context);
			dismiss();
		} else if (v.getId() == R.id.cancel_button) {
			dismiss();
		}
	}

	/**
	 * Takes the member ID and last four SSN digits in that order; its only result is what it
	 * writes to Credentials.
	 */
	private class LogIntoAtpeTask extends AsyncTask<String, Void, Void> {
		private Context mContext;
		private ProgressDialog mProgressDialog;
		/**
		 * Set by the cancel listener on the UI thread and read in onPostExecute; canceling hides
		 * the progress dialog but does not stop the request.
		 */
		private boolean mIsCanceled = false;

		@Override
		protected void onPreExecute() {
			// The context is captured on the UI thread so doInBackground can use it for resources
			// and Credentials.
			mContext = getContext();
			mProgressDialog = ProgressDialog.show(mContext, null,
					mContext.getString(R.string.signing_in), true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mIsCanceled = true;
						}
					});
		}

		@Override
		protected Void doInBackground(String... auth) {
			HttpAmpService httpManager = new HttpAmpService(
					mContext.getString(R.string.auth_url));
			String result = httpManager.getXmlForPost(buildSoapMessage(auth[0],
					auth[1]));
			if (result == null) {
				Log.e(TAG, "Authentication service returned null");
			} else {
				Log.d(TAG, result.toString());
				try {
					// The end search starts at start, so a closing tag earlier in the reply is not
					// matched. For a reply containing
					// <userAuthResult>[{"Name":"...","Role":2}]</userAuthResult>, the parsed text
					// is {"Name":"...","Role":2}. If either marker is missing, nothing is stored,
					// no error is shown and the dialog still closes.
					int start = result.indexOf("<userAuthResult>[");
					int end = result.indexOf("]</userAuthResult>", start);
					if (start >= 0 && end >= 0) {
						JSONObject jObject = new JSONObject(result.substring(
								start + "<userAuthResult>[".length(), end));
						// The name arrives Base64-encoded and is decoded with the platform default
						// charset.
						String name = new String(Base64.decode(
								jObject.getString("Name"), Base64.NO_WRAP));
						int role = jObject.getInt("Role");
						Credentials.storeLoginCredentials(mContext, name, role);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error parsing JSON response", e);
				}
			}
			return null;
		}

		/**
		 * Each value is Base64-encoded without line breaks, and the two are joined by a comma
		 * inside oAuth. For example, "12345" and "6789" give MTIzNDU=,Njc4OQ==.
		 */
		private String buildSoapMessage(String memberId, String last4Ssn) {
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
					+ "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "<soap:Body>\n"
					+ "<userAuth xmlns=\"http://www.atpe.org/\">"
					+ "<oAuth>"
					+ Base64.encodeToString(memberId.getBytes(),
							Base64.NO_WRAP)
					+ ","
					+ Base64.encodeToString(last4Ssn.getBytes(),
							Base64.NO_WRAP) + "</oAuth>\n" + "</userAuth>\n"
					+ "</soap:Body>\n" + "</soap:Envelope>";
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog may already be gone if the user canceled it.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// After a cancel the login dialog stays open, though doInBackground may still have
			// stored credentials.
			if (!mIsCanceled) {
				dismiss();
			}
		}
	}
}
