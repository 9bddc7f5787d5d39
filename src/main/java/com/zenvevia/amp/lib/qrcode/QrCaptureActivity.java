/*
 * Scans QR codes from the camera preview. The camera is started from onResume when the preview
 * surface already exists, or from surfaceCreated. It is stopped on pause or when the surface is
 * lost. Frames are requested one at a time: each one-shot callback hands a frame to a
 * single-thread decoder, and the outcome returns to the UI thread. A miss requests the next frame,
 * while a hit ends scanning for good. The decoded text then picks a target screen, or is shown in
 * place when no screen applies.
 */
package com.zenvevia.amp.lib.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.UrlActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a QR code from the camera preview. "internal://N" opens the item of ItemSubItem N, web
 * addresses open in UrlActivity, any other text is shown on screen.
 */
public class QrCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private static final String TAG = "QrCaptureActivity";
	private static final String INTERNAL = "internal://";

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Once true, startCamera does nothing, so neither a resume nor a recreated surface restarts a
	 * finished scan.
	 */
	private boolean scanned;
	private ExecutorService decoder;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_capture);
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A new executor is created on each resume, because onPause shuts the previous one down.
		decoder = Executors.newSingleThreadExecutor();
		if (holder != null)
			startCamera();
	}

	@Override
	protected void onPause()
	{
		stopCamera();
		decoder.shutdownNow();
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		holder = surfaceHolder;
		startCamera();
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		holder = null;
		stopCamera();
	}

	private void startCamera()
	{
		// Prevents opening the camera twice when both onResume and surfaceCreated call this
		// method.
		if (camera != null || scanned)
			return;
		try
		{
			camera = Camera.open();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				camera.setDisplayOrientation(90);
			Camera.Parameters params = camera.getParameters();
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(params);
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Delivers one frame only. The next frame is requested after this one has been
			// decoded.
			camera.setOneShotPreviewCallback(this);
		}
		catch (Exception e)
		{
			MyLog.d(TAG, "camera failed: " + e);
			// Releases a partly opened camera before showing the alert.
			stopCamera();
			AlertService.presentAlert(this, getString(R.string.app_name), getString(R.string.msg_camera_framework_bug));
		}
	}

	private void stopCamera()
	{
		if (camera == null)
			return;
		// The callback is cleared before release, so no frame is delivered for a released camera.
		camera.setOneShotPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void onPreviewFrame(final byte[] data, Camera cam)
	{
		// The preview size is captured here, so the decoder task does not read camera parameters
		// itself.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		decoder.execute(new Runnable()
		{
			public void run()
			{
				String text = null;
				try
				{
					// The whole frame is used as the crop, starting at 0,0, without mirroring.
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
					text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
				}
				catch (ReaderException e)
				{
					// no code in this frame
				}
				final String result = text;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Runs on the UI thread. After a pause or surface loss the camera is null,
						// so no new frame is requested.
						if (result != null)
							handleResult(result);
						else if (camera != null)
							camera.setOneShotPreviewCallback(QrCaptureActivity.this);
					}
				});
			}
		});
	}

	private void handleResult(String text)
	{
		MyLog.d(TAG, "scanned: " + text);
		// Set before stopping the camera, so no later resume reopens it.
		scanned = true;
		stopCamera();
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		if (beep != null)
		{
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				// The player is released once the beep ends.
				public void onCompletion(MediaPlayer mp) { mp.release(); }
			});
			beep.start();
		}
		Intent intent = null;
		String lower = text.trim().toLowerCase();
		if (lower.startsWith(INTERNAL))
		{
			String childId = text.trim().substring(INTERNAL.length());
			if (childId.endsWith("/"))
				childId = childId.substring(0, childId.length() - 1);
			try
			{
				intent = Factory.getNavigationManager().getIntentForItem(this, ItemManager.getItemIdForItemSubItem(Integer.parseInt(childId)));
			}
			catch (NumberFormatException e)
			{
				// A non-numeric id leaves intent null, so the raw text is shown instead.
				MyLog.d(TAG, "bad internal link: " + text);
			}
		}
		else if (lower.startsWith("http://") || lower.startsWith("https://"))
		{
			// Passes this screen's Name extra on, together with the trimmed address.
			intent = new Intent(this, UrlActivity.class);
			intent.putExtra("Name", getIntent().getStringExtra("Name"));
			intent.putExtra("Content", text.trim());
		}
		if (intent != null)
		{
			startActivity(intent);
			// Finishing removes the scanner, so Back does not return to a stopped preview.
			finish();
			return;
		}
		// Reached for plain text, other schemes and failed internal links.
		View resultView = findViewById(R.id.result_view);
		if (resultView != null)
			resultView.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.contents_text_view)).setText(text);
	}
}
