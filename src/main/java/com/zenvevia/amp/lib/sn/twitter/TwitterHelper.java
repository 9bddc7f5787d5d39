/*
 * Keeps one shared twitter4j client for OAuth login and for posting status updates. The
 * constructor reads the consumer key and secret from the settings database, falling back to string
 * resources, then restores a saved access token and screen name from private SharedPreferences.
 * login gets a request token and opens UrlActivity for a result; the caller then passes the
 * callback Uri to handleLoginCallback, which trades the token for an access token and saves it.
 * Every post runs through processPost, either on the caller's thread via postTweetSync or on a
 * TweetTask via postTweet, which reports to the stored delegate; logout clears the saved login.
 */
package com.zenvevia.amp.lib.sn.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.UrlActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Provides support for twitter
 * 
 */
public class TwitterHelper
{
	private final static String		TAG				= "TwitterHelper";

	/**
	 * Setting names looked up in the main database; the matching string resource is the default
	 * when a setting is absent.
	 */
	private static final String		ADS_TWITTER_CONSUMER_KEY	= "twitterconsumerkey";	// consumer_key setting on the ADS
	private static final String		ADS_TWITTER_CONSUMER_SECRET	= "twitterconsumersecret"; // consumer_secret setting on the ADS

	/**
	 * The single instance, created on the first sharedHelper call; it keeps that Activity's
	 * application context as mCtx.
	 */
	private static TwitterHelper	ref;

	/**
	 * Query parameter name read from the callback Uri in handleLoginCallback.
	 */
	static final String				IEXTRA_OAUTH_VERIFIER	= "oauth_verifier";										// id to extract oauthVerifier

	// Twitter
	private static final String		TWITTER_PREFS			= "TwitterPrefs";
	/**
	 * These three keys in the TwitterPrefs file are written together by handleLoginCallback and
	 * removed together by logout; the constructor restores a token only when all three are
	 * present.
	 */
	private static final String		TOKEN_SHARED_SETTING	= "twitterToken";
	private static final String		TOKEN_SECRET_SHARED_SETTING	= "twitterTokenSecret";
	private static final String		SCREENNAME_SHARED_SETTING	= "twitterScreenName";
	
	// Twitter URL's
	private static final String		OAUTH_TOKEN_REQUEST_URL	= "http://twitter.com/oauth/request_token";
	private static final String		OAUTH_TOKEN_ACCESS_URL	= "http://twitter.com/oauth/access_token";
	private static final String		OAUTH_TOKEN_AUTHORIZE_URL	= "http://twitter.com/oauth/authorize";
	/**
	 * Sent with the request-token call as the OAuth callback; the Uri that comes back to it is
	 * what handleLoginCallback parses.
	 */
	public static final String		OAUTH_CALLBACK_URL		= "amp://twitter";
	
	/**
	 * Stays null when the consumer key or secret is not found.
	 */
	private Twitter					mTwitter;
	/**
	 * Set by askOAuth during login and used by the next handleLoginCallback, so the two must pair
	 * up in that order.
	 */
	private RequestToken			requestToken;
	/**
	 * processPost checks this, not loggedIn, before posting.
	 */
	private AccessToken				accessToken;

	/**
	 * The application context, so the long-lived singleton holds no reference to the Activity that
	 * created it.
	 */
	private Context					mCtx;

	private String					username;
	public boolean					loggedIn;

	/**
	 * Request code for startActivityForResult in login; the calling Activity matches it in its
	 * result handler.
	 */
	public static final int			LOGIN_REQUEST_CODE		= 89338;

	public interface TweetDelegate {
		public void handleTweetResult(boolean success);
	}

	/**
	 * Only the most recent task is tracked, so stopTweet can cancel only that one.
	 */
	private TweetTask	currentTask;
	/**
	 * Shared by all tasks: each postTweet call overwrites it, so an earlier task still running
	 * reports to the newest delegate.
	 */
	private TweetDelegate	tweetDelegate;

