/*
 * Posting screen that requires a network connection and offers Facebook and Twitter login buttons.
 * onCreate builds the screen only when the network is available; onResume then either shows a
 * no-network alert naming the Name extra or recolours the two login buttons. The post button sends
 * the comment to each logged-in network and counts reports through finishedSNPost, with a
 * 60-second StopPostsHandler message forcing completion. When the count reaches 2 the dialog
 * closes and the activity finishes.
 */
package com.zenvevia.amp.lib.sn;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.ConnectivityService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.photoshare.AbstractPhotoActivity;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.FacebookPostListener;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;

public class ProfilePostModActivity extends AbstractPhotoActivity implements FacebookPostListener, TwitterHelper.TweetDelegate {
	private final String TAG = "ProfilePostModActivity";
	
    /**
     * Null when onCreate found no network; onResume tests helper for null to skip the button
     * refresh, and tHelper is set in the same step.
     */
    FacebookHelper helper;
    TwitterHelper tHelper;
    EditText textBox;
	
    private int countSNFinish;
    protected ProgressDialog dialog;
    
	@Override
	public boolean onSearchRequested() {
		// Search is always refused with an alert, and false keeps the search UI from starting.
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a network nothing is set up, not even the content view, so every later view
		// lookup depends on this branch having run.
		if (ConnectivityService.networkAvailable(getApplicationContext())) {
			setupContent();
			setupBackground();
			
			helper = Factory.getFacebookHelper(this);
			tHelper = TwitterHelper.sharedHelper(this);
		
			// The buttons read helper and tHelper, so they are set up after both are fetched.
			setupFBButton();
			setupTwitButton();
			
			textBox = (EditText) findViewById(R.id.comment_box);
		
			setupPostButton();
		}
	}
	
	@Override
	public void onResume() {
		
		if (!ConnectivityService.networkAvailable(getApplicationContext())) {
			String activityName = getIntent().getStringExtra("Name");
			// A missing Name extra makes the text start with the word null.
			AlertService.presentAlert(this, getResources().getText(R.string.no_network_connection), activityName+" "+getResources().getText(R.string.activity_requires_network_connection));
		}
		//check facebook and twitter status
		else if (helper != null) {
			// A non-null helper shows that onCreate ran, so both buttons exist in the layout.
			Button FBButton = (Button)findViewById(R.id.fbloginbutton);
			if (helper.loggedIn) {
				FBButton.setBackgroundResource(R.drawable.facebook_on_indicator);
			} else {
				FBButton.setBackgroundResource(R.drawable.facebook_off_indicator);
			}
			
			Button TwitButton = (Button)findViewById(R.id.twitloginbutton);
			if (tHelper.loggedIn) {
				TwitButton.setBackgroundResource(R.drawable.twitter_on_indicator);
			} else {
				TwitButton.setBackgroundResource(R.drawable.twitter_off_indicator);
			}
		}
		super.onResume();
	}
	
	public void setupContent() {
		setContentView(R.layout.profile_post_gps);
	}
	
