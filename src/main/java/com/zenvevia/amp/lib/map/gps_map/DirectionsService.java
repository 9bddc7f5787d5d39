/*
 * The public getters pick a travel mode and all funnel into getDirections. getDirections validates
 * its inputs, checks connected mode, reads the base URL from the main database under its lock,
 * builds the query and fetches JSON. parseRoute turns the first leg of the first route into a
 * Track. toGeoPoint, toGeoPoints and decodePolyline convert coordinates to GeoPoints in
 * microdegrees. GetDirectionsTask runs getDirections in the background and reports back on the UI
 * thread.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Routes from a directions web service. The service URL is the app domain setting "DirectionsUrl"; the query
 * gets origin ("lat,lon"), destination (free text or "lat,lon") and mode (walking|bicycling|driving). The
 * answer is JSON: routes[0].legs[0] with duration.text, end_location{lat,lng} and steps[] of html_instructions,
 * distance.text, start_location{lat,lng} and polyline.points (an encoded polyline or an array of {lat,lng}).
 * Each step becomes a TrackPoint carrying its instructions, distance text and polyline; a last point marks the
 * end. All calls return null on any failure, and when not in connected mode.
 */
public class DirectionsService
{
	private static final String TAG = "DirectionsService";
	public static final String DIRECTIONS_URL_SETTING = "DirectionsUrl";
	/**
	 * These mode codes are also what DirectionsMenuAdapter and GetDirectionsTask.execute expect.
	 */
	public static final int WALKING = 1;
	public static final int BIKING = 2;
	public static final int DRIVING = 3;

	public interface DirectionsDelegate
	{
		void finishedLoading();
	}

	public static Track getWalkingDirections(Context ctx, AmpLocation from, AmpLocation to)
	{
		if (to == null)
			return null;
		// Locale.US forces a dot as the decimal separator, and six decimals keep microdegree
		// precision. For example, latitude 40.5 becomes "40.500000".
		return getDirections(from, String.format(Locale.US, "%.6f,%.6f", to.getLatitude(), to.getLongitude()), WALKING);
	}

	public static Track getWalkingDirections(Context ctx, AmpLocation from, String destination)
	{
		return getDirections(from, destination, WALKING);
	}

	public static Track getBikingDirections(Context ctx, AmpLocation from, String destination)
	{
		return getDirections(from, destination, BIKING);
	}

	public static Track getDrivingDirections(Context ctx, AmpLocation from, String destination)
	{
		return getDirections(from, destination, DRIVING);
	}

	private static Track getDirections(AmpLocation from, String destination, int mode)
	{
		// A null origin or a blank destination returns null before any database or network work.
		if (from == null || destination == null || destination.trim().length() == 0)
			return null;
		if (!Factory.getConnectionMode().isConnectedMode()) {
			MyLog.d(TAG, "not connected, no directions");
			return null;
		}

		String base;
		DatabaseService db = Factory.getMainDatabase();
		try {
			// The read happens under the lock, and finally releases it even if the read throws.
			db.lock();
			base = db.getAppDomainSetting(DIRECTIONS_URL_SETTING);
		} finally {
			db.unlock();
		}
		if (base == null || base.trim().length() == 0) {
			MyLog.d(TAG, "no " + DIRECTIONS_URL_SETTING + " setting");
			return null;
		}

		try {
			// The query joins with '&' when the base URL already has a '?', otherwise with '?'.
			// The destination may be free text, so it is URL-encoded (spaces become '+'). Any mode
			// other than WALKING or BIKING is sent as "driving".
			String url = base.trim() + (base.contains("?") ? "&" : "?")
					+ "origin=" + String.format(Locale.US, "%.6f,%.6f", from.getLatitude(), from.getLongitude())
					+ "&destination=" + URLEncoder.encode(destination.trim(), "UTF-8")
					+ "&mode=" + (mode == WALKING ? "walking" : mode == BIKING ? "bicycling" : "driving");
			MyLog.d(TAG, "directions url: " + url);
			JSONObject json = new HttpAmpService(url).getJsonForGet();
			// A null answer from the HTTP service yields no route.
			return json == null ? null : parseRoute(json);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this branch only satisfies the
			// checked exception.
			return null;
		} catch (JSONException e) {
			MyLog.d(TAG, "bad directions answer: " + e.getMessage());
			return null;
		} catch (RuntimeException e) {
			MyLog.d(TAG, "directions request failed: " + e);
			return null;
		}
	}

