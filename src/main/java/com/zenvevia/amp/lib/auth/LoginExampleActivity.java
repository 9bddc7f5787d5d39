package com.zenvevia.amp.lib.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;

/**
 * Test login screen (R.bool.has_test_login): the member login form as a screen that signs in
 * locally, without the authentication service. A test login holds every access level.
 */
public class LoginExampleActivity extends AMPActivity implements View.OnClickListener
{
	private static final String TAG = "LoginExampleActivity";
	private static final int TEST_ROLE = Integer.MAX_VALUE;

	private EditText memberId;
	private EditText last4Ssn;
	private CheckBox rememberMe;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_login);
		setTitle(R.string.member_login_title);
		memberId = (EditText) findViewById(R.id.member_id);
		last4Ssn = (EditText) findViewById(R.id.last4_ssn);
		rememberMe = (CheckBox) findViewById(R.id.remember_me_checkbox);
		rememberMe.setButtonDrawable(R.drawable.remember_me_checkbox);
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.logout_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		if (Credentials.isRememberLoginInfo(this))
		{
			memberId.setText(Credentials.getMemberId(this));
			last4Ssn.setText(Credentials.getLast4Ssn(this));
			rememberMe.setChecked(true);
		}
		showState();
	}

	private void showState()
	{
		boolean loggedIn = Credentials.isLoggedIn(this);
		TextView memberIdEntered = (TextView) findViewById(R.id.member_id_entered);
		TextView last4Entered = (TextView) findViewById(R.id.last4_ssn_entered);
		memberIdEntered.setText(Credentials.getMemberId(this));
		last4Entered.setText(Credentials.getLast4Ssn(this));
		memberIdEntered.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		last4Entered.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		memberId.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		last4Ssn.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		findViewById(R.id.login_button).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		findViewById(R.id.logout_button).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.cancel_button)
		{
			finish();
			return;
		}
		Credentials.setRememberLoginInfo(this, rememberMe.isChecked());
		if (v.getId() == R.id.login_button)
		{
			String id = memberId.getText().toString().trim();
			if (id.length() == 0)
				return;
			Credentials.storeLoginInfo(this, id, last4Ssn.getText().toString().trim());
			Credentials.storeLoginCredentials(this, id, TEST_ROLE);
			MyLog.d(TAG, "test login as " + id);
		}
		else if (v.getId() == R.id.logout_button)
		{
			Credentials.clearLoginCredentials(this);
		}
		showState();
	}
}
