package twitter;

// Stands in for Twitter, which can't be had: the OAuth 1.0a sign-in (request token, the sign-in page, access
// token), the v1.1 REST calls twitter4j makes (verify_credentials, statuses/update) and the old feeds the app
// reads (statuses/user_timeline/<name>.rss, search.atom?q=#tag). Every answer is computed from the data file
// (apps, users, tweets, the account signed in on the page) and what earlier requests did. Routing is by path,
// so it also answers as the HTTP proxy for the fixed twitter.com hosts.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

public class TwitterServer extends StandInServer {
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern TIMELINE = Pattern.compile("/statuses/user_timeline/([^/]+)\\.rss");

	private final List<JsonObject> tweets = new ArrayList<JsonObject>();
	/** Request tokens: oauth_token -> {callback, verifier, user}. */
	private final Map<String, Map<String, String>> requestTokens = new ConcurrentHashMap<String, Map<String, String>>();
	/** Access tokens: oauth_token -> screen name. */
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();

	private TwitterServer(File dataFile) {
		super(dataFile);
		for (JsonElement t : data.getAsJsonArray("tweets"))
			tweets.add(t.getAsJsonObject());
	}

	/** Starts on 127.0.0.1:port. */
	public static TwitterServer start(int port, File dataFile) {
		return listen(new TwitterServer(dataFile), port);
	}

	/** Another account signs in on the sign-in page from now on. */
	public void signInOnPage(String screenName) {
		data.addProperty("signedIn", screenName);
	}

	/** The texts a user has tweeted, newest first. */
	public synchronized List<String> timeline(String screenName) {
		List<String> texts = new ArrayList<String>();
		for (JsonObject t : newestFirst())
			if (t.get("user").getAsString().equalsIgnoreCase(screenName))
				texts.add(t.get("text").getAsString());
		return texts;
	}

