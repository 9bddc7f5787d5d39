/*
 * Follows a local RSS feed opened from the 20_Menu tab's Route News row. The feed lists its three
 * article titles in order. An article screen shows the article's title and content under the
 * feed's title, and its visible follow-link button starts UrlActivity with the article's link.
 * Each step opens the intent the previous click started, so the checks must run in this order.
 */
package com.zenvevia.amp.lib.rss;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.UrlActivity;

public class RssJobsTest extends HostTest {

	@Test
	public void aLocalFeedListsItsArticlesAndOpensOneWithItsLink() {
		Activity feed = open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), "Route News"));
		assertEquals("Route News", feed.getTitle());
		assertEquals(Arrays.asList("Begin sign repainted", "Gemini Giant back on watch", "Diner hours extended"), names(list(feed)));

		// The row is chosen by its title, so the check does not depend on the article's position
		// in the feed.
		Activity article = open(clickRow(feed, "Gemini Giant back on watch"));
		assertEquals("Route News", article.getTitle());
		assertEquals("Gemini Giant back on watch", ((TextView) article.findViewById(R.id.rss_title)).getText().toString());
		assertEquals("The spaceman returns to Wilmington.", ((TextView) article.findViewById(R.id.rss_content)).getText().toString());
		View full = article.findViewById(R.id.followLinkButton);
		assertEquals(View.VISIBLE, full.getVisibility());
		full.performClick();
		Intent link = nextStarted();
		assertEquals(UrlActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8066/files/guide.html", link.getStringExtra("Content"));
	}
}
