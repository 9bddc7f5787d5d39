/*
 * Holds the display and content data for one item as plain mutable fields with getters and
 * setters, plus a list of child item ids that is created only when first needed. No method
 * validates its input, so each field keeps whatever was last set, including null.
 */
package com.zenvevia.amp.lib.item;

import com.zenvevia.amp.lib.map.AmpLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class is the generic representation of any AMP Item.
 *
 */
public class Item
{
	private int _id;
	private String imageFileName;
	private String imageFolderName;
	private int imageId;
	private String imageUrl;
	private String itemType;
	private String name;
	private String content;
	private AmpLocation location;
	private Object path;
	private int cellHeight;
	private int cellBkgColor;
	private int cellTxtColor;
	private String cellType;
	/**
	 * Stays null until addSubItem first runs, so readers of getSubItemIds must handle null.
	 */
	private List<Integer> subItemIds;
	private boolean favorite;
	private String disclosureUrl;
	
	public Item() {}
	/**
	 * Copies the id, image file, folder, id and URL, type, name, content and path from the source.
	 * Location, cell height, colours and type, sub-item ids, favorite and disclosure URL stay at
	 * their Java defaults (null, 0 or false). The path is an Object reference, so both items then
	 * point at the same path object.
	 */
	public Item(Item oItem) {
		this._id = oItem.getId();
		this.imageFileName = oItem.getImageFileName();
		this.imageFolderName = oItem.getImageFolderName();
		this.imageId = oItem.getImageId();
		this.imageUrl = oItem.getImageUrl();
		this.itemType = oItem.getItemType();
		this.name = oItem.getName();
		this.content = oItem.getContent();
		this.path = oItem.getPath();
	}
	
	public int getId() {
		return _id;
	}
	public void setId(int id) {
		this._id = id;
	}
	
	public String getImageFileName() {
		return imageFileName;
	}
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}
	
	public String getImageFolderName() {
		return imageFolderName;
	}
	public void setImageFolderName(String imageFolderName) {
		this.imageFolderName = imageFolderName;
	}
	
	public int getImageId() {
		return imageId;
	}
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setPath(Object path)
	{
		this.path = path;
	}
	
	public Object getPath()
	{
		return path;
	}
	
	public void setLocation(AmpLocation loc) { location = loc; }
	public AmpLocation getLocation() { return location; }
	
	public void setCellHeight(int cellHeight) { this.cellHeight = cellHeight; }
	public int getCellHeight() { return cellHeight; }
	
	public void setCellType(String cellType) { this.cellType = cellType; }
	public String getCellType() { return cellType; }
	
	public void setCellBkgColor(int cellColor) { this.cellBkgColor = cellColor; }
	public int getCellBkgColor() { return cellBkgColor; }
	
	/**
	 * Appends without checking for duplicates, so adding 5 twice yields [5, 5]; the list is
	 * created on the first call.
	 */
	public void addSubItem(Integer subItemId) { 
		if (subItemIds == null ) {
			subItemIds =  new ArrayList<Integer>();
		}
		subItemIds.add(subItemId); 
	}
	
	/**
	 * Returns the internal list itself rather than a copy, so callers that add or remove entries
	 * change this item; it is null if no sub-item was ever added.
	 */
	public List<Integer> getSubItemIds() { return subItemIds; }
	public boolean isFavorite() { return favorite; }
	public void setFavorite(boolean favorite) {  this.favorite = favorite;  }
	
	public int getCellTxtColor() {
		return cellTxtColor;
	}
	public void setCellTxtColor(int cellTxtColor) {
		this.cellTxtColor = cellTxtColor;
	}
	public String getDisclosureUrl() {
		return disclosureUrl;
	}
	public void setDisclosureUrl(String disclosureUrl) { this.disclosureUrl = disclosureUrl;}

}
