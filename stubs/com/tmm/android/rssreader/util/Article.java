// Stand-in for the Article bean of the small "tmm" Android RSS reader (com.tmm.android.rssreader), which no registry serves.
// One RSS 2.0 <item>: its title, description and link.
package com.tmm.android.rssreader.util;

import java.net.URL;

public class Article {
	private String title;
	private String description;
	private URL url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}
}
