/*
 * Shows a photo thumbnail, lets the user replace the photo from the camera or the gallery, and
 * posts it with a caption through FacebookHelper. onCreate reads the "ImagePath" extra and draws
 * the thumbnail. Each picker result arrives in onActivityResult, which updates imagePath and
 * redraws. The post button opens a progress dialog and passes imagePath, the caption and this
 * activity as the delegate to uploadPhoto. finishedPhotoUpload is the callback that closes the
 * dialog. The views looked up in setupImage and the button setup methods exist only after
 * setupContent has set the layout.
 */
package com.zenvevia.amp.lib.sn;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;

public class ProfileUploadPhotoActivity extends ProfilePostActivity implements FacebookHelper.UploadFacebookPhotoDelegate
{
	/**
	 * JPEG quality levels on the 0 to 100 scale, where a higher value keeps more detail and gives
	 * more bytes.
	 */
	public static final int COMPRESS_FULL_QUAL = 100;
	public static final int COMPRESS_HIGH_QUAL = 80;
	public static final int COMPRESS_MED_QUAL = 50;
	public static final int COMPRESS_LOW_QUAL = 20;
	
	public final static int COMPRESS_NONE = 20;

	private final String TAG = "ProfileUploadPhotoActivity";
	/**
	 * Path of the photo that is shown and will be uploaded. It is null when the intent had no
	 * "ImagePath" extra and no picker result has set it.
	 */
	public String imagePath;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String localImagePath = this.getIntent().getStringExtra("ImagePath");
        setupImage(localImagePath);
    }
    
    /**
     * Records the path, recycles any drawing cache bitmap on the view, then loads the image
     * through ImageFinder.getBitmap with an 80 by 100 Rect and sets it as the view's background
     * rather than its image.
     */
    public void setupImage(String path)
	{
    	imagePath = path;
		ImageView imageView = (ImageView) findViewById(R.id.photo_to_upload);

		Bitmap bitmap = imageView.getDrawingCache();
		if(bitmap != null)
		{
			bitmap.recycle();
		}		
		
		Bitmap newImage = ImageFinder.getBitmap(this, path, new Rect(0, 0, 80, 100));
		imageView.setBackgroundDrawable(new BitmapDrawable(newImage));
	}
    
    public void setupContent() {
        setContentView(R.layout.profile_upload_photo);
      }
      
      public void setupPostButton() {
          Button postButton = (Button) findViewById(R.id.post_button);
          postButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  // When not logged in, an alert asks the user to log in and nothing is uploaded.
                  if (Factory.getFacebookHelper(ProfileUploadPhotoActivity.this).loggedIn) {
                	  FlurryManager.snPhotoPosted();
                	  
                      // The dialog stays open until finishedPhotoUpload dismisses it.
                      dialog = ProgressDialog.show(ProfileUploadPhotoActivity.this, "", 
          	                      "Uploading Photo. . .", true);  
          	          
                      EditText commentBox = (EditText) findViewById(R.id.comment_box);
                      String caption = commentBox.getEditableText().toString();
                      // COMPRESS_LOW_QUAL (20) is the JPEG quality (0 to 100) passed to
                      // Bitmap.compress.
                      Factory.getFacebookHelper(ProfileUploadPhotoActivity.this).uploadPhoto(imagePath, caption,
                    		  ProfileUploadPhotoActivity.this, COMPRESS_LOW_QUAL);
                  } else {
                      AlertService.presentAlert(ProfileUploadPhotoActivity.this, "", 
                    		  getString(R.string.fb_photo_share_login_message));
                  }
                  
              }
          });
      }
      
      public void setupPhotoButton() {
          Button postButton = (Button) findViewById(R.id.take_new_photo_button);
          postButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                   handleTakePhoto();
              }
          });
          
          Button postButton2 = (Button) findViewById(R.id.choose_new_photo_button);
          postButton2.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                   handleChoosePhoto();
              }
          });
      }
      
      /**
       * FacebookHelper calls this when the photo could not be decoded and again after the upload
       * request completes. The null check covers the case where no dialog was ever shown.
       */
      public void finishedPhotoUpload() {
      	if (dialog != null) {
      		dialog.dismiss();
      	}
      }
      
      protected void onActivityResult(int requestCode, int resultCode,	Intent imageReturnedIntent) {
  		Log.d(TAG, "onActivityResult");
  		// Request code 1 is treated as a camera capture, located with findImageToUpload. Request
  		// code 2 is a gallery pick, whose content Uri is turned into a file path through
  		// MediaStore.
  		switch(requestCode) { 
  		case 1:
  			Log.d(TAG, "Intent: " + imageReturnedIntent);
  			
  		    if(resultCode == RESULT_OK){  
  		    	Uri imageToUploadUri = findImageToUpload();
            
  		    	// The break skips the path update, so imagePath keeps its old value and the old
  		    	// photo is drawn again below.
  		    	if( imageToUploadUri == null ) {
                	showProblemDialog(R.string.exception_retrieving_image);
                	break;
  		    	}
               	this.imagePath =imageToUploadUri.getPath();

                Log.d(TAG, "have a new image with path " + this.imagePath);
  		    }
  		    
  		    break; 
  		    
  		case 2:	
  	        if (resultCode == RESULT_OK) { 					
  		        Uri selectedImage = imageReturnedIntent.getData();					
  		        String[] filePathColumn = {MediaStore.Images.Media.DATA}; 					
  		        Cursor actualimagecursor = managedQuery(selectedImage,filePathColumn,null, null, null); 					
  		        // -1 stands for both a null cursor and a missing DATA column, so the single test
  		        // below also covers an empty cursor.
  		        int actual_image_column_index = actualimagecursor == null ? -1 : actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
  		        if(actual_image_column_index < 0 || !actualimagecursor.moveToFirst())
  		        	showProblemDialog(R.string.exception_retrieving_image);
  		        else
  		        	this.imagePath = actualimagecursor.getString(actual_image_column_index);
  		        
  		        Log.d(TAG, "REAL path is " + this.imagePath);
  	        }
  		    break; 
  		}
  		// This runs for any request code and result, including a cancelled one, whenever some path
  		// is already set.
  		if (imagePath != null)
  			this.setupImage(imagePath);
  	} 
}
