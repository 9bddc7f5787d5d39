package com.zenvevia.amp.lib.photoshare;

/**
 * An error answer from the Flickr API ("stat" fail), with Flickr's error code and message.
 */
public class FlickrException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	public FlickrException(int code, String message) {
		super(message);
		this.code = code;
	}

	@Override
	public String toString() {
		return "Flickr error " + code + ": " + getMessage();
	}
}
