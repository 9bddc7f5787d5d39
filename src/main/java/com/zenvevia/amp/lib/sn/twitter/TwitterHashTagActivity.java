package com.zenvevia.amp.lib.sn.twitter;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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
import java.net.URLEncoder;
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
 * List screen for tweets matching a hashtag, read from an Atom search feed. It uses the same
 * optional header image and the same background download as the timeline screen.
 */
public class TwitterHashTagActivity extends AMPListActivity
{    
	@Override
	public boolean onSearchRequested()
	{
	    // Search is not offered here. Returning false tells the system no search was started.
	    AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
        return false;
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with onEndSession in onStop, so each analytics session is closed.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }
 
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
	private static String TAG = "TwitterHashTagActivity";
    TextView twitData;
	private String name;
	private String nameEncode;
	private String nopound;
	private ListView lv;
	private int pageId;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		String activityName = getIntent().getStringExtra("Name");
		setTitle(activityName);
		Log.d(TAG, "twitter name is "+activityName);
		
		//this is the hashtag to look-up
		name = getIntent().getStringExtra("Content");
		nameEncode = getIntent().getStringExtra("Content");
		// Every '#' is removed, and one is added back as "%23" in the query. For example,
		// "#android" becomes "android", giving q=%23android. The name field keeps the original
		// text for the error message.
		nopound = nameEncode.replace("#", "");
		Log.d(TAG, "nameEncode is "+nopound);
		// Defaults to 0 when the intent has no "Id". It keys the header-image lookup below.
		pageId = getIntent().getIntExtra("Id", 0);
		
		setContentView(R.layout.twitter);
		
		lv = getListView();
        lv.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
        lv.setCacheColorHint(0);

