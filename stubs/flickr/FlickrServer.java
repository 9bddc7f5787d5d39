package flickr;

// Stands in for Flickr, which can't be had: the old "frob" web sign-in page (services/auth) and the REST call
// flickr.auth.getToken (services/rest). Keys, secrets, callbacks and the account signed in on the page come
// from the data file; frobs and tokens are kept from the requests, and every call is checked against its
// api_sig (MD5 of secret + sorted args). The app names Flickr's hosts, so this answers as the HTTP proxy
// (absolute URLs). It serves no TLS, so the https upload host can't be reached through it.

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer;

public class FlickrServer extends StandInServer {
	/** frob or auth token -> perms granted to the signed-in account. */
	private final Map<String, String> frobs = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	private FlickrServer(File dataFile) {
		super(dataFile);
	}

	/** Starts on a free port of 127.0.0.1. */
	public static FlickrServer start(File dataFile) {
		return listen(new FlickrServer(dataFile), 0);
	}

	/** The perms an auth token handed out here grants, or null. */
	public String perms(String token) {
		return token == null ? null : tokens.get(token);
	}

	protected void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> args = form(ex.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/services/rest"))
				rest(ex, args);
			else if (path.startsWith("/services/auth"))
				signInPage(ex, args);
			else
				send(ex, 404, "text/plain", "Not found");
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The sign-in page: the account signed in on it grants the asked perms and goes back to the app's callback. */
	private void signInPage(HttpExchange ex, Map<String, String> args) throws IOException {
		JsonObject app = checkedApp(args);
		String perms = args.get("perms");
		if (app == null || perms == null || !perms.matches("read|write|delete")) {
			send(ex, 400, "text/html", "<html><body>Oops! Flickr can't find a valid callback URL.</body></html>");
			return;
		}
		String frob = UUID.randomUUID() + "-" + (int) (Math.random() * 1000000);
		frobs.put(frob, perms);
		ex.getResponseHeaders().set("Location", app.get("callback").getAsString() + "?frob=" + frob);
		send(ex, 302, "text/html", "");
	}

	private void rest(HttpExchange ex, Map<String, String> args) throws IOException {
		JsonObject reply = new JsonObject();
		String perms = args.get("frob") == null ? null : frobs.remove(args.get("frob"));
		if (!known(args.get("api_key")))
			fail(reply, 100, "Invalid API Key (Key not found)");
		else if (checkedApp(args) == null)
			fail(reply, 96, "Invalid signature");
		else if (!"flickr.auth.getToken".equals(args.get("method")))
			fail(reply, 112, "Method \"" + args.get("method") + "\" not found");
		else if (perms == null)
			fail(reply, 108, "Invalid frob");
		else {
			String token = "72157" + Math.abs(UUID.randomUUID().getMostSignificantBits());
			tokens.put(token, perms);
			JsonObject auth = new JsonObject();
			auth.add("token", content(token));
			auth.add("perms", content(perms));
			auth.add("user", data.getAsJsonObject("signedIn"));
			reply.add("auth", auth);
			reply.addProperty("stat", "ok");
		}
		send(ex, 200, "application/json", reply.toString());
	}

	/** The app whose key is given, when api_sig is MD5(secret + each sorted name and value but api_sig). */
	private JsonObject checkedApp(Map<String, String> args) {
		for (JsonElement e : data.getAsJsonArray("apps")) {
			JsonObject app = e.getAsJsonObject();
			if (!app.get("key").getAsString().equals(args.get("api_key")))
				continue;
			StringBuilder signed = new StringBuilder(app.get("secret").getAsString());
			for (Map.Entry<String, String> a : new TreeMap<String, String>(args).entrySet())
				if (!a.getKey().equals("api_sig"))
					signed.append(a.getKey()).append(a.getValue());
			return md5(signed.toString()).equals(args.get("api_sig")) ? app : null;
		}
		return null;
	}

	private boolean known(String key) {
		for (JsonElement e : data.getAsJsonArray("apps"))
			if (e.getAsJsonObject().get("key").getAsString().equals(key))
				return true;
		return false;
	}

	private static JsonObject content(String value) {
		JsonObject o = new JsonObject();
		o.addProperty("_content", value);
		return o;
	}

	private static void fail(JsonObject reply, int code, String message) {
		reply.addProperty("stat", "fail");
		reply.addProperty("code", code);
		reply.addProperty("message", message);
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
