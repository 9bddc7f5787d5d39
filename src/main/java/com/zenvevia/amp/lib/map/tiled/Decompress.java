/*
 * Extracts every entry of a zip archive into a destination folder. It creates the folders the
 * entries need and streams each file through one shared buffer.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.util.Log;

import com.zenvevia.amp.lib.FileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip file, folders included, into a destination folder. */
public class Decompress {
	private static final String TAG = "Decompress";
	private final String zipFile;
	private final String destDir;

	public Decompress(String zipFile, String destDir) {
		this.zipFile = zipFile;
		this.destDir = destDir;
	}

	/** Errors are logged; what was unpacked before an error stays. */
	public void unzip() {
		File dest = new File(destDir);
		dest.mkdirs();
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(zipFile));
			byte[] buffer = new byte[8192];
			// The trailing separator makes the prefix test exact: with destination /data/x, a path
			// /data/xy does not pass as inside it.
			String destPath = dest.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				// An entry whose resolved path leaves the destination stops the whole unzip, which
				// then lands in the catch below.
				if (!(out.getCanonicalPath() + File.separator).startsWith(destPath)) {
					throw new IOException("entry outside destination: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					// read returns -1 at the end of the current entry, which ends this copy loop.
					while ((n = zin.read(buffer)) > 0) {
						os.write(buffer, 0, n);
					}
				} finally {
					os.close();
				}
				zin.closeEntry();
			}
		} catch (IOException e) {
			Log.e(TAG, "unzip of " + zipFile + " failed", e);
		} finally {
			FileService.closeQuietly(zin);
		}
	}
}
