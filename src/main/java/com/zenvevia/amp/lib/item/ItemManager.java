/*
 * Static helpers that read a main SQLite database of items and a separate user database of
 * favorites, and turn cursor rows into Item and Bookmark objects. Each method that queries gets a
 * DatabaseService from Factory, calls lock before touching it and unlock in a finally block, so
 * the lock is released even when a query or a parse throws. Menu listings join ItemSubItem on
 * ParentId and sort by Rank. Queries that need favorites first attach the user database, then name
 * its Favorites table through Factory.getUserDbName. The two menu builders fold several
 * extra-property rows per item into one Item, and several paths drop FriendFinder items when the
 * ignore_friend_finder string resource parses as true.
 */
package com.zenvevia.amp.lib.item;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.Bookmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state; every member is static, so callers need nothing but the databases that
 * Factory hands out.
 */
public class ItemManager
{
	private static final String TAG = "ItemManager";
	
	/**
	 * Returns the direct children of rootId whose Name contains name, in Rank order. rootId is an
	 * int spliced into the SQL, while name is bound as a LIKE pattern, so "caf" becomes "%caf%"
	 * and matches "Cafe"; any % or _ inside name also act as wildcards.
	 */
	public static List<Item> getMenuItemsLikeName( Context ctx, int rootId, String name )
	{
		DatabaseService database = Factory.getMainDatabase();
		List<Item> items = null;
		try
		{
			database.lock();
			String query = "SELECT Item.* " + 
						   "from Item JOIN ItemSubItem " + 
						   "on Item._id = ItemSubItem.ChildId " + 
						   "WHERE ItemSubItem.ParentId=" + rootId + " " + 
						   "AND Item.Name LIKE ? " +
						   "ORDER BY ItemSubItem.Rank";
	
			Log.d( TAG, "Query: " + query );
			// A null name becomes the pattern "%null%" through string concatenation.
			Cursor cursor = database.rawQuery(query, "%" + name + "%");
	
			Log.d( TAG, "Found " + cursor.getCount() + " items" );
	
			items = new ArrayList<Item>();
			int itemIndex = 0;
			while(cursor.moveToNext())
			{
				// Columns are looked up by name because Item.* fixes no column order for this code
				// to rely on.
				String itemType = cursor.getString( cursor.getColumnIndex( "ItemType" ) );
	
				// Boolean.parseBoolean is true only for "true" in any letter case, so any other
				// resource value keeps FriendFinder rows. Each row needs a non-null ItemType,
				// since equals is called on it.
				boolean ignoreFF = Boolean.parseBoolean( ctx.getResources().getString( R.string.ignore_friend_finder ) );
				if( itemType.equals( "FriendFinder" ) && ignoreFF )
				{
					continue;
				}
	
				Item item = new Item();
				item.setId( cursor.getInt( cursor.getColumnIndex( "_id" ) ) );
				item.setImageFileName( cursor.getString( cursor.getColumnIndex( "ImageFileName" ) ) );
				item.setImageFolderName( cursor.getString( cursor.getColumnIndex( "ImageFolderName" ) ) );	
				item.setImageId( cursor.getInt( cursor.getColumnIndex( "ImageId" ) ) );
				item.setImageUrl( cursor.getString( cursor.getColumnIndex( "ImageUrl" ) ) );		
				item.setItemType( itemType );
				item.setName( cursor.getString( cursor.getColumnIndex( "Name" ) ) );
				item.setContent( cursor.getString( cursor.getColumnIndex( "Content" ) ) );
									
				itemIndex++;
	
				items.add( item );
			}
			cursor.close();
		}
		finally
		{
			// Runs whether or not the query or the row mapping throws, so the database lock is
			// always given back.
			database.unlock();
		}
		
		// A normal return always gives a list, which is empty when no child matches.
		return items;
	}
	
