/*
 * Keeps a local Friends table in the main database and refreshes it from a remote friend-finder
 * HTTP endpoint. getFriends turns rows into Friend objects, and saveFriend inserts or updates one
 * row keyed by Pin. deleteDeadFriends walks every stored Pin, fetches that session's status
 * through handleFriendStatusUpdate, and then rewrites the row through saveFriend or deletes it
 * when the session has timed out. getItemForFriendFinder loads the matching Item row. Every method
 * except saveFriend and handleFriendStatusUpdate takes the database lock and releases it in a
 * finally block.
 */
package com.zenvevia.amp.lib.ff;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class FriendFinderManager {
	private static final String TAG = "FriendFinderManager";
	
	/**
	 * Builds one Friend per row, in cursor order; an empty table gives an empty list, never null.
	 */
	public static List<Friend> getFriends () {
        List<Friend> friends = new ArrayList<Friend>();
        
        final DatabaseService database = Factory.getMainDatabase();
        try {
	        database.lock();
	        String query = "SELECT * FROM Friends";
	        
	        Cursor cursor = null;
	        cursor = database.rawQuery(query);
	        while (cursor.moveToNext()){
		            String name = cursor.getString(cursor.getColumnIndex("Name"));
		            Friend f = new Friend(name);
		            f.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
		            f.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
		            f.setPin(cursor.getInt(cursor.getColumnIndex("Pin")));
		            // The column is read as text and parsed, so any value other than "true"
		            // (ignoring case) becomes false.
		            f.setSessionTimedOut(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("SessionTimedOut"))));
		            f.setLogTime(cursor.getString(cursor.getColumnIndex("LogTime")));
		            friends.add(f);
	        }
	        cursor.close();
        } finally {
        	database.unlock();
        }
        return friends;
	}
	
	
	/**
	 * Inserts or updates by Pin: a SELECT decides whether the row exists, then the same
	 * ContentValues go to either update or insert. Example: if Pin 7 is stored, the row WHERE
	 * Pin='7' is updated; otherwise a new row is inserted.
	 */
	public static void saveFriend (Friend f) {
		boolean friendExists = false;
		int pin = f.getPin();
		
		DatabaseService ds = Factory.getMainDatabase(); 
		Cursor cursor = ds.rawQuery("SELECT Pin FROM Friends WHERE Pin=" + pin);
		// The loop only records presence; if several rows share the Pin, the single update below
		// rewrites all of them.
		while (cursor.moveToNext())
			friendExists = true;
		cursor.close();
		
		ContentValues cv = new ContentValues();
		cv.put("Pin", pin);
		cv.put("Name", f.getName());
		cv.put("Latitude", f.getLatitude());
		cv.put("Longitude", f.getLongitude());
		cv.put("SessionTimedOut", f.getSessionTimedOut());
		cv.put("LogTime", f.getLogTime());
		
		if (friendExists)
			ds.update("Friends", cv, "Pin=?", Integer.toString(pin));
		else
			ds.insert("Friends", cv);
	}
	

	
	/**
	 * Builds host_name + "friendfinder.svc/app/{app domain
	 * id}/session/{sessionID}/currentlocation", opens a JSON reader on it and maps the response
	 * onto FriendStatusTo. Returns null when the connection times out, and deleteDeadFriends then
	 * leaves that row unchanged.
	 */
	public static FriendStatusTo handleFriendStatusUpdate(int sessionID, Context mContext) {
		// app_domain_id is a string resource looked up by name, and it must parse as an integer or
		// parseInt throws NumberFormatException.
		int appDomainID = Integer.parseInt(mContext.getResources().getString(AppDomain.getResID(mContext,"app_domain_id")));
		String friendFinderService = mContext.getResources().getString(R.string.host_name)+String.format("friendfinder.svc/app/%1$s/session/", appDomainID);
		String theUrl = friendFinderService + sessionID + "/currentlocation";
		HttpAmpService myService = new HttpAmpService(theUrl);
		JsonReader reader;
		try {
			reader = myService.getReader();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return null;
		}
		GsonBuilder builder = new GsonBuilder();
		// UPPER_CAMEL_CASE maps JSON keys such as "SessionTimedOut" and "LogTime" onto the
		// lower-camel fields of FriendStatusTo.
		builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
		Gson parser = builder.create();
		return parser.fromJson(reader, FriendStatusTo.class);
	}

    
    /**
     * Treats each stored Pin as a session id. Live sessions are saved again with fresh data,
     * timed-out sessions are deleted, and sessions that could not be reached are left as they are.
     */
    public static void deleteDeadFriends(Context mContext) {
        final DatabaseService database = Factory.getMainDatabase();
        Cursor cursor = null;
        try {
	    	database.lock();
	    	cursor = database.query("Friends", new String[]{"Pin"}, null, null, null, null, null);
	    	while (cursor.moveToNext()){
	    		Integer pin = new Integer(cursor.getInt(cursor.getColumnIndex("Pin")));
	    		// This makes one network request per stored friend, and the database lock stays
	    		// held until all of them finish.
	    		FriendStatusTo friendStatus = handleFriendStatusUpdate(pin, mContext);
	    		if (friendStatus != null) {
		    		// check session time out
		    		if (!friendStatus.isSessionTimedOut()) {
		    			// update friends
		    			Friend friend = new Friend(friendStatus, pin);
		    			// saveFriend finds this Pin and updates the existing row, so the table
		    			// does not grow here.
		    			saveFriend(friend);
		    		}
		    		else
		    			database.delete("Friends", "Pin=" + pin.toString());
	    		}
	    	}
        } finally {
        	if (cursor != null)
        		cursor.close();
        	database.unlock();
        }
    }
    
	/**
	 * Only the first matching row is used. With no match, the returned Item keeps its default
	 * field values instead of being null.
	 */
	public static Item getItemForFriendFinder() {
		Item item = new Item();
		
		final DatabaseService database = Factory.getMainDatabase();
		try {
            database.lock();
            // LIKE without wildcards compares the whole value, and SQLite's LIKE ignores ASCII
            // case, so "friendfinder" also matches.
            String query = "SELECT * FROM Item WHERE ItemType Like \"FriendFinder\"";
            
            Cursor cursor = database.rawQuery(query);
            
            if(cursor.moveToNext()){
            	item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            	item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
            	item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
            	item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
            	item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
            	item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
            	item.setName(cursor.getString(cursor.getColumnIndex("Name")));
            	item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
            }
            cursor.close();
		} finally {
            database.unlock();
		}
		
		return item;
	}
	
	
}
