/*
 * Holds one app-wide tour as static state: an ordered list of locations, the list of route legs
 * (Track) between neighbouring locations, and a current index into both. Locations are added first
 * with addTourLocation. setDirectionType picks how legs are made, and setupTour then starts a
 * background task that builds leg i from location i to i+1. Each leg is appended to currentTour on
 * the UI thread as it arrives, and the delegate's finishedLoading runs when the task ends. The
 * index starts at -1, and callers step it with increment/decrement while the getters return null
 * when it is out of range.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class TourService {

	private final static String TAG = "TourService";

	/**
	 * Compared against DirectionsService.WALKING, BIKING and DRIVING; any other value makes
	 * straight-line legs, and -1 also skips the pause between requests.
	 */
	private static int directionType;
	private static List<Track> currentTour;
	private static ArrayList<AmpLocation> tourLocations;
	/**
	 * Index i selects location i and the leg that leaves it, so currentTour.get(i) runs from
	 * tourLocations.get(i) to tourLocations.get(i + 1); -1 means the tour has not begun.
	 */
	private static int indexInTour;
	private static GetTourDirectionsTask directionsTask;

	public static List<Track> getCurrentTour() {
		return currentTour;
	}

	/**
	 * No range check here; the getters below return null or report a bad index instead.
	 */
	public static void setIndexInTour(int newIndex) {
		indexInTour = newIndex;
	}

	public static int getIndexInTour() {
		return indexInTour;
	}

	public static void incrementIndexInTour() {
		indexInTour++;
	}

	public static void decrementIndexInTour() {
		indexInTour--;
	}

	public static void setDirectionType(int i) {
		directionType = i;
	}

	public static int getDirectionType() {
		return directionType;
	}

	/**
	 * Unlike setupTour, this also drops the locations, so they must be added again before the next
	 * setupTour.
	 */
	public static void restartTour() {
		tourLocations = new ArrayList<AmpLocation>();
		currentTour = new ArrayList<Track>();
		indexInTour = -1;
	}

	/**
	 * Keeps the locations but drops the old legs. New legs arrive one by one on the UI thread
	 * while the task runs, so currentTour grows after this returns. A task still running from an
	 * earlier call is cancelled, so its legs never reach the new list.
	 */
	public static void setupTour(DirectionsService.DirectionsDelegate ctx) {
		if (directionsTask != null) {
			directionsTask.cancel(true);
		}
		currentTour = new ArrayList<Track>();
		indexInTour = -1;
		Log.d(TAG, "start download task");
		directionsTask = new GetTourDirectionsTask(ctx);
		directionsTask.execute((Void) null);
	}

	/**
	 * Add a location to the tour
	 */
	public static synchronized void addTourLocation(AmpLocation loc) {
		// The list is created on first use, so locations can be added before restartTour has ever
		// run.
		if (tourLocations == null) {
			tourLocations = new ArrayList<AmpLocation>();
		}

		tourLocations.add(loc);
	}

	/**
	 * Gets the start of the tour
	 * 
	 * @return AmpLocation
	 */
	public static AmpLocation getTourStart() {
		if (tourLocations != null && tourLocations.size() > 0) {
			return tourLocations.get(0);
		} else {
			return null;
		}
	}

	public static AmpLocation getCurrentTourLocation() {
		Log.d(TAG, "current index:" + indexInTour);

		// At the starting index -1 this returns null, not the first location.
		if (indexInTour >= 0 && indexInTour < tourLocations.size()) {
			return tourLocations.get(indexInTour);
		} else {
			return null;
		}
	}

	public static AmpLocation getNextTourLocation() {
		// From index -1 this yields location 0, the tour start.
		int nextIndex = indexInTour + 1;
		Log.d(TAG, "next index:" + nextIndex);
		if (nextIndex < tourLocations.size()) {
			return tourLocations.get(nextIndex);
		} else {
			return null;
		}
	}

	public static AmpLocation getPreviousTourLocation() {
		int prevIndex = indexInTour - 1;
		Log.d(TAG, "prev index:" + prevIndex);
		// Only the lower bound is checked, so the index must not run past the last location.
		if (prevIndex >= 0) {
			return tourLocations.get(prevIndex);
		} else {
			return null;
		}
	}

	public static Track getCurrentDirections() {
		// The location index can be valid while its leg has not arrived yet, because currentTour
		// grows asynchronously; that case also returns null.
		Log.d(TAG, "currentTour size:" + currentTour.size());
		if (indexInTour >= 0 && indexInTour < currentTour.size()) {
			return currentTour.get(indexInTour);
		} else {
			Log.e(TAG, "bad tour index:" + indexInTour);
		}

		return null;
	}

	public static boolean isLastDirection() {
		// Also true while no legs have arrived: at index -1 with an empty list, 0 >= 0.
		return (indexInTour + 1 >= currentTour.size());
	}

	public static boolean isFirstDirection() {
		return indexInTour == 0;
	}

	/**
	 * The progress type is Track, so each leg is handed to the UI thread as soon as it is built
	 * rather than all at the end.
	 */
	static class GetTourDirectionsTask extends AsyncTask<Void, Track, Void> {

		private DirectionsService.DirectionsDelegate mCtx;

		public GetTourDirectionsTask(DirectionsService.DirectionsDelegate ctx) {
			mCtx = ctx;
		}

		@Override
		protected Void doInBackground(Void... unused) {

			// With fewer than two locations there is no leg, but onPostExecute still runs and
			// tells the delegate that loading finished.
			if (tourLocations.size() < 2) {
				return null;
			}

			// Locking on the class makes a cancelled task that is still running finish its loop
			// before a newer task starts fetching.
			synchronized (GetTourDirectionsTask.class) {

				// Legs are built for the pairs (0,1), (1,2) and so on, so three locations give at
				// most two legs.
				AmpLocation previousLocation = tourLocations.get(0);
				for (int i = 1; i < tourLocations.size(); i++) {

					try {
						// pause between requests unless no directions are fetched
						if (getDirectionType() != -1) {
							Thread.sleep(400);
						}
					} catch (InterruptedException e) {
						// An interrupt, such as the one from cancel(true), is only logged, and the
						// loop goes on to fetch the leg.
						e.printStackTrace();
					}

					AmpLocation nextLocation = tourLocations.get(i);
					Track t = getTrack(previousLocation, nextLocation);

					// Stop if it is null. We can't produce the remaining
					// track.
					if (t == null) {
						break;
					}

					Track[] ts = { t };
					// Only onProgressUpdate touches currentTour, so the list is changed on the UI
					// thread alone.
					publishProgress(ts);
					previousLocation = nextLocation;
				}
			}

			return null;
		}

		public Track getTrack(AmpLocation loc1, AmpLocation loc2) {

			// The origin is passed as a location and the destination as a "lat,lng" string; for
			// example 45.5 and -73.6 give "45.5,-73.6".
			String dest = loc2.getLatitude() + "," + loc2.getLongitude();
			Track t;
			if (TourService.getDirectionType() == DirectionsService.WALKING) {
				// The delegate is cast to Context, so it must be a Context for the three routed
				// modes.
				t = DirectionsService.getWalkingDirections((Context) mCtx, loc1, dest);
			} else if (TourService.getDirectionType() == DirectionsService.BIKING) {
				t = DirectionsService.getBikingDirections((Context) mCtx, loc1, dest);
			} else if (TourService.getDirectionType() == DirectionsService.DRIVING) {
				t = DirectionsService.getDrivingDirections((Context) mCtx, loc1, dest);
			} else { // straight line between the two locations
				Log.d(TAG, "direction type is none.");
				t = new Track();
				// GeoPoint takes microdegrees: 45.5 becomes 45500000, and the int cast truncates
				// toward zero.
				int lat = (int) (loc1.getLatitude() * 1000000);
				int lng = (int) (loc1.getLongitude() * 1000000);
				TrackPoint p = new TrackPoint(new GeoPoint(lat, lng));

				int lat2 = (int) (loc2.getLatitude() * 1000000);
				int lng2 = (int) (loc2.getLongitude() * 1000000);
				TrackPoint p2 = new TrackPoint(new GeoPoint(lat2, lng2));

				t.addNewPoint(p);
				t.addNewPoint(p2);
			}

			return t;
		}

		@Override
		protected void onProgressUpdate(Track... t) {
			// A leg sent just before the task was cancelled still arrives; it is not the new tour's.
			if (isCancelled()) {
				return;
			}
			Track track = t[0];
			Log.d(TAG, "have new track. is it null?" + (track == null));
			currentTour.add(track);
			super.onProgressUpdate(t);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);

			// Runs on the UI thread after every published leg has been delivered, so the delegate
			// sees the full list.
			if (mCtx != null) {
				mCtx.finishedLoading();
			}
		}
	}

}