	/**
	 * Searching the ItemExtraProperties table for a propertyName.  If found, returns a map of the ItemIds with the specified property to their values.
	 *
	 * @param propertyName
	 * @return Map<Integer,String> itemId, value
	 */
	 public static Map<Integer,String> getItemExtraProperties(String propertyName){
		 	// The name is lowercased before the lookup, so "DonotShow" and "donotshow" both match
		 	// rows stored in lowercase. Because SQL = compares text case-sensitively, rows stored
		 	// in any other case are not found.
		 	DatabaseService database = Factory.getMainDatabase();
			Map<Integer,String>results = new HashMap<Integer, String>();
			try
			{
				database.lock();
				Log.d(TAG,"searching for property name:"+propertyName.toLowerCase());
				Cursor cursor = database.query("ItemExtraProperties", new String[]{"ItemId","Value"}, "PropertyName = ?", propertyName.toLowerCase());
				while(cursor.moveToNext()){
					int itemId = cursor.getInt(0);
					String value = cursor.getString(1);
					Log.d(TAG,"putting value:"+value+" at itemId:"+itemId);
					// Values are trimmed. If one item has several rows for the same property,
					// HashMap.put keeps the last one read. Each Value must be non-null, because
					// trim is called on it.
					results.put(itemId, value.trim());
				}
				cursor.close();
			}
			finally{
				database.unlock();
			}
		 
		 
	 	return results;
	 }
	
	/**
	 * Finds items tagged with any of the keywords, matched exactly after lowercasing. The method
	 * builds one placeholder per keyword: {"Food","Bar"} gives "?,?" with args {"food","bar"}.
	 * Locking is left to handleItemQuery.
	 */
	public static List<Item> getItemsForKeywords( Context ctx, String[] keywords )
	{
		String keywordString = "";
		String[] keywordArgs = new String[keywords.length];
		for( int i = 0; i < keywords.length; i++ )
		{
			keywordString += "?,";
			keywordArgs[i] = keywords[i].toLowerCase();
		}
		// Drops the trailing comma ("?,?," becomes "?,?"). The guard keeps an empty array from
		// calling substring(0, -1); the IN list is then left empty.
		if( keywordString.length() > 0 )
		{
			keywordString = keywordString.substring( 0, keywordString.length() - 1 );
		}
	
		DatabaseService database = Factory.getMainDatabase();
	
		// DISTINCT covers the whole selected row. An item reached through several matching
		// keywords or several parents therefore collapses to one row, because every selected
		// column repeats. The results span parents, so they are sorted by Name rather than by
		// Rank.
		String query = "SELECT DISTINCT(Item._id), Item.* " +
					   "from Item " +
					   "JOIN ItemSubItem " +
					   "on Item._id = ItemSubItem.ChildId " +
					   "JOIN ItemKeywords " +
					   "ON Item._id = ItemKeywords.ItemID " +
					   "JOIN Keywords " +
					   "ON ItemKeywords.KeywordID = Keywords._id " +
					   "WHERE Keyword IN (" + keywordString + ") " +
					   "ORDER BY Item.Name";
	
		Log.d( TAG, "Query: " + query );
	
		return handleItemQuery( ctx, query, keywordArgs );
	}
	
