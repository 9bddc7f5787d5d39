/*
 * Shows a screen with take-photo and choose-photo buttons, then hands the selected image to an
 * e-mail app through a chooser. A camera result goes through findImageToUpload. A gallery result
 * uses the returned data URI directly. Both paths end in startUploadImageActivity, which splits
 * the configured recipient string and builds an ACTION_SEND intent. A static DetachableAsyncTask
 * is detached on configuration change, so the task is handed to the next instance without keeping
 * this one referenced.
 */
package com.zenvevia.amp.lib.photoshare;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;

public class EmailPhotoActivity extends AbstractPhotoActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
	
	private static final String TAG = "EmailPhotoActivity";
	
	private int sdkVersion;
	private Button takePhotoButton;
	private Button choosePhotoButton;
	
	private static final int MIN_SDK_FOR_TAKE_PHOTO = 5; // Eclair
	
	public static DetachableAsyncTask<EmailPhotoActivity, ?, ?, ?> asyncTask;
	
	@Override
	public boolean onSearchRequested() {
		AlertService.presentAlert(this,  getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));		
		// Returning false after the alert stops the system search UI from starting.
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
				
		// Build.VERSION.SDK is a string, so it is parsed before being compared with
		// MIN_SDK_FOR_TAKE_PHOTO.
		sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		setupViews();
	}
	
	private void setupViews(){
		setContentView(R.layout.public_photo_share);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.photo_share_layout);	
		// The intent extra "Id" defaults to 0. A null result falls back to the drawable resolved
		// by the name "background".
		Drawable bgImage = ImageFinder.getBackgroundImage(this, this.getIntent().getIntExtra("Id", 0));
		if ( bgImage == null ) {
			frameLayout.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
		} else {
			frameLayout.setBackgroundDrawable(bgImage);
		}
		
				
		takePhotoButton = (Button) findViewById(R.id.take_photo_button);
		takePhotoButton.setOnClickListener(this);
		choosePhotoButton = (Button) findViewById(R.id.choose_photo_button);
		choosePhotoButton.setOnClickListener(this);
		
		// Below API level 5 the take-photo button is hidden, so only choosing an existing image is
		// offered.
		if (sdkVersion < MIN_SDK_FOR_TAKE_PHOTO)
			takePhotoButton.setVisibility(View.GONE); 
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance(){ 
		
		Object inst = null;
		if (asyncTask != null) {
			asyncTask.detach();
			inst = asyncTask;
		}
		return inst;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	@Override
	public void handleTakePhoto(){
		super.handleTakePhoto();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.take_photo_button)
			handleTakePhoto();
		else if (v.getId() == R.id.choose_photo_button)
			handleChoosePhoto();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			// The camera intent's data is only logged. The image is found through snappedPhotoUri
			// or the newest MediaStore entry instead.
			Log.d(TAG, "Intent: " + data);
			if (resultCode == RESULT_OK) {
				Uri imageToUploadUri = findImageToUpload();
				// A null URI here means handleTakePhoto never set up an output file.
				if (imageToUploadUri == null) {
					showProblemDialog(R.string.exception_retrieving_image);
				} else {
					startUploadImageActivity(imageToUploadUri);
				}
			}
			break;
		case REQUEST_CHOOSE_IMAGE:
			if (resultCode == RESULT_OK)
				startUploadImageActivity(data.getData());
			break;
		}
	}
	
	/**
	 * Open a chooser to send the image by e-mail to the configured Flickr address(es)
	 * 
	 * @param uri the image to send
	 */
	private void startUploadImageActivity(Uri uri){
		Log.d(TAG, "Uploading " + uri);
        
        String[] emailRecipients = parseEmails(getString(R.string.flickr_email));
        
		Intent emailMessageIntent = new Intent(Intent.ACTION_SEND);
		emailMessageIntent.putExtra(Intent.EXTRA_EMAIL, emailRecipients);
		// The message/rfc822 type limits the chooser to apps that handle e-mail. The image is
		// attached through EXTRA_STREAM.
		emailMessageIntent.setType("message/rfc822");
		emailMessageIntent.putExtra(Intent.EXTRA_STREAM, uri);
		emailMessageIntent.putExtra(Intent.EXTRA_SUBJECT, "Here's My Photo from Example Expo!");
		startActivity(Intent.createChooser(emailMessageIntent, "Upload to Example Expo"));

	}
	
	/**
	 * Parse a comma-delimited list of one or more emails
	 * 
	 * @param rawEmailString
	 */
	private String[] parseEmails(String rawEmailString){
		// Splits on bare commas with no trimming, so "a@x, b@y" gives "a@x" and " b@y".
		return rawEmailString.split(",");
	}
}
