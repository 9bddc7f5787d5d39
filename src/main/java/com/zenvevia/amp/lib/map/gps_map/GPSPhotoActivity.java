/*
 * Shows the photos attached to one item in a horizontal gallery and lets the user add photos from
 * the camera or from existing images, or delete the selected one. Photo rows live in the user
 * database table GPSPhotos keyed by ItemID. The photoPaths list mirrors those rows in memory, and
 * each add or delete updates both, then gives the gallery a fresh ImageAdapter. Thumbnails are
 * decoded once per path, rotated by their EXIF orientation and held in a soft-reference cache that
 * all adapters of the activity share.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.UserGuideActivity;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.map.gps_map.waypoint.WaypointsService;
import com.zenvevia.amp.lib.map.gps_map.waypoint.WaypointsService.GPSPhoto;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.photoshare.AbstractPhotoActivity;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

public class GPSPhotoActivity extends AbstractPhotoActivity{
	
	/**
	 * Request code handled in onActivityResult as a camera capture; request code 2 is handled
	 * there as a picked existing image.
	 */
	final int TAKE_PHOTO_ACTIVITY = 1;
	private int itemId;
	private List<GPSPhoto> photoPaths;
	private int mapID;
	private Gallery gallery;
	/**
	 * Decoded thumbnails keyed by file path. The cache lives on the activity, so each new
	 * ImageAdapter reuses bitmaps already loaded, and soft references let the system reclaim them
	 * under memory pressure.
	 */
	private WeakHashMap<String, SoftReference<Bitmap>> imageCache;
	private final String TAG = "GPSPhotoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_photo);
		
		// Both extras default to 0 when absent. itemId selects which GPSPhotos rows are loaded and
		// is written into each new row.
		mapID = getIntent().getIntExtra("mapId", 0);
		Log.d(TAG, "Map id is " + mapID);
		
		itemId = this.getIntent().getIntExtra("Id", 0);
				
		// This is the list the adapter reads and the one that add and delete change, so its order
		// must match the gallery order.
		photoPaths = WaypointsService.getPhotosFromDB(itemId);
		
		setupCameraButton();
		setupChooseButton();
		setupDeleteButton();

		gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this, photoPaths));
        
        setupGpsButton();
	}
	
	@Override
	public void setupGpsButton(){
		LinearLayout gpsButtonBar = (LinearLayout) findViewById(R.id.gps_bar);
		gpsButtonBar.setVisibility(View.VISIBLE);
		
		Button gpsButton = (Button) findViewById(R.id.gps_button);
		gpsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(GPSPhotoActivity.this, rootId);
				startActivity(intent);
			}
		});
	}
	
	private void setupCameraButton() {
		ImageButton cameraButton = (ImageButton) findViewById(R.id.take_photo_button);
		cameraButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(GPSPhotoActivity.this.getApplicationContext().getPackageManager()
								 .hasSystemFeature(PackageManager.FEATURE_CAMERA))
						{
							handleTakePhoto();
						}
						else
						{
							AlertService.presentAlert(GPSPhotoActivity.this, getString(R.string.no_camera_title), getString(R.string.no_camera_message));
						}
					}
				}
				);
		
	}
	
	private void setupChooseButton()
	{
		Button chooseButton = (Button)findViewById(R.id.choose_existing_button);
		chooseButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleChoosePhoto();
					}
				}
				);
	}
	
	private void setupDeleteButton()
	{
		Button deleteButton = (Button)findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The count comes from the adapter, so the confirm dialog appears only
						// when the gallery has something to delete.
						int size = gallery.getAdapter().getCount();
						if(size > 0)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(GPSPhotoActivity.this);
		
							builder.setMessage(getString(R.string.delete_photo_message))
							.setPositiveButton(getString(R.string.delete_photo_ok_button), new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int id) {
									deleteSelectedPhoto();
								}
							})
							.setNegativeButton(R.string.delete_photo_dismiss_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
		
							AlertDialog alert = builder.create();
							alert.show();
						}
						else
						{
							AlertService.presentAlert(GPSPhotoActivity.this, "No Photos", "There are no photos to delete");
						}
					}
				}				
		);
	}

	private void deleteSelectedPhoto()
	{
		// The position indexes photoPaths directly, which holds because the adapter shows that
		// list in the same order.
		int position = gallery.getSelectedItemPosition();
		GPSPhoto photo = photoPaths.get(position);
		int deleted =0;
		DatabaseService db = Factory.getUserDatabase();
		// Lock and unlock bracket the delete, with unlock in finally so a failing delete does not
		// leave the database locked.
		try{
			db.lock();
			deleted = db.delete("GPSPhotos", "ID=" + photo.getPhotoID());
		}
		finally{
			db.unlock();
		}
		Log.d(TAG, "Deleted " +deleted + " photo");
		photoPaths.remove(position);
		// A new adapter is built over the shortened list, then the same position is selected; it
		// now holds the photo that followed the deleted one.
		gallery.setAdapter(new ImageAdapter(this, photoPaths));
		ImageAdapter adapter = (ImageAdapter) gallery.getAdapter();
		adapter.notifyDataSetChanged();
		gallery.setSelection(position);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		String photoPath = null;
		Log.d(TAG, "onActivityResult");
		switch(requestCode)
		{
		case TAKE_PHOTO_ACTIVITY:
			Log.d(TAG, "Intent: " + data);
			if (resultCode == RESULT_OK)
			{
				// Camera results are found through findImageToUpload, not through the returned
				// Intent. A null Uri shows an error and leaves photoPath null, so nothing is
				// saved.
				Uri imageToUploadUri = findImageToUpload();  
				if(imageToUploadUri == null)
					showProblemDialog(R.string.exception_retrieving_image);
				else{
				photoPath = imageToUploadUri.getPath();
				Log.d(TAG,"have a new image with path "+photoPath);
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK)
			{  
				// The picked image comes back as a content Uri, and querying its DATA column turns
				// it into a file path. A null cursor maps to index -1, so a missing cursor, a
				// missing column and an empty result all show the error.
				String[] proj = { MediaStore.Images.Media.DATA };

				Cursor actualimagecursor = managedQuery(data.getData(),proj,null,null,null);
				int actual_image_column_index = actualimagecursor == null ? -1 : actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if(actual_image_column_index < 0 || !actualimagecursor.moveToFirst())
					showProblemDialog(R.string.exception_retrieving_image);
				else
					photoPath = actualimagecursor.getString(actual_image_column_index);	
				Log.d(TAG, "REAL path is " + photoPath );
			}
		}  

		// Only a resolved path is stored. The row is inserted first so its generated ID travels
		// with the in-memory GPSPhoto, then the gallery is rebuilt and jumps to the new last item.
		if(photoPath != null)
		{
			int photoId = savePhotoToDB(photoPath);
			photoPaths.add(new GPSPhoto(photoId, photoPath));
			gallery.setAdapter(new ImageAdapter(this, photoPaths));
			gallery.setSelection(photoPaths.size()-1);
		}
	}	
	
	/**
	 * Returns the insert result narrowed to int; deleteSelectedPhoto later uses that value as the
	 * ID in its delete clause.
	 */
	private int savePhotoToDB(String photoPath) {

		ContentValues values = new ContentValues();
		values.put("ItemID", itemId);
		values.put("PhotoPath", photoPath);
		long result = 0;
		DatabaseService db = Factory.getUserDatabase();
		try{
			db.lock();
			result = db.insert("GPSPhotos", values);
		}
		finally{
			db.unlock();
		}
		
		return (int)result;
	}
	
	/**
	 * Supplies one ImageView per photo path for the gallery, decoding through the shared
	 * imageCache.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;
		List<GPSPhoto> imagePaths;

		public ImageAdapter(Context c, List<GPSPhoto> photoPaths) {
			Log.d(TAG,"new imageAdapter");
			// Only the first adapter creates the cache; later adapters keep the bitmaps already
			// loaded.
			if(imageCache == null){
				imageCache = new WeakHashMap<String, SoftReference<Bitmap>>();
			}
			
			
			mContext = c;
			imagePaths = photoPaths;
			// Reads the gallery item background from the HelloGallery styleable; recycle releases
			// the TypedArray after that single read.
			TypedArray attr = obtainStyledAttributes(R.styleable.HelloGallery);
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
		}

		public int getCount() {
			return imagePaths.size();
		}

		/**
		 * Items are identified only by position; code that needs the photo itself reads
		 * photoPaths.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles every bitmap still reachable before emptying the cache, so getImage must decode
		 * again afterwards.
		 */
		public void clearImageCache(){
			Collection<SoftReference<Bitmap>> col = imageCache.values();
			for (SoftReference<Bitmap> softReference : col) {
				Bitmap b = softReference.get();
				if(b !=  null){ b.recycle();}
			}
			imageCache.clear();
			}
		
		/**
		 * Returns the cached bitmap for the path while its soft reference still holds one.
		 * Otherwise it decodes a 160 by 200 thumbnail and caches it.
		 */
		public Bitmap getImage(String imagePath) {

		  SoftReference<Bitmap> bitmapRef = imageCache.get(imagePath);
		  Bitmap bitmap = null;
		  if(bitmapRef != null){ bitmap = bitmapRef.get();}
		  
		  if(bitmap == null) {

			  // EXIF orientation is mapped to degrees for ImageFinder. ROTATE_270 becomes -90, the
			  // same turn as 270. Undefined or other values, or a file that cannot be read, leave
			  // the rotation at 0.
			  int rotate = 0;
			  try {
				   ExifInterface exif = new ExifInterface(imagePath);
				   int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				     ExifInterface.ORIENTATION_UNDEFINED);
				   Log.d(TAG, "orientation is:"+orientation);
				   if(orientation == ExifInterface.ORIENTATION_NORMAL)
				   {
				    rotate = 0;
				   }
				   else if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
				   {
				    rotate = 180;
				   }
				   else if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
				   {
				    rotate = 90;
				   }
				   else if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
				   {
				    rotate = -90;
				   }
				  } catch (IOException e) {
				   e.printStackTrace();
				  }
			  
			  bitmap = ImageFinder.getBitmap(GPSPhotoActivity.this, imagePath, 160, 200, rotate);
		  	  imageCache.put(imagePath, new SoftReference<Bitmap>(bitmap));
		  }

		  return bitmap;
		}
		
		/**
		 * Each call makes a fresh ImageView; convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "About to create drawable d at position " + position + " with path " + imagePaths.get(position));

			ImageView i = new ImageView(mContext);
			try{
			i.setImageBitmap(getImage(imagePaths.get(position).getPhotoPath()));
			Log.d(TAG, "current photo path:"+imagePaths.get(position).getPhotoPath());

			i.setBackgroundResource(mGalleryItemBackground);

			Log.d(TAG,"created bitmap at position " + position);
			Log.d(TAG,"parent height:"+ parent.getHeight()+" width:"+parent.getWidth());
			
			// Converts 300 by 350 density-independent pixels to pixels, adding 0.5 to round. At
			// density 1.5 this gives 450 by 525.
			final float scale = getResources().getDisplayMetrics().density;
			Log.d(TAG,"scale:"+scale);
			int pixelsw = (int) (300*scale + 0.5f);
			int pixelsh = (int) (350*scale + 0.5f);
			
			Log.d(TAG,"Width:"+pixelsw+" height:"+pixelsh);
			
			i.setLayoutParams(new Gallery.LayoutParams(pixelsw, pixelsh));
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			catch(OutOfMemoryError e){
				e.printStackTrace();
			}
			return i;
		}
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// 200 is the item id that onOptionsItemSelected matches.
		int MENU_ITEM_NUMBER = 200;
		menu.add(0, MENU_ITEM_NUMBER, 0, "User Guide").setIcon(android.R.drawable.ic_menu_help);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{					                 
		case 200: 
		{
			// Opens the user guide at the add-photo bookmark and passes mapId along; super is
			// still called afterwards for every item.
			Intent intent = new Intent(this, UserGuideActivity.class);
			intent.putExtra("bookmark", this.getString(R.string.add_photo_bookmark));
			intent.putExtra("mapId", this.mapID);
			this.startActivity(intent);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

}
