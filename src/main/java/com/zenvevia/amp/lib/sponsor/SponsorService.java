package com.zenvevia.amp.lib.sponsor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.zenvevia.amp.lib.ConnectionModeService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static holder for the rotating sponsor banner: loads banners from the main database, cycles them
 * on a Handler timer, keeps per-image view and click counts in shared preferences, and posts those
 * counts to the server. All state is static, so serviceInit must run before any other call.
 */
public class SponsorService {	
	public static final int MAX_POST_ATTEMPTS = 3;
	static int failCounter;


	static boolean staticBar;	
	static boolean showSponsorBar;
	static boolean restore = true;
	static Activity ctx;
	static String TAG = "SponsorService";

	
	private static Handler mHandler;
	static int imageIndex;
 
	static ArrayList<BannerItem> bannerList;
	static HashSet<Button> btnSet;
	
	static boolean loadManually = false;
	static String[] manualURLs = {
		"http://sponsors.example/Images/28/Sponsor-TemplateBar.png",
		"http://sponsors.example/Images/28/Sponsor-TemplateBar_Test.png"
	};
	private static boolean initialized = false;
	
	int currentDuration;
	
	
	public static void serviceInit(Activity activity, boolean shouldRestore) {
		
		// The sponsor bar and static ads are both resource switches. With static_ads on, nothing
		// below runs, initialized stays false, and bannerList stays null.
		showSponsorBar = Boolean.parseBoolean(activity.getResources().getString(R.string.has_sponsor_bar));
		
		staticBar = activity.getResources().getBoolean(R.bool.static_ads);

		if(!staticBar) {
			if(showSponsorBar) {
				initialized = true;
				Log.d(TAG, "show ads");	
				Log.d(TAG, "hello from SponsorService...");			
				
				ctx = activity;
				restore = shouldRestore;
				
				// settings and ctx must be set before getSponsors, which reads the display through
				// ctx and writes counts to settings.
				settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);	
				
				bannerList = new ArrayList<BannerItem>();
	
				btnSet = new HashSet<Button>();
						    
				getSponsors();
	
				// The stored index may point past the end if the banner list shrank, so it is
				// clamped to 0 below. It is only saved when there is at least one banner.
				if(restore) {//when restoring, start at the first image
					imageIndex = 0;
				} else {//otherwise, set to stored value
					imageIndex = settings.getInt("imageIndex", 0);
				}
	
				if(bannerList.size()!= 0) {//but make sure it's in the size range
					if(imageIndex >= bannerList.size()) {
						imageIndex =0; 
					}
					//save index to preferences
					saveToSharedPreferences("imageIndex", imageIndex);
				}
	
				//get the current time zone and calculate the number for the GMT offset
				//we'll use it later
				String tz = Time.getCurrentTimezone();
				Log.d(TAG,"current time zone:"+tz);
				TimeZone itz = TimeZone.getTimeZone(tz);
				int rawOffset = itz.getOffset(System.currentTimeMillis());
				// Milliseconds to hours times 100 plus minutes, including daylight saving. For
				// UTC-5, -18,000,000 ms gives -500, formatted below as "-0500". For UTC+5:30,
				// 19,800,000 ms gives 530, formatted as "+0530".
				rawOffset = rawOffset/60000;
				rawOffset = (rawOffset/60)*100 + rawOffset%60;
	
				Log.d(TAG,"timezone offset:"+rawOffset);
	
				//rawOffset was in milliseconds; it was converted to hours * 100 plus minutes
				//Then convert it to an string that includes the positive or negative sign
	
				DecimalFormat iformat = new DecimalFormat("0000");
				// DecimalFormat already writes the minus sign for negative offsets, so only "+" is
				// added by hand.
				String val = rawOffset>=0?"+":"";
				val += iformat.format(rawOffset);
	
				gmtOffset = val;	
				failCounter = 0;
				Log.d(TAG, "downloaded "+bannerList.size()+" images; on image #"+imageIndex);			
			} else {
				Log.d(TAG, "don't show ads");
			}
		}
	}//end serviceInit
	
	
	/**
	 * Fills bannerList in [Order] sequence. On restore, the stored view and click counts for each
	 * image are overwritten with 0. Otherwise they are carried over from preferences.
	 */
	private static void getSponsors() {		
		String query = 
			"SELECT * FROM SponsorOrder "+
			"JOIN Sponsor "+
			"ON SponsorOrder.BannerId = Sponsor._id "+
			"ORDER BY [Order]"
			;
		Log.d(TAG, "Query:"+query);
		
		DatabaseService db = Factory.getMainDatabase();
		try{
			// The lock is released in finally, so a failing query or image load still unlocks the
			// database.
			db.lock();
			Cursor c = db.rawQuery(query);
			int id, iOrder, iDisplay;
			String iUrl, nUrl;
			
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();			
			int dispWidth = display.getWidth();
			int dispHeight = display.getHeight();
			Log.d(TAG, "width:" + dispWidth + " height:" + dispHeight);

			while(c.moveToNext()) {	
				
				id = c.getInt(c.getColumnIndex(BaseColumns._ID));		
				iUrl = c.getString(c.getColumnIndex("ImageUrl"));
				nUrl = c.getString(c.getColumnIndex("NavigateUrl"));
				iOrder = c.getInt(c.getColumnIndex("Order"));
				iDisplay = c.getInt(c.getColumnIndex("DisplayTime"));
				
				String[] parts = iUrl.split("/");
				String iLocation = parts[parts.length-1];
				
				iUrl = iUrl.replace("\\", "/");
				Drawable img = ImageFinder.getDrawable(iLocation, iUrl, dispWidth);

				BannerItem item = new BannerItem(id, img, iUrl, iLocation, nUrl);
				item.setDisplayOrder(iOrder);
				item.setDisplayTime(iDisplay);

				int viewCount = 0;
					   int clickCount = 0;
					   if(!restore) {//when we're not restoring the activity,
					    //get the view and click counts
					    viewCount = settings.getInt(iUrl+"_views", 0);
					    clickCount = settings.getInt(iUrl+"_clicks", 0);
					   }
			
				item.setViewCount(viewCount);
				item.setClickCount(clickCount);
				  
				bannerList.add(item);
				
				saveToSharedPreferences(iUrl+"_views", viewCount);
				saveToSharedPreferences(iUrl+"_clicks", clickCount);
				Log.d(TAG, "  downloaded "+iUrl);
			}
			c.close();
		}finally{
			db.unlock();
		}
	
	}//end getSponsors()
	
	
	static SharedPreferences settings;
	public static final String PREFS_NAME = "AMP_Prefz";

	
	private static void saveToSharedPreferences(String key, int val) {
		Log.d(TAG, "  Saving "+key+" -> "+val);
		SharedPreferences.Editor ed = settings.edit();
   	 	ed.putInt(key, val);
   	 	ed.commit();
	}	
	
	


	/**
	 * Returns the first non-deleted static ad linked to any sub-item of itemId, or null if there
	 * is none.
	 */
	private static BannerItem checkStaticAd(int itemId) {
		BannerItem sponsor = null;
		Log.d(TAG,"checking static ads for:"+itemId);
		List<Integer> ids = ItemManager.getItemSubItemIdsForItem(itemId);
		
		Log.d(TAG,"size of ids is "+ids.size());

		if(ids.size()>0) {
			Log.d(TAG,"have some ids, check for static ads");
			
			// With ids 4 and 7 this builds "(4,7)". The ids list is non-empty here, so cutting the
			// trailing comma is always safe.
			String idStr = "(";
			
			for(int id:ids) {
				idStr += id+",";
			}
			
			//take off the last comma and add the last parenthesis
			idStr = idStr.substring(0,idStr.length()-1);
			idStr+=")";
			
			
			String query = 
				"SELECT Sponsor._id, Sponsor.ImageUrl, Sponsor.NavigateUrl "+
				"FROM StaticSponsor "+
				"JOIN Sponsor "+
				"ON StaticSponsor.AdId = Sponsor._id "+
				"WHERE ItemSubItemId IN "+idStr+" AND Deleted =0";
			
			Log.d(TAG,"query:"+query);
			
			DatabaseService db = Factory.getMainDatabase();
			try{
				db.lock();
				Cursor c = db.rawQuery(query);
				int id;
				String iUrl, nUrl;
				
				//only the first matching ad is used
				if(c.moveToNext()) {	
	
					id = c.getInt(c.getColumnIndex(BaseColumns._ID));		
					iUrl = c.getString(c.getColumnIndex("ImageUrl"));
					nUrl = c.getString(c.getColumnIndex("NavigateUrl"));
					
					String[] parts = iUrl.split("/");
					String iLocation = parts[parts.length-1];
					
					iUrl = iUrl.replace("\\", "/");
					Drawable img = ImageFinder.getDrawable(iLocation, iUrl);


					Log.d(TAG,"have static ad at "+iUrl);
					
					sponsor = new BannerItem(id, img, iUrl, iLocation, nUrl);

				}
				c.close();			
			}finally{
				db.unlock();
			}
		} else {
			Log.d(TAG,"have no subitem ids");
		}
		
		
		return sponsor;
	}//end checkStaticAd()
	
	
	
	
	private static Button currSponsorButton;
	private static Activity currSponsorActivity;

	
	public static void handleSponsorBar(Button sponsor, Activity activity, int itemId) {
		Log.d(TAG, "handleSponsorBar");
		
		// Static mode ignores itemId and bannerList and shows only the built-in drawable.
		if(staticBar) {
			Log.d(TAG, "staticBar");

			// The bar is shown only when the activity was not started as a tab ("isTab" extra
			// missing or false).
			boolean isTab = activity.getIntent().getBooleanExtra("isTab", false);
			boolean onTabletMain = (!isTab);
			
			if(onTabletMain){
				sponsor.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.static_sponsor));
				sponsor.setVisibility(View.VISIBLE);
			} else {
				sponsor.setVisibility(View.GONE);
			}

			
		} else {
			currSponsorButton = sponsor;
			currSponsorActivity = activity;

			boolean isTab = currSponsorActivity.getIntent().getBooleanExtra("isTab", false);
			boolean onTabletMain = (!isTab);
			
			// initialized is checked before bannerList, which is still null when serviceInit
			// skipped setup, so short-circuiting prevents a NullPointerException.
			if(onTabletMain && initialized && bannerList.size()!=0) {
				BannerItem sponsorItem = null;
				
				if(itemId!=0) {
					//check if there's a static ad for the current item
					
					sponsorItem = checkStaticAd(itemId);
					
					if(sponsorItem!=null) {
						//a static add for this item does exist!
						cancelSponsorBar();
						setupCurrentSponsor(sponsorItem);
					}
				}
				
				//if a static ad does not exist for this item, start cycling through the normal sponsors
				if(sponsorItem==null) {
					Log.d(TAG, "show ads");
					handleSponsorBar();	
				}
			}
			
			else {
				Log.d(TAG, "don't show ads");
				sponsor.setVisibility(View.GONE);
			}
		}	
	}//end handleSponsorBar()



	/**
	 * The Handler is created on the thread of the first call, and the task runs on that thread's
	 * looper.
	 */
	private static void handleSponsorBar() {
		Log.d(TAG, "Starting timer");

		if(mHandler == null) {
			mHandler = new Handler();
		}

		// Removing first keeps repeated calls from stacking a second rotation loop that would
		// cycle twice as fast.
		mHandler.removeCallbacks(mUpdateSponsorTask);
		mHandler.postDelayed(mUpdateSponsorTask, 0);
	}//end handleSponsorBar()

	//stops cycling through the sponsor images
	public static void cancelSponsorBar() {
		if(mHandler != null && mUpdateSponsorTask != null) {
			mHandler.removeCallbacks(mUpdateSponsorTask);
		}
	}//cancelSponsorBar()
	
	
	


	private static BannerItem getCurBanner() {
		BannerItem item;
		if(bannerList.size()!= 0){//only if the list has items
			Log.d(TAG, "Getting current image");
			item = bannerList.get(imageIndex);//get the current image
		
		} else {
			item = null;
		}
		return item;
	}

	private static void cycleImage() {
		if(bannerList.size()!= 0){//only if the list has items
			Log.d(TAG, "Cycling to next image");
			addToViewCount();
			// Wraps back to 0 after the last banner.
			imageIndex = (imageIndex+1) % bannerList.size();//step one index
			saveToSharedPreferences("imageIndex", imageIndex);
		}
	}

	private static void addToViewCount() {
			    BannerItem item = bannerList.get(imageIndex);//get current view
					String url = item.getImageUrl();
			    
			    Log.d(TAG, "Adding to view count "+url);
			    
			    item.incrementViewCount();
			    saveToSharedPreferences(url + "_views", item.getViewCount());
	}




	/**
	 * Shows the current banner, counts one view for it, and then advances. The next run therefore
	 * shows the following banner. getCurBanner returns null on an empty list, so this task must
	 * only be scheduled after the non-empty check in handleSponsorBar. It reposts itself every
	 * DisplayTime seconds (times 1000 for ms) until cancelSponsorBar.
	 */
	private static Runnable mUpdateSponsorTask = new Runnable() {
			    @Override
			    public void run() {
							BannerItem item = getCurBanner();

		  		  setupCurrentSponsor(item);

							cycleImage();
			        mHandler.postDelayed(this, item.getDisplayTime()*1000);
			    }
	};
	
	

	/**
	 * Besides updating the button, this calls postAnalytics on every rotation, so pending counts
	 * are sent each time a banner changes while connected.
	 */
	private static void setupCurrentSponsor(BannerItem item) {
	  		
		Log.d(TAG, "setting up current sponsor:"+item.getImageUrl());
		
	  //update current sponsor
		Drawable currImage = item.getBannerImage();
		Log.d(TAG, "is sponsorImage null?"+(currImage==null));
		currSponsorButton.setBackgroundDrawable(currImage);
		currSponsorButton.setVisibility(View.VISIBLE);
		currSponsorButton.setTag(item);
				

		//check if the listener has already been set,
		//this will prevent multiple listeners from being
		//added to the sponsor because the service
		//sometimes gets called more than once

		if(!btnSet.contains(currSponsorButton)){
       btnSet.add(currSponsorButton);

				 //set click action
					currSponsorButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						Button currBtn = (Button)v;
						
						// the sponsor this button shows: a rotating banner or an item's static ad
						BannerItem currItem = (BannerItem) currBtn.getTag();
						int btnIndex = bannerList.indexOf(currItem);
						
						if (btnIndex >= 0)
							addToClickCount(btnIndex);
						else if (Factory.getConnectionMode().isConnectedMode())
							postAnalytic(SPONSOR_PLATFORM, CLICK_ACTION, "" + currItem.getId(), "/Date(" + System.currentTimeMillis() + gmtOffset + ")/");
						
						postAnalytics();//also post analytics when clicked
						
						Intent launch = new Intent("android.intent.action.VIEW");
						
						launch.setData(Uri.parse(currItem.getNavigateUrl()));
		
						Log.d(TAG,"clicked item:"+currItem.getImageUrl());
						Log.d(TAG,"navigating to url:"+currItem.getNavigateUrl());
						
						// Uses the activity from the most recent handleSponsorBar call, not
						// necessarily the one that owns the clicked button.
						currSponsorActivity.startActivity(launch);
					}}
				);//end set click action
		}
			
		postAnalytics();//attempt to post any pending counts

  	 
  	//for debugging
  	Log.d(TAG, "change after " + item.getDisplayTime() +" seconds");
	}


	private static void addToClickCount(int index) {

			BannerItem item = bannerList.get(index);
			
			String url = item.getImageUrl();
			
			Log.d(TAG, "Adding to click count "+url);
			
			item.incrementClickCount();
			saveToSharedPreferences(url + "_clicks", item.getClickCount());
	}
	
	
	public static final String CLICK_ACTION = "Clicked";
	public static final String VIEW_ACTION = "Viewed";
	public static final String SPONSOR_PLATFORM = "AndroidDevice";
	public static final String SUBMIT_URL = "SponsorService.svc/submit";
	
	static String gmtOffset;
	
	//posts the pending view and click counts if there's an internet connection
	public static void postAnalytics() {
		Log.d(TAG, "Attempting to post");

		ConnectionModeService m = Factory.getConnectionMode();
		
		if(m.isConnectedMode()) {
			
			for(BannerItem item:bannerList) {

				int viewCount = item.getViewCount();
				int clickCount = item.getClickCount();
				// False only when both counts are zero, assuming counts never go negative.
				if(viewCount!=clickCount || clickCount!=0) {

					int iden = item.getId();
					String url = item.getImageUrl();
					String ret;
					
					// Counts are cleared in memory and preferences before uploading. A failed
					// upload raises failCounter and puts its event back on the count.
					if(viewCount>0) {
						Log.d(TAG, "Posting "+viewCount+" view(s) for "+url);
						item.setViewCount(0);
						saveToSharedPreferences(url + "_views", 0);
					}
					
					if(clickCount>0) {
						Log.d(TAG, "Posting "+clickCount+" click(s) for "+url);
						item.setClickCount(0);
						saveToSharedPreferences(url + "_clicks", 0);
					}
					
					//now post the counts
					for(int i=0; i<clickCount; i++) {
						
						//Format: "/Date(" + milliseconds + offset + ")/"						
						String currTime = "/Date(" + System.currentTimeMillis() + gmtOffset + ")/";
						
						Log.d(TAG, "current time:"+System.currentTimeMillis());
						Log.d(TAG, "gmt offset:"+gmtOffset);
						
						ret = postAnalytic(SPONSOR_PLATFORM, CLICK_ACTION, ""+iden, currTime);
						Log.d(TAG, "  return message: "+ret);
					}

					for(int i=0; i<viewCount; i++) {
						
						//Format: "/Date(" + milliseconds + offset + ")/"						
						String currTime = "/Date(" + System.currentTimeMillis() + gmtOffset + ")/";
						
						Log.d(TAG, "current time:"+System.currentTimeMillis());
						Log.d(TAG, "gmt offset:"+gmtOffset);
						
						ret = postAnalytic(SPONSOR_PLATFORM, VIEW_ACTION, ""+iden, currTime);
						Log.d(TAG, "  return message: "+ret);
					}
					
				}//if view or click count is non-zero
			}//for all images
			
		} else {//if isConnectedMode()
			Log.d(TAG, "NO NETWORK FOUND--failed to post");
		}
	}//postAnalytics()
	
	
	/**
	 * Posts a JSON body to a URL, retrying up to MAX_POST_ATTEMPTS times until the response has
	 * "Success": true. Expects exactly two params: url, then body.
	 */
	private static class UploadSponsorDataTask  extends AsyncTask<String, JSONObject, Boolean> {
		/*
		 * params:
		 * -url
		 * -body
		 */
		
		//shared variables for after post execute
		String url, body;
		String action;
		int sponsorId;
		
		
		@Override
		protected Boolean doInBackground(String... params) {
			Log.d(TAG, "Begin UploadSponsorDataTask");	
			
			boolean success = false;
			int tryCount = MAX_POST_ATTEMPTS;			
			while(success == false && tryCount > 0) {
				
				// Wrong arguments still use up a try, so the loop ends after MAX_POST_ATTEMPTS
				// passes.
				if(params.length != 2) {
					//check if params contains the two essential Strings
					success = false;
					tryCount--;
					continue;						
				}
				url = params[0];
				body = params[1];

				Log.d(TAG, "URL:"+url+" BODY:"+body);

				HttpPost httpPost = new HttpPost(url);

				//make sure that the header content type is defined as application/json
				httpPost.addHeader("Content-Type", "application/json");
				//disable the "Expect: 100-continue" handshake
				httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false); 

				try {
					httpPost.setEntity(new StringEntity(body, "UTF-8"));

					DefaultHttpClient client = new DefaultHttpClient();

					HttpResponse httpResp = client.execute(httpPost);

					InputStream inputStream = httpResp.getEntity().getContent();

					if (inputStream != null) {
						BufferedReader reader = null;
						StringBuilder sb = new StringBuilder();
						try {
							int reqBufferSize = 8*1024;
							reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), reqBufferSize);

							String line = null;
							while((line = reader.readLine()) != null) {
								sb.append(line).append("\n");
							}

							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
							try {
								if (reader != null) reader.close(); else inputStream.close();
							} catch (IOException closeException) {
								closeException.printStackTrace();
							}
							success = false;
							tryCount--;
							continue;
						}

						String result = sb.toString();	

						Log.d(TAG,"\n\n"+"RESULT:\n"+result+"\n\n");
						JSONObject jsonResult;
						try {
							jsonResult = new JSONObject(result);
							success = jsonResult.getBoolean("Success");
							if(!success) {
								//read and print the error message
								Log.d(TAG,"Failure: " + jsonResult.getString("ErrorMessage"));
							}
							// Every parsed response uses up a try, so a "Success": false reply is
							// retried.
							tryCount--;

						} catch (JSONException e) {
							Log.d(TAG,"Error: Unable to convert downloaded data to JSON");
							success = false;
							tryCount--;
						}			

					}
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					tryCount--;
					success = false;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					tryCount--;
					success = false;
				} catch (IOException e) {
					e.printStackTrace();
					tryCount--;
					success = false;
				}
			}
			return success;
		}//end doInBackground()

		@Override
		protected void onProgressUpdate(JSONObject... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(TAG, "onPostExecute RESULT: "+result);
			
			// failCounter is only reset to 0 by serviceInit.
			if(!result) {
				failCounter++;
				// The event was taken off its banner's count before sending, so it goes back on.
				for(int i = 0; i < bannerList.size(); i++) {
					if(bannerList.get(i).getId() == sponsorId) {
						if(CLICK_ACTION.equals(action)) {
							addToClickCount(i);
						} else {
							BannerItem item = bannerList.get(i);
							item.incrementViewCount();
							saveToSharedPreferences(item.getImageUrl() + "_views", item.getViewCount());
						}
						break;
					}
				}
			}
		}
	}//end class UploadSponsorDataTask
	
	
	private static String postAnalytic(String platform, String action, String id, String submitted) {
		
		JSONObject postObj = new JSONObject();

		try {
			postObj.put("PlatformName", platform);
			postObj.put("SponsorActionName", action);
			// id comes from an int in postAnalytics, so parseInt always succeeds here.
			postObj.put("SponsorId", Integer.parseInt(id));
			postObj.put("Submitted", submitted);
			postObj.put("AppDomainId", ctx.getResources().getString(R.string.app_domain_id));

		} catch (JSONException e) {

			e.printStackTrace();
		}    		

		String body = postObj.toString();		

		//the body is sent as a JSON array
		body = "[" + body + "]";		

		//log the json output
		Log.d(TAG, "  BODY: "+body);


		String host = ctx.getResources().getString(R.string.host_name);
		// Plain concatenation, so host_name must end with "/".
		String url = host+SUBMIT_URL;	 

		try {
			UploadSponsorDataTask task = new UploadSponsorDataTask();
			task.action = action;
			task.sponsorId = Integer.parseInt(id);
			task.execute(url, body);			
		} catch (RejectedExecutionException execException) {
			Log.e(TAG, "Rejected execution");
		}

		// The upload runs asynchronously, so no server reply is available yet. This always returns
		// null.
		return null;
	}//postAnalytic


}//end class
