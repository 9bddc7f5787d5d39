/*
 * Tests profile sign-in, posting and the Twitter feeds against a local Twitter server on port
 * 8073, which is started before and stopped after each test. Each test gets fresh proxy properties
 * that are cleared when it ends, so no later test inherits them. signInToTwitter plays the
 * browser's part in sign-in: it reads the sign-in page's redirect itself, hands the callback URL
 * to the WebView client, and returns the browser's result to the profile. Posts are checked
 * through the timeline the server records, newest first.
 */
package com.zenvevia.amp.lib.sn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.facebook.Facebook;
import com.zenvevia.amp.lib.sn.facebook.SessionStore;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.web.UrlActivity;

import twitter.TwitterServer;

/** Profile, posting and Twitter feeds, against the Twitter stand-in (Facebook's sign-in can't be had). */
public class SocialJobsTest extends HostTest {

	/**
	 * Set for each test and cleared after it; paired by index with the values built in
	 * startTwitter.
	 */
	private static final String[] PROPERTIES = { "http.proxyHost", "http.proxyPort" };

	private TwitterServer twitter;

	/**
	 * twitter4j.properties points twitter4j at the stand-in; the fixed twitter.com feeds reach it as the proxy.
	 */
	@Before
	public void startTwitter() {
		twitter = TwitterServer.start(8073, new File("stubs/twitter/data.json"));
		// The port is read back from the server instead of being assumed.
		String[] values = { "127.0.0.1", String.valueOf(twitter.port()) };
		for (int i = 0; i < PROPERTIES.length; i++)
			System.setProperty(PROPERTIES[i], values[i]);
	}