	private static Track parseRoute(JSONObject json) throws JSONException
	{
		// A missing status counts as "OK", so answers that carry only routes are accepted. Any
		// other status, or an empty or missing routes array, gives null.
		String status = json.optString("status", "OK");
		JSONArray routes = json.optJSONArray("routes");
		if (!"OK".equalsIgnoreCase(status) || routes == null || routes.length() == 0) {
			MyLog.d(TAG, "no route, status " + status);
			return null;
		}
		JSONObject route = routes.getJSONObject(0);
		// Only the first route and its first leg are read. A missing legs or steps array throws
		// JSONException, which getDirections turns into null.
		JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
		JSONArray steps = leg.getJSONArray("steps");
		if (steps.length() == 0)
			return null;

		Track track = new Track();
		track.setName(route.optString("summary", ""));
		JSONObject duration = leg.optJSONObject("duration");
		// The leg's duration text, shown on the adapter's arrival row. It stays "" when absent.
		track.setDurationString(duration == null ? "" : duration.optString("text", ""));

		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = steps.getJSONObject(i);
			TrackPoint tp = new TrackPoint(toGeoPoint(step.getJSONObject("start_location")));
			// html_instructions is preferred and plain "instructions" is the fallback, so every
			// step gets non-null text, "" at worst.
			tp.setInstructions(step.has("html_instructions") ? step.getString("html_instructions") : step.optString("instructions", ""));
			JSONObject distance = step.optJSONObject("distance");
			if (distance != null) {
				tp.setDistanceString(distance.optString("text", ""));
				tp.setDistance(distance.optDouble("value", 0));
			}
			JSONObject polyline = step.optJSONObject("polyline");
			if (polyline != null) {
				Object pts = polyline.opt("points");
				// points may be an array of {lat,lng} objects or an encoded string. Any other
				// type, or an empty result, attaches no sub-track.
				List<GeoPoint> line = pts instanceof JSONArray ? toGeoPoints((JSONArray) pts)
						: pts instanceof String ? decodePolyline((String) pts) : null;
				if (line != null && line.size() > 0)
					tp.addSubTrack(line);
			}
			track.addNewPoint(tp);
		}

		// If the leg has no end_location, the last step's end_location is used. If both are
		// missing, JSONException leads to null.
		JSONObject end = leg.optJSONObject("end_location");
		if (end == null)
			end = steps.getJSONObject(steps.length() - 1).getJSONObject("end_location");
		// The closing point gets no instructions here.
		track.addNewPoint(new TrackPoint(toGeoPoint(end)));
		return track;
	}

	private static GeoPoint toGeoPoint(JSONObject o) throws JSONException
	{
		// Accepts "lng" or "lon". Degrees are rounded to microdegrees, so 40.7128 becomes
		// 40712800.
		double lon = o.has("lng") ? o.getDouble("lng") : o.getDouble("lon");
		return new GeoPoint((int) Math.round(o.getDouble("lat") * 1E6), (int) Math.round(lon * 1E6));
	}

	private static List<GeoPoint> toGeoPoints(JSONArray a) throws JSONException
	{
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (int i = 0; i < a.length(); i++)
			points.add(toGeoPoint(a.getJSONObject(i)));
		return points;
	}

	/** Encoded polyline: per point, lat then lon deltas in 1E5 degrees, zig-zag signed, 5-bit groups + 63. */
	private static List<GeoPoint> decodePolyline(String enc)
	{
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		// Each point is stored as an offset from the previous one, so lat and lon accumulate
		// across the whole string.
		int index = 0, lat = 0, lon = 0;
		while (index < enc.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					// Each character minus 63 holds 5 payload bits plus a 0x20 flag that says
					// another group follows.
					b = enc.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The low bit is the sign. A result of 3 decodes to ~1 = -2, and a result of 4
				// decodes to 2.
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lon += delta[1];
			// Multiplying by 10 turns 1E5 units into the microdegrees GeoPoint expects. For
			// example, 3850000 (38.5°) becomes 38500000.
			points.add(new GeoPoint(lat * 10, lon * 10));
		}
		return points;
	}

	/**
	 * Loads a route in the background; execute(mode) with 1 walking, 2 biking, 3 driving. The delegate gets the
	 * route on the UI thread; when none could be had it is not called and a toast says so.
	 */
	public static class GetDirectionsTask extends AsyncTask<Integer, Void, Track>
	{
		public interface DirectionsLoadedDelegate
		{
			void directionsLoaded(Track directions);
		}

		private final DirectionsLoadedDelegate delegate;
		private final AmpLocation origin;
		private final String destination;

		public GetDirectionsTask(DirectionsLoadedDelegate delegate, AmpLocation origin, String destination)
		{
			this.delegate = delegate;
			this.origin = origin;
			this.destination = destination;
		}

		@Override
		protected Track doInBackground(Integer... mode)
		{
			// With no mode argument, or a null one, the task asks for driving directions.
			int m = (mode.length > 0 && mode[0] != null) ? mode[0] : DRIVING;
			return getDirections(origin, destination, m);
		}

		@Override
		protected void onPostExecute(Track directions)
		{
			if (directions != null) {
				// onPostExecute runs on the UI thread, so the delegate may touch views.
				delegate.directionsLoaded(directions);
			} else {
				MyLog.d(TAG, "no directions to " + destination);
				// The toast needs a Context, so it only appears when the delegate is one, such as
				// an activity implementing the interface. Otherwise the failure is only logged.
				if (delegate instanceof Context)
					Toast.makeText((Context) delegate, "Directions are not available", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
