package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * Image rows. A row the server sends is not yet downloaded, so its Location is never NULL
 * (ImageManager lists rows with Location != 'filesDir').
 */
public class ImageResponseTO extends AbstractResponseTO<ImageResponseTO.ImageTO>
{
	public static class ImageTO extends AbstractObjectTO
	{
		private String url;
		private String location;

		@Override
		public void canonicalize()
		{
			if (location == null)
				location = "";
		}

		protected void putColumns(ContentValues cv)
		{
			cv.put("[Url]", url);
			cv.put("[Location]", location);
		}
	}
}
