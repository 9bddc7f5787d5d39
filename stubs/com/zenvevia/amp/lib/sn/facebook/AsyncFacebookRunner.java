// Stand-in for the early open-source Facebook Android SDK's AsyncFacebookRunner, which no registry serves.
// Plain stand-in: runs Facebook requests and hands the outcome to the listener at once (on the calling thread);
// since the service is retired every request ends in onIOException. Logout ends the session on this device.
package com.zenvevia.amp.lib.sn.facebook;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/** Drops the token and expiry; the server-side expireSession call no longer exists. Completes with "true". */
	public void logout(Context context, RequestListener listener) {
		fb.setAccessToken(null);
		fb.setAccessExpires(0);
		listener.onComplete("true");
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener);
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener) {
		try {
			listener.onComplete(fb.request(graphPath, parameters, httpMethod));
		} catch (FileNotFoundException e) {
			listener.onFileNotFoundException(e);
		} catch (MalformedURLException e) {
			listener.onMalformedURLException(e);
		} catch (IOException e) {
			listener.onIOException(e);
		} catch (FacebookError e) {
			listener.onFacebookError(e);
		}
	}
}
