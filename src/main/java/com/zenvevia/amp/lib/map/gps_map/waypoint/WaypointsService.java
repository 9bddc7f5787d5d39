/*
 * Reads and clears waypoint rows in the user database, taking the database lock around each query
 * and releasing it in finally. getVisibleWaypointsAndPois first maps each waypoint ID to its
 * lowest-ID photo. It then walks a join of Waypoints with WaypointTypes to build WaypointItems,
 * and finally appends the park's POIs from PoiManager after the lock is released. GPSPhoto and
 * WaypointData carry the results.
 */
package com.zenvevia.amp.lib.map.gps_map.waypoint;

import android.database.Cursor;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.locations.PoiManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's waypoints, kept in the user database:
 * Waypoints(ID, Name, Latitude, Longitude, TypeID, Visible 'true'/'false'),
 * WaypointTypes(ID, Name, IconPath, AddIconPath) and GPSPhotos(ID, ItemID, PhotoPath), where
 * GPSPhotos.ItemID is the waypoint's ID.
 */
public class WaypointsService {
	private static final String TAG = "WaypointsService";

	public static List<GPSPhoto> getPhotosFromDB(int itemId) {
		List<GPSPhoto> photos = new ArrayList<GPSPhoto>();
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// Photos come back in ID order. An item with no photos gives an empty list, never
			// null.
			Cursor cursor = db.rawQuery("SELECT ID, PhotoPath FROM GPSPhotos WHERE ItemID = ? ORDER BY ID", Integer.toString(itemId));
			while (cursor.moveToNext()) {
				photos.add(new GPSPhoto(cursor.getInt(0), cursor.getString(1)));
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		Log.d(TAG, "have " + photos.size() + " photos for item " + itemId);
		return photos;
	}

	/** Deletes every stored waypoint and its photo rows (the photo files are left alone). */
	public static void deleteWaypoints() {
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			// Photo rows go first, while Waypoints still holds the IDs the subquery selects. In
			// the other order the subquery would find no IDs and the photo rows would remain.
			db.delete("GPSPhotos", "ItemID IN (SELECT ID FROM Waypoints)");
			// A null where-clause removes every row, and the returned count is only logged.
			int deleted = db.delete("Waypoints", null);
			Log.d(TAG, "deleted " + deleted + " waypoints");
		} finally {
			db.unlock();
		}
	}

	/** Visible stored waypoints (with their first photo) followed by the park's visible POIs. */
	public static WaypointData getVisibleWaypointsAndPois(int parkId) {
		List<WaypointItem> waypoints = new ArrayList<WaypointItem>();
		DatabaseService db = Factory.getUserDatabase();
		try {
			db.lock();
			Map<Integer, GPSPhoto> firstPhotos = new HashMap<Integer, GPSPhoto>();
			Cursor photos = db.rawQuery("SELECT ItemID, ID, PhotoPath FROM GPSPhotos ORDER BY ID");
			while (photos.moveToNext()) {
				// Rows arrive in ID order, so the first photo seen for an item has its lowest ID.
				// With photos (ID 3, item 7) and (ID 5, item 7), item 7 keeps photo 3.
				if (!firstPhotos.containsKey(photos.getInt(0))) {
					firstPhotos.put(photos.getInt(0), new GPSPhoto(photos.getInt(1), photos.getString(2)));
				}
			}
			photos.close();

			// The outer join keeps waypoints whose TypeID matches no type row; their type columns
			// read as null.
			Cursor cursor = db.rawQuery("SELECT Waypoints.ID, Waypoints.Name, Latitude, Longitude, Visible, TypeID, "
					+ "WaypointTypes.Name, IconPath, AddIconPath FROM Waypoints "
					+ "LEFT OUTER JOIN WaypointTypes ON Waypoints.TypeID = WaypointTypes.ID ORDER BY Waypoints.ID");
			while (cursor.moveToNext()) {
				String visible = cursor.getString(4);
				// A null Visible counts as visible. Any other text except "true" (in any case)
				// hides the waypoint, since parseBoolean returns false for it.
				if (visible != null && !Boolean.parseBoolean(visible)) {
					continue;
				}
				int id = cursor.getInt(0);
				// Stored degrees are rounded to the microdegrees GeoPoint uses.
				GeoPoint point = new GeoPoint((int) Math.round(cursor.getDouble(2) * 1E6), (int) Math.round(cursor.getDouble(3) * 1E6));
				WaypointItem wypt = new WaypointItem(point, false);
				wypt.setId(id);
				wypt.setName(cursor.getString(1));
				// A waypoint with no photo gets null here, which also clears its hasPhotos flag.
				wypt.setPrimaryPhoto(firstPhotos.get(id));
				// a type without an icon file counts as no type (the overlay splits the icon name)
				if (!cursor.isNull(5) && cursor.getString(7) != null) {
					WaypointType type = new WaypointType();
					type.setId(cursor.getInt(5));
					type.setName(cursor.getString(6));
					type.setIconPath(cursor.getString(7));
					type.setAddIconPath(cursor.getString(8));
					wypt.setType(type);
				}
				waypoints.add(wypt);
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		// Called after unlocking, so the POI lookup never runs while this method holds the user
		// database lock.
		List<WaypointItem> pois = PoiManager.getVisiblePois(parkId);
		Log.d(TAG, "have " + waypoints.size() + " waypoints and " + pois.size() + " pois for park " + parkId);
		return new WaypointData(waypoints, pois);
	}

	public static class GPSPhoto {
		private final int photoId;
		private final String photoPath;

		public GPSPhoto(int photoId, String photoPath) {
			this.photoId = photoId;
			this.photoPath = photoPath;
		}

		public int getPhotoID() {
			return photoId;
		}

		public String getPhotoPath() {
			return photoPath;
		}
	}

	public static class WaypointData {
		private final List<WaypointItem> waypoints;
		private final List<WaypointItem> pois;

		public WaypointData(List<WaypointItem> waypoints, List<WaypointItem> pois) {
			this.waypoints = waypoints;
			this.pois = pois;
		}

		/** A new list: the waypoints, then the POIs. */
		public List<WaypointItem> getAllWaypoints() {
			List<WaypointItem> all = new ArrayList<WaypointItem>(waypoints);
			all.addAll(pois);
			return all;
		}
	}
}
