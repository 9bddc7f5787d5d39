// Stand-in for the RssReader of the small "tmm" Android RSS reader (com.tmm.android.rssreader), which no registry serves.
// Fetches an RSS 2.0 feed over HTTP and reads each <item>'s title, description and link with the platform XmlPullParser.
package com.tmm.android.rssreader.reader;

import android.util.Log;
import android.util.Xml;

import com.tmm.android.rssreader.util.Article;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RssReader {
	private static final String TAG = "RssReader";

	/** The feed's articles in feed order. On a network or parse failure, the articles read so far (possibly none). */
	public static List<Article> getLatestRssFeed(String feedUrl) {
		List<Article> articles = new ArrayList<Article>();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(feedUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				parse(parser, articles);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read feed " + feedUrl, e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "bad feed " + feedUrl, e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return articles;
	}

	private static void parse(XmlPullParser parser, List<Article> articles) throws XmlPullParserException, IOException {
		Article article = null;
		String link = null;
		String guid = null;
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			String name = parser.getName();
			if (type == XmlPullParser.START_TAG) {
				if ("item".equals(name)) {
					article = new Article();
					link = null;
					guid = null;
				} else if (article != null) {
					if ("title".equals(name))
						article.setTitle(parser.nextText().trim());
					else if ("description".equals(name))
						article.setDescription(parser.nextText().trim());
					else if ("link".equals(name))
						link = parser.nextText().trim();
					else if ("guid".equals(name) && !"false".equals(parser.getAttributeValue(null, "isPermaLink")))
						guid = parser.nextText().trim();
				}
			} else if (type == XmlPullParser.END_TAG && "item".equals(name) && article != null) {
				// RSS 2.0: a permalink guid is the item's URL when it has no <link>.
				article.setUrl(toUrl(link != null && link.length() > 0 ? link : guid));
				articles.add(article);
				article = null;
			}
		}
	}

	private static URL toUrl(String s) {
		if (s == null || s.length() == 0)
			return null;
		try {
			return new URL(s);
		} catch (MalformedURLException e) {
			Log.w(TAG, "bad article link " + s);
			return null;
		}
	}
}
