/*
 * Robolectric tests of the in-app browser, opened from row 2 of the "50_Menu" tab. It loads the
 * item's site and keeps link navigation inside its own WebView. It keeps the "amp" JavaScript
 * interface only while on that site. Bookmarks are added, edited and deleted through screens
 * started from its options menu, and ItemManager's bookmark list is checked after each step. A
 * last test shows that making item 401 a favourite leaves another browser page's Refresh option
 * working.
 */
package com.zenvevia.amp.lib.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;

public class BrowserJobsTest extends HostTest {

	private Activity openAssociationSite() {
		return open(clickRow(openTab(startApp(R.id.choiceBtn1), "50_Menu"), 2));
	}

	@Test
	public void browserShowsTheItemsSiteAndFollowsItsLinksInside() {
		Activity browser = openAssociationSite();
		assertTrue(browser instanceof UrlActivity);
		WebView view = (WebView) browser.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:8066/files/about.html", shadowOf(view).getLastLoadedUrl());
		// A true result means the client handled the URL itself, and the next assertion shows it
		// loaded that URL into the same view.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8066/files/guide.html"));
		assertEquals("http://127.0.0.1:8066/files/guide.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void onlyTheItemsSiteKeepsThePageBridge() {
		WebView view = (WebView) openAssociationSite().findViewById(R.id.webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8066/files/guide.html");
		assertNotNull(shadowOf(view).getJavascriptInterface("amp"));
		// A page on another host removes the interface, while the guide page on the same host
		// keeps it.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/");
		assertNull(shadowOf(view).getJavascriptInterface("amp"));
	}

	/**
	 * The options item only starts an intent. open() creates the bookmark screen from it.
	 */
	private Activity bookmarkScreen(Activity browser, String option) {
		chooseOption(browser, option);
		return open(nextStarted());
	}

	@Test
	public void bookmarksAreAddedEditedAndDeleted() {
		Activity browser = openAssociationSite();
		Activity add = bookmarkScreen(browser, "Add Bookmark");
		// The add screen is filled in with the address of the page currently shown.
		assertEquals("http://127.0.0.1:8066/files/about.html", ((EditText) add.findViewById(R.id.bookmark_url)).getText().toString());
		((EditText) add.findViewById(R.id.bookmark_title)).setText("Association");
		add.findViewById(R.id.bookmark_save).performClick();
		assertTrue(add.isFinishing());
		assertEquals("Association", ItemManager.getBookmarks().get(0).getName());

		Activity edit = bookmarkScreen(browser, "Edit Bookmark");
		assertEquals("Association", ((EditText) edit.findViewById(R.id.bookmark_title)).getText().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.bookmark_delete).getVisibility());
		((EditText) edit.findViewById(R.id.bookmark_title)).setText("Route 66 Association");
		edit.findViewById(R.id.bookmark_save).performClick();
		// The size stays 1 after the edit, so saving replaced the bookmark and did not add a
		// second one.
		assertEquals(1, ItemManager.getBookmarks().size());
		assertEquals("Route 66 Association", ItemManager.getBookmarks().get(0).getName());

		// Delete is pressed on a freshly opened edit screen and leaves no bookmarks.
		bookmarkScreen(browser, "Edit Bookmark").findViewById(R.id.bookmark_delete).performClick();
		assertEquals(0, ItemManager.getBookmarks().size());
	}

	/** A favourite menu item (a Favorites row without an address) leaves other browser pages' menus working. */
	@Test
	public void aFavouriteItemLeavesTheBrowserMenuWorking() {
		com.zenvevia.amp.lib.MainActivity main = startApp(R.id.choiceBtn1);
		// Making item 401 a favourite before opening row 5 puts the favourite row in place while
		// the other browser page builds its menu.
		ItemManager.setFavorite(401, true);
		Activity guide = open(clickRow(openTab(main, "50_Menu"), 5));
		chooseOption(guide, "Refresh");
		// Refresh must load the guide page into the view again.
		assertEquals("http://127.0.0.1:8066/files/guide.html", shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
