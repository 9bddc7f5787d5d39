/*
 * Sends one request per call and returns the response body as UTF-8 text. GET and POST both go
 * through execute, which builds a new client, routes it through the default ProxySelector, reads
 * the whole body, checks the status and then shuts the client's connection manager down. No
 * connection state is kept between calls. For a POST, the caller first builds the body with
 * buildMultipartEntity and then passes it to callHttpPOST.
 */
package com.zenvevia.amp.lib.photoshare;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.SortedMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP GET and multipart POST returning the response body as text. A status outside 2xx
 * throws HttpResponseException. Requests go through the system's proxy settings.
 */
public final class HttpClientHelper {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private HttpClientHelper() {
	}

	public static String callHttpGET(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	/** One text part per argument, in the map's key order. */
	public static MultipartEntity buildMultipartEntity(SortedMap<String, String> args) {
		MultipartEntity entity = new MultipartEntity();
		try {
			for (Map.Entry<String, String> arg : args.entrySet()) {
				// Each value becomes a UTF-8 text part named by its key. Because the map is
				// sorted, the parts follow ascending key order.
				entity.addPart(arg.getKey(), new StringBody(arg.getValue(), UTF8));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always present.
			throw new IllegalStateException(e);
		}
		return entity;
	}

	public static String callHttpPOST(String url, MultipartEntity entity) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post);
	}

	private static String execute(HttpUriRequest request) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		try {
			HttpResponse response = client.execute(request);
			HttpEntity body = response.getEntity();
			// A response with no entity counts as empty text. The body is read in full before the
			// status is checked.
			String text = (body == null) ? "" : EntityUtils.toString(body, "UTF-8");
			StatusLine status = response.getStatusLine();
			// Only 200 to 299 pass. For example, a 302 or a 404 throws with that code and its
			// reason phrase, and the text read above is dropped.
			if (status.getStatusCode() < 200 || status.getStatusCode() >= 300) {
				throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
			}
			return text;
		} finally {
			// Runs after a success and after a throw, closing the connections of this one-shot
			// client.
			client.getConnectionManager().shutdown();
		}
	}
}
