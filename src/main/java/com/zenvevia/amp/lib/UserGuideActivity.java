/*
 * Shows HTML in a WebView, taken from the first Item whose extra property maptype equals
 * advancedgps, compared without regard to case. JavaScript and built-in zoom are on, and an "amp"
 * bridge lets the page call playMedia, which opens a URL as audio/mpeg. When a bookmark extra is
 * given, the view jumps to that anchor once, after the first page finishes loading. The sponsor
 * bar is hidden and cancelled for this screen.
 */
package com.zenvevia.amp.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;

public class UserGuideActivity extends AMPActivity
{
	private String TAG = "UserGuideActivity";
	private String bookmark;
	/**
	 * Cleared in onCreate and set on the first jump, so the anchor is applied at most once per
	 * creation.
	 */
	private boolean loadedBookmark;
	
	 @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		MyLog.d(TAG, "Creating UserGuideActivity");
		
		this.setTitle("User Guide");
		setContentView(R.layout.page);
		
		Button sponsorBar = (Button) findViewById(R.id.sponsor_bar3);
		sponsorBar.setVisibility(View.GONE);
		SponsorService.cancelSponsorBar();
		
		loadedBookmark = false;
		
		WebView webview = (WebView) findViewById(R.id.webview);
		String data = getContent();
		MyLog.d(TAG, "data is " + data);
		bookmark = getIntent().getStringExtra("bookmark");
		MyLog.d(TAG, "Bookmark is " + bookmark);
		

		WebSettings settings = webview.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		// The bridge is exposed to page scripts as window.amp, and it only works because
		// JavaScript is enabled above.
		webview.addJavascriptInterface(new JavascriptInterface(), "amp");
		
		// getContent returns "" when no row matches, so an empty body is still loaded; loading is
		// skipped only when the Content column is null.
		if(data != null)
		{
			String htmldata = "<html><body>" + data + "</body></html>";
			MyLog.d(TAG, "html data is " + htmldata);
			webview.loadData(htmldata, "text/html", "UTF-8");
		}
		
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// A site that the guide links to gets no bridge; it changes with the next page.
				if(url.startsWith("http") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// This call runs only on API 11 and later. Returning false lets the WebView
					// load the URL itself.
					view.removeJavascriptInterface("amp");
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				MyLog.d(TAG, "onPageFinished");
				// jump to the requested anchor once, after the first load
				if(bookmark != null && !loadedBookmark)
				{
					MyLog.d(TAG, "Setting loaded to true");
					// The flag is set before loadUrl, so any later onPageFinished call skips the
					// jump.
					loadedBookmark = true;
					
					String bookmarkUrl = "javascript:location.href=\"#" + toJavaScriptString(bookmark) + "\"";
					MyLog.d(TAG, "bookmark url is " + bookmarkUrl);
					
					view.loadUrl(bookmarkUrl);
				}
			}
		});
	}
	
	private static String toJavaScriptString(String value)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
			{
				sb.append(c);
			}
			else
			{
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for(int p = hex.length(); p < 4; p++)
				{
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
	private String getContent()
	{
		String content = "";
		
		DatabaseService mainDB = Factory.getMainDatabase();
		try
		{
			mainDB.lock();
			String query = "SELECT i._id, i.Content " +
							"FROM Item i, ItemExtraProperties iep " +
							"WHERE LOWER(iep.PropertyName) = 'maptype' " +
								"AND LOWER(iep.Value) = 'advancedgps' " +
								"AND iep.ItemId = i._id";
		
			Cursor cursor = mainDB.rawQuery(query);
			// Only the first matching row is read, and column 1 is Content.
			if(cursor.moveToNext())
			{
				content = cursor.getString(1);
				MyLog.d(TAG, "have content:" + content);
			}
		
			cursor.close();
		}
		finally
		{
			// The finally block releases the lock even if the query throws.
			mainDB.unlock();
		}
		
		return content;
	}
	
	final class JavascriptInterface
	{    	    
		/**
		 * Called from page script as amp.playMedia(url). If no app handles audio/mpeg, the error
		 * is only logged.
		 */
		public void playMedia(String mediaAddress)
		{
			MyLog.d(TAG, "Media file clicked. ");

			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(mediaAddress), "audio/mpeg");
			
			try
			{
				startActivity(i);
			}
			catch(ActivityNotFoundException e)
			{
				Log.e(TAG, "Error when starting player activity");
			}
		}
	}
}
