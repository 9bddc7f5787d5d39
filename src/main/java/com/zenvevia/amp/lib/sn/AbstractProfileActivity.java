/*
 * Base screen for social-network profile pages. A subclass calls onCreate with its layout id,
 * which sets the content view and background, and hides the profile and social sections when the
 * connection service is not in connected mode. Only if the connection check allows it does it load
 * the instructions HTML into a WebView and set up the Facebook and Twitter sections, each
 * according to its own flag in the main database. A Twitter login returns through
 * onActivityResult, where the callback URL goes to the shared TwitterHelper before the status
 * views are refreshed; every other result goes to the Facebook object held by the helper. Flurry
 * sessions open in onStart and close in onStop.
 */
package com.zenvevia.amp.lib.sn;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.ConnectionModeService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sn.facebook.Facebook;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.LoginButton;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.flurry.android.FlurryAgent;

/**
 * Acts as the AbstractWebviewManager delegate; the WebViewManager built in setupInstructions is
 * given this activity.
 */
public abstract class AbstractProfileActivity extends AMPActivity implements AbstractWebviewManager.WebviewManagerDelegate{
	
	private final String TAG="AbstractProfileActivity";
	/**
	 * Set only by setupFacebook, so it stays null when Facebook is disabled or the connection
	 * check fails, which is why onActivityResult tests it before use.
	 */
	FacebookHelper helper;
	/**
	 * Assigned in onCreate before setupContent runs, because setupContent reads it to decide which
	 * sections to hide.
	 */
	ConnectionModeService connectionSvc;
	private LoginButton mLoginButton;
	/**
	 * Holds the raw "Content" intent extra; loadWebviewContent receives the processed HTML
	 * instead.
	 */
	private String content;
	
	public ConnectionModeService getConnectionSvc() {
		return connectionSvc;
	}
	
	public void reloadWebview(String content) {
		WebView instructions = (WebView) findViewById(R.id.instructions_text);
		// Passing false clears only the in-memory cache and keeps disk files, so the reload does
		// not show stale rendered content.
		instructions.clearCache(false);
		instructions.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Search is not offered here: the alert explains this, and returning false tells the
		// system not to start a search.
		AlertService.presentAlert(this,
				getString(R.string.search_unavailable_title),
				getString(R.string.search_unavailable_text));
		return false;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}
	
