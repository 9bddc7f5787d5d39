// Stand-in for SessionEvents from the early Facebook Android SDK's example app, which no registry serves.
// Static lists of sign-in and sign-out listeners and the calls that notify them.
package com.zenvevia.amp.lib.sn.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionEvents {
	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	/**
	 * Copy-on-write lists let a listener add or remove listeners while it is being notified; the
	 * SDK example kept plain linked lists.
	 */
	private static final List<AuthListener> authListeners = new CopyOnWriteArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	private SessionEvents() {
	}

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		logoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener l : authListeners)
			l.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener l : authListeners)
			l.onAuthFail(error);
	}

	public static void onLogoutBegin() {
		for (LogoutListener l : logoutListeners)
			l.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener l : logoutListeners)
			l.onLogoutFinish();
	}
}
