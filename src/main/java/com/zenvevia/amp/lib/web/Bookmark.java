package com.zenvevia.amp.lib.web;

import com.zenvevia.amp.lib.item.Item;

/**
 * A user bookmark (row of the user DB table Favorites). It is an Item of type "Url" holding the
 * bookmarked address.
 */
public class Bookmark extends Item {
	private String url;

	public Bookmark() {
		setItemType("Url");
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
