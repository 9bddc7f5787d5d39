package com.zenvevia.amp.lib.ff;

/**
 * Gson target (UPPER_CAMEL_CASE) of the friendfinder.svc session calls: {"Success","ErrorMessage","Data"}.
 */
public class FriendSessionTO {
	private boolean success;
	private String errorMessage;
	private int data;

	public boolean getSuccess() {
		return success;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	/** The session pin. */
	public int getData() {
		return data;
	}
}