	@After
	public void stopTwitter() {
		twitter.stop();
		// Clearing the properties keeps later tests in the same JVM from routing through a stopped
		// server.
		for (String p : PROPERTIES)
			System.clearProperty(p);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static PbnProfileActivity profile(MainActivity main) {
		// The profile is the More tab's row at index 6.
		return (PbnProfileActivity) open(clickRow(openTab(main, "50_Menu"), 6));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The Twitter button opens the sign-in page; the user signs in there and the page sends the browser back. */
	private static void signInToTwitter(Activity profile) throws Exception {
		profile.findViewById(R.id.twitter_button).performClick();
		Intent page = nextStarted();
		UrlActivity browser = (UrlActivity) open(page);
		HttpURLConnection signIn = (HttpURLConnection) new URL(page.getStringExtra("Content")).openConnection();
		// Redirects are not followed, so the Location header, which holds the callback URL, can be
		// read from the sign-in response.
		signIn.setInstanceFollowRedirects(false);
		String callback = signIn.getHeaderField("Location");
		WebView web = (WebView) browser.findViewById(R.id.webview);
		// Hands the callback to the browser's WebView client as if the page had navigated there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		// Delivers the browser's result code and intent to the profile as the result for the page
		// intent.
		shadowOf(profile).receiveResult(page, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	@Test
	public void profileSignsInAndOutOfTwitterWhileFacebookSignInIsUnavailable() throws Exception {
		// Stores an earlier Facebook session before the profile opens, so the profile starts with
		// a saved session.
		Facebook earlier = new Facebook("fb-app-id");
		earlier.setAccessToken("token-from-an-earlier-run");
		SessionStore.save(earlier, app());
		PbnProfileActivity profile = profile(startApp(R.id.choiceBtn1));

		assertEquals(View.GONE, profile.findViewById(R.id.twitter_login_id).getVisibility());
		signInToTwitter(profile);
		assertEquals("Logged in as", text(profile, R.id.twitter_status));
		assertEquals("route66", text(profile, R.id.twitter_login_id));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.twitter_login_id).getVisibility());

		// A second tap signs out of Twitter: the shared helper is no longer logged in and the
		// twitterToken preference is removed.
		profile.findViewById(R.id.twitter_button).performClick();
		assertEquals(View.GONE, profile.findViewById(R.id.twitter_login_id).getVisibility());
		assertFalse(TwitterHelper.sharedHelper(profile).loggedIn);
		assertFalse(app().getSharedPreferences("TwitterPrefs", Context.MODE_PRIVATE).contains("twitterToken"));
		// The server signs in as neonsigns on its next page visit, so the second sign-in shows
		// that name.
		twitter.signInOnPage("neonsigns");
		signInToTwitter(profile);
		assertEquals("neonsigns", text(profile, R.id.twitter_login_id));

		// A stored session that Facebook can't confirm ends signed out, and signing in again is refused.
		ImageButton facebook = (ImageButton) profile.findViewById(R.id.facebook_button);
		facebook.performClick();
		assertFalse(Factory.getFacebookHelper(profile).loggedIn);
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.facebook_status).getVisibility());
		// The Facebook button keeps the facebook_login_sel image.
		assertEquals(R.drawable.facebook_login_sel, shadowOf(facebook.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void postingAStatusTweetsItAndClosesTheScreen() throws Exception {
		PbnProfileActivity profile = profile(startApp(R.id.choiceBtn1));
		signInToTwitter(profile);
		profile.findViewById(R.id.post_button).performClick();
		ProfilePostActivity post = (ProfilePostActivity) open(nextStarted());
		assertEquals(app().getString(R.string.logged_in_message), text(post, R.id.logged_in_tv));

		((EditText) post.findViewById(R.id.comment_box)).setText("Pie contest at noon #Route66");
		post.findViewById(R.id.post_button).performClick();

		// The post screen finishes once the tweet is sent, and the server's timeline lists the new
		// status first.
		idleUntil(post::isFinishing);
		assertEquals("Pie contest at noon #Route66", twitter.timeline("route66").get(0));
	}

	/** After a restart of the app's process the Twitter sign-in still holds: the profile shows it and posts are tweeted. */
	@Test
	public void aTwitterSignInOutlastsTheAppsRestartAndStillPosts() throws Exception {
		MainActivity main = startApp(R.id.choiceBtn1);
		signInToTwitter(profile(main));
		// Clearing the static ref field drops the shared helper, as a process restart would, so
		// the profile must rebuild the sign-in from what was stored.
		Field helper = TwitterHelper.class.getDeclaredField("ref");
		helper.setAccessible(true);
		helper.set(null, null);

		PbnProfileActivity profile = profile(main);
		assertEquals("route66", text(profile, R.id.twitter_login_id));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.twitter_login_id).getVisibility());
		profile.findViewById(R.id.post_button).performClick();
		ProfilePostActivity post = (ProfilePostActivity) open(nextStarted());
		((EditText) post.findViewById(R.id.comment_box)).setText("Back on Route 66 after a restart");
		post.findViewById(R.id.post_button).performClick();
		idleUntil(post::isFinishing);
		assertEquals("Back on Route 66 after a restart", twitter.timeline("route66").get(0));
	}

	@Test
	public void theNetworkChoosingPostScreenPostsAndSendsSignInsToTheProfile() throws Exception {
		PbnProfileActivity profile = profile(startApp(R.id.choiceBtn1));
		signInToTwitter(profile);
		// PBN builds open this variant from the profile's Post button.
		ProfilePostModActivity post = (ProfilePostModActivity) open(new Intent(profile, ProfilePostModActivity.class)
				.putExtra("Content", "<p>Sign in to share</p>"));

		// Facebook sign-in from this screen opens the profile and carries over the post's Content
		// extra.
		post.findViewById(R.id.fbloginbutton).performClick();
		Intent signIn = nextStarted();
		assertEquals(PbnProfileActivity.class.getName(), signIn.getComponent().getClassName());
		assertEquals("<p>Sign in to share</p>", signIn.getStringExtra("Content"));

		((EditText) post.findViewById(R.id.comment_box)).setText("Cruise night in Joliet");
		// The GPS publish button tweets as the signed-in route66 user and then finishes the
		// screen.
		post.findViewById(R.id.publish_button_gps).performClick();
		idleUntil(post::isFinishing);
		assertEquals("Cruise night in Joliet", twitter.timeline("route66").get(0));
	}

	@Test
	public void aFailedTweetIsReportedAndStillClosesThePost() throws Exception {
		PbnProfileActivity profile = profile(startApp(R.id.choiceBtn1));
		signInToTwitter(profile);
		profile.findViewById(R.id.post_button).performClick();
		ProfilePostActivity post = (ProfilePostActivity) open(nextStarted());

		// Twitter refuses a status its author has already posted.
		((EditText) post.findViewById(R.id.comment_box)).setText("The Gemini Giant has a fresh coat of paint.");
		post.findViewById(R.id.post_button).performClick();

		// The error dialog carries the tweet error title, the screen still finishes, and the
		// timeline keeps its 3 statuses.
		idleUntil(post::isFinishing);
		assertEquals(app().getString(R.string.tweet_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(3, twitter.timeline("route66").size());
	}

	@Test
	public void uploadingAPhotoWithACaptionNeedsFacebook() throws Exception {
		PbnProfileActivity profile = profile(startApp(R.id.choiceBtn1));
		signInToTwitter(profile);
		profile.findViewById(R.id.post_button).performClick();
		ProfilePostActivity post = (ProfilePostActivity) open(nextStarted());
		// Without Facebook sign-in, the photo button shows the Facebook login message.
		post.findViewById(R.id.photo_button).performClick();
		assertEquals(app().getString(R.string.fb_photo_share_login_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The upload screen, as the post screen opens it for a chosen photo: preview, caption, upload.
		File photo = new File(app().getFilesDir(), "shot.jpg");
		// Writes a 400x500 JPEG into the app's files directory for the upload screen to load by
		// path.
		Bitmap shot = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ProfileUploadPhotoActivity upload = (ProfileUploadPhotoActivity) open(new Intent(post, ProfileUploadPhotoActivity.class)
				.putExtra("ImagePath", photo.getPath()));
		// The upload screen shows the loaded photo as a BitmapDrawable background.
		assertTrue(upload.findViewById(R.id.photo_to_upload).getBackground() instanceof BitmapDrawable);
		((EditText) upload.findViewById(R.id.comment_box)).setText("At the Begin sign");
		// Clears earlier dialogs, so the check below sees the upload button's own dialog rather
		// than the photo button's.
		ShadowAlertDialog.reset();
		upload.findViewById(R.id.post_button).performClick();
		assertEquals(app().getString(R.string.fb_photo_share_login_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void twitterTimelineAndHashtagFeedsListTheirTweets() {
		MainActivity main = startApp(R.id.choiceBtn1);
		// The More tab's rows 0 and 1 open the timeline feed and the hashtag feed.
		ListActivity timeline = (ListActivity) open(clickRow(openTab(main, "50_Menu"), 0));
		ListActivity hashtag = (ListActivity) open(clickRow(openTab(main, "50_Menu"), 1));

		assertEquals(Arrays.asList("route66: Car show on Saturday, bring your fins. #Route66Fest",
				"route66: The Gemini Giant has a fresh coat of paint.",
				"route66: Breakfast at Lou Mitchell's, then west on Adams. #Route66"), tweets(timeline));
		// Unlike timeline rows, hashtag rows carry no author prefix.
		assertEquals(Arrays.asList("The Joliet motel sign is lit again tonight #route66 #neon",
				"Breakfast at Lou Mitchell's, then west on Adams. #Route66"), tweets(hashtag));
	}

	@SuppressWarnings("unchecked")
	private static List<String> tweets(ListActivity feed) {
		// Feeds load in the background, so the test waits until the adapter exists and has rows.
		idleUntil(() -> feed.getListAdapter() != null && feed.getListAdapter().getCount() > 0);
		ListAdapter adapter = feed.getListAdapter();
		List<String> tweets = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			tweets.add(((Map<String, String>) adapter.getItem(i)).get("tweet"));
		return tweets;
	}
}
