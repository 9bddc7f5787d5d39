/*
 * Lets the user write a comment and post it to Twitter and Facebook at once, or pick a photo to
 * share. onResume colours the two indicator images and a status label by login state. The post
 * button sends the text to each logged-in network and counts each network's completion through
 * finishedSNPost; a network that is not logged in counts straight away. A 60-second
 * StopPostsHandler message forces completion if a report is missing. Photo selection returns
 * through onActivityResult, which hands the file path to ProfileUploadPhotoActivity.
 */
package com.zenvevia.amp.lib.sn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.photoshare.AbstractPhotoActivity;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.FacebookPostListener;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;

public class ProfilePostActivity extends AbstractPhotoActivity implements FacebookPostListener, TwitterHelper.TweetDelegate {
	private final String TAG = "ProfilePostActivity";
	
    /**
     * Set in onCreate and reassigned in onResume; both must be non-null before the post button is
     * clicked, since its handler reads loggedIn on each.
     */
    FacebookHelper helper;
    TwitterHelper tHelper;
    EditText textBox;
	
    /**
     * Number of network reports for the current post; reset to 0 on each click and again when it
     * reaches 2.
     */
    private int countSNFinish;
    /**
     * Progress dialog for the current post; finishedSNPost dismisses it and StopPostsHandler uses
     * isShowing to tell whether posting is still running.
     */
    protected ProgressDialog dialog;
    
