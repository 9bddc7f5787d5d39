/*
 * Runs the photo share screens against a local Flickr server loaded from a JSON file. Before each
 * test the JVM's HTTP and HTTPS proxy properties point at that server, so the app's requests to
 * Flickr's hosts reach it; after each test they are cleared and the server stops. Sign-in fetches
 * the server's sign-in address by hand and hands its redirect to the in-app browser, whose result
 * goes back to the share screen. Choosing a photo is answered with a gallery result fed in through
 * receiveResult, and the app then opens the upload or e-mail screen.
 */
package com.zenvevia.amp.lib.photoshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.UrlActivity;

import flickr.FlickrServer;

/** Photo share menu, Flickr sign-in and upload, and e-mailing a photo, against the Flickr stand-in. */
public class PhotoShareJobsTest extends HostTest {

	/**
	 * Both schemes need a host and a port, so that HTTP and HTTPS requests both go through the
	 * proxy.
	 */
	private static final String[] PROXY = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" };

	private FlickrServer flickr;

	/** Flickr's fixed hosts reach the stand-in as the proxy (which serves no TLS). */
	@Before
	public void startFlickr() {
		flickr = FlickrServer.start(new File("stubs/flickr/data.json"));
		for (String p : PROXY)
			System.setProperty(p, p.endsWith("Host") ? "127.0.0.1" : String.valueOf(flickr.port()));
	}

	@After
	public void stopFlickr() {
		for (String p : PROXY)
			System.clearProperty(p);
		// The proxy properties are cleared before the server stops, so nothing is left pointing at
		// a closed port.
		flickr.stop();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private PhotoShareActivity photoShare() {
		// Row 7 of "20_Menu" is the photo share screen.
		return (PhotoShareActivity) open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), 7));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String signedIn(Activity share) {
		return text(share, R.id.loggedinas);
	}

	/** The banner opens Flickr's sign-in page; the user allows the app and the page sends the browser back. */
	private static void signInToFlickr(PhotoShareActivity share) throws Exception {
		share.findViewById(R.id.flickr_banner).performClick();
		Intent page = nextStarted();
		UrlActivity browser = (UrlActivity) open(page);
		// The sign-in address is in the "Content" extra; it is fetched here without following
		// redirects, so its Location header is where the sign-in page would send the browser.
		HttpURLConnection signIn = (HttpURLConnection) new URL(page.getStringExtra("Content")).openConnection();
		signIn.setInstanceFollowRedirects(false);
		WebView web = (WebView) browser.findViewById(R.id.webview);
		// Handing that address to the WebView client acts as the page navigating there, which is
		// where the browser activity catches the return.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
		idleUntil(browser::isFinishing);
		// Once the browser finishes, its result code and intent are delivered to the share screen,
		// as a result for the intent that opened the browser.
		shadowOf(share).receiveResult(page, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	/** A photo in the gallery. */
	private static File galleryPhoto() throws Exception {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		// Seed 66 makes every run draw the same pixels; random pixels compress poorly, so the JPEG
		// spans many kilobytes and the progress figures are not zero.
		Random noise = new Random(66);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				image.setRGB(x, y, noise.nextInt(0xFFFFFF));
		File photo = new File(app().getFilesDir(), "gemini.jpg");
		ImageIO.write(image, "jpg", photo);
		return photo;
	}

	/** The share menu's Choose button opens the gallery, which answers with the given photo. */
	private static UploadToFlickrActivity choose(PhotoShareActivity share, File photo) {
		share.findViewById(R.id.choose_photo_button).performClick();
		Intent pick = nextStarted();
		// The Choose button must send a pick intent; the reply carries the file's Uri, and the
		// share screen then opens the upload screen.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		return (UploadToFlickrActivity) open(nextStarted());
	}

	@Test
	public void photoShareMenuSignsInToFlickr() throws Exception {
		PhotoShareActivity share = photoShare();
		assertEquals(app().getString(R.string.logged_out_message), signedIn(share));

		signInToFlickr(share);
		assertEquals("Logged in as roadtripper", signedIn(share));
		// The token saved in FlickrPrefs must be one the server granted "write" permission.
		assertEquals("write", flickr.perms(app().getSharedPreferences("FlickrPrefs", Context.MODE_PRIVATE).getString("flickrAuthToken", null)));
		// A second tap on the banner while signed in signs the user out.
		share.findViewById(R.id.flickr_banner).performClick();
		assertEquals(app().getString(R.string.logged_out_message), signedIn(share));
	}

	@Test
	public void uploadToFlickrShowsItsProgressAndReportsWhenFlickrCantBeReached() throws Exception {
		// Saving a username and token beforehand lets the upload screen start signed in without
		// going through the browser.
		app().getSharedPreferences("FlickrPrefs", Context.MODE_PRIVATE).edit().putString("flickrUsername", "roadtripper")
				.putString("flickrAuthToken", "72157000000000066").commit();
		File photo = galleryPhoto();
		UploadToFlickrActivity upload = choose(photoShare(), photo);

		upload.findViewById(R.id.upload_button).performClick();
		// Progress is counted in whole kilobytes: a 150000-byte file gives 146, shown as "0/146
		// (KB)" with a bar maximum of 146.
		int kb = (int) photo.length() / 1024;
		assertEquals(View.VISIBLE, upload.findViewById(R.id.progress_layout).getVisibility());
		assertEquals(View.GONE, upload.findViewById(R.id.upload_button).getVisibility());
		assertEquals(app().getString(R.string.dialog_uploading_text), text(upload, R.id.progress_txt));
		assertEquals("0/" + kb + " (KB)", text(upload, R.id.progress_amount));
		assertEquals(kb, ((ProgressBar) upload.findViewById(R.id.progress_bar)).getMax());

		// The upload host is https://api.flickr.com, which no stand-in here can answer.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// After the failure the problem dialog is shown, the upload button comes back, progress is
		// hidden and the activity stays open.
		assertEquals(app().getString(R.string.dialog_problem_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.VISIBLE, upload.findViewById(R.id.upload_button).getVisibility());
		assertEquals(View.GONE, upload.findViewById(R.id.progress_layout).getVisibility());
		assertFalse(upload.isFinishing());
	}

	@Test
	public void emailingAPhotoSendsItToTheUploadAddress() {
		PhotoShareActivity share = photoShare();
		share.findViewById(R.id.share_photo_button).performClick();
		EmailPhotoActivity email = (EmailPhotoActivity) open(nextStarted());

		email.findViewById(R.id.choose_photo_button).performClick();
		Intent pick = nextStarted();
		// A media store image Uri with id 66; the e-mail screen must pass it on unchanged as
		// EXTRA_STREAM.
		Uri chosen = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "66");
		shadowOf(email).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));

		// The mail is wrapped in a chooser; the inner intent is a message/rfc822 addressed to the
		// upload address alone.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "photos@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(chosen, mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
