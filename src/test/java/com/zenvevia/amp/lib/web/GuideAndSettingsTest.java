/*
 * Robolectric tests that drive the app's user-guide and settings screens through the HostTest
 * helpers and check the results through shadows, preferences and files. The guide test opens
 * UserGuideActivity with a bookmark extra and checks the loaded HTML and the anchor jump. It then
 * calls the page bridge's playMedia and checks the started player Intent, and finally checks that
 * an outside link drops the "amp" interface. The settings test changes text size and sound, leaves
 * with back, and reads both the "ttt_prefs" values and styles.css in the app's files directory.
 * The page tab is reopened after each change, and only then is the sheet read.
 */
package com.zenvevia.amp.lib.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsActivity;
import com.zenvevia.amp.lib.UserGuideActivity;

public class GuideAndSettingsTest extends HostTest {

	/** The guide opened from the GPS photo screen's "User Guide" option jumps to its part and plays its media. */
	@Test
	public void userGuideShowsTheMapsGuideAtItsBookmarkAndPlaysItsMedia() throws Exception {
		MainActivity main = startApp(R.id.choiceBtn1);
		Intent intent = new Intent(main, UserGuideActivity.class);
		intent.putExtra("bookmark", main.getString(R.string.add_photo_bookmark));
		Activity guide = open(intent);
		WebView view = (WebView) guide.findViewById(R.id.webview);
		assertTrue(shadowOf(view).getLastLoadData().data.contains("Tap the camera to add a photo"));
		// Robolectric does not run the page, so the test fires the page-finished callback itself;
		// the load expected in return is a javascript: URL that moves to the #addphoto anchor.
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		assertEquals("javascript:location.href=\"#addphoto\"", shadowOf(view).getLastLoadedUrl());
		Object bridge = shadowOf(view).getJavascriptInterface("amp");
		// The bridge's class is known here only at run time, so playMedia is found by reflection,
		// and setAccessible lets the call through whatever its access level.
		Method play = bridge.getClass().getDeclaredMethod("playMedia", String.class);
		play.setAccessible(true);
		play.invoke(bridge, "http://127.0.0.1:8066/files/roadtrip.mp3");
		Intent player = nextStarted();
		// An .mp3 URL is expected to leave as a VIEW Intent typed audio/mpeg, that is, for an
		// outside player.
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("audio/mpeg", player.getType());

		// A site that the guide links to gets no bridge.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/");
		assertNull(shadowOf(view).getJavascriptInterface("amp"));
	}

	/** The screen is readable; large text and sound off are kept, and the next page's style sheet uses the domain's large size, then the small one. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void settingsKeepTextSizeAndSoundAndPagesUseTheSize() throws Exception {
		MainActivity main = startApp(R.id.choiceBtn1);
		openTab(main, "10_Page");
		// Row 15 of the 50_Menu list is taken to be the settings entry; the instanceof check below
		// fails if the menu order moves it.
		Activity settings = open(clickRow(openTab(main, "50_Menu"), 15));
		assertTrue(settings instanceof SettingsActivity);
		assertTrue(((RadioButton) settings.findViewById(R.id.medium_text_radio)).isChecked());
		// The method runs in Robolectric's NATIVE graphics mode, so the views checked here draw
		// with real graphics rather than no-op shadows.
		assertReadable(settings.getWindow().getDecorView());
		((RadioButton) settings.findViewById(R.id.large_text_radio)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.sound_toggle)).setChecked(false);
		settings.onBackPressed();
		// The preferences are read only after onBackPressed, the point at which the test expects
		// the screen to have stored its choices.
		SharedPreferences prefs = settings.getSharedPreferences("ttt_prefs", 0);
		assertEquals("large", prefs.getString("savedTextOption", null));
		assertFalse(prefs.getBoolean("savedSoundToggle", true));
		openTab(main, "10_Page");
		String css = new String(Files.readAllBytes(new File(main.getFilesDir(), "styles.css").toPath()));
		// Large text is expected as font-size: 18px; the css string is the failure message, so a
		// mismatch prints the whole sheet.
		assertTrue(css, css.contains("font-size: 18px"));
		settings = open(clickRow(openTab(main, "50_Menu"), 15));
		((RadioButton) settings.findViewById(R.id.small_text_radio)).setChecked(true);
		settings.onBackPressed();
		openTab(main, "10_Page");
		css = new String(Files.readAllBytes(new File(main.getFilesDir(), "styles.css").toPath()));
		// Small text gives 12px, and the absence of 18px shows that the large rule was replaced,
		// not kept beside the new one.
		assertTrue(css, css.contains("font-size: 12px") && !css.contains("18px"));
	}
}
