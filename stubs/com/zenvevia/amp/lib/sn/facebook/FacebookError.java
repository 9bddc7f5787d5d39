// Stand-in for the early open-source Facebook Android SDK's FacebookError, which no registry serves.
package com.zenvevia.amp.lib.sn.facebook;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