	@Override
	public void onStop() {
	    super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Not an override of Activity.onCreate: subclasses call it from their own onCreate with their
	 * layout id. The order matters, because connectionSvc must be set before setupContent, and the
	 * Facebook and Twitter views exist only after setContentView.
	 */
	public void onCreate(Bundle savedInstanceState, int contentView) {
		super.onCreate(savedInstanceState);
		String activityName = getIntent().getStringExtra("Name");
		this.setTitle(activityName);
		
		Log.d(TAG, "onCreate");
		connectionSvc = Factory.getConnectionMode();
		
		setupContent(contentView);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// checkConnected may show an alert itself; when it returns false, no instructions,
		// Facebook or Twitter setup runs and both sections keep their layout visibility.
		boolean allow = checkConnected();
		LinearLayout fbLayout = (LinearLayout) findViewById(R.id.facebook);
		LinearLayout twitterLayout = (LinearLayout) findViewById(R.id.twitter);
		
		if (allow) {
			setupInstructions();
			if (facebookEnabled()) {
				setupFacebook();
			} else {
				fbLayout.setVisibility(View.GONE);
			}
			
			if (twitterEnabled()) {
				setupTwitter();
			} else {
				twitterLayout.setVisibility(View.GONE);
			}
		}	
	}
	
	public boolean facebookEnabled(){
		DatabaseService db = Factory.getMainDatabase();
		boolean result = false;
		
		try {
			db.lock();
			// The setting is compared case-insensitively, so "TRUE" or "True" enables Facebook and
			// any other value disables it; the finally block releases the lock even if the lookup
			// throws.
			result = db.getAppDomainSetting("facebookenabled").equalsIgnoreCase("true");
		} finally {
			db.unlock();
		}
	    return result;
	}
	
	public boolean twitterEnabled(){
		DatabaseService db = Factory.getMainDatabase();
		boolean result = false;
	
		try {
			db.lock();
			// Same lookup as facebookEnabled, using the "twitterenabled" setting under the
			// database lock.
			result = db.getAppDomainSetting("twitterenabled").equalsIgnoreCase("true");
		} finally {
			db.unlock();
		}
		return result;
	}
	
	
	public boolean checkConnected() {
		// The text is passed as the subject of the alert that is shown when the operation is not
		// allowed.
		return connectionSvc.isOperationAllowedAndShowAlert(this, "Use of social networking features ");
	}
	
	
	//Take in a pointer to layout file here
	protected void setupContent(int layoutId){
		// Both sections are optional in the layout; each is hidden only when it is present and the
		// app is not in connected mode.
		Log.d(TAG, "setup content view");
		setContentView(layoutId);
		
		setupBackground();
		
		LinearLayout profileLayout = (LinearLayout) findViewById(R.id.profile_layout);
		LinearLayout snSection = (LinearLayout) findViewById(R.id.snSection);
		if(profileLayout!=null){
			Log.d(TAG, "profile layout not null");
			if(!connectionSvc.isConnectedMode()){
				Log.d(TAG, "profile layout gone");
				profileLayout.setVisibility(View.GONE);
			}
		}
		
		if(snSection!=null){
			Log.d(TAG, "snSection layout not null");
			if(!connectionSvc.isConnectedMode()){
				Log.d(TAG, "snSection layout gone");
				snSection.setVisibility(View.GONE);
			}
				
		}
	}
	
	private void setupBackground(){
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
		
		// The intent's "Id" extra selects the background (0 if absent); when ImageFinder finds
		// nothing, the app drawable named "background" is used instead.
		Drawable backgroundImage = ImageFinder.getBackgroundImage(this, getIntent().getIntExtra("Id", 0));
		
		if(backgroundImage==null){
			Log.d(TAG, "BackgroundName is null");
			scrollView.setBackgroundResource(
					AppDomain.getResID(getApplicationContext(), "background", "drawable"));
		}else{
			Log.d(TAG, "BackgroundName is NOT null.  I have a drawable");
			scrollView.setBackgroundDrawable(backgroundImage);
		}
	}
	
	protected void setupInstructions() {
		WebView instructions = (WebView) findViewById(R.id.instructions_text);
		
		
		if (instructions != null) {
			// Color 0 is fully transparent, so the scroll view background shows through behind the
			// instructions.
			instructions.setBackgroundColor(0);
			instructions.setHorizontalScrollBarEnabled(false);
			content = getIntent().getStringExtra("Content");
			Log.d(TAG, "content is " + content);
			
			if (content != null) {
				// rootId is inherited from AMPActivity; getHtmlContent turns the Content extra
				// into the HTML that is loaded.
				WebViewManager wvMan = new WebViewManager(this, rootId);
				String data = wvMan.getHtmlContent(this, content, true);
				
				loadWebviewContent(data);
				Log.d(TAG, "instructions visible?" + ((instructions.getVisibility() == View.VISIBLE) ? true : false));
			} else {
				Log.d(TAG, "instructions content is null");
			}
		} else {
				Log.d(TAG, "instructions null");
		}
	}
	
	protected void setupFacebook(){
		// The helper is kept so that onActivityResult can pass the Facebook authorization result
		// to the same Facebook object the login button uses.
		helper= Factory.getFacebookHelper(this);
		mLoginButton=(LoginButton)findViewById(R.id.facebook_button);
		mLoginButton.init(this, this.helper.getFacebook());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 89338 is the request code of the twitter login screen
		if(resultCode == RESULT_OK && requestCode==89338){
			Log.d(TAG, "return from twitter login!");
			
			String url = data.getStringExtra("Url");
			Uri uri = Uri.parse(url);
			Log.d(TAG, "uri is " + url.toString());
			
			if(uri!=null && uri.toString().startsWith("amp://twitter")){
				Log.d(TAG, "handling callback");
				
				TwitterHelper.sharedHelper(this).handleLoginCallback(uri);
				Log.d(TAG, "AM I logged in:" +  TwitterHelper.sharedHelper(this).loggedIn);
				// loggedIn is read after the callback has been handled, so the labels show whether
				// the login took effect.
				updateTwitterElements(TwitterHelper.sharedHelper(this).loggedIn, false);
			}else {
				Log.d(TAG, "problem with callback:" + uri.toString());
			}
		} else if (helper != null) {
			Facebook fb = helper.getFacebook();
			if (fb != null) {
				fb.authorizeCallback(requestCode, resultCode, data);
			}
		}
	}

	protected void setupTwitter() {
		// The initial labels follow the shared helper's current login state.
		if (TwitterHelper.sharedHelper(this).loggedIn) {
			updateTwitterElements(true, false);
		} else {
			updateTwitterElements(false, false);
		}
		
		Button twitterButton = (Button)findViewById(R.id.twitter_button);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each click toggles the state: it logs out when logged in and starts a login
				// otherwise.
				if (TwitterHelper.sharedHelper(AbstractProfileActivity.this).loggedIn) {
					logoutTwitter();
				} else {
					loginTwitter();
				}
			}
		});
		
	}
	
	protected void logoutTwitter() {
		TwitterHelper.sharedHelper(this).logout();
		updateTwitterElements(false, false);
	}
	
	protected void loginTwitter() {
		Log.d(TAG, "Logging in showing dialog");
		// Records the login attempt in Flurry before handing off to the shared helper with the
		// app's package name.
		FlurryManager.twitterLogin();
		TwitterHelper.sharedHelper(this).login(this, getApplication().getPackageName());
	}
	
	/**
	 * When logged out, the status is cleared first; with failure set it shows the failure message,
	 * and otherwise the button goes back to the login label.
	 */
	protected void updateTwitterElements(boolean loggedIn, boolean failure) {
		TextView twitterStatus = (TextView)findViewById(R.id.twitter_status);
		Button twitterButton = (Button)findViewById(R.id.twitter_button);
		
		if (loggedIn) {
			twitterStatus.setText(getString(R.string.logged_in_as_label) + TwitterHelper.sharedHelper(this).getUsername());
			twitterButton.setText(getString(R.string.logout_button_label));
		} else {
			twitterStatus.setText("");
			if (failure) {
				twitterStatus.setText(getString(R.string.login_failed_message));
			} else {
			twitterButton.setText(getString(R.string.login_button_label));
			}
		}
	}
	
	public void setFacebookStatusLabel(String text){
		Log.d(TAG,"setting facebook status label to " + text);
		TextView loginText=(TextView) findViewById(R.id.facebook_status);
		loginText.setText(text);
	}
	
	
	
	public void loadWebviewContent(String content) {
		WebView webview = (WebView) findViewById(R.id.instructions_text);
		Log.d(TAG, "loading content:" + content);
		// The android_res drawable base URL lets relative image references in the HTML resolve to
		// the app's drawable resources.
		webview.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
	}

	
}
