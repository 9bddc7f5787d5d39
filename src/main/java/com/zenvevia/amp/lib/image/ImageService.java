package com.zenvevia.amp.lib.image;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the synced Image rows to local files.
 */
public interface ImageService
{
	/** Image rows not yet stored locally. */
	ArrayList<ImageManager.ImageUrl> getUpdatedImageList();

	/** Downloads one image into the files dir; false on failure. */
	boolean saveImage(ImageManager.ImageUrl image);

	/** Marks the saved images as local in the Image table. */
	void updateDbForSavedImages(List<ImageManager.ImageUrl> images);
}