	/*
	 * Private constructor. Checks that we are logged in.
	 */
	private TwitterHelper(Activity ctx)
	{
		this.mCtx = ctx.getApplicationContext();
		
		DatabaseService database = Factory.getMainDatabase();
		String consumerKey = null;
		String consumerSecret = null;
		try {
			// The finally block releases the database lock even if a lookup throws.
			database.lock();
			consumerKey = SettingsManager.getStringSetting(null, TwitterHelper.ADS_TWITTER_CONSUMER_KEY,
					mCtx.getResources().getString(R.string.twitter_consumer_key), database);

			consumerSecret = SettingsManager.getStringSetting(null, TwitterHelper.ADS_TWITTER_CONSUMER_SECRET,
					mCtx.getResources().getString(R.string.twitter_consumer_secret), database);
		} finally {
			database.unlock();
		}

		// make sure we have access to twitter
		if ((consumerKey == null) || (consumerSecret == null)) {
			Log.e(TAG, "twitter consumer and/or secret key not found");
		}
		else {
			Log.d(TAG, "have key:" + consumerKey);
			Log.d(TAG, "have secret");

			// setup our twitter API
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);
			Configuration conf = builder.build();
			mTwitter = new TwitterFactory(conf).getInstance();
			
			SharedPreferences settings = mCtx.getSharedPreferences(TWITTER_PREFS, Context.MODE_PRIVATE);
			username = settings.getString(SCREENNAME_SHARED_SETTING, null);
			String token = settings.getString(TOKEN_SHARED_SETTING, null);
			String tokenSecret = settings.getString(TOKEN_SECRET_SHARED_SETTING, null);
			// A screen name saved without a token leaves accessToken null.
			if ((username != null) && (token != null) && (tokenSecret != null)) {
				accessToken = new AccessToken(token, tokenSecret);
				mTwitter.setOAuthAccessToken(accessToken);
			}
		}

