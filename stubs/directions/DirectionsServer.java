/*
 * Each request's raw query is recorded in requests, then parsed by form and turned into a reply by
 * route, and send writes it out as JSON. Any RuntimeException along the way becomes a 400 reply
 * with status INVALID_REQUEST and an empty routes array. A destination that neither parses as a
 * point nor matches a location name gives status NOT_FOUND with no routes. A name matches a
 * location exactly, ignoring case, or else by the first substring match found. Speed is 1.4 m/s
 * for walking, 4.2 m/s for bicycling and 11 m/s otherwise. Each step's polyline is five evenly
 * spaced points on a straight line.
 */
package directions;

// Stands in for the directions web service that DirectionsService calls (app-domain setting "DirectionsUrl"),
// which can't be had. GET ...?origin=lat,lon&destination=<"lat,lon" or a place name>&mode=walking|bicycling|driving
// answers a routes[0].legs[0] JSON computed from the request: the destination is parsed, or looked up by name among
// the Location rows of the data file; the route runs north/south first, then east/west, timed at the mode's speed.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer;

public class DirectionsServer extends StandInServer {

	private static final double EARTH_RADIUS_M = 6371000;
	/** Query strings received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private DirectionsServer(File dataFile) {
		super(dataFile);
	}

	public static DirectionsServer start(int port, File dataFile) {
		return listen(new DirectionsServer(dataFile), port);
	}

	protected void handle(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawQuery();
		requests.add(raw == null ? "" : raw);
		JsonObject out;
		int status = 200;
		try {
			out = route(form(raw));
		} catch (RuntimeException e) {
			status = 400;
			out = new JsonObject();
			out.addProperty("status", "INVALID_REQUEST");
			out.addProperty("error_message", String.valueOf(e.getMessage()));
			out.add("routes", new JsonArray());
		}
		send(ex, status, "application/json", out.toString());
	}

	private JsonObject route(Map<String, String> q) {
		double[] from = parsePoint(q.get("origin"));
		if (from == null)
			throw new IllegalArgumentException("origin must be lat,lon");
		String dest = q.get("destination");
		if (dest == null || dest.trim().length() == 0)
			throw new IllegalArgumentException("destination is required");
		String destName = dest.trim();
		double[] to = parsePoint(destName);
		if (to == null) {
			JsonObject loc = findLocation(destName);
			if (loc != null) {
				to = new double[] { loc.get("Latitude").getAsDouble(), loc.get("Longitude").getAsDouble() };
				destName = loc.get("Name").getAsString();
			}
		}
		JsonObject out = new JsonObject();
		JsonArray routes = new JsonArray();
		out.add("routes", routes);
		if (to == null) {
			out.addProperty("status", "NOT_FOUND");
			return out;
		}
		String mode = q.containsKey("mode") ? q.get("mode").toLowerCase(Locale.US) : "driving";
		double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.2 : 11.0;

		// corner: go north/south to the destination's latitude, then east/west
		double[] corner = { to[0], from[1] };
		JsonArray steps = new JsonArray();
		double total = 0;
		if (distance(from, corner) > 1) {
			String dir = to[0] > from[0] ? "north" : "south";
			total += addStep(steps, from, corner, "Head <b>" + dir + "</b>", speed);
		}
		if (distance(corner, to) > 1 || steps.size() == 0) {
			String dir = to[1] > from[1] ? "east" : "west";
			String verb = steps.size() == 0 ? "Head" : "Turn";
			total += addStep(steps, corner, to, verb + " <b>" + dir + "</b> toward <b>" + destName + "</b>", speed);
		}
		JsonObject leg = new JsonObject();
		leg.add("distance", amount(distanceText(total), Math.round(total)));
		leg.add("duration", amount(durationText(total / speed), Math.round(total / speed)));
		leg.add("start_location", latLng(from));
		leg.add("end_location", latLng(to));
		leg.addProperty("end_address", destName);
		leg.add("steps", steps);
		JsonArray legs = new JsonArray();
		legs.add(leg);
		JsonObject r = new JsonObject();
		r.addProperty("summary", mode + " to " + destName);
		r.add("legs", legs);
		routes.add(r);
		out.addProperty("status", "OK");
		return out;
	}

	private static double addStep(JsonArray steps, double[] a, double[] b, String instructions, double speed) {
		double d = distance(a, b);
		JsonObject step = new JsonObject();
		step.addProperty("html_instructions", instructions);
		step.add("distance", amount(distanceText(d), Math.round(d)));
		step.add("duration", amount(durationText(d / speed), Math.round(d / speed)));
		step.add("start_location", latLng(a));
		step.add("end_location", latLng(b));
		JsonArray pts = new JsonArray();
		for (int i = 0; i <= 4; i++)
			pts.add(latLng(new double[] { a[0] + (b[0] - a[0]) * i / 4, a[1] + (b[1] - a[1]) * i / 4 }));
		JsonObject poly = new JsonObject();
		poly.add("points", pts);
		step.add("polyline", poly);
		steps.add(step);
		return d;
	}

	private JsonObject findLocation(String name) {
		JsonObject partial = null;
		for (Map.Entry<String, JsonElement> dom : data.getAsJsonObject("domains").entrySet()) {
			JsonArray locs = dom.getValue().getAsJsonObject().getAsJsonArray("locations");
			if (locs == null)
				continue;
			for (JsonElement e : locs) {
				JsonObject l = e.getAsJsonObject();
				String n = l.get("Name").getAsString();
				if (n.equalsIgnoreCase(name))
					return l;
				if (partial == null && n.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US)))
					partial = l;
			}
		}
		return partial;
	}

	private static double[] parsePoint(String s) {
		if (s == null)
			return null;
		String[] p = s.split(",");
		if (p.length != 2)
			return null;
		try {
			return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double distance(double[] a, double[] b) {
		double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
		double dla = la2 - la1, dlo = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static String distanceText(double m) {
		double miles = m / 1609.344;
		return miles < 0.1 ? Math.round(m * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles);
	}

	private static String durationText(double seconds) {
		long mins = Math.max(1, Math.round(seconds / 60));
		if (mins < 60)
			return mins + (mins == 1 ? " min" : " mins");
		return (mins / 60) + (mins / 60 == 1 ? " hour " : " hours ") + (mins % 60) + " mins";
	}

	private static JsonObject amount(String text, long value) {
		JsonObject o = new JsonObject();
		o.addProperty("text", text);
		o.addProperty("value", value);
		return o;
	}

	private static JsonObject latLng(double[] p) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", p[0]);
		o.addProperty("lng", p[1]);
		return o;
	}
}
