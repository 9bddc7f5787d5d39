/*
 * Profile screen for the profile_pbn layout. It reuses the base setup, then adds a post button
 * that works only when the user is logged into Twitter or Facebook and shows an alert otherwise.
 * When the is_pbn resource flag is set, the button opens a screen for choosing where to post;
 * otherwise it opens the plain post screen. It also overrides the status displays to show each
 * login id in its own view and to swap the Twitter button's background image.
 */
package com.zenvevia.amp.lib.sn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;

public class PbnProfileActivity extends AbstractProfileActivity {
	
	private final String TAG="PbnProfileActivity";
	/**
	 * Request code for both post screens; with no onActivityResult override here, their results
	 * reach the base handler.
	 */
	int POST_REQUEST=1;
	int check=0;
	
	/**
	 * The post button is wired after the base setup so that the layout is already inflated.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState, R.layout.profile_pbn);
		setupPostButton();

	}
	
	private void setupPostButton(){
		
		//Determine if we should open the new post modification screen, depending on if we're a PBN or POP build
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		
		// isPbn is captured by the listener, so it is read once when the button is set up.
		Button postButton=(Button) findViewById(R.id.post_button);
		postButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The branches are checked in order: logged in with PBN, then logged in without
				// PBN, then not logged in. For example, a user logged into Facebook only with
				// is_pbn false reaches the second branch and gets ProfilePostActivity.
				if((TwitterHelper.sharedHelper(PbnProfileActivity.this).loggedIn
						|| Factory.getFacebookHelper(PbnProfileActivity.this).loggedIn) && isPbn)
				{				//Since we're a pbn, give the user the option to choose where to post
					Intent intent=new Intent().setClass(PbnProfileActivity.this, ProfilePostModActivity.class);
					startActivityForResult(intent, POST_REQUEST);
				}
				else if(TwitterHelper.sharedHelper(PbnProfileActivity.this).loggedIn
						|| Factory.getFacebookHelper(PbnProfileActivity.this).loggedIn)
				{
					Intent intent=new Intent().setClass(PbnProfileActivity.this, ProfilePostActivity.class);
					startActivityForResult(intent, POST_REQUEST);
				}
				else
				{
					Log.d(TAG, "not logged in");
					AlertService.presentAlert(PbnProfileActivity.this, getString(R.string.sn_not_logged_in_title),
							getString(R.string.sn_not_logged_in_message));
				}
				
			}});
		
	}
	
	/**
	 * Only delegates to the base setup.
	 */
	protected void setupFacebook(){
		super.setupFacebook();
	}
	
	public void setFacebookStatusLabel(String text){
		
		Log.d(TAG, "Begin setFacebookStatusLabel");
		Log.d(TAG, "text is " + text);
		TextView loginText=(TextView) findViewById(R.id.facebook_login_id);
		loginText.setText(text);
		
		TextView loginStatus = (TextView)findViewById(R.id.facebook_status);
		// Null or empty text hides the status label (INVISIBLE keeps its space). The id view
		// always receives the text but is made visible only when the text is non-empty.
		if (text == null || text.equals("")) {
			loginStatus.setVisibility(View.INVISIBLE);
		} else {
			loginStatus.setVisibility(View.VISIBLE);
			loginText.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Unlike the base version, this keeps the button text and switches its background drawable,
	 * and the username goes in its own view, which is GONE when logged out.
	 */
	protected void updateTwitterElements(boolean loggedIn, boolean failure) {
		Log.d(TAG, "Start updateTwitterElements");
		TextView twitterStatus = (TextView)findViewById(R.id.twitter_status);
		TextView twitterLogin = (TextView) findViewById(R.id.twitter_login_id);
		Button twitterButton = (Button)findViewById(R.id.twitter_button);
		
		if (loggedIn) {
			twitterStatus.setText("Logged in as");
			twitterLogin.setText(TwitterHelper.sharedHelper(this).getUsername());
			twitterLogin.setVisibility(View.VISIBLE);
			twitterButton.setBackgroundResource(R.drawable.twitter_logout_sel);
		} else {
			twitterLogin.setVisibility(View.GONE);
			twitterButton.setBackgroundResource(R.drawable.twitter_login_sel);
			if (failure) {
				twitterStatus.setText("Login failed.");
			} else {
			twitterStatus.setText("");
			}
		}
	}
	
	/**
	 * Same steps as the base logout; the refresh runs this class's updateTwitterElements.
	 */
	protected void logoutTwitter() {
		TwitterHelper.sharedHelper(this).logout();
		updateTwitterElements(false, false);
	}
	
}