		// loggedIn follows only the screen name; for example, a saved name with no token gives
		// loggedIn true while processPost still refuses to post.
		if (null == username) {
			Log.d(TAG, "not currently authorized by Twitter");
			this.loggedIn = false;
		}
		else {
			Log.d(TAG, "Authorized by Twitter as " + username);
			this.loggedIn = true;
		}
	}

	/*
	 * Get singleton instance of TwitterHelper
	 */
	public static TwitterHelper sharedHelper(Activity ctx)
	{
		// Only the first caller's Activity is used; later calls return the existing instance and
		// ignore their argument.
		if (ref == null) {
			Log.d(TAG, "initing twitterhelper");
			ref = new TwitterHelper(ctx);
		}
		Log.d(TAG, "returning twitter helper");
		return ref;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Refusing clone keeps the single instance from being copied.
		throw new CloneNotSupportedException();
	}

	private void askOAuth(String whichApp)
	{
		try {
			// The request token is kept because handleLoginCallback exchanges this same token. If
			// the call throws, the field is cleared.
			requestToken = mTwitter.getOAuthRequestToken(OAUTH_CALLBACK_URL);
			Log.d(TAG, "requestToken:" + requestToken.toString());
		}
		catch (TwitterException e) {
			requestToken = null;
			e.printStackTrace();
		}
	}

	public void login(Activity mAct, String whichApp)
	{
		String TWITTER_CONSUMER_KEY = mCtx.getResources().getString(R.string.twitter_consumer_key);
		String TWITTER_CONSUMER_SECRET = mCtx.getResources().getString(R.string.twitter_consumer_secret);

		// askOAuth leaves requestToken null on failure, which selects the error branch below.
		askOAuth(whichApp);

		if (requestToken != null) {
			Intent i = new Intent(mAct, UrlActivity.class);
			String requestUrl = requestToken.getAuthenticationURL();
			
			// force users to log into twitter
			requestUrl += "&force_login=true";
			
			Log.d(TAG, "requestUrl:" + requestUrl);
			// The authentication URL is handed to UrlActivity under the "Content" extra.
			i.putExtra("Content", requestUrl);
			mAct.startActivityForResult(i, LOGIN_REQUEST_CODE);
		}
		else {
			Toast.makeText(mAct, "There was an error logging you in.", Toast.LENGTH_LONG).show();
		}

	}

	public void handleLoginCallback(Uri uri)
	{
		final String oauthVerifier = uri.getQueryParameter(IEXTRA_OAUTH_VERIFIER);
		try {
			// Exchanges the token from the last login with the verifier; any exception, including
			// a missing request token, leaves loggedIn false and the saved preferences untouched.
			accessToken = mTwitter.getOAuthAccessToken(requestToken, oauthVerifier);

			// save access token
			SharedPreferences settings = mCtx.getSharedPreferences(TWITTER_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The token, secret and screen name are written here.
			editor.putString(TOKEN_SHARED_SETTING, accessToken.getToken());
			editor.putString(SCREENNAME_SHARED_SETTING, accessToken.getScreenName());
			editor.putString(TOKEN_SECRET_SHARED_SETTING, accessToken.getTokenSecret());
			// commit writes synchronously, so the saved login is on disk before loggedIn is set.
			editor.commit();

			// get the screen name
			username = accessToken.getScreenName();
			loggedIn = true;
		}
		catch (Exception e) {
			Log.e(TAG, "twitter login callback failed", e);
			loggedIn = false;
		}
	}

	public void logout()
	{
		this.username = null;
		this.loggedIn = false;
		// Removes the credentials from the client so later calls on it are unauthenticated.
		mTwitter.setOAuthAccessToken(null);

		SharedPreferences settings = mCtx.getSharedPreferences(TWITTER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(SCREENNAME_SHARED_SETTING);
		editor.remove(TOKEN_SHARED_SETTING);
		editor.remove(TOKEN_SECRET_SHARED_SETTING);
		editor.commit();
	}

	/*
	 * Announce to the user that we are going to tweet, posting it only if the
	 * user concurs
	 */
	public void promptToTweet(Context ctx, final String message, final TweetDelegate delegate)
	{
		System.out.println("message: " + message + "   loggedIn:" +this.loggedIn);
		// Returns without a dialog, and without calling the delegate, when there is no message or
		// no login.
		if ((message == null) || (!this.loggedIn)) {
			return;
		}
		final AlertDialog alertDialog;

		alertDialog = new AlertDialog.Builder(ctx).create();

		alertDialog.setTitle("Would you like to post to twitter?");
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		// Choosing "Not now." cancels the dialog and never calls the delegate.
		alertDialog.setButton("Not now.", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		alertDialog.setButton2("Tweet!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				// Posting starts only when the user picks "Tweet!".
				postTweet(message, delegate);
			}
		});
		alertDialog.setIcon(ctx.getResources().getDrawable(R.drawable.icon));
		alertDialog.show();
	}

	/*
	 * Post a tweet asynchronously. The TweetDelegate will be given the result.
	 */
	public void postTweet(String description, TweetDelegate delegate)
	{
		Log.d(TAG, "attempt to post tweet");
		this.tweetDelegate = delegate;
		// A fresh task each time, because an AsyncTask instance can be executed only once.
		currentTask = new TweetTask();
		currentTask.execute(description);
	}
	
	/*
	 * Stop the current tweet process.
	 */
	public void stopTweet() {
		if (currentTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so the delegate gets no result.
			currentTask.cancel(true);
		}
	}
	
	/*
	 * Post a tweet synchronously and return a boolean indicating whether the
	 * post was successful.
	 */
	public boolean postTweetSync(String message)
	{
		Log.d(TAG, "post tweet synchronously");
		// Does network I/O on the calling thread, so it must run off the UI thread.
		return processPost(message);
	}

	/*
	 * Get twitter user name
	 */
	public String getUsername()
	{
		return username;
	}

	private boolean processPost(String msg)
	{
		boolean success = false;

		// Posting needs the access token set by handleLoginCallback or loaded from the saved
		// settings; loggedIn alone does not
		// provide it.
		if (accessToken == null) {
			Log.d(TAG, "Not logged in");
		}

		else {
			try {
				Log.d(TAG, "logged in");
				twitter4j.Status statusPosted = mTwitter.updateStatus(msg);
				// A returned status with id 0 counts as a failed post.
				if (statusPosted.getId() == 0) {
					Log.d(TAG, "Error occured while posting tweets to twitter");
				}
				else {
					Log.d(TAG, "posted tweet");
					success = true;
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Post successful?" + success);
		}
		return success;
	}

	/*
	 * Private inner class for asynchronous tasks.
	 */
	class TweetTask extends AsyncTask<String, Void, Boolean>
	{

		public TweetTask()
		{
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// Called with no arguments, the task reports failure without contacting Twitter.
			if (params.length < 1) {
				return false;
			}
			else {
				return processPost(params[0]);
			}

		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			Log.d(TAG, "Start onPostExecute");
			if(tweetDelegate != null) {
				tweetDelegate.handleTweetResult(success);
			}
		}

	}

}
