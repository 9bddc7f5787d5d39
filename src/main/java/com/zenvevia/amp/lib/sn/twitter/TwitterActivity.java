package com.zenvevia.amp.lib.sn.twitter;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenvevia.amp.lib.AMPListActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * List screen for one user's timeline. An optional header image comes from the page's
 * "twitterpicture" extra property, and the tweets are fetched off the UI thread by
 * DownloadTwitterTask.
 */
public class TwitterActivity extends AMPListActivity
{    
	@Override
	public boolean onSearchRequested()
	{
	    // Search is not offered on this screen. The alert explains why, and returning false tells
	    // the system no search was started.
	    AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
        return false;
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with onEndSession in onStop, so every session started here is closed.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }
 
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
	private static String TAG = "TwitterActivity";
	private String name;
	private ListView lv;
	private int pageId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		String activityName = getIntent().getStringExtra("Name");
		setTitle(activityName);
		Log.d(TAG, "twitter name is "+activityName);
		
		//this is the twitter name to look-up
		name = getIntent().getStringExtra("Content");
		// Defaults to 0 when the intent carries no "Id". The value keys the extra-property lookup
		// below.
		pageId = getIntent().getIntExtra("Id", 0);
		setContentView(R.layout.twitter);
		
		lv = getListView();
        lv.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
        // A transparent cache color hint keeps the drawable background visible while the list
        // scrolls.
        lv.setCacheColorHint(0);

		//show a twitter picture if one was set
		DatabaseService svc = Factory.getMainDatabase();
		String twitterImageUrl;
		try
		{
			// The unlock sits in finally, so the database lock is released even if the lookup
			// throws.
			svc.lock();
			
			twitterImageUrl = svc.getItemExtraProperty(pageId, "twitterpicture");
		}
		finally
		{
			svc.unlock();
		}
			
		if (twitterImageUrl != null)
		{
			//get the image name from the url
			String[] parts = twitterImageUrl.split("/");
			// The last path segment is used as the image name, so ".../img/logo.png" gives
			// "logo.png". Because split drops trailing empty strings, a URL ending in "/" yields
			// the segment before it.
			String twitterImageName = parts[parts.length - 1];
			
			ImageView image = new ImageView(this);
			Log.d(TAG, "looking for twitter image:"+twitterImageName+" at "+twitterImageUrl);
			Drawable imageDrawable = ImageFinder.getDrawable(twitterImageName, twitterImageUrl);
			
			//make sure the image exists, if so load the widget
			if (imageDrawable != null)
			{
				image.setImageDrawable(imageDrawable);

		        int width = imageDrawable.getIntrinsicWidth();
		        int height = imageDrawable.getIntrinsicHeight();
		        
		        //calculate the correct height and width for the screen
		        int screenWidth = getResources().getDisplayMetrics().widthPixels;
		        // Scales to the full screen width while keeping the aspect ratio. For example, a
		        // 320x160 image on a 720-pixel-wide screen gives a ratio of 2.25, so it is shown
		        // at 720x360.
		        float scaleRatio = screenWidth / (float) width;

		        // Adding 0.5 before the int cast rounds to the nearest pixel instead of
		        // truncating.
		        int scaledWidth = (int) ((width * scaleRatio) + 0.5f);
		        int scaledHeight = (int) ((height * scaleRatio) + 0.5f);
		        
				// AbsListView.LayoutParams is used because the image is added as a list header.
				image.setLayoutParams(new AbsListView.LayoutParams(scaledWidth, scaledHeight));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				//set this image as the header
				lv.addHeaderView(image);
			}
		}
		else
		{
			Log.d(TAG, "twitter image url is null");
		}
		
		// check to see if we can view this feed
		boolean allowedWork = Factory.getConnectionMode().isOperationAllowedAndShowAlert(this, "Viewing a twitter feed");