	protected void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			// OAuth parameters come in the Authorization header or, like the status, in the form body.
			Map<String, String> body = form(requestBody(ex));
			Map<String, String> oauth = new HashMap<String, String>(body);
			oauth.putAll(oauthHeader(ex.getRequestHeaders().getFirst("Authorization")));
			Matcher timeline = TIMELINE.matcher(path);
			if (path.equals("/oauth/request_token"))
				requestToken(ex, oauth);
			else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize"))
				signInPage(ex, query.get("oauth_token"));
			else if (path.equals("/oauth/access_token"))
				accessToken(ex, oauth);
			else if (path.equals("/1.1/account/verify_credentials.json"))
				verifyCredentials(ex, oauth);
			else if (path.equals("/1.1/statuses/update.json"))
				update(ex, oauth, body.get("status"));
			else if (timeline.matches())
				userTimeline(ex, timeline.group(1));
			else if (path.equals("/search.atom"))
				search(ex, query.get("q"));
			else
				send(ex, 404, "text/plain", "Sorry, that page does not exist");
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void requestToken(HttpExchange ex, Map<String, String> oauth) throws IOException {
		if (!knownApp(oauth.get("oauth_consumer_key"))) {
			send(ex, 401, "text/plain", "Invalid consumer key");
			return;
		}
		if (oauth.get("oauth_callback") == null) {
			send(ex, 401, "text/plain", "Callback URL required");
			return;
		}
		String token = "rt" + UUID.randomUUID().toString().replace("-", "");
		Map<String, String> grant = new HashMap<String, String>();
		grant.put("callback", oauth.get("oauth_callback"));
		requestTokens.put(token, grant);
		send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
				+ "&oauth_callback_confirmed=true");
	}

	/** The sign-in page: the account signed in on it approves the app and is sent back to its callback. */
	private void signInPage(HttpExchange ex, String token) throws IOException {
		Map<String, String> grant = token == null ? null : requestTokens.get(token);
		if (grant == null) {
			send(ex, 401, "text/html", "<html><body>This page is no longer valid.</body></html>");
			return;
		}
		grant.put("user", data.get("signedIn").getAsString());
		grant.put("verifier", Integer.toString(1000000 + (int) (Math.random() * 9000000)));
		String callback = grant.get("callback");
		ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
				+ "&oauth_verifier=" + grant.get("verifier"));
		send(ex, 302, "text/html", "");
	}

	private void accessToken(HttpExchange ex, Map<String, String> oauth) throws IOException {
		Map<String, String> grant = oauth.get("oauth_token") == null ? null : requestTokens.get(oauth.get("oauth_token"));
		if (grant == null || grant.get("verifier") == null || !grant.get("verifier").equals(oauth.get("oauth_verifier"))) {
			send(ex, 401, "text/plain", "Invalid request token");
			return;
		}
		requestTokens.remove(oauth.get("oauth_token"));
		JsonObject user = user(grant.get("user"));
		String token = user.get("id").getAsString() + "-" + UUID.randomUUID().toString().replace("-", "");
		accessTokens.put(token, grant.get("user"));
		send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id="
				+ user.get("id").getAsString() + "&screen_name=" + grant.get("user"));
	}

	private void verifyCredentials(HttpExchange ex, Map<String, String> oauth) throws IOException {
		String name = signedIn(ex, oauth);
		if (name != null)
			send(ex, 200, "application/json", user(name).toString());
	}

	private synchronized void update(HttpExchange ex, Map<String, String> oauth, String text) throws IOException {
		String name = signedIn(ex, oauth);
		if (name == null)
			return;
		if (text == null || text.trim().isEmpty()) {
			error(ex, 403, 170, "Missing required parameter: status.");
			return;
		}
		if (text.codePointCount(0, text.length()) > 280) {
			error(ex, 403, 186, "Tweet needs to be a bit shorter.");
			return;
		}
		long id = 0;
		for (JsonObject t : tweets) {
			id = Math.max(id, t.get("id").getAsLong());
			if (t.get("user").getAsString().equals(name) && t.get("text").getAsString().equals(text)) {
				error(ex, 403, 187, "Status is a duplicate.");
				return;
			}
		}
		JsonObject tweet = new JsonObject();
		tweet.addProperty("id", id + 1);
		tweet.addProperty("user", name);
		tweet.addProperty("text", text);
		tweet.addProperty("created", System.currentTimeMillis());
		tweets.add(tweet);
		JsonObject status = new JsonObject();
		status.addProperty("id", id + 1);
		status.addProperty("id_str", Long.toString(id + 1));
		status.addProperty("text", text);
		status.addProperty("created_at", date("EEE MMM dd HH:mm:ss Z yyyy", tweet));
		status.add("user", user(name));
		send(ex, 200, "application/json", status.toString());
	}

	private synchronized void userTimeline(HttpExchange ex, String name) throws IOException {
		JsonObject user = user(name);
		if (user == null) {
			send(ex, 404, "text/plain", "Sorry, that page does not exist");
			return;
		}
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Twitter / ")
				.append(name).append("</title><link>http://twitter.com/").append(name).append("</link><description>Twitter updates from ")
				.append(xml(user.get("name").getAsString())).append("</description>");
		for (JsonObject t : newestFirst())
			if (t.get("user").getAsString().equalsIgnoreCase(name))
				rss.append("<item><title>").append(name).append(": ").append(xml(t.get("text").getAsString())).append("</title><pubDate>")
						.append(date("EEE, dd MMM yyyy HH:mm:ss Z", t)).append("</pubDate><guid>http://twitter.com/").append(name)
						.append("/statuses/").append(t.get("id").getAsLong()).append("</guid></item>");
		send(ex, 200, "application/rss+xml", rss.append("</channel></rss>").toString());
	}

	/** Tweets that carry the queried hashtag, matched as a whole word and ignoring case. */
	private synchronized void search(HttpExchange ex, String q) throws IOException {
		if (q == null || q.trim().isEmpty()) {
			send(ex, 403, "text/plain", "Missing query");
			return;
		}
		Pattern tag = Pattern.compile("(?<![\\w#])" + Pattern.quote(q.trim()) + "(?!\\w)", Pattern.CASE_INSENSITIVE);
		StringBuilder atom = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>")
				.append(xml(q)).append(" - Twitter Search</title>");
		for (JsonObject t : newestFirst())
			if (tag.matcher(t.get("text").getAsString()).find())
				atom.append("<entry><id>tag:search.twitter.com,2005:").append(t.get("id").getAsLong()).append("</id><published>")
						.append(date("yyyy-MM-dd'T'HH:mm:ss'Z'", t)).append("</published><title>").append(xml(t.get("text").getAsString()))
						.append("</title><author><name>").append(t.get("user").getAsString()).append("</name></author></entry>");
		send(ex, 200, "application/atom+xml", atom.append("</feed>").toString());
	}

	private String signedIn(HttpExchange ex, Map<String, String> oauth) throws IOException {
		String name = oauth.get("oauth_token") == null || !knownApp(oauth.get("oauth_consumer_key")) ? null
				: accessTokens.get(oauth.get("oauth_token"));
		if (name == null)
			error(ex, 401, 89, "Invalid or expired token.");
		return name;
	}

	private boolean knownApp(String key) {
		for (JsonElement app : data.getAsJsonArray("apps"))
			if (app.getAsJsonObject().get("key").getAsString().equals(key))
				return true;
		return false;
	}

	private JsonObject user(String screenName) {
		for (JsonElement u : data.getAsJsonArray("users"))
			if (u.getAsJsonObject().get("screen_name").getAsString().equalsIgnoreCase(screenName))
				return u.getAsJsonObject();
		return null;
	}

	private List<JsonObject> newestFirst() {
		List<JsonObject> list = new ArrayList<JsonObject>(tweets);
		list.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
		return list;
	}

	private static String date(String pattern, JsonObject tweet) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(tweet.get("created").getAsLong()));
	}

	private static Map<String, String> oauthHeader(String header) {
		Map<String, String> params = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(header);
			while (m.find())
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(e);
		JsonObject body = new JsonObject();
		body.add("errors", errors);
		send(ex, status, "application/json", body.toString());
	}
}
