/*
 * Shows one content page as HTML in a WebView, with optional tour media buttons, an info/SOS bar,
 * an email or share button, and Map and My Schedule menu items. onCreate reads the intent extras,
 * works out landmarkId, then builds the screen in a fixed order: layout, background, tour,
 * content, WebView, email button, info bar and event state. Each database read is wrapped in
 * lock() and unlock() inside try/finally. Links tapped in the page are caught by the WebView
 * client and sent to activities according to their scheme. Results of Twitter and Facebook posts
 * come back through the delegate callbacks at the end.
 */
package com.zenvevia.amp.lib.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.gps_map.share.MailTo;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.photoshare.PhotoshareConstants;
import com.zenvevia.amp.lib.res.ResourceUtils;
import com.zenvevia.amp.lib.schedule.EventManager;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.sn.facebook.FacebookPostListener;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.video.VideoViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the delegate for tweet results, WebView reload requests and Facebook post results;
 * rootId is inherited from AMPActivity and set in onCreate.
 */
public class PageActivity extends AMPActivity implements PhotoshareConstants,
		TwitterHelper.TweetDelegate, AbstractWebviewManager.WebviewManagerDelegate, FacebookPostListener {

	protected boolean handledResource;
	/**
	 * Menu item ids offset from Menu.FIRST; onCreateOptionsMenu adds MAP and onPrepareOptionsMenu
	 * adds SCHEDULE.
	 */
	protected static final int MAP = Menu.FIRST+1;
	protected static final int DIRECTIONS = Menu.FIRST+2;
	protected static final int SCHEDULE = Menu.FIRST+3;
	private static final String TAG = "PageActivity";
	private String title;
	private String content;
	private WebView webview;
	/**
	 * Stays -1 until onCreate resolves it; the Map menu item is only offered when it is 0 or more.
	 */
	protected int landmarkId = -1;
	RelativeLayout bar;
	boolean hasTour;
	private boolean isInfo;
	private int pageId;
	private boolean isEvent;
	private boolean inMySchedule;
	private DatabaseService database;
	private boolean showEmail;
	private boolean showShare;
	/**
	 * Rebuilt on each share tap; the dialog listener indexes into it by position, so its order
	 * must match the items shown.
	 */
	private List<String> shareItems;
	/**
	 * Text posted to Twitter or Facebook; setupEmailButton sets it only when the email button is
	 * off.
	 */
	private String shareContent;
	private final String FACEBOOK = "Facebook";
	private final String TWITTER = "Twitter";
	private final String EMAIL = "Email";
	private int eventId;
	/**
	 * Set only when a tweet comes from the share dialog, so handleTweetResult ignores results of
	 * the startup tweet prompt.
	 */
	private boolean shareByTweet;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = getIntent().getStringExtra("Name");
		// Defaults to -1, unlike rootId below, and is only used to look up a page background
		// image.
		pageId = getIntent().getIntExtra("Id", -1);
		isInfo = getIntent().getBooleanExtra("InfoPage", false);
		setTitle(title);
		database = Factory.getMainDatabase();

		// Runs before setRootId, so it reads the Id extra itself rather than rootId.
		setupSNPrompts(savedInstanceState);
		
		setRootId(getIntent().getIntExtra("Id", 0));
		Log.d(TAG, "root id is " + rootId);
		String itemType = getIntent().getStringExtra("ItemType");
		Log.d(TAG, "item type is " + itemType);
		// The ItemType extra must be present, because equalsIgnoreCase is called on it directly;
		// the info button passes "Page".
		if(itemType.equalsIgnoreCase("Location"))
		{
			landmarkId = rootId;
			Log.d(TAG, "itemType = location.");
		}
		else if (itemType.equalsIgnoreCase("Event"))
		{
			// For events, rootId holds the event id, so the location is looked up through the
			// event.
			landmarkId = LocationInfoManager.getLocationIdForEventId(rootId);
		}
		
		// Fallback for other item types, and for events with no location. For example, "Page"
		// leaves landmarkId at -1, so the location is looked up by rootId.
		if(landmarkId <=0)
		{
			landmarkId = LocationInfoManager.getLocationIdForId(rootId);
		}
		Log.d(TAG, "landmarkId is " + landmarkId);

		// Sets the content view; every findViewById below depends on this running first.
		setupUI();

		LinearLayout layout = (LinearLayout) findViewById(R.id.scrollview);
		setupBackground(layout);

		try {
			database.lock();
			// parseBoolean gives true only for "true" in any letter case, so a missing or odd
			// value leaves the tour off.
			hasTour = Boolean.parseBoolean(database.getItemExtraProperty(
					rootId, "tourenabled", "false"));
		} finally {
			database.unlock();
		}
		if (hasTour) {
			setupTour();
		}

		// Content must be stored before setupWebview, which loads it and reads it again for invite
		// links.
		String extended = getIntent().getStringExtra("Content");
		setupContent(extended);

		setupWebview();
		
		setupEmailButton();
		
		// Pages flagged InfoPage get no info bar.
		if(!isInfo)
		{
			setupInfoBar();
		}
		
		// Runs last; it only sets the fields that the options menu reads later.
		if(itemType.equalsIgnoreCase("Event"))
		{
			setupEvent();
		}
	}

	/**
	 * Records the event id and whether it is already in My Schedule, so onPrepareOptionsMenu can
	 * label the SCHEDULE item.
	 */
	private void setupEvent()
	{
		isEvent = true;
		eventId = getIntent().getIntExtra("EventId", 0);
		
		EventService svc = new EventManager(this);
		inMySchedule = svc.getMySchedule(eventId);
		
	}

	/**
	 * The bar shows when the item has non-blank "information" text or the intent asks for SOS.
	 * Each button uses INVISIBLE so it keeps its space in the bar, while the whole bar uses GONE.
	 */
	private void setupInfoBar()
	{
		boolean showInfoBar = false;
		Display display = getWindowManager().getDefaultDisplay();
		display.getWidth();
		display.getHeight();
		
		bar = (RelativeLayout) findViewById(R.id.info_bar);
		if(bar != null)
		{
			Button alertButton = (Button)findViewById(R.id.alert_button);
			Button infoButton = (Button)findViewById(R.id.info_button);
			
			
			String infoContent = null;
			try {
				database.lock();
				infoContent = database
						.getItemExtraProperty(rootId, "information");
			} finally {
				database.unlock();
			}
			
			// Trimming makes text that is only whitespace count as no information.
			if (infoContent != null && infoContent.trim().length() > 0) {
				showInfoBar = true;
				infoButton.setVisibility(View.VISIBLE);
			} else {
				infoButton.setVisibility(View.INVISIBLE);
			}

			boolean showSOS = getIntent().getBooleanExtra("showSOS", false);
			if(showSOS)
			{
				showInfoBar = true;
				alertButton.setVisibility(View.VISIBLE);
			}
			else {
				alertButton.setVisibility(View.INVISIBLE);
			}
			
			if(showInfoBar)
			{
				bar.setVisibility(View.VISIBLE);
			}
			else
			{
				bar.setVisibility(View.GONE);
			}
			
			// Listeners are attached even when the buttons are hidden.
			setupInfoButton(infoButton,infoContent);
			setupAlertButton(alertButton);
		}
		
		
	}

	/**
	 * Opens another PageActivity with the information text as its Content; no Id is passed, so
	 * that page has rootId 0 and pageId -1.
	 */
	private void setupInfoButton(Button infoButton,final String infoContent)
	{
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent().setClass(PageActivity.this,
						PageActivity.class);
				intent.putExtra("Content", infoContent);
				intent.putExtra("ItemType", "Page");
				startActivity(intent);
			}
		});
	}
	
	private void setupAlertButton(Button alertButton)
	{
		alertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The SOS alert only appears when the is_pbn boolean resource is true; otherwise
				// the tap does nothing.
				boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
				
				if(isPbn)
				{
					Factory.showSosAlert(PageActivity.this);
				}
			}
		});
	}
	
	/**
	 * Email takes priority over sharing: "sharecontent" is read only when "emailbutton" is not
	 * true. For example, emailbutton "true" gives email; "false" with sharecontent "Hi" gives
	 * share; neither hides the layout.
	 */
	private void setupEmailButton()
	{
		LinearLayout emailLayout = (LinearLayout)findViewById(R.id.email_layout);
		if(emailLayout != null)
		{
			// Reset before reading, so the click listener never sees values left over from an
			// earlier call.
			showEmail = false;
			showShare = false;
			shareContent = null;
			try {
				database.lock();
				showEmail = Boolean.parseBoolean(database
						.getItemExtraProperty(rootId, "emailbutton",
								"false"));
				Log.d(TAG, "setting show email to " + showEmail);
			} finally {
				database.unlock();
			}
			
			if(!showEmail)
			{
				try {
					database.lock();
					shareContent = database
							.getItemExtraProperty(
									rootId, "sharecontent");
					
					if (shareContent != null
							&& shareContent.trim().length() > 0) {
						Log.d(TAG, "share Cotnent is " + shareContent);
						showShare = true;
					}
				} finally {
					database.unlock();
				}
			}
			
			if(!showEmail && !showShare)
			{
				emailLayout.setVisibility(View.GONE);
			}
			else
			{
				emailLayout.setVisibility(View.VISIBLE);
				
				Button emailButton = (Button)findViewById(R.id.email_button);
				
				emailButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the showEmail field at click time, not the value at setup time.
						if(showEmail)
						{
							handleEmailIntent();
						}
						else
						{
							handleShareIntent();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Sends the page title as subject and the stored HTML content, converted to styled text, as
	 * body.
	 */
	private void handleEmailIntent() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
		startActivity(i);
	}
	
	/**
	 * Reads the comma-separated "shareoptions" app setting and keeps only Facebook, Twitter and
	 * Email, in any letter case. For example, "facebook,sms,Email" gives Facebook, Email, Cancel.
	 */
	private void handleShareIntent()
	{
		
		String shareOptions = null;
		try
		{
			database.lock();
			shareOptions = database.getAppDomainSetting("shareoptions");	
		}
		finally
		{
			database.unlock();
		}
		
		// The shareoptions setting must exist, since split is called on it directly.
		String[] shareOptionsArray = shareOptions.split(",");
		
		shareItems = new ArrayList<String>();
		
		for (String option : shareOptionsArray) {
			if(option.equalsIgnoreCase(FACEBOOK))
			{
				shareItems.add(FACEBOOK);
			}
			else if(option.equalsIgnoreCase(TWITTER))
			{
				shareItems.add(TWITTER);
			}
			else if(option.equalsIgnoreCase(EMAIL))
			{
				shareItems.add(EMAIL);
			}
		}
		
		// When no known option is configured, no dialog appears.
		if(shareItems.size() != 0)
		{
			// The array is sized before Cancel is appended; toArray returns a new, larger array
			// when the given one is too small, so Cancel is still shown.
			String shareItemsArray[] = new String[shareItems.size()];
			shareItems.add("Cancel");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Share Option");
			builder.setItems(shareItems.toArray(shareItemsArray), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					
					// The dialog was built from this same list, so pos maps straight to an item;
					// Cancel falls through to dismiss.
					String item = shareItems.get(pos);
					
					if(item.equalsIgnoreCase(FACEBOOK))
					{
						handleFacebookShare();
					}
					else if(item.equalsIgnoreCase(TWITTER))
					{
						handleTwitterShare();
					}
					else if(item.equalsIgnoreCase(EMAIL))
					{
						handleEmailIntent();
					}
					else
					{
						dialog.dismiss();
					}
				}
			});

			builder.show();
		}
	}
	
	/**
	 * When not logged in, offers a login that navigates to the social networking item; otherwise
	 * posts shareContent, with the result delivered to handleTweetResult.
	 */
	protected void handleTwitterShare() {
		TwitterHelper twitter = TwitterHelper.sharedHelper(this);
		if (!twitter.loggedIn) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PageActivity.this);
			builder.setTitle("");
			builder.setMessage(R.string.twitter_share_login_message);

			builder.setPositiveButton(R.string.login,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							
							intent = Factory.getNavigationManager()
									.getIntentForItem(PageActivity.this,
											Factory.getNavigationManager().getIdForSN());

							startActivity(intent);
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		} else {
			// Set before posting so the callback reports this share.
			shareByTweet = true;
			TwitterHelper.sharedHelper(this).postTweet(shareContent,
					PageActivity.this);
		}		
	}

	/**
	 * Same flow as Twitter: a login prompt if not logged in, otherwise a direct post whose result
	 * arrives in finishedFacebookRequest.
	 */
	protected void handleFacebookShare() {
		if (!Factory.getFacebookHelper(PageActivity.this).loggedIn) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					PageActivity.this);
			builder.setTitle("");
			builder.setMessage(R.string.fb_share_login_message);

			builder.setPositiveButton(R.string.login,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							
								intent = Factory
										.getNavigationManager()
										.getIntentForItem(
												PageActivity.this,
												Factory.getNavigationManager()
														.getIdForSN());

							startActivity(intent);
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		} else {
			Factory.getFacebookHelper(PageActivity.this).postWithoutPrompt(
					shareContent, PageActivity.this);
		}		
	}

	/**
	 * The sponsor bar is started on each resume and cancelled in onPause, so it only runs while
	 * the page is visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SponsorService.handleSponsorBar((Button) findViewById(R.id.sponsor_bar3),
				this, rootId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SponsorService.cancelSponsorBar();
	}

	public void setRootId(int id) {
		rootId = id;
	}

	public void setupUI() {
		setContentView(R.layout.page);
	}

	/**
	 * The "" defaults make missing properties empty strings, which setupAVButtons treats as no
	 * media.
	 */
	private void setupTour() {
		String tourVideo;
		String tourAudio;
		try {
			database.lock();
			tourVideo = database.getItemExtraProperty(rootId, "tourvideo", "");
			tourAudio = database.getItemExtraProperty(rootId, "touraudio", "");
		} finally {
			database.unlock();
		}

		setupAVButtons(tourVideo, tourAudio);
	}

	/**
	 * Each button shows only when its URL is not blank, and the tour layout is hidden when neither
	 * is.
	 */
	private void setupAVButtons(final String tourVideo, final String tourAudio) {
		boolean haveVideo = false;
		boolean haveAudio = false;

		if (tourVideo != null && tourVideo.trim().length() > 0) {
			haveVideo = true;
		}

		if (tourAudio != null && tourAudio.trim().length() > 0) {
			haveAudio = true;
		}

		LinearLayout tourLayout = (LinearLayout) findViewById(R.id.tour_layout);

		if (!haveVideo && !haveAudio) {
			tourLayout.setVisibility(View.GONE);
		} else {
			tourLayout.setVisibility(View.VISIBLE);

			Button videoButton = (Button) findViewById(R.id.video_button);
			Button audioButton = (Button) findViewById(R.id.audio_button);

			if (haveVideo) {
				videoButton.setVisibility(View.VISIBLE);
				videoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startMediaView(tourVideo);
					}
				});
			} else {
				videoButton.setVisibility(View.GONE);
			}

			if (haveAudio) {
				audioButton.setVisibility(View.VISIBLE);
				audioButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startMediaView(tourAudio);
					}
				});
			} else {
				audioButton.setVisibility(View.GONE);
			}
		}
	}

	private void startMediaView(String url) {
		// For YouTube URLs the video id is the last path segment, cut at the first "&". For
		// example, a last segment "abc123&hl=en" gives "abc123".
		if (url.contains("youtube")) {
			String[] addressPieces = url.split("/");
			String videoId = addressPieces[addressPieces.length - 1]
					.split("&")[0];
			startVideo(videoId);
		} else {
			// Any other URL is played in VideoViewActivity, titled with the page name.
			Intent intent = new Intent(this, VideoViewActivity.class);
			intent.putExtra("VideoUrl", url);
			intent.putExtra("Name",
					getIntent().getStringExtra("Name"));
			startActivity(intent);
		}
	}

	/**
	 * Prompts only in connection mode 1 and only on a fresh start; a non-null savedInstanceState
	 * means recreation, so the prompts don't repeat. Each network the user is logged in to is
	 * offered the item's message.
	 */
	private void setupSNPrompts(final Bundle savedInstanceState) {
		//using savedInstanceState to determine if the activity is being recreated
		if (Factory.getConnectionMode().getCurrentMode() == 1 && savedInstanceState == null) {
			String socialNetworkingMessage;

			try {
				database.lock();
				socialNetworkingMessage = database.getItemExtraProperty(
						getIntent().getIntExtra("Id", 0),
						"SocialNetworkingMessage");
			} finally {
				database.unlock();
			}
			Log.d(TAG, "socialNetworkingMessage: " + socialNetworkingMessage);

			// A blank message means no prompt at all.
			if (socialNetworkingMessage != null
					&& socialNetworkingMessage.trim().length() != 0) {
				if (TwitterHelper.sharedHelper(this).loggedIn) {
					TwitterHelper
							.sharedHelper(this).promptToTweet(this,
									socialNetworkingMessage, this);
				}

				if (Factory.getFacebookHelper(this).loggedIn) {
					Factory.getFacebookHelper(this).promptToPost(socialNetworkingMessage);					
				}
			}
		}
	}

	/**
	 * Sets the background from the page image, the page colour, the global
	 * image, the app colour or the default resource, in that order.
	 */
	@Override
	public void setupBackground(View layout) {
		Drawable backgroundImage;
		backgroundImage = ImageFinder.getBackgroundImage(this,pageId);
		Log.d(TAG, "setupBackground page: id = "
				+ pageId);

		if (backgroundImage != null) {
			Log.d(TAG, "BackgroundName is NOT null setting drawable");
			Log.d(TAG, "Height is " + backgroundImage.getIntrinsicHeight()
					+ " width is " + backgroundImage.getIntrinsicWidth());
			layout.setBackgroundDrawable(backgroundImage);
		} else {
			// check for background color
			DatabaseService database = Factory.getMainDatabase();

			String bgColor = null;
			try {
				database.lock();
				bgColor = database.getItemExtraProperty(rootId,
						"backgroundcolor");
			} finally {
				database.unlock();
			}

			if (bgColor != null && !bgColor.isEmpty()) {

				// Expects "R,G,B" in decimal with alpha fixed at 255. For example, "255,128,0"
				// gives argb(255,255,128,0).
				String[] colorArray = bgColor.split(",");

				try {
					int color = Color.argb(255, Integer.parseInt(colorArray[0]),
							Integer.parseInt(colorArray[1]),
							Integer.parseInt(colorArray[2]));
					layout.setBackgroundColor(color);
				} catch (NumberFormatException e) {
					Log.e(TAG, "could not split as number:" + bgColor, e);
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.e(TAG, "could not split into three colors:" + bgColor, e);
				}

			} else {
				// Reached only when the page has no colour set at all.
				backgroundImage = ImageFinder.getGlobalBackgroundImage(this);
				if (backgroundImage != null) {
					Log.d(TAG, "Height is " + backgroundImage.getIntrinsicHeight()
							+ " width is " + backgroundImage.getIntrinsicWidth());

					layout.setBackgroundDrawable(backgroundImage);
				} else {
					
					String appBgColor = null;
					try {
						database.lock();
						appBgColor = database.getAppDomainSetting("backgroundcolor");
					} finally {
						database.unlock();
					}

					if (appBgColor != null && !appBgColor.isEmpty()) {
						String[] colorArray = appBgColor.split(",");
						
						try {
							int color = Color.argb(255, Integer.parseInt(colorArray[0]), Integer.parseInt(colorArray[1]), Integer.parseInt(colorArray[2]));
							layout.setBackgroundColor(color);
							// The return skips the drawable fallback; a malformed app colour falls
							// through to it instead.
							return;
						} catch (NumberFormatException e) {
							Log.e(TAG, "could not split as number:" + appBgColor, e);
						} catch (ArrayIndexOutOfBoundsException e) {
							Log.e(TAG, "could not split into three colors:" + appBgColor, e);
						}
						
					}

					// backgroundImage is still null in this branch, so this runs whenever the app
					// colour is missing or malformed.
					if (backgroundImage == null) {
						Log.d("MenuActivity", "BackgroundName is null");

						// Looks up a drawable named "background"; 0 means there is none, so white
						// is used.
						int res = AppDomain.getResID(getApplicationContext(),
								"background", "drawable");

						if (res != 0) {
							Log.d(TAG, "setting background to resource");
							layout.setBackgroundResource(res);
						} else {
							Log.d(TAG, "setting background to white");
							layout.setBackgroundColor(android.graphics.Color.WHITE);
						}
					}
				}
			}
		}
	}

	public void setupContent(String newContent) {
		content = newContent;
		Log.d(TAG, "setup content. content is " + content);
	}

	/**
	 * Reuses the WebView if one is already stored. JavaScript is enabled and JavascriptInterface
	 * is exposed as "amp", so page scripts can call amp.playMedia. Caching is turned off and
	 * drawing is not cached.
	 */
	public void setupWebview() {
		if (webview == null) {
			Log.d(TAG, "webview is null");

			webview = (WebView) findViewById(R.id.webview);
		}

		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(new JavascriptInterface(), "amp");
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webview.setWillNotCacheDrawing(true);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Catches every navigation and returns true, so the WebView itself never follows a link;
		// each scheme below starts an activity instead.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "URL is " + url);

				// "pbn:/42" becomes "42" and is opened directly as an item id; a non-numeric id
				// throws NumberFormatException.
				if (url.startsWith("pbn")) {
					String rowID = url.replaceFirst("pbn:/", "");

					Intent newIntent = Factory.getNavigationManager()
							.getIntentForItem(PageActivity.this,
									Integer.parseInt(rowID));
					
					startActivity(newIntent);
				} else if (url.startsWith("internal")) {
					String rowId = url.replaceFirst("internal://", "");

					if (rowId.endsWith("/")) {
						rowId = rowId.substring(0, rowId.length() - 1);
					}
					int itemId = ItemManager.getItemIdForItemSubItem(Integer
							.parseInt(rowId));

					Intent newIntent = Factory.getNavigationManager()
							.getIntentForItem(PageActivity.this, itemId);
					if (newIntent != null) {
						startActivity(newIntent);
					}
				} else if (url.startsWith("invite")) {
					// Builds an HTML invite email: a header, the page content (or "" when null), a
					// footer, a download prompt and a more-info link, all from string resources,
					// and offers it through a chooser.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/html");
					String bodyContent = "";
					if (content != null) {
						bodyContent = content;
					}

					String header = getString(R.string.invite_email_header);
					String footer = String.format(
							getString(R.string.invite_email_footer),
							getString(R.string.extended_app_name));

					String downloadPrompt = String.format(
							getString(R.string.invite_download_prompt),
							getString(R.string.extended_app_name));

					String moreInfo = getString(R.string.more_info_string);
					String moreInfoUrl = getString(R.string.more_info_url);
					String moreInfoUrlName = getString(R.string.more_info_url_name);

					String body = "<div style=\"font-family:Helvetica; font-size:13px;\"> <p>"
							+ header
							+ "</p>"
							+ "<p>"
							+ bodyContent.trim()
							+ "</p>"
							+ "<p style=\"color:#009900; font-size:12px;\">"
							+ "<b>"
							+ footer
							+ "</b>"
							+ "</p><p style=\"font-size:13px\">"
							+ downloadPrompt
							+ "<br><br>"
							+ moreInfo
							+ " <a href=\""
							+ moreInfoUrl
							+ "\"> "
							+ "<b>"
							+ moreInfoUrlName
							+ "</b></a></p></div>";
					String subject = getIntent().getStringExtra("Name");
					if (subject == null) {
						subject = "";
					}
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

					emailIntent.putExtra(Intent.EXTRA_TEXT,
							Html.fromHtml(body));
					startActivity(Intent.createChooser(emailIntent, "Email:"));

				} else if (url.contains("www.youtube.com")) {
					String[] addressPieces = url.split("/");
					String videoId = addressPieces[addressPieces.length - 1]
							.split("&")[0];
					startVideo(videoId);
				} else if (url.contains("maps.google.com")) {
					// use location from gps, falling back to network
					AmpLocationManager locationManager = Factory
							.getLocationManager();
					Location loc = locationManager.getLastKnownLocation("gps");
					if (loc == null) {
						loc = locationManager.getLastKnownLocation("network");
					}

					if (loc != null) {
						String gpsString = loc.getLatitude() + ","
								+ loc.getLongitude();
						url = url.replace("My Location", gpsString);
						url = url.replace("My%20Location", gpsString);

					}
					
					Intent intent = new Intent(getApplicationContext(),
							UrlActivity.class);
					intent.putExtra("Name", "Directions");
					intent.putExtra("Content", url);
					startActivity(intent);
					
				}

				else if (url.contains("mailto:")) {
					// Splits the mailto URL into recipient, subject, cc and body for a plain-text
					// send intent.
					MailTo mt = MailTo.parse(url);
					Log.d(TAG, "show email " + url);

					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
					i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					i.putExtra(Intent.EXTRA_CC, mt.getCc());
					i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
					startActivity(i);
					view.reload();

				} else if (url.startsWith("tel:")) {
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);

				}
				else if (!url.contains("about:blank")) {
					Intent intent = new Intent(getApplicationContext(),
							UrlActivity.class);
					String urlTitle = "Info - "
							+ getIntent().getStringExtra("Name");
					intent.putExtra("Name", urlTitle);
					intent.putExtra("Content", url);
					startActivity(intent);
				}

				return true;
			}
		});
		// Content is loaded after the client is installed, so links in it are caught.
		loadWebviewContent();
	}


	/**
	 * Rewrites an image array in the page script. For content such as `new
	 * Array("img/a.png","img/b.png")` followed by a newline and "var", jsArray is
	 * `"img/a.png","img/b.png"`. The two characters before "var" are cut off, so exactly two must
	 * follow the closing bracket. Content without "Array" comes back unchanged.
	 */
	private String handleJavascript(String content) {
		System.out.println("jsArray original content: " + content);
		String imageFilePrefix = "file://"+ getApplicationContext().getFilesDir() +"/";
		
		if (content != null && content.contains("Array")) {
			int arrayBegin = 0;
			int arrayEnd = 0;

			// A local variable that shadows the field and is fetched from the layout again.
			WebView webview = (WebView) findViewById(R.id.webview);
			webview.setVerticalScrollBarEnabled(false);

			// Returning true for ACTION_MOVE consumes drags, so the page can't be scrolled by
			// touch when it holds an array.
			webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});

			arrayBegin = content.indexOf("Array(") + 5;
			arrayEnd = content.indexOf("var", arrayBegin) - 2;

			String jsArray = content.substring(arrayBegin + 1, arrayEnd);
			Log.d(TAG, "jsArray: " + jsArray);

			String[] imageLinks = jsArray.split(",");
			for (String link : imageLinks) {
				// Strips the surrounding quotes, so "img/a.png" becomes img/a.png and its file
				// name is a.png.
				String regularLink = link.substring(1, link.length() - 1); 
			 	Log.d(TAG, "jsArray regular link: " + regularLink);
				
				String fileName = regularLink.substring(regularLink.lastIndexOf("/") + 1);
				Log.d(TAG, "fileName = " + fileName);	

				String md5Link = WebViewManager.getMD5ImagePath(regularLink);
				Log.d(TAG, "md5Link : " + md5Link);
				
				// Every occurrence of the image's MD5 path in the content is replaced by the bare
				// file name.
				content = content.replace(md5Link, (fileName));
	
				// Links with no bundled resource keep their original text in the array.
				if(ImageFinder.checkResources(fileName, this) == 0) {			
					continue;
				}
				
				saveImageToFilesDir(fileName);
				String newLink = "\"" + imageFilePrefix + fileName + "\"";
				Log.d(TAG, "jsArray md5: " + newLink);

				jsArray = jsArray.replace(link, newLink);
			}
			Log.d(TAG, "jsArray complete: " + jsArray);

			// Positions are found again because the replacements above may have changed the
			// content's length.
			arrayBegin = content.indexOf("Array(") + 5;
			arrayEnd = content.indexOf("var", arrayBegin) - 2;
			Log.d(TAG, "jsArray replace with: " + content.substring(arrayBegin, arrayEnd));
			
			// The old text starts at the "(", so "(" is put back in front of the rewritten array;
			// String.replace changes every occurrence of that text.
			content = content.replace(content.substring(arrayBegin, arrayEnd), "(" + jsArray);
			
			int finish = content.indexOf("Array");
			Log.d(TAG, "jsArray finish: " + content.substring(finish));
			
			return content;
		}
		
		return content;
	}
	
	
	/**
	 * Writes a bundled image to the files directory as PNG once; an existing file is left alone.
	 * PNG is lossless, so the quality of 100 has no effect. Errors are printed and the file may be
	 * left partly written.
	 */
	private void saveImageToFilesDir(String filename) {
		
		String path = getFilesDir()+"/"+filename;
		File file = new File(path);

		if (!file.exists()) {

			Log.d(TAG, "looking for file at '" + path + "'");
			
			int resId = ImageFinder.checkResources(filename, this);
			Log.d(TAG, "resId: " +  resId);
			
			if (resId != 0)
			{				
				try {
					Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), resId);
					Log.d(TAG, "is myBitmap null?: " + (myBitmap == null));
					
					OutputStream out  = new FileOutputStream(file);
					Log.d(TAG, "writing img to : " + file.getAbsolutePath());
					boolean success = myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					Log.d(TAG, "save image to files dir: " + success);

					out.flush();
					out.close();

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}
		}
	}

	/**
	 * Picks one of three sources. An Html extra of "eula" loads the raw EULA resource, and any
	 * other value gives an empty page. A parkingPercentFull extra fills the percentage into
	 * content. Otherwise the stored content is loaded.
	 */
	public void loadWebviewContent() {
		String htmlFile = getIntent().getStringExtra("Html");
		if (htmlFile != null) {
			String data = null;
			String htmldata = "<html><body></body></html>";
			if (htmlFile.equalsIgnoreCase("eula")) {
				data = ResourceUtils.loadResToString(R.raw.eula, this);
			}

			if (data != null) {
				WebViewManager man = new WebViewManager(this, rootId);
				data = man.getHtmlContent(this, data, true);
				htmldata = data;
			}

			loadWebviewContent(htmldata);
		} else if (getIntent().getStringExtra("parkingPercentFull") != null) {
			String percentFull = getIntent().getStringExtra(
					"parkingPercentFull");
			Log.d(TAG, "have capacity:" + percentFull);

			String data = content;
			// For example, "75" gives "75&#37;", which renders as 75%. Both the plain "%i%"
			// placeholder and its entity-encoded form are replaced.
			String percentString = percentFull + "&#37;";

			data = data.replace("%i%", percentString).replace("&#37;i&#37;",
					percentString);

			Log.d(TAG, "replaced parking:" + data);

			data = new WebViewManager(this, rootId)
					.getHtmlContent(this, data, false);

			loadWebviewContent(data);
		} else {
			Log.d(TAG, "load standard html");

			loadCachedFile(true);
			
		}
	}

	/**
	 * Wraps the stored content through WebViewManager; the local content shadows this.content,
	 * which is the value passed in.
	 */
	private void loadCachedFile(boolean firstLoad) {
		
		Log.d(TAG, "load cached file");
		
		WebViewManager man = new WebViewManager(this, rootId);
		String content;

		Log.d(TAG, "is content null?" + (this.content == null));
		content = man.getHtmlContent(this, this.content, true);
		loadWebviewContent(content);
	}

	private void loadWebviewContent(String content) {
		WebView webview = (WebView) findViewById(R.id.webview);
		// A colour of 0 is fully transparent, so the layout background shows behind the page.
		webview.setBackgroundColor(0);
		String s = handleJavascript(content);
		Log.d(TAG, "loading content:" + s);
		// The base URL makes relative references in the HTML resolve against the app's drawable
		// resources.
		webview.loadDataWithBaseURL("file:///android_res/drawable/", s,
				"text/html", "UTF8", null);

	}

	/**
	 * Asks the package manager whether any activity handles the vnd.youtube scheme; with none, an
	 * alert appears instead of a failed launch.
	 */
	private void startVideo(String videoID) {
		// try the YouTube player
		Intent i = new Intent(Intent.ACTION_VIEW,
				Uri.parse("vnd.youtube:" + videoID));
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(i,
				PackageManager.MATCH_DEFAULT_ONLY);

		boolean noPlayer = false;
		if (list.size() == 0) {
			noPlayer = true;
		}

		if (noPlayer) {
			AlertService.presentAlert(this, "Cannot play video",
					"Sorry, this video cannot be played");
		} else {
			startActivity(i);
		}
	}

	/**
	 * Search is not offered on this page; the alert explains this, and returning false cancels the
	 * search.
	 */
	@Override
	public boolean onSearchRequested() {
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
		return false;
	}
	
	/**
	 * Called before each showing of the menu; SCHEDULE is removed and added again so its label
	 * follows the current inMySchedule.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(isEvent)
		{
			menu.removeItem(SCHEDULE);
			
			Log.d(TAG, "add event to menu");
			String scheduleText;
			if(inMySchedule)
			{
				scheduleText = "Remove from My Schedule";
			}
			else
			{
				scheduleText = "Add to My Schedule";
			}
			menu.add(0, SCHEDULE, 2,scheduleText)
				.setIcon(R.drawable.icon_schedule);
		}
		else
		{
			Log.d(TAG, "don't add event to menu");

		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * When hosted inside a parent activity, the parent builds the menu first, and its true result
	 * is returned as is. Map is added only when landmarkId is 0 or more, mapId is positive and the
	 * map's showlocations is false. For example, landmark 12 on map 3 shows Map.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Activity parentAct = this.getParent();
		boolean handled;
		if(parentAct != null)
		{
			handled = (parentAct).onCreateOptionsMenu(menu);
			if(handled)
			{
				return handled;
			}
		}

		Log.d(TAG, "create options menu");

		int mapId = LocationInfoManager.getMapId(landmarkId);

		Log.d(TAG, "map Id: " + mapId);

		Boolean showLocations = SettingsManager.getBooleanSetting(Integer.valueOf(mapId),
				"showlocations", false);

		Log.d(TAG, "map showlocations property:" + showLocations);

		// map
		if ((landmarkId >= 0 && mapId > 0) && !showLocations) {
			menu.add(0, MAP, 1, "Map").setIcon(android.R.drawable.ic_menu_mapmode);
			handled = true;
		} else {
			Log.d(TAG, "creating super's optionsMenu");
			handled = super.onCreateOptionsMenu(menu);
		}
		
		return handled;
	}

	/**
	 * The parent gets the first chance at the selection. MAP opens the landmark's map with its id
	 * and name and returns true. SCHEDULE saves the flipped state, then falls through to super and
	 * returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity parentAct = this.getParent();
		if(parentAct != null)
		{
			boolean handled = (parentAct).onOptionsItemSelected(item);
			if(handled)
			{
				return handled;
			}
		}
		
		switch (item.getItemId()) { 
		
			// map
		case MAP:
			Intent intent;
			intent = Factory.getNavigationManager().getIntentForItem(this,
					LocationInfoManager.getMapId(landmarkId));
			
			Log.d(TAG, "setting landmarkId:" + landmarkId);
			intent.putExtra("LandmarkId", landmarkId);
			intent.putExtra("LandmarkName",
					getIntent().getStringExtra("Name"));
			startActivity(intent);
			
			return true; 
			
		
		case SCHEDULE:
				EventService svc = new EventManager(this);
				svc.updateMySchedule(eventId,!inMySchedule);
				
				// Flipped after saving, so the next onPrepareOptionsMenu shows the opposite label.
				inMySchedule = !inMySchedule;
			break;
			
		default:
			break;
		}
		
		super.onOptionsItemSelected(item);
		return false;

	}

	/**
	 * Reports only tweets sent from the share dialog: a toast on success, an alert on failure.
	 */
	@Override
	public void handleTweetResult(boolean success) {
		if(shareByTweet)
		{
			if (success)
			{
				Toast.makeText(this, R.string.twitter_share_success, Toast.LENGTH_SHORT).show();
			} else {
				AlertService.presentAlert(this, getString(R.string.tweet_error_title), getString(R.string.tweet_error_message));
			}
		}
	}

	@Override
	public void reloadWebview(String content) {
		// Skipped when rootId is 0; otherwise the view is cleared and the given content goes
		// through the same JavaScript rewrite and load path.
		if (rootId != 0) {
			webview.clearCache(false);
			webview.clearView();
			loadWebviewContent(content);
		}
	}

	/**
	 * Exposed to page scripts as "amp".
	 */
	final class JavascriptInterface {

		/**
		 * Opens the address as audio/mpeg in any app that can play it; when none exists the error
		 * is only logged.
		 */
		public void playMedia(final String mediaAddress) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);

			intent.setDataAndType(Uri.parse(mediaAddress), "audio/mpeg");

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Error when starting player activity");
			}
		}
	}

	/**
	 * Moves to the UI thread before showing the result; a null response is treated as failure.
	 */
	@Override
	public void finishedFacebookRequest(final String response) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.d(TAG, "finished facebook request");
				if ( response == null) {
					AlertService.presentAlert(PageActivity.this,
							getString(R.string.fb_post_error_title),
							getString(R.string.fb_post_error_message));
				} else {
					Toast.makeText(PageActivity.this, R.string.fb_share_success, Toast.LENGTH_SHORT).show();
				}				
			}});
	}

}
