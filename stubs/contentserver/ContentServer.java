/*
 * Serves the app's web endpoints over HTTP from one JSON data file. handle URL-decodes the path
 * segments, parses the query and any POST or PUT body, and route picks a job by the first segment;
 * any other GET falls back to the files table. Sync replies list the rows whose revision is above
 * the requested one, sorted by Id and optionally paged, plus the Ids of deleted rows above it.
 * Strings in served rows get {host} and {today±N} filled in on each request. Push registrations,
 * friend-finder sessions and sponsor counts live only in in-memory maps, and a RuntimeException
 * becomes a 500 text reply.
 */
package contentserver;

// Stands in for the app's content server (versionsservice.svc, Content.svc, Survey.svc, SponsorService.svc,
// friendfinder.svc, push registration, member auth, feeds and files), which can't be had. Every answer is
// computed from the data file (rows per table with revisions) and the request; "{host}" in the data
// becomes this server's base URL.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import standin.StandInServer;

public class ContentServer extends StandInServer {

	/** The service names of lib/ServiceToTableMap, in that order. */
	private static final List<String> MAX_REVISION_KEYS = Arrays.asList("appdomainsettings", "images", "items",
			"itemextraproperties", "itemlocations", "itemkeywords", "itemrelationships", "keywords", "locations",
			"answers", "questions", "locationlookup", "events", "sponsororder", "sponsors", "sponsoritemsubitem");
	private static final Set<String> CONTENT_SERVICES = new HashSet<String>(Arrays.asList("appdomainsettings", "images",
			"items", "itemextraproperties", "itemlocations", "itemkeywords", "itemrelationships", "keywords",
			"locations", "locationlookup", "events"));
	private static final Set<String> SURVEY_SERVICES = new HashSet<String>(Arrays.asList("answers", "questions"));
	private static final Set<String> SPONSOR_SERVICES = new HashSet<String>(Arrays.asList("sponsors", "sponsororder",
			"sponsoritemsubitem"));
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static final Pattern NET_DATE = Pattern.compile("/Date\\(-?\\d+([+-]\\d{4})?\\)/");
	private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)\\}");
	private static final Pattern O_AUTH = Pattern.compile("<oAuth>\\s*([^,<]*),([^<]*?)\\s*</oAuth>");

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Random random = new Random();
	private final Map<String, JsonObject> devices = new ConcurrentHashMap<String, JsonObject>();
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private final Map<String, int[]> sponsorCounts = new ConcurrentHashMap<String, int[]>();

	private static class Session {
		String domain;
		String name;
		double latitude;
		double longitude;
		long logTime;
		boolean ended;
		final List<double[]> history = new ArrayList<double[]>();
	}

	private static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private ContentServer(File dataFile) {
		super(dataFile);
	}

	public static ContentServer start(int port, File dataFile) {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		return listen(new ContentServer(dataFile), port);
	}

	public int getPort() {
		return port();
	}

	/** The {views, clicks} the sponsor reports of one sponsor have added up to. */
	public int[] sponsorCounts(String dom, int sponsorId) {
		int[] c = sponsorCounts.get(dom + ":" + sponsorId);
		return c == null ? new int[2] : c.clone();
	}

	/** The push registration posted for a device token, or null. */
	public JsonObject device(String token) {
		return devices.get(token);
	}

	public static void main(String[] args) throws InterruptedException {
		ContentServer cs = start(8066, new File("stubs/contentserver/data.json"));
		System.out.println("content server on http://127.0.0.1:" + cs.getPort() + "/");
		Thread.currentThread().join();
	}

	// ---- dispatch

	protected void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String method = ex.getRequestMethod().toUpperCase();
			List<String> seg = new ArrayList<String>();
			for (String s : ex.getRequestURI().getRawPath().split("/"))
				if (s.length() > 0)
					seg.add(URLDecoder.decode(s, "UTF-8"));
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body = "POST".equals(method) || "PUT".equals(method) ? requestBody(ex) : null;
			reply = route(method, seg, q, body, ex.getRequestURI().getRawPath());
		} catch (RuntimeException e) {
			reply = text(500, "text/plain", "Server error: " + e);
		}
		String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
		byte[] body = reply.body;
		if (enc != null && enc.toLowerCase().contains("gzip")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(body);
			gz.close();
			body = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		send(ex, reply.status, reply.type, body);
	}

	private Reply route(String method, List<String> seg, Map<String, String> q, String body, String rawPath) {
		String root = seg.isEmpty() ? "" : seg.get(0).toLowerCase();
		boolean get = "GET".equals(method);
		int n = seg.size();
		if (root.equals("versionsservice.svc") && get && n == 4 && is(seg, 1, "maxrevisions") && is(seg, 2, "app"))
			return maxRevisions(seg.get(3));
		if (root.equals("content.svc")) {
			if (n == 3 && is(seg, 1, "push") && is(seg, 2, "register") && "POST".equals(method))
				return register(body);
			if (get && n == 5 && is(seg, 1, "app") && is(seg, 3, "appdomainsetting") && is(seg, 4, "parkinginfo"))
				return parkingInfo(seg.get(2));
			if (get && n >= 4 && is(seg, 1, "app") && CONTENT_SERVICES.contains(seg.get(3).toLowerCase()))
				return sync(seg.get(2), seg.get(3).toLowerCase(), seg, 4, q);
		}
		if (root.equals("survey.svc") && get && n >= 5 && is(seg, 1, "app") && is(seg, 3, "surveys")
				&& SURVEY_SERVICES.contains(seg.get(4).toLowerCase()))
			return sync(seg.get(2), seg.get(4).toLowerCase(), seg, 5, q);
		if (root.equals("sponsorservice.svc")) {
			if (n == 2 && is(seg, 1, "submit") && "POST".equals(method))
				return submitSponsorActions(body);
			if (get && n >= 5 && is(seg, 1, "app") && SPONSOR_SERVICES.contains(seg.get(3).toLowerCase())
					&& is(seg, 4, "androiddevice"))
				return sync(seg.get(2), seg.get(3).toLowerCase(), seg, 5, q);
		}
		if (root.equals("friendfinder.svc") && get && n >= 5 && is(seg, 1, "app") && is(seg, 3, "session"))
			return friendFinder(seg.get(2), seg.subList(4, n), q);
		if (root.equals("authservice.asmx") && n == 1 && "POST".equals(method))
			return userAuth(body);
		if (root.equals("rss") && get && n == 2 && seg.get(1).endsWith(".xml"))
			return rss(seg.get(1).substring(0, seg.get(1).length() - 4));
		if (get)
			return file(rawPath, q);
		return notFound();
	}

	// ---- content sync

	private Reply maxRevisions(String dom) {
		JsonObject domain = domain(dom);
		if (domain == null)
			return notFound();
		JsonArray out = new JsonArray();
		for (String service : MAX_REVISION_KEYS) {
			int max = 0;
			for (JsonElement e : rows(domain, service))
				max = Math.max(max, revision(e.getAsJsonObject()));
			for (JsonElement e : deletedRows(domain, service))
				max = Math.max(max, revision(e.getAsJsonObject()));
			JsonObject kv = new JsonObject();
			kv.addProperty("Key", service);
			kv.addProperty("Value", max);
			out.add(kv);
		}
		return json(out);
	}

	/** seg[i..] is since/{rev}[/{page}/{numItems}]. */
	private Reply sync(String dom, String service, List<String> seg, int i, Map<String, String> q) {
		JsonObject domain = domain(dom);
		int n = seg.size();
		// Only since/{rev} or since/{rev}/{page}/{numItems} is accepted; any other shape, or an
		// unknown domain, gets 404 rather than 400.
		if (domain == null || !(n == i + 2 || n == i + 4) || !is(seg, i, "since"))
			return notFound();
		int rev;
		int page = -1;
		int numItems = 0;
		long windowStart = Long.MIN_VALUE;
		long windowEnd = Long.MAX_VALUE;
		try {
			rev = Integer.parseInt(seg.get(i + 1));
			if (n == i + 4) {
				page = Integer.parseInt(seg.get(i + 2));
				numItems = Integer.parseInt(seg.get(i + 3));
				if (page < 0 || numItems <= 0)
					return text(400, "text/plain", "bad page");
			}
			if (service.equals("events") && q.containsKey("startDate")) {
				windowStart = LocalDate.parse(q.get("startDate"), DateTimeFormatter.ofPattern("M/d/yyyy"))
						.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
				windowEnd = windowStart + Long.parseLong(q.containsKey("numDays") ? q.get("numDays") : "1") * DAY_MS;
			}
		} catch (RuntimeException e) {
			return text(400, "text/plain", "bad request: " + e.getMessage());
		}
		Map<Integer, Integer> parentOf = service.equals("itemrelationships") ? firstParents(domain) : null;
		List<JsonObject> picked = new ArrayList<JsonObject>();
		for (JsonElement e : rows(domain, service)) {
			JsonObject row = e.getAsJsonObject();
			if (revision(row) <= rev)
				continue;
			if (service.equals("events")) {
				row = event(row);
				// The window test reads the stored row e, because the rebuilt event object no
				// longer carries DayOffset, Hour or Minute.
				long start = eventStart(e.getAsJsonObject());
				if (start < windowStart || start >= windowEnd)
					continue;
			} else if (service.equals("itemrelationships") && !row.has("Path")) {
				row = row.deepCopy();
				// Example: with links (Id 1: parent 1, child 5) and (Id 2: parent 5, child 7), the
				// row for child 7 gets pathOf(5) = "/1/5/" plus "7/", so "/1/5/7/".
				row.addProperty("Path", pathOf(parentOf, row.get("ParentId").getAsInt()) + row.get("ChildId").getAsInt() + "/");
			}
			picked.add(row);
		}
		picked.sort(Comparator.comparingLong(ContentServer::id));
		if (page >= 0) {
			// Example: page 2 of 10 with 25 matches takes rows 20 to 24, and page 3 starts at 25,
			// giving an empty list. The long casts keep page * numItems from overflowing.
			int from = (int) Math.min((long) page * numItems, picked.size());
			picked = picked.subList(from, (int) Math.min((long) from + numItems, picked.size()));
		}
		JsonArray added = new JsonArray();
		for (JsonObject row : picked)
			added.add(row);
		JsonArray deleted = new JsonArray();
		List<JsonObject> gone = new ArrayList<JsonObject>();
		for (JsonElement e : deletedRows(domain, service))
			if (revision(e.getAsJsonObject()) > rev)
				gone.add(e.getAsJsonObject());
		gone.sort(Comparator.comparingLong(ContentServer::id));
		for (JsonObject row : gone)
			deleted.add(id(row));
		JsonObject out = new JsonObject();
		out.add("AddedOrUpdated", added);
		out.add("Deleted", deleted);
		return json(out);
	}

	/** Each item's first (lowest Id) parent link. */
	private Map<Integer, Integer> firstParents(JsonObject domain) {
		List<JsonObject> links = new ArrayList<JsonObject>();
		for (JsonElement e : array(domain, "itemrelationships"))
			links.add(e.getAsJsonObject());
		links.sort(Comparator.comparingLong(ContentServer::id));
		Map<Integer, Integer> parentOf = new HashMap<Integer, Integer>();
		for (JsonObject l : links)
			parentOf.putIfAbsent(l.get("ChildId").getAsInt(), l.get("ParentId").getAsInt());
		return parentOf;
	}

	/** "/root/.../itemId/" following first parent links; "/" for 0. */
	private static String pathOf(Map<Integer, Integer> parentOf, int itemId) {
		List<Integer> chain = new ArrayList<Integer>();
		for (int cur = itemId; cur != 0 && !chain.contains(cur); cur = parentOf.getOrDefault(cur, 0))
			chain.add(0, cur);
		StringBuilder sb = new StringBuilder("/");
		for (int id : chain)
			sb.append(id).append('/');
		return sb.toString();
	}

	/**
	 * Event row with times computed from DayOffset (days from today's UTC date, the day the app's
	 * event window starts on), Hour and Minute in the event's zone, and Minutes.
	 */
	private JsonObject event(JsonObject row) {
		int offset = optInt(row, "OffsetMinutes", -360);
		long start = eventStart(row);
		long end = start + optInt(row, "Minutes", 60) * 60000L;
		JsonObject out = new JsonObject();
		out.add("Id", row.get("Id"));
		out.add("ItemId", row.get("ItemId"));
		out.addProperty("StartTime", netDate(start, offset));
		out.add("StartTimeWithOffset", offsetDate(start, offset));
		out.add("EndTimeWithOffset", offsetDate(end, offset));
		JsonElement loc = row.get("LocationIds");
		out.addProperty("LocationIds", loc == null ? "[]" : loc.isJsonArray() ? loc.toString() : loc.getAsString());
		out.add("Revision", row.get("Revision"));
		return out;
	}

	private static long eventStart(JsonObject row) {
		ZoneOffset zone = ZoneOffset.ofTotalSeconds(optInt(row, "OffsetMinutes", -360) * 60);
		// Worked out on every call, so a row with DayOffset 1, Hour 19, Minute 0 and the default
		// offset of -360 always starts at 19:00 UTC-6 on tomorrow's UTC date, which is 01:00 UTC
		// the day after.
		return LocalDate.now(ZoneOffset.UTC).plusDays(optInt(row, "DayOffset", 0))
				.atTime(optInt(row, "Hour", 0), optInt(row, "Minute", 0)).toInstant(zone).toEpochMilli();
	}

	private static JsonObject offsetDate(long ms, int offset) {
		JsonObject o = new JsonObject();
		o.addProperty("DateTime", netDate(ms, offset));
		o.addProperty("OffsetMinutes", offset);
		return o;
	}

	private static String netDate(long ms, int offsetMinutes) {
		int abs = Math.abs(offsetMinutes);
		return String.format("/Date(%d%s%02d%02d)/", ms, offsetMinutes < 0 ? "-" : "+", abs / 60, abs % 60);
	}

	// ---- other jobs

	private Reply parkingInfo(String dom) {
		JsonObject domain = domain(dom);
		if (domain == null)
			return notFound();
		JsonObject lots = new JsonObject();
		lots.add("parkingLots", rows(domain, "parkinglots"));
		JsonObject out = new JsonObject();
		out.addProperty("lotInfo", gson.toJson(lots));
		return json(out);
	}

	private Reply register(String body) {
		JsonObject req = parseObject(body);
		if (req == null)
			return result(false, "Body is not a JSON object.", null);
		String dom = str(req, "AppDomainId", "");
		String token = str(req, "DeviceToken", "");
		if (domain(dom) == null)
			return result(false, "Unknown app domain " + dom + ".", null);
		if (token.trim().length() == 0)
			return result(false, "DeviceToken is required.", null);
		devices.put(token, req);
		int count = 0;
		for (JsonObject d : devices.values())
			if (dom.equals(str(d, "AppDomainId", "")))
				count++;
		return result(true, null, new JsonPrimitive(count));
	}

	private Reply submitSponsorActions(String body) {
		JsonArray actions;
		try {
			actions = JsonParser.parseString(body == null ? "" : body).getAsJsonArray();
		} catch (RuntimeException e) {
			return result(false, "Body is not a JSON array.", null);
		}
		List<String> keys = new ArrayList<String>();
		List<Boolean> clicks = new ArrayList<Boolean>();
		for (JsonElement e : actions) {
			JsonObject a = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
			String dom = str(a, "AppDomainId", "");
			String action = str(a, "SponsorActionName", "");
			JsonObject domain = domain(dom);
			int sponsorId = optInt(a, "SponsorId", -1);
			boolean known = false;
			if (domain != null)
				for (JsonElement s : rows(domain, "sponsors"))
					known |= id(s.getAsJsonObject()) == sponsorId;
			if (!known)
				return result(false, "Unknown sponsor " + sponsorId + " in app domain " + dom + ".", null);
			if (!action.equals("Clicked") && !action.equals("Viewed"))
				return result(false, "Unknown action " + action + ".", null);
			if (!NET_DATE.matcher(str(a, "Submitted", "")).matches())
				return result(false, "Submitted is not a /Date(ms)/ value.", null);
			keys.add(dom + ":" + sponsorId);
			clicks.add(action.equals("Clicked"));
		}
		for (int i = 0; i < keys.size(); i++)
			sponsorCounts.computeIfAbsent(keys.get(i), k -> new int[2])[clicks.get(i) ? 1 : 0]++;
		return result(true, null, null);
	}

	/** sub = what follows ".../session/": start | {pin}[/end|/currentlocation|/history]. */
	private Reply friendFinder(String dom, List<String> sub, Map<String, String> q) {
		if (domain(dom) == null)
			return notFound();
		if (sub.size() == 1 && sub.get(0).equalsIgnoreCase("start")) {
			String name = q.containsKey("name") ? q.get("name").trim() : "";
			if (name.length() == 0)
				return result(false, "A name is required.", new JsonPrimitive(0));
			Session s = new Session();
			s.domain = dom;
			s.name = name;
			s.logTime = System.currentTimeMillis();
			int pin;
			synchronized (sessions) {
				do {
					// Pins are drawn from 1000 to 8999 + sessions.size(), so the range widens as
					// sessions pile up. A taken pin is drawn again, and the lock keeps two starts
					// from claiming the same pin.
					pin = 1000 + random.nextInt(9000 + sessions.size());
				} while (sessions.containsKey(pin));
				sessions.put(pin, s);
			}
			return result(true, null, new JsonPrimitive(pin));
		}
		int pin;
		try {
			pin = Integer.parseInt(sub.get(0));
		} catch (NumberFormatException e) {
			return notFound();
		}
		Session s = sessions.get(pin);
		if (s != null && !s.domain.equals(dom))
			s = null;
		String action = sub.size() == 1 ? "" : sub.get(1).toLowerCase();
		if (sub.size() > 2 || !(action.equals("") || action.equals("end") || action.equals("currentlocation")
				|| action.equals("history")))
			return notFound();
		if (action.equals("currentlocation")) {
			JsonObject out = new JsonObject();
			boolean timedOut = s == null || s.ended
					|| System.currentTimeMillis() - s.logTime > optInt(data, "FriendFinderTimeoutMinutes", 240) * 60000L;
			out.addProperty("Success", !timedOut);
			out.addProperty("ErrorMessage", s == null ? "No session with pin " + pin + "." : timedOut ? "The session has ended." : null);
			if (s != null) {
				out.addProperty("Name", s.name);
				out.addProperty("Latitude", s.latitude);
				out.addProperty("Longitude", s.longitude);
				out.addProperty("LogTime", netDate(s.logTime, 0));
			}
			out.addProperty("SessionTimedOut", timedOut);
			return json(out);
		}
		if (s == null || s.ended)
			return result(false, "No open session with pin " + pin + ".", null);
		if (action.equals("end")) {
			s.ended = true;
			return result(true, null, new JsonPrimitive(pin));
		}
		double lat;
		double lon;
		try {
			lat = Double.parseDouble(q.get("latitude"));
			lon = Double.parseDouble(q.get("longitude"));
		} catch (RuntimeException e) {
			return result(false, "latitude and longitude are required.", null);
		}
		synchronized (s) {
			s.latitude = lat;
			s.longitude = lon;
			s.logTime = System.currentTimeMillis();
			if (action.equals("history"))
				s.history.add(new double[] { lat, lon, s.logTime });
		}
		return result(true, null, new JsonPrimitive(pin));
	}

	private Reply userAuth(String body) {
		Matcher m = O_AUTH.matcher(body == null ? "" : body);
		String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
		if (!m.find())
			return text(500, "text/xml; charset=utf-8", soap + "<soap:Fault><faultcode>soap:Client</faultcode>"
					+ "<faultstring>userAuth/oAuth missing</faultstring></soap:Fault></soap:Body></soap:Envelope>");
		String memberId;
		String last4;
		try {
			memberId = new String(Base64.getDecoder().decode(m.group(1).trim()), StandardCharsets.UTF_8);
			last4 = new String(Base64.getDecoder().decode(m.group(2).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			memberId = null;
			last4 = null;
		}
		String result = "[]";
		for (JsonElement e : array(data, "members")) {
			JsonObject mem = e.getAsJsonObject();
			if (str(mem, "MemberId", "").equals(memberId) && str(mem, "Last4", "").equals(last4)) {
				JsonObject r = new JsonObject();
				r.addProperty("Name", Base64.getEncoder().encodeToString(str(mem, "Name", "").getBytes(StandardCharsets.UTF_8)));
				r.addProperty("Role", optInt(mem, "Role", 0));
				result = "[" + gson.toJson(r) + "]";
			}
		}
		return text(200, "text/xml; charset=utf-8", soap + "<userAuthResponse xmlns=\"http://www.atpe.org/\"><userAuthResult>"
				+ result + "</userAuthResult></userAuthResponse></soap:Body></soap:Envelope>");
	}

	private Reply rss(String feedName) {
		JsonObject feed = null;
		for (JsonElement e : array(data, "rssfeeds"))
			if (str(e.getAsJsonObject(), "Feed", "").equals(feedName))
				feed = e.getAsJsonObject();
		if (feed == null)
			return notFound();
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonElement e : array(data, "rssitems"))
			if (str(e.getAsJsonObject(), "Feed", "").equals(feedName))
				items.add(e.getAsJsonObject());
		items.sort(Comparator.comparingInt((JsonObject o) -> -optInt(o, "DayOffset", 0)).thenComparingLong(ContentServer::id));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		sb.append("<title>").append(xml(host(str(feed, "Title", feedName)))).append("</title>");
		sb.append("<link>").append(xml(host(str(feed, "Link", "{host}")))).append("</link>");
		sb.append("<description>").append(xml(host(str(feed, "Description", "")))).append("</description>\n");
		for (JsonObject it : items) {
			ZonedDateTime day = LocalDate.now(ZoneOffset.UTC).plusDays(optInt(it, "DayOffset", 0)).atTime(12, 0).atZone(ZoneOffset.UTC);
			sb.append("<item><title>").append(xml(host(str(it, "Title", "")))).append("</title>");
			sb.append("<link>").append(xml(host(str(it, "Link", "")))).append("</link>");
			sb.append("<description>").append(xml(host(str(it, "Description", "")))).append("</description>");
			sb.append("<guid isPermaLink=\"false\">").append(feedName).append('-').append(id(it)).append("</guid>");
			sb.append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(day)).append("</pubDate></item>\n");
		}
		sb.append("</channel></rss>\n");
		return text(200, "application/rss+xml; charset=utf-8", sb.toString());
	}

	// ---- files: text, generated images, tile packages, silent mp3

	private Reply file(String path, Map<String, String> q) {
		JsonObject f = null;
		for (JsonElement e : array(data, "files"))
			if (str(e.getAsJsonObject(), "Path", "").equals(path))
				f = e.getAsJsonObject();
		if (f == null)
			return notFound();
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		try {
			if (f.has("Text"))
				return text(200, contentType(ext), host(str(f, "Text", "")));
			if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif"))
				return new Reply(200, contentType(ext), image(f, ext, q));
			if (ext.equals("zip") && f.has("Tiles"))
				return new Reply(200, contentType(ext), tiles(path, f.getAsJsonObject("Tiles")));
			if (ext.equals("mp3"))
				return new Reply(200, contentType(ext), silentMp3(optInt(f, "Seconds", 1)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return notFound();
	}

	/**
	 * Plain coloured picture; with Border a frame of that width around a transparent window; with Bounds [s,w,n,e] a
	 * grid plus one dot per Location row of Domain. ?w= scales it.
	 */
	private byte[] image(JsonObject f, String ext, Map<String, String> q) throws IOException {
		int w = optInt(f, "Width", 64);
		int h = optInt(f, "Height", 64);
		try {
			int scaled = Integer.parseInt(q.get("w"));
			if (scaled > 0 && scaled <= 4096) {
				h = Math.max(1, h * scaled / w);
				w = scaled;
			}
		} catch (RuntimeException e) {
			// no or bad ?w=: natural size
		}
		Color c = color(str(f, "Color", "128,128,128"));
		int border = optInt(f, "Border", 0);
		BufferedImage img = new BufferedImage(w, h, border > 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.darker());
		g.drawRect(0, 0, w - 1, h - 1);
		if (border > 0) {
			g.setBackground(new Color(0, true));
			g.clearRect(border, border, w - 2 * border, h - 2 * border);
		}
		JsonArray b = f.getAsJsonArray("Bounds");
		if (b != null) {
			double s = b.get(0).getAsDouble(), west = b.get(1).getAsDouble(), n = b.get(2).getAsDouble(), e = b.get(3).getAsDouble();
			for (int i = 1; i < 8; i++) {
				g.drawLine(i * w / 8, 0, i * w / 8, h);
				g.drawLine(0, i * h / 8, w, i * h / 8);
			}
			JsonObject domain = domain(str(f, "Domain", ""));
			g.setColor(Color.RED);
			if (domain != null)
				for (JsonElement le : rows(domain, "locations")) {
					JsonObject l = le.getAsJsonObject();
					double lat = l.get("Latitude").getAsDouble(), lon = l.get("Longitude").getAsDouble();
					if (lat >= s && lat <= n && lon >= west && lon <= e)
						g.fillOval((int) ((lon - west) / (e - west) * w) - 4, (int) ((n - lat) / (n - s) * h) - 4, 8, 8);
				}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, ext.equals("jpeg") ? "jpg" : ext, out);
		return out.toByteArray();
	}

	/**
	 * A tile package: top folder = file name up to its first '.', tiles "z-x-y.ext" (Layout flat) or "z/x/y.ext"
	 * (Layout folders). With Bounds [s,w,n,e] the Web-Mercator tiles covering them, rows
	 * numbered from the south (TMS) as the app reads them; else Grid tiles a side at MinZoom,
	 * doubling per zoom.
	 */
	private byte[] tiles(String path, JsonObject t) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String top = name.substring(0, name.indexOf('.')) + "/";
		String ext = str(t, "Ext", "png");
		boolean folders = str(t, "Layout", "flat").equalsIgnoreCase("folders");
		JsonArray b = t.getAsJsonArray("Bounds");
		int minZoom = optInt(t, "MinZoom", 0);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		zip.putNextEntry(new ZipEntry(top));
		zip.closeEntry();
		for (int z = minZoom; z <= optInt(t, "MaxZoom", minZoom); z++) {
			int x0 = 0, y0 = 0, x1, y1;
			if (b != null) {
				x0 = tileX(b.get(1).getAsDouble(), z);
				x1 = tileX(b.get(3).getAsDouble(), z);
				// tileY counts rows from the north, and this flips them to count from the south.
				// Example: at zoom 2, latitude 40 lies in north-based row 1, which becomes
				// south-based row 2.
				y0 = (1 << z) - 1 - tileY(b.get(0).getAsDouble(), z);
				y1 = (1 << z) - 1 - tileY(b.get(2).getAsDouble(), z);
			} else {
				x1 = y1 = (optInt(t, "Grid", 1) << (z - minZoom)) - 1;
			}
			for (int x = x0; x <= x1; x++)
				for (int y = y0; y <= y1; y++) {
					JsonObject tile = new JsonObject();
					tile.addProperty("Width", 256);
					tile.addProperty("Height", 256);
					int shade = ((x + y) % 2 == 0 ? 225 : 200) - 10 * (z - minZoom);
					tile.addProperty("Color", str(t, "Color", shade + "," + shade + "," + (shade + 20)));
					zip.putNextEntry(new ZipEntry(top + (folders ? z + "/" + x + "/" + y : z + "-" + x + "-" + y) + "." + ext));
					zip.write(image(tile, ext, new HashMap<String, String>()));
					zip.closeEntry();
				}
		}
		zip.close();
		return bos.toByteArray();
	}

	private static int tileX(double lon, int z) {
		return (int) Math.floor((lon + 180) / 360 * (1 << z));
	}

	private static int tileY(double lat, int z) {
		double r = Math.toRadians(lat);
		return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
	}

	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz mono frames with empty side info: valid, silent. */
	private static byte[] silentMp3(int seconds) {
		// One second gives 44100 / 1152 = 38 frames of 417 bytes, 15846 bytes in all. Only the
		// four header bytes of each frame are set; the rest stays zero.
		int frames = Math.max(1, seconds * 44100 / 1152);
		byte[] out = new byte[frames * 417];
		for (int i = 0; i < frames; i++) {
			out[i * 417] = (byte) 0xFF;
			out[i * 417 + 1] = (byte) 0xFB;
			out[i * 417 + 2] = (byte) 0x90;
			out[i * 417 + 3] = (byte) 0xC0;
		}
		return out;
	}

	// ---- helpers

	private JsonObject domain(String dom) {
		JsonObject domains = data.getAsJsonObject("domains");
		return domains != null && domains.has(dom) ? domains.getAsJsonObject(dom) : null;
	}

	private JsonArray rows(JsonObject domain, String service) {
		JsonArray out = new JsonArray();
		for (JsonElement e : array(domain, service))
			out.add(hostAll(e));
		return out;
	}

	private static JsonArray deletedRows(JsonObject domain, String service) {
		return domain.has("deleted") ? array(domain.getAsJsonObject("deleted"), service) : new JsonArray();
	}

	private static JsonArray array(JsonObject o, String name) {
		return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
	}

	private static int revision(JsonObject row) {
		return optInt(row, "Revision", optInt(row, "RevisionNumber", 0));
	}

	private static long id(JsonObject row) {
		JsonElement e = row.has("Id") ? row.get("Id") : row.get("ID");
		return e == null ? 0 : e.getAsLong();
	}

	private static int optInt(JsonObject o, String name, int def) {
		try {
			return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : def;
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static String str(JsonObject o, String name, String def) {
		return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : def;
	}

	/** "{host}" becomes the base URL; "{today+N}" / "{today-N}" the epoch seconds of that day's UTC midnight. */
	private String host(String s) {
		Matcher m = TODAY.matcher(s.replace("{host}", baseUrl()));
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Long.toString(LocalDate.now(ZoneOffset.UTC).plusDays(Integer.parseInt(m.group(1)))
					.atStartOfDay(ZoneOffset.UTC).toEpochSecond()));
		return m.appendTail(sb).toString();
	}

	private JsonElement hostAll(JsonElement e) {
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
			return new JsonPrimitive(host(e.getAsString()));
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray())
				a.add(hostAll(x));
			return a;
		}
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
				o.add(x.getKey(), hostAll(x.getValue()));
			return o;
		}
		return e;
	}

	private static Color color(String rgb) {
		String[] p = rgb.split(",");
		return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static boolean is(List<String> seg, int i, String value) {
		return seg.size() > i && seg.get(i).equalsIgnoreCase(value);
	}

	private static JsonObject parseObject(String body) {
		try {
			JsonElement e = JsonParser.parseString(body == null ? "" : body);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0)
					q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	private static String contentType(String ext) {
		switch (ext) {
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "zip": return "application/zip";
		case "mp3": return "audio/mpeg";
		case "pls": return "audio/x-scpls";
		case "css": return "text/css; charset=utf-8";
		case "html": case "htm": return "text/html; charset=utf-8";
		case "json": return "application/json; charset=utf-8";
		default: return "text/plain; charset=utf-8";
		}
	}

	private Reply result(boolean success, String error, JsonElement value) {
		JsonObject out = new JsonObject();
		out.addProperty("Success", success);
		out.addProperty("ErrorMessage", error);
		if (value != null)
			out.add("Data", value);
		return json(out);
	}

	private Reply json(JsonElement e) {
		return new Reply(200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(int status, String type, String s) {
		return new Reply(status, type, s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply notFound() {
		return text(404, "text/plain; charset=utf-8", "Not found");
	}
}
