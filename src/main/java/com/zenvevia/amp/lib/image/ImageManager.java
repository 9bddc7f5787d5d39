/*
 * Moves images listed in the Image table into the app's files directory. getUpdatedImageList
 * returns rows not yet marked 'filesDir'. saveImage downloads one URL, stores it under the name
 * getMD5ImagePath derives and records that name on the ImageUrl. updateDbForSavedImages sets each
 * row's Location to 'filesDir' and its Url to the saved name. saveImage must run on an ImageUrl
 * before updateDbForSavedImages, since imageName stays null until then.
 */
package com.zenvevia.amp.lib.image;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.WebViewManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageManager implements ImageService {
	
	private final String TAG = "ImageManager";

	private Context mCtx;
	
	public ImageManager(Context ctx) {
		super();
		this.mCtx = ctx;
	}
	
	/**
	 * Pairs an Image row id with its URL; saveImage fills imageName.
	 */
	public static class ImageUrl {
		private String url;
		private String imageName;
		private int id;
		
		public ImageUrl(int id, String url) {
			super();
			this.id = id;
			this.url = url;
		}
		
		public int getId() {
			return id;
		}
		
		public void setId(int _id) {
			this.id = _id;
		}
		
		public String getUrl() {
			return url;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}
		
		public String getImageName() {
			return imageName;
		}
		
		public void setImageName(String imageName) {
			this.imageName = imageName;
		}
	}
	
	@Override
	public ArrayList<ImageUrl> getUpdatedImageList() {
		ArrayList<ImageUrl> images = new ArrayList<ImageManager.ImageUrl>();
		
		Cursor cursor = null;
		final DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			// Rows whose Location is NULL are excluded too, since != against NULL is not true in
			// SQL.
			cursor = database.rawQuery("SELECT _id, Url FROM Image WHERE Location != 'filesDir'");
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String url = cursor.getString(cursor.getColumnIndex("Url"));
				images.add(new ImageUrl(id, url));
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		
		return images;
	}

	@Override
	public boolean saveImage(ImageUrl image) {
		// Spaces are encoded before both the request and the name derivation, so the saved name
		// comes from the encoded URL.
		String url = image.getUrl().replaceAll(" ", "%20");
		
		HttpAmpService http = new HttpAmpService(url);
		InputStream is = http.get();
		String imageName = WebViewManager.getMD5ImagePath(url);
		image.setImageName(imageName);
		return FileService.save(mCtx, is, imageName);
	}

	@Override
	public void updateDbForSavedImages(List<ImageUrl> images) {
		final DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			for (ImageUrl image : images) {
				ContentValues values = new ContentValues();
				values.put("Location", "filesDir");
				Log.d(TAG, "updating db with image named " + image.getImageName());
				values.put("Url", image.getImageName());
				// Each row is matched by its _id under one lock, released in finally even if an
				// update throws.
				database.update("Image", values, "_id=?", String.valueOf(image.getId()));
			}
		} finally {
			database.unlock();
		}
	}
}