	/**
	 * Lists the keyword text attached to one item, in the order SQLite returns the rows. An item
	 * with no keywords gives an empty list.
	 */
	public static List<String> getKeywordsForItem( Context ctx, int itemId )
	{
		DatabaseService database = Factory.getMainDatabase();
		List<String> keywords = null;
		try
		{
			database.lock();
			String query = "SELECT * " +
						   "from ItemKeywords " +
						   "JOIN Keywords " +
						   "ON ItemKeywords.KeywordID = Keywords._id " +
						   "WHERE ItemKeywords.ItemID = ?";
		
			Cursor cursor = database.rawQuery( query, Integer.toString(itemId ) );
		
			keywords = new ArrayList<String>();
		
			while(cursor.moveToNext())
			{
				String keyword = cursor.getString( cursor.getColumnIndex( "Keyword" ) );
				keywords.add( keyword );
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return keywords;
	}
	
	/**
	 * Like getItemsForKeywords, but limited to the children of rootId and matched as a substring
	 * through LIKE. With no DISTINCT, an item whose keywords match the pattern more than once
	 * yields one row, and so one Item, per match.
	 */
	public static List<Item> getMenuItemsForKeyword( Context ctx, int rootId, String keyword )
	{
		DatabaseService database = Factory.getMainDatabase();
	
		String query = "SELECT Item.* "+
					   "from Item " + 
					   "JOIN ItemSubItem " + 
					   "on Item._id = ItemSubItem.ChildId "  + 
					   "JOIN ItemKeywords " + 
					   "ON Item._id = ItemKeywords.ItemID " + 
					   "JOIN Keywords " + 
					   "ON ItemKeywords.KeywordID = Keywords._id " + 
					   "WHERE ItemSubItem.ParentId=" + rootId + " " + 
					   "AND Keyword LIKE ? " + 
					   "ORDER BY ItemSubItem.Rank";
	
		Log.d( TAG, "Query: " + query );
	
	
		return handleItemQuery( ctx, query, "%" + keyword + "%" );
	}
	
	/**
	 * Shared row-to-Item mapping for queries that return Item columns by name. It takes its own
	 * lock, so callers can build their SQL without holding it. The args must supply one value per
	 * ? in the query, in order.
	 */
	private static List<Item> handleItemQuery( Context ctx, String query, String... args )
	{
		DatabaseService database = Factory.getMainDatabase();
	
		List<Item> items = null;
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery(query, args);
	
			Log.d( TAG, "Found " + cursor.getCount() + " items" );
	
			items = new ArrayList<Item>();
			int itemIndex = 0;
			while(cursor.moveToNext())
			{
				String itemType = cursor.getString( cursor.getColumnIndex( "ItemType" ) );
				
				boolean ignoreFF = Boolean.parseBoolean( ctx.getResources().getString( R.string.ignore_friend_finder ) );
				if( itemType.equals( "FriendFinder" ) && ignoreFF )
				{
					continue;
				}
			
				Item item = new Item();
				item.setId( cursor.getInt( cursor.getColumnIndex( "_id" ) ) );
				item.setImageFileName( cursor.getString( cursor.getColumnIndex( "ImageFileName" ) ) );
				item.setImageFolderName( cursor.getString( cursor.getColumnIndex( "ImageFolderName" ) ) );	
				item.setImageId( cursor.getInt( cursor.getColumnIndex( "ImageId" ) ) );
				item.setImageUrl( cursor.getString( cursor.getColumnIndex( "ImageUrl" ) ) );		
				item.setItemType( itemType );
				item.setName( cursor.getString( cursor.getColumnIndex( "Name" ) ) );
				item.setContent( cursor.getString( cursor.getColumnIndex( "Content" ) ) );
								
				itemIndex++;
	
				items.add( item );
			}
			cursor.close();
		
		}
		finally
		{
			database.unlock();
		}
		
		return items;
	}
	
	/**
	 * Returns ItemSubItem row ids, not item ids: one per link in which the item is a child, so an
	 * item placed under three parents yields three ids.
	 */
	public static List<Integer> getItemSubItemIdsForItem( int id )
	{
		DatabaseService database = Factory.getMainDatabase();
		List<Integer> ids = null;
	
		try
		{
			database.lock();
			
			Cursor cursor = database.query( "ItemSubItem", new String[]{ "_id" }, "ChildId=?", new String[]{ Integer.toString( id ) }, null, null, null );
			ids = new ArrayList<Integer>();
	
			while(cursor.moveToNext())
			{
				ids.add( cursor.getInt( 0 ) );
			}
		
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return ids;
	}
	
	/**
	 * The reverse of getItemSubItemIdsForItem: maps a link row id back to its child item id. It
	 * returns 0 when no link row exists, which callers cannot tell apart from a child whose id is
	 * 0.
	 */
	public static int getItemIdForItemSubItem( int id )
	{
		int answer = 0;
		
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			
			Cursor cursor = database.query( "ItemSubItem", new String[] { "ChildId" }, "_id=?", new String[] { Integer.toString( id ) }, null, null, null  );
	
			if(cursor.moveToNext())
			{
				answer = cursor.getInt( 0 );
			}
		
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return answer;
	}
	
	/**
	 * Finds a map-type item on the ancestry path of a child. It reads the Path of the first link
	 * row for the child, turns a Path such as "/3/17/42/" into "(3,17,42)" and returns the first
	 * Item of type 'map' among those ids. With no ORDER BY, SQLite decides which map comes first
	 * when several match.
	 */
	public static Item getParentMapForChild( int childId )
	{
		Item item = null;
		
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			
			String query = "SELECT Path From ItemSubItem WHERE ChildId=?";
			Log.d(TAG, "query:" + query);
			Log.d(TAG, "using arg:" + childId);
			
			Cursor cursor = database.rawQuery(query, Integer.toString(childId));		
			Log.d(TAG, "have " + cursor.getCount() + " results");
			
			String path = null;			 
			 
			if(cursor.moveToNext())
			{
				path = cursor.getString(0);
			}
			cursor.close();
			
			// No link row, or a NULL Path, means there is no ancestry to search.
			if(path == null)
			{
				return null;
			}
			
			path = path.substring(1, path.length() -1); //get rid of the opening and closing slash
			
			String[] pathArray = path.split("/");
			
			StringBuilder inString = new StringBuilder("(");  // build IN statement for next query
			for(String id : pathArray){
				inString.append(id + ",");
			}			 
			// Removes the comma after the last id. split always yields at least one element, so
			// there is always a comma to remove.
			inString.deleteCharAt(inString.length() - 1);
			inString.append(")");
			
			// The ids come from the stored Path text and are spliced into the SQL rather than
			// bound as arguments.
			String itemQuery = "SELECT * FROM Item WHERE ItemType='map' AND _id IN " + inString;
			Log.d(TAG, "query:" + itemQuery);
		
			
			cursor = database.rawQuery(itemQuery);		
			Log.d(TAG, "have " + cursor.getCount() + " results");
			
			if(cursor.moveToNext())
			{
				String itemType = cursor.getString( cursor.getColumnIndex( "ItemType" ) );
							
				item = new Item();
				item.setId( cursor.getInt( cursor.getColumnIndex( "_id" ) ) );
				item.setImageFileName( cursor.getString( cursor.getColumnIndex( "ImageFileName" ) ) );
				item.setImageFolderName( cursor.getString( cursor.getColumnIndex( "ImageFolderName" ) ) );	
				item.setImageId( cursor.getInt( cursor.getColumnIndex( "ImageId" ) ) );
				item.setImageUrl( cursor.getString( cursor.getColumnIndex( "ImageUrl" ) ) );		
				item.setItemType( itemType );
				item.setName( cursor.getString( cursor.getColumnIndex( "Name" ) ) );
				item.setContent( cursor.getString( cursor.getColumnIndex( "Content" ) ) );							 
			}		
		
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return item;
	}
	
	/**
	 * Returns the Content column for an item id. A missing id leaves the empty-string default,
	 * while a NULL Content column gives null.
	 */
	public static String getContentForItemId( int id )
	{
		String content = "";
	
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			
			Cursor cursor = database.query( "Item", new String[] { "Content" }, "_id=?", new String[] { Integer.toString( id ) }, null, null, null  );
		
			while(cursor.moveToNext())
			{
				content = cursor.getString( 0 );
			}
		
			Log.d( TAG, "Content: " + content );
		
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return content;
	}
	
	/**
	 * Like getMenuItemsLikeName, but when the is_pbn boolean resource is set it also hides items
	 * whose donotshow extra property parses as true. Items without that property default to
	 * "false" and stay visible.
	 */
	public static List<Item> searchMenuItems( Context ctx, int rootId, String searchQuery )
	{
		DatabaseService database = Factory.getMainDatabase();
		List<Item> items = null;
		
		try
		{
			database.lock();
			
			String query = "SELECT Item.* from Item JOIN ItemSubItem on Item._id = ItemSubItem.ChildId " + "WHERE ItemSubItem.ParentId=" + rootId + " " + "AND NAME Like ? " + "ORDER BY ItemSubItem.Rank";
		
			Log.d( TAG, "Query: " + query );
		
			Cursor cursor = database.rawQuery(query, "%" + searchQuery + "%");
		
			Log.d( TAG, "Found " + cursor.getCount() + " items" );
		
			items = new ArrayList<Item>();
			int itemIndex = 0;
			
			// Read once before the loop; the FriendFinder flag below is still re-read on every
			// row.
			boolean isPbn = ctx.getResources().getBoolean(R.bool.is_pbn);
			
			while(cursor.moveToNext())
			{
				String itemType = cursor.getString( cursor.getColumnIndex( "ItemType" ) );
				
				boolean ignoreFF = Boolean.parseBoolean( ctx.getResources().getString( R.string.ignore_friend_finder ) );
				if( itemType.equals( "FriendFinder" ) && ignoreFF )
				{
					continue;
				}
				
				Item item = new Item();
				
				int id = cursor.getInt( cursor.getColumnIndex( "_id" ) );
				item.setId( id );
				
				boolean show = true; // items are only filtered by "donotshow" when is_pbn is true
				if(isPbn){
					String doNotShow = database.getItemExtraProperty(id, "donotshow", "false");
					
					if( Boolean.parseBoolean( doNotShow ) ){
						show = false;
					}
				}	
				if(show){
					item.setImageFileName( cursor.getString( cursor.getColumnIndex( "ImageFileName" ) ) );
					item.setImageFolderName( cursor.getString( cursor.getColumnIndex( "ImageFolderName" ) ) );	
					item.setImageId( cursor.getInt( cursor.getColumnIndex( "ImageId" ) ) );
					item.setImageUrl( cursor.getString( cursor.getColumnIndex( "ImageUrl" ) ) );		
					item.setItemType( itemType );
					item.setName( cursor.getString( cursor.getColumnIndex( "Name" ) ) );
					item.setContent( cursor.getString( cursor.getColumnIndex( "Content" ) ) );
														
					itemIndex++;
			
					items.add( item );
				}
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return items;		
	}
	
	/**
	 * Item favorites live in the user database. Marking a favorite passes ItemId to insertOrUpdate
	 * as the key column; unmarking deletes every Favorites row with that ItemId. Only ItemId is
	 * put in the values, so Url and Name are not set by this method.
	 */
	public static void setFavorite( int itemId, boolean favorite ){
		ContentValues values = new ContentValues();		
		values.put( "[ItemId]", itemId );
	    DatabaseService database = Factory.getUserDatabase();
	    try
	    {
	    	database.lock();
	    	if(favorite){
	    		Log.d(TAG, "insert or update itemId " + itemId);
	    		database.insertOrUpdate("Favorites", values, "ItemId");
	    	}	    	
	    	else{
	    		Log.d(TAG, "delete itemId " + itemId);
	    		database.delete("Favorites", "ItemId=?", Integer.toString(itemId));
	    	}
	    }
	    finally
	    {
	    	database.unlock();
	    }
	}
	
	/**
	 * The URL variant keys on Url instead. Unmarking deletes every row with that Url, whatever its
	 * Name.
	 */
	public static void setFavorite( String url, String name, boolean favorite )
	{			
		ContentValues values = new ContentValues();
		
		values.put( "[Url]", url );
		values.put( "[Name]", name );

		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			if( favorite)
			{
				
				database.insertOrUpdate( "Favorites", values, "Url" );
			}
			else
			{
				database.delete( "Favorites", "Url=?", url );
			}
		}
		finally
		{
			database.unlock();
		}
	}
	
	/**
	 * Reads every Favorites row, including rows written by the item variant of setFavorite, which
	 * does not set Url or Name. A SQLiteException is logged and swallowed, so callers get whatever
	 * was collected before the failure, possibly an empty list.
	 */
	public static List<Bookmark> getBookmarks(){
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		DatabaseService database = Factory.getUserDatabase();
		String query = "SELECT Favorites._id, Url, Name from Favorites";
		try{
			database.lock();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " bookmarks");		
			
			while(cursor.moveToNext())
			{	
				Bookmark fav = parseBookmark(cursor);
				bookmarks.add(fav);
			}
			cursor.close();
		}
		catch(SQLiteException exception){
			Log.e(TAG, "error retrieving bookmarks");
		}
		finally
		{
			database.unlock();
		}
		return bookmarks;
	}
	
	/**
	 * Joins the favorite ItemIds in the user database to their Item rows. The inner join drops
	 * favorites whose item no longer exists, and every returned Item is flagged as a favorite.
	 */
	public static List<Item> getFavorites(){
	
		List<Item> favorites = new ArrayList<Item>();
	
		DatabaseService database = Factory.getMainDatabase();
		String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName, Item.ImageId, Item.ImageUrl " + 				
					"from "  + Factory.getUserDbName() + ".Favorites INNER JOIN Item ON Favorites.ItemID = Item._id";
		
		try{
			database.lock();
			// Must run before rawQuery, because the FROM clause names the Favorites table through
			// the attached user database.
			database.attachUserDatabase();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " favorites");				
			while(cursor.moveToNext())
			{	
				Item item = ItemManager.parseItem(cursor);
				item.setFavorite(true);
				favorites.add(item);
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return favorites;	
	}
	
	/**
	 * Maps by position, not by name. Any query fed to it must select _id, Name, Content, ItemType,
	 * ImageFileName, ImageFolderName, ImageId and ImageUrl in exactly that order, as getFavorites
	 * and both menu builders do.
	 */
	public static Item parseItem(Cursor cursor){		
		Item item = new Item();
		item.setId( cursor.getInt( 0 ) );
		item.setName( cursor.getString( 1 ) );
		item.setContent( cursor.getString( 2 ) );
		item.setItemType( cursor.getString( 3 ) );
		item.setImageFileName( cursor.getString( 4 ) );
		item.setImageFolderName( cursor.getString( 5 ) );
		item.setImageId( cursor.getInt( 6 ) );
		item.setImageUrl( cursor.getString( 7 ) );		
		return item;
	}
	
	/**
	 * Also positional: it expects _id, Url and Name as columns 0 to 2, which is the order
	 * getBookmarks selects them in.
	 */
	public static Bookmark parseBookmark(Cursor cursor){
		Bookmark item = new Bookmark();
		item.setId( cursor.getInt( 0 ) );
		item.setUrl( cursor.getString( 1 ) );
		item.setName( cursor.getString( 2 ) );		
		return item;
	}
	
	/**
	 * Builds the children of rootId with favorite status and display properties. The LEFT JOIN on
	 * ItemExtraProperties yields one row per property, or one row with NULL property columns. For
	 * example, item 7 with celltype and rowheight arrives as two rows: the first creates the Item
	 * and both rows apply a property. Grouping relies on an item's rows arriving one after
	 * another.
	 */
	public static List<Item> getMenuItemsWithFavoriteStatus( int rootId )
	{			
		DatabaseService database = Factory.getMainDatabase();
		
		String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName,Item.ImageId, Item.ImageUrl, ItemExtraProperties.PropertyName, ItemExtraProperties.Value, Favorites._id AS FavoriteId " + 
						"from Item " +
						"JOIN ItemSubItem " + 
						"on Item._id = ItemSubItem.ChildId "  + 
						"LEFT OUTER JOIN ItemExtraProperties " +
						"ON Item._id = ItemExtraProperties.ItemId " +
						"LEFT OUTER JOIN "  + Factory.getUserDbName() + ".Favorites " +
						"ON Item._id = Favorites.ItemId " +
						"WHERE ItemSubItem.ParentId = ? " +
						"ORDER BY ItemSubItem.Rank";
		List<Item> items = null;
		try
		{
			database.lock();
			database.attachUserDatabase();
			
			Log.d(TAG, "Query: " + query + " with arg " + rootId );
			
			Cursor cursor = database.rawQuery(query, Integer.toString(rootId));
			
			Log.d(TAG, "getMenuItems Found " + cursor.getCount() + " items");
		
			items = new ArrayList<Item>();
			// Starting lastId at 0 makes the first row start a new Item, unless that row's _id is
			// itself 0.
			int lastId = 0;
			Item item = null;
			while(cursor.moveToNext())
			{						
				//create new item if this is a different id than the last processed id and also add to list
				int id = cursor.getInt( 0);
				if(lastId != id)
				{
					lastId = id;	
					item = parseItem(cursor);
					// A NULL FavoriteId, meaning the item has no matching favorite, reads as 0, so
					// only a real Favorites row id marks the item.
					int favoriteId = cursor.getInt(cursor.getColumnIndex("FavoriteId"));
					if(favoriteId > 0)
					{
						Log.d(TAG, item.getId() + " is favorite");
						item.setFavorite(true);
					}
					else
					{
						Log.d(TAG, item.getId() + " is not favorite");
						item.setFavorite(false);
					}
					items.add(item);
				}					
											
				// add extra props to the item
				if(item != null){					
					// Columns 8 and 9 are PropertyName and Value from the SELECT list. Both are
					// NULL for an item with no extra properties, and such rows are skipped.
					String propName = cursor.getString(8);
					String value = cursor.getString(9);
					if(propName != null && value != null){
						if( propName.equalsIgnoreCase("donotshow") && value.equalsIgnoreCase("true") ){
							// The item leaves the list, but later rows for it still update the
							// same object. The property checks that follow begin a new if, so a
							// donotshow row is tested against them too and matches none.
							items.remove( item );
						}
						if( propName.equalsIgnoreCase("celltype") ){
							item.setCellType(value);
						}
						else if( propName.equalsIgnoreCase("cellbackgroundcolor" ) ){
							// The stored value is turned into a color int by ColorService; this
							// code does not depend on its text format.
							item.setCellBkgColor(ColorService.getColorInt(value));
						}
						else if( propName.equalsIgnoreCase("celltextcolor") ){
							item.setCellTxtColor(ColorService.getColorInt(value));
						}
						else if( propName.equalsIgnoreCase("rowheight")){
							// rowheight must be a decimal integer, spaces around it aside. Anything
							// else throws NumberFormatException out of this method after the finally
							// unlocks.
							item.setCellHeight(new Integer(value.trim()));
						}
						else if( propName.equalsIgnoreCase( "disclosureurl") ){
							item.setDisclosureUrl(value);
						}
							
					}
				}			
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		Log.d(TAG, "processed " + items.size() + " items");
		return items;
	}
	
	/**
	 * Same grouping as getMenuItemsWithFavoriteStatus, but without favorites. It gets its database
	 * through Factory.getDatabase(false) and waits until waitForDatabaseReady returns before
	 * locking.
	 */
	public static List<Item> getMenuItems( Context ctx, int rootId )
	{
		List<Item> items = null;
		
		DatabaseService database = null;			
		try
		{
			Log.d(TAG,"ITEMMANAGER GET DATABASE");
			database = Factory.getDatabase(false);
			database.waitForDatabaseReady();
		}
		catch (IOException e)
		{			
			// If the database cannot be obtained, items is still null, so callers must handle a
			// null result here rather than an empty list.
			return items;
		}
		
		try
		{
			database.lock();
			
			String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName,Item.ImageId, Item.ImageUrl, ItemExtraProperties.PropertyName, ItemExtraProperties.Value " + 
							"FROM Item " +
							"JOIN ItemSubItem " + 
							"on Item._id = ItemSubItem.ChildId "  + 
							"LEFT OUTER JOIN ItemExtraProperties " +
							"ON Item._id = ItemExtraProperties.ItemId " +
							"WHERE ItemSubItem.ParentId = ? " +
							"ORDER BY ItemSubItem.Rank";
			
			Log.d(TAG, "Query: " + query + " with arg " + rootId );
			
			Cursor cursor = database.rawQuery(query, Integer.toString(rootId));
			
			Log.d(TAG, "getMenuItems Found " + cursor.getCount() + " items");
		
			items = new ArrayList<Item>();
			int lastId = 0;
			Item item = null;
			while(cursor.moveToNext())
			{						
				String itemType = cursor.getString( 3 );
				
				boolean ignoreFF = Boolean.parseBoolean( ctx.getResources().getString( R.string.ignore_friend_finder ) );
				// The skip happens before the lastId check, so a skipped row never becomes the
				// current item and cannot receive properties.
				if( itemType.equals( "FriendFinder" ) && ignoreFF )
				{
					continue;
				}
				
				//create new item if this is a different id than the last processed id and also add to list
				int id = cursor.getInt( 0);
				if(lastId != id)
				{
					lastId = id;	
					item = parseItem(cursor);			
					items.add(item);
				}					
											
				// add extra props to the item
				if(item != null){					
					String propName = cursor.getString(8);
					String value = cursor.getString(9);
					if(propName != null && value != null){
						if( propName.equalsIgnoreCase("donotshow") && value.equalsIgnoreCase("true") ){
							items.remove( item );
						}
						if( propName.equalsIgnoreCase("celltype") ){
							item.setCellType(value);
						}
						else if( propName.equalsIgnoreCase("cellbackgroundcolor" ) ){
							item.setCellBkgColor(ColorService.getColorInt(value));
						}
						else if( propName.equalsIgnoreCase("celltextcolor") ){
							item.setCellTxtColor(ColorService.getColorInt(value));
						}
						else if( propName.equalsIgnoreCase("rowheight")){
							// Integer parsing of the trimmed value: any non-numeric text throws
							// NumberFormatException, which leaves the method after the finally
							// releases the lock.
							item.setCellHeight(new Integer(value.trim()));
						}
						else if( propName.equalsIgnoreCase( "disclosureurl") ){
							item.setDisclosureUrl(value);
						}
							
					}
				}			
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		Log.d(TAG, "processed " + items.size() + " items");
		return items;
	}
	
	/**
	 * Never returns null. A missing id, or an item of type NearestLocationFinder, gives an Item
	 * with no fields set. The join means the item must be linked as a child somewhere, and only
	 * the first link row is read.
	 */
	public static Item getItemForId( int id )
	{
		Item item = new Item();
		
		DatabaseService database = Factory.getMainDatabase();
		
		try
		{
			database.lock();
			String query = "SELECT Item.* " + 
						   "from Item " + 
						   "JOIN ItemSubItem " + 
						   "on Item._id = ItemSubItem.ChildId " +
						   "WHERE Item._id = ?";
		
			Log.d( TAG, "Query:" + query );
		
			Cursor cursor = database.rawQuery(query, Integer.toString(id));
		
			if(cursor.moveToNext())
			{
				String itemType = cursor.getString( cursor.getColumnIndex( "ItemType" ) );
		
				if(!itemType.equals( "NearestLocationFinder" ))
				{
					item.setId( cursor.getInt( cursor.getColumnIndex( "_id" ) ) );
					item.setImageFileName( cursor.getString( cursor.getColumnIndex( "ImageFileName" ) ) );
					item.setImageFolderName( cursor.getString( cursor.getColumnIndex( "ImageFolderName" ) ) );	
					item.setImageId( cursor.getInt( cursor.getColumnIndex( "ImageId" ) ) );
					item.setImageUrl( cursor.getString( cursor.getColumnIndex( "ImageUrl" ) ) );		
					item.setItemType( itemType );
					item.setName( cursor.getString( cursor.getColumnIndex( "Name" ) ) );
					item.setContent( cursor.getString( cursor.getColumnIndex( "Content" ) ) );
				}
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return item;
	}
	
	/**
	 * Looks up several items at once, sorted by Name and leaving out NearestLocationFinder items.
	 * Ids are integers spliced into the SQL, so [4, 9] becomes "IN (4,9)". An empty list returns
	 * an empty result without touching the database. With no DISTINCT, an item with several
	 * parents appears once per link.
	 */
	public static List<Item> getItemsForIds( List<Integer> ids )
	{		
		List<Item> menuItems = new ArrayList<Item>();
		
		StringBuilder idBuilder = new StringBuilder();
		
		for(Integer id : ids)
		{	
			idBuilder.append(id);
			idBuilder.append(",");
		}
		if(idBuilder.length() > 0)
		{
			idBuilder.deleteCharAt( idBuilder.length() -1 ); //remove the comma
		
			DatabaseService database = Factory.getMainDatabase();
			try
			{
				database.lock();
				
				String query = "SELECT Item.* " + 
							   "from Item " + 
							   "JOIN ItemSubItem " + 
							   "on Item._id = ItemSubItem.ChildId " +
							   "WHERE Item._id IN (" + idBuilder.toString() + ") " + 
							   "ORDER BY Item.Name";
		
				Log.d(TAG, "Query:" + query);
				
				Cursor cursor = database.rawQuery(query);				
				
				while(cursor.moveToNext()){	
					String itemType = cursor.getString( cursor.getColumnIndex( "ItemType" ) );			
					if(itemType.equals("NearestLocationFinder")){
						continue;
					}
					
					Item item = new Item();
					item.setId( cursor.getInt( cursor.getColumnIndex( "_id" ) ) );
					item.setImageFileName( cursor.getString( cursor.getColumnIndex( "ImageFileName" ) ) );
					item.setImageFolderName( cursor.getString( cursor.getColumnIndex( "ImageFolderName" ) ) );	
					item.setImageId( cursor.getInt( cursor.getColumnIndex( "ImageId" ) ) );
					item.setImageUrl( cursor.getString( cursor.getColumnIndex( "ImageUrl" ) ) );		
					item.setItemType( itemType );
					item.setName( cursor.getString( cursor.getColumnIndex( "Name" ) ) );
					item.setContent( cursor.getString( cursor.getColumnIndex( "Content" ) ) );	
					menuItems.add(item);
				}
				
				cursor.close();
			}
			finally
			{
				database.unlock();
			}
			
			Log.d(TAG, "size of menu items: " + menuItems.size() );
		}
		
		return menuItems;
	}
	
	/**
	 * Returns a Bookmark with its fields unset when no row has the URL, never null. When several
	 * rows share the URL, only the first one read is used.
	 */
	public static Bookmark getFavoriteByUrl(String url)
	{
		Bookmark bookmark = new Bookmark();
		
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			
			String query = "SELECT Favorites.* " + 
							   "from Favorites " + 							 
							   "WHERE Url = ?";
		
			Log.d(TAG, "Query:" + query);
			
			Cursor cursor = database.rawQuery(query, url);				
			
			if(cursor.moveToNext())
			{					
				bookmark.setId( cursor.getInt( cursor.getColumnIndex( "_id" ) ) );	
				bookmark.setUrl(cursor.getString( cursor.getColumnIndex( "Url")));
				bookmark.setName(cursor.getString( cursor.getColumnIndex( "Name")));
			}
			
			cursor.close();
		}
		finally
		{
			database.unlock();
		}		
		
		return bookmark;
	}

	/**
	 * True if any Favorites row has this URL. The cursor is closed before the early return, and
	 * the finally still releases the lock on that path.
	 */
	public static boolean itemIsFavorite( String url )
	{	
		DatabaseService database = Factory.getUserDatabase();
		
		try
		{
			database.lock();
			
			String query = "SELECT _id " + 							   							
							   "from Favorites " + 							 
							   "WHERE Url = ?";
		
			Log.d(TAG, "Query:" + query);
			
			Cursor cursor = database.rawQuery(query, url);				
			
			if(cursor.moveToNext())
			{	
				cursor.close();
				return true;
			}
			
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return false;
	}
}
