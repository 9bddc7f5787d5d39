package com.zenvevia.amp.lib.color;

import android.graphics.Color;
import android.util.Log;

public class ColorService {

	private static final String TAG = "ColorService";

	/**
	 * Takes an rgba in 'rrr,ggg,bbb' format, and returns an int that represents that color that is compiled into Android
	 * 
	 * @param rgba
	 * @return
	 */
	public static int getColorInt(String rgba) {
		return getColorInt(rgba, null);
	}
	
	/**
	 * This method will convert a string that looks like 'red,green,blue' and return an android color.
	 * You can pass a null alpha and it will assume you want to use an alpha of 1.  Aplha should range
	 * from 0-1.  A zero will make your color completely transparent, and a 1 is completely normal.
	 * 
	 * @param rgba
	 * @param alpha
	 * @return
	 */
	public static int getColorInt(String rgba, String alpha) {
		// Null input, or input with fewer than three comma-separated fields, falls back to opaque
		// black.
		int color = Color.BLACK;

		if (rgba != null) {
			String[] blah = rgba.split(",");

			if (blah.length >= 3) {
				int red = Integer.parseInt(blah[0]);
				int green = Integer.parseInt(blah[1]);
				int blue = Integer.parseInt(blah[2]);
				int alphaInt = 0xFF;

				// A fourth field such as "255,0,0,0.5" overrides the alpha argument.
				if (blah.length >= 4)
					alpha = blah[3];
				
				Log.d(TAG, "Alpha string is " + alpha);
				
				if (alpha != null)
				{
					// Alpha is a fraction scaled to 0..255 and truncated, so "0.5" gives
					// (int)127.5 = 127.
					alphaInt = (int)(0xFF * Float.parseFloat(alpha));
				}
				
				Log.d(TAG, "Returning color for r " + red + " g " + green + " b " + blue + " alpha " + alphaInt);
				color = Color.argb(alphaInt, red, green, blue);
			}
			else
			{
				Log.d(TAG, "Invalid colors");
			}
		}

		return color;
	}
	
	/**
	 * Takes an rgba in 'rrr,ggg,bbb format and returns an int which can be put into android that directly translates to the color sent
	 * 
	 * @param rgba
	 * @return
	 */
	public static int getColorHex(String rgba)
	{
		int color = Color.BLACK;
		
		if (rgba != null)
		{
			String[] blah = rgba.split(",");

			int red = Integer.parseInt(blah[0]);
			int green = Integer.parseInt(blah[1]);
			int blue = Integer.parseInt(blah[2]);

			int c = Color.rgb(red, green, blue);
			// Masking drops the alpha byte and leaves 0xRRGGBB, so "255,0,0" yields 0xFF0000 =
			// 16711680.
			int mask = 0x00FFFFFF;
			String hex = Integer.toHexString(mask & c);
			Log.d(TAG, "hex: " + hex);
			color = Integer.parseInt(hex, 16);
		}
		
		return color;
	}
	
}
