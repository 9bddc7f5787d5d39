/*
 * Plays an internet radio playlist. onCreate wires the play/pause and volume buttons, fetches the
 * playlist on a background thread, and returns to the UI thread to start the first entry or report
 * an error. playNext walks the streams in order and releases the previous player first. A setup
 * exception or a player error moves on to the next entry, and running past the last entry shows
 * the error alert. The destroyed flag stops this chain once the activity is gone, and prepared
 * blocks play/pause until the current stream is ready.
 */
package com.zenvevia.amp.lib.radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Internet radio: reads the .pls playlist in the Content extra (FileN=/TitleN= lines) and streams
 * its entries with MediaPlayer, moving to the next entry when one fails.
 */
public class AudioPlayerActivity extends AMPActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
	private static final String TAG = "AudioPlayerActivity";

	private final List<String> streams = new ArrayList<String>();
	private final List<String> titles = new ArrayList<String>();
	/**
	 * Starts at -1 so that the first playNext lands on index 0.
	 */
	private int streamIndex = -1;
	private MediaPlayer player;
	private AudioManager audioManager;
	private View playPauseButton;
	/**
	 * Set in onDestroy. playNext and showError check it because the playlist thread and player
	 * callbacks can report after the activity is gone.
	 */
	private boolean destroyed;
	private boolean prepared;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		String name = getIntent().getStringExtra("Name");
		setTitle(name);
		((TextView) findViewById(R.id.song_artist)).setText(name);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		playPauseButton = findViewById(R.id.play_pause_button);
		playPauseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Taps are ignored before the stream is prepared and after every stream has
				// failed.
				if (player == null || !prepared)
					return;
				if (player.isPlaying())
					player.pause();
				else
					player.start();
				showPlaying(player.isPlaying());
			}
		});
		findViewById(R.id.volume_up_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
		});
		findViewById(R.id.volume_down_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
		});
		showPlaying(false);

		final String playlistUrl = getIntent().getStringExtra("Content");
		new Thread(new Runnable()
		{
			public void run()
			{
				final boolean loaded = loadPlaylist(playlistUrl);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (loaded)
							playNext();
						else
							showError();
					}
				});
			}
		}).start();
	}

	private boolean loadPlaylist(String playlistUrl)
	{
		try
		{
			// The reader uses the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(playlistUrl.trim()).openStream()));
			try
			{
				for (String line; (line = reader.readLine()) != null;)
				{
					line = line.trim();
					int eq = line.indexOf('=');
					// Keys are matched case-insensitively. A line with no '=', or starting with
					// '=', gets an empty key and is skipped. For example, "File1=x" adds x as a
					// stream and "Title1=Jazz" sets the title.
					String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
					if (key.matches("file\\d+"))
						streams.add(line.substring(eq + 1).trim());
					else if (key.matches("title\\d+") && titles.isEmpty())
						titles.add(line.substring(eq + 1).trim());
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			MyLog.d(TAG, "playlist failed: " + e);
		}
		// If reading fails after some FileN lines, the playlist still counts as loaded and the
		// entries found are played.
		return !streams.isEmpty();
	}

	private void playNext()
	{
		releasePlayer();
		if (destroyed)
			return;
		// For example, with 2 streams the third call moves the index to 2 and shows the error.
		if (++streamIndex >= streams.size())
		{
			showError();
			return;
		}
		if (!titles.isEmpty())
			((TextView) findViewById(R.id.song_title)).setText(titles.get(0));
		try
		{
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setDataSource(streams.get(streamIndex));
			// Preparation is asynchronous: onPrepared or onError continues the flow.
			player.prepareAsync();
		}
		catch (Exception e)
		{
			MyLog.d(TAG, "stream failed: " + e);
			// Each retry advances the index, so the chain ends after the last stream.
			playNext();
		}
	}

	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		mp.start();
		showPlaying(true);
	}

	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		MyLog.d(TAG, "media error " + what + "/" + extra);
		playNext();
		// Returning true marks the error as handled.
		return true;
	}

	private void showPlaying(boolean playing)
	{
		playPauseButton.setBackgroundResource(playing ? R.drawable.rskin_pause_button : R.drawable.rskin_play_button);
	}

	private void showError()
	{
		showPlaying(false);
		if (!destroyed)
			AlertService.presentAlert(this, getString(R.string.media_error_title), getString(R.string.audio_error_message));
	}

	private void releasePlayer()
	{
		// Cleared even when there is no player, so a play/pause tap between streams does nothing.
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Set before the release, so any later playNext returns at once.
		destroyed = true;
		releasePlayer();
		super.onDestroy();
	}
}
