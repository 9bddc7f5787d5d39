/*
 * Drives the QR scanner under Robolectric. scanner() opens it from the More tab and fires the
 * preview surface's callbacks. camera() reaches the scanner's camera by reflection, and frame()
 * paints a ZXing-encoded code into a preview buffer that the shadow camera hands to the scanner's
 * preview callback. The size field links these helpers: scanner() records the preview size before
 * the activity opens, and every frame is sized from it, so scanner() must run first in each test.
 */
package com.zenvevia.amp.lib.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.UrlActivity;

public class QrJobsTest extends HostTest {

	/**
	 * The preview size the shadow camera reports, set by scanner(); frames built from it have
	 * length width * height * 3 / 2, the NV21 size the callback expects.
	 */
	private Camera.Size size;

	/** The scanner from the More tab, its preview surface ready; the device camera reports a focus mode. */
	private Activity scanner() {
		// This camera is configured and released before the scanner activity is opened, so the
		// scanner opens the camera itself afterwards.
		Camera device = Camera.open();
		shadowOf(device.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		size = device.getParameters().getPreviewSize();
		device.release();

		// Starts the app, opens the 50_Menu tab, clicks its QR Scanner row and opens the intent
		// that the click started.
		Activity scanner = open(clickRow(openTab(startApp(R.id.choiceBtn1), "50_Menu"), "QR Scanner"));
		assertEquals(QrCaptureActivity.class, scanner.getClass());
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
		// The fake holder does not announce a surface by itself, so each callback the scanner
		// registered is told by hand that the surface was created.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return scanner;
	}

	@Test
	public void aScannedInternalCodeOpensTheItemItNames() throws Exception {
		Activity scanner = scanner();
		// ItemSubItem 80 places "Route 66 Association" under More.
		shadowOf(camera(scanner)).invokePreviewCallback(frame("internal://80", size.width, size.height));
		Intent opened = nextStarted();
		assertEquals(UrlActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Route 66 Association", opened.getStringExtra("Name"));
		assertEquals("http://127.0.0.1:8066/files/about.html", opened.getStringExtra("Content"));
	}

	@Test
	public void aFrameWithoutACodeKeepsScanningAndPlainTextIsShown() throws Exception {
		Activity scanner = scanner();
		Camera camera = camera(scanner);
		// An all-zero buffer of the right length contains no code, so the result view stays hidden
		// and the preview keeps running.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertEquals(View.GONE, scanner.findViewById(R.id.result_view).getVisibility());
		assertTrue(shadowOf(camera).isPreviewing());

		shadowOf(camera).invokePreviewCallback(frame("Get your kicks on Route 66", size.width, size.height));
		View result = scanner.findViewById(R.id.result_view);
		// Showing the result may happen after the callback returns, so the test idles until the
		// view is visible before reading the text.
		idleUntil(() -> result.getVisibility() == View.VISIBLE);
		assertEquals("Get your kicks on Route 66", ((TextView) scanner.findViewById(R.id.contents_text_view)).getText().toString());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	/** The camera the scanner opened and handed its preview callback to. */
	private static Camera camera(Activity scanner) throws Exception {
		// The field is private, so it is read by reflection; renaming the field in
		// QrCaptureActivity breaks this lookup.
		java.lang.reflect.Field camera = QrCaptureActivity.class.getDeclaredField("camera");
		camera.setAccessible(true);
		return (Camera) camera.get(scanner);
	}

	/** A camera preview frame (NV21: the luminance plane first) showing the code on white. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// Encodes at 300 by 300 pixels, so the preview must be at least that large in both
		// directions or the loop below indexes outside the luminance plane.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		byte[] yuv = new byte[width * height * 3 / 2];
		// Every byte, chroma included, is set to 255 so the luminance plane reads as white. For a
		// 640x480 preview that is 307200 luminance bytes plus 153600 chroma bytes.
		java.util.Arrays.fill(yuv, (byte) 255);
		// Centres the code: in a 640x480 frame, left = (640 - 300) / 2 = 170 and top = (480 - 300)
		// / 2 = 90.
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					yuv[(top + y) * width + left + x] = 0;
		return yuv;
	}
}
