/*
 * Drives the postcard and photo booth screens in native graphics mode. Before each test the
 * package manager reports a camera; surfaceUp then fires the preview surface's callbacks so the
 * activity opens its camera and starts the preview. The test calls the activity's own picture
 * callback with a JPEG made here, and the activity composes the framed picture from it. E-mailing
 * first writes the picture into the media store at IMAGE_1, which the test catches in memory
 * through a registered output stream; saving writes a file under DCIM/Camera on external storage.
 */
package com.zenvevia.amp.lib.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;

/** Postcard and photo booth: the camera is Robolectric's; the shot it takes is made here. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostcardJobsTest extends HostTest {

	/**
	 * The media store Uri that both e-mail intents must carry, and the one whose output stream the
	 * test catches.
	 */
	private static final Uri IMAGE_1 = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");

	@Before
	public void theDeviceHasACamera() {
		// Runs before each test; the no-camera test turns the feature off again.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	private Intent exploreRow(int position) {
		return clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), position);
	}

	/** The screen's surface comes up, so the camera opens and shows its preview there. */
	private static void surfaceUp(View surface) {
		// Calls each callback's surfaceCreated and then reports a 480 by 800 surface, like a
		// portrait screen.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 800);
	}

	/** A portrait JPEG as the camera delivers it (Robolectric's camera hands back no picture data). */
	private static byte[] shot() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all zeros, so the shot is black; that is why the composed
		// picture is black at (240, 300).
		ImageIO.write(new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/**
	 * The bytes of the media store's first picture, kept in memory: this host's JVM does not open java.io
	 * to Robolectric, which it needs to close the media store's own files.
	 */
	private static ByteArrayOutputStream firstPictureInTheMediaStore() {
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// Once registered, a write to IMAGE_1 goes into this buffer; it must be registered before
		// the tap that shares the picture.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(IMAGE_1, stored);
		return stored;
	}

	private static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static File onlySavedPhoto() {
		// listFiles gives null when the folder does not exist, which assertNotNull reports before
		// the count is checked.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
		assertNotNull(saved);
		assertEquals(1, saved.length);
		return saved[0];
	}

	@Test
	public void postcardFramesTheShotThenSavesAndEmailsIt() throws Exception {
		PostcardActivity postcard = (PostcardActivity) open(exploreRow(10));
		ImageView frame = (ImageView) postcard.findViewById(R.id.postcard_frame);
		// Before a shot the frame shows the 640-pixel-wide frame artwork.
		assertEquals(640, shown(frame).getWidth());
		surfaceUp(postcard.findViewById(R.id.camera_surfacepc));
		assertTrue(shadowOf(postcard.mCamera).isPreviewing());

		// Calling the callback directly acts as the shutter; the activity then swaps its camera
		// button for the sharing buttons.
		postcard.mPictureCallback.onPictureTaken(shot(), postcard.mCamera);
		assertEquals(View.GONE, postcard.findViewById(R.id.camera_button).getVisibility());
		assertEquals(View.VISIBLE, postcard.findViewById(R.id.facebook_button).getVisibility());
		Bitmap card = shown(frame);
		assertEquals(480, card.getWidth());
		// The composed card is 480 by 617: it keeps the shot's width, but not its 640-pixel
		// height; the saved file decodes to the same height.
		assertEquals(617, card.getHeight());
		assertEquals(Color.BLACK, card.getPixel(240, 300));

		postcard.findViewById(R.id.save_button).performClick();
		Bitmap saved = BitmapFactory.decodeFile(onlySavedPhoto().getPath());
		assertEquals(617, saved.getHeight());
		assertEquals(View.VISIBLE, postcard.findViewById(R.id.camera_button).getVisibility());

		ByteArrayOutputStream stored = firstPictureInTheMediaStore();
		postcard.mPictureCallback.onPictureTaken(shot(), postcard.mCamera);
		postcard.findViewById(R.id.facebook_button).performClick();
		// Item 0 of the share dialog sends by e-mail: ACTION_SEND for image/jpeg with a subject,
		// text and the IMAGE_1 stream, and a non-empty buffer shows that the picture was written
		// first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/jpeg", mail.getType());
		assertEquals("Greetings from Route 66", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Wish you were here!", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(IMAGE_1, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(stored.size() > 0);
	}

	@Test
	public void photoBoothFramesTheShotAndEmailsItWithThePhoto() throws Exception {
		PhotoBoothActivity booth = (PhotoBoothActivity) open(exploreRow(3));
		surfaceUp(booth.findViewById(R.id.camera_surface));

		booth.mPictureCallback.onPictureTaken(shot(), booth.mCamera);
		ImageView frame = (ImageView) booth.findViewById(R.id.photo_frame);
		assertEquals(480, shown(frame).getWidth());
		assertEquals(Color.BLACK, shown(frame).getPixel(240, 300));
		assertEquals(View.VISIBLE, booth.findViewById(R.id.email_button).getVisibility());

		ByteArrayOutputStream stored = firstPictureInTheMediaStore();
		booth.findViewById(R.id.email_button).performClick();
		Intent mail = nextStarted();
		assertEquals("image/jpeg", mail.getType());
		assertEquals(IMAGE_1, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(stored.size() > 0);
		assertEquals(View.VISIBLE, booth.findViewById(R.id.camera_button).getVisibility());
		// After the e-mail the booth goes back to camera mode, so another shot is taken before
		// saving.
		assertEquals(View.GONE, booth.findViewById(R.id.email_button).getVisibility());

		booth.mPictureCallback.onPictureTaken(shot(), booth.mCamera);
		booth.findViewById(R.id.save_button).performClick();
		// The booth saves the same 617-pixel height as the postcard.
		assertEquals(617, BitmapFactory.decodeFile(onlySavedPhoto().getPath()).getHeight());
	}

	@Test
	public void withoutACameraPostcardAndPhotoBoothOnlySaySo() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		android.app.Activity explore = openTab(startApp(R.id.choiceBtn1), "20_Menu");
		// Rows 10 and 3 are the postcard and the photo booth; without a camera each tap only shows
		// the alert.
		for (int row : new int[] { 10, 3 }) {
			tapRow(list(explore), row);
			assertEquals("No Camera Detected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// peekNextStartedActivity leaves the queue as it is, so the second pass checks again
			// that no activity started.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		}
	}
}
