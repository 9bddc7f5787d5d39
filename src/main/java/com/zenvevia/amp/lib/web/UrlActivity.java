/*
 * Shows an item's web content in an embedded WebView and sends selected navigations elsewhere.
 * onCreate reads the item's name, id and URL from the launching intent and looks up per-item flags
 * in the main database. It then picks how to load the page and installs a WebViewClient whose
 * shouldOverrideUrlLoading sends map links to a browser, completes Flickr sign-in through
 * GetAuthTokenTask, returns Twitter callbacks to the caller, or keeps loading in place. The
 * client, the options menu, refresh and the location callbacks all share currentUrl, so each acts
 * on the last URL navigated to.
 */
package com.zenvevia.amp.lib.web;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.photoshare.DetachableAsyncTask;
import com.zenvevia.amp.lib.photoshare.FlickrHelper;
import com.zenvevia.amp.lib.photoshare.HttpClientHelper;
import com.zenvevia.amp.lib.photoshare.PhotoShareActivity;
import com.zenvevia.amp.lib.sponsor.SponsorService;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class UrlActivity extends AMPActivity implements AmpLocationManager.AmpLocationListener {

	/**
	 * Prefix for an embedded online document viewer; onCreate appends the whole document URL after
	 * Uri.encode so it travels as a single query value.
	 */
	private static final String PDF_URL = "http://docs.google.com/gview?embedded=true&url=";
	
    private String TAG = "UrlActivity";
    private WebView webview;
    /**
     * Menu item ids; onPrepareOptionsMenu adds items with them and onOptionsItemSelected switches
     * on them, so they must stay distinct.
     */
    private final int BOOKMARK_ID = 109; 
    private final int REFRESH_ID = 110;
    /**
     * Set by isFavoritableByUrl once the current URL matches a bookmark and never cleared here, so
     * the bookmark item keeps appearing on later pages too.
     */
    private boolean deletedFromBookmarks;
    /**
     * Last URL loaded or navigated to; refresh, bookmarking and the location callbacks all read
     * it.
     */
    private String currentUrl;
    /**
     * Together with gpsDisabled, records which providers onProviderDisabled has seen; both must be
     * set before the fallback load happens.
     */
    private boolean networkDisabled;
	private boolean gpsDisabled;

    //Flickr Specific
    public static String frob;
    protected Exception exceptionForDialog;
    /**
     * Static, so every UrlActivity instance sees the same pending sign-in task; a non-null value
     * blocks a second token exchange until onPostExecute or onCancelled clears it.
     */
    public static DetachableAsyncTask<UrlActivity, ?, ?, ?> asyncTask;
    
    //Indicates whether this URL should be opened in the "native" browser
    boolean leaveApp;
    /**
     * Created lazily by showWebLoadingDialog and reused for every page load.
     */
    private ProgressDialog loadingDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(getIntent().getStringExtra("Name"));

        //Set root id so we can check for favorability
        rootId = getIntent().getIntExtra("Id", 0);
        
        setContentView(R.layout.page);
        webview = (WebView) findViewById(R.id.webview);
        
        String url = getIntent().getStringExtra("Content");
        currentUrl = url;
        Log.d(TAG, "Url is " + url);
        WebSettings webSettings = webview.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webview.setInitialScale(150);
        webview.addJavascriptInterface(new JavascriptInterface(), "amp");
        
        //Get the leave app indicator
        DatabaseService databaseService = Factory.getMainDatabase();
        // The "externalurl" property decides whether followed links leave the app; a missing
        // property defaults to "false", and any text Boolean.parseBoolean does not read as true,
        // such as "yes", counts as false.
        leaveApp = false;
        try {
            // Each read is bracketed by lock and unlock in try/finally, so the database is
            // released even if the lookup throws.
            databaseService.lock();
            String s = databaseService.getItemExtraProperty(rootId, "externalurl", "false");
            leaveApp = Boolean.parseBoolean(s);    	
        } finally {
            databaseService.unlock();
        }
        
        //Get the need traffic indicator
        boolean getGeoLocation;
        try{
        	databaseService.lock();
        	getGeoLocation = Boolean.parseBoolean(databaseService.getItemExtraProperty(rootId, "traffic", "False"));
        } finally {
        	databaseService.unlock();
        }

        if(getGeoLocation){
        	int endIndex = currentUrl.indexOf("?");
        	if(endIndex >= 0){
        		currentUrl = currentUrl.substring(0, endIndex);
        	}
    		webview.loadUrl(currentUrl);	        	
        	
        }else if (url.contains("pdf")){
        	String pdfurl = PDF_URL+Uri.encode(url);
        	Log.d(TAG, "loading pdf url:"+pdfurl);
            webview.loadUrl(pdfurl);
        }else{
        	Log.d(TAG, "not loading url with google maps");
            webview.loadUrl(url);
        }
 
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Recording the URL before branching makes currentUrl follow every navigation,
                // including ones handed to other apps. Every branch returns true, so the WebView
                // never loads a URL on its own; the last branch loads it explicitly.
                currentUrl = url;
                Log.d(TAG, "do i override url:"+url);
                // Map links try the stock browser activity by explicit class first; if that
                // activity is not found, a plain ACTION_VIEW intent lets the system pick a
                // handler.
                if (url.contains("maps.google.com")){
                    String packageName = "com.android.browser";
                    String className = "com.android.browser.BrowserActivity";
                    Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.setClassName(packageName, className);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return true;
                }else if (url.startsWith(getString(R.string.flickr_scheme_callback))){
                	Uri uri = Uri.parse(url);
                	String frob = uri.getQueryParameter("frob");
                	if(asyncTask==null){
                		asyncTask = new GetAuthTokenTask(UrlActivity.this);
                		UrlActivity.frob = null;
                		((GetAuthTokenTask) asyncTask).execute(frob);
                	}
                	return true;
                } else if (url.contains("amp://twitter")){
                	Log.d(TAG, "have twitter callback");
                	Intent intent = new Intent();
                	intent.putExtra("Url", url);
                	setResult(RESULT_OK, intent);
                    finish();
                    return true;
                } else if (leaveApp){
                	Intent baltimoreIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(baltimoreIntent);
                    return true;
                }
                else{
                    // Only pages on the item's own host get the bridge; it changes with the next page.
                    String host = Uri.parse(url).getHost();
                    // Hosts compare case-insensitively with the host of the original "Content"
                    // URL; a URL with no host falls to the removal branch. Before Honeycomb
                    // removeJavascriptInterface is unavailable, so the bridge is left as it was.
                    if (host != null && host.equalsIgnoreCase(Uri.parse(getIntent().getStringExtra("Content")).getHost())) {
                        webview.addJavascriptInterface(new JavascriptInterface(), "amp");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        webview.removeJavascriptInterface("amp");
                    }
                    view.loadUrl(url);
                    return true;
                }
            }
            
            @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shows the shared loading dialog at each page start; onPageFinished hides it
				// again.
				showWebLoadingDialog();
				super.onPageStarted(view, url, favicon);
			}

			@Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url){
            	if(loadingDialog != null)
            		loadingDialog.dismiss();
            	super.onPageFinished(view, url);
            }
        });        
    }
    
    /**
     * Builds the dialog on first use and afterwards only reshows it when hidden, so overlapping
     * page starts never stack dialogs.
     */
    private void showWebLoadingDialog(){
    	if(loadingDialog == null){
    		loadingDialog = new ProgressDialog(this);
    		loadingDialog.setTitle("");
    		loadingDialog.setMessage("Loading...");
    		loadingDialog.show();
    	}else if(!loadingDialog.isShowing()){
			loadingDialog.show();
    	}
    }
    
    @Override
    protected void  onResume() {
            super.onResume();
    		// Paired with cancelSponsorBar in onPause, so the sponsor bar runs only while the
    		// activity is in the foreground.
    		SponsorService.handleSponsorBar((Button)findViewById(R.id.sponsor_bar3), this, rootId);
    }
    
    @Override
    protected void onPause() {
            super.onPause();
            // Halts any page still loading when the activity leaves the foreground.
            webview.stopLoading();
            SponsorService.cancelSponsorBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	boolean hasFav = false;
        // Runs each time the menu opens, so clearing first keeps items from piling up.
        menu.clear();
        MenuItem menuItem = menu.add(Menu.NONE, REFRESH_ID, Menu.NONE, "Refresh");
        menuItem.setIcon(android.R.drawable.ic_menu_rotate);
        
    	hasFav = isFavoritable();
    	
        // Because of short-circuiting, isFavoritableByUrl, and with it the deletedFromBookmarks
        // flag, is evaluated only when the item itself is not favoritable.
        if(hasFav || isFavoritableByUrl(currentUrl) || deletedFromBookmarks){

	    	// The label depends on whether currentUrl is already a favorite; both labels open the
	    	// same editor.
	    	boolean exists = ItemManager.itemIsFavorite(currentUrl);
	    	if(exists){
	    		menuItem = menu.add(Menu.NONE, BOOKMARK_ID, Menu.NONE, "Edit Bookmark");
	            menuItem.setIcon(R.drawable.add_icon);
	    	}else{
	    		menuItem = menu.add(Menu.NONE, BOOKMARK_ID, Menu.NONE, "Add Bookmark");
	            menuItem.setIcon(R.drawable.add_icon);
	    	}
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case REFRESH_ID:
                // Reloads currentUrl, which for traffic items is the query-less form.
                webview.loadUrl(currentUrl);
                break;
            case BOOKMARK_ID:
                // Hands the bookmark editor the current URL, the fixed type "Url" and the item id.
                Intent i = new Intent(this, BookmarkActivity.class);
                i.putExtra("Content", currentUrl);
                i.putExtra("ItemType", "Url");
                i.putExtra("Id", rootId);
                Log.d(TAG, "Root ID: " + rootId);
                startActivity(i);
                return true;
        }
        // If we did not handle onOptionsItemSelected, we need to delegate it to the base class.
        super.onOptionsItemSelected(item);
        // Returns true for any item, whether handled here or by the base class.
        return true;
    }
    
	/**
	 * Reads the item's "FavoritesEnabled" property; only a value equal to "True" ignoring case
	 * enables favorites, and a missing property yields false.
	 */
	public boolean isFavoritable(){
		boolean favorite = false;
        DatabaseService databaseService = Factory.getMainDatabase();
        String isFavoritableString = null;
        try {
            databaseService.lock();
            isFavoritableString = databaseService.getItemExtraProperty(rootId, "FavoritesEnabled");
        } finally {
            databaseService.unlock();
        }
        if(isFavoritableString!=null && isFavoritableString.equalsIgnoreCase("True")){
        	favorite = true;
        }
        return favorite;
	}
	
	/**
	 * Scans the bookmarks for one whose URL equals the given URL ignoring case and stops at the
	 * first match, setting deletedFromBookmarks as a side effect.
	 */
	public boolean isFavoritableByUrl(String url){
		boolean delFavorite = false;
		//if the URL is from a bookmark we want to make sure it stays favoritable so a user can delete it
		List<Bookmark> favorites = ItemManager.getBookmarks();
		for(Bookmark b : favorites){
			if(url.equalsIgnoreCase(b.getUrl())){
				delFavorite = true;
				deletedFromBookmarks = true;
				break;
			}
		}
		return delFavorite;
	}
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Fills the first two "%f" placeholders in order, latitude then longitude: with 39.29 and
	 * -76.61, "...?lat=%f&lon=%f" loads "...?lat=39.29&lon=-76.61". currentUrl itself is not
	 * changed, so each later fix starts again from the placeholders.
	 */
	@Override
	public void onLocationChanged(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
			
		String url = currentUrl;
		
		url = url.replaceFirst("%f", Double.toString(latitude));
		url = url.replaceFirst("%f", Double.toString(longitude));
		
		webview.loadUrl(url);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, "Status changed:"+status);		
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, "provider disabled:"+provider);
		// The flags are never reset, not even by onProviderEnabled; once both "gps" and "network"
		// have been reported, the page loads without its query string, so no placeholders are
		// sent.
		if(provider.equals("gps")){
			gpsDisabled = true;
		}
		if(provider.equals("network")){
			networkDisabled = true;
		}
		if(gpsDisabled && networkDisabled){
			int endIndex = currentUrl.indexOf("?");
			String url = endIndex >= 0 ? currentUrl.substring(0, endIndex) : currentUrl;

    		webview.loadUrl(url);
		}
	}

	/**
	 * Exchanges a Flickr frob for a user name and auth token in the background, then delivers them
	 * as the activity result.
	 */
	public class GetAuthTokenTask extends DetachableAsyncTask<UrlActivity, String, Void, PhotoShareActivity.AuthInfo> {

    	private Exception exception = null;
		private boolean cancelled;
		
		GetAuthTokenTask(UrlActivity act){
			super(act);
			setDialogId(3);
		}
    	
		@Override
		protected PhotoShareActivity.AuthInfo doInBackground(String... params) {
			PhotoShareActivity.AuthInfo authInfo = null;

			// The signing helper takes a SortedMap, so the TreeMap hands it the parameters in
			// alphabetical key order.
			SortedMap<String, String> query = new TreeMap<String, String>();
			query.put("method", "flickr.auth.getToken");
			query.put("api_key", getString(R.string.flickr_api_key));
			query.put("format", "json");
			query.put("frob", params[0]);
			query.put("nojsoncallback", "1");
			
			String url = FlickrHelper.buildSignedURL("http://flickr.com/services/rest/", query, getString(R.string.flickr_api_secret));
			String json;
			try {
				json = HttpClientHelper.callHttpGET(url);
				
				// Reads auth.user.username and auth.token._content from the response; any network
				// or parse failure, including a missing key, is kept in exception and the method
				// returns null instead of throwing.
				JSONObject result = FlickrHelper.getJSONObject(json);
				JSONObject authObj = result.getJSONObject("auth");
				JSONObject userObj = authObj.getJSONObject("user");
	        	JSONObject tokenObj = authObj.getJSONObject("token");
	        	authInfo = new PhotoShareActivity.AuthInfo(userObj.getString("username"), tokenObj.getString("_content"));
			} catch (Exception e) {
				exception = e;
			}

			return authInfo;
		}
		
		
        @Override
		protected void onPostExecute(PhotoShareActivity.AuthInfo authInfo) {
            // Clearing the static slot first lets a later callback start a new exchange whatever
            // the outcome.
            asyncTask = null;
            // Nothing is delivered if the task was cancelled or no activity is attached; a
            // recorded exception is reported instead of a result.
            if(!cancelled && isAttached()){
            	if(exception!=null){
            		getAttached().asyncExceptionOccurred(exception);
            		return;
            	}        	
            	Intent intent = new Intent();
            	intent.putExtra("Username", authInfo.getUsername());
            	intent.putExtra("AuthToken", authInfo.getAuthToken());
                // When this activity is embedded in a parent, the result is set on the parent;
                // otherwise it is set on this activity before finishing.
                if (getParent() == null) {
                    setResult(RESULT_OK, intent);
                } else {
                    getParent().setResult(RESULT_OK, intent);
                }
                finish();
            }
		}
        
        @Override
        protected void onCancelled(){
        	// Marks the task so onPostExecute skips delivery, and frees the static slot.
        	cancelled = true;
        	asyncTask = null;
        }		
	}
    private void asyncExceptionOccurred(Exception exception) {
		// Stores the exception in exceptionForDialog before showDialog(0), so it is available when
		// that dialog is built.
		exceptionForDialog = exception;
    	showDialog(0);
	}

    /**
     * Exposed to page scripts under the name "amp" by onCreate and shouldOverrideUrlLoading.
     */
    final class JavascriptInterface {
		/**
		 * Asks the system to play the address as audio/mpeg; when no app can handle it, the
		 * failure is only logged.
		 */
		public void playMedia(String address) {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(address), "audio/mpeg");

			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Error when starting player activity");
			}
		}
	}
}