	public void setupPostButton() {
		Button postButton = (Button)findViewById(R.id.publish_button_gps);
		postButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Clicked the post button!!");
				// Login is checked before connectivity, so a logged-out user sees the login alert
				// even when offline.
				if (!tHelper.loggedIn && !helper.loggedIn) {
					AlertService.presentAlert(ProfilePostModActivity.this, getString(R.string.sn_not_logged_in_title), getString(R.string.sn_not_logged_in_message));
				} 
				else if (!ConnectivityService.networkAvailable(ProfilePostModActivity.this)) {
						AlertService.presentAlert(ProfilePostModActivity.this, getResources().getText(R.string.no_network_connection), "You must have an active Internet connection to post to your social networks.");
				}
				else {
					FlurryManager.snComment();
										
					// Reset before any report, since a network that is not logged in counts
					// immediately below.
					countSNFinish = 0;
					
					// Show the dialog indicating that posting is occurring
					if (dialog == null || !dialog.isShowing()) {
						dialog = ProgressDialog.show(ProfilePostModActivity.this, "", "Posting. . .", true);
					}
					
					// Each network contributes 1: a logged-in one through its callback, any other
					// one at once in its else branch.
					if (tHelper.loggedIn) {
					  tHelper.postTweet(textBox.getText().toString(), ProfilePostModActivity.this);
					} else {
					  finishedSNPost();
					}
					
					if (helper.loggedIn) {
					  helper.postWithoutPrompt(textBox.getText().toString(), ProfilePostModActivity.this);
					} else {
					  // An empty but non-null response counts Facebook as done without its error
					  // alert.
					  finishedFacebookRequest("");
					}
					
					Handler myHandler = new StopPostsHandler();
					Message m = new Message();
					// 60000 ms, one minute, before StopPostsHandler forces completion if the
					// dialog is still showing.
					myHandler.sendMessageDelayed(m,60000);
				}
			}			
		});
	}
	
	public void finishedSNPost() {
		finishedSNPost(1);
	}
		
	
	/**
	 * Shows the Facebook state and opens PbnProfileActivity on click, forwarding this screen's
	 * Content extra.
	 */
	private void setupFBButton() {
		Button FBButton = (Button)findViewById(R.id.fbloginbutton);
		if (helper.loggedIn) {
			FBButton.setBackgroundResource(R.drawable.facebook_on_indicator);
		} else {
			FBButton.setBackgroundResource(R.drawable.facebook_off_indicator);
		}
		FBButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				Intent intent = new Intent(ProfilePostModActivity.this, PbnProfileActivity.class);
				intent.putExtra("Content", getIntent().getStringExtra("Content"));
				startActivity(intent);
			}
		});
	}
	
	private void setupTwitButton() {
		Button TwitButton = (Button)findViewById(R.id.twitloginbutton);
		// Same as the Facebook button, but coloured by Twitter login state.
		if (tHelper.loggedIn) {
			TwitButton.setBackgroundResource(R.drawable.twitter_on_indicator);
		} else {
			TwitButton.setBackgroundResource(R.drawable.twitter_off_indicator);
		}
		TwitButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				Intent intent = new Intent(ProfilePostModActivity.this, PbnProfileActivity.class);
				intent.putExtra("Content", getIntent().getStringExtra("Content"));
				startActivity(intent);
			}
		});
	}
		
	// keeps track of the number of SN posts that have finished (2 potential)
	// when the number hits the mark, the dialog is dismissed and the activity finishes
	public void finishedSNPost(int numFinished) {
		Log.d(TAG, "Start finished SNPost request");
		countSNFinish += numFinished;
		Log.d(TAG, "count SNFinish is " + countSNFinish);
		// Using >= also handles the timeout's +2 on top of one report, which gives 3. The dismissed
		// dialog turns a later timeout into a no-op.
		if (countSNFinish >= 2) {
			countSNFinish = 0;
			Log.d(TAG, "dismiss dialog");
					
			// Non-null here, because the click handler shows the dialog before any report can be
			// counted.
			dialog.dismiss();
			
			finish();
		}
	}
	
	/**
	 * Created in the click handler on the UI thread, so its delayed message is handled there.
	 */
	class StopPostsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "force stop if not stopped");
			// A showing dialog means at least one network has not reported yet.
			if (dialog != null && dialog.isShowing()) {
				
				// Only a logged-in Twitter had a tweet started, so only then is stopTweet called.
				if (tHelper != null && tHelper.loggedIn) {
				  tHelper.stopTweet();
				}
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// this will dismiss the dialog as well
						AlertService.presentAlert(ProfilePostModActivity.this, getString(R.string.sn_post_error_title), getString(R.string.sn_post_error_message));
						// 2 completes the post whether zero or one network had reported.
						finishedSNPost(2);
					}
				});
			}
		}
	}
	
	@Override
	public void handleTweetResult(boolean success) {
	  // A failed tweet still counts as Twitter's report after the alert.
	  if (!success) {
	    AlertService.presentAlert(this, getString(R.string.tweet_error_title), getString(R.string.tweet_error_message));
	  }
      finishedSNPost();
	}
	
	//FacebookPostListener methods
	@Override
	public void finishedFacebookRequest(final String response) {
	  // runOnUiThread runs at once on the UI thread and queues otherwise, so the counter and
	  // dialog are only changed there.
	  runOnUiThread(new Runnable(){
        @Override
        public void run() {
          Log.d(TAG, "Start finished Facebook request");
          
          // Only null is a failure; an empty string counts as success.
          if (response == null) {
            AlertService.presentAlert(ProfilePostModActivity.this, getString(R.string.fb_post_error_title), getString(R.string.fb_post_error_message));
          }
          
          finishedSNPost();
        }
      });
	}
	
	public void setupBackground() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.linearlayout);
		// The Id extra defaults to 0; a null drawable falls back to the built-in social network
		// background.
		Drawable backgroundImage = ImageFinder.getBackgroundImage(this, getIntent().getIntExtra("Id", 0));
		
		if (backgroundImage == null) {
			Log.d(TAG, "BackgroundName is null");
			layout.setBackgroundResource(R.drawable.social_net_bkg);
		}
		else {
			Log.d(TAG, "BackgroundName is NOT null.  I have a drawable");
			layout.setBackgroundDrawable(backgroundImage);
		}
	}
}
