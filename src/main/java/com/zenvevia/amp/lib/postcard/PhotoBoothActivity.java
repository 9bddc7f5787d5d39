/*
 * A photo-booth screen: the camera opens when the preview surface is created, and surfaceChanged
 * sizes and orients it. A tap on the camera button takes a picture, and the JPEG comes back
 * through mPictureCallback. processPhoto rotates landscape shots by the rotation that
 * setOrientation stored, scales the photo or the frame overlay to a common width, crops, and draws
 * the frame on top into currentPhoto. The redo, save and email buttons then act on currentPhoto,
 * and each path ends in resetPhoto, which restores the camera button and restarts the preview.
 * mCamera is opened only in surfaceCreated, so that callback must run before surfaceChanged or any
 * button tap.
 */
package com.zenvevia.amp.lib.postcard;

import android.content.Context;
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
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class PhotoBoothActivity extends AMPActivity implements SurfaceHolder.Callback {
    static final String TAG = "PhotoBoothActivity";
    static final int FOTO_MODE = 0;
    // desired preview frame size
    private final int FRAME_HEIGHT = 822;
    /**
     * Portrait target for the preview size search; surfaceChanged swaps the pair when the surface
     * is wider than tall.
     */
    private final int FRAME_WIDTH = 640;

    SurfaceView cameraView;
    /**
     * Lets surfaceChanged stop a running preview before changing parameters; surfaceDestroyed
     * clears it.
     */
    boolean isPreviewRunning = false;
    SurfaceHolder previewHolder;
    /**
     * Opened in surfaceCreated and released in surfaceDestroyed; it is null until the surface
     * first exists.
     */
    Camera mCamera;
    ImageButton takePhotoButton;
    /**
     * The framed result of the latest capture; processPhoto recycles and replaces it on each new
     * picture.
     */
    Bitmap currentPhoto;

    /**
     * Degrees the captured landscape image is turned in processPhoto: 90 for display ROTATION_0,
     * 180 for ROTATION_270, and 0 for the other two.
     */
    private int rotation;
    public long mAutoFocusTime;
    public long mShutterLag;
    public long mShutterToPictureDisplayedTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mJpegCallbackFinishTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_booth);
        FrameLayout frame = (FrameLayout) findViewById(R.id.outer_frame);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // FLAG_FULLSCREEN is ORed into the attributes object and only takes effect when
        // setAttributes writes it back.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

        if (frame != null) {
            frame.setPadding(0, 0, 0, 0);
        }
        cameraView = (SurfaceView) findViewById(R.id.camera_surface);
        // Binds the camera button before the camera exists; a tap before surfaceCreated has run
        // would find mCamera null.
        setupTakePhoto();
        previewHolder = cameraView.getHolder();
        previewHolder.addCallback(this);
        // Push-buffer surfaces are what camera preview needed on early Android releases; later
        // releases ignore the setting.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    private void processPhoto(final byte[] data)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Stops the frame drawable from being scaled to the screen density, so it decodes at the
        // density of the photo, which is assigned to inDensity below.
        opts.inScaled = false;

        // Frees the previous composite before the new decode to keep peak bitmap memory down.
        if (currentPhoto != null)
        {
            if (!currentPhoto.isRecycled())
            {
                currentPhoto.recycle();
            }
            currentPhoto = null;
        }
        System.gc();
        final Bitmap photo = ImageFinder.getBitmap(data);
        opts.inDensity = photo.getDensity();
        Bitmap frame = BitmapFactory.decodeResource(this.getResources(), R.drawable.photobooth_frame, opts);
        frame.setDensity(photo.getDensity());
        Matrix matrix = new Matrix(); // rotate
        int desiredWidth;
        boolean shrinkFrame;
        
        // Whichever image is wider is brought down to the narrower width, using the photo's
        // unrotated width. For example, a 640-wide frame and a 1280-wide photo keep the frame,
        // with desiredWidth 640. Equal widths choose shrinkFrame with a scale of 1.
        if(frame.getWidth() < photo.getWidth()) {
            shrinkFrame = false;
            desiredWidth = frame.getWidth();
        }
        else {
            shrinkFrame = true;
            desiredWidth = photo.getWidth();
        }

        Log.d(TAG,"frame dimensions: width:" + frame.getWidth() + " height:" + frame.getHeight());
        // portrait
        int actualPhotoWidth;
        int actualPhotoHeight;
        // A landscape photo turned a quarter turn has its height become the width it will have
        // once it is upright.
        if (photo.getWidth() < photo.getHeight()) {
            actualPhotoWidth = photo.getWidth();
            actualPhotoHeight = photo.getHeight();
        }
        else { // landscape
            matrix.postRotate(rotation);
            // A 1280x960 shot with rotation 90 comes out 960 wide and 1280 tall once upright;
            // rotation 0 or 180 keeps the raw sizes.
            actualPhotoWidth = (rotation % 180 != 0) ? photo.getHeight() : photo.getWidth();
            actualPhotoHeight = (rotation % 180 != 0) ? photo.getWidth() : photo.getHeight();
        }
        Log.d(TAG,"actualPhotoWidth:" + actualPhotoWidth + " actualPhotoHeight:" + actualPhotoHeight);
        // Prevents upscaling once rotation has narrowed the photo. A 1280x960 shot turned 90 with
        // a 1000-wide frame starts at desiredWidth 1000, drops to 960, and gets a scale of 1.0.
        if(desiredWidth > actualPhotoWidth) {
            Log.d(TAG,"use photo width");
            desiredWidth = actualPhotoWidth;
        }
        // The scale is computed against whichever image is being shrunk. For example, a 480-wide
        // photo under a 640-wide frame gives 480/640 = 0.75 applied to the frame.
        float scale;
        Bitmap rotatedPhoto; 

        Log.d(TAG,"photo height:"+ photo.getHeight() + " photo width:" + photo.getWidth());
        // use width to scale
        if(shrinkFrame) 
            scale = ((float)desiredWidth) / frame.getWidth() ;
        else
            scale = ((float)desiredWidth) / actualPhotoWidth ;

        Log.d(TAG,"scaling by factor:" +  scale);
        // either shrink the frame or shrink the photo
        if(shrinkFrame) {
            Log.d(TAG,"shrink frame");
            // rotate photo
            rotatedPhoto = Bitmap.createBitmap(photo, 0,0, photo.getWidth(), photo.getHeight(), matrix, true);
            // now scale frame to desiredWidth
            Matrix matrixFrame = new Matrix();
            matrixFrame.postScale(scale, scale);
            Bitmap newFrame = Bitmap.createBitmap(frame, 0,0,frame.getWidth(),frame.getHeight(),matrixFrame,true);

            // createBitmap can hand back the source itself when the matrix is identity (scale 1),
            // so the old frame is recycled only when a new one was made.
            if (newFrame != frame) {
			    frame.recycle();
            }
            frame = newFrame;
        }
        else {
            Log.d(TAG,"shrink photo");
            // The scale is posted after the rotation, so a single createBitmap call rotates and
            // then scales the photo.
            matrix.postScale(scale,scale);
            Log.d(TAG,"frame width:" + frame.getWidth() + " frame height:" + frame.getHeight());
            // rotate and scale photo
            rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        }

        	Log.d(TAG,"rotated photo width:" + rotatedPhoto.getWidth() + "," +rotatedPhoto.getHeight());
	        // crop to match frame bounds
            int height = frame.getHeight();
            int width = frame.getWidth();
            // The crop is the overlap of the frame and the photo, anchored at the top-left. Any
            // part of the photo below or right of the frame is cut off.
            if(height > rotatedPhoto.getHeight())
                height = rotatedPhoto.getHeight();
            if(width > rotatedPhoto.getWidth())
                width = rotatedPhoto.getWidth();
        	// A subset covering the whole source may also be the source itself, hence the identity
        	// checks before each recycle.
        	Bitmap croppedBitmap = Bitmap.createBitmap(rotatedPhoto, 0, 0, width, height);        
        	if (photo != croppedBitmap) photo.recycle(); //recycle the photo. 
        	if (rotatedPhoto != croppedBitmap) rotatedPhoto.recycle();

            // Canvas drawing needs a mutable bitmap, so the crop is copied to ARGB_8888 and the
            // immutable crop is freed.
            Bitmap mutableBitmap = croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            croppedBitmap.recycle();
            Canvas comboImage = new Canvas(mutableBitmap);
            // The frame overlay is drawn over the photo at the origin; any part of the frame
            // beyond the photo's bounds is clipped by the canvas.
            comboImage.drawBitmap(frame, 0, 0, null);
            currentPhoto = mutableBitmap;
            frame.recycle();
            setFrameWithPhoto();
            System.gc();
    }
    
    private void setFrameWithPhoto() {
        runPhotoFrameAnimation(R.anim.shrink_image_view);
    }
    
    private void resetFrame() {
        runPhotoFrameAnimation(R.anim.grow_image_view);
    }
    
    /**
     * Shows currentPhoto in the photo_frame view and plays the given animation; it does nothing
     * when no photo exists.
     */
    private void runPhotoFrameAnimation(int id) {
        ImageView frame = (ImageView) findViewById(R.id.photo_frame);
        if (currentPhoto != null) {
            frame.setImageBitmap(currentPhoto);
            Animation shrinkAnim = AnimationUtils.loadAnimation(this, id); 
            frame.startAnimation(shrinkAnim);
        }
    }
    
    /**
     * Switches to capture mode; changeButtonsHideCamera below is its exact inverse, for review
     * mode.
     */
    private void changeButtonsShowCamera() {
        ImageButton cameraButton = (ImageButton) findViewById(R.id.camera_button);
        ImageButton redoButton = (ImageButton) findViewById(R.id.redo_button);
        ImageButton saveButton = (ImageButton) findViewById(R.id.save_button);
        ImageButton emailButton = (ImageButton) findViewById(R.id.email_button);
        cameraButton.setVisibility(View.VISIBLE);
        redoButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        emailButton.setVisibility(View.GONE);
    }
    
    private void changeButtonsHideCamera() {
        ImageButton cameraButton = (ImageButton) findViewById(R.id.camera_button);
        ImageButton redoButton = (ImageButton) findViewById(R.id.redo_button);
        ImageButton saveButton = (ImageButton) findViewById(R.id.save_button);
        ImageButton emailButton = (ImageButton) findViewById(R.id.email_button);
        cameraButton.setVisibility(View.GONE);
        redoButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        emailButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Called from the picture callback before processing starts. The listeners read currentPhoto
     * when clicked, not when bound, so they act on the composite that processPhoto stores
     * afterwards.
     */
    private void changeUiForPhoto() {
        ImageButton redoButton = (ImageButton) findViewById(R.id.redo_button);
        ImageButton saveButton = (ImageButton) findViewById(R.id.save_button);
        ImageButton emailButton = (ImageButton) findViewById(R.id.email_button);
        View background = findViewById(R.id.background_view);
        background.setVisibility(View.VISIBLE);
        changeButtonsHideCamera();
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentPhoto != null) {
                    emailPhoto(currentPhoto);
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentPhoto != null) {
                    savePhoto(currentPhoto);
                }
            }
        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetPhoto(currentPhoto);
            }
        });
    }
    
    /**
     * Inserts the bitmap into the media store to get a content URI string, which the send intent
     * attaches as a JPEG stream.
     */
    private void emailPhoto(Bitmap mutableBitmap) {
        String existingImageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), mutableBitmap, "NationalMall", null);
        Intent in = new Intent(Intent.ACTION_SEND);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setType("image/jpeg");
        in.putExtra(Intent.EXTRA_STREAM, Uri.parse(existingImageUrl));
        in.putExtra(Intent.EXTRA_SUBJECT, "Greetings from the National Mall!");
        in.putExtra(Intent.EXTRA_TEXT, "Photo taken by NPS for Android.");
        startActivity(in);
        // The reset runs as soon as startActivity returns, not after the send completes.
        resetPhoto(currentPhoto);
    }
    
    private void savePhoto(Bitmap mutableBitmap) {
        OutputStream fOutputStream;
        try {
        Date today = new Date();
        // The name uses the current epoch milliseconds, so captures in different milliseconds get
        // distinct files.
        String fileName = "nama_" + today.getTime() + ".jpg";
        String filePath = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + fileName;
        File file = new File(filePath);
        // Creates the DCIM/Camera folders if absent; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        fOutputStream = new FileOutputStream(file);
        Log.d(TAG, "writing to file:" + file.getAbsolutePath());
        // Quality 50; a false result from compress is only logged.
        boolean success = mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 50,
                fOutputStream);
        fOutputStream.close();
        // Asks the system to scan the new file so it shows up in galleries.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)));
        Log.d(TAG, "successfully wrote image?" + success);
        } catch(IOException e) {
            e.printStackTrace();
        }
        // The reset runs whether or not the write succeeded.
        resetPhoto(mutableBitmap);
    }
    
    /**
     * setupTakePhoto puts the frame drawable back into the ImageView before the bitmap is
     * recycled, so the view never draws a recycled bitmap. The preview must be restarted because
     * taking a picture stops it.
     */
    private void resetPhoto(Bitmap mutableBitmap) {
        resetFrame();
        changeButtonsShowCamera();
        setupTakePhoto();
        mCamera.startPreview();
        mutableBitmap.recycle();
        System.gc();
    }
    
    /**
     * Restores the frame overlay image, schedules the background view to hide, and binds the
     * camera button to capture.
     */
    private void setupTakePhoto() {
        ImageButton takePhotoButton = (ImageButton) findViewById(R.id.camera_button);
        ImageView frame = (ImageView) findViewById(R.id.photo_frame);
        frame.setImageResource(R.drawable.photobooth_frame);
        hideBackgroundAfterDelay();
        takePhotoButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                // The same callback serves as the raw and the JPEG callback. Raw data arrives null
                // when no raw buffer is supplied, and onPictureTaken skips null data.
                mCamera.takePicture(null,mPictureCallback,mPictureCallback);
            }
                       
           });
    }
    
    private void hideBackgroundAfterDelay() {
        Runnable r = new Runnable() {
            public void run() {
                final View background = findViewById(R.id.background_view);
                background.setVisibility(View.GONE);
            }
        };
        Handler handler = new Handler();
        // The handler is created on the UI thread, so the background view is hidden there 400 ms
        // later.
        handler.postDelayed(r, 400L);
    }
             Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

            public void onPictureTaken(byte[] imageData, Camera c) {
                if (imageData != null) {
                    changeUiForPhoto();
                    processPhoto(imageData);
                }
            }
        };

         /**
          * The requested size follows the surface shape; for example, w=1280 and h=720 ask for 822
          * wide by 640 high. If CameraManager finds no supported size, the parameters are left
          * unchanged and the preview is not started.
          */
         public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Camera.Parameters  parameters = mCamera.getParameters();
           	List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

            int height;
            int width;
            if(w > h) {
                height = FRAME_WIDTH;
                width = FRAME_HEIGHT;
            }
            else {
                height = FRAME_HEIGHT;
                width = FRAME_WIDTH;
            }
           	Camera.Size optimalSize = CameraManager.getOptimalPreviewSize(sizes, height, width);
            if (optimalSize != null) {
                Log.d(TAG,"optimal size: width:" + optimalSize.width + " height:" + optimalSize.height);
                Log.d(TAG,"size is not null");
                if (isPreviewRunning) {
                    mCamera.stopPreview();
                    isPreviewRunning = false;
                }
                parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                parameters = setOrientation(parameters);
                parameters.setPictureFormat(ImageFormat.JPEG);
                // The picture is captured at the same dimensions chosen for the preview.
                parameters.setPictureSize(optimalSize.width, optimalSize.height);
                parameters.setJpegQuality(50);
                mCamera.setParameters(parameters);
                mCamera.startPreview();
                isPreviewRunning = true;   
            }
        }
        
        /**
         * For display rotations 90 and 180 the preview display orientation is not touched, so any
         * earlier setting remains.
         */
        public Camera.Parameters setOrientation(final Camera.Parameters parameters){
              Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
              if (display.getOrientation() == Surface.ROTATION_0) {
                  Log.d(TAG,"rotation 0");
                  mCamera.setDisplayOrientation(90);
                  rotation = 90;
              }

              if (display.getOrientation() == Surface.ROTATION_90) {
                  Log.d(TAG,"rotation 90");
                  rotation = 0;
              }

              if (display.getOrientation() == Surface.ROTATION_180) {
                  Log.d(TAG,"rotation 180");
                  rotation = 0;
              }

              if (display.getOrientation() == Surface.ROTATION_270) {
                  Log.d(TAG,"rotation 270");
                  mCamera.setDisplayOrientation(180);
                  rotation = 180;
              }

              // Sets the camera's "rotation" parameter key, which the camera applies to captured
              // JPEGs.
              parameters.set("rotation", rotation);
              return parameters;
        }

        /**
         * Camera.open() with no argument opens the first back-facing camera. The preview itself
         * starts only in surfaceChanged.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            cameraView.setWillNotDraw(false);
            mCamera = Camera.open();
            try {
                mCamera.setPreviewDisplay(previewHolder);
            } catch (IOException exception) {
            }
        }

        /**
         * The camera is released here, and mCamera still refers to the released object until
         * surfaceCreated opens another.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            mCamera.stopPreview();
            isPreviewRunning = false;
            mCamera.release();
        }
        
    }
