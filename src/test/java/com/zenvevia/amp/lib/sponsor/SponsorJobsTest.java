/*
 * Robolectric tests, run with native graphics, for the sponsor bar, whose banners are told apart
 * by the colour of their background bitmap. The main screen's bar shows one banner and switches to
 * another after five seconds of main-looper time. A click opens the banner's page with a VIEW
 * intent, and the server's view and click counts under "124" must then match. An item with its own
 * ad keeps one banner however long the looper runs. shown() identifies the banner on screen, and
 * reported() waits for the uploads, which finish in the background.
 */
package com.zenvevia.amp.lib.sponsor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.MoreTabTest;

/** Banners are the stand-in's solid images: sponsor 1 gold, 2 teal, 3 (an item's ad only) red. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SponsorJobsTest extends MoreTabTest {

	/**
	 * Color.rgb sets alpha to 255, so a sampled pixel matches only if the banner bitmap is fully
	 * opaque at that point.
	 */
	private static final int GOLD = Color.rgb(255, 215, 0), TEAL = Color.rgb(0, 128, 128), RED = Color.rgb(178, 34, 34);

	/**
	 * Visibility is asserted first so that a hidden bar fails here instead of yielding a colour
	 * from a background that is not on screen. The cast needs a BitmapDrawable background, and any
	 * other drawable throws ClassCastException. Pixel (2, 2) stands for the whole banner, which
	 * holds only while the image is one solid colour and at least 3 by 3.
	 */
	private static int shown(Button bar) {
		assertEquals(View.VISIBLE, bar.getVisibility());
		return ((BitmapDrawable) bar.getBackground()).getBitmap().getPixel(2, 2);
	}

	/** The sponsor reports the stand-in got: at least minViews views and exactly clicks clicks. */
	private void reported(int sponsorId, int minViews, int clicks) {
		// Element 0 of sponsorCounts is views and element 1 is clicks. idleUntil polls because the
		// counts arrive only after background uploads. Views use >= because further rotations can
		// add views while the test waits.
		idleUntil(() -> server.sponsorCounts("124", sponsorId)[0] >= minViews && server.sponsorCounts("124", sponsorId)[1] == clicks);
	}

	@Test
	public void theBannerRotatesAndItsViewsAndClicksAreReported() {
		startMain();
		Button bar = main.findViewById(R.id.sponsor_bar);
		assertEquals(GOLD, shown(bar));
		// Five seconds on the main looper is enough for one rotation, so gold gives way to teal.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals(TEAL, shown(bar));

		// The click goes to whatever banner is up, which is now teal (sponsor 2). Sponsor 2
		// therefore gets the click, and sponsor 1 only ever gets its earlier view.
		bar.performClick();
		Intent visit = nextStarted();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals("http://127.0.0.1:8066/files/guide.html", visit.getDataString());
		reported(1, 1, 0);
		reported(2, 1, 1);
	}

	/** A view whose upload failed is sent again with the next rotation's. */
	@Test
	public void aViewWhoseUploadFailedIsSentWithTheNextRotation() {
		startMain();
		// With the server down, the first rotation's view upload fails. awaitBackgroundWork lets
		// that failed attempt end before the server is restarted.
		server.stop();
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		awaitBackgroundWork();
		startServer();
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		awaitBackgroundWork();
		// An exact 1 shows the failed view reached the server on the later upload, once: it was
		// neither dropped nor counted twice.
		assertEquals(1, server.sponsorCounts("124", 1)[0]);
	}

	@Test
	public void anItemWithItsOwnAdShowsItWithoutRotation() {
		startMain();
		Intent item = clickRow(openTab(main, "50_Menu"), "Weather");
		Activity weather = open(item);
		// The item screen uses its own bar id, sponsor_bar3, not sponsor_bar.
		Button bar = weather.findViewById(R.id.sponsor_bar3);
		assertEquals(RED, shown(bar));
		// Twelve seconds covers more than two five-second rotations, yet the same red banner is
		// still shown.
		shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS);
		assertEquals(RED, shown(bar));

		bar.performClick();
		assertEquals("http://127.0.0.1:8066/files/motel.html", nextStarted().getDataString());
		// A minViews of 0 means this check rests on the single click alone.
		reported(3, 0, 1);
	}
}