	@Override
	public boolean onSearchRequested() {
		// Search is always refused: an alert is shown and false is returned, so no search UI
		// starts.
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ImageView facebookImage = (ImageView)findViewById(R.id.facebook_indicator);
		ImageView twitterImage = (ImageView)findViewById(R.id.twitter_indicator);
		
		// True if at least one network is logged in; it picks the status label text.
		boolean haveLogIn = false;
		
		// The indicator views are optional in the layout; without them the refresh is skipped and
		// the helper fields keep the values set in onCreate.
		if (twitterImage != null) {
			tHelper = TwitterHelper.sharedHelper(this);
			if (tHelper.loggedIn) {
			  haveLogIn = true;
			  twitterImage.setImageResource(R.drawable.twitter_on_indicator);
			} else {
			  twitterImage.setImageResource(R.drawable.twitter_off_indicator);
			}
		}
		
		if (facebookImage != null) {
			helper = Factory.getFacebookHelper(this);
			if (helper.loggedIn) {
			  haveLogIn = true;
			  facebookImage.setImageResource(R.drawable.facebook_on_indicator);
			} else {
			  facebookImage.setImageResource(R.drawable.facebook_off_indicator);
			}
		}
		
		TextView tv = (TextView)findViewById(R.id.logged_in_tv);
		if (tv != null) {
		  if (haveLogIn) {
		    tv.setText(getString(R.string.logged_in_message));
		  } else {
		    tv.setText(getString(R.string.logged_out_message));
		  }
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById below; an overriding setupContent must
		// supply a layout with the same ids or the later lookups return null.
		setupContent();
		setupBackground();
		
		helper = Factory.getFacebookHelper(this);
		tHelper = TwitterHelper.sharedHelper(this);
		
		textBox = (EditText) findViewById(R.id.comment_box);
		
		setupPostButton();
		
		setupPhotoButton();
	}
	
	public void setupContent() {
		setContentView(R.layout.profile_post);
	}
	
	public void setupPostButton() {
		Button postButton = (Button)findViewById(R.id.post_button);
		postButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Clicked the post button!!");
				// Posting needs at least one logged-in network; otherwise only an alert is shown.
				if (!tHelper.loggedIn && !helper.loggedIn) {
					AlertService.presentAlert(ProfilePostActivity.this, getString(R.string.sn_not_logged_in_title), getString(R.string.sn_not_logged_in_message));
				} else {
					// The connection mode shows its own alert when it refuses, so a false result
					// just ends the click.
					boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(ProfilePostActivity.this, "Posting to social networks");
					if (allow) { // returns false if network is not allowed
						FlurryManager.snComment();
											
						// Reset before either network can report, because a network that is not
						// logged in reports synchronously below.
						countSNFinish = 0;
						
						// Show the dialog indicating that posting is occurring
						if (dialog == null || !dialog.isShowing()) {
							// A dialog that is already showing is kept rather than stacking a
							// second one.
							dialog = ProgressDialog.show(ProfilePostActivity.this, "", "Posting. . .", true);
						}
						
						// Each network adds exactly 1, either later from its callback or now in
						// the else branch; with Twitter logged in and Facebook not, the Facebook
						// branch gives 1 and handleTweetResult gives the second.
						if (tHelper.loggedIn) {
						  tHelper.postTweet(textBox.getText().toString(), ProfilePostActivity.this);
						} else {
						  finishedSNPost();
						}
						
						if (helper.loggedIn) {
						  helper.postWithoutPrompt(textBox.getText().toString(), ProfilePostActivity.this);
						} else {
						  // An empty, non-null response counts Facebook as done without the error
						  // alert that a null response triggers.
						  finishedFacebookRequest("");
						}
						
						// After 60000 ms (one minute) StopPostsHandler forces completion if the
						// dialog is still up; each click posts its own message.
						Handler myHandler = new StopPostsHandler();
						Message m = new Message();
						myHandler.sendMessageDelayed(m, 60000);
					}
				}
			}			
		});
	}
	
	public void setupPhotoButton() {
		Button photoButton = (Button)findViewById(R.id.photo_button);
		photoButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Verify that we are logged in
				FacebookHelper helper = Factory.getFacebookHelper(ProfilePostActivity.this);
				
				if (helper.loggedIn)
				{
					// Item order matters: the click handler maps index 0 to the camera, 1 to the
					// gallery and any other index to cancel.
					final CharSequence[] items = {getString(R.string.fb_take_photo_option), getString(R.string.fb_choose_photo_option), getString(R.string.fb_cancel_photo_option)};

					AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePostActivity.this);
					builder.setTitle(getString(R.string.fb_photo_share_title));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								// Check to see that this device has a camera
								PackageManager packageManager = getApplicationContext().getPackageManager();
								// Devices without a camera get an alert instead of a capture
								// attempt.
								boolean cameraInstalled = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
								
								if (cameraInstalled) {
									handleTakePhoto();
								} else {
									AlertService.presentAlert(ProfilePostActivity.this, getString(R.string.no_camera_title), getString(R.string.no_camera_message));
								}
							} else if (item == 1) {
								handleChoosePhoto();
							} else {
								// Cancel
								dialog.dismiss(); 
							}
						}
					});
				
					AlertDialog alert = builder.create();
					
					alert.show();
				}
				else
				{					
					// Show a dialog box to indicate the app has not been logged in
					AlertService.presentAlert(ProfilePostActivity.this, "", getString(R.string.fb_photo_share_login_message));
				}
			}
		});
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Stays null unless a path is found, and null means no upload screen starts; request codes
		// other than 1 and 2 leave it null.
		String imagePath = null;
		
		Log.d(TAG,"onActivityResult");
		
		switch (requestCode) {
		case 1: // photo taken with the camera
			Log.d(TAG,"Intent: "+data);
			if (resultCode == RESULT_OK) {
				// The returned intent is not read for camera shots; the image location comes from
				// the inherited findImageToUpload.
				Uri imageToUploadUri = this.findImageToUpload();
				
				if (imageToUploadUri == null) {
					// Leaving the switch here keeps imagePath null, so no upload starts.
					showProblemDialog(R.string.exception_retrieving_image);
					break;
				}
				
				imagePath = imageToUploadUri.getPath();
				Log.d(TAG,"have a new image with path "+imagePath);
			}
			break;
		
		case 2: // photo chosen from the gallery
			
			if (resultCode == RESULT_OK) {
				String[] proj={MediaStore.Images.Media.DATA};
				// Resolves the gallery URI to a file path through the MediaStore DATA column.
				Cursor actualimagecursor = this.managedQuery(data.getData(),proj,null,null,null);
				// -1 stands for either a null cursor or a missing column, so the next check covers
				// both, and moveToFirst covers an empty result.
				int actual_image_column_index = actualimagecursor == null ? -1 : actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if(actual_image_column_index < 0 || !actualimagecursor.moveToFirst())
					showProblemDialog(R.string.exception_retrieving_image);
				else
					imagePath = actualimagecursor.getString(actual_image_column_index);
				Log.d(TAG,"REAL path is "+imagePath);
			}
			break;
		}
		
		if (imagePath != null) {
			// The file path is passed under the ImagePath extra for the upload screen.
			Intent intent = new Intent(this, ProfileUploadPhotoActivity.class);
			intent.putExtra("ImagePath", imagePath);
			startActivity(intent);
		}
	}
	
	public void setupBackground() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.linearlayout);
		// The Id extra picks the background, defaulting to 0 when absent; a null drawable falls
		// back to the built-in social network background.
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
	
	// FacebookPostListener methods
	public void finishedFacebookRequest(final String response) {
		// The callback can arrive on any thread; runOnUiThread runs at once on the UI thread and
		// queues otherwise, so the counter and dialog are only touched there.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.d(TAG, "Start finished Facebook request");
				
				// Only null is a failure and shows an alert; any other string, including an empty
				// one, counts as success, and Facebook's one report is counted either way.
				if (response == null) {
					AlertService.presentAlert(ProfilePostActivity.this, getString(R.string.fb_post_error_title), getString(R.string.fb_post_error_message));
				}
				
				finishedSNPost();
			}
		});
	}
	
	public void finishedSNPost() {
		// One network's report counts as 1 toward the total of 2.
		finishedSNPost(1);
	}
		
	// keeps track of the number of SN posts that have finished (2 potential)
	// when the number hits the mark, the dialog is dismissed and the activity finishes
	public void finishedSNPost(int numFinished) {
		Log.d(TAG, "Start finished SNPost request");
		countSNFinish += numFinished;
		Log.d(TAG, "count SNFinish is " + countSNFinish);
		// The check uses >= because the timeout adds 2 on top of an earlier report (1 + 2 = 3).
		// The dismissed dialog makes a later timeout do nothing.
		if (countSNFinish >= 2) {
			// Back to 0 before dismissing, so the next post starts from zero.
			countSNFinish = 0;
			Log.d(TAG, "dismiss dialog");
					
			// Non-null here, because the click handler shows the dialog before any report can be
			// counted.
			dialog.dismiss();
			
			finish();
		}
	}
	
	/**
	 * Created with no looper argument inside the click handler on the UI thread, so handleMessage
	 * runs on the UI thread.
	 */
	class StopPostsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "force stop if not stopped");
			// The dialog is dismissed after two reports, so if it is still showing, at most one
			// network has reported.
			if (dialog != null && dialog.isShowing()) {
				if (tHelper != null && tHelper.loggedIn) {
				  // Only a logged-in Twitter had a tweet started, so only then is stopTweet
				  // called.
				  tHelper.stopTweet();
				}
				
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// this will dismiss the dialog as well
						AlertService.presentAlert(ProfilePostActivity.this, getString(R.string.sn_post_error_title), getString(R.string.sn_post_error_message));
						// Adding 2 completes the post whether zero or one network had already
						// reported.
						finishedSNPost(2);
					}
				});
			}
		}
	}

	@Override
	public void handleTweetResult(boolean success) {
	  // A failed tweet shows an alert but still counts as Twitter's report, so the dialog does not
	  // wait for the timeout.
	  if (!success) {
	    AlertService.presentAlert(this, getString(R.string.tweet_error_title),
	        getString(R.string.tweet_error_message));
	  }
	  finishedSNPost();
	}
}
