// Stand-in for the early open-source Facebook Android SDK's DialogError, which no registry serves.
package com.zenvevia.amp.lib.sn.facebook;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
