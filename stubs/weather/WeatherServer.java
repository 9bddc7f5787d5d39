/*
 * Sends each GET to one of four page builders, chosen by host and path, that write HTML or DWML
 * text from the loaded data object. That object holds a station list with forecast periods and a
 * hazard list whose time windows are hour offsets from the moment this server object was created.
 * hazards() keeps the hazards whose radius, measured by great-circle distance, holds the point and
 * whose window overlaps the asked range, then sorts them by start offset. A missing or
 * out-of-range lat or lon becomes a 400 page through the IllegalArgumentException thrown by
 * coordinate(), and any other host or path gets a 404.
 */
package weather;

// Stands in for the National Weather Service sites the app names by fixed host (forecast.weather.gov
// MapClick.php forecast pages, www.weather.gov, the NDFD XML client's watches/warnings and the hazard text
// pages), which can't be reached here. Runs are sent to it as an HTTP proxy (http.proxyHost/http.proxyPort),
// so it sees absolute URLs. Forecasts come from the station nearest the requested point, hazards from the
// areas in its data file that hold the point and overlap the requested time window.

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class WeatherServer extends StandInServer {

	private static final DateTimeFormatter NDFD_DATE = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd'T'HH:mm:ss").optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
			.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd().toFormatter();

	private final Instant started = Instant.now();

	private WeatherServer(File dataFile) {
		super(dataFile);
	}

	public static WeatherServer start(int port, File dataFile) {
		return listen(new WeatherServer(dataFile), port);
	}

	public static void main(String[] args) throws InterruptedException {
		start(8072, new File("stubs/weather/data.json"));
		System.out.println("weather proxy on 127.0.0.1:8072 (http.proxyHost=127.0.0.1 http.proxyPort=8072)");
		Thread.currentThread().join();
	}

	protected void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
		host = host.toLowerCase().replaceFirst(":\\d+$", "");
		Map<String, String> q = form(uri.getRawQuery());
		String path = uri.getPath();
		int status = 200;
		String type = "text/html; charset=utf-8";
		String body;
		try {
			if (!ex.getRequestMethod().equalsIgnoreCase("GET")) {
				status = 405;
				body = page("Method not allowed", "");
			} else if (host.equals("forecast.weather.gov") && path.equals("/MapClick.php")) {
				body = forecast(coordinate(q, "lat", 90), coordinate(q, "lon", 180));
			} else if (host.equals("forecast.weather.gov") && path.equals("/wwamap/wwatxtget.php")) {
				body = hazardText(q.getOrDefault("cwa", ""), q.getOrDefault("wwa", ""));
				if (body == null) {
					status = 404;
					body = page("No such product", "<p>There is no active " + html(q.getOrDefault("wwa", "")) + ".</p>");
				}
			} else if ((host.equals("www.weather.gov") || host.equals("weather.gov")) && path.equals("/")) {
				body = home();
			} else if ((host.equals("www.weather.gov") || host.equals("graphical.weather.gov"))
					&& path.endsWith("/browser_interface/ndfdXMLclient.php")) {
				type = "text/xml; charset=utf-8";
				body = ndfd(q);
			} else {
				status = 404;
				body = page("Not found", "<p>" + html(host + path) + " is not served here.</p>");
			}
		} catch (IllegalArgumentException e) {
			status = 400;
			body = page("Bad request", "<p>" + html(e.getMessage()) + "</p>");
		}
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	// ---- pages

	private String forecast(double lat, double lon) {
		JsonObject station = null;
		double best = Double.MAX_VALUE;
		for (JsonElement e : data.getAsJsonArray("Stations")) {
			JsonObject s = e.getAsJsonObject();
			double km = km(lat, lon, s.get("Lat").getAsDouble(), s.get("Lon").getAsDouble());
			if (km < best) {
				best = km;
				station = s;
			}
		}
		String point = String.format("%.4f, %.4f", lat, lon);
		if (station == null || best > data.get("MaxStationKm").getAsDouble())
			return page("Forecast for " + point, "<p>No forecast is available for this point.</p>");
		StringBuilder sb = new StringBuilder();
		for (JsonObject h : hazards(lat, lon, Instant.now(), Instant.now()))
			sb.append("<p class=\"hazard\">").append(html(h.get("Phenomena").getAsString() + " " + h.get("Significance").getAsString()))
					.append("</p>");
		sb.append("<p>Nearest station: ").append(html(station.get("Name").getAsString())).append(String.format(" (%.0f km)", best))
				.append("</p><ul>");
		for (JsonElement e : station.getAsJsonArray("Periods")) {
			JsonObject p = e.getAsJsonObject();
			sb.append("<li><b>").append(html(p.get("Name").getAsString())).append(":</b> ").append(html(p.get("Text").getAsString()))
					.append(". ").append(p.get("High").getAsBoolean() ? "High " : "Low ").append(p.get("Temp").getAsInt()).append("&deg;F.</li>");
		}
		return page("Forecast for " + point, sb.append("</ul>").toString());
	}

	private String home() {
		StringBuilder sb = new StringBuilder("<ul>");
		for (JsonElement e : data.getAsJsonArray("Stations")) {
			JsonObject s = e.getAsJsonObject();
			int active = hazards(s.get("Lat").getAsDouble(), s.get("Lon").getAsDouble(), Instant.now(), Instant.now()).size();
			sb.append("<li>").append(html(s.get("Name").getAsString())).append(": ").append(active).append(" active hazard(s)</li>");
		}
		return page("National Weather Service", sb.append("</ul>").toString());
	}

	/** The hazard text pages: one pre block per active hazard of the office named "phenomena significance". */
	private String hazardText(String office, String product) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : data.getAsJsonArray("Hazards")) {
			JsonObject h = e.getAsJsonObject();
			Instant[] window = window(h);
			String name = h.get("Phenomena").getAsString() + " " + h.get("Significance").getAsString();
			if (h.get("Office").getAsString().equalsIgnoreCase(office) && name.equalsIgnoreCase(product)
					&& window[1].isAfter(Instant.now()))
				sb.append("<pre>\n...").append(name.toUpperCase()).append(" IN EFFECT FROM ").append(window[0].truncatedTo(ChronoUnit.MINUTES))
						.append(" UNTIL ").append(window[1].truncatedTo(ChronoUnit.MINUTES)).append("...\n").append(html(h.get("Text").getAsString()))
						.append("\n</pre>");
		}
		return sb.length() == 0 ? null : page(product + " (" + office.toUpperCase() + ")", sb.toString());
	}

	/** NDFD DWML: watches, warnings and advisories (wwa) at the point within begin..end. */
	private String ndfd(Map<String, String> q) {
		double lat = coordinate(q, "lat", 90);
		double lon = coordinate(q, "lon", 180);
		Instant begin;
		Instant end;
		try {
			begin = q.containsKey("begin") ? instant(q.get("begin")) : Instant.now();
			end = q.containsKey("end") ? instant(q.get("end")) : begin.plus(7, ChronoUnit.DAYS);
		} catch (DateTimeParseException e) {
			return "<?xml version=\"1.0\"?>\n<error><h2>ERROR</h2><pre><problem>begin and end must be dates like 2004-01-01T00:00:00, not '"
					+ html(e.getParsedString()) + "'</problem></pre></error>\n";
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<dwml version=\"1.0\"><head><product concise-name=\"time-series\"/></head><data>");
		sb.append("<location><location-key>point1</location-key><point latitude=\"").append(lat).append("\" longitude=\"").append(lon)
				.append("\"/></location>");
		// Only the wwa element is answered here, while the real NDFD client also returns other
		// requested elements such as temperatures.
		List<JsonObject> found = q.containsKey("wwa") ? hazards(lat, lon, begin, end) : new ArrayList<JsonObject>();
		sb.append("<time-layout time-coordinate=\"UTC\" summarization=\"none\"><layout-key>k-p1</layout-key>");
		for (JsonObject h : found) {
			Instant[] w = window(h);
			sb.append("<start-valid-time>").append(w[0]).append("</start-valid-time><end-valid-time>").append(w[1]).append("</end-valid-time>");
		}
		sb.append("</time-layout><parameters applicable-location=\"point1\"><hazards time-layout=\"k-p1\"><name>Watches, Warnings, and Advisories</name>");
		if (found.isEmpty())
			sb.append("<hazard-conditions/>");
		for (JsonObject h : found) {
			String name = h.get("Phenomena").getAsString() + " " + h.get("Significance").getAsString();
			String url = "http://forecast.weather.gov/wwamap/wwatxtget.php?cwa=" + h.get("Office").getAsString() + "&wwa="
					+ URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
			sb.append("<hazard-conditions><hazard hazardCode=\"").append(h.get("Code").getAsString()).append("\" phenomena=\"")
					.append(html(h.get("Phenomena").getAsString())).append("\" significance=\"").append(html(h.get("Significance").getAsString()))
					.append("\" hazardType=\"long duration\"><hazardTextURL>").append(html(url)).append("</hazardTextURL></hazard></hazard-conditions>");
		}
		return sb.append("</hazards></parameters></data></dwml>\n").toString();
	}

	// ---- data

	/** Hazards whose area holds the point and whose window overlaps from..to, soonest first. */
	private List<JsonObject> hazards(double lat, double lon, Instant from, Instant to) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray("Hazards")) {
			JsonObject h = e.getAsJsonObject();
			Instant[] w = window(h);
			if (km(lat, lon, h.get("Lat").getAsDouble(), h.get("Lon").getAsDouble()) <= h.get("RadiusKm").getAsDouble()
					&& !w[0].isAfter(to) && w[1].isAfter(from))
				list.add(h);
		}
		list.sort((a, b) -> Integer.compare(a.get("StartHours").getAsInt(), b.get("StartHours").getAsInt()));
		return list;
	}

	private Instant[] window(JsonObject h) {
		// Hazard times are counted in hours from this server's start, so they shift with every
		// run, unlike real warnings, which carry fixed start and end times.
		Instant base = started.truncatedTo(ChronoUnit.SECONDS);
		return new Instant[] { base.plus(h.get("StartHours").getAsLong(), ChronoUnit.HOURS),
				base.plus(h.get("EndHours").getAsLong(), ChronoUnit.HOURS) };
	}

	private static Instant instant(String s) {
		java.time.temporal.TemporalAccessor t = NDFD_DATE.parse(s.trim());
		return t.isSupported(java.time.temporal.ChronoField.OFFSET_SECONDS) ? OffsetDateTime.from(t).toInstant()
				: LocalDateTime.from(t).toInstant(ZoneOffset.UTC);
	}

	private static double coordinate(Map<String, String> q, String name, double limit) {
		try {
			double v = Double.parseDouble(q.get(name));
			if (Math.abs(v) <= limit)
				return v;
		} catch (RuntimeException e) {
			// reported below
		}
		throw new IllegalArgumentException(name + " must be a number from -" + (int) limit + " to " + (int) limit + ".");
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>\n";
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
