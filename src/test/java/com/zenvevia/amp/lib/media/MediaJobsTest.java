/*
 * Drives the app's media screens under Robolectric: each test opens a row of the "50_Menu" tab,
 * then checks what the opened activity did with the clip's address. Robolectric's media player
 * shadow is primed for a data source before the activity opens, because the player looks up its
 * duration or its failure by the exact source it is handed. Primed media info lets the stream
 * start; a primed IOException makes opening it fail.
 */
package com.zenvevia.amp.lib.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.radio.AudioPlayerActivity;
import com.zenvevia.amp.lib.video.VideoViewActivity;

public class MediaJobsTest extends HostTest {

	/**
	 * Must equal the address the app's content gives both media rows, because the player shadow is
	 * primed and checked by this exact source.
	 */
	private static final String CLIP = "http://127.0.0.1:8066/files/roadtrip.mp3";

	/**
	 * Starts the app, opens the "50_Menu" tab, clicks the row with this name and opens the
	 * activity that the click started.
	 */
	private Activity openFromMore(String row) {
		return open(clickRow(openTab(startApp(R.id.choiceBtn1), "50_Menu"), row));
	}

	@Test
	public void theRadioReadsItsPlaylistAndPlaysAndPausesTheStream() {
		// Robolectric's MediaInfo takes a duration and a preparation delay: a 3000 ms clip that
		// prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new MediaInfo(3000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The activity builds its own player, so a create listener is the only way to reach that
		// player's shadow.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Activity radio = openFromMore("Route 66 Radio");
		assertEquals(AudioPlayerActivity.class, radio.getClass());
		// Preparing and starting run on the looper, so the test idles until the first player is
		// STARTED instead of asserting at once.
		idleUntil(() -> !players.isEmpty() && players.get(0).getState() == State.STARTED);
		assertEquals(DataSource.toDataSource(CLIP), players.get(0).getDataSource());
		assertEquals("Route 66 Radio", ((TextView) radio.findViewById(R.id.song_title)).getText().toString());
		// The button's background resource shows the state: pause artwork while playing, play
		// artwork once paused.
		assertEquals(R.drawable.rskin_pause_button, shadowOf(radio.findViewById(R.id.play_pause_button).getBackground()).getCreatedFromResId());

		radio.findViewById(R.id.play_pause_button).performClick();
		assertEquals(State.PAUSED, players.get(0).getState());
		assertEquals(R.drawable.rskin_play_button, shadowOf(radio.findViewById(R.id.play_pause_button).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aStreamThatCannotBeOpenedEndsInTheAudioErrorAlert() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(CLIP), new IOException("stream unreachable"));
		Activity radio = openFromMore("Route 66 Radio");
		// A ProgressDialog is showing while the stream loads; once the latest dialog is something
		// else, the error alert has replaced it.
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(radio.getString(R.string.audio_error_message), shadowOf(alert).getMessage().toString());
		assertEquals(R.drawable.rskin_play_button, shadowOf(radio.findViewById(R.id.play_pause_button).getBackground()).getCreatedFromResId());
	}

	@Test
	public void anMp3ItemPlaysInTheVideoView() {
		Activity player = openFromMore("Road Trip Clip");
		assertEquals(VideoViewActivity.class, player.getClass());
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
		// The VideoView gets the mp3 address as it is and is told to start.
		assertEquals(CLIP, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
