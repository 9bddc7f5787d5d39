/*
 * Reads a raw resource into memory in 4096-byte chunks and decodes it as UTF-8. Any failure is
 * logged and becomes a null result.
 */
package com.zenvevia.amp.lib.res;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ResourceUtils
{
	private static final String TAG = "ResourceUtils";

	private ResourceUtils() {}

	/**
	 * @return the raw resource's text (UTF-8), or null when it cannot be read
	 */
	public static String loadResToString(int rawId, Context ctx)
	{
		InputStream in = null;
		try {
			in = ctx.getResources().openRawResource(rawId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			// Decoding happens once at the end, so a multibyte character split across two chunks
			// is still decoded whole.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "cannot load raw resource " + rawId, e);
			return null;
		} finally {
			try {
				// in is null when opening the resource failed.
				if (in != null)
					in.close();
			} catch (Exception e) {
				Log.d(TAG, "close failed");
			}
		}
	}
}
