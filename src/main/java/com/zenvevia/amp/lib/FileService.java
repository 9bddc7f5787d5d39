/*
 * Copies an InputStream into a file, either in the app's private storage through
 * Context.openFileOutput or at a path made by joining a directory string and a file name. It also
 * reads a stream into a UTF-8 string. Every method closes the input stream it is given. The save
 * methods return false on failure instead of throwing.
 */
package com.zenvevia.amp.lib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileService
{
	private final static String TAG = "FileService";

	public static boolean save(Context context, InputStream iStream,
			String toFileWithPath)
	{
		boolean answer = true;

		OutputStream out = null;
		try
		{
			// MODE_PRIVATE overwrites any existing file of that name, and openFileOutput rejects
			// names that contain a path separator; that exception is caught below and gives false.
			out = new BufferedOutputStream(context.openFileOutput(toFileWithPath, Context.MODE_PRIVATE));

			byte[] buf = new byte[1024];
			int len;

			while ((len = iStream.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}

		}
		catch (Exception e)
		{
			answer = false;
			Log.e(TAG, "Save error", e);
		}
		finally
		{
			if (out != null)
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}

			if (iStream != null)
				try
				{
					iStream.close();
				}
				catch (IOException e)
				{
				}

		}

		return answer;
	}

	public static boolean save(String path, InputStream iStream,
			String toFileWithPath)
	{
		boolean answer = true;

		OutputStream out = null;
		try
		{
			// The two strings are joined with no separator, so "/data/files/" + "a.jpg" works but
			// "/data/files" + "a.jpg" does not. Passing false truncates an existing file instead
			// of appending to it.
			FileOutputStream fos = new FileOutputStream(path + toFileWithPath,
					false);
			out = new BufferedOutputStream(fos);

			byte[] buf = new byte[1024];
			int len;

			while ((len = iStream.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}

		}
		catch (Exception e)
		{
			answer = false;
			Log.e(TAG, "Save error", e);
		}
		finally
		{
			if (out != null)
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}

			if (iStream != null)
				try
				{
					iStream.close();
				}
				catch (IOException e)
				{
				}

		}

		return answer;
	}

	public static String getStringForInputStream(InputStream response)
	{
		if (response == null)
		{
			Log.d(TAG, "input stream is null");
			return null;
		}

		StringBuilder sb = new StringBuilder();
		try
		{

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response, "UTF-8"), 8192);
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				// Every line, including the last, is followed by "\n", so CRLF endings become "\n"
				// and the result always ends with a newline unless it is empty.
				sb.append(line).append("\n");
			}
		}
		catch (IOException e)
		{
			// After a read failure, the text read so far is still returned.
			Log.e(TAG, "IOException:", e);
		}
		finally
		{
			// The stream is closed whether or not reading succeeds.
			closeQuietly(response);
		}

		return sb.toString();
	}

	/** Closes a stream, if there is one, ignoring a failure to close it. */
	public static void closeQuietly(Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				// nothing left to do
			}
		}
	}

}
