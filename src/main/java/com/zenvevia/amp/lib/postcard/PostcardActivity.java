/*
 * Runs a camera preview behind a postcard frame image, takes a photo, rotates and scales it to the
 * frame's width, crops it to the frame and draws the frame on top, then lets the user save, email
 * or post the result to Facebook. onCreate reads the email subject, message and frame URL from the
 * main database and loads the frame into webframe. The surface callbacks then open the camera,
 * size and orient the preview and start it. The camera button's picture callback swaps the buttons
 * and hands the JPEG bytes to processPhoto, which stores the composed bitmap in currentPhoto and
 * builds the upload bundle params. Redo, save and email all end in resetPhoto, which restarts the
 * preview and recycles the photo. rotation, set by setOrientation, is the only link between camera
 * setup and photo processing.
 */
package com.zenvevia.amp.lib.postcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper.SampleUploadListener;
import com.zenvevia.amp.lib.sn.facebook.AsyncFacebookRunner;
import com.zenvevia.amp.lib.sn.facebook.Facebook;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.LoginButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class PostcardActivity extends AMPActivity implements SurfaceHolder.Callback, FacebookHelper.UploadFacebookPhotoDelegate
{
    static final String TAG = "PostcardActivity";
    public long mShutterLag;
    public long mAutoFocusTime;
    public long mJpegCallbackFinishTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mShutterToPictureDisplayedTime;
    static SurfaceView cameraView;
    SurfaceHolder previewHolder;
    boolean isPreviewRunning = false;

    ImageButton takePhotoButton;
    Camera mCamera;
    Bitmap webframe;
    
    /**
     * Set in setupFrame from the navigation manager's postcard id each time the activity is
     * created.
     */
    protected static int frameId = 0;

    /**
     * The composed photo-plus-frame bitmap from processPhoto. resetPhoto recycles it without
     * clearing this field, so later code must check isRecycled before using it.
     */
    Bitmap currentPhoto;
    
    //Dialog boxes
    private static final int SHARE_BUTTON = 1;
    private static final int COMMENT_BOX = 2;
    
    //texts
    private static String Subject;
    /**
     * Loaded from the item's "EmailMessage" property and used as the email body.
     */
    private String Message;
    static final int FOTO_MODE = 0;   

    /**
     * Target postcard size in portrait pixels. surfaceChanged swaps the two values when the
     * surface is wider than it is tall.
     */
    private final int FRAME_HEIGHT = 822;
    private final int FRAME_WIDTH = 640;
    
    //Views
    public static Button postButton;
    public static ImageButton redoButton;
    public static ImageButton saveButton;
    public static LoginButton shareButton;
    public static EditText captionView;
    public static RelativeLayout submitLayout;
    
    
    /**
     * Static so the static handleFacebookShare path and the dialog listeners share one helper with
     * the activity instance.
     */
    static FacebookHelper helper;
    /**
     * Set in onCreate and cast back to Activity by the static handleFacebookShare and by the
     * comment dialog's OK button.
     */
    private static Context ctx;
    /**
     * Upload request built in processPhoto (method and JPEG bytes). The comment dialog adds
     * "caption" to it, so it must exist before COMMENT_BOX is shown.
     */
    private static Bundle params;

    protected ProgressDialog dialog;
    
    /**
     * Degrees the captured JPEG is turned by in processPhoto. Written only by setOrientation, so a
     * photo taken before surfaceChanged runs uses 0.
     */
    private int rotation;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	//////processes and sets up current activity
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.postcard); 
    	rootId = this.getIntent().getIntExtra("Id", 0);        
		ctx = this;
		
	    // Each database read is wrapped in lock/unlock with the unlock in finally, so the lock is
	    // released even if a read throws.
	    DatabaseService database = Factory.getMainDatabase();
	    try
        {
    	    database.lock();
    	    //Looks for the postcard subject and message for this postcard
    	    Subject = database.getItemExtraProperty(rootId, "EmailSubject");
    	    Message = database.getItemExtraProperty(rootId, "EmailMessage");
        }
        finally
	    {
	        database.unlock();
	    }
		helper = Factory.getFacebookHelper(this);
		
		Log.d(TAG, "subject is " + Subject + " and Message is " + Message);
		FrameLayout frame = (FrameLayout)findViewById(R.id.outer_framepc);
		
		
		//go full screen
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Layout-in-screen, no-limits and fullscreen flags let the camera surface cover the status
		// bar area. The padding reset below removes any inset on the outer frame.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		if (frame != null)
		{
			frame.setPadding(0, 0, 0, 0);
		}
		
		cameraView=(SurfaceView)findViewById(R.id.camera_surfacepc);
		// setupFrame must run before setupTakePhoto, because setupTakePhoto places webframe in the
		// ImageView.
		setupFrame();
		setupTakePhoto();
		
		previewHolder = cameraView.getHolder();
		previewHolder.addCallback(this);
		// Push-buffer surfaces are what the camera preview draws into on older Android releases.
		// The activity's surface callbacks open and configure the camera.
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	
	
	/**
	 * Builds currentPhoto from the raw JPEG bytes and webframe, then prepares params and starts
	 * the shrink animation. Example with a 640x822 frame, a 2048x1536 landscape capture and
	 * rotation 90: the frame is narrower, so the photo is shrunk with desiredPhotoWidth 640. The
	 * rotated width is 1536, so scaleBy = 640/1536 ≈ 0.417 and the photo becomes about 640x853. It
	 * is cropped to 640x822 and the frame is drawn at 0,0.
	 */
	private void processPhoto(byte[] imageData)
	////This is where the photo is processed, then the photo + the frame combine
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inScaled = false;
	    
		
	    // Releases the previous composed bitmap before decoding a new one. The isRecycled check is
	    // needed because resetPhoto may already have recycled it.
	    if(currentPhoto !=null)
	    {
	    	if(!currentPhoto.isRecycled()){currentPhoto.recycle();}
			currentPhoto = null;
	    }	
		System.gc();
		
	    //decode photo into bitmap	
		Bitmap photo = ImageFinder.getBitmap(imageData);

		
		options.inDensity = photo.getDensity();
		
		Bitmap frame = webframe;
		// Matching the frame's density to the photo's keeps Canvas.drawBitmap from rescaling the
		// frame when it is drawn onto the photo. This changes webframe itself.
		frame.setDensity(photo.getDensity());
		
				
			boolean shouldShrinkPhoto = true;
			int desiredPhotoWidth = 0;
		
			
			Matrix matrix = new Matrix();		
			
			
			
			////scale the non-used photo or frame	to make them equal widths
			if(frame.getWidth()<photo.getWidth())
			{
				shouldShrinkPhoto = false;
				desiredPhotoWidth = frame.getWidth();
			}
			else
			{
				shouldShrinkPhoto = true;
				desiredPhotoWidth = photo.getWidth();
			}

			int actualPhotoWidth=0;
			int actualPhotoHeight=0;
			
			
			Log.d(TAG, "frame dimensions: width:" + frame.getWidth() + " height:" + frame.getHeight());
			
			// landscape photos turned a quarter turn have their height become the width
			if(photo.getWidth()<photo.getHeight())
    		{
    			actualPhotoWidth = photo.getWidth();
    			actualPhotoHeight = photo.getHeight();
        	}
    		else
    		{
    			matrix.postRotate(rotation);
    			actualPhotoWidth = (rotation % 180 != 0) ? photo.getHeight() : photo.getWidth();
    			actualPhotoHeight = (rotation % 180 != 0) ? photo.getWidth() : photo.getHeight();
    		}
			Log.d(TAG, "actualPhotoWidth:" + actualPhotoWidth + " actualPhotoHeight:" + actualPhotoHeight);
			////deal with photos that are smaller than the frame
			if(desiredPhotoWidth>actualPhotoWidth)
			{
				Log.d(TAG, "use photo width");
				desiredPhotoWidth = actualPhotoWidth;
			}
						
						
			Log.d(TAG, "photo height:" + photo.getHeight() + " photo width:" + photo.getWidth());
	    		  
			  
			float scaleBy;
			
			
			// determine the amount of scaling  
			if (shouldShrinkPhoto) 
			{  
				scaleBy = (float) desiredPhotoWidth / (float) (frame.getWidth());  
			}  
			else
			{  
				scaleBy = (float) desiredPhotoWidth / (float) (actualPhotoWidth);  
			}  
			  
			Log.d(TAG, "scaling by factor:" + scaleBy);
			if(shouldShrinkPhoto)
			{     
				Bitmap whole;
				
				Log.d(TAG, "shrink frame");
				// In this branch the matrix holds only the rotation, so the photo keeps its size
				// and only turns, while the frame alone is scaled.
				whole = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true); 
				
				Matrix matrixFrame = new Matrix(); 
				matrixFrame.postScale(scaleBy, scaleBy); 
				Bitmap returnFrame;
				returnFrame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrixFrame, true); 
				
				frame = returnFrame;
				photo = whole;
			}  
			else  
			{  
				Bitmap returnWhole;
				 
				Log.d(TAG, "shrink photo"); 
				// postScale runs after the rotation already in the matrix, so the scale applies to
				// the rotated image whose width is actualPhotoWidth.
				matrix.postScale(scaleBy, scaleBy); 		    	
		    	Log.d(TAG, "frame width:" + frame.getWidth() + " frame height:" + frame.getHeight());
		    
		    	returnWhole = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
		    	
		    	photo = returnWhole;
			}  
			  
			Log.d(TAG, "rotated photo width:" + photo.getWidth() + "," + photo.getHeight()); 
			  
			////combine photo and frame into the same bitmap	   	
			Bitmap copiedBitmap;	    			
				
			int neededHeight = frame.getHeight();
			int neededWidth = frame.getWidth();
			
			// The crop is the smaller of frame and photo in each dimension, so createBitmap never
			// reads outside the photo.
			if(neededHeight>photo.getHeight())
			{
				neededHeight = photo.getHeight();
			}
			if(neededWidth>photo.getWidth())
			{
				neededWidth = photo.getWidth();
			}
			  
			copiedBitmap = Bitmap.createBitmap(photo, 0, 0, neededWidth, neededHeight);
			      
			Bitmap returnCopied;	    			
			
			// A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable
			// bitmap, and the subset from createBitmap may be immutable.
			returnCopied = copiedBitmap.copy(Bitmap.Config.ARGB_8888, true);
			
			copiedBitmap=returnCopied;
			
			Canvas comboImage = new Canvas(copiedBitmap); 
			
			comboImage.drawBitmap(frame, 0,0, null);
			
			currentPhoto = copiedBitmap;			
	    			
	    			params = new Bundle();
	    	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	        // Full-quality JPEG for the Facebook upload, whereas savePhoto writes at
	    	        // quality 50.
	    	        currentPhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	    	        byte[] data = baos.toByteArray();
	    	        params.putString("method", "photos.upload");
	    	        params.putByteArray("picture", data);
	    	        
	    	        setFrameWithPhoto();
	    	    	
	    	    	System.gc();	
}
    
    private void setFrameWithPhoto()
    //Animation that shrinks the frame with the photo inside
    {
    	runPhotoFrameAnimation(R.anim.shrink_image_view);
    }
    
    private void resetFrame()
    //Animation that grows the frame
    {
    	runPhotoFrameAnimation(R.anim.grow_image_view);
    }
    
    /**
     * Always shows webframe first. If there is a current photo, it replaces the frame and the
     * given animation runs; with no photo, the frame shows unanimated.
     */
    private void runPhotoFrameAnimation(int p_nAnimationId)
    //Shows the frame, or the current photo animated if there is one
    {
    	ImageView image = (ImageView)findViewById(R.id.postcard_frame);
        
    	image.setImageBitmap(webframe);
        if(currentPhoto!= null)
        {
        	image.setImageBitmap(currentPhoto);
        	Animation shrinkAnim = AnimationUtils.loadAnimation(this, p_nAnimationId);
        	image.startAnimation(shrinkAnim);
        }
    }
    
    /**
     * Which share button to hide depends on the allowfacebookpostcard setting: "true" in any case
     * selects the Facebook button, and any other value selects the email button. This reads the
     * database on every call.
     */
    private void changeButtonsShowCamera()
    //Shows the camera button and hides the other buttons
    {
    	ImageButton cameraButton = (ImageButton)findViewById(R.id.camera_button);
    	ImageButton redoButton = (ImageButton)findViewById(R.id.redo_button);
    	ImageButton saveButton = (ImageButton)findViewById(R.id.save_button);
    	
    	if(allowFacebookShare().equalsIgnoreCase("true"))
    	{
    		LoginButton shareButton = (LoginButton)findViewById(R.id.facebook_button);
    		shareButton.setVisibility(View.GONE);  
    	}
    	else
    	{
    		ImageButton emailButton = (ImageButton)findViewById(R.id.email_button);
    		emailButton.setVisibility(View.GONE);    		
    	}
    	   	
    	cameraButton.setVisibility(View.VISIBLE);
    	redoButton.setVisibility(View.GONE);
    	saveButton.setVisibility(View.GONE);
    }
    
    private void changeButtonsHideCamera()
    {
    	ImageButton cameraButton = (ImageButton)findViewById(R.id.camera_button);
    	ImageButton redoButton = (ImageButton)findViewById(R.id.redo_button);
    	ImageButton saveButton = (ImageButton)findViewById(R.id.save_button);
    	if(allowFacebookShare().equalsIgnoreCase("true"))
    	{
	    	LoginButton shareButton = (LoginButton)findViewById(R.id.facebook_button);
	    	shareButton.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		ImageButton emailButton = (ImageButton)findViewById(R.id.email_button);
    		emailButton.setVisibility(View.VISIBLE); 
    	}    
    	
    	cameraButton.setVisibility(View.GONE);
    	redoButton.setVisibility(View.VISIBLE);
    	saveButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Called from the picture callback before processPhoto. It shows the background view, stores
     * the views in the static fields, swaps the buttons and attaches the post-photo click
     * handlers.
     */
    private void changeUiForPhoto()
    {
    	findViewById(R.id.background_view).setVisibility(View.VISIBLE);
    	
    	submitLayout = (RelativeLayout)findViewById(R.id.postcard_submit_layout);
    	captionView =  (EditText)findViewById(R.id.postcard_caption);
    	
    	redoButton = (ImageButton)findViewById(R.id.redo_button);
    	saveButton = (ImageButton)findViewById(R.id.save_button);
    	shareButton = (LoginButton)findViewById(R.id.facebook_button);
    	postButton = (Button)findViewById(R.id.postcard_post_button);
    	ImageButton emailButton = (ImageButton)findViewById(R.id.email_button);
    	
    	changeButtonsHideCamera();
    	
    	emailButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {	
            	// Email, share and save do nothing while there is no photo. Redo does not check,
            	// because resetPhoto always needs a bitmap.
            	if (currentPhoto!= null)
            	{
            		emailPhoto(currentPhoto);
            	}
            }
        });
    	
    	shareButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {	
            	if (currentPhoto!= null)
            	{
            		showDialog(SHARE_BUTTON);
            	}
            }
        });
    	
    	saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {	
            	if (currentPhoto!= null)
            	{
            		savePhoto(currentPhoto);
            	}
            }
        });
    	
    	redoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {	
            	resetPhoto(currentPhoto);
            }
        });
    }
    
    /**
     * Returns the raw setting string from the database under lock. Callers compare it with "true".
     */
    public String allowFacebookShare()
    {
	    DatabaseService database = Factory.getMainDatabase();
	    try
        {
    	    database.lock();
    	
    	    String allow = database.getAppDomainSetting("allowfacebookpostcard");
    	    Log.d(TAG, "allowFacebookshare postcard: " + allow);
    	    return allow;
        }
        finally
	    {
	        database.unlock();
	    }
    }

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;      
		// onCreateDialog runs only the first time each id is shown, until removeDialog drops the
		// cached dialog, which is why the share flow removes SHARE_BUTTON before showing
		// COMMENT_BOX.
		switch (id) 
		{
			case SHARE_BUTTON:
        	{
				final String[] options = new String[]{"Email", "Facebook"};
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle("Share with ...");
        		builder.setItems(options, new DialogInterface.OnClickListener() 
        		{
			    	public void onClick(DialogInterface di, int choice) 
			    	{
						// choice is the index into options, so 0 is "Email" and 1 is "Facebook".
						if (choice == 0)
						{
							Log.d(TAG, "share options: email");
							emailPhoto(currentPhoto);
						}
						else if (choice == 1)
						{
							Log.d(TAG, "share options: facebook");
							
							
							PostcardActivity storyActivity = PostcardActivity.this;
							FacebookHelper helper = storyActivity.helper;
						
							FacebookHelper mFacebook = Factory.getFacebookHelper(PostcardActivity.this);

							// When already logged in, the flow goes straight to the comment box.
							// Otherwise the LoginButton is set up with the helper's Facebook
							// object and shown, so the user can log in from it.
							if (mFacebook.loggedIn)
							{									
								//Show comment box
							 	Log.d(TAG, "logged in. upload the photo now...");	
							 	handleFacebookShare();
							}
							else 
							{
								shareButton.initPostcard(PostcardActivity.this, helper.getFacebook());
								shareButton.setImageResource(R.drawable.postcard_share);
								shareButton.setVisibility(View.VISIBLE);
								
								boolean authorized = helper.getFacebook().isSessionValid();
						    	Log.d(TAG, "check session valid?: " + authorized);
						    
							}	
						}
					}
        		});
        		dialog = builder.create();
        		break;
        	} 
			case COMMENT_BOX:
    		{
    			// The text box starts with Subject. Because the dialog is cached after first
    			// creation, this text is set only once per cached instance.
    			final EditText input = new EditText(this);
    	        input.setText(Subject);
            	removeDialog(SHARE_BUTTON);
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle("Postcard Share");
            	builder.setMessage("Share your picture on Facebook!");
            	builder.setView(input);
            	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            	{
            	    public void onClick(DialogInterface dialog, int whichButton)
            	    {
            	    	FlurryManager.snPhotoPosted();
            	    	String tempMessage = input.getEditableText().toString();
            	    	// The caption goes into the shared params bundle that processPhoto filled.
            	    	// The request is sent with a null graph path, so params' "method" entry
            	    	// selects the call.
            	    	params.putString("caption", tempMessage);
		    		
            	    	Facebook fb = helper.getFacebook();
            	    	AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
            	    	mAsyncRunner.request(null, params, "POST", helper.new SampleUploadListener(PostcardActivity.this));
            	    	
            	    	
            	    	// The toast and finish() run as soon as the request is handed to the
            	    	// runner. Completion is reported later through the upload listener.
            	    	Toast.makeText((Activity)ctx, "Photo post successful!", Toast.LENGTH_LONG).show();
            	    	((Activity)ctx).finish();            	    	
            	    }
            	});
            	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            	{
            	    public void onClick(DialogInterface dialog, int whichButton)
            	    {
            	        // Canceled.
            	    }
            	});
            	dialog = builder.create();
            	break;
    	     }
			 default:  
				 dialog = null;
		}
		
		return dialog;
	} 
	
	/**
	 * Static so it can be reached through ctx from outside the instance. It drops the cached share
	 * list and opens the comment box.
	 */
	public static void handleFacebookShare()
	{
		((Activity)ctx).removeDialog(SHARE_BUTTON);
    	((Activity)ctx).showDialog(COMMENT_BOX);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(helper != null)
        {
	        Facebook fb = helper.getFacebook();
	        if(fb != null)
	        {
	        	// Passes the activity result to the Facebook object so a login started by the
	        	// login button can finish its authorization.
	        	fb.authorizeCallback(requestCode, resultCode, data);
	        	Log.d(TAG, "DONE FB AUTH");
	        }
        }
    }
	
	private void emailPhoto(Bitmap mutablePhoto)
	////Email the postcard from the user's device
	{
		// The bitmap is inserted into the MediaStore, and the returned content URI string is
		// attached as the email stream, together with the subject and message loaded in onCreate.
		String pictureStorePath = MediaStore.Images.Media.insertImage(getContentResolver(), mutablePhoto, "Example Expo Postcard", null);
		Uri screenshotUri = Uri.parse(pictureStorePath);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
		emailIntent.setType("image/jpeg");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, Message);
		startActivity(emailIntent);
		// Resets right after starting the send activity, so the camera view is back when the user
		// returns.
		resetPhoto(currentPhoto);
	}
	
	private void savePhoto(Bitmap mutablePhoto)
	{
		 try 
		 {
            // File names use the current time in milliseconds, so repeated saves get distinct
            // names. mkdirs creates DCIM/Camera if it is missing.
            String fileName = "nama_" + new Date().getTime() + ".jpg"; 
            String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" +  fileName;

            
            File file = new File(path);
            file.getParentFile().mkdirs();
            OutputStream fOut = new FileOutputStream(file);

            Log.d(TAG, "writing to file:" + file.getAbsolutePath());

            boolean success;
            // The stream is closed in finally, so a failing compress still releases the file.
            // success is only logged.
            try
            {
                success = mutablePhoto.compress(Bitmap.CompressFormat.JPEG, 50, fOut); 
            }
            finally
            {
                fOut.close();
            }
            
            // The media-scanner broadcast asks the system to scan the saved file so it
            // appears in the gallery.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);

            Log.d(TAG, "successfully wrote image?" + success);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            Toast.makeText(this, "Photo could not be saved", Toast.LENGTH_LONG).show();
        }
		 
		 // Runs whether or not the save failed, so the camera view always comes back.
		 resetPhoto(mutablePhoto);
	}
	
	/**
	 * setupTakePhoto puts webframe back into the ImageView before the bitmap is recycled, so the
	 * view no longer shows the photo when recycle runs. The preview restarts because takePicture
	 * stops it.
	 */
	private void resetPhoto(Bitmap mutablePhoto)
	{
		resetFrame();
		changeButtonsShowCamera();
		setupTakePhoto();
		mCamera.startPreview();
		mutablePhoto.recycle();
		System.gc();
	}
	
	/**
	 * Restores the bare frame, schedules hiding of the background view, and sets the camera button
	 * to take a picture. The same callback is passed for raw and JPEG data.
	 */
	private void setupTakePhoto()
	////Sets up the frame to be ready for pictures
	{
		ImageButton takePhotoButton = (ImageButton)findViewById(R.id.camera_button);
    	ImageView frame = (ImageView)findViewById(R.id.postcard_frame);
    	frame.setImageBitmap(webframe);
    	
    	hideBackgroundAfterDelay();
    	takePhotoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	mCamera.takePicture(null, mPictureCallback,mPictureCallback);
            }
        });
	}


	private void hideBackgroundAfterDelay() {
		Runnable hideBackgroundTask = new Runnable()
	    {
			@Override
			public void run()
			{
				findViewById(R.id.background_view).setVisibility(View.GONE);
			}
	    };
		// The Handler is created on the UI thread, so the background view is hidden on that thread
		// about 400 ms later, after the frame is back in place.
		new Handler().postDelayed(hideBackgroundTask, 400);
	}
    
	/**
	 * Chooses a preview size for the postcard dimensions in the surface's orientation, then
	 * applies size, orientation, JPEG format and quality 50. Example: an 800x480 surface gives
	 * photoWidth 822 and photoHeight 640, and the call receives 640 then 822.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
    	Camera.Parameters params;
    	params = mCamera.getParameters();
    	
    	List<Camera.Size> sizes =  params.getSupportedPreviewSizes();
    
    	int photoWidth;
    	int photoHeight;

    	if (width>height)
    	{
	    	photoWidth = FRAME_HEIGHT;
	    	photoHeight = FRAME_WIDTH;
    	}
    	else
    	{
    		photoWidth = FRAME_WIDTH;
	    	photoHeight = FRAME_HEIGHT;
    	}
	
    	Camera.Size size;
    	size = CameraManager.getOptimalPreviewSize(sizes, photoHeight, photoWidth);
		
		if (size!=null)
		{
			Log.d(TAG, "optimal size: width:" + size.width + " height:" + size.height);
			Log.d(TAG, "size is not null");
			// The preview is stopped before the new parameters are set, since the camera does not
			// accept a new preview size while the preview is running.
			if (isPreviewRunning) {
				mCamera.stopPreview();
				isPreviewRunning = false;
			}
	    	params.setPreviewSize(size.width, size.height);
	    	params = setOrientation(params);
	    	params.setPictureFormat(ImageFormat.JPEG);
	    	params.setJpegQuality(50);
	    	mCamera.setParameters(params);
	    	
	    	
	    	mCamera.startPreview();
	    	isPreviewRunning = true;
		}
	}
	
	/**
	 * Maps the display orientation (0 to 3) to rotation: 0 gives 90, 1 and 2 give 0, and 3 gives
	 * 180. Only 0 and 3 also turn the on-screen preview. The value is written under the "rotation"
	 * parameter key and read again by processPhoto.
	 */
	public Camera.Parameters setOrientation(Camera.Parameters params)
	////set up rotation for portrait and landscape
	{
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       
        if(display.getOrientation() == 0)	//portrait
        {
        	Log.d(TAG, "rotation 0");
        	mCamera.setDisplayOrientation(90);
        	rotation = 90;
        }
    	
    	if(display.getOrientation() == 1)	//landscape
        {
        	Log.d(TAG, "rotation 90");
        	rotation = 0;
        }
        
        if(display.getOrientation() == 2)	//upside down
        {
        	Log.d(TAG, "rotation 180");
        	rotation = 0;
        }
        
        if(display.getOrientation() == 3)	//reverse landscape
        {
        	Log.d(TAG, "rotation 270");
        	mCamera.setDisplayOrientation(180);
        	rotation = 180;
        }
        params.set("rotation", rotation); 
        
        return params;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
		// Releases the camera when the surface goes away so surfaceCreated can open it again.
		// isPreviewRunning is cleared so surfaceChanged does not stop a preview that is not
		// running.
		if(mCamera!= null)
		{

			mCamera.stopPreview();
			isPreviewRunning = false;
			mCamera.release();
			mCamera = null;
		}
			
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) 
	{
		cameraView.setWillNotDraw(false);	
		
		// Opens the camera only if none is held. If attaching the preview surface fails, the
		// camera is released and mCamera is left null.
		if(mCamera == null)
		{
			mCamera = Camera.open();
			
			try 
			{
				mCamera.setPreviewDisplay(previewHolder);
			} 
			catch (IOException e) 
			{
				mCamera.release();
				mCamera = null;
			}
		}
	  
	}

	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
    //this is where the user's photo is taken, then send to the function processPhoto
    {
		@Override
		public void onPictureTaken(byte[] imageData, Camera c) 
		{
			// The raw-data callback often receives null, so only calls that carry bytes change the
			// UI and are processed.
			if (imageData != null) 
		    {
				changeUiForPhoto();
				
				processPhoto(imageData);				
			}				
		}
    };
    
    /**
     * The frame URL comes from the item's "FrameUrl" property. The text after the last "/" is used
     * as the file name, so ".../frames/card.png" gives "card.png", and both are passed to
     * ImageFinder.
     */
    private void setupFrame()
    {
        frameId = Factory.getNavigationManager().getPostcardId();
        DatabaseService database = Factory.getMainDatabase();
        String url;
		try
		{
			database.lock();
			url = database.getItemExtraProperty(rootId, "FrameUrl", null);
		}		
		finally
		{
			database.unlock();
		}
        Log.d(TAG, "Frame URL" + url);
        String[] urlPieces = url.split("/");
        String fileName = urlPieces[urlPieces.length - 1];
        webframe = ImageFinder.getBitmap(this.getApplicationContext(), fileName, url);	
    }

	@Override
	public void finishedPhotoUpload() {
		Log.d(TAG, "finished fb postcard");
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}	
}
