package com.zenvevia.amp.lib.auth;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zenvevia.amp.lib.AMPActivity;

/**
 * Test login screen (R.bool.has_test_login): the member login as a screen of its own. It signs in
 * through LoginDialog, so only what the authentication service answers is stored.
 */
public class LoginExampleActivity extends AMPActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LoginDialog dialog = new LoginDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface d)
			{
				finish();
			}
		});
		dialog.show();
	}
}
