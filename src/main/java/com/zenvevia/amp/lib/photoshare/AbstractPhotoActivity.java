/*
 * Supplies the photo plumbing that subclasses call: launching the camera or gallery, picking which
 * image to upload, and asking the media scanner to index a new photo. handleTakePhoto records a
 * file URI in snappedPhotoUri. After the camera returns, findImageToUpload reads that field. If
 * the file is usable, it is returned and UpdateMediaScannerService scans it in the background.
 * Otherwise the newest image in the MediaStore is returned instead. snappedPhotoUri is shared
 * state, so it must not change between the capture and the scan.
 */
package com.zenvevia.amp.lib.photoshare;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

public class AbstractPhotoActivity extends AMPActivity implements PhotoshareConstants{
	
	protected static final String PICTURE_FOLDER = "DCIM/Camera";
	/**
	 * Byte threshold compared with File.length(); a snapped file at or below it is treated as not
	 * usable.
	 */
	private static final int MAX_THUMBNAIL_SIZE = 50000;
	protected static final int REQUEST_TAKE_PHOTO = 1;
	protected static final int REQUEST_CHOOSE_IMAGE = 2;
	
	protected static final int REQUEST_LOGIN = 3;
	protected long photoButtonPressedTime;
	
	protected Uri snappedPhotoUri;
	protected Exception exceptionForDialog;

	protected void handleTakePhoto() {
		photoButtonPressedTime = System.currentTimeMillis();
		Log.d("AMPActivity", "photo pressed " + photoButtonPressedTime);
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// Without mounted storage, no EXTRA_OUTPUT is set and snappedPhotoUri keeps whatever value
		// it held before.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Create common camera dir directory if necessary
			File photoShareDir = new File(Environment.getExternalStorageDirectory(), PICTURE_FOLDER);
			photoShareDir.mkdir();
			
			String fileName = getFileName();
						
			File snappedPhotoFile = new File(photoShareDir, fileName);
			snappedPhotoUri = Uri.fromFile(snappedPhotoFile);
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, snappedPhotoUri);
			Log.d("AMPActivity", "Setting extra "  + snappedPhotoUri);
		}
		
		startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
	}
	
	/**
	 * Builds the prefix resource plus the current millis plus ".jpg"; at millis 12345 the result
	 * is "<prefix>12345.jpg".
	 */
	public String getFileName(){
		return new StringBuffer().append(getString(R.string.camera_image_prefix)).append(System.currentTimeMillis()).append(".jpg").toString();
	}
	
	protected void handleChoosePhoto() {
		Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		startActivityForResult(choosePhotoIntent, REQUEST_CHOOSE_IMAGE);
	}
	
	/**
	 * Check the max thumbnail size, and if the snapped photo exceeds it, compress the bitmap as JPEG at quality 50
	 * 
	 * @param bmp
	 */
	protected Bitmap compressImage(Bitmap bmp){
		OutputStream os = new ByteArrayOutputStream();
		if (snappedPhotoUri != null) {
			File file = new File(snappedPhotoUri.getPath());
			if (file.exists() && file.length() > MAX_THUMBNAIL_SIZE) {					
				bmp.compress(Bitmap.CompressFormat.JPEG, 50, os);					
			}
		}
		return bmp;
	}
	
	/**
	 * Returns null only when snappedPhotoUri is null, because findNewestImage always builds a URI.
	 */
	protected Uri findImageToUpload() {
		Uri photoUri = null;
		if (snappedPhotoUri != null) {
			File snappedPhotoFile = new File(snappedPhotoUri.getPath());
			// For example, a 30000-byte file fails this test, is deleted, and the newest
			// MediaStore image is used instead.
			if (snappedPhotoFile.exists() && snappedPhotoFile.length() > MAX_THUMBNAIL_SIZE) {
				photoUri = snappedPhotoUri;
				new UpdateMediaScannerService().execute();
			} else {
				// Snapped photo is missing or too small, fall back to the newest image
				snappedPhotoFile.delete();
				photoUri = findNewestImage();
			}
		}
		return photoUri;
	}

	/**
	 * Appending LIMIT to the sort order makes each query return at most the single most recently
	 * taken image.
	 */
	private static final String IMAGE_SORTORDER = ImageColumns.DATE_TAKEN + " DESC LIMIT 1";
	private static final String[] IMAGE_COLUMNS = new String[] {ImageColumns._ID};
	private static final String[] IMAGE_COLUMNS_INCL_TAKEN = new String[] {ImageColumns._ID, ImageColumns.DATE_TAKEN};
	
	protected Uri findNewestImage() {
		//Build the cursor and move to the first row (most recent image)
		Uri locationUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		// The -1 start values mean that when the internal store is empty, any external image with
		// a non-negative date wins. When both stores are empty, the returned URI ends in -1.
		int cameraImgId = -1;
		long cameraDate = -1;
		
		Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, IMAGE_COLUMNS_INCL_TAKEN, null, null, IMAGE_SORTORDER);
		try{
			if (cursor.moveToFirst()) {
				cameraDate = cursor.getLong(1);
				Log.d("AMPActivity", "found image with date " + cameraDate + " in " + locationUri);  			
				cameraImgId = cursor.getInt(0);			
				Log.d("AMPActivity", "id: " + cameraImgId);
			}
		} finally{
			cursor.close();
		}
		
		cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_COLUMNS_INCL_TAKEN, null, null, IMAGE_SORTORDER);
		try{
			if (cursor.moveToFirst()) {
				long sdDate = cursor.getLong(1);
				Log.d("AMPActivity", "found image with date " + sdDate + " in " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// If the photo on the SD card was more recent than the one on the phone, use it
				if (sdDate > cameraDate) {
					cameraImgId = cursor.getInt(0);					
					locationUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
			}
		} finally{
			cursor.close();
		}
		
		return ContentUris.withAppendedId(locationUri, cameraImgId);
	}
	
	/**
	 * Use the dialog mechanism to display a pseudo-exception
	 * You need to call this from the UI thread, e.g. in onPostExecute
	 * The message is taken from the given string resource
	 * 
	 * @param resource
	 */
	protected void showProblemDialog(int resource){
		// The message is stored before showDialog(0), so the field already holds it when dialog 0
		// is requested.
		exceptionForDialog = new Exception(getResources().getString(resource));
		showDialog(0);
	}

	/**
	 * Scans the snapped photo so it appears in the MediaStore. The background thread waits until
	 * the connection is up, and onScanCompleted then disconnects.
	 */
	protected class UpdateMediaScannerService extends AsyncTask<String, Void, Void> 
		implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection scanner;

		@Override
		protected Void doInBackground(String... params) {
			scanner = new MediaScannerConnection(AbstractPhotoActivity.this, this);
			scanner.connect();
			synchronized (this) {
				try {
					// Checking isConnected before each wait covers two cases: a connection that
					// completed before the wait began, and a wakeup that was not a real notify.
					while(!scanner.isConnected())
						this.wait();
					// Reads the shared snappedPhotoUri at scan time, not at the time execute() was
					// called.
					File photo = new File(snappedPhotoUri.getPath());
					scanner.scanFile(photo.getAbsolutePath(), null);
				} catch (InterruptedException e) {}
			}

			return null;
		}

		@Override
		public void onMediaScannerConnected() {
			synchronized (this) {
				this.notify();
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			scanner.disconnect();
		}
	}

}