		//show a twitter picture if one was set
		DatabaseService svc = Factory.getMainDatabase();
		String twitterImageUrl;
		try
		{
			// The unlock is in finally, so the lock is released even if the lookup throws.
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
			// The last path segment names the image. Trailing empty segments are dropped by split,
			// so a URL ending in "/" yields the segment before it.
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
		        // Fits the screen width and keeps the aspect ratio. For example, 480x240 on a
		        // 1080-pixel screen gives a ratio of 2.25, so 1080x540.
		        float scaleRatio = screenWidth / (float) width;

		        // Adding 0.5 before the cast rounds to the nearest pixel.
		        int scaledWidth = (int) ((width * scaleRatio) + 0.5f);
		        int scaledHeight = (int) ((height * scaleRatio) + 0.5f);
		        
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
				// Set only on first creation. A recreated activity gets no adapter here.
				ArrayList<HashMap<String, String>> tweets = new ArrayList<HashMap<String,String>>();
				SimpleAdapter adapter = new SimpleAdapter(this, tweets, R.layout.cell_twitter, new String[] { "Name" }, new int[] { R.id.name });
				setListAdapter(adapter);	
			}
		}
		else
		{
			//download the twitter feed
			AsyncTask<String, Void, List<String>> downloader = new DownloadTwitterTask();
	        // The query is built from the nopound field, and this argument is not read by
	        // doInBackground.
	        downloader.execute(name);
		}
	}
	
	/***************************************************************************
	 *  DOWNLOAD
	 *  
	 *  will retrieve the tweets and display them on the screen
	 ***************************************************************************/
	private class DownloadTwitterTask extends AsyncTask<String, Void, List<String>>
	{
		@Override
		protected List<String> doInBackground(String... name)
		{
			// Null on a missing stream or any exception. showTweets then shows the error message,
			// just as for an empty result.
			List<String> answer = null;
			
			try
			{
				//look-up the tweets via the twitter feed
				StringBuilder url = new StringBuilder();
				url.append("http://search.twitter.com/search.atom?q=%23");
				url.append(URLEncoder.encode(nopound, "UTF-8"));
				
				Log.d(TAG, "twitter url:"+url);
				
				//open a connection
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
						answer = examineXMLFile(twitter);
					}
					finally
					{
						twitter.close();
					}
				}
			}
			catch(Exception ex)
			{
				// Catching Exception also covers parser setup failures, so the screen still gets a
				// result.
				Log.e(TAG, "unable to download and parse twitter input stream. unable to continue.", ex);
			}
			
			return answer;
		}
		
		private List<String> examineXMLFile(InputStream twitter) throws Exception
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
			XMLHandler handler = new XMLHandler();
			
			//the input stream is parsed as an Atom feed to capture the tweets
			sp.parse(twitter, handler);
			
			List<String> answer = handler.getTweets();
			
			StringBuilder log = new StringBuilder();
			log.append("tweets downloaded and parsed:");
			for(String a : answer)
			{
				log.append("\n");
				log.append("   #twit#");
				log.append(a);
			}
			
			Log.d(TAG, log.toString());
			
			return answer;
    	}
		
		/**
		 * Collects the title of each Atom entry in order. The feed's own title is skipped because
		 * currentTweet stays null until the first entry starts.
		 */
		public class XMLHandler extends DefaultHandler
		{
			private List<String> tweets;
			private StringBuilder Sbuilder;
			private String currentTweet;
			
			private boolean inItem = false;
			
			public List<String> getTweets()
			{
				return tweets;
			}
			
			@Override
			public void startDocument() throws SAXException {
				super.startDocument();
				
				tweets = new ArrayList<String>();
				Sbuilder = new StringBuilder();
			}

			//An XML start tag has been parsed
			@Override
			public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
				super.startElement(uri, localName, name, attributes);

				if (localName.equalsIgnoreCase("ENTRY"))
				{
					inItem = true;
					// Resetting to "" means an entry without a title is added as an empty string,
					// not as the previous entry's text.
					currentTweet = "";
				}
				else if (localName.equalsIgnoreCase("TITLE"))
				{
					//at a title, construct a string builder to build a tweet
					Sbuilder = new StringBuilder();
				}
			}
			
			//An XML end tag has been parsed
			@Override
			public void endElement(String uri, String localName, String name) throws SAXException {
				super.endElement(uri, localName, name);
				
				//only act once an entry has been started
				if (currentTweet != null)
				{
					if (localName.equalsIgnoreCase("TITLE"))
					{
						//in atom the "title" of each entry is the actual tweet
						if (inItem == true)
						{
							// Only titles inside an entry are taken, and inItem is cleared when
							// each entry closes.
							currentTweet = Sbuilder.toString();
						}
					}
					else if (localName.equalsIgnoreCase("ENTRY"))
					{
						inItem = false;
						
						tweets.add(currentTweet);
					}
				}
			}
			
			//data has been parsed.  this event may occur multiple times, so append is used to build the
			// tweet nodes.
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException
			{
				super.characters(ch, start, length);
				// Text is appended since one node may arrive in several calls. Text outside titles
				// is dropped when the next title resets the builder.
				Sbuilder.append(ch, start, length);
			}
		}

		//runs on the UI thread with the result of doInBackground(…), so the screen can be updated here
		@Override
		protected void onPostExecute(List<String> answer)
		{
			//show the tweets on the screen
			showTweets(answer);
		}
	}

	//event to display the tweets on the screen.
	private void showTweets(List<String> tweets)
	{
		List<Map<String,String>> listMap = new ArrayList<Map<String,String>>();

		//were any tweets found
		if (tweets != null && tweets.size() > 0)
		{
			for(int i = 0; i < tweets.size(); i++)
			{
				HashMap<String, String> itemMap = new HashMap<String, String>();
				itemMap.put("tweet", tweets.get(i));
				listMap.add(itemMap);
			}
		}
		else
		{
			//present an informational message
			HashMap<String,String> itemMap = new HashMap<String, String>();
			itemMap.put("tweet", String.format(getString(R.string.twitter_feed_error), name));
			listMap.add(itemMap);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this, listMap, R.layout.cell_twitter, new String[] { "tweet" }, new int[] { R.id.name });
		setListAdapter(adapter);
	}
}