		if (!allowedWork)
		{
			// place blank tweets
			if (savedInstanceState == null)
			{
				// Runs only on first creation. When the activity is recreated from saved state, no
				// adapter is set here.
				ArrayList<HashMap<String, String>> tweets = new ArrayList<HashMap<String,String>>();
				SimpleAdapter adapter = new SimpleAdapter(this, tweets, R.layout.cell_twitter, new String[] { "Name" }, new int[] { R.id.name });
				setListAdapter(adapter);
			}
		}
		else
		{
			//download the twitter feed
			AsyncTask<String, Void, List<String>> downloader = new DownloadTwitterTask();
	        // The download runs in the background, and onPostExecute hands the result to
	        // showTweets on the UI thread.
	        downloader.execute(name);
		}
	}
	
	/***************************************************************************
	 *  DOWNLOAD
	 *  
	 *  responsible for retrieving the tweets and displaying them on the screen.
	 ***************************************************************************/
	private class DownloadTwitterTask extends AsyncTask<String, Void, List<String>>
	{
		@Override
		protected List<String> doInBackground(String... name)
		{
			// Stays null when the stream is null or any step throws. showTweets treats null the
			// same as an empty list and shows the feed error message.
			List<String> answer = null;
			
			try
			{
				StringBuilder url = new StringBuilder();
				url.append("http://twitter.com/statuses/user_timeline/");
				url.append(name[0]);
				url.append(".rss");
				
				Log.d(TAG, "twitter url:"+url);
				
				//open a connection and download the tweets.
				InputStream twitter = new HttpAmpService(url.toString()).get();
				
				if (twitter == null)
				{
					Log.d(TAG, "twitter input stream is null??");
				}
				else
				{
					Log.d(TAG, "twitter feed input stream is open. begin download and parse...");
					
					try
					{
						answer = parseTwitterXml(twitter);
					}
					finally
					{
						twitter.close();
					}
				}
			}
			catch(Exception ex)
			{
				// Everything is caught here, including parser configuration errors from
				// setFeature, so the task always completes and the screen falls back to the error
				// message.
				Log.e(TAG, "unable to download and parse twitter input stream. unable to continue.", ex);
			}
			
			return answer;
		}
		
		private List<String> parseTwitterXml(InputStream twitter) throws Exception
    	{
    		//Get a SAX Parser factory
			SAXParserFactory spfactory = SAXParserFactory.newInstance();
			spfactory.setNamespaceAware(true);
			
			//do not resolve external entities from the downloaded feed
			spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			//Get a new instance of the SAX Parser
			SAXParser sp = spfactory.newSAXParser();
			
			//create our content handler for the parser
			RssHandler handler = new RssHandler();
			
			//the input stream is parsed as an RSS feed to capture the tweets
			sp.parse(twitter, handler);
			
			List<String> answer = handler.getTweets();
			
			StringBuilder log = new StringBuilder();
			log.append("tweets downloaded and parsed:");
			for(String a : answer)
			{
				log.append("\n");
				log.append("    #tweet#:");
				log.append(a);
			}
			
			Log.d(TAG, log.toString());
			
			return answer;
    	}
		
		/**
		 * Collects each item's title text in document order. Titles outside an item, such as the
		 * channel title, are skipped: currentTweet is null until the first item starts, and inItem
		 * is false between items.
		 */
		public class RssHandler extends DefaultHandler
		{
			private List<String> tweets;
			private StringBuilder builder;
			private String currentTweet;
			
			private boolean inItem = false;
			
			public List<String> getTweets()
			{
				return tweets;
			}
			
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				super.characters(ch, start, length);
				// SAX may split one text node across several calls, so text is appended here. The
				// builder is reset only when a title starts, which discards any text gathered
				// outside titles.
				builder.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String name) throws SAXException {
				super.endElement(uri, localName, name);
				
				//only act once an item has been started
				if (currentTweet != null)
				{
					if (localName.equalsIgnoreCase("TITLE"))
					{
						//in rss the "title" of each item is the actual tweet
						if (inItem == true)
						{
							currentTweet = builder.toString();
						}
					}
					else if (localName.equalsIgnoreCase("ITEM"))
					{
						inItem = false;
						
						// One entry is added per closing item. An item without a title adds "",
						// because startElement resets currentTweet at each item start.
						tweets.add(currentTweet);
					}
				}
			}

			@Override
			public void startDocument() throws SAXException {
				super.startDocument();
				
				// Created afresh at the start of each parse, so the list holds only this
				// document's tweets.
				tweets = new ArrayList<String>();
				builder = new StringBuilder();
			}

			@Override
			public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
				super.startElement(uri, localName, name, attributes);

				if (localName.equalsIgnoreCase("ITEM"))
				{
					inItem = true;
					currentTweet = "";
				}
				else if (localName.equalsIgnoreCase("TITLE"))
				{
					//at a title, construct a string builder to build a tweet
					builder = new StringBuilder();
				}
			}
		}

		@Override
		protected void onPostExecute(List<String> answer)
		{
			//show them on the page
			showTweets(answer);
		}
	}

	/***************************************************************************
	 *  SHOW TWEETS
	 *  
	 *  will show a list of tweets on the screen
	 ***************************************************************************/
	private void showTweets(List<String> tweets)
	{
		//we will use a simple adapter to fill the list
		List<Map<String,String>> listMap = new ArrayList<Map<String,String>>();

		//get the tweets and see if anything came back
		if (tweets != null && tweets.size() > 0)
		{
			for(int i = 0; i < tweets.size(); i++)
			{
				//for each tweet we want to display, construct a new HashMap.
				HashMap<String, String> itemMap = new HashMap<String, String>();
				itemMap.put("tweet", tweets.get(i));
				listMap.add(itemMap);
			}
		}
		else
		{
			HashMap<String,String> itemMap = new HashMap<String, String>();
			// The screen name is the format argument, so the message names the feed that failed.
			itemMap.put("tweet", String.format(getString(R.string.twitter_feed_error), name));
			listMap.add(itemMap);
		}
		
		//create a simple adapter to hold the tweets and get them on screen
		SimpleAdapter adapter = new SimpleAdapter(this, listMap, R.layout.cell_twitter, new String[] { "tweet" }, new int[] { R.id.name });
		setListAdapter(adapter);
	}
}
