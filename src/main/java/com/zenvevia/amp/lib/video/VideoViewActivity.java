/*
 * Plays the address in the VideoUrl extra in a VideoView with a MediaController. The title comes
 * from the Name extra. Any playback error shows a dialog that cannot be cancelled, and its OK
 * button closes the activity.
 */
package com.zenvevia.amp.lib.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;

/**
 * Plays the video or audio address in the VideoUrl extra with the standard media controls.
 */
public class VideoViewActivity extends Activity
{
	private static final String TAG = "VideoViewActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		setTitle(getIntent().getStringExtra("Name"));
		String url = getIntent().getStringExtra("VideoUrl");
		MyLog.d(TAG, "playing " + url);
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		MediaController controller = new MediaController(this);
		// The controller is positioned relative to the video view.
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				MyLog.d(TAG, "media error " + what + "/" + extra);
				new AlertDialog.Builder(VideoViewActivity.this)
					.setTitle(R.string.media_error_title)
					.setMessage(R.string.video_error_message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) { finish(); }
					})
					.setCancelable(false)
					.show();
				// Returning true marks the error as handled, so VideoView does not run its own
				// error handling as well as this dialog.
				return true;
			}
		});
		// A missing extra becomes an empty string, so Uri.parse never gets null. Surrounding
		// whitespace is trimmed from the address.
		videoView.setVideoURI(Uri.parse(url == null ? "" : url.trim()));
		videoView.requestFocus();
		videoView.start();
	}
}
