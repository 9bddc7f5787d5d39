package com.zenvevia.amp.lib.sn.facebook;

/**
 * Told when a Facebook post request ends: the response text on success, null on failure.
 */
public interface FacebookPostListener {
	void finishedFacebookRequest(String response);
}
